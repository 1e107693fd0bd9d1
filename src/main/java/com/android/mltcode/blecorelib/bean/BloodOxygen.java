/*
 * Holds one blood-oxygen sample as a date string, an int timestamps and an int value, set and read
 * through plain accessors with no checks.
 */
package com.android.mltcode.blecorelib.bean;

public class BloodOxygen {

    private String date;
    private int timestamps;
    private int value;

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public int getTimestamps() { return timestamps; }
    public void setTimestamps(int timestamps) { this.timestamps = timestamps; }
    public int getValue() { return value; }
    public void setValue(int value) { this.value = value; }
}
