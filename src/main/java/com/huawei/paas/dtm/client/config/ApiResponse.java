package com.huawei.paas.dtm.client.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Body of the proxy's config answers: the payload is in "data"; other fields are ignored.
 *
 * @param <T> payload type
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiResponse<T> {
    /**
     * Null when the body has no data field, so callers must check.
     */
    private T data;
}
