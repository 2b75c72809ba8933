/*
 * Connects the client to one service-center address taken from a supplied list, registers it by
 * app name, and copies the config the center pushes into the shared DTMClientConfiguration.
 * startRegisterConnectorRunner must run first, because it fills remoteAddrList and the start
 * index. selectNextAddr then walks that list round-robin, both in the start loop and in the
 * reconnect task that runs every second. refreshAllData applies pushed config through
 * doRefreshConfig under the configuration's write lock and saves the dynamic part as the
 * "dynamic-client-config" property. loadCacheConfig reads that property back, so the client can
 * start from the last saved config when no center answers or use-cache is on.
 */
package com.huawei.middleware.dtm.client.client;

import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMClientConfiguration;
import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMCommonConfiguration;
import com.huawei.fusionstage.middleware.dtm.common.configuration.PropertiesUtils;
import com.huawei.fusionstage.middleware.dtm.common.configuration.entity.ClientConfigEntity;
import com.huawei.fusionstage.middleware.dtm.common.configuration.entity.ClientDynamicConfigEntity;
import com.huawei.fusionstage.middleware.dtm.common.exception.ConfigException;
import com.huawei.fusionstage.middleware.dtm.common.exception.PropertiesInvalidException;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageCodes;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.CommonRegisterEvent;
import com.huawei.fusionstage.middleware.dtm.common.util.JacksonUtils;
import com.huawei.fusionstage.middleware.dtm.common.util.TimeWaitUtils;
import com.huawei.fusionstage.middleware.dtm.rpc.HeartBeat;
import com.huawei.fusionstage.middleware.dtm.rpc.api.proxy.impl.AbstractClientProxyBase;
import com.huawei.middleware.dtm.client.DTMClientData;
import com.huawei.middleware.dtm.client.client.sender.DtmChannel;

import io.netty.channel.Channel;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.springframework.util.CollectionUtils;

/**
 * client config information proxy, communicate with server.
 *
 */
public class DtmClientConfigProxy extends AbstractClientProxyBase {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * sc ip list.
     */
    private final List<String> remoteAddrList = new ArrayList<>();

    /**
     * sc address index, increment then loop.
     */

    private int remoteAddrIndex;

    public DtmClientConfigProxy() {

    }

    @Override
    public void sendHeartBeat(Channel channel) {
        // The heartbeat carries the two update times of the local configuration, taken from the
        // singleton when each heartbeat is sent.
        channel.writeAndFlush(HeartBeat.proxyClientHeartbeatContent(
            DTMClientConfiguration.getSingleInstance().getConfigUpdateTime(),
            DTMClientConfiguration.getSingleInstance().getActiveServerUpdateTime()));
    }

    @Override
    protected byte registerMessageCode() {
        return MessageCodes.SERVICE_CENTER_REGISTER;
    }

    public byte[] buildRegisterData() throws PropertiesInvalidException {
        // build register data, now only send app name
        Map<String, String> registerDataMap = new HashMap<>();
        registerDataMap.put("dtm-app-name", PropertiesUtils.assertHasStringProperty("dtm-app-name"));
        // Role 0 and the app name are the only data sent. A missing "dtm-app-name" property
        // surfaces as the declared PropertiesInvalidException.
        return CommonRegisterEvent.newBuilder().setRole(0)
            .putAllOptionalData(registerDataMap).build().toByteArray();
    }

    public void startRegisterConnectorRunner(List<String> remoteAddressList) throws PropertiesInvalidException {
        // The default "off" leads to the network path. Any case of "on" loads the saved config and
        // returns, so no address is stored and no reconnect task is scheduled.
        if (PropertiesUtils.getStringProperty("use-cache", "off").equalsIgnoreCase("on")) {
            loadCacheConfig();
            return;
        }
        if (CollectionUtils.isEmpty(remoteAddressList)) {
            throw new RuntimeException("Failed to get remote sc addr, remoteAddrList is empty");
        }
        remoteAddrList.clear();
        remoteAddrList.addAll(remoteAddressList);
        // The random start index lets different clients begin at different addresses in the same
        // list.
        remoteAddrIndex = new Random().nextInt(remoteAddressList.size());
        // Stops as soon as one address connects. It also stops when a connect fails but the saved
        // config loads. Only when both fail does it wait retry-register-interval ms (5000 by
        // default) and try the next address.
        while (true) {
            selectNextAddr();
            serverChannel = registerToServer(serverPropertyAddress);
            if (isConnected()) {
                LOGGER.info("Dtm client connect dtm service center : {}", serverPropertyAddress);
                break;
            }

            LOGGER.warn("Connect to {} :  failed.", serverPropertyAddress);
            try {
                loadCacheConfig();
                break;
            } catch (ConfigException e) {
                LOGGER.warn("load cache config failed, error message: {}", e.getMessage());
                TimeWaitUtils.waitForAWhile(PropertiesUtils
                    .getIntegerProperty("retry-register-interval", 5000));
            }
        }
        // Runs after both kinds of exit from the loop, so a client that started from the saved
        // config still keeps trying to reach a center.
        checkChannelConnectedStatus();
    }

