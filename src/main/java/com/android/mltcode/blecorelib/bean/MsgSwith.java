/*
 * Pairs a MessageMode with a SwithMode in a mutable bean; both fields stay null until their
 * setters are called.
 */
package com.android.mltcode.blecorelib.bean;

import com.android.mltcode.blecorelib.mode.MessageMode;
import com.android.mltcode.blecorelib.mode.SwithMode;

public class MsgSwith {

    private MessageMode type;
    private SwithMode mode;

    public MessageMode getType() { return type; }
    public void setType(MessageMode type) { this.type = type; }
    public SwithMode getMode() { return mode; }
    public void setMode(SwithMode mode) { this.mode = mode; }
}
