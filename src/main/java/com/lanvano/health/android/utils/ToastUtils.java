/*
 * Shows a short toast for a string resource id in the given context.
 */
package com.lanvano.health.android.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showShort(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
