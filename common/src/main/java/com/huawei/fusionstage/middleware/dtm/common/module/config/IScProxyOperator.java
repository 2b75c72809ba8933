package com.huawei.fusionstage.middleware.dtm.common.module.config;

import com.huawei.fusionstage.middleware.dtm.common.exception.ConfigException;
import com.huawei.middleware.dtm.client.client.DtmClientConfigProxy;

/**
 * Module that connects the client to its service center: it hands the service-center addresses
 * to {@link DtmClientConfigProxy#startRegisterConnectorRunner(java.util.List)}.
 */
public interface IScProxyOperator {
    /**
     * ConfigException is a PropertiesInvalidException, so startRegisterConnectorRunner failures
     * can pass through here.
     */
    void initScProxy(DtmClientConfigProxy proxy) throws ConfigException;
}
