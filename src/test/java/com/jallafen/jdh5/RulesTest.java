package com.jallafen.jdh5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.jallafen.gamesdk.common.utils_base.utils.RegexUtils;
import com.jallafen.jdh5.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;

public class RulesTest extends AppTestBase {

    private String deviceIdInGameUrl() {
        startMain(true);
        return Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("deviceId");
    }

    @Test
    public void deviceIdIsTheImeiThenTheOaidThenTheAndroidId() {
        // Where the app reads it: Settings.System, which a real phone forwards to Settings.Secure.
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("000000000000000");
        assertEquals("android-id-1", deviceIdInGameUrl());
        try {
            MdidSdkHelper.oaid = "oaid-1";
            Utils.getInstance().initOaid(app);
            assertEquals("oaid-1", deviceIdInGameUrl());
            shadowOf(tm).setDeviceId(IMEI);
            assertEquals(IMEI, deviceIdInGameUrl());
        } finally {
            MdidSdkHelper.oaid = "unknown";
            Utils.getInstance().initOaid(app);
            MdidSdkHelper.oaid = null;
        }
    }

    @Test
    public void idCardIsFifteenDigitsOrSeventeenAndADigitOrX() {
        assertTrue(RegexUtils.isCard("110101900307123"));
        assertTrue(RegexUtils.isCard("110101199003071234"));
        assertFalse(RegexUtils.isCard("11010119900307123Y"));
        assertFalse(RegexUtils.isCard("1101011990030712"));
        assertFalse(RegexUtils.isCard("11010119900307123X9"));
    }

    @Test
    public void failedRequestsTellThePageThatInitAndLoginFailed() throws Exception {
        startMain(true);
        stopServer();
        try {
            send("{\"code\":1}");
            JSONObject init = awaitCallback();
            assertEquals(0, init.getInt("code"));
            assertEquals("初始化失败", init.getString("msg"));

            JSONObject login = loginStoredAccount(uniqueName("down"));
            assertEquals(0, login.getInt("code"));
            assertEquals("登录失败", login.getString("msg"));
        } finally {
            startServer();
        }
    }
}
