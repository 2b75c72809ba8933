/*
 * Runs a method annotated with DTMTxBegin as a global distributed transaction. The AspectJ advice
 * wraps the call and looks up the registered begin settings by the annotation's app name. It then
 * asks the global interceptor to begin, runs the method, and reports success or failure to the
 * same interceptor. The thread's DTMContext carries the transaction while the method runs and is
 * cleared afterwards. A closed switch or an already started transaction makes the method run
 * without a new one; a refused begin runs it marked failed.
 */
package com.huawei.middleware.dtm.client.aspect;

import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMClientConfiguration;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.util.StackTraceUtil;
import com.huawei.middleware.dtm.client.DTMClientConfig;
import com.huawei.middleware.dtm.client.annotations.DTMTxBegin;
import com.huawei.middleware.dtm.client.aspect.api.IGlobalTxExecutor;
import com.huawei.middleware.dtm.client.aspect.api.ITxProceedingExecutor;
import com.huawei.middleware.dtm.client.callback.entity.DtmTxBeginEntity;
import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.client.exception.DTMClientException;
import com.huawei.middleware.dtm.client.interceptor.DtmTxBeginInterceptor;
import com.huawei.middleware.dtm.client.interceptor.api.IGlobalInterceptor;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;

@Aspect
public class DtmTxBeginAspectExecutor implements IGlobalTxExecutor {

    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Shared interceptor that begins and ends the global transaction; set once in the constructor
     * from its own single instance.
     */
    private IGlobalInterceptor interceptor;

    /**
     * Begin settings keyed by app name; the map reference is taken from DTMClientConfig when this
     * instance is created, and lookups go through getRegisteredDtmTxBegin.
     */
    private final Map<String, DtmTxBeginEntity> dtmTxBeginEntities = DTMClientConfig.getDtmTxBeginEntities();

    /**
     * 构造拦截器
     */
    private DtmTxBeginAspectExecutor() {
        this.interceptor = DtmTxBeginInterceptor.getSingleInstance();
    }

    public static DtmTxBeginAspectExecutor getSingleInstance() {
        // The holder class is loaded on the first call, so the single instance is created then,
        // under the JVM's class-initialization locking.
        return SingletonHolder.INSTANCE;
    }

    /**
     * Matches executions of any method carrying DTMTxBegin and binds that annotation, whose
     * appName selects the registered settings.
     */
    @Around("execution(@com.huawei.middleware.dtm.client.annotations.DTMTxBegin * *(..)) && @annotation(dtmTxBegin)")
    Object intercept(ProceedingJoinPoint joinPoint, DTMTxBegin dtmTxBegin) throws Throwable {
        // Exceptions and errors of the business method pass unchanged; only another throwable is wrapped.
        return runGlobalTxAspect(() -> {
            try {
                return joinPoint.proceed();
            } catch (Exception | Error e) {
                throw e;
            } catch (Throwable throwable) {
                // Only a throwable that is neither Exception nor Error reaches here; wrapping it
                // lets the lambda fit ITxProceedingExecutor, whose execute throws Exception, and
                // runGlobalTxAspect later logs its cause.
                throw new UndeclaredThrowableException(throwable);
            }
        }, dtmTxBegin.appName());
    }

    @Override
    public DtmTxBeginEntity getRegisteredDtmTxBegin(String identify) throws DTMClientException {
        // An unknown app name fails with DTMClientException, and the business method is never run.
        DtmTxBeginEntity dtmTxBegin = dtmTxBeginEntities.get(identify);
        if (dtmTxBegin == null) {
            throw new DTMClientException("Global app name " + identify + " is not registered.");
        }
        return dtmTxBegin;
    }

    @Override
    public <V> V runGlobalTxAspect(ITxProceedingExecutor<V> proceedingExecutor, String txAppName) throws Exception {

        // 通过配置开关，让DTM在用户层面动态失效
        if (DTMClientConfiguration.getSingleInstance().isCloseTransactionSwitch()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Transaction switch is close,do not use DTM.");
            }
            // With the switch closed, the method runs without reading or changing the thread's
            // DTMContext.
            return proceedingExecutor.execute();
        }

        final long startTime = System.currentTimeMillis();
        DTMContext dtmContext = DTMContext.getDTMContext();

        // Any global id other than -1 means a transaction is already set on this thread, so the
        // method joins it. Returning here, before the try, leaves the outer call's context in
        // place for that call to finish and clear.
        if (dtmContext.getGlobalTxId() != -1L) {
            LOGGER.info("This is a nesting transaction. global tx id:{} ", dtmContext.getGlobalTxId());
            return proceedingExecutor.execute();
        }

        // Throws for an unregistered app name before any interceptor call and before the try, so
        // the finally below does not run for it.
        DtmTxBeginEntity dtmTxBegin = getRegisteredDtmTxBegin(txAppName);

        LOGGER.debug("DTM global transaction begin, annotation DTMTxBegin: {} DTMContext:{}", dtmTxBegin, dtmContext);

        try {
            // A false result means no global transaction was begun; no post-intercept call follows
            // on that path.
            if (!interceptor.globalPreIntercept(dtmTxBegin)) {
                // fault release: the business runs without the server, marked failed for the data sources
                LOGGER.warn("Global tx of {} could not begin, fault release: run without dtm.", txAppName);
                // Marking the context failed lets code reading it while the method runs tell that
                // no global transaction backs the work.
                dtmContext.signalGlobalTranFailed();
                return proceedingExecutor.execute();
            }
            V result;
            try {
                result = proceedingExecutor.execute();
            } catch (Throwable throwable) {
                // The advice wraps throwables that are neither Exception nor Error, so here the
                // cause is logged to show the business failure itself.
                if (throwable instanceof UndeclaredThrowableException) {
                    LOGGER.error("DTM global transaction rollback with context: {},error message:{}", dtmContext,
                        StackTraceUtil.traceStackMessage(throwable.getCause()));
                } else {
                    LOGGER.error("DTM global transaction rollback with context: {},error message:{}", dtmContext,
                        StackTraceUtil.traceStackMessage(throwable));
                }
                // Reports rollback, then rethrows the original throwable unchanged. The second
                // argument is true only when the registered timeout is 0: timeout 0 gives true,
                // timeout 30 gives false.
                interceptor.globalPostIntercept(false, dtmTxBegin.timeout() == 0);
                throw throwable;
            }
            // Reports commit with the same timeout flag; if this call throws, its exception
            // reaches the caller in place of the result.
            interceptor.globalPostIntercept(true, dtmTxBegin.timeout() == 0);
            return result;
        } finally {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Global tx event: {} costs {} ms", dtmContext,
                    System.currentTimeMillis() - startTime);
            }
            // Runs after commit, rollback or fault release, so the thread does not carry this
            // transaction's context into its next task.
            dtmContext.clearThreadContext();
        }
    }

    private static class SingletonHolder {
        private static final DtmTxBeginAspectExecutor INSTANCE = new DtmTxBeginAspectExecutor();
    }
}
