package com.huawei.middleware.dtm.client.client.lb;

import static com.huawei.middleware.dtm.client.DTMClientConfig.CLIENT_RUNNING_CHANNELS_LOCK;
import static com.huawei.middleware.dtm.client.DTMClientConfig.RUNNING_CHANNELS_LIST;
import static com.huawei.middleware.dtm.common.NetAddressUtils.toAddressString;

import com.huawei.middleware.dtm.client.client.Sender.AbstractMessageSender;
import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.common.exception.DTMClientException;
import com.huawei.middleware.dtm.common.logger.DTMLoggerFactory;

import io.netty.channel.Channel;

import java.lang.invoke.MethodHandles;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Using round robin strategy to choose next available channel.
 *
 */
public class RoundRobinMessageSender extends AbstractMessageSender {

    private static final Logger LOGGER =
            DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private AtomicInteger idx = new AtomicInteger(0);

    private static RoundRobinMessageSender instance = new RoundRobinMessageSender();

    private RoundRobinMessageSender() {
    }

    public static RoundRobinMessageSender getInstance() {
        return instance;
    }

    /**
     * Throws when no channel is available. The chosen channel's address is recorded as the channel
     * key in the calling thread's DTMContext.
     */
    @Override
    public Channel chooseNext() throws DTMClientException {
        Channel channel;
        CLIENT_RUNNING_CHANNELS_LOCK.readLock().lock();
        try {
            if (RUNNING_CHANNELS_LIST.size() == 0) {
                throw new DTMClientException("No available server service.");
            }
            // floorMod keeps the index non-negative after the counter overflows
            channel = RUNNING_CHANNELS_LIST.get(Math.floorMod(idx.incrementAndGet(), RUNNING_CHANNELS_LIST.size()));
        } finally {
            CLIENT_RUNNING_CHANNELS_LOCK.readLock().unlock();
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Choose an server server channel {}", channel);
        }
        DTMContext dtmContext = DTMContext.getDTMContext();
        dtmContext.setChannelKey(toAddressString((InetSocketAddress) channel.remoteAddress()));
        return channel;
    }
}
