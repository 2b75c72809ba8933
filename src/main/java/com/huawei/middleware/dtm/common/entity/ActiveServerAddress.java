package com.huawei.middleware.dtm.common.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An active server as the proxy's config endpoint lists it: "host:port" of the server and, when it
 * has one, "host:port" of its elastic (public) address.
 */
@Getter
@AllArgsConstructor
public class ActiveServerAddress {
    /**
     * There are no setters, so both fields are fixed once built; eip may be null.
     */
    private String masterIp;

    private String eip;
}
