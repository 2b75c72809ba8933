package com.huawei.middleware.dtm.client.module.security;

import com.huawei.fusionstage.middleware.dtm.common.configuration.PropertiesUtils;
import com.huawei.fusionstage.middleware.dtm.common.module.security.ISecurity;
import com.huawei.fusionstage.middleware.dtm.common.util.JacksonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Security module of the client: the auth entries sent with the register data are the JSON object
 * of the property "client-auth-info" (none when it is not set).
 */
public class ISecurityImpl implements ISecurity {
    @Override
    public Map<String, String> getClientAuthInfo() {
        Map<String, String> authInfo = JacksonUtils.parseToMap(PropertiesUtils.getStringProperty("client-auth-info",
            ""), String.class, String.class);
        // A null parse result becomes an empty mutable map, so callers never receive null.
        return authInfo == null ? new HashMap<>() : authInfo;
    }
}
