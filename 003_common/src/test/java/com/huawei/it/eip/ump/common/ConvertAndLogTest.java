/*
 * Unit tests for ConvertUtils and LogUtils that need no broker. RocketMQ MessageExt objects built
 * in memory are converted to the client's Message, with flagged bodies inflated and system
 * properties dropped. Log records are built as sys_topic_log messages, and their JSON bodies are
 * parsed back into MessageLogBo to check each field.
 */
package com.huawei.it.eip.ump.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.huawei.it.eip.ump.common.log.LogOperateType;
import com.huawei.it.eip.ump.common.log.MessageLogBo;
import com.huawei.it.eip.ump.common.message.Message;
import com.huawei.it.eip.ump.common.message.UmpRequestHeader;
import com.huawei.it.eip.ump.common.util.ConvertUtils;
import com.huawei.it.eip.ump.common.util.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

import org.apache.rocketmq.common.message.MessageExt;
import org.junit.Test;

public class ConvertAndLogTest {

    /**
     * Builds a source message with topic T, tag TagA, ids m-1 and b-1, one user property, a
     * reconsume count and timestamps 11 and 22. It adds ump_message_flag only when flag is not
     * null.
     */
    private static MessageExt mqMessage(byte[] body, String flag) {
        MessageExt ext = new MessageExt();
        ext.setTopic("T");
        ext.setTags("TagA");
        ext.setBody(body);
        ext.putUserProperty("message_id", "m-1");
        ext.putUserProperty("business_id", "b-1");
        ext.putUserProperty("color", "red");
        // MessageAccessor writes RECONSUME_TIME directly as a property, beside the user
        // properties.
        org.apache.rocketmq.common.message.MessageAccessor.putProperty(ext, "RECONSUME_TIME", "1");
        if (flag != null) {
            ext.putUserProperty("ump_message_flag", flag);
        }
        ext.setBornTimestamp(11L);
        ext.setStoreTimestamp(22L);
        return ext;
    }

