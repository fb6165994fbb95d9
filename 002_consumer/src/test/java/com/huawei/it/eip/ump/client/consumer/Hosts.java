/*
 * Shared base for the consumer tests. Before the class runs it starts an embedded RocketMQ, a UMP
 * name server configured with the test app's credentials, and one producer, and afterwards it
 * stops them in reverse order. Helpers build a consumer for a topic, send tagged messages and poll
 * for a condition.
 */
package com.huawei.it.eip.ump.client.consumer;

import com.huawei.it.eip.ump.client.listener.MessageListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

import stubs.EmbeddedRocketMQ;
import stubs.UmpNamesrv;

/** Starts RocketMQ and the UMP name-server stand-in for a test class; helpers to send and wait. */
public abstract class Hosts {
    static final String APP_ID = "test.app";
    static final String SECRET = "test-secret";

    /**
     * As a class rule, the folder exists before startHosts runs and is deleted after stopHosts.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    static EmbeddedRocketMQ rocketmq;
    static UmpNamesrv ump;
    static DefaultMQProducer producer;

    @BeforeClass
    public static void startHosts() throws Exception {
        // rebalance every second instead of 20, so a new retry topic is taken up at once
        System.setProperty("rocketmq.client.rebalance.waitInterval", "1000");
        // broadcasting consumers keep their offsets in this folder, not in the user's home
        System.setProperty("rocketmq.client.localOffsetStoreDir", folder.newFolder("offsets").getPath());
        rocketmq = new EmbeddedRocketMQ(folder.newFolder("rocketmq"));
        // The name server gets the app id, the secret and the RocketMQ name-server address.
        ump = new UmpNamesrv(0, APP_ID, SECRET, rocketmq.namesrvAddr());
        producer = new DefaultMQProducer("test_producer");
        producer.setNamesrvAddr(rocketmq.namesrvAddr());
        // One queue per auto-created topic, so every message of a topic shares queue 0 and keeps
        // its send order.
        producer.setDefaultTopicQueueNums(1);
        producer.start();
    }

    @AfterClass
    public static void stopHosts() {
        producer.shutdown();
        ump.close();
        rocketmq.close();
    }

    /**
     * Tags * subscribes to every tag; tests may override this and other settings before start.
     */
    static MqsConsumer consumer(String topic, MessageListener listener) {
        MqsConsumer consumer = new MqsConsumer();
        consumer.setUmpNamesrvUrls(ump.url());
        consumer.setAppId(APP_ID);
        consumer.setAppSecret(SECRET);
        consumer.setTopic(topic);
        consumer.setTags("*");
        consumer.subscribe(listener);
        return consumer;
    }

    static Message send(String topic, String body, Map<String, String> properties) throws Exception {
        return send(topic, body.getBytes(StandardCharsets.UTF_8), properties);
    }

    static Message send(String topic, byte[] body, Map<String, String> properties) throws Exception {
        // Every message carries tag TagA, which consumers see as the message tags.
        Message message = new Message(topic, "TagA", body);
        properties.forEach(message::putUserProperty);
        producer.send(message);
        return message;
    }

    /**
     * Polls every 50 ms and gives up after 30 s with an AssertionError naming what was awaited.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    static File dir() {
        return folder.getRoot();
    }
}
