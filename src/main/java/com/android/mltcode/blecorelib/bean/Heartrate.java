/*
 * Holds one heart-rate sample: a date string, an int timestamps and the heartrate value, with
 * plain accessors that store any value given.
 */
package com.android.mltcode.blecorelib.bean;

public class Heartrate {

    private String date;
    private int timestamps;
    private int heartrate;

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public int getTimestamps() { return timestamps; }
    public void setTimestamps(int timestamps) { this.timestamps = timestamps; }
    public int getHeartrate() { return heartrate; }
    public void setHeartrate(int heartrate) { this.heartrate = heartrate; }
}
