package com.huawei.middleware.dtm.client.aspect.api;

import com.huawei.middleware.dtm.client.callback.entity.DtmTxBeginEntity;
import com.huawei.middleware.dtm.client.exception.DTMClientException;

/**
 * IGlobalTxExecutor for global tx proceed
 */
public interface IGlobalTxExecutor {
    /**
     * get registered dtm tx begin by identifier
     *
     * @param identify identifier
     * @return registered dtm tx begin entity
     * @throws DTMClientException for some reason
     */
    DtmTxBeginEntity getRegisteredDtmTxBegin(String identify) throws DTMClientException;

    /**
     * run global tx aspect
     *
     * @param proceedingExecutor proceedingExecutor
     * @param txAppName txAppName
     * @param <V> typeOfGlobalTxResult
     * @return result of the global tx
     * @throws Exception for some reason
     */
    <V> V runGlobalTxAspect(ITxProceedingExecutor<V> proceedingExecutor, String txAppName) throws Exception;
}
