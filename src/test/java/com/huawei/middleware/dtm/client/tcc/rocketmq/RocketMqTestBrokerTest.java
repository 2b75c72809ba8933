package com.huawei.middleware.dtm.client.tcc.rocketmq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.apache.rocketmq.client.producer.TransactionListener;
import org.apache.rocketmq.client.producer.TransactionMQProducer;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.junit.jupiter.api.Test;

class RocketMqTestBrokerTest {
    @Test
    void halfMessageCommittedByCheckBackReachesConsumer() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        try (RocketMqTestBroker mq = new RocketMqTestBroker()) {
            mq.createTopic("plain");
            TransactionMQProducer producer = new TransactionMQProducer("plain-producer");
            producer.setNamesrvAddr(mq.getNamesrvAddr());
            producer.setTransactionListener(new TransactionListener() {
                public LocalTransactionState executeLocalTransaction(Message msg, Object arg) {
                    return LocalTransactionState.UNKNOW;
                }

                public LocalTransactionState checkLocalTransaction(MessageExt msg) {
                    return LocalTransactionState.COMMIT_MESSAGE;
                }
            });
            producer.start();
            DefaultMQPushConsumer consumer = new DefaultMQPushConsumer("plain-consumer");
            consumer.setNamesrvAddr(mq.getNamesrvAddr());
            consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
            consumer.subscribe("plain", "*");
            consumer.registerMessageListener((org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently)
                (msgs, ctx) -> {
                    msgs.forEach(m -> received.add(new String(m.getBody(), StandardCharsets.UTF_8)));
                    return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                });
            consumer.start();
            try {
                producer.sendMessageInTransaction(new Message("plain", "hello".getBytes(StandardCharsets.UTF_8)), null);
                assertEquals("hello", received.poll(30, TimeUnit.SECONDS));
            } finally {
                consumer.shutdown();
                producer.shutdown();
            }
        }
    }
}
