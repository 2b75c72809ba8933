package com.huawei.middleware.dtm.client.module.alarm;

import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.module.alarm.IAlarmManager;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;

/**
 * Alarm module of the client: an alarm is written to the error log with its code.
 */
public class IAlarmManagerImpl implements IAlarmManager {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Override
    public void addAlarm(String alarmCode, String message) {
        // This module only logs. Nothing is sent or stored, so alarms show up only in the error
        // log.
        LOGGER.error("DTM alarm {}: {}", alarmCode, message);
    }
}
