package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

/** Test double of the device-identifier SDK: reports the OAID that a test gives, none by default. */
public class MdidSdkHelper {

    public static String oaid;

    public static int InitSdk(Context context, boolean log, IIdentifierListener listener) {
        if (oaid != null) {
            listener.OnSupport(true, new IdSupplier(oaid));
        }
        return 0;
    }
}
