/*
 * Holds one SportsReult as independent mutable fields: long start and end times, a SportsMode in
 * sportsState, int counters and heart values, and a float speed, each with a getter and a setter.
 */
package com.android.mltcode.blecorelib.bean;

import com.android.mltcode.blecorelib.mode.SportsMode;

public class SportsReult {

    private long startTime;
    private long endTime;
    private SportsMode sportsState;
    /**
     * duration is stored on its own and is not computed from startTime and endTime, so the caller
     * has to keep the three consistent.
     */
    private int duration;
    private int step;
    private int distance;
    private int calorie;
    private int sportsTime;
    /**
     * speed is the only float field; apart from the two long times, the rest are ints that start
     * at 0.
     */
    private float speed;
    private int pi;
    private int buping;
    private int bufu;
    /**
     * maxHeart and avgHeart are set separately, so nothing ensures that the average does not
     * exceed the maximum.
     */
    private int maxHeart;
    private int avgHeart;

    public long getStartTime() { return startTime; }
    public void setStartTime(long startTime) { this.startTime = startTime; }
    public long getEndTime() { return endTime; }
    public void setEndTime(long endTime) { this.endTime = endTime; }
    public SportsMode getSportsState() { return sportsState; }
    public void setSportsState(SportsMode sportsState) { this.sportsState = sportsState; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public int getStep() { return step; }
    public void setStep(int step) { this.step = step; }
    public int getDistance() { return distance; }
    public void setDistance(int distance) { this.distance = distance; }
    public int getCalorie() { return calorie; }
    public void setCalorie(int calorie) { this.calorie = calorie; }
    public int getSportsTime() { return sportsTime; }
    public void setSportsTime(int sportsTime) { this.sportsTime = sportsTime; }
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    public int getPi() { return pi; }
    public void setPi(int pi) { this.pi = pi; }
    public int getBuping() { return buping; }
    public void setBuping(int buping) { this.buping = buping; }
    public int getBufu() { return bufu; }
    public void setBufu(int bufu) { this.bufu = bufu; }
    public int getMaxHeart() { return maxHeart; }
    public void setMaxHeart(int maxHeart) { this.maxHeart = maxHeart; }
    public int getAvgHeart() { return avgHeart; }
    public void setAvgHeart(int avgHeart) { this.avgHeart = avgHeart; }
}
