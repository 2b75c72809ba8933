/*
 * Intercepts every method annotated with DTMSagaBranch and runs it as a saga branch through the
 * base aspect logic. The singleton is built with the saga interceptor singleton and the shared
 * entity map from DTMSagaConfig. Each call wraps the join point in an executor, sets the current
 * DTM context's pattern to 1 for the length of the call, and sets it back to -1 afterwards.
 */
package com.huawei.middleware.dtm.client.saga.aspect;

import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.middleware.dtm.client.aspect.AbstractBranchTxAspect;
import com.huawei.middleware.dtm.client.aspect.api.ITxProceedingExecutor;
import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.client.saga.DTMSagaConfig;
import com.huawei.middleware.dtm.client.saga.annotations.DTMSagaBranch;
import com.huawei.middleware.dtm.client.saga.callback.entity.DtmSagaBranchEntity;
import com.huawei.middleware.dtm.client.saga.interceptor.DtmSagaBranchInterceptor;

import java.lang.invoke.MethodHandles;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;

@Aspect
public class DtmSagaBranchAspectExecutor extends AbstractBranchTxAspect<DtmSagaBranchEntity> {

    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * 私有化构造函数
     */
    private DtmSagaBranchAspectExecutor() {
        // Passes the same map that SagaBranchTxRegister fills, so entities registered while beans
        // start up are visible to this aspect.
        super(DtmSagaBranchInterceptor.getSingleInstance(), DTMSagaConfig.getDtmSagaBranchEntities());
    }

    /**
     * 获取类的单例
     * @return 类的单例
     */
    public static DtmSagaBranchAspectExecutor getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public String branchType() {
        return "saga";
    }

    @Override
    protected int pattern() {
        // 1 marks saga, the same value this class sets on the context and DtmSagaBranchInterceptor
        // sets as its pattern.
        return 1;
    }

    @Around("execution(@com.huawei.middleware.dtm.client.saga.annotations.DTMSagaBranch * *(..))"
            + " && @annotation(dtmSagaBranch)")
    Object intercept(ProceedingJoinPoint joinPoint, DTMSagaBranch dtmSagaBranch) throws Exception {
        // The executor lambda cannot throw a checked Throwable, so anything the target throws is
        // logged and rethrown as an unchecked RuntimeException with a fixed message.
        ITxProceedingExecutor<Object> executor = () -> {
            try {
                return joinPoint.proceed();
            } catch (Throwable throwable) {
                LOGGER.error("Failed to execute saga method", throwable);
                throw new RuntimeException("Failed to execute saga method");
            }
        };

        try {
            // 1: saga pattern, -1: default pattern
            DTMContext.getDTMContext().setPattern(1);
            return runBranchTxAspect(executor, dtmSagaBranch.identifier());
        } finally {
            // Runs in finally so the pattern is reset even when the branch throws, and the context
            // is not left in saga pattern for later calls.
            DTMContext.getDTMContext().setPattern(-1);
        }
    }

    /**
     * 单例工厂类
     */
    private static class SingletonHolder {
        /**
         * 单例
         */
        private static final DtmSagaBranchAspectExecutor INSTANCE = new DtmSagaBranchAspectExecutor();
    }
}
