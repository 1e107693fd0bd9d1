package com.android.mltcode.blecorelib.mode;

/**
 * Workout lifecycle steps reported through onSportsStateChangeReceive.
 */
public enum SportsState {
    START, PAUSE, RESUME, STOP
}
