package com.huawei.middleware.dtm.client.tcc.rocketmq;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * Test helper: a RocketMQ 4.8.0 name server and one broker in this JVM, on free loopback ports, with a
 * temporary store that close() deletes. Half messages older than a second are checked back every second.
 */
public final class RocketMqTestBroker implements AutoCloseable {
    static {
        // Set in a static block, so these are in place before the first controller in this JVM is
        // built.
        System.setProperty("tls.server.mode", "disabled");
        System.setProperty("rocketmq.client.logUseSlf4j", "true"); // not into ~/logs
        // what the broker's start script sets: without it the name server reads the registration as the
        // oldest form and publishes no topic route
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        // Names the simple-logger loggers of each RocketMQ part and lowers them to warn.
        for (String log : new String[] {"RocketmqBroker", "RocketmqStore", "RocketmqRemoting", "RocketmqCommon",
            "RocketmqNamesrv", "RocketmqTransaction", "RocketmqStats", "RocketmqClient"}) {
            System.setProperty("org.slf4j.simpleLogger.log." + log, "warn");
        }
    }

    private final Path dir;
    private final NamesrvController namesrv;
    private final BrokerController broker;
    private final String namesrvAddr;

    public RocketMqTestBroker() throws Exception {
        dir = Files.createTempDirectory("rocketmq");
        Files.createDirectories(dir.resolve("store/commitlog"));
        NamesrvConfig nsConfig = new NamesrvConfig();
        nsConfig.setKvConfigPath(dir.resolve("kvConfig.json").toString());
        nsConfig.setConfigStorePath(dir.resolve("namesrv.properties").toString());
        NettyServerConfig nsNetty = new NettyServerConfig();
        // freePort(0) returns any free port. The probe socket is closed before the name server
        // binds it.
        nsNetty.setListenPort(freePort(0));
        namesrv = new NamesrvController(nsConfig, nsNetty);
        namesrvAddr = "127.0.0.1:" + nsNetty.getListenPort();
        if (!namesrv.initialize()) {
            throw new IllegalStateException("name server did not initialize");
        }
        namesrv.start();

        BrokerConfig config = new BrokerConfig();
        config.setNamesrvAddr(namesrvAddr);
        config.setBrokerIP1("127.0.0.1");
        config.setBrokerName("test-broker");
        // With a 1000 ms interval and a 1000 ms timeout, a half message older than a second is
        // checked back every second, which the producer test's waits depend on.
        config.setTransactionCheckInterval(1000);
        config.setTransactionTimeOut(1000);
        NettyServerConfig netty = new NettyServerConfig();
        // freePort(2) returns a port p where p - 2 is free too; for example 40002, with 40000 for
        // the VIP channel.
        netty.setListenPort(freePort(2)); // the broker also listens on port - 2 (VIP channel)
        MessageStoreConfig store = new MessageStoreConfig();
        store.setStorePathRootDir(dir.resolve("store").toString());
        store.setStorePathCommitLog(dir.resolve("store/commitlog").toString());
        // Commit-log files of 16 MiB, far smaller than the default, keep the temporary store
        // small.
        store.setMappedFileSizeCommitLog(16 * 1024 * 1024);
        // At 20 bytes per consume-queue entry, this holds 300 entries per file.
        store.setMappedFileSizeConsumeQueue(6000);
        store.setHaListenPort(freePort(0));
        broker = new BrokerController(config, netty, new NettyClientConfig(), store);
        if (!broker.initialize()) {
            throw new IllegalStateException("broker did not initialize");
        }
        broker.start();
    }

    public String getNamesrvAddr() {
        return namesrvAddr;
    }

    /**
     * Creates a topic with one queue on the broker and publishes its route to the name server.
     */
    public void createTopic(String topic) {
        // One read queue, one write queue, and permission 6, which is read (4) plus write (2).
        broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 1, 1, 6));
        // Registers with the name server now instead of waiting for the periodic registration, so
        // the topic route is available at once.
        broker.registerBrokerAll(true, false, true);
    }

    @Override
    public void close() throws IOException {
        try {
            broker.shutdown();
            namesrv.shutdown();
        } finally {
            // Runs in finally so the store is removed even if a shutdown throws. Reverse order
            // deletes children before their directory, which only deletes when empty.
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    // a free port whose port - below is free as well
    private static int freePort(int below) throws IOException {
        while (true) {
            try (ServerSocket socket = new ServerSocket(0)) {
                int port = socket.getLocalPort();
                if (below == 0) {
                    return port;
                }
                // Skips candidates whose lower port would fall in the privileged range below 1024.
                if (port - below < 1024) {
                    continue;
                }
                // Probes port - below by binding it; the socket is closed again on return.
                try (ServerSocket other = new ServerSocket(port - below)) {
                    return port;
                } catch (IOException busy) {
                    // try another
                }
            }
        }
    }
}
