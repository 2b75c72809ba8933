package com.huawei.fusionstage.middleware.dtm.common.configuration;

import com.huawei.fusionstage.middleware.dtm.common.configuration.entity.ClientDynamicConfigEntity;

import lombok.Getter;
import lombok.Setter;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The client configuration in force. It holds the same properties as
 * {@link ClientDynamicConfigEntity}, so BeanUtils.copyProperties fills it from a pushed or cached
 * entity (under the write lock); until then the entity's defaults apply.
 */
public final class DTMClientConfiguration extends ClientDynamicConfigEntity {
    /**
     * Writers copy a new entity under the write lock. Readers hold the read lock to see the fields
     * of one copy, never a mix of two.
     */
    @Getter
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    /**
     * globalEndEventTimeout in nanoseconds, set along with each copy
     */
    @Getter
    @Setter
    private volatile long globalEndEventTimeoutNs = TimeUnit.MILLISECONDS.toNanos(DEFAULT_GLOBAL_END_EVENT_TIMEOUT);

    private DTMClientConfiguration() {
    }

    public static DTMClientConfiguration getSingleInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The instance is built on the first getSingleInstance call; class initialisation makes that
     * thread-safe without a lock.
     */
    private static class Holder {
        private static final DTMClientConfiguration INSTANCE = new DTMClientConfiguration();
    }
}
