/*
 * Connects a web game page in an X5 WebView to the SDK server. Each public method reads the app
 * and channel IDs from the manifest meta-data keys JDAppId and JDChannelId and builds query
 * parameters. It sends them with HttpUtils.doGetAsyn and reports to the page through
 * invokeJavaScript, whose maps carry code (1 success, 0 failure) and action (1 init, 2 login, 3
 * order or payment). SPUtils is the shared store: jdInit caches support contacts and button
 * images, and login saves access_token. createOrder, fxCheckPay and submitRoleInfo read that token
 * back, so a successful login has to come first.
 */
package com.jallafen.jdh5;

import android.app.Activity;
import android.widget.Toast;

import com.jallafen.gamesdk.common.utils_base.cache.SPUtils;
import com.jallafen.gamesdk.common.utils_base.net.HttpUtils;
import com.jallafen.gamesdk.common.utils_base.utils.LogUtils;
import com.jallafen.gamesdk.common.utils_base.utils.ParameterUtils;
import com.jallafen.gamesdk.common.utils_base.utils.T;
import com.jallafen.jdh5.entity.PayEntity;
import com.jallafen.jdh5.entity.RoleEntity;
import com.jallafen.jdh5.utils.JDSignUtils;
import com.jallafen.jdh5.utils.Utils;
import com.tencent.smtt.sdk.WebView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance serves the whole process; userList is its only state, and every callback
 * reaches back through getInstance().
 */
public class JDCore {

    private static JDCore instance;
    /**
     * Filled from result.userlists by each successful jdInit reply; nothing here clears it, so a
     * second init appends the same names again.
     */
    private List<String> userList = new ArrayList<>();

    public static synchronized JDCore getInstance() {
        if (instance == null) {
            instance = new JDCore();
        }
        return instance;
    }

