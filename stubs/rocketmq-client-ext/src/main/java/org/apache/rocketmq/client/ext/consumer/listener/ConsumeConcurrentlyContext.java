/*
 * Stand-in, not the real library: replacement of the RocketMQ client fork, handing on to the served
 * rocketmq-client.
 */
package org.apache.rocketmq.client.ext.consumer.listener;

/**
 * Context of a concurrent delivery; what the listener sets goes to the client's own context.
 */
public class ConsumeConcurrentlyContext {
    private final org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext context;

    public ConsumeConcurrentlyContext(org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext context) {
        this.context = context;
    }

    /** -1 sends the message to the dead-letter queue, 0 leaves the level to the broker. */
    public void setDelayLevelWhenNextConsume(int delayLevelWhenNextConsume) {
        context.setDelayLevelWhenNextConsume(delayLevelWhenNextConsume);
    }
}
