/*
 * Holds one alarm setting as plain mutable fields: two enum modes plus time, repeat, vibration and
 * text values, each with a getter and a setter that store whatever they are given.
 */
package com.android.mltcode.blecorelib.bean;

import com.android.mltcode.blecorelib.mode.ClockMode;
import com.android.mltcode.blecorelib.mode.SwithMode;

public class Alarm {

    /**
     * The enum fields stay null until set, so getType and getOpened on a fresh Alarm return null.
     */
    private ClockMode type;
    private SwithMode opened;
    private int hour;
    private int munite;
    private int repeat;
    private int vibrationTime;
    private String content;

    public ClockMode getType() { return type; }
    public void setType(ClockMode type) { this.type = type; }
    public SwithMode getOpened() { return opened; }
    public void setOpened(SwithMode opened) { this.opened = opened; }
    public int getHour() { return hour; }
    /**
     * There is no range check; hour and munite keep any int, so validity is up to the caller.
     */
    public void setHour(int hour) { this.hour = hour; }
    public int getMunite() { return munite; }
    public void setMunite(int munite) { this.munite = munite; }
    public int getRepeat() { return repeat; }
    public void setRepeat(int repeat) { this.repeat = repeat; }
    public int getVibrationTime() { return vibrationTime; }
    public void setVibrationTime(int vibrationTime) { this.vibrationTime = vibrationTime; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
}
