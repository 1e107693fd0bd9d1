/*
 * Immutable sleep point whose getTimeMillis turns the date and minute count into epoch
 * milliseconds.
 */
package com.android.mltcode.blecorelib.bean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 手环上报的一个睡眠状态点：日期 + 当天分钟数
 */
public class SleepRealData {

    private final String date;
    private final int timestamps;
    private final int state;

    public SleepRealData(String date, int timestamps, int state) {
        this.date = date;
        this.timestamps = timestamps;
        this.state = state;
    }

    public String getDate() { return date; }
    public int getTimestamps() { return timestamps; }
    public int getState() { return state; }

    public long getTimeMillis() {
        try {
            // Parses the date at midnight in the default time zone and adds the minutes, so a
            // timestamps of 90 adds 5,400,000 ms. An unparsable date leaves only that offset.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date).getTime() + timestamps * 60 * 1000L;
        } catch (ParseException e) {
            return timestamps * 60 * 1000L;
        }
    }
}
