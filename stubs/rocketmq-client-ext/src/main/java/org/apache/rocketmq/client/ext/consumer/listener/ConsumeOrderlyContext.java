/*
 * Stand-in, not the real library: replacement of the RocketMQ client fork, handing on to the served
 * rocketmq-client.
 */
package org.apache.rocketmq.client.ext.consumer.listener;

/**
 * Context of an orderly delivery; what the listener sets goes to the client's own context.
 */
public class ConsumeOrderlyContext {
    private final org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext context;

    public ConsumeOrderlyContext(org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext context) {
        this.context = context;
    }

    public void setSuspendCurrentQueueTimeMillis(long suspendCurrentQueueTimeMillis) {
        context.setSuspendCurrentQueueTimeMillis(suspendCurrentQueueTimeMillis);
    }
}
