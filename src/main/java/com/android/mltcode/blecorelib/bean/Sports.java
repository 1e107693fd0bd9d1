/*
 * Holds one Sports record as a date and timestamps, a SportsMode and four activity counts, each
 * field with a plain getter and setter.
 */
package com.android.mltcode.blecorelib.bean;

import com.android.mltcode.blecorelib.mode.SportsMode;

public class Sports {

    private String date;
    private int timestamps;
    /**
     * mode stays null until set; the counts start at 0 and take any int, with no check that they
     * agree with each other.
     */
    private SportsMode mode;
    private int sportsTime;
    private int step;
    private int distance;
    private int calorie;

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public int getTimestamps() { return timestamps; }
    public void setTimestamps(int timestamps) { this.timestamps = timestamps; }
    public SportsMode getMode() { return mode; }
    public void setMode(SportsMode mode) { this.mode = mode; }
    public int getSportsTime() { return sportsTime; }
    public void setSportsTime(int sportsTime) { this.sportsTime = sportsTime; }
    public int getStep() { return step; }
    public void setStep(int step) { this.step = step; }
    public int getDistance() { return distance; }
    public void setDistance(int distance) { this.distance = distance; }
    public int getCalorie() { return calorie; }
    public void setCalorie(int calorie) { this.calorie = calorie; }
}
