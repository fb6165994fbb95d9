/*
 * Downloads a file over HTTP with the configured app id and token as request headers, and returns
 * the whole body in memory as a byte array.
 */
package com.huawei.it.eip.ump.client.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client of the file service holding large message bodies; sends the app id and token with each
 * request.
 */
public class HttpFsClient {
    /**
     * Applied both to connecting and to each read, so a stalled transfer fails after 30 seconds.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private String appId;

    private String token;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("appId", appId);
            connection.setRequestProperty("token", token);
            // Any final status other than 200 fails with an IOException naming the URL and the
            // status.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("download " + url + " failed: HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toByteArray();
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            connection.disconnect();
        }
    }
}
