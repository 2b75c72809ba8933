/*
 * Runs one client maintenance cycle per call, in a fixed order. First it re-sends queued
 * global-end events, then refreshes identifiers, then opens channels to active servers that have
 * none, then pushes register data to channels DTMClientData flags for it. The connect and
 * identifier steps fan one task per target out to a shared pool and block on a CountDownLatch
 * until each task has counted down. The re-send step is submitted to the same pool without
 * waiting. All connection state lives in the DTMClientData and DTMClientConfiguration singletons;
 * the runner itself keeps only the sender.
 */
package com.huawei.middleware.dtm.client.client.connect;

import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMClientConfiguration;
import com.huawei.fusionstage.middleware.dtm.common.configuration.entity.ActiveServerAddress;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageBuilder;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageCodes;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.response.Response;
import com.huawei.fusionstage.middleware.dtm.common.proxy.IClientProxy;
import com.huawei.fusionstage.middleware.dtm.common.util.StackTraceUtil;
import com.huawei.fusionstage.middleware.dtm.common.util.StringUtils;
import com.huawei.fusionstage.middleware.dtm.rpc.InvokerProxy;
import com.huawei.fusionstage.middleware.dtm.rpc.api.IInvoker;
import com.huawei.middleware.dtm.client.DTMClientData;
import com.huawei.middleware.dtm.client.callback.entity.ReTryGlobalEndEventEntity;
import com.huawei.middleware.dtm.client.client.DtmClientProxyHandler;
import com.huawei.middleware.dtm.client.client.sender.DtmChannel;
import com.huawei.middleware.dtm.client.client.sender.api.IMessageSender;
import com.huawei.middleware.dtm.client.exception.DTMClientException;

import io.netty.channel.Channel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * reconnect to server runner
 */
