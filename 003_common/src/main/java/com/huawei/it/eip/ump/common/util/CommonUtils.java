package com.huawei.it.eip.ump.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Common helpers for maps and message bodies.
 */
public class CommonUtils {

    public static boolean isEmpty(String str) {
        // Whitespace is not empty: " " gives false.
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * A random UUID without dashes.
     */
    public static String generateUuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Formats as yyyyMMddHHmmss, the form a consumer's consume timestamp takes.
     */
    public static String timeMillisToHumanString3(long timeMillis) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe. Uses the JVM's
        // default time zone.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(timeMillis));
    }

    /**
     * Makes an app id usable inside a RocketMQ group name, which allows only [A-Za-z0-9_%|-].
     */
    public static String formatAppId(String appId) {
        // For example "test.app" becomes "test_app"; null gives "".
        return appId == null ? "" : appId.trim().replaceAll("[^A-Za-z0-9_%|-]", "_");
    }

    /**
     * Makes a tag expression usable inside a RocketMQ group name; "*" or no tags give "".
     */
    public static String formatTags(String tags) {
        if (tags == null || tags.trim().isEmpty() || "*".equals(tags.trim())) {
            return "";
        }
        // For example "TagA || TagB" becomes "TagA||TagB".
        return tags.replaceAll("\\s+", "").replaceAll("[^A-Za-z0-9_%|-]", "_");
    }

    /**
     * Copies the map, so changes to the copy leave the caller's map as it was; null gives an empty
     * map.
     */
    public static Map<String, String> mapCoppy(Map<String, String> map) {
        Map<String, String> copy = new HashMap<String, String>();
        if (map != null) {
            copy.putAll(map);
        }
        return copy;
    }

    /**
     * Inflates a zlib-deflated body.
     */
    public static byte[] uncompress(byte[] data) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        // Capacity is only a first guess; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // No output while input or a dictionary is wanted means the stream ended early.
                // Without this check the loop would spin forever.
                if (count == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("truncated or invalid compressed data");
                }
                out.write(buffer, 0, count);
            }
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            // Frees the inflater's native memory on failure too.
            inflater.end();
        }
        return out.toByteArray();
    }
}
