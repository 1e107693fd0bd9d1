package com.android.mltcode.blecorelib.mode;

/**
 * Upgrade status passed with a percent to onOtaUpdateReceived.
 */
public enum OtaMode {
    REJECT, PROGRESS, FINISH, ERROR
}
