/*
 * Gives the default time zone's current UTC offset, DST included, truncated to whole hours, so
 * +5:30 gives 5.
 */
package com.android.mltcode.blecorelib.utils;

import java.util.TimeZone;

public class ContextUtil {

    /**
     * 手机当前时区（整小时）
     */
    public static int getTimeZoneHour() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);
    }
}
