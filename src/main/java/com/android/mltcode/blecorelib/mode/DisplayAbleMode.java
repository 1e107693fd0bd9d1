package com.android.mltcode.blecorelib.mode;

/**
 * Two-state flag, ENABLE or DISABLE, for display items.
 */
public enum DisplayAbleMode {
    ENABLE, DISABLE
}
