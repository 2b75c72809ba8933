package com.huawei.middleware.dtm.client.client.connect;

import static com.huawei.middleware.dtm.client.DTMClientConfig.BOOT_WITH_SPRING;
import static com.huawei.middleware.dtm.client.DTMClientConfig.RECONNECT_SCHEDULER;

import com.huawei.middleware.dtm.common.logger.DTMLoggerFactory;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Manager tcp connection between Client and Server.
 *
 */
public class ConnectionManager {

    private static final Logger LOGGER =
            DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Without Spring boot the reconnect task does not start here, so startConnectionTask must be
     * called explicitly.
     */
    public ConnectionManager() {
        if (BOOT_WITH_SPRING) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("DTM client boot by spring.");
            }
            startConnectionTask();
        }
    }

    public void startConnectionTask() {

        // Schedule reconnect task.
        scheduleReconnectTask();
    }

    /**
     * Uses a fixed delay, so a slow run, which blocks until every reconnect finishes, postpones
     * the next run rather than overlapping it. Both the first run and the gap between runs are
     * 1000 ms.
     */
    private void scheduleReconnectTask() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Run connection task with interval time: {}", 1000);
        }
        RECONNECT_SCHEDULER.scheduleWithFixedDelay(new ReconnectServerRunner(), 1000L,
                1000L, TimeUnit.MILLISECONDS);
    }
}
