/*
 * Client-side configuration operator that pulls settings over HTTP from a proxy endpoint into
 * static fields of DTMClientCenterConfig. init first loads the app name and server group id, then
 * the active server list, and afterwards refreshes the server list every 10 seconds on a
 * single-thread scheduler. Each refresh reconciles the shared ALL_SERVER_ADDRESS map with the
 * fetched set, dropping absent servers, adding new ones, replacing changed ones, and then
 * publishes the result. The group id must be loaded before any server refresh, because it is both
 * a request parameter and part of every map key.
 */
package com.huawei.paas.dtm.client.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.huawei.fusionstage.middleware.dtm.common.configuration.PropertiesUtils;
import com.huawei.fusionstage.middleware.dtm.common.exception.ConfigException;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.middleware.dtm.common.ServerIdUtils;
import com.huawei.middleware.dtm.common.configuration.DTMClientCenterConfig;
import com.huawei.middleware.dtm.common.module.configuration.IConfigOperator;
import com.huawei.paas.dtm.common.util.HttpUtil;

import io.netty.util.concurrent.DefaultThreadFactory;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.springframework.util.CollectionUtils;

public class ConfigOperatorImpl implements IConfigOperator {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(ConfigOperatorImpl.class);

    public static final int PERIOD_REFRESH_SERVERS = 10;

    private static final ExecutorService DTM_CLIENT_CONFIGURATION_WATCHER =
            Executors.newFixedThreadPool(2, new DefaultThreadFactory("Dtm-Client-Configuration-Update-Thread"));
    /**
     * Read from properties when the instance is created, then used as the base URL for both config
     * requests.
     */
    private String dtmProxyEndpoint = PropertiesUtils.getStringProperty("dtmProxyEndpoint");
    private static final ScheduledExecutorService DTM_SERVERS_REFRESH_EXECUTOR =
            Executors.newSingleThreadScheduledExecutor(new DefaultThreadFactory("DTM_SERVERS_REFRESH_THREAD"));

    @Override
    public void init() throws Throwable {
        loadConfig();
        // Every failure is caught and logged, because an exception escaping a scheduleAtFixedRate
        // task would cancel all later runs. The initial delay is 0, so the first scheduled refresh
        // starts right after loadConfig's own fetch.
        DTM_SERVERS_REFRESH_EXECUTOR.scheduleAtFixedRate(() -> {
            try {
                loadActiveServerAddress();
            } catch (Throwable e) {
                LOGGER.error("failed to refresh servers", e);
            }
        }, 0, PERIOD_REFRESH_SERVERS, TimeUnit.SECONDS);
    }

    @Override
    public void loadConfig() throws ConfigException {
        loadClientConfiguration();
        loadActiveServerAddress();
    }


    private void loadActiveServerAddress() {
        Map<String, String> params = new HashMap<>();
        // SERVER_GROUP_ID is the value validated and stored by loadClientConfiguration.
        params.put("serverGroupId", String.valueOf(DTMClientCenterConfig.SERVER_GROUP_ID));
        String activeServersResponse = HttpUtil.get(dtmProxyEndpoint + "/config/activeServers", null, params);
        // The body is decoded as an ApiResponse wrapper, and only its data set of server entries
        // is kept.
        Set<ActiveServerAddress> activeServerAddresses =
                Json.decodeValue(activeServersResponse,
                        new TypeReference<ApiResponse<Set<ActiveServerAddress>>>() {
                        }).getData();
        // A null or empty list returns before any change, so existing entries are kept and nothing
        // is published rather than the map being cleared.
        if (CollectionUtils.isEmpty(activeServerAddresses)) {
            return;
        }

        //传入新的列表，删除旧列表无效的，增加新增的
        Iterator<Map.Entry<Integer, com.huawei.middleware.dtm.common.entity.ActiveServerAddress>> iterator =
                DTMClientCenterConfig.ALL_SERVER_ADDRESS.entrySet().iterator();
        // Removal pass: an existing key survives only if some fetched server maps to the same real
        // id. For example, keys {A, B} against fetched ids {B, C} remove A, and the next loop adds
        // C.
        while (iterator.hasNext()) {
            Map.Entry<Integer, com.huawei.middleware.dtm.common.entity.ActiveServerAddress> oldEntry = iterator.next();
            boolean isOldInNewList = false; //旧的对象是否在新的列表中
            for (ActiveServerAddress activeServerAddress : activeServerAddresses) {
                if (ServerIdUtils.getRealServerId(DTMClientCenterConfig.SERVER_GROUP_ID,
                        activeServerAddress.getServerLocalId()) == oldEntry.getKey()) {
                    isOldInNewList = true;
                    break;
                }
            }

            if (!isOldInNewList) {
                //旧列表在新列表中不存在
                iterator.remove();
            }
        }

        //遍历新列表
        for (ActiveServerAddress activeServerAddress : activeServerAddresses) {
            com.huawei.middleware.dtm.common.entity.ActiveServerAddress activeServer =
                    new com.huawei.middleware.dtm.common.entity.ActiveServerAddress(activeServerAddress.getMasterIp(),
                            activeServerAddress.getEip());
            int serverId = ServerIdUtils.getRealServerId(DTMClientCenterConfig.SERVER_GROUP_ID,
                    activeServerAddress.getServerLocalId());
            if (DTMClientCenterConfig.ALL_SERVER_ADDRESS.containsKey(serverId)) {
                com.huawei.middleware.dtm.common.entity.ActiveServerAddress oldActiveServer =
                        DTMClientCenterConfig.ALL_SERVER_ADDRESS.get(serverId);
                // An existing entry is replaced only when its master IP or EIP differs, so
                // unchanged servers keep their current object.
                if (!serverEquals(oldActiveServer, activeServer)) {
                    DTMClientCenterConfig.ALL_SERVER_ADDRESS.put(serverId, activeServer);
                }
            } else {
                //旧列表不存在则放入
                DTMClientCenterConfig.ALL_SERVER_ADDRESS.put(serverId, activeServer);
            }
        }
        // Published once, after both passes, so listeners see the reconciled map rather than a
        // partial one.
        DTMClientCenterConfig.publishActiveServers();
    }

