package com.android.mltcode.blecorelib.mode;

/**
 * Activity type, passed with SportsState to onSportsStateChangeReceive.
 */
public enum SportsMode {
    WALK, RUN, RIDE, CLIMB
}
