package com.huawei.fusionstage.middleware.dtm.common.configuration;

import java.util.concurrent.TimeUnit;

/**
 * Settings shared by the client's connections: the timeout of a call to the server.
 */
public final class DTMCommonConfiguration {
    /**
     * 3000 ms is 3,000,000,000 ns. Volatile, so a new timeout reaches every connection thread
     * without a lock.
     */
    private volatile long clientRpcTimeoutNs = TimeUnit.MILLISECONDS.toNanos(3000L);

    private DTMCommonConfiguration() {
    }

    public static DTMCommonConfiguration getSingleInstance() {
        return Holder.INSTANCE;
    }

    public long getClientRpcTimeoutNs() {
        return clientRpcTimeoutNs;
    }

    /**
     * Sets the rpc timeout.
     *
     * @param rpcTimeoutMs timeout in milliseconds
     */
    public void setRpcTimeout(long rpcTimeoutMs) {
        // toNanos saturates at Long.MAX_VALUE instead of overflowing for very large values.
        this.clientRpcTimeoutNs = TimeUnit.MILLISECONDS.toNanos(rpcTimeoutMs);
    }

    private static class Holder {
        private static final DTMCommonConfiguration INSTANCE = new DTMCommonConfiguration();
    }
}