class ReconnectServerRunner implements Runnable {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Shared by all cycles: up to 3 threads, idle ones dropped after 60 seconds; the queue is
     * unbounded, so extra tasks wait rather than being rejected. The 3 threads are core threads,
     * as a pool with an unbounded queue never starts more than its core threads.
     */
    private static final ExecutorService CONNECTION_SHARED_EXECUTOR = new ThreadPoolExecutor(3,
            3, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), new DefaultThreadFactory("dtm-Connection-Pool-Handler"));

    static {
        ((ThreadPoolExecutor) CONNECTION_SHARED_EXECUTOR).allowCoreThreadTimeOut(true);
    }

    /**
     * Used for the synchronous register call sent over an already open channel.
     */
    private static final IInvoker INVOKER_PROXY = InvokerProxy.getSingleInstance();

    /**
     * Used only to re-send global-end events.
     */
    private IMessageSender sender;

    ReconnectServerRunner(IMessageSender messageSender) {
        this.sender = messageSender;
    }

    /**
     * A server is skipped when either its plain or its EIP address is already a running channel
     * key. For example, a server reached earlier through its EIP address is not dialled again on
     * its plain address.
     */
    private void connectToServer() throws InterruptedException {
        Set<String> availableChannels = DTMClientData.getSingleton().getAllRunningChannelsAddress();
        List<ActiveServerAddress> availableAddress = DTMClientConfiguration.getSingleInstance()
                .getAllActiveServers()
                .stream()
                .filter(address -> !availableChannels.contains(address.constructServerAddress())
                        && !availableChannels.contains(address.constructEipServerAddress()))
                .collect(Collectors.toList());

        if (availableAddress.isEmpty()) {
            return;
        }
        // One count per selected server; the await below returns once every connect task has
        // reached its countDown.
        CountDownLatch countDownLatch = new CountDownLatch(availableAddress.size());
        availableAddress.forEach(address -> CONNECTION_SHARED_EXECUTOR.execute(() -> {
            IClientProxy<Channel> clientProxy = DtmClientProxyHandler.getSingleInstance();
            // first use server address
            String targetAddress = address.constructServerAddress();
            Channel clientChannel;
            try {
                clientChannel = clientProxy.registerToServer(targetAddress);
                if (clientChannel == null && !StringUtils.isBlank(address.constructEipServerAddress())) {
                    targetAddress = address.constructEipServerAddress();
                    // Second use eip address
                    clientChannel = clientProxy.registerToServer(targetAddress);
                }
            } catch (Throwable e) {
                LOGGER.error("Register to dtm server: {} failed, error message:{}", address, e.getMessage());
                clientChannel = null;
            }

            if (clientChannel != null) {
                LOGGER.info("Register to dtm server: {} success.", clientChannel);
                // Stored under the address that actually connected, so the next cycle's filter
                // matches it through one of its two address forms.
                DTMClientData.getSingleton()
                        .addToRunningChannels(targetAddress, address, clientChannel);
            }
            countDownLatch.countDown();
        }));
        countDownLatch.await();
    }

    /**
     * Sends TRANSACTION_REGISTER with the current register data to each flagged channel, one pool
     * task per channel, and waits for all of them.
     */
    private void updateIdentifiersToServer() throws InterruptedException {
        Set<DtmChannel> allNeedRefreshDtmChannel =
                DTMClientData.getSingleton().fetchDtmChannelNeedToRefreshIdentifiers();
        if (allNeedRefreshDtmChannel.isEmpty()) {
            return;
        }
        CountDownLatch countDownLatch = new CountDownLatch(allNeedRefreshDtmChannel.size());
        allNeedRefreshDtmChannel.forEach(dtmChannel -> CONNECTION_SHARED_EXECUTOR.execute(() -> {
            try {
                Response responseMsg = Response.parseFrom(INVOKER_PROXY.syncCall(MessageBuilder.eventMsgWrapperBuild(
                        MessageCodes.TRANSACTION_REGISTER,
                        DtmClientProxyHandler.getSingleInstance().buildRegisterData()), dtmChannel.getChannel())
                        .getMessageBytes());
                // Only a 200 reply makes the channel record the current identifier set; on any
                // other reply or on an exception, the channel's recorded identifiers are left as
                // they were.
                if (responseMsg.getStatusCode() != 200) {
                    LOGGER.error("update identifiers: {} to server {} failed, error message: {}",
                            DTMClientData.getSingleton().getAllRegisterIdentifier(), dtmChannel.getActiveAddress(),
                            responseMsg.getMessage());
                } else {
                    dtmChannel.refreshAllRegisterIdentifier(DTMClientData.getSingleton().getAllRegisterIdentifier());
                    LOGGER.info("update identifiers: {} to server {} success", dtmChannel.getAllRegisterIdentifier(),
                            dtmChannel.getActiveAddress());
                }
            } catch (Throwable throwable) {
                LOGGER.error("update identifiers: {} to server {} failed, error message: {}",
                        DTMClientData.getSingleton().getAllRegisterIdentifier(), dtmChannel.getActiveAddress(),
                        throwable.getMessage());
            }
            countDownLatch.countDown();
        }));
        countDownLatch.await();
    }

    @Override
    public void run() {
        // Every Throwable is caught here because an exception escaping run would make the
        // fixed-delay schedule suppress all later runs.
        try {
            reSendGlobalEndEventForNeverTimeoutTx();
            DTMClientData.getSingleton().refreshAllIdentifies();
            connectToServer();
            updateIdentifiersToServer();
        } catch (Throwable throwable) {
            LOGGER.error("Run reconnect to server thread failed,error message:{}", throwable.getMessage());
        }
    }

    /**
     * Drains the queue on a pool thread and collects failures in a local list. The failures are
     * added back only after the drain, because re-adding them inside the loop would let poll hand
     * the same failing events back forever.
     */
    private void reSendGlobalEndEventForNeverTimeoutTx() {
        Queue<ReTryGlobalEndEventEntity> neverTimeoutGlobalEndEvents =
                DTMClientData.getSingleton().getGlobalEndedEventsForNeverTimeout();
        if (neverTimeoutGlobalEndEvents.isEmpty()) {
            return;
        }

        // Without a running channel every send would fail, so the queue is left untouched until a
        // later cycle has connected.
        if (!DTMClientData.getSingleton().hasRunningChannels()) {
            return;
        }
        CONNECTION_SHARED_EXECUTOR.submit(() -> {
            List<ReTryGlobalEndEventEntity> transactionGlobalEndedEvents = new ArrayList<>();
            ReTryGlobalEndEventEntity txEvent;
            while ((txEvent = neverTimeoutGlobalEndEvents.poll()) != null) {
                try {
                    LOGGER.info("Re send global end event:{} ", txEvent);
                    Response response = Response.parseFrom(sender.sendGlobalEndMessage(
                            txEvent.getTransactionGlobalEndedEvent().getTransactionGlobalId(),
                            txEvent.getChannelKey(), txEvent.getBackupChannelKey(),
                            MessageBuilder.eventMsgWrapperBuild(MessageCodes.GLOBAL_ENDED,
                                    txEvent.getTransactionGlobalEndedEvent().toByteArray()),
                            txEvent.getTransactionGlobalEndedEvent().getTransactionStatus()).getMessageBytes());
                    // Only a 200 status counts as delivered; any other answer is re-queued below.
                    if (response.getStatusCode() != 200) {
                        throw new DTMClientException(response.getMessage());
                    }
                } catch (Throwable throwable) {
                    LOGGER.error("Re send global end event:{} failed, error message:{}", txEvent,
                            StackTraceUtil.traceStackMessage(throwable));
                    transactionGlobalEndedEvents.add(txEvent);
                }
            }
            // Failed events go back to the shared queue, so the next cycle retries them.
            neverTimeoutGlobalEndEvents.addAll(transactionGlobalEndedEvents);
        });
    }
}
