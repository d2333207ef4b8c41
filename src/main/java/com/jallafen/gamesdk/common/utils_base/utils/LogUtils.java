/*
 * Debug logging through android.util.Log, under the caller's tag or under JDSDK when no tag is
 * given.
 */
package com.jallafen.gamesdk.common.utils_base.utils;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "JDSDK";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
