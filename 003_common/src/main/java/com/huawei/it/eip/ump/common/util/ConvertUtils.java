/*
 * Converts RocketMQ MessageExt records into ump Message objects, singly or as a list. Properties
 * go through CommonUtils.mapCoppy and lose a fixed set of system keys, then supply the message and
 * business ids. Tags and timestamps are copied across, and the body is uncompressed when the ump
 * flag has the compressed bit.
 */
package com.huawei.it.eip.ump.common.util;

import com.huawei.it.eip.ump.common.constant.UmpConstants;
import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.message.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.rocketmq.common.message.MessageExt;

public class ConvertUtils {
	/**
	 * 
	 * 将mq的MessageExt转换为ump的Message
	 * @param messageExt
	 * @return 
	 * @throws UmpException
	 * 
	 */
	public static Message convertMqMessageToUmpMessage(MessageExt messageExt) throws UmpException {
		Message message = new Message();
		Map<String, String> map = cleanSysTag(CommonUtils.mapCoppy(messageExt.getProperties()));
		message.setProperties(map);
		message.setMessageId(map.get("message_id"));
		message.setBusinessId(map.get("business_id"));
		message.setTags(messageExt.getTags());
		message.setBornTimestamp(messageExt.getBornTimestamp());
		message.setStoreTimestamp(messageExt.getStoreTimestamp());
		String umpMessageFlag = map.get("ump_message_flag");
		// A missing flag counts as 0 and leaves the body as it is. A non-numeric flag makes
		// parseInt throw outside the try, so that error is not wrapped in UmpException.
		int umpSysFlag = umpMessageFlag == null ? 0 : Integer.parseInt(umpMessageFlag);
		try {
			byte body[] = messageExt.getBody();
			if (body != null) {
				// 判断是否压缩，并处理
				if ((umpSysFlag & UmpConstants.MsgCompressedFlag) == UmpConstants.MsgCompressedFlag) {
					body = CommonUtils.uncompress(body);
				}
			}
			message.setBody(body);
		} catch (Exception e) {
			throw new UmpException(e);
		}
		return message;
	}
	
	// 剔除系统标签
	private static Map<String, String> cleanSysTag(Map<String, String> properties) {
		// Each listed key is removed in place from the given map, and that same map is returned.
		String[] sysTags = { "KEYS", "TAGS", "WAIT", "DELAY", "RETRY_TOPIC", "REAL_TOPIC", "REAL_QID", "TRAN_MSG",
				"PGROUP", "MIN_OFFSET", "MAX_OFFSET", "BUYER_ID", "ORIGIN_MESSAGE_ID", "TRANSFER_FLAG",
				"CORRECTION_FLAG", "MQ2_FLAG", "RECONSUME_TIME" };
		for (String sysTag : sysTags) {
			properties.remove(sysTag);
		}
		return properties;
	}
	
	/**
	 * 
	 * 将mq的MessageExt列表转换为ump的Message列表
	 * @param messageExtList
	 * @return 
	 * @throws UmpException
	 * 
	 */
	public static List<Message> convertMessageList(List<MessageExt> messageExtList) throws UmpException{
		List<Message> msgList = new ArrayList<Message>();
		// One failing message stops the whole list with its UmpException.
		for(MessageExt msgExt : messageExtList){
			msgList.add(convertMqMessageToUmpMessage(msgExt));
		}
		return msgList;
	}
}
