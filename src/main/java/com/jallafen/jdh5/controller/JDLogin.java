/*
 * Runs the SDK login flow against a remote auth service. login() reads the saved login type and
 * credentials from SPUtils and either opens JDLoginActivity on one of its views or shows the
 * JDToastDialog countdown, whose end triggers accountLogin with the saved password or
 * checkPhoneLogin with the saved token. Those two, and userLogin, each send an async GET, store
 * the returned token and login type on success, report a Bundle coded 1000 or 1001, then may open
 * the real-name binding screen and show the game float window. randUser and userRegister make
 * similar GET requests that return a generated account or a success flag. gameActivity is set only
 * in login() and used by every success path, so login() must run first for the float window to get
 * an activity.
 */
package com.jallafen.jdh5.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jallafen.gamesdk.common.utils_base.cache.SPUtils;
import com.jallafen.gamesdk.common.utils_base.interfaces.CallBackListener;
import com.jallafen.gamesdk.common.utils_base.net.HttpUtils;
import com.jallafen.gamesdk.common.utils_base.utils.ContextUtils;
import com.jallafen.gamesdk.common.utils_base.utils.LogUtils;
import com.jallafen.gamesdk.common.utils_base.utils.ParameterUtils;
import com.jallafen.gamesdk.common.utils_base.utils.T;
import com.jallafen.jdh5.activity.JDBindingIDActivity;
import com.jallafen.jdh5.activity.JDLoginActivity;
import com.jallafen.jdh5.activity.JDPoWinListener;
import com.jallafen.jdh5.activity.JDToastDialog;
import com.jallafen.jdh5.utils.Utils;
import com.jallafen.jdh5.widget.GameFloatWindowMgr;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录管理类，提供登录、随机用户名，注册，登录
 */
public class JDLogin {

    private final String TAG = getClass().getSimpleName();  //获取类名
    /**
     * volatile so the unlocked first check in getInstance sees a fully constructed object.
     */
    private static volatile JDLogin INSTANCE = null;
    /**
     * Activity from the most recent login() call; showGameFloat hands this one to the float window
     * even when the login that succeeded ran from another screen.
     */
    private Activity gameActivity;

    /**
     * Saved under loginType after a successful login: 1 by accountLogin and userLogin, 2 by
     * checkPhoneLogin. login() reads it back to pick a path, and any other stored value sends it
     * to the quick-login view.
     */
    public static final int KS_LOGIN = 1;  //快速登录
    public static final int PHONE_LOGIN = 2;  //主动用户名登录

