package com.huawei.fusionstage.middleware.dtm.common.event.status;

/**
 * Turns fault release on: business code then runs without global transactions.
 */
public class FaultReleaseOpenEvent extends FaultReleaseEvent {
    /**
     * The event class is the counting key, so each subclass is counted separately.
     */
    @Override
    public boolean isFaultRelease() {
        return true;
    }
}
