/*
 * Formats a date with any SimpleDateFormat pattern, using a fresh formatter on each call.
 */
package com.huawei.it.eip.ump.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting.
 */
public class DateUtil {

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