    /**
     * Null-safe comparison of master IP and EIP: two nulls count as equal, and null against
     * non-null as unequal. For example, ("a", null) vs ("a", null) gives true, while ("a", null)
     * vs ("a", "b") gives false. The two address objects themselves are dereferenced and must be
     * non-null.
     */
    private boolean serverEquals(com.huawei.middleware.dtm.common.entity.ActiveServerAddress serverAddress,
                                 com.huawei.middleware.dtm.common.entity.ActiveServerAddress otherServerAddress) {
        if (serverAddress.getMasterIp() == null) {
            if (otherServerAddress.getMasterIp() == null) {
                if (serverAddress.getEip() == null) {
                    return otherServerAddress.getEip() == null;
                } else {
                    return serverAddress.getEip().equals(otherServerAddress.getEip());
                }
            }
            return false;
        } else {
            if (otherServerAddress.getMasterIp() != null) {
                if (!serverAddress.getMasterIp().equals(otherServerAddress.getMasterIp())) {
                    return false;
                } else {
                    if (serverAddress.getEip() == null) {
                        return otherServerAddress.getEip() == null;
                    } else {
                        return serverAddress.getEip().equals(otherServerAddress.getEip());
                    }
                }
            }
            return false;
        }
    }

    private void loadClientConfiguration() throws ConfigException {
        // The app name is stored globally before the request, and is also the query parameter used
        // to look up the group id.
        DTMClientCenterConfig.DTM_APP_NAME = PropertiesUtils.getStringProperty("dtm-app-name");
        Map<String, String> params = new HashMap<>();
        params.put("dtmAppName", DTMClientCenterConfig.DTM_APP_NAME);
        String serverGroupResponse = HttpUtil.get(dtmProxyEndpoint + "/config/serverGroupId", null, params);
        // Expects a JSON object whose integer field "data" holds the group id. A missing id or one
        // that fails validation aborts configuration with ConfigException.
        Integer serverGroupId = new JsonObject(serverGroupResponse).getInteger("data");
        if (serverGroupId == null || !ServerIdUtils.serverGroupIdValid(serverGroupId)) {
            throw new ConfigException("server group id is invalid");
        }
        // Assigned only after validation, so a bad response leaves any earlier group id in place.
        DTMClientCenterConfig.SERVER_GROUP_ID = serverGroupId;
    }

    @Override
    public void setServerAvailable() throws ConfigException {

    }

    @Override
    public void setServerUnavailable() throws ConfigException {

    }

    @Override
    public void watchConfigChange() throws ConfigException {

    }

    @Override
    public String getOrderDtmAppName(String projectId) throws ConfigException {
        // Returns an empty string whatever projectId is passed.
        return "";
    }

    @Override
    public boolean isConnected() {
        // Returns false unconditionally, regardless of whether the HTTP fetches succeeded.
        return false;
    }

}
