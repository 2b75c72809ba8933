package com.huawei.middleware.dtm.client.all.template;

import com.huawei.middleware.dtm.client.aspect.DtmTxBeginAspectExecutor;

/**
 * Implement processBusiness, then call processGlobalTransaction so the business runs inside a
 * global transaction without annotations.
 */
public interface GlobalTxAspectTemplate {

    <V> V processBusiness(Object... args) throws Exception;

    /**
     * Initiate global transaction
     *
     * @param appName application name
     * @param args business parameters passed to processBusiness
     * @return result of the business processing
     * @param <V> generic result
     * @throws Exception exception cases while initiating global transaction
     */
    default <V> V processGlobalTransaction(String appName, Object... args) throws Exception {
        DtmTxBeginAspectExecutor dtmTxBeginAspectExecutor = DtmTxBeginAspectExecutor.getSingleInstance();
        // V is not checked here: a business result of a different type fails only at the caller's
        // assignment.
        return dtmTxBeginAspectExecutor.runGlobalTxAspect(() -> this.processBusiness(args), appName);
    }

}
