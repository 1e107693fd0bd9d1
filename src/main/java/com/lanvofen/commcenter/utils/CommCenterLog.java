/*
 * d and w log under the fixed CommCenter tag; e takes the caller's tag.
 */
package com.lanvofen.commcenter.utils;

import android.util.Log;

public class CommCenterLog {
    private static final String TAG = "CommCenter";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
