package com.huawei.middleware.kafka.sasl.client;

import java.security.Provider;

/**
 * Security provider that makes the DMS mechanism known to {@code Sasl.createSaslClient}, and so to the Kafka
 * client: install it once with {@code Security.addProvider(new KafkaSaslClientProvider())}.
 */
public class KafkaSaslClientProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public KafkaSaslClientProvider() {
        super("DMS SASL Client Provider", KafkaSaslClient.VERSION, "SASL client factory for the DMS mechanism");
        // The entry "SaslClientFactory.DMS" names the factory class, which the Sasl lookup
        // instantiates by name for the DMS mechanism.
        put("SaslClientFactory." + KafkaSaslClient.MECHANISM, KafkaSaslClientFactory.class.getName());
    }
}
