package com.android.mltcode.blecorelib.mode;

/**
 * Success or failure outcome, as given to onBindReceived.
 */
public enum ResultMode {
    SUCCESS, FAIL
}
