/*
 * Shows a toast, either short or with a duration the caller picks. Toast.makeText needs a thread
 * with a looper, normally the main one.
 */
package com.jallafen.gamesdk.common.utils_base.utils;

import android.content.Context;
import android.widget.Toast;

public class T {

    public static void showShort(Context context, String message) {
        show(context, message, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }
}