    /**
     * One deflate call into a buffer of the input length plus 64 bytes; this assumes the short
     * test inputs compress into that space.
     */
    static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        byte[] buffer = new byte[data.length + 64];
        int length = deflater.deflate(buffer);
        return Arrays.copyOf(buffer, length);
    }

    @Test
    public void mqMessageBecomesUmpMessage() throws Exception {
        byte[] text = "hello compressed world".getBytes(StandardCharsets.UTF_8);
        MessageExt compressed = mqMessage(deflate(text), "2");
        MessageExt plain = mqMessage("plain".getBytes(StandardCharsets.UTF_8), null);

        // The output keeps the input order: the compressed message first, the plain one second.
        List<Message> messages = ConvertUtils.convertMessageList(Arrays.asList(compressed, plain));

        Message message = messages.get(0);
        assertArrayEquals(text, message.getBody());
        assertEquals("m-1", message.getMessageId());
        assertEquals("b-1", message.getBusinessId());
        assertEquals("TagA", message.getTags());
        assertEquals(11L, message.getBornTimestamp());
        assertEquals(22L, message.getStoreTimestamp());
        assertEquals("red", message.getProperties().get("color"));
        // System properties such as TAGS and RECONSUME_TIME do not reach the converted message.
        assertFalse(message.getProperties().containsKey("TAGS"));
        assertFalse(message.getProperties().containsKey("RECONSUME_TIME"));
        // the source message keeps its own properties
        assertEquals("TagA", compressed.getProperties().get("TAGS"));
        assertEquals("1", compressed.getProperties().get("RECONSUME_TIME"));
        assertArrayEquals("plain".getBytes(StandardCharsets.UTF_8), messages.get(1).getBody());
    }

    @Test
    public void flagWithoutCompressedBitKeepsBodyAndBadBodyFails() throws Exception {
        byte[] body = "x".getBytes(StandardCharsets.UTF_8);
        // Flag 1 lacks the compressed bit, so the body passes through unchanged.
        assertArrayEquals(body, ConvertUtils.convertMqMessageToUmpMessage(mqMessage(body, "1")).getBody());
        // A deflated empty body inflates to an empty array.
        assertArrayEquals(new byte[0], ConvertUtils.convertMqMessageToUmpMessage(mqMessage(deflate(new byte[0]), "2")).getBody());
        byte[] deflated = deflate("a longer body that is cut short".getBytes(StandardCharsets.UTF_8));
        // Two bodies flagged 3: x is not deflate data at all, and the second loses its last 6
        // bytes, which cuts off the 4-byte Adler-32 trailer. Both must throw UmpException.
        for (byte[] bad : Arrays.asList(body, Arrays.copyOf(deflated, deflated.length - 6))) {
            try {
                ConvertUtils.convertMqMessageToUmpMessage(mqMessage(bad, "3"));
                // Thrown as AssertionError so the UmpException catch below does not hide it.
                throw new AssertionError("a body flagged compressed that is not whole deflate data must fail");
            } catch (com.huawei.it.eip.ump.common.exception.UmpException expected) {
                // expected
            }
        }
    }

    @Test
    public void logRecordsGoToSysTopicLogAsJson() {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("app_id", "app");
        properties.put("message_id", "m-1");
        properties.put("TAGS", "TagA");
        Date received = new Date(0);
        // The 5 is the message size and the date is the receive time; both are echoed in the
        // record.
        org.apache.rocketmq.common.message.Message log = LogUtils.toLogMessage(properties, "mq-1", "T",
            LogOperateType.RECEIVE_SUCCESS, "ns:9876", 5, received);
        assertEquals("sys_topic_log", log.getTopic());
        MessageLogBo bo = JSON.parseObject(new String(log.getBody(), StandardCharsets.UTF_8), MessageLogBo.class);
        assertEquals("app", bo.getAppId());
        assertEquals("m-1", bo.getMessageId());
        assertEquals("TagA", bo.getTags());
        assertEquals("mq-1", bo.getMqMessageId());
        assertEquals("T", bo.getTopicName());
        assertEquals(LogOperateType.RECEIVE_SUCCESS, bo.getLogOperateType());
        assertEquals(Integer.valueOf(5), bo.getMessageSize());
        // Epoch zero formatted in the local time zone gives either date, so both are accepted.
        assertTrue(bo.getReceiveTime().startsWith("1970-01-01") || bo.getReceiveTime().startsWith("1969-12-31"));

        // A MessageExt with no body logs size 0 and an empty connector address.
        MessageLogBo fromExt = LogUtils.toLogBo(mqMessage(null, null));
        assertEquals(Integer.valueOf(0), fromExt.getMessageSize());
        assertEquals("", fromExt.getConnectorIp());
        assertTrue(fromExt.isMessageFlag());
    }

    @Test
    public void headerRecordsCarryTheHeaderFieldsAndChannel() {
        UmpRequestHeader header = new UmpRequestHeader();
        header.setTopic("T");
        header.setAppId("app");
        header.setClientIp("127.0.0.1");
        header.setTags("TagA");
        header.setMessageGroupId("g");
        // The REST variant sets channel RestAPI and takes its last argument as the mq message id;
        // send records leave the receive time null.
        org.apache.rocketmq.common.message.Message log = LogUtils.toRestApiChannelLogMessage(header,
            LogOperateType.SEND_SUCCESS, "c", true, false, "dc", "zone", 3, "INT", "rest-1");
        MessageLogBo bo = JSON.parseObject(new String(log.getBody(), StandardCharsets.UTF_8), MessageLogBo.class);
        assertEquals("RestAPI", bo.getChannel());
        assertEquals("rest-1", bo.getMqMessageId());
        assertEquals("app", bo.getAppId());
        assertEquals("127.0.0.1", bo.getClientIp());
        assertEquals("g", bo.getMessageGroupId());
        assertTrue(bo.isAuthFlag());
        assertNull(bo.getReceiveTime());

        // The plain header variant sets neither channel nor mq message id.
        MessageLogBo plain = JSON.parseObject(new String(LogUtils.toLogMessage(header, LogOperateType.SEND_SUCCESS,
            "c", true, false, "dc", "zone", 3, "INT").getBody(), StandardCharsets.UTF_8), MessageLogBo.class);
        assertNull(plain.getChannel());
        assertNull(plain.getMqMessageId());
    }
}
