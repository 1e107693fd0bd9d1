package com.android.mltcode.blecorelib.mode;

/**
 * User sex: MALE or FEMALE, ordinals 0 and 1.
 */
public enum SexMode {
    MALE, FEMALE
}
