/*
 * Holds one Longsit setting: a SwithMode, a start and end hour and minute, a repeat value and a
 * duration, all kept exactly as given.
 */
package com.android.mltcode.blecorelib.bean;

import com.android.mltcode.blecorelib.mode.SwithMode;

public class Longsit {

    private SwithMode mode;
    private int startHour;
    private int startMin;
    private int endHour;
    private int endMin;
    private int repeat;
    private int duration;

    public SwithMode getMode() { return mode; }
    public void setMode(SwithMode mode) { this.mode = mode; }
    public int getStartHour() { return startHour; }
    /**
     * Start and end are stored separately with no checks, so nothing here stops an end earlier
     * than the start or an hour outside 0..23.
     */
    public void setStartHour(int startHour) { this.startHour = startHour; }
    public int getStartMin() { return startMin; }
    public void setStartMin(int startMin) { this.startMin = startMin; }
    public int getEndHour() { return endHour; }
    public void setEndHour(int endHour) { this.endHour = endHour; }
    public int getEndMin() { return endMin; }
    public void setEndMin(int endMin) { this.endMin = endMin; }
    public int getRepeat() { return repeat; }
    public void setRepeat(int repeat) { this.repeat = repeat; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
}
