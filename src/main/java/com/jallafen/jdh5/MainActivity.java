/*
 * Hosts the H5 game in a WebView and bridges it to the native SDK. On API 23 and later, start-up
 * waits until READ_PHONE_STATE is held. After that, initView builds the game URL from manifest
 * meta-data and the device ID, loads it, and registers a JavaScript object named native. The page
 * calls native.sendMessage with a JSON string whose code selects init, login, pay or role
 * submission. Results go back to the page through JDCore.invokeJavaScript as maps holding code (1
 * success, 0 failure), msg, and an action equal to the request code.
 */
package com.jallafen.jdh5;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.jallafen.gamesdk.common.utils_base.interfaces.CallBackListener;
import com.jallafen.gamesdk.common.utils_base.utils.ContextUtils;
import com.jallafen.gamesdk.common.utils_base.utils.LogUtils;
import com.jallafen.gamesdk.common.utils_base.utils.ParameterUtils;
import com.jallafen.gamesdk.common.utils_ui.ToastUtils;
import com.jallafen.jdh5.controller.JDLogin;
import com.jallafen.jdh5.controller.JDPay;
import com.jallafen.jdh5.entity.PayEntity;
import com.jallafen.jdh5.entity.RoleEntity;
import com.jallafen.jdh5.utils.Utils;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Assigned only in initView, so it stays null until the permission step lets initView run.
     */
    private WebView wvTask;

    /**
     * Base game page. It ends with '?', so initView appends the query pairs directly, and its host
     * is the only one whose links load inside the WebView.
     */
    private String url = "https://login.h5-game.example/game/mjxw.html?";

    // 此参数固定，用于参数区分
    private String sdkType = "android";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Below API 23, permissions are granted at install time, so the page loads at once. On
        // newer versions, a fresh request defers initView to onRequestPermissionsResult under
        // request code 10171.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!ContextUtils.checkPermission(this, Manifest.permission.READ_PHONE_STATE)) //检查读取手机状态权限是否已经授予
                //请求权限,第二个参数是一个字符串数组，可以填写多个
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 10171);
            else {
                initView();
            }
        } else {
            initView();
        }
    }

    private void initView() {
        //初始化WebView
        wvTask = (WebView) findViewById(R.id.wv_task);
        // JavaScript must be on for both the game and the native bridge registered at the end of
        // this method.
        wvTask.getSettings().setJavaScriptEnabled(true);        //设置支持javaScript脚本
        wvTask.getSettings().setDomStorageEnabled(true);        //启用DOM存储
        wvTask.getSettings().setSupportZoom(true);              //设置可以支持缩放
        wvTask.getSettings().setBuiltInZoomControls(true);      //设置出现缩放工具
        wvTask.getSettings().setDisplayZoomControls(true);
        wvTask.getSettings().setBlockNetworkImage(false);        //允许加载网络图片
        wvTask.getSettings().setLoadsImagesAutomatically(true);
        wvTask.getSettings().setDefaultTextEncodingName("utf-8");

        //从AndroidManifest.xml文件中获取应用ID和渠道ID
        String jdAppId = ParameterUtils.getMetaData(this, "JDAppId");
        String jdChannelId = ParameterUtils.getMetaData(this, "JDChannelId");

        // 获取设备唯一标识
        String deviceId = Utils.getInstance().getDeviceId(MainActivity.this);
        LogUtils.d("JDSDK", "获取到的DeviceId：" + deviceId);

        // 拼接URL
        String gameUrl = url + "jdGameId=" + jdAppId + "&packageId=" + jdChannelId + "&deviceId=" + deviceId
                + "&sdkType=" + sdkType;
        // For meta-data values A and B and device ID D, gameUrl is the base URL followed by
        // jdGameId=A&packageId=B&deviceId=D&sdkType=android. A null value appears as the text
        // null.
        LogUtils.d("JDSDK", "游戏url：" + gameUrl);
        wvTask.loadUrl(gameUrl);           //设置要加载的HTML页面路径
        // Link navigation from the page passes through this client. It returns true in both
        // branches, so the WebView never follows a link itself and the code decides where each one
        // goes.
        wvTask.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 只有游戏域名的页面在此加载，能调用JS接口；其他网站交给浏览器
                if (Uri.parse(MainActivity.this.url).getHost().equals(Uri.parse(url).getHost())) {
                    // The host test above reads the base-URL field through MainActivity.this
                    // because the url parameter shadows it. The test compares hosts only, so any
                    // path on the game host loads here.
                    view.loadUrl(url);
                } else {
                    // Links to other hosts open in whatever app handles ACTION_VIEW. If no app
                    // can, the error is only printed and the current page stays.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });
        //注册JS接口
        addJavascriptInterface(wvTask);
    }

    //注册JS接口
    public void addJavascriptInterface(final WebView webView) {
        // Exposes one object to page JavaScript under the name native, so the page calls
        // native.sendMessage(jsonString).
        webView.addJavascriptInterface(new Object() {

            @JavascriptInterface      //JS接口，固定不可修改
            public void sendMessage(String message) {

                try {
                    // The message must be a JSON object with an integer code, and cases 3 and 4
                    // also need a data object. A parse failure or a missing key jumps to the catch
                    // at the end, and the page gets no reply.
                    JSONObject json = new JSONObject(message);

                    int code = json.getInt("code");

                    switch (code) {
                        // Code 1 hands the activity and this WebView to JDCore.jdInit; this branch
                        // sends no reply itself.
                        case 1:
                            // 初始化方法
                            JDCore.getInstance().jdInit(MainActivity.this, webView);
                            break;
                        // Code 2 starts login, and the outcome arrives later through the listener.
                        // Every reply it sends carries action 2, the same value as the request
                        // code.
                        case 2:
                            // 登录方法
                            JDLogin.getInstance().login(MainActivity.this, new CallBackListener<Bundle>() {
                                @Override
                                public void onSuccess(Bundle entity) {
                                    // This code is the login result from the Bundle, not the
                                    // message code it shadows. A value of 1000 sends code 1 with
                                    // access_token and gameuserkey, 1001 sends code 0 with the
                                    // Bundle's message, and any other value sends nothing.
                                    int code = entity.getInt("code");
                                    switch (code) {
                                        case 1000:
                                            LogUtils.d("JDSDK", "登录成功");
                                            String access_token = entity.getString("access_token");
                                            String gameuserkey = entity.getString("gameuserkey");

                                            Map<String, Object> retLoginMap = new HashMap<>();
                                            retLoginMap.put("code", 1);
                                            retLoginMap.put("msg", "登录成功！");
                                            retLoginMap.put("action", 2);
                                            retLoginMap.put("access_token", access_token);
                                            retLoginMap.put("gameuserkey", gameuserkey);
                                            JDCore.getInstance().invokeJavaScript(webView, retLoginMap);
                                            break;
                                        case 1001:
                                            LogUtils.d("JDSDK", "登录失败");

                                            Map<String, Object> retLoginFailMap = new HashMap<>();
                                            retLoginFailMap.put("code", 0);
                                            retLoginFailMap.put("msg", entity.getString("message"));
                                            retLoginFailMap.put("action", 2);
                                            JDCore.getInstance().invokeJavaScript(webView, retLoginFailMap);
                                            break;
                                    }
                                }

                                // A failed login call sends a reply of the same shape as result
                                // 1001, using the listener's msg as the text.
                                @Override
                                public void onFailure(int code, String msg) {
                                    LogUtils.d("JDSDK", "登录失败");

                                    Map<String, Object> retLoginFailMap = new HashMap<>();
                                    retLoginFailMap.put("code", 0);
                                    retLoginFailMap.put("msg", msg);
                                    retLoginFailMap.put("action", 2);
                                    JDCore.getInstance().invokeJavaScript(webView, retLoginFailMap);
                                }
                            });
                            break;
                        // Code 3 turns data into a PayEntity with Gson and creates the order. True
                        // from the listener becomes code 1, while false or onFailure both become
                        // code 0 with the same fixed text, all under action 3.
                        case 3:
                            // 支付
                            Gson gson = new Gson();
                            PayEntity payInfo = gson.fromJson(json.getJSONObject("data").toString(), PayEntity.class);
                            JDPay.getInstance().createOrder(MainActivity.this, payInfo, new CallBackListener<Boolean>() {
                                @Override
                                public void onSuccess(Boolean entity) {
                                    if (entity) {
                                        Map<String, Object> retMap = new HashMap<>();
                                        retMap.put("code", 1);
                                        retMap.put("msg", "支付成功！");
                                        retMap.put("action", 3);
                                        JDCore.getInstance().invokeJavaScript(webView, retMap);
                                    } else {
                                        Map<String, Object> retMap = new HashMap<>();
                                        retMap.put("code", 0);
                                        retMap.put("msg", "支付失败！");
                                        retMap.put("action", 3);
                                        JDCore.getInstance().invokeJavaScript(webView, retMap);
                                    }
                                }

                                @Override
                                public void onFailure(int code, String msg) {
                                    Map<String, Object> retMap = new HashMap<>();
                                    retMap.put("code", 0);
                                    retMap.put("msg", "支付失败！");
                                    retMap.put("action", 3);
                                    JDCore.getInstance().invokeJavaScript(webView, retMap);
                                }
                            });
                            break;
                        // Code 4 maps data to a RoleEntity and passes it with the WebView to
                        // JDCore.submitRoleInfo; this branch sends no reply itself.
                        case 4:
                            // 提交角色信息
                            Gson uGson = new Gson();
                            RoleEntity roleInfo = uGson.fromJson(json.getJSONObject("data").toString(), RoleEntity.class);
                            JDCore.getInstance().submitRoleInfo(MainActivity.this, roleInfo, webView);

                            break;
                        // Unknown codes are only logged together with the whole message.
                        default:
                            LogUtils.d("JDSDK", "default：" + json.toString());
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, "native");
    }

    /**
     * Returning false without calling super skips Activity's default back handling, so the back
     * key does not close the game screen; other keys still go to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Matches the request made in onCreate. On denial, initView never runs, so neither the
            // page nor the bridge is set up until onCreate runs again.
            case 10171:
                // 如果请求被取消，则结果数组为空。
                //如果权限请求成功
                //权限请求成功回调。
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initView();
                } else {
                    //用户拒绝授权
                    ToastUtils.showToast(this, "权限已被用户拒绝");
                }
                break;
        }
    }
}
