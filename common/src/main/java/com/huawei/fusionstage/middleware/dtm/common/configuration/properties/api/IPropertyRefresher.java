package com.huawei.fusionstage.middleware.dtm.common.configuration.properties.api;

/**
 * Called after the properties file has been (re)loaded.
 */
public interface IPropertyRefresher {
    /**
     * Runs while the loader holds the PropertiesUtils class lock.
     */
    void refreshProperties();
}
