/*
 * Names the two ways a consumer may receive messages: clustering or broadcasting.
 */
package com.huawei.it.eip.ump.client.consumer;

public enum MessageModel {
    CLUSTERING,
    BROADCASTING
}
