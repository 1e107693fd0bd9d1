package com.android.mltcode.blecorelib.mode;

/**
 * Battery state passed with a level to onBatteryReceived.
 */
public enum BatteryMode {
    NORMAL, CHARGING, FULL, LOW
}
