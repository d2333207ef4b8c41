package com.jallafen.gamesdk.common.utils_base.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class ContextUtils {

    /**
     * @return whether the permission is granted to this app now
     */
    public static boolean checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * @return the result of the named no-argument TelephonyManager method, null when the call fails
     */
    public static Object invokeTelephonyManagerMethod(String methodName, Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return TelephonyManager.class.getMethod(methodName).invoke(tm);
        } catch (Exception e) {
            return null;
        }
    }
}
