/*
 * Runs consumers against the embedded broker to check two things. Large bodies fetched from a file
 * server, and deflated inline bodies, must reach the listener inflated. resetOffset,
 * consume-from-last-offset, consume-from-timestamp and broadcasting must choose where consumption
 * starts. Messages are sent before the consumer starts unless the test first waits for a queue
 * assignment, and bodies are compared sorted so delivery order does not matter.
 */
package com.huawei.it.eip.ump.client.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.huawei.it.eip.ump.common.message.Message;
import com.huawei.it.eip.ump.common.util.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;

import stubs.FileServer;

public class BodiesAndStartPositionTest extends Hosts {

    /**
     * Closing the DeflaterOutputStream finishes the zlib stream, so the returned bytes are
     * complete.
     */
    private static byte[] deflate(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /**
     * The 500 ms pause after the count is reached lets any extra delivery show up before shutdown.
     * The result is sorted, e.g. [deflated body, large body].
     */
    private static List<String> bodies(MqsConsumer consumer, List<Message> received, int count) throws Exception {
        consumer.start();
        await(count + " messages", () -> received.size() >= count);
        Thread.sleep(500);
        consumer.shutdown();
        List<String> bodies = new CopyOnWriteArrayList<>();
        received.forEach(m -> bodies.add(new String(m.getBody(), StandardCharsets.UTF_8)));
        Collections.sort(bodies);
        return bodies;
    }

    @Test
    public void largeAndCompressedBodiesArriveWhole() throws Exception {
        File served = new File(dir(), "bodies");
        served.mkdirs();
        byte[] stored = deflate("large body");
        Files.write(new File(served, "body-1").toPath(), stored);
        try (FileServer files = new FileServer(served, 0)) {
            Map<String, String> large = new HashMap<>();
            // The size is the stored, still-compressed length, and the sent body is only the file
            // URL, so the consumer has to download and inflate it.
            large.put("UmpLargeBodySize", String.valueOf(stored.length));
            large.put("UmpLargeBodyCompressed", "true");
            send("bodies", files.fileUrl("body-1"), large);
            // Flag 2 marks an inline body as deflated.
            send("bodies", deflate("deflated body"), Collections.singletonMap("ump_message_flag", "2"));
            List<Message> received = new CopyOnWriteArrayList<>();
            List<String> bodies = bodies(consumer("bodies", m -> received.add(m) ? ConsumeStatus.CONSUME_SUCCESS : null), received, 2);
            assertEquals("[deflated body, large body]", bodies.toString());
            // The large-body marker is expected to be stripped before the listener sees the
            // message.
            received.forEach(m -> assertFalse(m.getProperties().containsKey("UmpLargeBodySize")));
        }
    }

    @Test
    public void resetOffsetReadsAgainFromTheConfiguredPosition() throws Exception {
        send("replayed", "one", Collections.emptyMap());
        send("replayed", "two", Collections.emptyMap());
        List<Message> received = new CopyOnWriteArrayList<>();
        MqsConsumer consumer = consumer("replayed", m -> received.add(m) ? ConsumeStatus.CONSUME_SUCCESS : null);
        // With resetOffset the first group reads from the start, so both earlier messages arrive.
        consumer.setResetOffset(true);
        assertEquals("[one, two]", bodies(consumer, received, 2).toString());

        // started again at once without resetOffset: the offsets committed at shutdown hold
        List<Message> resumed = new CopyOnWriteArrayList<>();
        MqsConsumer again = consumer("replayed", m -> resumed.add(m) ? ConsumeStatus.CONSUME_SUCCESS : null);
        again.start();
        // Waiting for a queue assignment first means three is sent after the consumer has
        // positioned itself. A single delivery then shows that one and two were not replayed.
        await("the queue", () -> !again.getDefaultMQPushConsumer().getDefaultMQPushConsumerImpl()
            .getRebalanceImpl().getProcessQueueTable().isEmpty());
        send("replayed", "three", Collections.emptyMap());
        await("the new message", () -> !resumed.isEmpty());
        Thread.sleep(500);
        again.shutdown();
        assertEquals(1, resumed.size());
        assertEquals("three", new String(resumed.get(0).getBody(), StandardCharsets.UTF_8));

        received.clear();
        consumer = consumer("replayed", m -> received.add(m) ? ConsumeStatus.CONSUME_SUCCESS : null);
        consumer.setResetOffset(true);
        // Resetting again replays everything; sorted, three lies between one and two.
        assertEquals("[one, three, two]", bodies(consumer, received, 3).toString());

        List<Message> fromLast = new CopyOnWriteArrayList<>();
        MqsConsumer latest = consumer("replayed", m -> fromLast.add(m) ? ConsumeStatus.CONSUME_SUCCESS : null);
        latest.setResetOffset(true);
        // A fresh group has no committed offset, so consume-from-last-offset skips the three
        // stored messages and only four arrives.
        latest.setConsumerGroup("latest");
        latest.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_LAST_OFFSET);
        latest.start();
        await("the queue's start offset", () -> !latest.getDefaultMQPushConsumer().getDefaultMQPushConsumerImpl()
            .getRebalanceImpl().getProcessQueueTable().isEmpty());
        send("replayed", "four", Collections.emptyMap());
        await("the new message", () -> fromLast.size() == 1);
        latest.shutdown();
        assertEquals("four", new String(fromLast.get(0).getBody(), StandardCharsets.UTF_8));
    }

    @Test
    public void timestampAndBroadcastingStartPositions() throws Exception {
        send("stamped", "old", Collections.emptyMap());
        // The timestamp has whole-second resolution, so the 3 s gap keeps old clearly before it.
        // new, sent 200 ms later, falls after the truncated second.
        Thread.sleep(3000);
        String timestamp = CommonUtils.timeMillisToHumanString3(System.currentTimeMillis());
        Thread.sleep(200);
        send("stamped", "new", Collections.emptyMap());
        List<Message> received = new CopyOnWriteArrayList<>();
        MqsConsumer consumer = consumer("stamped", m -> received.add(m) ? ConsumeStatus.CONSUME_SUCCESS : null);
        consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_TIMESTAMP);
        consumer.setConsumeTimestamp(timestamp);
        consumer.setMessageModel(MessageModel.BROADCASTING);
        consumer.setInstanceName("node1");
        consumer.setTags("TagA || TagB");
        consumer.start();
        await("the new message", () -> received.size() >= 1);
        // Expected name: the app id test.app formatted as test_app, then the topic, the tags
        // without spaces and the instance name, joined by underscores.
        assertEquals("test_app_stamped_TagA||TagB_node1", consumer.getDefaultMQPushConsumer().getInstanceName());
        assertEquals(org.apache.rocketmq.common.protocol.heartbeat.MessageModel.BROADCASTING,
            consumer.getDefaultMQPushConsumer().getMessageModel());
        Thread.sleep(500);
        consumer.shutdown();
        // Only new is consumed, because old lies before the timestamp.
        assertEquals(1, received.size());
        assertEquals("new", new String(received.get(0).getBody(), StandardCharsets.UTF_8));
    }
}
