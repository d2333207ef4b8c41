/*
 * Checks rules that don't belong to one screen: which value becomes deviceId in the game URL, the
 * ID-card number pattern, and how init, login, pay and the phone form behave with the server down.
 * deviceIdInGameUrl starts the main screen again and reads deviceId from the URL its WebView
 * loaded, so each call sees the settings made just before it.
 */
package com.jallafen.jdh5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.jallafen.gamesdk.common.utils_base.cache.SPUtils;
import com.jallafen.gamesdk.common.utils_base.utils.RegexUtils;
import com.jallafen.jdh5.activity.JDLoginActivity;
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
        // With this device ID and no OAID, the URL carries the Android ID.
        shadowOf(tm).setDeviceId("000000000000000");
        assertEquals("android-id-1", deviceIdInGameUrl());
        try {
            // The OAID is set on the helper's static field and taken in through initOaid. Once
            // present it wins over the Android ID, and a real IMEI then wins over both.
            MdidSdkHelper.oaid = "oaid-1";
            Utils.getInstance().initOaid(app);
            assertEquals("oaid-1", deviceIdInGameUrl());
            shadowOf(tm).setDeviceId(IMEI);
            assertEquals(IMEI, deviceIdInGameUrl());
        } finally {
            // Runs even when an assertion fails: "unknown" is fed through initOaid before the
            // static field is nulled, so oaid-1 is not what the next test starts with.
            MdidSdkHelper.oaid = "unknown";
            Utils.getInstance().initOaid(app);
            MdidSdkHelper.oaid = null;
        }
    }

    @Test
    public void idCardIsFifteenDigitsOrSeventeenAndADigitOrX() {
        // Case by case: 15 digits pass, 18 digits pass, 17 digits plus Y fail, 16 digits fail, and
        // 17 digits plus X plus 9 (19 characters) fail.
        assertTrue(RegexUtils.isCard("110101900307123"));
        assertTrue(RegexUtils.isCard("110101199003071234"));
        assertFalse(RegexUtils.isCard("11010119900307123Y"));
        assertFalse(RegexUtils.isCard("1101011990030712"));
        assertFalse(RegexUtils.isCard("11010119900307123X9"));
    }

    @Test
    public void failedRequestsTellThePageThatInitLoginAndPayFailedAndTheLoginScreenRecovers() throws Exception {
        startMain(true);
        // With the server stopped, every request fails and the page gets code 0: init with "init
        // failed", login with "login failed", and pay with action 3.
        stopServer();
        try {
            send("{\"code\":1}");
            JSONObject init = awaitCallback();
            assertEquals(0, init.getInt("code"));
            assertEquals("初始化失败", init.getString("msg"));

            JSONObject login = loginStoredAccount(uniqueName("down"));
            assertEquals(0, login.getInt("code"));
            assertEquals("登录失败", login.getString("msg"));

            send("{\"code\":3,\"data\":{\"serverName\":\"S1\",\"money\":600,\"gorder\":\"G-2\",\"roleName\":\"r\","
                    + "\"productDesc\":\"p\",\"notifyUrl\":\"http://game.example/notify\",\"extension\":\"x\"}}");
            JSONObject pay = awaitCallback();
            assertEquals(0, pay.getInt("code"));
            assertEquals(3, pay.getInt("action"));

            // The stored loginType and an emptied access_token are set before code 2, so the
            // screen opens with no usable session.
            SPUtils.getInstance(app).put("loginType", 2);
            SPUtils.getInstance(app).put("access_token", "");
            send("{\"code\":2}");
            JDLoginActivity screen = open(JDLoginActivity.class);
            ((android.widget.EditText) screen.findViewById(id("jd_et_phone"))).setText("13900000000");
            ((android.widget.EditText) screen.findViewById(id("jd_et_phone_code"))).setText("123456");
            click(screen, "jd_btn_login");
            View phoneForm = screen.findViewById(id("jd_layout_phone"));
            // After the failed phone login the form must be visible again and the loading view
            // gone, so the player can retry.
            waitUntil(() -> phoneForm.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, screen.findViewById(id("jd_login_loading")).getVisibility());
        } finally {
            // The server is restarted in finally so a failing assertion doesn't leave it down for
            // the tests that follow.
            startServer();
        }
    }
}
