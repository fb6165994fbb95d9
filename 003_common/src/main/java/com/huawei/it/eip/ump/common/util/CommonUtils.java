package com.huawei.it.eip.ump.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Common helpers for maps and message bodies.
 */
public class CommonUtils {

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
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("truncated or invalid compressed data");
                }
                out.write(buffer, 0, count);
            }
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
