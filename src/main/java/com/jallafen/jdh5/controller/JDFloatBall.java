/*
 * Builds the float-ball page URL from the role and server details saved in SPUtils. Each value is
 * URI-encoded into a query string, the whole string goes through DES.encryptDES with the key, and
 * the result is URI-encoded again and appended to the given url along with a code parameter
 * carrying VERSION. The finished URL goes to the callback; an empty url or any exception ends the
 * call without invoking it.
 */
package com.jallafen.jdh5.controller;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.jallafen.gamesdk.common.utils_base.cache.SPUtils;
import com.jallafen.gamesdk.common.utils_base.utils.DES;
import com.jallafen.jdh5.activity.JDFloatBallActivity;

public class JDFloatBall {

    private final String TAG = getClass().getSimpleName();  //获取类名
    /**
     * volatile lets the lock-free first check in getInstance see a fully built instance.
     */
    private static volatile JDFloatBall INSTANCE = null;

    //版本号
    private static final String VERSION = "1.0.1";


    //获取本类对象
    public static JDFloatBall getInstance() {

        if (INSTANCE == null) {
            synchronized (JDFloatBall.class) {
                if (INSTANCE == null) {
                    INSTANCE = new JDFloatBall();
                }
            }
        }
        return INSTANCE;
    }


    public void getFloatBallUrl(Activity activity, String url, JDFloatBallActivity.floatCallback callback) {

        String access_token = SPUtils.getInstance(activity).getString("access_token");
        String roleID = SPUtils.getInstance(activity).getString("roleID");
        String roleName = SPUtils.getInstance(activity).getString("roleName");
        String roleLevel = SPUtils.getInstance(activity).getString("roleLevel");
        String serverID = SPUtils.getInstance(activity).getString("serverID");
        String serverName = SPUtils.getInstance(activity).getString("serverName");
        String moneyNum = SPUtils.getInstance(activity).getString("moneyNum");
        String roleCreateTime = SPUtils.getInstance(activity).getString("roleCreateTime");
        String roleLevelUpTime = SPUtils.getInstance(activity).getString("roleLevelUpTime");
        String vip = SPUtils.getInstance(activity).getString("vip");

        // The second argument of Uri.encode is a set of characters left unescaped, not a charset;
        // letters, digits and '-' are never escaped anyway, so each value gets plain
        // percent-encoding.
        String data = "access_token=" + Uri.encode(access_token, "utf-8") +
                "&roleID=" + Uri.encode(roleID, "utf-8") + "&roleName=" + Uri.encode(roleName, "utf-8") +
                "&roleLevel=" + Uri.encode(roleLevel, "utf-8") + "&serverID=" + Uri.encode(serverID, "utf-8") +
                "&serverName=" + Uri.encode(serverName, "utf-8") + "&moneyNum=" + Uri.encode(moneyNum, "utf-8") +
                "&roleCreateTim=" + Uri.encode(roleCreateTime, "utf-8") + "&roleLevelUpTime=" + Uri.encode(roleLevelUpTime, "utf-8") +
                "&vip=" + Uri.encode(vip, "utf-8");
        try {
            String key = "DES_KEY_PLACEHOLDER";
            String encrypted = DES.encryptDES(data, key);
            String encode = Uri.encode(encrypted, "utf-8");

            if (TextUtils.isEmpty(url)) {
                return;
            }
            // The encrypted value is appended with no separator, so it becomes the value of
            // whatever parameter the url ends with: a url ending in p= gives p=ENCODED&code=1.0.1.
            String finalUrl =  url + encode + "&code=" + VERSION;

            Log.i("DES  result1 = ", encrypted);
            Log.i("DES  url = ", finalUrl);
            callback.Complete(finalUrl);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
