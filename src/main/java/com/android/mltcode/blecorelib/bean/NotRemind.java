/*
 * Holds one NotRemind setting: a SwithMode in opened plus start and end hour and minute fields.
 */
package com.android.mltcode.blecorelib.bean;

import com.android.mltcode.blecorelib.mode.SwithMode;

public class NotRemind {

    private SwithMode opened;
    private int startHour;
    private int startMin;
    private int endHour;
    private int endMin;

    public SwithMode getOpened() { return opened; }
    public void setOpened(SwithMode opened) { this.opened = opened; }
    public int getStartHour() { return startHour; }
    /**
     * The four time fields are separate ints with no range or order check, so the caller must keep
     * them consistent.
     */
    public void setStartHour(int startHour) { this.startHour = startHour; }
    public int getStartMin() { return startMin; }
    public void setStartMin(int startMin) { this.startMin = startMin; }
    public int getEndHour() { return endHour; }
    public void setEndHour(int endHour) { this.endHour = endHour; }
    public int getEndMin() { return endMin; }
    public void setEndMin(int endMin) { this.endMin = endMin; }
}
