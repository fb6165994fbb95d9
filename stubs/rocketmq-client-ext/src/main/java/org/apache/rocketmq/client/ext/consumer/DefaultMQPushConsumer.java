/*
 * Stand-in, not the real library: replacement of the RocketMQ client fork, handing on to the served
 * rocketmq-client.
 */
package org.apache.rocketmq.client.ext.consumer;

import org.apache.rocketmq.client.ext.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.ext.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.ext.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.ext.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.ext.exception.MQClientException;

/**
 * The fork's push consumer: the rocketmq-client one, taking the fork's listener types and throwing
 * the fork's exception.
 */
public class DefaultMQPushConsumer extends org.apache.rocketmq.client.consumer.DefaultMQPushConsumer {

    public DefaultMQPushConsumer(String consumerGroup) {
        super(consumerGroup);
    }

    @Override
    public void subscribe(String topic, String subExpression) throws MQClientException {
        try {
            super.subscribe(topic, subExpression);
        } catch (org.apache.rocketmq.client.exception.MQClientException e) {
            throw new MQClientException(e);
        }
    }

    @Override
    public void start() throws MQClientException {
        try {
            super.start();
        } catch (org.apache.rocketmq.client.exception.MQClientException e) {
            throw new MQClientException(e);
        }
    }

    public void registerMessageListener(MessageListenerConcurrently listener) {
        super.registerMessageListener((org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently)
            (msgs, context) -> org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus.valueOf(
                listener.consumeMessage(msgs, new ConsumeConcurrentlyContext(context)).name()));
    }

    public void registerMessageListener(MessageListenerOrderly listener) {
        super.registerMessageListener((org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly)
            (msgs, context) -> org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus.valueOf(
                listener.consumeMessage(msgs, new ConsumeOrderlyContext(context)).name()));
    }
}
