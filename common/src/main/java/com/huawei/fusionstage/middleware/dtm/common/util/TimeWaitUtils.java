package com.huawei.fusionstage.middleware.dtm.common.util;

import java.util.concurrent.TimeUnit;

/**
 * Pauses between retries.
 */
public final class TimeWaitUtils {
    private TimeWaitUtils() {
    }

    /**
     * Sleeps the given milliseconds; an interrupt ends the wait early and stays set on the thread.
     *
     * @param millis milliseconds
     */
    public static void waitForAWhile(long millis) {
        try {
            // A zero or negative wait returns at once.
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException e) {
            // Restoring the flag lets the caller's loop see the interrupt. A later wait on this
            // thread then also returns at once.
            Thread.currentThread().interrupt();
        }
    }
}
