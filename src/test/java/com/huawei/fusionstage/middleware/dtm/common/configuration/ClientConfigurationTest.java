/*
 * Checks that a client configuration parsed from JSON passes checkConfigValid and can be copied
 * onto the DTMClientConfiguration singleton. It also checks which values make validation fail: a
 * zero RPC timeout, server port 70000, and a default ClientDynamicConfigEntity that has not set
 * its close-transaction switch.
 */
package com.huawei.fusionstage.middleware.dtm.common.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.fusionstage.middleware.dtm.common.configuration.entity.ClientConfigEntity;
import com.huawei.fusionstage.middleware.dtm.common.configuration.entity.ClientDynamicConfigEntity;
import com.huawei.fusionstage.middleware.dtm.common.exception.ConfigException;
import com.huawei.fusionstage.middleware.dtm.common.util.JacksonUtils;

import org.apache.commons.beanutils.BeanUtils;
import org.junit.jupiter.api.Test;

class ClientConfigurationTest {
    private static final String SERVER = "{\"ip\":\"127.0.0.1\",\"port\":7001,\"weight\":1}";

    @Test
    void pushedConfigurationIsValidatedAndCopied() throws Exception {
        String json = "{\"rpcTimeOut\":2000,\"lockRetryTimes\":3,\"globalEndEventTimeout\":400,"
            + "\"allActiveServers\":[" + SERVER + "]}";
        ClientConfigEntity entity = JacksonUtils.parseObject(json, ClientConfigEntity.class);
        entity.checkConfigValid();
        DTMClientConfiguration configuration = DTMClientConfiguration.getSingleInstance();
        try {
            // Writes onto the shared singleton, so the finally block copies a fresh
            // ClientDynamicConfigEntity over it to put its fields back to that entity's values.
            BeanUtils.copyProperties(configuration, entity);
            assertEquals(3, configuration.getLockRetryTimes());
            assertEquals("127.0.0.1:7001", configuration.getAllActiveServers().get(0).constructServerAddress());
            // The server JSON has no eip, so the eip address comes out as an empty string rather
            // than null.
            assertEquals("", configuration.getAllActiveServers().get(0).constructEipServerAddress());
        } finally {
            BeanUtils.copyProperties(configuration, new ClientDynamicConfigEntity());
        }

        // Only rpcTimeOut holds "2000", so this replace sets just that value to 0, and the check
        // must reject it.
        assertThrows(ConfigException.class, () -> JacksonUtils.parseObject(
            json.replace("2000", "0"), ClientConfigEntity.class).checkConfigValid());
        // "7001" appears only in the server entry, so this turns just its port into 70000.
        assertThrows(ConfigException.class, () -> JacksonUtils.parseObject(
            json.replace("7001", "70000"), ClientConfigEntity.class).checkConfigValid());
        ClientDynamicConfigEntity noServer = new ClientDynamicConfigEntity();
        assertThrows(ConfigException.class, noServer::checkConfigValid);
        // With the switch on, the same serverless entity passes validation without throwing.
        noServer.setCloseTransactionSwitch(true);
        noServer.checkConfigValid();
    }
}
