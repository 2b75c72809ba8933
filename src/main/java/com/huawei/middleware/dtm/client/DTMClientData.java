package com.huawei.middleware.dtm.client;

import com.huawei.fusionstage.middleware.dtm.common.Constants;
import com.huawei.fusionstage.middleware.dtm.common.configuration.PropertiesUtils;
import com.huawei.fusionstage.middleware.dtm.common.configuration.entity.ActiveServerAddress;
import com.huawei.fusionstage.middleware.dtm.common.util.StringUtils;
import com.huawei.middleware.dtm.client.callback.api.ICallbackAction;
import com.huawei.middleware.dtm.client.callback.entity.ReTryGlobalEndEventEntity;
import com.huawei.middleware.dtm.client.client.sender.DtmChannel;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

/**
 * Runtime data of the client: registered callbacks, running server channels and the identifiers
 * registered with the servers. The channel lists are changed in place under the write lock of
 * getClientChannelRWLock(), since the message sender keeps them from its construction. A channel
 * goes to the region-and-zone list when its server has the client's region (property "region")
 * and zone (property "zone"), to the region list when only the region matches, else to the
 * no-match list.
 */
public final class DTMClientData {
    /**
     * Created eagerly when the class loads; every caller shares this one instance.
     */
    private static final DTMClientData INSTANCE = new DTMClientData();

    private final Map<String, ICallbackAction> callbackProxies = new ConcurrentHashMap<>();

    private final Map<String, Integer> branchCommitCircuitBreakers = new ConcurrentHashMap<>();

    /**
     * This map is the source of truth for running channels. The lists below are rebuilt from it
     * and never edited on their own.
     */
    private final Map<String, DtmChannel> fullRunChannelMap = new ConcurrentHashMap<>();

    /**
     * This list and the three below are plain ArrayLists. They change only under the write lock,
     * so readers must hold the read lock while they iterate.
     */
    private final List<DtmChannel> fullRunChannelList = new ArrayList<>();

    private final List<DtmChannel> regionAZMatchChannelList = new ArrayList<>();

    private final List<DtmChannel> regionMatchOnlyList = new ArrayList<>();

    private final List<DtmChannel> noMatchChannelList = new ArrayList<>();

    private final ReentrantReadWriteLock clientChannelRWLock = new ReentrantReadWriteLock();

    private final Queue<ReTryGlobalEndEventEntity> globalEndedEventsForNeverTimeout = new ConcurrentLinkedQueue<>();

    /**
     * Always replaced as a whole and never mutated. The volatile write publishes a complete set,
     * so readers never see one half built. It starts empty until refreshAllIdentifies runs.
     */
    private volatile Set<String> allRegisterIdentifier = Collections.emptySet();

    private DTMClientData() {
    }

    public static DTMClientData getSingleton() {
        return INSTANCE;
    }

    /**
     * Callbacks by branch identifier, data source identifier or (timeout check) global app name.
     *
     * @return live concurrent map
     */
    public Map<String, ICallbackAction> getCallbackProxies() {
        return callbackProxies;
    }

    public Map<String, Integer> getBranchCommitCircuitBreakers() {
        return branchCommitCircuitBreakers;
    }

    public Map<String, DtmChannel> getFullRunChannelMap() {
        return fullRunChannelMap;
    }

    public List<DtmChannel> getFullRunChannelList() {
        return fullRunChannelList;
    }

    public List<DtmChannel> getRegionAZMatchChannelList() {
        return regionAZMatchChannelList;
    }

    public List<DtmChannel> getRegionMatchOnlyList() {
        return regionMatchOnlyList;
    }

    public List<DtmChannel> getNoMatchChannelList() {
        return noMatchChannelList;
    }

    public ReentrantReadWriteLock getClientChannelRWLock() {
        return clientChannelRWLock;
    }

    public Queue<ReTryGlobalEndEventEntity> getGlobalEndedEventsForNeverTimeout() {
        return globalEndedEventsForNeverTimeout;
    }

    /**
     * Addresses that have a running channel.
     *
     * @return copy of the addresses
     */
    public Set<String> getAllRunningChannelsAddress() {
        // A snapshot: later adds and removals do not show in it, and changing it does not touch
        // the map.
        return new HashSet<>(fullRunChannelMap.keySet());
    }

    public boolean hasRunningChannels() {
        // Reads the map without the lock, so the answer can already be stale when it returns.
        return !fullRunChannelMap.isEmpty();
    }

    /**
     * Adds a registered channel under the address it connected to; it replaces an earlier channel
     * of that address. A channel already closed is not added (its inactive event has passed).
     *
     * @param address address connected to
     * @param activeServerAddress the server it belongs to
     * @param channel registered channel
     */
    public void addToRunningChannels(String address, ActiveServerAddress activeServerAddress, Channel channel) {
        // The channel captures the identifier set current at this moment. If refreshAllIdentifies
        // runs later, fetchDtmChannelNeedToRefreshIdentifiers picks this channel up.
        DtmChannel dtmChannel = new DtmChannel(address, activeServerAddress, channel, allRegisterIdentifier);
        clientChannelRWLock.writeLock().lock();
        try {
            // Checked under the same write lock that removeRunningChannels takes. A removal for
            // this address then runs either before this check, and the closed channel is skipped,
            // or after the put, and it is removed.
            if (!channel.isActive()) {
                return;
            }
            // An earlier channel for this address is replaced in the map but not closed here.
            fullRunChannelMap.put(address, dtmChannel);
            // All four lists are rebuilt from the whole map on every add or remove.
            rebuildChannelLists();
        } finally {
            clientChannelRWLock.writeLock().unlock();
        }
    }

