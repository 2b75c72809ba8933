/*
 * Picks the server channel for each outgoing message from channel lists shared with DTMClientData,
 * holding that singleton's read lock while reading them. Candidates come from the first non-empty
 * tier: region-and-AZ matches, then region-only matches, then unmatched channels, each filtered to
 * available channels with non-zero weight. If all three are empty, every available running channel
 * is used. chooseNext draws by weight and falls back to a round-robin counter, while
 * chooseNextByIndex takes the caller's index; both store the chosen channel in the current
 * DTMContext.
 */
package com.huawei.middleware.dtm.client.client.lb;

import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.middleware.dtm.client.DTMClientData;
import com.huawei.middleware.dtm.client.client.sender.AbstractMessageSender;
import com.huawei.middleware.dtm.client.client.sender.DtmChannel;
import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.client.exception.DTMClientException;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * RoundRobin client side load balance strategy
 */
public class RoundRobinMessageSender extends AbstractMessageSender {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Shared round-robin counter. floorMod keeps the slot non-negative after it wraps: at
     * Integer.MIN_VALUE over 3 channels, floorMod gives 1 where % would give -2.
     */
    private final AtomicInteger idx = new AtomicInteger(0);

    /**
     * Lock obtained from DTMClientData; only its read side is taken here, so selections on
     * different threads can proceed together.
     */
    private final ReentrantReadWriteLock reentrantReadWriteLock;

    private final List<DtmChannel> fullRunChannelList = DTMClientData.getSingleton().getFullRunChannelList();

    private final List<DtmChannel> regionAZMatchChannelList;

    private final List<DtmChannel> regionMatchOnlyList;

    private final List<DtmChannel> noMatchChannel;

    private RoundRobinMessageSender() {
        super(DTMClientData.getSingleton().getFullRunChannelMap());
        this.reentrantReadWriteLock = DTMClientData.getSingleton().getClientChannelRWLock();
        this.regionAZMatchChannelList = DTMClientData.getSingleton().getRegionAZMatchChannelList();
        this.regionMatchOnlyList = DTMClientData.getSingleton().getRegionMatchOnlyList();
        this.noMatchChannel = DTMClientData.getSingleton().getNoMatchChannelList();
    }

    /**
     * get singleton instance
     *
     * @return RoundRobinMessageSender
     */
    public static RoundRobinMessageSender getSingleInstance() {
        return RoundRobinMessageSenderSingleTonFactory.INSTANCE;
    }

    @Override
    public DtmChannel chooseNext() throws DTMClientException {
        // The lock covers only reading the lists; logging and the context update run after it is
        // released.
        reentrantReadWriteLock.readLock().lock();
        DtmChannel channel;
        try {
            List<DtmChannel> tmpValidChannel = selectAvailableChannels();
            if (tmpValidChannel.isEmpty()) {
                throw new DTMClientException("No available server service.");
            }
            // Weighted choice comes first; a null result, caused by a negative weight, falls
            // through to round robin.
            channel = selectChannelByWeight(tmpValidChannel);
            if (channel != null) {
                LOGGER.trace("Choose dtm server channel use weight {}", channel);
                DTMContext.getDTMContext().setChannelDetail(channel);
                return channel;
            }
            channel = tmpValidChannel.get(Math.floorMod(idx.incrementAndGet(), tmpValidChannel.size()));
        } finally {
            reentrantReadWriteLock.readLock().unlock();
        }
        LOGGER.trace("Choose dtm server channel {}", channel);
        DTMContext.getDTMContext().setChannelDetail(channel);
        return channel;
    }

    /**
     * choose channel by weight
     * a random int in [0, weight sum) is reduced by each channel's weight in turn,
     * the channel that makes it drop below zero is chosen.
     * returns null if any channel has a negative weight.
     *
     * @param channels  channels
     * @return channel
     */
    public DtmChannel selectChannelByWeight(List<DtmChannel> channels) {
        int weightSum = 0;
        for (DtmChannel channel : channels) {
            if (channel.getWeight() < 0) {
                LOGGER.debug("Dtm channel {} don't support weight {} select",
                        channel.getActiveAddress(), channel.getWeight());
                return null;
            }
            weightSum += channel.getWeight();
        }
        // Weights are non-negative here, so a sum of zero means all are zero. The first three
        // tiers drop zero-weight channels, so this case comes from the last-resort list, and a
        // uniform random pick is used.
        if (weightSum <= 0) {
            return channels.get(ThreadLocalRandom.current().nextInt(channels.size()));
        }
        // Example: weights 2, 1, 3 give a sum of 6. A draw of 0–1 picks the first, 2 the second,
        // and 3–5 the third; for 4 the steps are 4-2=2, 2-1=1, 1-3=-2.
        int random = ThreadLocalRandom.current().nextInt(weightSum);
        for (DtmChannel channel : channels) {
            random -= channel.getWeight();
            if (random < 0) {
                return channel;
            }
        }
        return null;
    }

    private List<DtmChannel> selectAvailableChannels() {
        List<DtmChannel> availableRegionAzMatch = regionAZMatchChannelList.stream()
                .filter(dtmChannel -> dtmChannel.isAvailable() && dtmChannel.getWeight() != 0)
                .collect(Collectors.toList());
        if (!availableRegionAzMatch.isEmpty()) {
            return availableRegionAzMatch;
        }
        List<DtmChannel> availableRegionMatch = regionMatchOnlyList.stream()
                .filter(dtmChannel -> dtmChannel.isAvailable() && dtmChannel.getWeight() != 0)
                .collect(Collectors.toList());
        if (!availableRegionMatch.isEmpty()) {
            return availableRegionMatch;
        }
        List<DtmChannel> availableNoMatch = noMatchChannel.stream()
                .filter(dtmChannel -> dtmChannel.isAvailable() && dtmChannel.getWeight() != 0)
                .collect(Collectors.toList());
        if (!availableNoMatch.isEmpty()) {
            return availableNoMatch;
        }
        // The last resort ignores weight, so zero-weight channels still carry traffic when nothing
        // else is available.
        return fullRunChannelList.stream().filter(DtmChannel::isAvailable).collect(Collectors.toList());
    }

    @Override
    public DtmChannel chooseNextByIndex(int index) throws DTMClientException {
        reentrantReadWriteLock.readLock().lock();
        DtmChannel channel;
        try {
            List<DtmChannel> tmpValidChannel = selectAvailableChannels();
            if (tmpValidChannel.isEmpty()) {
                throw new DTMClientException("No available server service.");
            }
            // While the candidate list is unchanged, the same index maps to the same position; for
            // example, index 7 over 3 channels picks position 1.
            channel = tmpValidChannel.get(index % tmpValidChannel.size());
        } finally {
            reentrantReadWriteLock.readLock().unlock();
        }
        LOGGER.trace("Choose dtm server channel {} with index:{}", channel, index);
        DTMContext.getDTMContext().setChannelDetail(channel);
        return channel;
    }

    @Override
    public int activeServerSize() {
        reentrantReadWriteLock.readLock().lock();
        try {
            return selectAvailableChannels().size();
        } finally {
            reentrantReadWriteLock.readLock().unlock();
        }
    }

    private static class RoundRobinMessageSenderSingleTonFactory {
        private static final RoundRobinMessageSender INSTANCE = new RoundRobinMessageSender();
    }
}
