/*
 * Starts, at most once per process, a background schedule that runs a ReconnectServerRunner every
 * second. The runner is built with the message sender read from DTMClientConfig when the singleton
 * is created. The holder class creates that singleton lazily, on the first getSingleInstance call.
 */
package com.huawei.middleware.dtm.client.client.connect;

import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.middleware.dtm.client.DTMClientConfig;
import com.huawei.middleware.dtm.client.client.sender.api.IMessageSender;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Scheduler for Client and Server Connection
 */
public class ConnectionManager {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * One thread means runs never overlap, and fixed-delay scheduling waits 1000 ms after each run
     * finishes before starting the next.
     */
    private final ScheduledExecutorService reconnectScheduler =
            new ScheduledThreadPoolExecutor(1, new DefaultThreadFactory("dtm-Client-Reconnect-Handler"));

    private IMessageSender sender;

    /**
     * Volatile so the unlocked first check sees a true written inside the lock; the second check
     * under the class lock stops two racing callers from scheduling the task twice.
     */
    private volatile boolean connectTaskStarted = false;

    private ConnectionManager() {
        this.sender = DTMClientConfig.getMessageSender();
    }

    /**
     * singleton constructor
     *
     * @return ConnectionManager
     */
    public static ConnectionManager getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void startConnectionTask() {
        if (!connectTaskStarted) {
            synchronized (ConnectionManager.class) {
                if (!connectTaskStarted) {
                    LOGGER.info("start dtm connection task with interval time: {}",
                            1000);

                    // initial delay and interval in milliseconds
                    this.reconnectScheduler.scheduleWithFixedDelay(new ReconnectServerRunner(sender),
                            1000L, 1000L,
                            TimeUnit.MILLISECONDS);
                    // Set only after scheduling succeeds, so if scheduling throws, the flag stays
                    // false and a later call tries again.
                    connectTaskStarted = true;
                }
            }
        }
    }

    private static class SingletonHolder {
        private static final ConnectionManager INSTANCE = new ConnectionManager();
    }

}
