package com.android.mltcode.blecorelib.mode;

/**
 * OFF/ON switch used by many settings callbacks; ordinals are 0 and 1.
 */
public enum SwithMode {
    OFF, ON
}
