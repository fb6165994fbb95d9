package com.huawei.it.eip.ump.common.message;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * UMP message handed to the user's listener: body, tags, ids, timestamps and user properties.
 */
@Getter
@Setter
public class Message {

    private String messageId;

    private String businessId;

    private String tags;

    private long bornTimestamp;

    private long storeTimestamp;

    private byte[] body;

    /**
     * Starts empty; setProperty and clearProperty change whichever map the setter last put here.
     */
    private Map<String, String> properties = new HashMap<String, String>();

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public void clearProperty(String name) {
        properties.remove(name);
    }
}
