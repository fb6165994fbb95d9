package com.huawei.it.eip.ump.client.consumer.listener;

import com.huawei.it.eip.ump.client.consumer.ConsumeStatus;
import com.huawei.it.eip.ump.client.listener.MessageListener;
import com.huawei.it.eip.ump.common.message.Message;

/**
 * 接口描述: 消息达到最大重试次数时交由用户处理的监听器
 */
public interface MaxReconsumeTimesMessageListener extends MessageListener {

	/**
	 * 
	 * 函数名称: reachMaxReconsumeTimes
	 * 功能描述: 消息达到最大重试次数时,用户自行处理,如消息入库等
	 * 输入参数: message 消息内容
	 * 输出参数: ConsumeStatus
	 */
	public ConsumeStatus reachMaxReconsumeTimes(Message message);
}
