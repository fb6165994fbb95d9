/*
 * Stand-in, not the real library: replacement of the RocketMQ client fork, handing on to the served
 * rocketmq-client.
 */
package org.apache.rocketmq.client.ext.consumer.listener;

public enum ConsumeConcurrentlyStatus {
    CONSUME_SUCCESS,
    RECONSUME_LATER
}
