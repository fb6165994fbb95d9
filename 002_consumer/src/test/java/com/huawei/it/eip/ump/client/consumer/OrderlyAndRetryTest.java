/*
 * Checks how an MqsConsumer retries failed messages. Orderly consumption re-delivers in place up
 * to maxReconsumeTimes and then asks the listener. Orderly suspension and concurrent retries wait
 * for the first configured delay. convertDelayTimeLevel maps reconsume counts onto the sorted
 * delay levels.
 */
package com.huawei.it.eip.ump.client.consumer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.it.eip.ump.client.consumer.listener.MaxReconsumeTimesMessageListener;
import com.huawei.it.eip.ump.common.message.Message;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class OrderlyAndRetryTest extends Hosts {

    @Test
    public void orderlyRetriesUpToTheLimitThenTheListenerDecides() throws Exception {
        send("orderly", "fails", Collections.singletonMap("message_id", "o1"));
        List<String> attempts = new CopyOnWriteArrayList<>();
        AtomicInteger reachedLimit = new AtomicInteger();
        // Its reachMaxReconsumeTimes is expected to run once when the attempts are used up;
        // returning success ends the retries.
        MqsConsumer consumer = consumer("orderly", new MaxReconsumeTimesMessageListener() {
            @Override
            public ConsumeStatus consume(Message message) {
                // reconsumeTimes counts earlier attempts, starting at 0.
                attempts.add(message.getProperties().get("reconsumeTimes"));
                return ConsumeStatus.RECONSUME_LATER;
            }

            @Override
            public ConsumeStatus reachMaxReconsumeTimes(Message message) {
                reachedLimit.incrementAndGet();
                return ConsumeStatus.CONSUME_SUCCESS;
            }
        });
        consumer.setOrderly(true);
        // With a limit of 2 the listener sees attempts 0, 1 and 2; after those three failures
        // reachMaxReconsumeTimes is called once.
        consumer.setMaxReconsumeTimes(2);
        // A 100 ms suspension keeps the retries quick.
        consumer.setFailSuspendCurrentQueueTimeMillis(100);
        consumer.start();
        await("the limit", () -> reachedLimit.get() == 1);
        // The extra second confirms that no attempt follows the listener's success.
        Thread.sleep(1000);
        consumer.shutdown();
        assertEquals("[0, 1, 2]", attempts.toString());
        assertEquals(1, reachedLimit.get());
    }

    @Test
    public void orderlyQueueIsSuspendedForTheConfiguredDelay() throws Exception {
        send("orderly-delayed", "fails once", Collections.singletonMap("message_id", "o2"));
        List<Long> attempts = new CopyOnWriteArrayList<>();
        MqsConsumer consumer = consumer("orderly-delayed", message -> {
            attempts.add(System.currentTimeMillis());
            return attempts.size() == 1 ? ConsumeStatus.RECONSUME_LATER : ConsumeStatus.CONSUME_SUCCESS;
        });
        consumer.setOrderly(true);
        // The second attempt must wait the one configured delay, here about a second; 900 ms
        // leaves room for timer jitter.
        consumer.setDelayTimeArray(new DelayTime[] {DelayTime.SECOND_1});
        consumer.start();
        await("the second attempt", () -> attempts.size() == 2);
        consumer.shutdown();
        long delay = attempts.get(1) - attempts.get(0);
        assertTrue("tried again after " + delay + " ms", delay >= 900);
    }

    @Test
    public void retryIsSentBackWithTheNextConfiguredLevel() throws Exception {
        send("retried", "later", Collections.singletonMap("message_id", "r1"));
        List<Long> deliveries = new CopyOnWriteArrayList<>();
        MqsConsumer consumer = consumer("retried", message -> {
            deliveries.add(System.currentTimeMillis());
            return deliveries.size() == 1 ? ConsumeStatus.RECONSUME_LATER : ConsumeStatus.CONSUME_SUCCESS;
        });
        // level 1 (1 s); without it the broker would wait 10 s for the first retry
        consumer.setDelayTimeArray(new DelayTime[] {DelayTime.MINUTE_1, DelayTime.SECOND_1});
        consumer.start();
        await("the retry", () -> deliveries.size() == 2);
        consumer.shutdown();
        long delay = deliveries.get(1) - deliveries.get(0);
        // Below 8 s shows that the configured level decided the wait, not the broker's 10 s
        // default.
        assertTrue("retried after " + delay + " ms", delay >= 900 && delay < 8000);
    }

    @Test
    public void delayLevelsStepToTheNextConfiguredLevel() {
        MqsConsumer consumer = new MqsConsumer();
        // Without a configured array the level is 0.
        assertEquals(0, consumer.convertDelayTimeLevel(1));
        // Setting the array sorts it and drops duplicates, as the next assertion expects.
        consumer.setDelayTimeArray(new DelayTime[] {DelayTime.MINUTE_5, DelayTime.SECOND_10, DelayTime.MINUTE_1,
            DelayTime.SECOND_10});
        assertArrayEquals(new DelayTime[] {DelayTime.SECOND_10, DelayTime.MINUTE_1, DelayTime.MINUTE_5},
            consumer.getDelayTimeArray());
        // Reconsume counts 0 and 1 map to the same level; high counts such as 9 and 18 get -1.
        assertEquals(3, consumer.convertDelayTimeLevel(0));
        assertEquals(3, consumer.convertDelayTimeLevel(1));
        assertEquals(5, consumer.convertDelayTimeLevel(4));
        assertEquals(-1, consumer.convertDelayTimeLevel(9));
        assertEquals(-1, consumer.convertDelayTimeLevel(18));
    }
}
