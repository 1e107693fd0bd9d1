package com.android.mltcode.blecorelib.mode;

/**
 * Call state reported through onCallStateChangeReceived: hung up or answered.
 */
public enum CallStatusMode {
    HANGUP, ANSWER
}
