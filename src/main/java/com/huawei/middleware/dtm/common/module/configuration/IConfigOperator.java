package com.huawei.middleware.dtm.common.module.configuration;

import com.huawei.fusionstage.middleware.dtm.common.exception.ConfigException;

/**
 * Source of the client's configuration (server group and active servers).
 */
public interface IConfigOperator {
    /**
     * Loads the configuration and keeps it current.
     *
     * @throws Throwable when the first load fails
     */
    void init() throws Throwable;

    /**
     * One load with no later refresh. ConfigOperatorImpl.init calls it first, so a failure there
     * stops init.
     */
    void loadConfig() throws ConfigException;

    void setServerAvailable() throws ConfigException;

    void setServerUnavailable() throws ConfigException;

    void watchConfigChange() throws ConfigException;

    String getOrderDtmAppName(String projectId) throws ConfigException;

    boolean isConnected();
}
