package com.huawei.fusionstage.middleware.dtm.common.proxy;

/**
 * Client side of a connection to a server.
 *
 * @param <T> connection type
 */
public interface IClientProxy<T> {
    /**
     * Connects and registers to the server at "host:port".
     *
     * @param address server address
     * @return the connection, or null when it failed
     */
    T registerToServer(String address);
}
