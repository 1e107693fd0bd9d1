/*
 * Holds one Sleep segment: its date string, a SleepMode, and start and end timestamps as ints.
 * SleepBean groups several of these in its list, and nothing checks that the end follows the
 * start.
 */
package com.android.mltcode.blecorelib.bean;

import com.android.mltcode.blecorelib.mode.SleepMode;

public class Sleep {

    private String date;
    private SleepMode mode;
    private int startTimestamps;
    private int endTimestamps;

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public SleepMode getMode() { return mode; }
    public void setMode(SleepMode mode) { this.mode = mode; }
    public int getStartTimestamps() { return startTimestamps; }
    public void setStartTimestamps(int startTimestamps) { this.startTimestamps = startTimestamps; }
    public int getEndTimestamps() { return endTimestamps; }
    public void setEndTimestamps(int endTimestamps) { this.endTimestamps = endTimestamps; }
}