    //获取本类对象
    public static JDLogin getInstance() {

        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner one stops two threads that both saw null from each creating one.
        if (INSTANCE == null) {
            synchronized (JDLogin.class) {
                if (INSTANCE == null) {
                    INSTANCE = new JDLogin();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 登录接口
     *
     * @param activity
     * @param listener
     */
    public void login(Activity activity, CallBackListener<Bundle> listener) {

        // Kept for showGameFloat, which runs on every successful login in this class.
        gameActivity = activity;

        int loginType = SPUtils.getInstance(activity).getInt("loginType");
        final String username = SPUtils.getInstance(activity).getString("username");
        final String password = SPUtils.getInstance(activity).getString("password");
        final String access_token = SPUtils.getInstance(activity).getString("access_token");

        if (loginType == KS_LOGIN) {  //快速登录

            // With saved credentials the user gets the countdown popup: tapping it opens the
            // account login view, and letting it run out logs in with those credentials.
            if (!username.equals("") && !password.equals("")) {
                JDToastDialog.show(activity, new JDPoWinListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap while the countdown runs switches to the account login view;
                        // JDToastDialog cancels the countdown first, so the auto-login below does
                        // not also run.
                        showLoginView(activity, JDLoginActivity.ZH_LOGIN_VIEW, listener);  //显示主动用户名登录
                    }

                    @Override
                    public void onFinish() {

                        accountLogin(activity, username, password, listener);
                    }
                });
            } else {
                showLoginView(activity, JDLoginActivity.KS_LOGIN_VIEW, listener);  //用户名为空，显示快速登录
            }
        } else if (loginType == PHONE_LOGIN) {  //主动登录

            // An empty token means there is nothing to check, so the phone login view opens
            // directly.
            if (access_token.equals("")) {  //token为空
                showLoginView(activity, JDLoginActivity.PHONE_LOGIN_VIEW, listener);  //显示手机号登录
            } else {
                JDToastDialog.show(activity, new JDPoWinListener() {
                    @Override
                    public void onClick(View v) {
                        showLoginView(activity, JDLoginActivity.PHONE_LOGIN_VIEW, listener);  // 显示手机号登录
                    }

                    @Override
                    public void onFinish() {
                        // false keeps the activity passed to login() open, since here it is the
                        // caller's own activity rather than a login screen.
                        checkPhoneLogin(activity, access_token, false, listener);
                    }
                });
            }
        } else {
            showLoginView(activity, JDLoginActivity.KS_LOGIN_VIEW, listener);  //其他情况显示快速登录
        }
    }


    /**
     * 随机用户名
     *
     * @param activity
     * @param userLoginCallBack
     */
    public void randUser(Activity activity, final UserLoginCallBack<Bundle> userLoginCallBack) {

        String game_id = ParameterUtils.getMetaData(activity, "JDAppId");
        String package_id = ParameterUtils.getMetaData(activity, "JDChannelId");
        // game_id and package_id go into the query string as read, unencoded.
        String uriAPI = "https://api.sdkserver.example/index.php?r=user/rand&game_id=" + game_id + "&package_id=" + package_id;

        HttpUtils.doGetAsyn(activity, uriAPI, new HttpUtils.CallBack() {

            @Override
            public void onRequestComplete(String result) {
                // A null response or a parse error returns without calling userLoginCallBack, so
                // callers get no reply on failure.
                if (result == null) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Expects a result object holding the generated username and password; both
                    // are passed on without being saved.
                    String username = jsonObject.getJSONObject("result").getString("username");
                    String password = jsonObject.getJSONObject("result").getString("password");
                    Bundle bundle = new Bundle();
                    bundle.putString("username", username);
                    bundle.putString("password", password);
                    userLoginCallBack.onRequestComplete(bundle);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 用户注册
     *
     * @param username          用户名
     * @param password          密码
     * @param userLoginCallBack
     */
    public void userRegister(final Activity activity, final String username, final String password, final UserLoginCallBack<Boolean> userLoginCallBack) {

        final String game_id = ParameterUtils.getMetaData(activity, "JDAppId");
        final String package_id = ParameterUtils.getMetaData(activity, "JDChannelId");
        // The map is appended to the endpoint as query parameters via HttpUtils.paramsConvertUrl,
        // and the request is sent as an async GET.
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("game_id", game_id);
        params.put("package_id", package_id);
        // idfa and xwDeviceId are both filled from getDeviceId, and identif from
        // ContextUtils.getUUID.
        params.put("identif", ContextUtils.getUUID());
        params.put("idfa", Utils.getInstance().getDeviceId(activity));
        params.put("oaid", Utils.getInstance().getOaid());
        params.put("xwDeviceId", Utils.getInstance().getDeviceId(activity));

        String uriAPI = "https://api.sdkserver.example/index.php?r=user/register" + HttpUtils.paramsConvertUrl(params);

        HttpUtils.doGetAsyn(activity, uriAPI, new HttpUtils.CallBack() {

            @Override
            public void onRequestComplete(String result) {
                // Reports true only when the server answers code 1; a null response, any other
                // code or unparsable JSON all report false.
                if (result == null) {
                    userLoginCallBack.onRequestComplete(false);
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getInt throws if code is missing, which lands in the catch and reports
                    // false.
                    int code = jsonObject.getInt("code");

                    if (code == 1) {
                        userLoginCallBack.onRequestComplete(true);
                    } else {
                        userLoginCallBack.onRequestComplete(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    userLoginCallBack.onRequestComplete(false);
                }
            }
        });
    }


    /**
     * 用户名密码登录
     *
     * @param username
     * @param password
     * @param callBackListener
     */
    public void accountLogin(final Activity activity, final String username, final String password, final CallBackListener<Bundle> callBackListener) {

        String game_id = ParameterUtils.getMetaData(activity, "JDAppId");
        String package_id = ParameterUtils.getMetaData(activity, "JDChannelId");

        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);  //密码
        params.put("game_id", game_id);  //游戏导入的APPID
        params.put("package_id", package_id);  //渠道
        params.put("auto_register", "true");  //自动注册

        //用户登录信息
        params.put("imei", Utils.getInstance().getDeviceId(activity));
        params.put("oaid", Utils.getInstance().getOaid());
        params.put("xwDeviceId", Utils.getInstance().getDeviceId(activity));


        // Same authorize endpoint as userLogin; the two differ in auto_register, in how they
        // report and in what they do on rejection.
        String uriAPI = "https://api.sdkserver.example/index.php?r=auth/authorize&UnallowToke=true" + HttpUtils.paramsConvertUrl(params);
        LogUtils.d(TAG, "登录请求");

        HttpUtils.doGetAsyn(activity, uriAPI, new HttpUtils.CallBack() {

            @Override
            public void onRequestComplete(String result) {
                LogUtils.d(TAG, "登录请求结果" + result);

                // Every outcome is reported through onSuccess and told apart by the Bundle's code:
                // 1000 on success, 1001 with a message otherwise; onFailure is never called here.
                try {
                    if (result == null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("code", 1001);
                        bundle.putString("message", "登录失败");
                        callBackListener.onSuccess(bundle);
                        return;
                    }

                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");

                    if (code == 1) {
                        // access_token and gameuserkey must both be present; a missing one throws
                        // before anything is saved and ends in the catch's 1001.
                        String access_token = jsonObject.getJSONObject("result").getString("access_token");
                        String gameuserkey = jsonObject.getJSONObject("result").getString("gameuserkey");

                        // The token is stored before the listener runs, so code in the callback
                        // can already read it from SPUtils.
                        SPUtils.getInstance(activity).put("access_token", access_token);

                        Bundle bundle = new Bundle();
                        bundle.putInt("code", 1000);
                        bundle.putString("access_token", access_token);
                        bundle.putString("gameuserkey", gameuserkey);
                        callBackListener.onSuccess(bundle);
                        T.showShort(activity, "登录成功");

                        // Recording KS_LOGIN with these credentials makes the next login() offer
                        // the countdown auto-login with them.
                        SPUtils.getInstance(activity).put("loginType", KS_LOGIN);
                        SPUtils.getInstance(activity).put("username", username);
                        SPUtils.getInstance(activity).put("password", password);

                        // The binding screen is started before the float window, and both only
                        // after the listener has been told of success.
                        int is_certificate = jsonObject.getJSONObject("result").getInt("is_certificate");
                        if (is_certificate == 0) {
                            showBindingView(activity);  //实名未认证
                        }
                        showGameFloat();  //显示游戏浮点
                    } else {
                        T.showShort(activity, jsonObject.getString("message"));

                        Bundle bundle = new Bundle();
                        bundle.putInt("code", 1001);
                        bundle.putString("message", jsonObject.getString("message"));
                        callBackListener.onSuccess(bundle);
                        // A server-side rejection reopens the account login view with the same
                        // listener and, unlike userLogin, leaves the stored loginType untouched.
                        showLoginView(activity, JDLoginActivity.ZH_LOGIN_VIEW, callBackListener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Bundle bundle = new Bundle();
                    bundle.putInt("code", 1001);
                    bundle.putString("message", "登录失败");
                    callBackListener.onSuccess(bundle);
                }
            }
        });
    }


    /**
     * 用户名密码登录
     *
     * @param username          用户名
     * @param password          密码
     * @param userLoginCallBack
     */
    public void userLogin(final Activity activity, final String username, final String password, final UserLoginCallBack<Bundle> userLoginCallBack) {

        // Same request as accountLogin without auto_register; results go to a UserLoginCallBack,
        // and the activity passed in is finished on success.
        String game_id = ParameterUtils.getMetaData(activity, "JDAppId");
        String package_id = ParameterUtils.getMetaData(activity, "JDChannelId");

        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("game_id", game_id);
        params.put("package_id", package_id);

        //用户登录信息
        params.put("imei", Utils.getInstance().getDeviceId(activity));
        params.put("oaid", Utils.getInstance().getOaid());
        params.put("xwDeviceId", Utils.getInstance().getDeviceId(activity));

        String uriAPI = "https://api.sdkserver.example/index.php?r=auth/authorize&UnallowToke=true" + HttpUtils.paramsConvertUrl(params);

        HttpUtils.doGetAsyn(activity, uriAPI, new HttpUtils.CallBack() {

            @Override
            public void onRequestComplete(String result) {
                try {

                    // A missing response, a rejection and a parse error all reach
                    // userLoginCallBack with code 1001; only the rejection also clears loginType.
                    if (result == null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("code", 1001);
                        bundle.putString("message", "登录失败");
                        userLoginCallBack.onRequestComplete(bundle);
                        return;
                    }

                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");

                    if (code == 1) {
                        String access_token = jsonObject.getJSONObject("result").getString("access_token");
                        String gameuserkey = jsonObject.getJSONObject("result").getString("gameuserkey");

                        SPUtils.getInstance(activity).put("access_token", access_token);

                        Bundle bundle = new Bundle();
                        bundle.putInt("code", 1000);
                        bundle.putString("access_token", access_token);
                        bundle.putString("gameuserkey", gameuserkey);
                        userLoginCallBack.onRequestComplete(bundle);

                        T.showShort(activity, "登录成功");

                        SPUtils.getInstance(activity).put("loginType", KS_LOGIN);
                        SPUtils.getInstance(activity).put("username", username);
                        SPUtils.getInstance(activity).put("password", password);

                        int is_certificate = jsonObject.getJSONObject("result").getInt("is_certificate");
                        if (is_certificate == 0) {
                            showBindingView(activity);  //实名未认证
                        }
                        showGameFloat();  //显示游戏浮点
                        // Finishing happens last, after the callback, the saved credentials and
                        // the float window.
                        activity.finish(); //登录成功后关闭窗口
                    } else {
                        T.showShort(activity, jsonObject.getString("message"));
                        // Dropping loginType makes the next login() fall through to the
                        // quick-login view.
                        SPUtils.getInstance(activity).remove("loginType");

                        Bundle bundle = new Bundle();
                        bundle.putInt("code", 1001);
                        bundle.putString("message", jsonObject.getString("message"));
                        userLoginCallBack.onRequestComplete(bundle);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Bundle bundle = new Bundle();
                    bundle.putInt("code", 1001);
                    bundle.putString("message", "登录失败");
                    userLoginCallBack.onRequestComplete(bundle);
                }
            }
        });
    }


    /**
     * 短信登录功能后台检测
     *
     * @param mActivity         当前Activity
     * @param userToken         用户token
     * @param finishActivity    是否自动销毁当前页面
     * @param userLoginCallBack 回调接口
     */
    public void checkPhoneLogin(final Activity mActivity, String userToken, final boolean finishActivity, final CallBackListener<Bundle> userLoginCallBack) {

        // Validates a saved access token instead of a password; the server's reply supplies a
        // fresh token, the username and gameuserkey.
        Map<String, Object> params = new HashMap<>();
        params.put("access_token", userToken);
        params.put("imei", Utils.getInstance().getDeviceId(mActivity));
        params.put("oaid", Utils.getInstance().getOaid());
        params.put("xwDeviceId", Utils.getInstance().getDeviceId(mActivity));

        String uriAPI = "https://api.sdkserver.example/index.php?r=auth/checkAccessToken" + HttpUtils.paramsConvertUrl(params);

        HttpUtils.doGetAsyn(mActivity, uriAPI, new HttpUtils.CallBack() {

            @Override
            public void onRequestComplete(String result) {
                try {
                    // All outcomes go through onSuccess with code 1000 or 1001, as in
                    // accountLogin.
                    if (result == null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("code", 1001);
                        bundle.putString("message", "登录失败");
                        userLoginCallBack.onSuccess(bundle);
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");

                    if (code == 1) {

                        String access_token = jsonObject.getJSONObject("result").getString("access_token");
                        String username = jsonObject.getJSONObject("result").getString("username");
                        String gameuserkey = jsonObject.getJSONObject("result").getString("gameuserkey");

                        // The returned token replaces the one sent, the stored password is cleared
                        // and loginType becomes PHONE_LOGIN, so the next login() takes the token
                        // path.
                        SPUtils.getInstance(mActivity).put("access_token", access_token);
                        SPUtils.getInstance(mActivity).put("username", username);
                        SPUtils.getInstance(mActivity).remove("password");
                        SPUtils.getInstance(mActivity).put("loginType", PHONE_LOGIN);

                        Bundle bundle = new Bundle();
                        bundle.putInt("code", 1000);
                        bundle.putString("access_token", access_token);
                        bundle.putString("gameuserkey", gameuserkey);
                        userLoginCallBack.onSuccess(bundle);

                        int is_certificate = jsonObject.getJSONObject("result").getInt("is_certificate");

                        if (is_certificate == 0) {
                            showBindingView(mActivity);  //实名未认证
                        }
                        showGameFloat();  //显示游戏浮点
                        // Only callers that pass true get their screen closed; login() passes
                        // false.
                        if (finishActivity) {
                            mActivity.finish();
                        }
                    } else {
                        // Only loginType is removed; the rejected token stays stored, but with no
                        // login type the next login() shows the quick-login view.
                        SPUtils.getInstance(mActivity).remove("loginType");

                        Bundle bundle = new Bundle();
                        bundle.putInt("code", 1001);
                        bundle.putString("message", jsonObject.getString("message"));
                        userLoginCallBack.onSuccess(bundle);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Bundle bundle = new Bundle();
                    bundle.putInt("code", 1001);
                    bundle.putString("message", "登录失败");
                    userLoginCallBack.onSuccess(bundle);
                }
            }
        });
    }

    /**
     * 显示登录界面
     *
     * @param activity
     * @param loginType
     * @param callBackListener
     */
    private void showLoginView(Activity activity, int loginType, CallBackListener<Bundle> callBackListener) {

        // The listener goes to JDLoginActivity through its static setter before the screen starts,
        // while the LOGIN_TYPE extra carries one of its view constants.
        JDLoginActivity.setCallBackListener(callBackListener);
        Intent intent = new Intent(activity, JDLoginActivity.class);
        intent.putExtra("LOGIN_TYPE", loginType);
        activity.startActivity(intent);
    }


    /**
     * 显示实名认证界面
     */
    private void showBindingView(Activity activity) {
        // The binding screen is started with no extras and no result is awaited.
        Intent intent = new Intent(activity, JDBindingIDActivity.class);
        activity.startActivity(intent);
    }


    /**
     * 显示游戏悬浮
     */
    private void showGameFloat() {
        // Uses the activity saved by login(), not the one that completed the login.
        GameFloatWindowMgr.showSmallwin(gameActivity);
    }

    /**
     * Single-method callback used by randUser with a Bundle, userRegister with a Boolean and
     * userLogin with a Bundle.
     */
    public interface UserLoginCallBack<T> {
        void onRequestComplete(T result);
    }
}
