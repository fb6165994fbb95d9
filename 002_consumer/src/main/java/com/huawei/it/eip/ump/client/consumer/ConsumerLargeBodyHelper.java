package com.huawei.it.eip.ump.client.consumer;

import com.huawei.it.eip.ump.client.http.HttpFsClient;
import com.huawei.it.eip.ump.common.constant.UmpConstants;
import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.message.Message;
import com.huawei.it.eip.ump.common.util.CommonUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a large body: such a message carries as its body the address where the body is stored.
 */
public class ConsumerLargeBodyHelper {
    private final HttpFsClient httpFsClient;

    public ConsumerLargeBodyHelper(HttpFsClient httpFsClient) {
        this.httpFsClient = httpFsClient;
    }

    /**
     * The stored body, inflated when UmpLargeBodyCompressed is true; a message without
     * UmpLargeBodySize keeps its body.
     */
    public byte[] fetchBody(Message message) throws UmpException {
        if (CommonUtils.isEmpty(message.getProperties().get(UmpConstants.UMP_LARGE_BODY_SIZE))) {
            return message.getBody();
        }
        try {
            byte[] body = httpFsClient.download(new String(message.getBody(), StandardCharsets.UTF_8).trim());
            if (UmpConstants.TRUE.equals(message.getProperties().get(UmpConstants.UMP_LARGE_BODY_COMPRESSED))) {
                body = CommonUtils.uncompress(body);
            }
            return body;
        } catch (IOException e) {
            throw new UmpException("Failed to fetch large body.", e);
        }
    }
}
