package com.huawei.fusionstage.middleware.dtm.common.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.fusionstage.middleware.dtm.common.configuration.entity.ClientConfigEntity;
import com.huawei.fusionstage.middleware.dtm.common.configuration.entity.ClientDynamicConfigEntity;
import com.huawei.fusionstage.middleware.dtm.common.exception.ConfigException;
import com.huawei.fusionstage.middleware.dtm.common.exception.PropertiesInvalidException;
import com.huawei.fusionstage.middleware.dtm.common.util.JacksonUtils;
import com.huawei.middleware.dtm.client.client.ClientConfigRefresher;

import org.apache.commons.beanutils.BeanUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

class ClientConfigurationTest {
    private static final String SERVER = "{\"ip\":\"127.0.0.1\",\"port\":7001,\"weight\":1}";

    @Test
    void propertiesAreReadWithDefaultsAndStoredBack(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("dtm.properties");
        Files.write(file, "dtm-app-name = shop \nretry-register-interval=abc\n".getBytes(StandardCharsets.UTF_8));
        PropertiesUtils.initPropertiesFile(file.toString(), ClientConfigRefresher.getSingleInstance());
        assertEquals("shop", PropertiesUtils.assertHasStringProperty("dtm-app-name"));
        assertEquals("off", PropertiesUtils.getStringProperty("use-cache", "off"));
        assertNull(PropertiesUtils.getStringProperty("dynamic-client-config"));
        assertEquals(5000, PropertiesUtils.getIntegerProperty("retry-register-interval", 5000));
        assertThrows(PropertiesInvalidException.class, () -> PropertiesUtils.assertHasStringProperty("x"));

        PropertiesUtils.modifyConfiguration("dynamic-client-config", "{\"a\":\"é\"}");
        PropertiesUtils.storeConfigurationWithoutReset();
        Properties stored = new Properties();
        stored.load(Files.newBufferedReader(file, StandardCharsets.UTF_8));
        assertEquals("{\"a\":\"é\"}", stored.getProperty("dynamic-client-config"));
        PropertiesUtils.initPropertiesFile(file.toString(), null);
        assertEquals("{\"a\":\"é\"}", PropertiesUtils.getStringProperty("dynamic-client-config"));
        assertThrows(ConfigException.class,
            () -> PropertiesUtils.initPropertiesFile(dir.resolve("none").toString(), null));
    }

    @Test
    void pushedConfigurationIsValidatedAndCopied() throws Exception {
        String json = "{\"rpcTimeOut\":2000,\"lockRetryTimes\":3,\"globalEndEventTimeout\":400,"
            + "\"allActiveServers\":[" + SERVER + "]}";
        ClientConfigEntity entity = JacksonUtils.parseObject(json, ClientConfigEntity.class);
        entity.checkConfigValid();
        DTMClientConfiguration configuration = DTMClientConfiguration.getSingleInstance();
        try {
            BeanUtils.copyProperties(configuration, entity);
            assertEquals(3, configuration.getLockRetryTimes());
            assertEquals("127.0.0.1:7001", configuration.getAllActiveServers().get(0).constructServerAddress());
            assertEquals("", configuration.getAllActiveServers().get(0).constructEipServerAddress());
        } finally {
            BeanUtils.copyProperties(configuration, new ClientDynamicConfigEntity());
        }

        assertThrows(ConfigException.class, () -> JacksonUtils.parseObject(
            json.replace("2000", "0"), ClientConfigEntity.class).checkConfigValid());
        assertThrows(ConfigException.class, () -> JacksonUtils.parseObject(
            json.replace("7001", "70000"), ClientConfigEntity.class).checkConfigValid());
        ClientDynamicConfigEntity noServer = new ClientDynamicConfigEntity();
        assertThrows(ConfigException.class, noServer::checkConfigValid);
        noServer.setCloseTransactionSwitch(true);
        noServer.checkConfigValid();
    }
}
