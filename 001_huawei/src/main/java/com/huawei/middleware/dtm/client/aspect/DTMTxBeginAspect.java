package com.huawei.middleware.dtm.client.aspect;

import com.huawei.middleware.dtm.client.Interceptor.IInterceptor;
import com.huawei.middleware.dtm.client.annotations.DTMTxBegin;
import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.common.configuration.DTMClientCenterConfig;
import com.huawei.middleware.dtm.common.exception.StackTraceUtil;
import com.huawei.middleware.dtm.common.logger.DTMLoggerFactory;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.UndeclaredThrowableException;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;

/**
 * Around advice for methods annotated with DTMTxBegin, which makes the annotated call the boundary
 * of one global transaction on the current thread.
 */
@Aspect
public class DTMTxBeginAspect {

    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private IInterceptor interceptor;

    /**
     * 构造拦截器
     *
     * @param dtmTxBeginInterceptor 拦截器
     */
    public DTMTxBeginAspect(IInterceptor dtmTxBeginInterceptor) {
        this.interceptor = dtmTxBeginInterceptor;
    }

    @Around("execution(@com.huawei.middleware.dtm.client.annotations.DTMTxBegin * *(..)) && @annotation(dtmTxBegin)")
    Object intercept(ProceedingJoinPoint joinPoint, DTMTxBegin dtmTxBegin) throws Throwable {

        // 通过配置开关，让DTM在用户层面动态失效
        if (DTMClientCenterConfig.CLOSE_TRANSACTION_SWITCH) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Transaction switch is close,do not use DTM.");
            }
            return joinPoint.proceed();
        }

        final long startTime = System.currentTimeMillis();
        DTMContext dtmContext = DTMContext.getDTMContext();

        // A global tx id other than -1 means a transaction is already open on this thread, so the
        // inner call joins it without starting or ending anything.
        if (dtmContext.getGlobalTxId() != -1L) {
            LOGGER.info("This is a nesting transaction. global tx id:{} ", dtmContext.getGlobalTxId());
            return joinPoint.proceed();
        }

        // Runs only for the outermost call, after the switch and nesting checks, so a nested call
        // never opens a second global transaction.
        interceptor.preIntercept(dtmTxBegin.appName());

        LOGGER.debug("DTM global transaction begin, annotation DTMTxBegin: {} DTMContext:{}", dtmTxBegin, dtmContext);

        try {
            Object result;
            try {
                result = joinPoint.proceed();
            } catch (Throwable throwable) {
                // For an UndeclaredThrowableException the cause is logged instead, since the
                // wrapper itself carries little detail.
                if (throwable instanceof UndeclaredThrowableException) {
                    LOGGER.error("DTM global transaction rollback with context: {},error message:{}", dtmContext,
                        StackTraceUtil.stackTrace(throwable.getCause()));
                } else {
                    LOGGER.error("DTM global transaction rollback with context: {},error message:{}", dtmContext,
                        StackTraceUtil.stackTrace(throwable));
                }
                // Any failure of the business method reports a rollback before the throwable is
                // rethrown unchanged to the caller.
                interceptor.globalPostIntercept(false);
                throw throwable;
            }
            interceptor.globalPostIntercept(true);
            return result;
        } finally {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Global tx event: {} costs {} ms", dtmContext,
                    System.currentTimeMillis() - startTime);
            }
            // Runs even when the post intercept throws, so the thread context never leaks into
            // later work on a pooled thread.
            dtmContext.clearThreadContext();
        }
    }
}
