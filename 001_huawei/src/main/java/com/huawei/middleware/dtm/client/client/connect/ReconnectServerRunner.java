package com.huawei.middleware.dtm.client.client.connect;

import static com.huawei.middleware.dtm.client.DTMClientConfig.CLIENT_RUNNING_CHANNELS_LOCK;
import static com.huawei.middleware.dtm.client.DTMClientConfig.CONNECTION_SHARED_EXECUTOR;
import static com.huawei.middleware.dtm.client.DTMClientConfig.RUNNING_CHANNELS_LIST;
import static com.huawei.middleware.dtm.common.NetAddressUtils.toAddressString;
import static com.huawei.middleware.dtm.common.configuration.DTMClientCenterConfig.ALL_SERVER_ADDRESS;

import com.huawei.middleware.dtm.common.entity.ActiveServerAddress;
import com.huawei.middleware.dtm.common.logger.DTMLoggerFactory;

import java.lang.invoke.MethodHandles;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;

/**
 * Each run collects servers that have no running channel on either the master address or the EIP,
 * and re-registers all of them in parallel. The instance state is reused across runs and is not
 * meant for concurrent run calls.
 */
class ReconnectServerRunner implements Runnable {

    private static final Logger LOGGER =
            DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final List<ActiveServerAddress> availableAddress = new ArrayList<>();
    private final Set<String> availableChannel = new HashSet<>();

    /**
     * Takes a snapshot of the connected address strings under the read lock so the later checks do
     * not hold the lock.
     */
    private void refreshAvailableServer() {
        availableChannel.clear();
        CLIENT_RUNNING_CHANNELS_LOCK.readLock().lock();
        try {
            RUNNING_CHANNELS_LIST
                    .forEach(channel -> availableChannel.add(toAddressString((InetSocketAddress) channel.remoteAddress())));
        } finally {
            CLIENT_RUNNING_CHANNELS_LOCK.readLock().unlock();
        }
    }

    @Override
    public void run() {
        try {
            refreshAvailableServer();
            ALL_SERVER_ADDRESS.forEach((key, address) -> {
                // A server is skipped if either of its addresses is already connected.
                if (!availableChannel.contains(address.getMasterIp()) && !availableChannel.contains(address.getEip())) {
                    availableAddress.add(address);
                }
            });

            // Update running channels if no server address is known
            if (ALL_SERVER_ADDRESS.isEmpty()) {
                ClientConnector.updateAllRunningChannels();
            }

            if (availableAddress.size() == 0) {
                return;
            }
            // The latch is counted down only after registerToServer returns. It never throws, so
            // await ends once every submitted task has run.
            CountDownLatch countDownLatch = new CountDownLatch(availableAddress.size());
            // Reconnect to the server in the list.
            availableAddress.forEach(address -> CONNECTION_SHARED_EXECUTOR.submit(() -> {
                ClientConnector.registerToServer(address);
                countDownLatch.countDown();
            }));
            countDownLatch.await();
        } catch (Throwable throwable) {
            LOGGER.error(throwable.getMessage());
        } finally {
            // Cleared in finally so that addresses from a failed run do not carry into the next
            // run.
            availableAddress.clear();
        }
    }
}
