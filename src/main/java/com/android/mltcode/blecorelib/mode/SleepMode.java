package com.android.mltcode.blecorelib.mode;

/**
 * Sleep stage: awake, light or deep, in that ordinal order.
 */
public enum SleepMode {
    AWAKE, LIGHT, DEEP
}
