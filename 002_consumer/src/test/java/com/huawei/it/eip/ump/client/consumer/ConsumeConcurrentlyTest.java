/*
 * Checks that a concurrently consuming MqsConsumer turns broker messages into the client's Message
 * type and writes one JSON log record per delivery to sys_topic_log. It also checks that the
 * consumer stops receiving after shutdown and refuses to start with a wrong secret. A plain
 * RocketMQ consumer reads the log topic in parallel so the log records can be asserted.
 */
package com.huawei.it.eip.ump.client.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.log.LogOperateType;
import com.huawei.it.eip.ump.common.log.MessageLogBo;
import com.huawei.it.eip.ump.common.message.Message;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.junit.Test;

public class ConsumeConcurrentlyTest extends Hosts {

    /**
     * message_id and business_id become the message's ids; color checks that other user properties
     * pass through.
     */
    private static Map<String, String> properties(String id) {
        Map<String, String> properties = new HashMap<>();
        properties.put("message_id", id);
        properties.put("business_id", "order-" + id);
        properties.put("color", "red");
        return properties;
    }

    @Test
    public void consumesUmpMessagesLogsEachDeliveryAndStopsOnShutdown() throws Exception {
        List<MessageLogBo> logs = new CopyOnWriteArrayList<>();
        DefaultMQPushConsumer logReader = new DefaultMQPushConsumer("log_reader");
        logReader.setNamesrvAddr(rocketmq.namesrvAddr());
        logReader.setPollNameServerInterval(500); // sys_topic_log appears with the first record
        logReader.subscribe("sys_topic_log", "*");
        logReader.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
            // Each log body is a MessageLogBo serialized as JSON.
            msgs.forEach(m -> logs.add(JSON.parseObject(new String(m.getBody(), StandardCharsets.UTF_8), MessageLogBo.class)));
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        logReader.start();

        send("orders", "first", properties("m1"));
        send("orders", "second", properties("m2"));
        List<Message> received = new CopyOnWriteArrayList<>();
        MqsConsumer consumer = consumer("orders", message -> {
            received.add(message);
            return ConsumeStatus.CONSUME_SUCCESS;
        });
        consumer.start();
        await("two messages", () -> received.size() == 2);

        // Delivery order is not fixed, so the message is found by id.
        Message first = received.stream().filter(m -> "m1".equals(m.getMessageId())).findFirst().get();
        assertEquals("first", new String(first.getBody(), StandardCharsets.UTF_8));
        assertEquals("order-m1", first.getBusinessId());
        assertEquals("TagA", first.getTags());
        assertEquals("red", first.getProperties().get("color"));
        assertEquals("orders", first.getProperties().get("topic"));
        // Queue 0 because the producer creates topics with one queue. topic and queueId are added
        // as properties, while the TAGS system property is kept out.
        assertEquals("0", first.getProperties().get("queueId"));
        assertFalse(first.getProperties().containsKey("TAGS"));

        // Both orders deliveries must be logged before a record is picked; records for other
        // topics are filtered out.
        await("a log record per delivery", () -> logs.stream().filter(l -> "orders".equals(l.getTopicName())).count() == 2);
        MessageLogBo log = logs.stream().filter(l -> "m1".equals(l.getMessageId())).findFirst().get();
        assertEquals(LogOperateType.RECEIVE_SUCCESS, log.getLogOperateType());
        assertEquals(APP_ID, log.getAppId());
        assertEquals(ump.url(), log.getConnectorIp());
        // The group name is the formatted app id plus the topic; the tags * add nothing.
        assertEquals("test_app_orders", log.getConsumerGroup());
        assertTrue(log.getReceiveTime() != null);

        consumer.shutdown();
        // Sent after shutdown; two seconds with no new delivery show the consumer has stopped.
        send("orders", "after shutdown", properties("m3"));
        Thread.sleep(2000);
        assertEquals(2, received.size());
        logReader.shutdown();
    }

    @Test
    public void wrongSecretFailsStart() {
        MqsConsumer consumer = consumer("orders", message -> ConsumeStatus.CONSUME_SUCCESS);
        consumer.setAppSecret("guess");
        try {
            consumer.start();
            // fail throws AssertionError, which the UmpException catch does not swallow.
            fail("a wrong secret must not start");
        } catch (UmpException expected) {
            // The message is passed as the assertion text, so a failure shows what start reported.
            assertTrue(expected.getMessage(), expected.getMessage().contains("AUTHENTICATION_FAILED"));
        }
    }
}
