package com.huawei.it.eip.ump.client.listener;

import com.huawei.it.eip.ump.client.consumer.ConsumeStatus;
import com.huawei.it.eip.ump.common.message.Message;

/**
 * The user's listener: consumes one UMP message.
 */
public interface MessageListener {

    /**
     * The returned status decides whether the message counts as consumed or comes again later.
     */
    ConsumeStatus consume(Message message);
}
