package com.huawei.middleware.dtm.client.tcc.aspect;

import com.huawei.middleware.dtm.client.Interceptor.IInterceptor;
import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.client.tcc.annotations.DTMTccBranch;
import com.huawei.middleware.dtm.common.configuration.DTMClientCenterConfig;
import com.huawei.middleware.dtm.common.exception.StackTraceUtil;
import com.huawei.middleware.dtm.common.logger.DTMLoggerFactory;

import java.lang.invoke.MethodHandles;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;

@Aspect
public class DTMTccBranchAspect {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private IInterceptor interceptor;

    public DTMTccBranchAspect(IInterceptor dtmTccBranchInterceptor) {
        this.interceptor = dtmTccBranchInterceptor;
    }

    /**
     * Runs around every method carrying DTMTccBranch. DTM handling applies only when the
     * transaction switch is open and the context holds a global transaction id other than -1;
     * otherwise the method simply proceeds.
     */
    @Around(value = "execution(@com.huawei.middleware.dtm.client.tcc.annotations.DTMTccBranch * *(..))" +
            " && @annotation(dtmTccBranch)")
    Object intercept(ProceedingJoinPoint joinPoint, DTMTccBranch dtmTccBranch) throws Throwable {

        // get DTM context
        DTMContext dtmContext = DTMContext.getDTMContext();

        // use DTM only if the transaction switch is not closed and the branch is in a global transaction
        if(!DTMClientCenterConfig.CLOSE_TRANSACTION_SWITCH && dtmContext.getGlobalTxId() != -1L) {
            // The branch context is backed up before the parent id is changed, and the finally
            // block always restores it, so the caller's context survives both success and failure.
            try {
                // 1. backup context
                DTMContext.backupBranchContext();
                //2. the current branch becomes the parent of this branch
                dtmContext.setParentTxId(dtmContext.getBranchTxId());

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("DTM tcc branch transaction begin, annotation DTMSagaBranch: {}", dtmTccBranch);
                }
                //3.pre interceptor
                interceptor.preIntercept(dtmTccBranch.identifier());

                // branchPostIntercept is called exactly once per call: with false before the
                // original throwable is rethrown, or with true before the result is returned.
                boolean success;
                Object result;
                try {
                    // 4. proceed the branch transaction's method
                    result = joinPoint.proceed();
                } catch (Throwable throwable) {
                    // The failure is logged with its stack trace but is not swallowed; the same
                    // throwable reaches the caller after the interceptor records the failure.
                    LOGGER.error("DTM tcc branch transaction run failed." +
                            "context: {},error message:{}", dtmContext, StackTraceUtil.stackTrace(throwable));
                    success = false;
                    //5. rollback context
                    interceptor.branchPostIntercept(success);
                    throw throwable;
                }
                success = true;
                //5. commit context
                interceptor.branchPostIntercept(success);
                return result;
            } finally {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("DTM tcc branch transaction end, DtmContext: {}", dtmContext);
                }
                DTMContext.recoverBranchContext();
            }
        } else {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Current transaction switch is close or this tcc branch is not in a global transaction," +
                        "do not use DTM, globalTxId={}", dtmContext.getGlobalTxId());
            }
            // Outside a global transaction the pre and post interceptors never run, and the
            // context is left untouched.
            return joinPoint.proceed();
        }
    }
}
