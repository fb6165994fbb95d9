/*
 * Keeps each queue's consume offset in a concurrent in-memory map that the consumer updates while
 * it works. persist and persistAll copy those values into a RemoteBrokerOffsetStore and flush it;
 * that store is created lazily from the consumer's client instance on first use, so persisting or
 * sending to the broker needs a started consumer. Removing a queue drops only its in-memory entry.
 */
package com.huawei.it.eip.ump.client.consumer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.store.OffsetStore;
import org.apache.rocketmq.client.consumer.store.ReadOffsetType;
import org.apache.rocketmq.client.consumer.store.RemoteBrokerOffsetStore;
import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.MixAll;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.remoting.exception.RemotingException;

/**
 * Offset store that records the consume progress in memory and persists it to the broker, but reads
 * only its own memory: a queue it holds no offset for reads -1, so every start begins again from
 * the consumer's consumeFromWhere and consumeTimestamp.
 */
public class MqsOffsetStore implements OffsetStore {
    private final DefaultMQPushConsumer consumer;
    private final String group;
    private final ConcurrentMap<MessageQueue, AtomicLong> offsetTable = new ConcurrentHashMap<MessageQueue, AtomicLong>();
    private volatile RemoteBrokerOffsetStore brokerStore;

    public MqsOffsetStore(DefaultMQPushConsumer consumer, String group) {
        this.consumer = consumer;
        this.group = group;
    }

    /**
     * Nothing to load: offsets come only from this run's updates, so the table starts empty.
     */
    @Override
    public void load() {
    }

    @Override
    public void updateOffset(MessageQueue mq, long offset, boolean increaseOnly) {
        // putIfAbsent installs the first offset as given, whatever increaseOnly says. After that,
        // updates with increaseOnly only move forward: stored 10 and new 7 keeps 10, while without
        // increaseOnly 7 replaces 10.
        AtomicLong old = offsetTable.putIfAbsent(mq, new AtomicLong(offset));
        if (old != null) {
            if (increaseOnly) {
                MixAll.compareAndIncreaseOnly(old, offset);
            } else {
                old.set(offset);
            }
        }
    }

    @Override
    public long readOffset(MessageQueue mq, ReadOffsetType type) {
        // The read type is ignored, so even a read from store never asks the broker.
        AtomicLong offset = offsetTable.get(mq);
        return offset == null ? -1 : offset.get();
    }

    @Override
    public void persistAll(Set<MessageQueue> mqs) {
        for (MessageQueue mq : mqs) {
            persist(mq);
        }
    }

    @Override
    public void persist(MessageQueue mq) {
        AtomicLong offset = offsetTable.get(mq);
        if (offset != null) {
            // Copied with increaseOnly false so the broker store holds exactly the in-memory
            // value, even when it is lower; queues without an in-memory offset are skipped.
            brokerStore().updateOffset(mq, offset.get(), false);
            brokerStore().persist(mq);
        }
    }

    @Override
    public void removeOffset(MessageQueue mq) {
        offsetTable.remove(mq);
    }

    @Override
    public Map<MessageQueue, Long> cloneOffsetTable(String topic) {
        Map<MessageQueue, Long> clone = new HashMap<MessageQueue, Long>();
        for (Map.Entry<MessageQueue, AtomicLong> entry : offsetTable.entrySet()) {
            if (topic == null || topic.equals(entry.getKey().getTopic())) {
                clone.put(entry.getKey(), entry.getValue().get());
            }
        }
        return clone;
    }

    @Override
    public void updateConsumeOffsetToBroker(MessageQueue mq, long offset, boolean isOneway)
        throws RemotingException, MQBrokerException, InterruptedException, MQClientException {
        // Goes straight to the broker without touching the in-memory table.
        brokerStore().updateConsumeOffsetToBroker(mq, offset, isOneway);
    }

    /** The broker side, through the consumer's client instance, which exists once it has started. */
    private RemoteBrokerOffsetStore brokerStore() {
        if (brokerStore == null) {
            brokerStore = new RemoteBrokerOffsetStore(consumer.getDefaultMQPushConsumerImpl().getmQClientFactory(), group);
        }
        return brokerStore;
    }
}
