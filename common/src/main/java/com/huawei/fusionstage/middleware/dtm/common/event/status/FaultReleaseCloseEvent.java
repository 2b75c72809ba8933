package com.huawei.fusionstage.middleware.dtm.common.event.status;

/**
 * Turns fault release off: global transactions are used again.
 */
public class FaultReleaseCloseEvent extends FaultReleaseEvent {
    /**
     * When it takes effect, every counted event of any kind is cleared.
     */
    @Override
    public boolean isFaultRelease() {
        return false;
    }
}
