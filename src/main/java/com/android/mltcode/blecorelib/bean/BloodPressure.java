/*
 * Holds one blood-pressure sample as a date string, an int timestamps and separate low and high
 * ints; nothing checks that low stays below high.
 */
package com.android.mltcode.blecorelib.bean;

public class BloodPressure {

    private String date;
    private int timestamps;
    private int low;
    private int high;

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public int getTimestamps() { return timestamps; }
    public void setTimestamps(int timestamps) { this.timestamps = timestamps; }
    public int getLow() { return low; }
    public void setLow(int low) { this.low = low; }
    public int getHigh() { return high; }
    public void setHigh(int high) { this.high = high; }
}
