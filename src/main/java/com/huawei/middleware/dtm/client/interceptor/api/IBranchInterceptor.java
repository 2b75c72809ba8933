package com.huawei.middleware.dtm.client.interceptor.api;

import com.huawei.middleware.dtm.client.callback.entity.BaseBranchEntity;
import com.huawei.middleware.dtm.client.exception.DTMClientException;

/**
 * Starts and ends a branch transaction with the server.
 *
 * @param <T> type of the registered branch
 */
public interface IBranchInterceptor<T extends BaseBranchEntity> {
    /**
     * register the branch before the business runs
     *
     * @param dtmBranch registered branch
     * @throws DTMClientException for some reason
     */
    void branchPreIntercept(T dtmBranch) throws DTMClientException;

    /**
     * end the branch after the business ran
     *
     * @param isSuc true if the business succeeded
     * @throws DTMClientException for some reason
     */
    void branchPostIntercept(boolean isSuc) throws DTMClientException;
}
