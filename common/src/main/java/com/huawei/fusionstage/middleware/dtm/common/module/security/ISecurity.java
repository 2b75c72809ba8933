package com.huawei.fusionstage.middleware.dtm.common.module.security;

import java.util.Map;

/**
 * Module giving the authentication entries sent with the client's register data.
 */
public interface ISecurity {
    /**
     * Loaded once and shared, so every registration uses one implementation.
     */
    Map<String, String> getClientAuthInfo();
}
