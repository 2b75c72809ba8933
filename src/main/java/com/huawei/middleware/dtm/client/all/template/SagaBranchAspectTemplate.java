package com.huawei.middleware.dtm.client.all.template;

import com.huawei.middleware.dtm.client.saga.aspect.DtmSagaBranchAspectExecutor;

/**
 * Implement processBusiness, then call processBranchTransaction so it runs as a Saga branch under
 * an identifier registered before.
 */
public interface SagaBranchAspectTemplate {

    <V> V processBusiness(Object... args) throws Exception;

    /**
     * Initiate branch transaction
     *
     * @param identifier identifier of current branch transaction which is registered before
     * @param args business parameters passed to processBusiness
     * @return result of the business processing
     * @param <V> generic result
     * @throws Exception exception cases while initiating branch transaction
     */
    default <V> V processBranchTransaction(String identifier, Object... args) throws Exception {
        DtmSagaBranchAspectExecutor dtmSagaBranchAspectExecutor = DtmSagaBranchAspectExecutor.getSingleInstance();
        // A result that is no V fails only at the caller's assignment; the identifier must match
        // one registered before.
        return dtmSagaBranchAspectExecutor.runBranchTxAspect(() -> this.processBusiness(args), identifier);
    }
}
