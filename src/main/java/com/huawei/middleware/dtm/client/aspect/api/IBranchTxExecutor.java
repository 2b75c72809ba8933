package com.huawei.middleware.dtm.client.aspect.api;

import com.huawei.middleware.dtm.client.callback.entity.BaseBranchEntity;
import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.client.exception.DTMClientException;

/**
 * IBranchTxExecutor for branch tx proceed
 *
 * @param <T> typeOfRegisterBranchTx
 */
public interface IBranchTxExecutor<T extends BaseBranchEntity> {
    /**
     * run before @PreIntercept function on global and remote branch tx
     *
     * @param dtmContext dtm context
     * @param branchTx registered branch tx
     */
    void runBeforePreIntercept(DTMContext dtmContext, T branchTx);

    /**
     * run after @PreIntercept function on global and remote branch tx
     *
     * @param dtmContext dtm context
     * @param branchTx registered branch tx
     */
    void runAfterPreIntercept(DTMContext dtmContext, T branchTx);

    /**
     * get dtm branch tx by identity
     *
     * @param identifier identifier
     * @return registered branch entity
     * @throws DTMClientException For some reason
     */
    T getRegisteredBranchEntity(String identifier) throws DTMClientException;

    /**
     * run branch tx aspect
     *
     * @param proceedingExecutor proceedingExecutor
     * @param branchType branchType
     * @param <V> typeOfBranchTxResult
     * @return result of the branch tx
     * @throws Exception for some reason
     */
    <V> V runBranchTxAspect(ITxProceedingExecutor<V> proceedingExecutor, String branchType) throws Exception;

    /**
     * branch tx type
     *
     * @return branch tx type
     */
    String branchType();
}