    /**
     * On success the init reply's contacts, images and group data are left in SPUtils, and the
     * page gets one action-1 callback per outcome.
     */
    public void jdInit(final Activity mActivity, final WebView webView) {

        final String mAppKey = ParameterUtils.getMetaData(mActivity, "JDAppId");
        String mPackageId = ParameterUtils.getMetaData(mActivity, "JDChannelId");

        // Missing meta-data reports failure to the page at once, and no request is sent.
        if (mAppKey == null || mPackageId == null) {
            Map map = new HashMap<>();
            map.put("code", 0);
            map.put("action", 1);
            map.put("msg", "参数错误！");
            JDCore.getInstance().invokeJavaScript(webView, map);
            return;
        }

        Map map = new HashMap<>();
        map.put("game_id", mAppKey);
        map.put("package_id", mPackageId);
        // The same device ID is sent under both idfa and identif.
        map.put("idfa", Utils.getInstance().getDeviceId(mActivity));
        map.put("identif", Utils.getInstance().getDeviceId(mActivity));

        String url = "http://api.sdk-host.example/index.php?r=game/setting" + HttpUtils.paramsConvertUrl(map);
        LogUtils.d("JDSDK", "初始化url：" + url);
        //初始化发送请求
        HttpUtils.doGetAsyn(mActivity, url, new HttpUtils.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                try {
                    // A null result means the request produced no body, and it is reported like a
                    // server-side failure.
                    if (result == null) {
                        Map map = new HashMap<>();
                        map.put("code", 0);
                        map.put("action", 1);
                        map.put("msg", "初始化失败");
                        JDCore.getInstance().invokeJavaScript(webView, map);
                        return;
                    }

                    // Any missing key or wrong type throws JSONException, and the catch below
                    // sends the same failure message. Entries already added to userList stay there
                    // even if a later key such as kf is absent.
                    JSONObject jobj = new JSONObject(result);
                    int code = jobj.getInt("code");
                    if (code == 1) {
                        JSONArray userListJson = jobj.getJSONObject("result").getJSONArray("userlists");
                        for (int i = 0; i < userListJson.length(); i++) {
                            userList.add(userListJson.getString(i));
                        }

                        String kfQQ = jobj.getJSONObject("result").getString("kf");
                        SPUtils.getInstance(mActivity).put("kfQQ", kfQQ);
                        String kfTel = jobj.getJSONObject("result").getString("kf_phone");
                        SPUtils.getInstance(mActivity).put("kf_phone", kfTel);
                        JSONObject imgBtn = jobj.getJSONObject("result").getJSONObject("ImgBtn");
                        //放浮标
                        JSONArray homeBtn = imgBtn.getJSONArray("home");
                        for (int i = 0; i < homeBtn.length(); i++) {
                            String key = homeBtn.getJSONObject(i).getString("key");
                            String value = homeBtn.getJSONObject(i).getString("image");
                            SPUtils.getInstance(mActivity).put(key, value);
                        }

                        //放礼包栏信息
                        JSONArray packClass = imgBtn.getJSONArray("group");
                        // Stored as a JSON array string, so readers must parse it again.
                        SPUtils.getInstance(mActivity).put("group", packClass.toString());

                        Map map = new HashMap<>();
                        map.put("code", 1);
                        map.put("action", 1);
                        map.put("msg", "初始化成功！");
                        JDCore.getInstance().invokeJavaScript(webView, map);

                    } else {
                        Map map = new HashMap<>();
                        map.put("code", 0);
                        map.put("action", 1);
                        map.put("msg", "初始化失败");
                        JDCore.getInstance().invokeJavaScript(webView, map);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Map map = new HashMap<>();
                    map.put("code", 0);
                    map.put("action", 1);
                    map.put("msg", "初始化失败");
                    JDCore.getInstance().invokeJavaScript(webView, map);
                }
            }
        });
    }

    /**
     * 登录请求
     *
     * @param channel     渠道号
     * @param adId        投放id
     */
    private void fxLogin(final Activity mActivity, String channelName, String channelCode, String channel, String adId, final WebView webView) {

        String mAppKey = ParameterUtils.getMetaData(mActivity, "JDAppId");
        String mPackageId = ParameterUtils.getMetaData(mActivity, "JDChannelId");

        // If any value to encode is null, URLEncoder.encode throws and the catch leaves mUrl null.
        // The device ID at the end is appended without encoding.
        String mUrl = null;
        try {
            mUrl = "https://api.sdk-host.example/index.php?r=auth/Authorize&" + "username=" + URLEncoder.encode(channelName, "utf-8") + "&password=" + URLEncoder.encode(channelCode, "utf-8") + "&game_id=" +
                    URLEncoder.encode(mAppKey, "utf-8") + "&package_id=" + URLEncoder.encode(mPackageId, "utf-8") + "&auto_register=" + "true" + "&channel_type=" +
                    "oppo" + "&channel=" + URLEncoder.encode(channel, "utf-8") + "&adId=" + URLEncoder.encode(adId, "utf-8") + "&imei=" + Utils.getInstance().getDeviceId(mActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 请求地址含密码，不写入日志
        LogUtils.d("JDSDK", "登录请求");

        HttpUtils.doGetAsyn(mActivity, mUrl, new HttpUtils.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                LogUtils.d("JDSDK", "登录请求结果" + result);
                try {

                    // Every login reply to the page uses action 2.
                    if (result == null) {
                        Map map = new HashMap<>();
                        map.put("code", 0);
                        map.put("msg", "登录失败");
                        map.put("action", 2);
                        JDCore.getInstance().invokeJavaScript(webView, map);
                        return;
                    }

                    JSONObject resultJson = new JSONObject(result);
                    if (resultJson.getInt("code") == 1) {
                        // The token is saved in SPUtils for the later order, payment and role
                        // calls; gameuserkey is only passed on to the page.
                        String token = resultJson.getJSONObject("result").getString("access_token");
                        String gameuserkey = resultJson.getJSONObject("result").getString("gameuserkey");
                        SPUtils.getInstance(mActivity).put("access_token", token);

                        Map map = new HashMap<>();
                        map.put("code", 1);
                        map.put("msg", "登录成功！");
                        map.put("action", 2);
                        map.put("access_token", token);
                        map.put("gameuserkey", gameuserkey);
                        JDCore.getInstance().invokeJavaScript(webView, map);

                    } else {
                        // The server's message is shown as a toast before the generic failure goes
                        // to the page.
                        T.showShort(mActivity, resultJson.getString("message"));
                        Map map = new HashMap<>();
                        map.put("code", 0);
                        map.put("msg", "登录失败");
                        map.put("action", 2);
                        JDCore.getInstance().invokeJavaScript(webView, map);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Money arrives in fen; the token comes from the last successful login.
     */
    public void createOrder(final Activity mActivity, PayEntity payEntity, final WebView webView) {

        String token = SPUtils.getInstance(mActivity).getString("access_token");
        String mAppKey = ParameterUtils.getMetaData(mActivity, "JDAppId");
        String mPackageId = ParameterUtils.getMetaData(mActivity, "JDChannelId");

        HashMap map = new HashMap();
        try {
            // Values are URL-encoded here before paramsConvertUrl; Amount is put in as a number
            // without encoding.
            map.put("Server", URLEncoder.encode(payEntity.getServerName(), "utf-8"));
            //金额单位由分转换为元
            double money = payEntity.getMoney() / 100.0;

            LogUtils.d("JDSDK", "cp传入的支付支付金额：" + money + "元");
            map.put("Amount", money);
            map.put("Code", URLEncoder.encode(payEntity.getGorder(), "utf-8"));
            map.put("Player", URLEncoder.encode(payEntity.getRoleName(), "utf-8"));
            map.put("Description", URLEncoder.encode(payEntity.getProductDesc(), "utf-8"));
            map.put("NotifyUrl", URLEncoder.encode(payEntity.getNotifyUrl(), "utf-8"));
            map.put("Name", URLEncoder.encode(payEntity.getRoleName(), "utf-8"));
            map.put("access_token", URLEncoder.encode(token, "utf-8"));
            map.put("game_id", URLEncoder.encode(mAppKey, "utf-8"));
            map.put("package_id", URLEncoder.encode(mPackageId, "utf-8"));
            map.put("EXT", URLEncoder.encode(payEntity.getExtension(), "utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = "https://api.sdk-host.example/index.php?r=order/orderCreate" + HttpUtils.paramsConvertUrl(map);
        // 请求地址含token，不写入日志
        LogUtils.d("JDSDK", "创建订单请求");

        HttpUtils.doGetAsyn(mActivity, url, new HttpUtils.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                // With no body only a toast appears; the page is not called back.
                if (result == null) {
                    T.show(mActivity, "创建订单服失败!", Toast.LENGTH_LONG);
                    return;
                }
                LogUtils.d("JDSDK", "创建订单服务器返回：" + result);

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    if (code == 1) {
                        String order_no = jsonObject.getJSONObject("result").getString("order_no");

                    } else {
                        // Any code other than 1 is reported to the page as an action-3 failure.
                        Map map = new HashMap<>();
                        map.put("code", 0);
                        map.put("msg", "创建订单失败！");
                        map.put("action", 3);
                        JDCore.getInstance().invokeJavaScript(webView, map);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The order number is checked against the server, and the outcome goes to the page as action
     * 3.
     */
    public void fxCheckPay(final Activity mActivity, float amount, String orderNo, final WebView webView) {

        String mToken = SPUtils.getInstance(mActivity).getString("access_token");
        String mAppKey = ParameterUtils.getMetaData(mActivity, "JDAppId");
        String mPackageId = ParameterUtils.getMetaData(mActivity, "JDChannelId");

        Map map = new HashMap();
        map.put("order_no", orderNo);
        map.put("access_token", mToken);
        map.put("game_id", mAppKey);
        map.put("package_id", mPackageId);

        String url = "https://api.sdk-host.example/index.php?r=order/check" + HttpUtils.paramsConvertUrl(map);
        LogUtils.d("fxCheckPay: " + orderNo);
        HttpUtils.doGetAsyn(mActivity, url, new HttpUtils.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                LogUtils.d("onRequestComplete: " + result);
                if (result == null) {
                    T.show(mActivity, "检查订单异常!", Toast.LENGTH_LONG);
                    return;
                }

                try {
                    JSONObject jobj = new JSONObject(result);
                    int code = jobj.getInt("code");
                    // Reply codes map to page results: 0 becomes a cancel (code 0), 1 a success
                    // (code 1), and any other value such as 2 passes the server's message on with
                    // code 0.
                    if (code == 0) {
                        Map map = new HashMap();
                        map.put("code", 0);
                        map.put("msg", "取消支付！");
                        map.put("action", 3);
                        JDCore.getInstance().invokeJavaScript(webView, map);
                    } else if (code == 1) {
                        Map map = new HashMap();
                        map.put("code", 1);
                        map.put("msg", "支付成功！");
                        map.put("action", 3);
                        JDCore.getInstance().invokeJavaScript(webView, map);
                    } else {
                        LogUtils.d("JDSDK", "支付失败:" + jobj.getString("message"));
                        Map map = new HashMap();
                        map.put("code", 0);
                        map.put("msg", jobj.getString("message"));
                        map.put("action", 3);
                        JDCore.getInstance().invokeJavaScript(webView, map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Role fields are cached locally, then a signed report goes to the server whose reply is only
     * logged.
     */
    public void submitRoleInfo(final Activity mActivity, RoleEntity roleEntity, final WebView webView) {
        //上报角色信息
        String route = "";
        // Event 1 maps to create, 2 to login, 3 to levelup and 4 to rename. Any other event leaves
        // route empty, but the role is still cached and reported.
        switch (roleEntity.getEvent()) {
            case 1:
                //创建
                LogUtils.d("JDSDK", "角色创建信息上报参数：" + roleEntity.toString());
                route = "create";
                break;
            case 2:
                //登录
                LogUtils.d("JDSDK", "角色信息登录上报参数：" + roleEntity.toString());
                route = "login";
                break;
            case 3:
                //升级
                LogUtils.d("JDSDK", "角色信息升级上报参数：" + roleEntity.toString());
                route = "levelup";
                break;
            case 4:
                //修改
                LogUtils.d("JDSDK", "角色信息修改上报参数：" + roleEntity.toString());
                route = "rename";
                break;
            default:
                break;
        }
        // Caching happens before and apart from the request, so it takes effect even when the
        // report fails; rolePower is stored under moneyNum.
        SPUtils.getInstance(mActivity).put("roleID", roleEntity.getRoleID());
        SPUtils.getInstance(mActivity).put("roleName", roleEntity.getRoleName());
        SPUtils.getInstance(mActivity).put("roleLevel", roleEntity.getRoleLevel());
        SPUtils.getInstance(mActivity).put("serverID", roleEntity.getServerID());
        SPUtils.getInstance(mActivity).put("serverName", roleEntity.getServerName());
        SPUtils.getInstance(mActivity).put("moneyNum", roleEntity.getRolePower());
        SPUtils.getInstance(mActivity).put("roleCreateTime", roleEntity.getRoleCreateTime());
        SPUtils.getInstance(mActivity).put("roleLevelUpTime", roleEntity.getRoleUpLevelTime());
        SPUtils.getInstance(mActivity).put("vip", roleEntity.getRoleVipLevel());


        String access_token = SPUtils.getInstance(mActivity).getString("access_token");

        // The signature is computed over the already-encoded values, and sign is added afterwards,
        // so it is not part of its own input.
        HashMap map = new HashMap();
        try {
            map.put("access_token", URLEncoder.encode(access_token, "utf-8"));
            map.put("route", URLEncoder.encode(route, "utf-8"));
            map.put("player_id", URLEncoder.encode(roleEntity.getRoleID(), "utf-8"));
            map.put("server_id", URLEncoder.encode(roleEntity.getServerID(), "utf-8"));
            map.put("server_name", URLEncoder.encode(roleEntity.getServerName(), "utf-8"));
            map.put("player_name", URLEncoder.encode(roleEntity.getRoleName(), "utf-8"));
            map.put("player_level", URLEncoder.encode(roleEntity.getRoleLevel(), "utf-8"));
            map.put("device_id", URLEncoder.encode(Utils.getInstance().getDeviceId(mActivity), "utf-8"));
            String sign = JDSignUtils.getVivoSign(map, "YOUR_SIGN_KEY");
            LogUtils.d("JDSDK", "上报签名：" + sign);
            map.put("sign", sign);

            // This call uses paramsConvertUrlStr, unlike the other requests, to match the signed
            // map.
            String url = "https://api.sdk-host.example/index.php?r=pay/upGradeGameRoles" + HttpUtils.paramsConvertUrlStr(map);
            // 请求地址含token，不写入日志
            LogUtils.d("JDSDK", "角色信息上报");
            HttpUtils.doGetAsyn(mActivity, url, new HttpUtils.CallBack() {
                @Override
                public void onRequestComplete(String result) {
                    LogUtils.d("JDSDK", "角色信息服务器回调：" + result);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The JSON is built on the calling thread. post queues loadUrl on the WebView's UI thread, so
     * HTTP callbacks can call this method.
     */
    public void invokeJavaScript(final WebView webView, final Map map) {
        JSONObject json = new JSONObject(map);
        LogUtils.d("JDSDK", "返回给JS的数据：" + json);
        webView.post(new Runnable() {
            @Override
            public void run() {
                // The page must define a global nativeCallback function; the JSON is inlined as an
                // object literal argument.
                webView.loadUrl("javascript:nativeCallback(" + json + ")");
            }
        });
    }
}
