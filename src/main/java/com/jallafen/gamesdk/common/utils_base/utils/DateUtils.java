/*
 * Returns the current wall-clock time in milliseconds since the Unix epoch.
 */
package com.jallafen.gamesdk.common.utils_base.utils;

public class DateUtils {

    public static long getCurTimeLong() {
        return System.currentTimeMillis();
    }
}
