package com.huawei.it.eip.ump.client.config;

import com.huawei.it.eip.ump.client.AbstractClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps a RocketMQ client id to the UMP client that wraps it.
 */
public class ClientConfigMap {
    private static final Map<String, AbstractClient> CLIENTS = new ConcurrentHashMap<String, AbstractClient>();

    public static void put(String clientId, AbstractClient client) {
        CLIENTS.put(clientId, client);
    }
}
