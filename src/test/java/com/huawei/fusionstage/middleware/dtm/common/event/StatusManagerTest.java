/*
 * Checks that StatusManager.INSTANCE turns fault release on only when the threshold of open events
 * arrives within the time window, and that a close event turns it off.
 */
package com.huawei.fusionstage.middleware.dtm.common.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.fusionstage.middleware.dtm.common.event.status.FaultReleaseCloseEvent;
import com.huawei.fusionstage.middleware.dtm.common.event.status.FaultReleaseOpenEvent;

import org.junit.jupiter.api.Test;

class StatusManagerTest {
    private final StatusManager manager = StatusManager.INSTANCE;

    @Test
    void faultReleaseOpensAfterThresholdWithinWindowAndClosesOnEvent() throws InterruptedException {
        // INSTANCE is shared, so a close event is posted first to start from fault release off.
        manager.post(new FaultReleaseCloseEvent());
        manager.postWithThresholdAndTimeout(new FaultReleaseOpenEvent(), 3, 100);
        manager.postWithThresholdAndTimeout(new FaultReleaseOpenEvent(), 3, 100);
        Thread.sleep(200);
        // the first two fell out of the window
        manager.postWithThresholdAndTimeout(new FaultReleaseOpenEvent(), 3, 100);
        manager.postWithThresholdAndTimeout(new FaultReleaseOpenEvent(), 3, 100);
        assertFalse(manager.isFaultRelease());
        // This is the third event within 100 ms, which reaches the threshold of 3.
        manager.postWithThresholdAndTimeout(new FaultReleaseOpenEvent(), 3, 100);
        assertTrue(manager.isFaultRelease());

        manager.post(new FaultReleaseCloseEvent());
        assertFalse(manager.isFaultRelease());
        // the close forgot the counted failures
        manager.postWithThresholdAndTimeout(new FaultReleaseOpenEvent(), 2, 10000);
        assertFalse(manager.isFaultRelease());
    }
}
