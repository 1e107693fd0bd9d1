/*
 * Pairs a DisplayAbleMode and a DisplayMode with an index and a display flag for one display
 * entry.
 */
package com.android.mltcode.blecorelib.bean;

import com.android.mltcode.blecorelib.mode.DisplayAbleMode;
import com.android.mltcode.blecorelib.mode.DisplayMode;

public class DisplayItem {

    private DisplayAbleMode enabled;
    private DisplayMode displayMode;
    private int index;
    private boolean display;

    public DisplayAbleMode getEnabled() { return enabled; }
    /**
     * This setter and setDisplayMode return this, so they chain as new
     * DisplayItem().setEnabled(a).setDisplayMode(b). setIndex and setDisplay return void and end a
     * chain.
     */
    public DisplayItem setEnabled(DisplayAbleMode enabled) { this.enabled = enabled; return this; }
    public DisplayMode getDisplayMode() { return displayMode; }
    public DisplayItem setDisplayMode(DisplayMode displayMode) { this.displayMode = displayMode; return this; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public boolean isDisplay() { return display; }
    public void setDisplay(boolean display) { this.display = display; }
}
