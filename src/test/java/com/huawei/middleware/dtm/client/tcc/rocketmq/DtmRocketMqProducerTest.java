/*
 * Starts a RocketMQ name server and broker in this JVM, a coordinator stub on a free port, and a
 * Spring context holding the client configuration classes plus a DtmRocketMqProducer. It then
 * checks how transactional messages sent inside a global transaction end. Orders.place sends a
 * half message, waits until the transaction listener reports the broker's check-back for it, and
 * then returns or throws; the consumer collects each delivered body in RECEIVED. start returns
 * only once the producer's identifier is registered at the coordinator, and stop closes the
 * consumer and context before the coordinator and broker.
 */
package com.huawei.middleware.dtm.client.tcc.rocketmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.middleware.dtm.client.DTMClientConfig;
import com.huawei.middleware.dtm.client.annotations.DTMTxBegin;
import com.huawei.middleware.dtm.client.tcc.DTMTccConfig;
import com.huawei.middleware.dtm.stub.DtmCoordinatorStub;
import com.huawei.middleware.dtm.stub.StubConfigEndpoint;
import com.huawei.paas.dtm.client.config.ConfigItems;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.Message;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.MapPropertySource;

/**
 * 007 in a Spring application beside the client's configuration: the producer's half message is a TCC
 * branch driven by the stand-in coordinator, against a RocketMQ name server and broker in this JVM.
 */
class DtmRocketMqProducerTest {
    private static final String TOPIC = "h10-orders";

    /**
     * Shared by both tests and filled from the consumer's threads. The blocking queue lets a test
     * wait for a delivery with a timeout.
     */
    private static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();

    private static RocketMqTestBroker mq;

    private static DtmCoordinatorStub coordinator;

    private static StubConfigEndpoint endpoint;

    private static AnnotationConfigApplicationContext context;

    private static DefaultMQPushConsumer consumer;

    /**
     * proxyTargetClass proxies by subclassing, so the DTMTxBegin advice applies to Orders, which
     * has no interface.
     */
    @Configuration
    @EnableAspectJAutoProxy(proxyTargetClass = true)
    static class App {
        @Bean
        static PropertySourcesPlaceholderConfigurer placeholders() {
            return new PropertySourcesPlaceholderConfigurer();
        }

        /**
         * Spring calls start when creating the bean and shutdown on close. The address comes from
         * mq, so the broker must already be running at refresh.
         */
        @Bean(initMethod = "start", destroyMethod = "shutdown")
        DtmRocketMqProducer producer() {
            DtmRocketMqProducer producer = new DtmRocketMqProducer("h10-producer");
            producer.setNamesrvAddr(mq.getNamesrvAddr());
            return producer;
        }

        @Bean
        Orders orders() {
            return new Orders();
        }
    }

    static class Orders {
        @Autowired
        private DtmRocketMqProducer producer;

        /**
         * Sends the message as a branch and keeps the half message pending until the broker has checked it back.
         */
        @DTMTxBegin(appName = "h10-order", enableGlobalSyncType = true)
        public SendResult place(String body, boolean fail) throws Exception {
            // The null is the argument RocketMQ hands on to the transaction listener.
            SendResult result = producer.sendMessageInTransaction(
                new Message(TOPIC, body.getBytes(StandardCharsets.UTF_8)), null);
            // Waiting for the check-back keeps the global transaction open until the broker has
            // asked about this half message, about once a second here.
            waitFor(() -> DtmTransactionListener.INST.checkWhetherCallback(result.getTransactionId()));
            if (fail) {
                // Throwing after the send fails the global transaction, so the half message's
                // branch is rolled back.
                throw new IllegalStateException("payment refused");
            }
            return result;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        mq = new RocketMqTestBroker();
        mq.createTopic(TOPIC);
        int port;
        // The port comes from a socket bound to 0 and closed at once, then goes to the coordinator
        // stub and the config endpoint.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        coordinator = new DtmCoordinatorStub(port);
        coordinator.start();
        // Port 0 lets the endpoint pick its own port. It points at the coordinator, and its
        // address goes into dtm.proxy.endpoint.
        endpoint = new StubConfigEndpoint(0, port);
        context = new AnnotationConfigApplicationContext();
        Map<String, Object> properties = new HashMap<>();
        properties.put("dtm.appName", "h10-app");
        properties.put("dtm.rpc.sslEnabled", "false");
        properties.put("dtm.proxy.endpoint", endpoint.endpoint());
        // addFirst puts these properties ahead of every other source in the environment.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("dtm", properties));
        context.register(DTMClientConfig.class, ConfigItems.class, DTMTccConfig.class, DtmTccRocketMqConfig.class,
            App.class);
        context.refresh();
        consumer = new DefaultMQPushConsumer("h10-consumer");
        consumer.setNamesrvAddr(mq.getNamesrvAddr());
        // Starting at the first offset keeps a message committed before the consumer is assigned
        // its queue from being skipped.
        consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        consumer.subscribe(TOPIC, "*");
        consumer.registerMessageListener((MessageListenerConcurrently) (msgs, ctx) -> {
            msgs.forEach(m -> RECEIVED.add(new String(m.getBody(), StandardCharsets.UTF_8)));
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        consumer.start();
        // The registered identifier is built from the name server address; waiting for it keeps
        // the tests from starting before the coordinator knows the branch.
        String identifier = "dtm_rocketmq_identifier_" + mq.getNamesrvAddr() + "_default_null";
        waitFor(() -> coordinator.registeredIdentifiers().contains(identifier));
    }

    @AfterAll
    static void stop() throws Exception {
        consumer.shutdown();
        context.close();
        endpoint.stop();
        coordinator.stop();
        mq.close();
    }

    @Test
    void messagesEndedAfterTheBrokerCheckedBackAreDeliveredOnceOrNever() throws Exception {
        Orders orders = context.getBean(Orders.class);
        // The refused order's half message is rolled back and the paid one is committed, so only
        // "paid" is expected, within 30 seconds.
        assertThrows(IllegalStateException.class, () -> orders.place("refused", true));
        orders.place("paid", false);

        assertEquals("paid", RECEIVED.poll(30, TimeUnit.SECONDS));
        // past several more check-backs (one a second): no second delivery, and the rolled-back one never
        assertNull(RECEIVED.poll(6, TimeUnit.SECONDS));
    }

    @Test
    void messageRefusedByTheValidatorFailsTheBranchAndLeavesNothingForPhaseTwo() {
        Orders orders = context.getBean(Orders.class);
        // fail is false, so this RuntimeException comes from the empty body rather than from
        // place's own IllegalStateException.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> orders.place("", false));
        // the branch aspect's own message: the global rollback found no branch to cancel
        assertEquals("Failed to execute method", refused.getMessage());
    }

    /**
     * Checks up to 300 times, 100 ms apart (about 30 seconds), then asserts once more, so a
     * timeout fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
