package com.huawei.middleware.dtm.common.configuration;

import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMClientConfiguration;
import com.huawei.middleware.dtm.common.entity.ActiveServerAddress;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * What the client learns from the proxy's config endpoint (ConfigOperatorImpl): its app name, its
 * server group and the group's active servers by real server id. {@link #publishActiveServers}
 * hands the servers on to DTMClientConfiguration, whose list the connection task connects to.
 */
public final class DTMClientCenterConfig {
    public static volatile String DTM_APP_NAME;

    /**
     * Stays 0 until a group id has been loaded and validated.
     */
    public static volatile int SERVER_GROUP_ID;

    public static final Map<Integer, ActiveServerAddress> ALL_SERVER_ADDRESS = new ConcurrentHashMap<>();

    /**
     * Set when the published servers changed, so the running channel list is rebuilt.
     */
    public static volatile boolean MAP_GROUP_CHANGE;

    private DTMClientCenterConfig() {
    }

    /**
     * Replaces the active servers of DTMClientConfiguration by those of ALL_SERVER_ADDRESS (weight
     * 1 each) when they differ.
     */
    public static void publishActiveServers() {
        // The list is built before the lock is taken. Its order follows the map's iteration order,
        // and the list equality below depends on that order.
        List<com.huawei.fusionstage.middleware.dtm.common.configuration.entity.ActiveServerAddress> servers =
            ALL_SERVER_ADDRESS.values().stream().map(DTMClientCenterConfig::toServerAddress)
                .collect(Collectors.toList());
        DTMClientConfiguration configuration = DTMClientConfiguration.getSingleInstance();
        // The write lock keeps readers from seeing the new server list without its matching update
        // time.
        configuration.getReadWriteLock().writeLock().lock();
        try {
            if (!servers.equals(configuration.getAllActiveServers())) {
                configuration.setAllActiveServers(servers);
                configuration.setActiveServerUpdateTime(System.currentTimeMillis());
                // Set only when the list really changed; nothing here clears it.
                MAP_GROUP_CHANGE = true;
            }
        } finally {
            configuration.getReadWriteLock().writeLock().unlock();
        }
    }

    private static com.huawei.fusionstage.middleware.dtm.common.configuration.entity.ActiveServerAddress
        toServerAddress(ActiveServerAddress address) {
        String master = address.getMasterIp();
        int colon = master.lastIndexOf(':');
        // A null eip becomes an empty string.
        String eip = address.getEip() == null ? "" : address.getEip();
        // the new form keeps one port for both addresses: the eip keeps only its host
        eip = eip.lastIndexOf(':') < 0 ? eip : eip.substring(0, eip.lastIndexOf(':'));
        return new com.huawei.fusionstage.middleware.dtm.common.configuration.entity.ActiveServerAddress(
            master.substring(0, colon), Integer.parseInt(master.substring(colon + 1).trim()), eip, "", "", "", 1);
    }
}
