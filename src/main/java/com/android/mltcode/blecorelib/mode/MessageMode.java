package com.android.mltcode.blecorelib.mode;

/**
 * Message source kinds, from calls and SMS to email, plus OTHER.
 */
public enum MessageMode {
    CALL, SMS, WECHAT, QQ, EMAIL, OTHER
}
