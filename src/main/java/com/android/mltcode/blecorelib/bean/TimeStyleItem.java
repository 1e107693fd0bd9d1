/*
 * Pairs a SwithMode with a TimeStyleMode; both setters return this, so new
 * TimeStyleItem().setMode(m).setStyleMode(s) builds one in a single expression.
 */
package com.android.mltcode.blecorelib.bean;

import com.android.mltcode.blecorelib.mode.SwithMode;
import com.android.mltcode.blecorelib.mode.TimeStyleMode;

public class TimeStyleItem {

    private SwithMode mode;
    private TimeStyleMode styleMode;

    public SwithMode getMode() { return mode; }
    public TimeStyleItem setMode(SwithMode mode) { this.mode = mode; return this; }
    public TimeStyleMode getStyleMode() { return styleMode; }
    public TimeStyleItem setStyleMode(TimeStyleMode styleMode) { this.styleMode = styleMode; return this; }
}
