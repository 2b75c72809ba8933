/*
 * Spring component that binds the application name, the RPC TLS switch and the proxy endpoint from
 * properties named by the @Value placeholders. It exposes them through plain getters and setters.
 */
package com.huawei.paas.dtm.client.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ConfigItems {
    @Value("${dtm.appName}")
    private String dtmAppName;

    /**
     * The field initializer applies only until Spring injects the placeholder value, which then
     * replaces it.
     */
    @Value("${dtm.rpc.sslEnabled}")
    // Use TLS by default
    private boolean rpcSslEnabled = true;

    @Value("${dtm.proxy.endpoint}")
    private String dtmProxyEndpoint;

    public String getDtmAppName() {
        return dtmAppName;
    }

    public void setDtmAppName(String dtmAppName) {
        this.dtmAppName = dtmAppName;
    }

    public boolean isRpcSslEnabled() {
        return rpcSslEnabled;
    }

    public void setRpcSslEnabled(boolean rpcSslEnabled) {
        this.rpcSslEnabled = rpcSslEnabled;
    }

    public String getDtmProxyEndpoint() {
        return dtmProxyEndpoint;
    }

    public void setDtmProxyEndpoint(String dtmProxyEndpoint) {
        this.dtmProxyEndpoint = dtmProxyEndpoint;
    }
}
