/*
 * Stand-in, not the real library: replacement of the RocketMQ client fork, handing on to the served
 * rocketmq-client.
 */
package org.apache.rocketmq.client.ext.consumer.listener;

import java.util.List;

import org.apache.rocketmq.common.message.MessageExt;

public interface MessageListenerConcurrently {
    ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context);
}
