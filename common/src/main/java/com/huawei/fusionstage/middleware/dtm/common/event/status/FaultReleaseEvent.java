package com.huawei.fusionstage.middleware.dtm.common.event.status;

/**
 * An event that turns fault release on or off.
 */
public abstract class FaultReleaseEvent {
    /**
     * Whether fault release is on once this event took effect.
     *
     * @return fault release state
     */
    public abstract boolean isFaultRelease();
}
