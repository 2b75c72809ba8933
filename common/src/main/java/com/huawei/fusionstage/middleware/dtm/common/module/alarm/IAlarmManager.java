package com.huawei.fusionstage.middleware.dtm.common.module.alarm;

/**
 * Module that raises alarms, e.g. code "8040" for a rollback that found dirty data.
 */
public interface IAlarmManager {
    /**
     * Loaded once through DynamicModuleLoaderUtil and shared by all callers.
     */
    void addAlarm(String alarmCode, String message);
}
