/*
 * Bridges RocketMQ's concurrent consumption to the UMP consumer by handling the first message of
 * each batch. The message is converted through MqsConsumer, pre-processed and passed to the user
 * listener, and the resulting ConsumeStatus is mapped to a RocketMQ status. An exception or a
 * RECONSUME_LATER result becomes a RocketMQ retry, with a delay level taken from the consumer's
 * delay table when one is set. The finally block sends a success or error log record.
 */
package com.huawei.it.eip.ump.client.consumer.listener;

import com.huawei.it.eip.ump.client.consumer.ConsumeStatus;
import com.huawei.it.eip.ump.client.consumer.MqsConsumer;
import com.huawei.it.eip.ump.common.log.LogOperateType;
import com.huawei.it.eip.ump.common.message.Message;

import java.util.List;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQSMessageListenerConcurrently implements MessageListenerConcurrently {

	protected static final Logger logger = LoggerFactory.getLogger(MQSMessageListenerConcurrently.class);

	private MqsConsumer mqsConsumer;


	public MQSMessageListenerConcurrently(MqsConsumer mqsConsumer) {
		this.mqsConsumer = mqsConsumer;
	}


	@Override
	public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
		
		// Only the first element is handled; an empty list throws here, before the try block.
		MessageExt messageExt = msgs.get(0);
		// Starts as a failure, so an exception raised before the listener returns still ends as a
		// retry.
		ConsumeStatus consumeStatus = ConsumeStatus.RECONSUME_LATER;
		ConsumeConcurrentlyStatus consumeConcurrentlyStatus = ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
		LogOperateType logOperateType = LogOperateType.RECEIVE_SUCCESS;

		try {
			
			Message message = mqsConsumer.toUmpMessage(messageExt);
			mqsConsumer.processMessageBeforeConsume(message);
			consumeStatus = mqsConsumer.getMessageListener().consume(message);
			
		}catch (Exception e){
			consumeStatus = ConsumeStatus.RECONSUME_LATER;
			logger.error(e.getMessage(), e);
		}finally{
			if(ConsumeStatus.RECONSUME_LATER == consumeStatus){
				logOperateType = LogOperateType.RECEIVE_ERROR;
				consumeConcurrentlyStatus = ConsumeConcurrentlyStatus.RECONSUME_LATER;
				// Without a delay table the context keeps its default delay level.
				if(mqsConsumer.getDelayTimeArray() != null && mqsConsumer.getDelayTimeArray().length > 0){
					// MqsConsumer derives the next retry level from the message's current delay
					// level.
					context.setDelayLevelWhenNextConsume(mqsConsumer.convertDelayTimeLevel(messageExt.getDelayTimeLevel()));
				}
			}

			mqsConsumer.sendLogMessage(messageExt, logOperateType);
		}
		
		return consumeConcurrentlyStatus;
	}

	

}
