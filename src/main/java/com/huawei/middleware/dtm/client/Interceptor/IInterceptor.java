/*
 * Defines the hooks that run before a distributed-transaction method and after it ends, at branch
 * and at global level.
 */
package com.huawei.middleware.dtm.client.Interceptor;

import com.huawei.middleware.dtm.client.exception.DTMClientException;
import com.huawei.middleware.dtm.client.exception.GlobalAdvanceException;

public interface IInterceptor {

    /**
     * 分布式事务切面逻辑之前拦截
     */
    void preIntercept(String key) throws DTMClientException;

    /**
     * status is the branch outcome reported to the coordinator.
     */
    void branchPostIntercept(boolean status) throws DTMClientException;

    void globalPostIntercept(boolean status) throws GlobalAdvanceException;
}
