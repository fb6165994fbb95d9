package com.huawei.it.eip.ump.client.consumer;

public enum ConsumeStatus {
    CONSUME_SUCCESS,
    RECONSUME_LATER
}
