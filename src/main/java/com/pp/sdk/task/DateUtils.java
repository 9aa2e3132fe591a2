/*
 * Checks whether a date falls on the current calendar day.
 */
package com.pp.sdk.task;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /**
     * 是否为当前统计日(今天)
     */
    public static boolean isCurrentStatDay(Date date) {
        // Both dates are compared as yyyyMMdd strings in the default time zone, so 23:59 and 00:01
        // of the next day differ. A new formatter is built on each call because SimpleDateFormat
        // is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        return format.format(date).equals(format.format(new Date()));
    }
}
