/*
 * Stand-in, not the real library: replacement of the RocketMQ client fork, handing on to the served
 * rocketmq-client.
 */
package org.apache.rocketmq.client.ext.consumer.listener;

public enum ConsumeOrderlyStatus {
    SUCCESS,
    SUSPEND_CURRENT_QUEUE_A_MOMENT
}
