/*
 * Groups Sleep records under one date. getSleeps returns the live list, so additions made through
 * it or through addSleep both change this bean.
 */
package com.android.mltcode.blecorelib.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 一天的睡眠记录
 */
public class SleepBean {

    private String date;
    private final List<Sleep> sleeps = new ArrayList<Sleep>();

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public List<Sleep> getSleeps() { return sleeps; }

    public void addSleep(Sleep sleep) {
        sleeps.add(sleep);
    }
}
