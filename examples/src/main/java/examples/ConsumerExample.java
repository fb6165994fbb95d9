/*
 * Runs a full round trip on one machine. It starts an embedded RocketMQ, a UMP name server given
 * an app id, a secret and RocketMQ's address, and a file server over a temporary folder. A plain
 * RocketMQ producer sends three messages carrying the properties a UMP producer sets: a plain
 * body, a deflated body, and a large body stored on the file server, whose URL alone is sent. An
 * MqsConsumer then reaches RocketMQ through the UMP name server with the same credentials, prints
 * each message and counts it down. main waits up to 60 seconds for all three.
 */
package examples;

import com.huawei.it.eip.ump.client.consumer.ConsumeStatus;
import com.huawei.it.eip.ump.client.consumer.MqsConsumer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;

import stubs.EmbeddedRocketMQ;
import stubs.FileServer;
import stubs.UmpNamesrv;

/**
 * Starts the hosts (RocketMQ, the UMP name-server stand-in, the file server stand-in), sends three
 * messages as a UMP producer would, and consumes them with an MqsConsumer.
 */
public class ConsumerExample {
    public static void main(String[] args) throws Exception {
        File dir = Files.createTempDirectory("ump-example").toFile();
        // Resources close in reverse order, so the file server and name server close before
        // RocketMQ.
        try (EmbeddedRocketMQ rocketmq = new EmbeddedRocketMQ(new File(dir, "rocketmq"));
             UmpNamesrv ump = new UmpNamesrv(0, "demo.app", "demo-secret", rocketmq.namesrvAddr());
             FileServer files = new FileServer(dir, 0)) {
            DefaultMQProducer producer = new DefaultMQProducer("example_producer");
            producer.setNamesrvAddr(rocketmq.namesrvAddr());
            producer.start();
            // The flag property is "0" for this plain body and "2" for the deflated one.
            producer.send(message("plain body", false));
            producer.send(message("deflated body", true));
            byte[] large = deflate("large body stored on the file server".getBytes(StandardCharsets.UTF_8));
            Files.write(new File(dir, "large-body.bin").toPath(), large);
            // The message body is only the file URL; the size property holds the length of the
            // compressed bytes stored on the server.
            Message largeMessage = message(files.fileUrl("large-body.bin"), false);
            largeMessage.putUserProperty("UmpLargeBodySize", String.valueOf(large.length));
            largeMessage.putUserProperty("UmpLargeBodyCompressed", "true");
            producer.send(largeMessage);
            producer.shutdown();

            // Counts the three messages sent above.
            CountDownLatch received = new CountDownLatch(3);
            MqsConsumer consumer = new MqsConsumer();
            consumer.setUmpNamesrvUrls(ump.url());
            consumer.setAppId("demo.app");
            consumer.setAppSecret("demo-secret");
            consumer.setTopic("example_topic");
            // "*" subscribes to every tag.
            consumer.setTags("*");
            consumer.subscribe(message -> {
                System.out.println("received: " + new String(message.getBody(), StandardCharsets.UTF_8)
                    + " properties: " + message.getProperties());
                received.countDown();
                // The count drops before success is returned, so reaching zero means the listener
                // ran three times.
                return ConsumeStatus.CONSUME_SUCCESS;
            });
            consumer.start();
            // await returns false on timeout, which the last line reports instead of throwing.
            boolean all = received.await(60, TimeUnit.SECONDS);
            consumer.shutdown();
            System.out.println(all ? "all three messages consumed" : "timed out waiting for the messages");
        }
    }

    private static Message message(String body, boolean deflated) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        Message message = new Message("example_topic", "TagA", deflated ? deflate(bytes) : bytes);
        // Each message gets a fresh random id, while the business id is the same for all three.
        message.putUserProperty("message_id", java.util.UUID.randomUUID().toString());
        message.putUserProperty("business_id", "order-1");
        message.putUserProperty("ump_message_flag", deflated ? "2" : "0");
        return message;
    }

    private static byte[] deflate(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream finishes the deflate data, so the bytes are read only after the try
        // block.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(data);
        }
        return out.toByteArray();
    }
}
