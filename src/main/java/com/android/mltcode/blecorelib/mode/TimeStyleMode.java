package com.android.mltcode.blecorelib.mode;

/**
 * Seven time display styles, STYLE1 through STYLE7, ordinals 0 to 6.
 */
public enum TimeStyleMode {
    STYLE1, STYLE2, STYLE3, STYLE4, STYLE5, STYLE6, STYLE7
}
