/*
 * Adapts RocketMQ ordered consumption to the UMP consumer. Retry limits, suspend time and the user
 * listener are read once at construction. A failure suspends the whole queue instead of scheduling
 * a single message for retry. Once a message reaches the reconsume limit, a
 * MaxReconsumeTimesMessageListener can decide its final status, which lets the queue move on.
 */
package com.huawei.it.eip.ump.client.consumer.listener;

import com.huawei.it.eip.ump.client.consumer.ConsumeStatus;
import com.huawei.it.eip.ump.client.consumer.DelayTime;
import com.huawei.it.eip.ump.client.consumer.MqsConsumer;
import com.huawei.it.eip.ump.client.listener.MessageListener;
import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.log.LogOperateType;
import com.huawei.it.eip.ump.common.message.Message;

import java.util.List;

import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQSMessageListenerOrderly implements MessageListenerOrderly {

	protected static final Logger logger = LoggerFactory.getLogger(MQSMessageListenerOrderly.class);

	private MqsConsumer mqsConsumer;
	private int maxReconsumeTimes;
	private int failDelayMillis;
	private MessageListener msgListener;
	/**
	 * Set once in init, so each message avoids an instanceof check.
	 */
	private boolean hasMaxReconsumeTimesListener;
	
	public MQSMessageListenerOrderly(MqsConsumer mqsConsumer) {
		this.mqsConsumer = mqsConsumer;
		// Values are cached here, so later changes to mqsConsumer settings are not seen by this
		// listener.
		this.init();
	}


	private void init(){
		
		maxReconsumeTimes = mqsConsumer.getMaxReconsumeTimes();
		failDelayMillis = mqsConsumer.getFailSuspendCurrentQueueTimeMillis();
		msgListener = mqsConsumer.getMessageListener();

		if(msgListener instanceof MaxReconsumeTimesMessageListener){
			hasMaxReconsumeTimesListener = true;
		}
	}
	
	@Override
	public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs, ConsumeOrderlyContext context) {
		
		MessageExt messageExt = msgs.get(0);
		ConsumeStatus consumeStatus = ConsumeStatus.RECONSUME_LATER;
		ConsumeOrderlyStatus consumeOrderlyStatus = ConsumeOrderlyStatus.SUCCESS;
		LogOperateType logOperateType = LogOperateType.RECEIVE_SUCCESS;
		Message message = null;

		try {
			

			message = mqsConsumer.toUmpMessage(messageExt);
			mqsConsumer.processMessageBeforeConsume(message);
			consumeStatus = msgListener.consume(message);
			// Throwing here routes a listener-reported failure through the retry-limit checks
			// below.
			if(ConsumeStatus.RECONSUME_LATER == consumeStatus){
				throw new Exception("consume exception");
			}
			
		}catch (UmpException e){
			// This catch skips the limit check, so the queue is suspended again whatever the
			// reconsume count.
			logger.error(e.getMessage(), e);
		}catch (Exception e){
			// A limit of zero or less means unlimited retries. With a limit of 3, reconsume count
			// 2 retries, and count 3 takes the limit branches.
			if(maxReconsumeTimes <= 0 || (messageExt.getReconsumeTimes()<maxReconsumeTimes)){
				logger.error(e.getMessage(), e);
			}else if(hasMaxReconsumeTimesListener){
				// The returned status replaces RECONSUME_LATER. The message is null if
				// toUmpMessage threw.
				consumeStatus = ((MaxReconsumeTimesMessageListener)msgListener).reachMaxReconsumeTimes(message);
			}else{
				// With no handler the status stays RECONSUME_LATER, so the queue is still
				// suspended.
				logger.error("reach max retry times {},msgid is {},exception {}", maxReconsumeTimes, messageExt.getMsgId(), e.getMessage());
			}
		}finally{
			if(ConsumeStatus.RECONSUME_LATER == consumeStatus){
				logOperateType = LogOperateType.RECEIVE_ERROR;
				consumeOrderlyStatus = ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
				if(mqsConsumer.getDelayTimeArray() != null && mqsConsumer.getDelayTimeArray().length > 0){
					int level = mqsConsumer.convertDelayTimeLevel(messageExt.getDelayTimeLevel());
					// Level 1 maps to the first DelayTime entry's millis. A non-positive level is
					// passed through as the suspend time.
					context.setSuspendCurrentQueueTimeMillis(level > 0 ? DelayTime.values()[level - 1].millis() : level);
				}else{
					// Without a delay table, the fixed suspend time from the consumer applies.
					context.setSuspendCurrentQueueTimeMillis(failDelayMillis);
				}
			}
			
			mqsConsumer.sendLogMessage(messageExt, logOperateType);
		}
		
		return consumeOrderlyStatus;
	}

}