    private void checkChannelConnectedStatus() {
        // Starts at once and then runs 1000 ms after each run ends. It does nothing while the
        // channel is connected.
        clientProxyReConnector.scheduleWithFixedDelay(() -> {
            try {
                if (!isConnected()) {
                    selectNextAddr();
                    serverChannel = registerToServer(serverPropertyAddress);
                    if (isConnected()) {
                        LOGGER.info("try register to {} success.", serverPropertyAddress);
                    } else {
                        // The log only fires when the count is already below zero before the
                        // decrement. From a reset to 10, failures 1 to 11 see 10 down to 0 and
                        // stay silent; the 12th sees -1, logs an error and resets the count.
                        if (connectLogCount-- < 0) {
                            LOGGER.error("try register to {}:failed. retrying...", serverPropertyAddress);
                            connectLogCount = 10;
                        }
                    }
                }
            } catch (Throwable throwable) {
                // Catching Throwable limits a failure to this one attempt. The index has already
                // moved, so the next run tries the next address.
                LOGGER.error("Register to {} : failed, try next address...", serverPropertyAddress, throwable);
            }
        }, 0, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * if sc server fail, can try sc addr next time.
     */
    private void selectNextAddr() {
        serverPropertyAddress = remoteAddrList.get(remoteAddrIndex++ % remoteAddrList.size());
        LOGGER.info("Channel sc addr to connect {}", serverPropertyAddress);
    }

    @Override
    public void refreshAllData(Channel channel, String configData) throws ConfigException {
        // A null channel leaves both the config and the cache unchanged.
        if (Objects.isNull(channel)) {
            LOGGER.warn("channel null, not refresh data");
            return;
        }
        LOGGER.info("receive config data:{}", configData);
        ClientConfigEntity dtmClientConfigEntity = JacksonUtils.parseObject(configData, ClientConfigEntity.class);
        // Parsing and validation happen outside the try block, so bad pushed data throws
        // ConfigException to the caller. Failures after that are only logged.
        dtmClientConfigEntity.checkConfigValid();
        try {
            // doRefreshConfig accepts a ClientDynamicConfigEntity, so this call requires
            // ClientConfigEntity to be assignable to it.
            doRefreshConfig(dtmClientConfigEntity);
            DTMCommonConfiguration.getSingleInstance().setRpcTimeout(dtmClientConfigEntity.getRpcTimeOut());
            // The same JSON is parsed a second time as the dynamic type, so only the fields of
            // that type are saved for loadCacheConfig to read back.
            ClientDynamicConfigEntity dynamicConfigEntity = JacksonUtils.parseObject(configData, ClientDynamicConfigEntity.class);
            PropertiesUtils.modifyConfiguration("dynamic-client-config", JacksonUtils.writeValueAsString(dynamicConfigEntity));
            // This persists the property just changed; without it a later start with use-cache
            // could not see this update.
            PropertiesUtils.storeConfigurationWithoutReset();
        } catch (Throwable throwable) {
            LOGGER.error("refresh dtm client config failed, detail: {} ,please check: {}.", dtmClientConfigEntity, throwable.getMessage());
        }
    }

    /**
     * load local cache.
     *
     * @throws ConfigException illegal exception.
     */
    public void loadCacheConfig() throws ConfigException {
        LOGGER.warn("dtm client load config from cache file: {}", PropertiesUtils.getDtmConfigFile());
        DTMLoggerFactory.setLogLevel("info");
        try {
            // Reads back the JSON that refreshAllData saved. When the parse gives null, nothing is
            // copied and only the final check below runs.
            ClientDynamicConfigEntity dynamicConfigEntity =  JacksonUtils.parseObject(PropertiesUtils.getStringProperty("dynamic-client-config")
                , ClientDynamicConfigEntity.class);
            if (dynamicConfigEntity != null) {
                dynamicConfigEntity.checkConfigValid();
                doRefreshConfig(dynamicConfigEntity);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            LOGGER.warn("load lock dynamic config failed,error message: {}", e.getMessage());
        }
         // This runs on every path, even when no saved config existed. A ConfigException it throws
         // reaches the caller, and the register loop answers it by waiting and retrying.
         DTMClientConfiguration.getSingleInstance().checkConfigValid();
    }

    private void doRefreshConfig(ClientDynamicConfigEntity dynamicConfigEntity) throws IllegalAccessException, InvocationTargetException {
        // The write lock makes the property copy, the timeout conversion and the channel refresh
        // one step for anyone who holds the read lock of the same configuration.
        DTMClientConfiguration.getSingleInstance().getReadWriteLock().writeLock().lock();
        try {
            // BeanUtils.copyProperties copies from the second argument into the first, matching
            // properties by name.
            BeanUtils.copyProperties(DTMClientConfiguration.getSingleInstance(),dynamicConfigEntity);
            // global end event time out
            DTMClientConfiguration.getSingleInstance().setGlobalEndEventTimeoutNs(TimeUnit.MILLISECONDS
                    .toNanos(dynamicConfigEntity.getGlobalEndEventTimeout()));
            // Compares the channels held in DTMClientData with the active server list just copied
            // in, and then refreshes only the changed channels.
            Map<String, DtmChannel.ChannelUpdateItem> updateItemMap = DTMClientData.getSingleton()
                    .findChangedChannel(DTMClientConfiguration.getSingleInstance().getAllActiveServers());
            DTMClientData.getSingleton().refreshChannelConfig(updateItemMap);
        } finally {
            DTMClientConfiguration.getSingleInstance().getReadWriteLock().writeLock().unlock();
        }
    }
}
