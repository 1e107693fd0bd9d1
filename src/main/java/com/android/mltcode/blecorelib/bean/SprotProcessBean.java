/*
 * Holds one SprotProcessBean point: a long timestamp, int duration, distance, calorie, heartRate
 * and peiSpeed values, and a float speed, all set and read through plain accessors.
 */
package com.android.mltcode.blecorelib.bean;

public class SprotProcessBean {

    private long timestamp;
    private int duration;
    private int distance;
    private int calorie;
    private int heartRate;
    /**
     * speed and peiSpeed are separate fields, so nothing derives one from the other; each keeps
     * whatever its setter was last given.
     */
    private float speed;
    private int peiSpeed;

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public int getDistance() { return distance; }
    public void setDistance(int distance) { this.distance = distance; }
    public int getCalorie() { return calorie; }
    public void setCalorie(int calorie) { this.calorie = calorie; }
    public int getHeartRate() { return heartRate; }
    public void setHeartRate(int heartRate) { this.heartRate = heartRate; }
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    public int getPeiSpeed() { return peiSpeed; }
    public void setPeiSpeed(int peiSpeed) { this.peiSpeed = peiSpeed; }
}
