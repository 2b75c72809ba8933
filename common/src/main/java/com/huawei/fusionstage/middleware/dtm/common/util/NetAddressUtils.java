package com.huawei.fusionstage.middleware.dtm.common.util;

import java.net.InetSocketAddress;

/**
 * Socket addresses as the "host:port" strings the client keys its channels with.
 */
public final class NetAddressUtils {
    private NetAddressUtils() {
    }

    /**
     * "ip:port" of the address (the host name when it is unresolved).
     *
     * @param address socket address
     * @return address string
     */
    public static String toAddressString(InetSocketAddress address) {
        String host = address.getAddress() != null ? address.getAddress().getHostAddress() : address.getHostString();
        return host + ":" + address.getPort();
    }
}
