package com.huawei.middleware.dtm.client.aspect.api;

/**
 * ITxProceedingExecutor
 *
 */
@FunctionalInterface
public interface ITxProceedingExecutor<V> {
    /**
     * execute as Proceeding.proceed
     *
     * @return result of proceed function
     * @throws Exception for some reason
     */
    V execute() throws Exception;
}
