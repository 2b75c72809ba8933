package com.huawei.fusionstage.middleware.dtm.common.event;

import com.huawei.fusionstage.middleware.dtm.common.event.status.FaultReleaseEvent;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;

import org.slf4j.Logger;

import java.lang.invoke.MethodHandles;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the client's fault release state. An event posted with {@link #post} takes effect at once;
 * one posted with {@link #postWithThresholdAndTimeout} takes effect when that many events of its
 * kind were posted within the given time, e.g. fault release opens after 10 failures within 60 s
 * and closes again on a close event. An event that takes effect forgets the counted ones.
 */
public enum StatusManager {
    INSTANCE;

    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Volatile, so isFaultRelease reads the state without taking the lock.
     */
    private volatile boolean faultRelease;

    /**
     * post times (ms) of the counted events, by event class
     */
    private final Map<Class<?>, Deque<Long>> postTimes = new HashMap<>();

    public boolean isFaultRelease() {
        return faultRelease;
    }

    /**
     * Both posting methods hold the instance lock, which also guards the unsynchronized postTimes
     * map.
     */
    public synchronized void post(FaultReleaseEvent event) {
        apply(event);
    }

    /**
     * Counts the event; it takes effect once threshold of its kind were posted within timeoutMs.
     *
     * @param event event
     * @param threshold number of events
     * @param timeoutMs time window in milliseconds
     */
    public synchronized void postWithThresholdAndTimeout(FaultReleaseEvent event, int threshold, long timeoutMs) {
        long now = System.currentTimeMillis();
        Deque<Long> times = postTimes.computeIfAbsent(event.getClass(), clazz -> new ArrayDeque<>());
        times.addLast(now);
        // A time exactly timeoutMs old is kept. With threshold 10 and 60000 ms, the 10th post
        // within 60 s takes effect. A threshold of 1 or less applies at once.
        while (!times.isEmpty() && now - times.peekFirst() > timeoutMs) {
            times.removeFirst();
        }
        if (times.size() >= threshold) {
            apply(event);
        }
    }

    private void apply(FaultReleaseEvent event) {
        // Clears every kind, so any event that takes effect restarts all counts.
        postTimes.clear();
        if (faultRelease != event.isFaultRelease()) {
            faultRelease = event.isFaultRelease();
            LOGGER.warn("Dtm fault release is now {}", faultRelease ? "open" : "closed");
        }
    }
}
