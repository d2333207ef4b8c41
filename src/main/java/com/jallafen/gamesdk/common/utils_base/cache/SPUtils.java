/*
 * Wraps one private SharedPreferences file for the SDK's text and numbers. Each getInstance call
 * builds a new wrapper over the same file, so a value written through one wrapper is read through
 * any other. Writes use apply, which updates memory at once and disk later.
 */
package com.jallafen.gamesdk.common.utils_base.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key-value store: one SharedPreferences file.
 */
public class SPUtils {

    private static final String FILE_NAME = "jd_gamesdk";

    private final SharedPreferences sp;

    private SPUtils(Context context) {
        sp = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static SPUtils getInstance(Context context) {
        return new SPUtils(context);
    }

    public void put(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public void put(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    /**
     * @return the stored text, "" when absent
     */
    public String getString(String key) {
        // A stored "" and a missing key read the same, so callers cannot tell them apart.
        return sp.getString(key, "");
    }

    /**
     * @return the stored number, -1 when absent
     */
    public int getInt(String key) {
        // A stored -1 also reads the same as a missing key.
        return sp.getInt(key, -1);
    }

    public void remove(String key) {
        sp.edit().remove(key).apply();
    }
}
