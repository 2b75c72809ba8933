/*
 * Implements the DTMTxBegin annotation interface as an ordinary mutable object, so its values can
 * be built and changed at runtime rather than fixed in an annotation. Each annotation-style
 * accessor returns the matching Lombok-backed field, so a setter call changes what callers of the
 * interface see.
 */
package com.huawei.middleware.dtm.client.callback.entity;

import com.huawei.middleware.dtm.client.annotations.DTMTxBegin;

import java.lang.annotation.Annotation;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 以实体形式实现DTMTxBegin注解，使相关属性可被修改
 */
@Data
@AllArgsConstructor
public class DtmTxBeginEntity implements DTMTxBegin {
    /**
     * 业务应用ID
     */
    private String appName;

    /**
     * 分支业务超时时间，单位为毫秒，默认为3min
     */
    private int timeout = 180 * 1000;

    /**
     * 是否使能全局同步处理类型，默认不使能
     */
    private boolean enableGlobalSyncType = false;

    /**
     * 全局回调异步返回分支，默认为同步返回
     */
    private boolean callbackAsync = false;

    /**
     * 是否使能超时查询，默认为不使能
     */
    private boolean enableTimeoutCheck = false;

    /**
     * 超时查询方法名称，默认为空
     */
    private String timeoutCheckMethod = "";

    /**
     * Sets only the application name, and every other attribute keeps its field default: for
     * example timeout stays 180 * 1000 = 180000 ms and timeoutCheckMethod stays empty.
     */
    public DtmTxBeginEntity(String appName) {
        this.appName = appName;

    }

    @Override
    public String appName() {
        return appName;
    }

    @Override
    public int timeout() {
        return timeout;
    }

    @Override
    public boolean enableGlobalSyncType() {
        return enableGlobalSyncType;
    }

    @Override
    public boolean callbackAsync() {
        return callbackAsync;
    }

    @Override
    public boolean enableTimeoutCheck() {
        return enableTimeoutCheck;
    }

    @Override
    public String timeoutCheckMethod() {
        return timeoutCheckMethod;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return DtmTxBeginEntity.class;
    }
}
