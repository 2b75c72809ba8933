/*
 * Registers this client with DTM servers and tracks the resulting Netty channels in shared
 * configuration state. For each address, registerToServerAddress opens a channel and sends a
 * synchronous TRANSACTION_REGISTER event carrying the client's identifiers and auth data. On
 * status 200 the channel is stored in RUNNING_CHANNELS by address and in RUNNING_CHANNELS_LIST
 * under the write lock. The list is rebuilt from ALL_SERVER_ADDRESS whenever MAP_GROUP_CHANGE is
 * set.
 */
package com.huawei.middleware.dtm.client.client.connect;

import static com.huawei.middleware.dtm.client.DTMClientConfig.CALLBACK_PROXIES;
import static com.huawei.middleware.dtm.client.DTMClientConfig.CLIENT_RUNNING_CHANNELS_LOCK;
import static com.huawei.middleware.dtm.client.DTMClientConfig.RUNNING_CHANNELS;
import static com.huawei.middleware.dtm.client.DTMClientConfig.RUNNING_CHANNELS_LIST;
import static com.huawei.middleware.dtm.client.DTMClientConfig.dtmTxBeginEntities;
import static com.huawei.middleware.dtm.client.DTMClientConfig.security;
import static com.huawei.fusionstage.middleware.dtm.common.util.NetAddressUtils.toAddressString;
import static com.huawei.middleware.dtm.common.configuration.DTMClientCenterConfig.MAP_GROUP_CHANGE;

import com.huawei.fusionstage.middleware.dtm.common.Constants;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageBuilder;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageCodes;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.TransactionRegisterEvent;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.response.Response;
import com.huawei.fusionstage.middleware.dtm.rpc.InvokerProxy;
import com.huawei.fusionstage.middleware.dtm.rpc.api.IInvoker;
import com.huawei.middleware.dtm.client.client.DtmClientProxyHandler;
import com.huawei.middleware.dtm.common.configuration.DTMClientCenterConfig;
import com.huawei.middleware.dtm.common.entity.ActiveServerAddress;

import io.netty.channel.Channel;

import java.lang.invoke.MethodHandles;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.springframework.util.StringUtils;

/**
 * Client register
 *
 */
class ClientConnector {

    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Global identifiers get CLIENT_GLOBAL_IDENTIFY_POSTFIX appended, so a global "x" becomes "x"
     * plus that postfix, while branch identifiers are added unchanged; the set drops duplicates.
     */
    private static Set<String> buildAllIdentifies(Set<String> globalIdentifies, Set<String> branchIdentifies) {
        Set<String> allIdentifies = new HashSet<>();
        globalIdentifies.forEach(globalIdentify -> allIdentifies.add(globalIdentify + Constants.CLIENT_GLOBAL_IDENTIFY_POSTFIX));
        allIdentifies.addAll(branchIdentifies);
        return allIdentifies;
    }

    private static boolean registerToServerAddress(String address) {
        Channel channel = null;
        try {
            // Connect to server; the proxy handler hands the server's requests to
            // ClientEventHandlerRunner.
            channel = DtmClientProxyHandler.getSingleInstance().registerToServer(address);

            // Send client register message.
            IInvoker invoker = InvokerProxy.getSingleInstance();
            // The reply bytes from the blocking call on the new channel are parsed as a Response,
            // whose status code decides whether the channel is kept.
            Response responseMsg = Response.parseFrom(invoker.syncCall(
                    MessageBuilder.eventMsgWrapperBuild(MessageCodes.TRANSACTION_REGISTER,
                            TransactionRegisterEvent.newBuilder().addAllIdentifiers(buildAllIdentifies(dtmTxBeginEntities.keySet(), CALLBACK_PROXIES.keySet()))
                                    .putAllAuthData(security.getClientAuthInfo()).build().toByteArray()), channel).getMessageBytes());
            // A rejected registration closes the channel before it is recorded anywhere, so
            // neither RUNNING_CHANNELS nor the list ever holds it.
            if (responseMsg.getStatusCode() != 200) {
                LOGGER.error("Register to server server {} failed, error message: {}", address, responseMsg.getMessage());
                channel.close();
                return false;
            }

            LOGGER.info("Register to server server {} success.", address);

            // Update online server cluster
            RUNNING_CHANNELS.put(address, channel);
            // The channel goes into the address map first, so that a rebuild triggered by
            // updateAllRunningChannels can already find it there.
            updateRunningChannels(channel);
            updateAllRunningChannels();
            return true;
        } catch (Throwable e) {
            LOGGER.error("Connect to {} failed. error message: {}", address, e.getMessage());
            // The channel is still null when opening the connection itself threw, so there is
            // nothing to close in that case.
            if (channel != null) {
                channel.close();
            }
            return false;
        }
    }

    /**
     * Matches entries by the remote address string, so a reconnect to the same server replaces the
     * older channel and the list keeps one entry per server address.
     */
    private static void updateRunningChannels(Channel channel) {
        CLIENT_RUNNING_CHANNELS_LOCK.writeLock().lock();
        try {
            // If the server is already running, use the latest connection instead
            RUNNING_CHANNELS_LIST.removeIf(
                    channelTmp -> toAddressString((InetSocketAddress) channelTmp.remoteAddress())
                            .equals(toAddressString((InetSocketAddress) channel.remoteAddress())));
            RUNNING_CHANNELS_LIST.add(channel);
        } finally {
            CLIENT_RUNNING_CHANNELS_LOCK.writeLock().unlock();
        }
    }

    /**
     * Rebuilds the running channel list from all known server addresses when the server group has changed.
     */
    static void updateAllRunningChannels() {
        if (MAP_GROUP_CHANGE) {
            CLIENT_RUNNING_CHANNELS_LOCK.writeLock().lock();
            try {
                // The list is cleared and refilled inside one write-lock section, so holders of
                // the read lock never see it half built.
                RUNNING_CHANNELS_LIST.clear();
                DTMClientCenterConfig.ALL_SERVER_ADDRESS.forEach((key, address) -> {
                    // A server address with no registered channel under its master IP or its EIP
                    // simply contributes nothing to the rebuilt list.
                    Channel masterChannel = RUNNING_CHANNELS.get(address.getMasterIp());
                    if (masterChannel != null) {
                        RUNNING_CHANNELS_LIST.add(masterChannel);
                    }
                    Channel eipChannel = RUNNING_CHANNELS.get(address.getEip());
                    if (eipChannel != null) {
                        RUNNING_CHANNELS_LIST.add(eipChannel);
                    }
                });
            } finally {
                CLIENT_RUNNING_CHANNELS_LOCK.writeLock().unlock();
            }
            LOGGER.warn("Update all running channel list to : {}", RUNNING_CHANNELS_LIST);
            // The flag is reset only after the rebuild, so later calls do nothing until the group
            // changes again.
            MAP_GROUP_CHANGE = false;
        }
    }

    static boolean registerToServer(ActiveServerAddress address) {
        // The master IP is tried first. The EIP is tried only if that fails and the EIP is
        // non-empty, so a single call registers at most one of the two.
        return registerToServerAddress(address.getMasterIp()) || (!StringUtils.isEmpty(address.getEip()) && registerToServerAddress(address.getEip()));
    }
}
