package com.huawei.middleware.dtm.client.datasource.common.basic;

/**
 * 表键类型，主要是指主键是否为空
 *
 */
public enum KeyType {

    /**
     * 主键为空
     */
    NULL,

    /**
     * 主键不为空
     */
    PRIMARY_KEY;
}
