/*
 * Lists two serialization formats, JSON and PROTO, each tied to an integer code, 0 and 1, returned
 * by getValue.
 */
package com.huawei.middleware.dtm.client.datasource.serialization;

/**
 * 序列化方式枚举
 *
 */
public enum SerializerType {
    /**
     * 序列化时采用的json方式
     */
    JSON(0),

    /**
     * 序列化时采用proto格式
     */
    PROTO(1);


    int value;

    SerializerType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
