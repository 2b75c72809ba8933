package com.huawei.middleware.dtm.client.aspect;

import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMClientConfiguration;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.util.StackTraceUtil;
import com.huawei.middleware.dtm.client.aspect.api.IBranchTxExecutor;
import com.huawei.middleware.dtm.client.aspect.api.ITxProceedingExecutor;
import com.huawei.middleware.dtm.client.callback.entity.BaseBranchEntity;
import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.client.exception.DTMClientException;
import com.huawei.middleware.dtm.client.interceptor.api.IBranchInterceptor;

import java.lang.invoke.MethodHandles;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Runs a business method as a branch of the global transaction on the current thread; subclasses
 * give the interceptor and the registered branches of their kind, and their @Around advice.
 *
 * @param <T> type of the registered branch
 */
public abstract class AbstractBranchTxAspect<T extends BaseBranchEntity> implements IBranchTxExecutor<T> {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private IBranchInterceptor<T> interceptor;

    /**
     * Holds the given map itself, not a copy, so branches added to it later are found by
     * getRegisteredBranchEntity.
     */
    private Map<String, T> branchEntities;

    protected AbstractBranchTxAspect(IBranchInterceptor<T> interceptor, Map<String, T> branchEntities) {
        this.interceptor = interceptor;
        this.branchEntities = branchEntities;
    }

    @Override
    public void runBeforePreIntercept(DTMContext dtmContext, T branchTx) {
        // 1. backup context
        DTMContext.backupBranchContext();
        //2. the current branch becomes the parent of this branch
        dtmContext.setParentTxId(dtmContext.getBranchTxId());
        // the branch's pattern while it runs, on every path (aspect, template, by hand) until the
        // context is recovered
        dtmContext.setPattern(pattern());
    }

    /**
     * Pattern of this kind of branch in the context: 0 tcc, 1 saga.
     */
    protected abstract int pattern();

    @Override
    public void runAfterPreIntercept(DTMContext dtmContext, T branchTx) {
        // The restore comes before the clean-up, so the clean-up acts on whatever the restore
        // leaves in the context.
        DTMContext.recoverBranchContext();
        // the branch parameters given for this branch do not reach the next one
        if (branchTx.isCleanContext()) {
            dtmContext.getBranchOptionalData().clear();
            dtmContext.setCustomizedData("");
        }
    }

    /**
     * A missing identifier is reported as an exception, never returned as null, so callers need no
     * null check.
     */
    @Override
    public T getRegisteredBranchEntity(String identifier) throws DTMClientException {
        T branchTx = branchEntities.get(identifier);
        if (branchTx == null) {
            throw new DTMClientException("No " + branchType() + " branch registered with identifier " + identifier);
        }
        return branchTx;
    }

    /**
     * DTM handling applies only when the transaction switch is open and the context holds a
     * global transaction id other than -1 (none) or -2 (failed); otherwise the method simply proceeds.
     */
    @Override
    public <V> V runBranchTxAspect(ITxProceedingExecutor<V> proceedingExecutor, String identifier) throws Exception {

        // get DTM context
        DTMContext dtmContext = DTMContext.getDTMContext();

        // use DTM only if the transaction switch is not closed and the branch is in a global transaction
        if(!DTMClientConfiguration.getSingleInstance().isCloseTransactionSwitch() && DTMContext.inGlobalTransaction()) {
            // Looked up before the try, so an unregistered identifier throws DTMClientException
            // with no backup taken and no restore run.
            T branchTx = getRegisteredBranchEntity(identifier);
            // The branch context is backed up before the parent id is changed, and the finally
            // block always restores it, so the caller's context survives both success and failure.
            try {
                // If branchPreIntercept below throws, no post-intercept is called, but the finally
                // block still restores the context.
                runBeforePreIntercept(dtmContext, branchTx);

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("DTM {} branch transaction begin, branch: {}", branchType(), branchTx);
                }
                //3.pre interceptor
                interceptor.branchPreIntercept(branchTx);

                // branchPostIntercept is called exactly once per call: with false before the
                // original throwable is rethrown, or with true before the result is returned.
                boolean success;
                V result;
                try {
                    // 4. proceed the branch transaction's method
                    result = proceedingExecutor.execute();
                } catch (Throwable throwable) {
                    // The failure is logged with its stack trace but is not swallowed; the same
                    // throwable reaches the caller after the interceptor records the failure.
                    LOGGER.error("DTM {} branch transaction run failed." +
                            "context: {},error message:{}", branchType(), dtmContext,
                            StackTraceUtil.traceStackMessage(throwable));
                    success = false;
                    //5. rollback context
                    interceptor.branchPostIntercept(success);
                    // The same object is rethrown, so checked exceptions, runtime exceptions and
                    // errors all keep their type for the caller.
                    throw throwable;
                }
                // This is outside the inner try, so if branchPostIntercept(true) throws, that
                // exception replaces the result and no false post-intercept follows.
                success = true;
                //5. commit context
                interceptor.branchPostIntercept(success);
                return result;
            } finally {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("DTM {} branch transaction end, DtmContext: {}", branchType(), dtmContext);
                }
                // Runs on every exit from the try, including a failed pre-intercept or
                // post-intercept.
                runAfterPreIntercept(dtmContext, branchTx);
            }
        } else {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Current transaction switch is close or this {} branch is not in a global transaction," +
                        "do not use DTM, globalTxId={}", branchType(), dtmContext.getGlobalTxId());
            }
            // Outside a global transaction the pre and post interceptors never run, and the
            // context is left untouched.
            return proceedingExecutor.execute();
        }
    }
}
