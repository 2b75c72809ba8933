/*
 * Around advice for methods annotated with DTMTccBranch. It wraps the target call in an executor,
 * sets the context pattern to 0, and passes the executor and the annotation's identifier to the
 * inherited runBranchTxAspect. Afterwards it sets the pattern back to -1. The superclass is built
 * with the TCC interceptor singleton and the shared branch entity map from DTMTccConfig.
 */
package com.huawei.middleware.dtm.client.tcc.aspect;

import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.middleware.dtm.client.aspect.AbstractBranchTxAspect;
import com.huawei.middleware.dtm.client.aspect.api.ITxProceedingExecutor;
import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.client.tcc.DTMTccConfig;
import com.huawei.middleware.dtm.client.tcc.annotations.DTMTccBranch;
import com.huawei.middleware.dtm.client.tcc.callback.entity.DtmTccBranchEntity;
import com.huawei.middleware.dtm.client.tcc.interceptor.DtmTccBranchInterceptor;

import java.lang.invoke.MethodHandles;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;

/**
 * Description: TCC local callback for AOP
 */
@Aspect
public class DtmTccBranchAspectExecutor extends AbstractBranchTxAspect<DtmTccBranchEntity> {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Created eagerly, and the constructor is private, so DTMTccConfig's bean and any direct
     * caller get this one instance.
     */
    private static final DtmTccBranchAspectExecutor INSTANCE = new DtmTccBranchAspectExecutor();

    private DtmTccBranchAspectExecutor() {
        super(DtmTccBranchInterceptor.getSingleInstance(), DTMTccConfig.getDtmTccBranchEntities());
    }

    public static DtmTccBranchAspectExecutor getSingleInstance() {
        return INSTANCE;
    }

    /**
     * Use AOP for automatic branch transaction
     *
     * @param joinPoint   join point
     * @param dtmTccBranch dtmTccBranch
     * @return Object
     * @throws Exception cause by spring aop
     */
    @Around("execution(@com.huawei.middleware.dtm.client.tcc.annotations.DTMTccBranch * *(..)) "
            + "&& @annotation(dtmTccBranch)")
    Object intercept(final ProceedingJoinPoint joinPoint,
                     final DTMTccBranch dtmTccBranch)
            throws Exception {
        // Any Throwable from the target, checked or not, is logged with its stack trace and
        // replaced by a RuntimeException with a generic message. The executor therefore throws
        // only unchecked exceptions, and the original survives only in the log.
        ITxProceedingExecutor<Object> executor = () -> {
            try {
                return joinPoint.proceed();
            } catch (Throwable throwable) {
                LOGGER.error("Failed to execute tcc branch method", throwable);
                throw new RuntimeException("Failed to execute method");
            }
        };
        try {
            // The finally block resets the pattern to -1 even when the branch throws, so the
            // context is not left at 0 after this call.
            DTMContext.getDTMContext().setPattern(0);
            return runBranchTxAspect(executor, dtmTccBranch.identifier());
        } finally {
            // reset the pattern once the branch has run
            DTMContext.getDTMContext().setPattern(-1);
        }
    }

    @Override
    public String branchType() {
        return "tcc";
    }

    @Override
    protected int pattern() {
        return 0;
    }
}
