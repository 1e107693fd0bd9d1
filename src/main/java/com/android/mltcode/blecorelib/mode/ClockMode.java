package com.android.mltcode.blecorelib.mode;

/**
 * Five alarm categories, with OTHER covering anything not listed.
 */
public enum ClockMode {
    ALARM, SLEEP, SPORTS, MEDICINE, OTHER
}