    public void removeRunningChannels(String address) {
        clientChannelRWLock.writeLock().lock();
        try {
            // Removing an address that is not present is harmless; the lists are still rebuilt.
            fullRunChannelMap.remove(address);
            rebuildChannelLists();
        } finally {
            clientChannelRWLock.writeLock().unlock();
        }
    }

    private void rebuildChannelLists() {
        // Region and zone are read on every rebuild, so a property change applies at the next add
        // or remove.
        String region = PropertiesUtils.getStringProperty("region", "");
        String zone = PropertiesUtils.getStringProperty("zone", "");
        // The lists are cleared and refilled in place, because the sender keeps references to
        // these same list objects.
        fullRunChannelList.clear();
        regionAZMatchChannelList.clear();
        regionMatchOnlyList.clear();
        noMatchChannelList.clear();
        // ConcurrentHashMap gives no fixed order, so the order of channels in the lists can change
        // between rebuilds.
        for (DtmChannel channel : fullRunChannelMap.values()) {
            fullRunChannelList.add(channel);
            // With a blank client region, every channel goes to the no-match list, whatever the
            // zone.
            if (StringUtils.isBlank(region) || !region.equals(channel.getRegion())) {
                noMatchChannelList.add(channel);
            } else if (zone.equals(channel.getZone())) {
                regionAZMatchChannelList.add(channel);
            } else {
                regionMatchOnlyList.add(channel);
            }
        }
    }

    /**
     * Identifiers to register with the servers, as of the last refreshAllIdentifies().
     *
     * @return unmodifiable set
     */
    public Set<String> getAllRegisterIdentifier() {
        return allRegisterIdentifier;
    }

    /**
     * Recomputes the identifiers: every callback key, and every global app name with the postfix.
     */
    public void refreshAllIdentifies() {
        // A copy of the callback keys at this instant; later registrations need another refresh.
        Set<String> identifiers = new HashSet<>(callbackProxies.keySet());
        DTMClientConfig.getDtmTxBeginEntities().keySet()
            .forEach(appName -> identifiers.add(appName + Constants.CLIENT_GLOBAL_IDENTIFY_POSTFIX));
        // Wrapped as unmodifiable and swapped in with one volatile write.
        allRegisterIdentifier = Collections.unmodifiableSet(identifiers);
    }

    /**
     * Running channels whose registered identifiers differ from the current ones.
     *
     * @return channels to register again
     */
    public Set<DtmChannel> fetchDtmChannelNeedToRefreshIdentifiers() {
        // Runs without the lock. A channel is picked when its captured set is not equal to the
        // current set, including when only the order of changes differs in content.
        return fullRunChannelMap.values().stream()
            .filter(channel -> !channel.getAllRegisterIdentifier().equals(allRegisterIdentifier))
            .collect(Collectors.toSet());
    }

    /**
     * Compares the running channels with the active servers: a channel whose server changed weight
     * or backup address, or came back, gets the server's values; a channel whose server is no
     * longer active becomes unavailable.
     *
     * @param activeServers active servers
     * @return updates by channel address
     */
    public Map<String, DtmChannel.ChannelUpdateItem> findChangedChannel(List<ActiveServerAddress> activeServers) {
        Map<String, DtmChannel.ChannelUpdateItem> updateItems = new HashMap<>();
        // Iterates the concurrent map without the lock. Channels added or removed meanwhile may be
        // missed, and refreshChannelConfig skips addresses that are gone.
        fullRunChannelMap.forEach((address, channel) -> {
            // A server matches on either its plain or its EIP address, and the first match wins.
            // The scan costs channels times servers.
            ActiveServerAddress server = activeServers.stream()
                .filter(active -> Objects.equals(address, active.constructServerAddress())
                    || Objects.equals(address, active.constructEipServerAddress()))
                .findFirst().orElse(null);
            if (server == null) {
                // An unmatched channel keeps its own weight and backup address and is only marked
                // unavailable.
                updateItems.put(address,
                    new DtmChannel.ChannelUpdateItem(channel.getWeight(), channel.getBackupAddr(), false));
            } else if (!channel.compareWithAvailableAddr(server)) {
                updateItems.put(address,
                    new DtmChannel.ChannelUpdateItem(server.getWeight(), server.getBackupServerAddr()));
            }
        });
        return updateItems;
    }

    public void refreshChannelConfig(Map<String, DtmChannel.ChannelUpdateItem> updateItems) {
        // Weight, backup and availability change together under the write lock, so a reader
        // holding the read lock never sees a partial update.
        clientChannelRWLock.writeLock().lock();
        try {
            updateItems.forEach((address, item) -> {
                DtmChannel channel = fullRunChannelMap.get(address);
                // The channel may have been removed since findChangedChannel ran; its update is
                // then dropped.
                if (channel != null) {
                    channel.setWeight(item.getWeight());
                    channel.setBackupAddr(item.getBackupAddr());
                    channel.setAvailable(item.isAvailable());
                }
            });
        } finally {
            clientChannelRWLock.writeLock().unlock();
        }
    }
}
