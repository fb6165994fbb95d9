/*
 * Stand-in, not the real library: replacement of the RocketMQ client fork, handing on to the served
 * rocketmq-client.
 */
package org.apache.rocketmq.client.ext.exception;

/**
 * The fork's client exception: a rocketmq-client MQClientException, so throws clauses of either hold.
 */
public class MQClientException extends org.apache.rocketmq.client.exception.MQClientException {
    private static final long serialVersionUID = 1L;

    public MQClientException(org.apache.rocketmq.client.exception.MQClientException cause) {
        super(cause.getErrorMessage(), cause);
        setResponseCode(cause.getResponseCode());
    }
}
