/*
 * Creates a payment order on the server and then opens the payment screen for it. createOrder
 * reads the token from SPUtils and the game and channel ids via ParameterUtils, encodes the
 * PayEntity fields into a GET request, and on code 1 hands the returned session and order number
 * to showPayView. showPayView registers a PayCallBack on JDPayActivity that turns its result codes
 * into calls on the caller's listener, then starts that activity, so the listener hears back only
 * after the payment screen reports.
 */
package com.jallafen.jdh5.controller;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.jallafen.gamesdk.common.utils_base.cache.SPUtils;
import com.jallafen.gamesdk.common.utils_base.interfaces.CallBackListener;
import com.jallafen.gamesdk.common.utils_base.net.HttpUtils;
import com.jallafen.gamesdk.common.utils_base.utils.LogUtils;
import com.jallafen.gamesdk.common.utils_base.utils.ParameterUtils;
import com.jallafen.gamesdk.common.utils_base.utils.T;
import com.jallafen.jdh5.activity.JDBindingIDActivity;
import com.jallafen.jdh5.activity.JDPayActivity;
import com.jallafen.jdh5.entity.PayEntity;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付管理类，提供支付功能（创建订单，请求支付）
 */
public class JDPay {

    private final String TAG = getClass().getSimpleName();  //获取类名
    private static volatile JDPay INSTANCE = null;

    private double amount = 0.00;  //支付金额
    /**
     * Overwritten with the server's game_user_id on every successful order and kept on the
     * singleton between calls.
     */
    private String game_user_id = "";  //游戏用户ID

    //获取本类对象
    public static JDPay getInstance() {

        if (INSTANCE == null) {
            synchronized (JDPay.class) {
                if (INSTANCE == null) {
                    INSTANCE = new JDPay();
                }
            }
        }
        return INSTANCE;
    }


    /**
     * 创建订单
     *
     * @param activity
     * @param payEntity        创建订单的必要参数
     * @param callBackListener
     */
    public void createOrder(final Activity activity, PayEntity payEntity, final CallBackListener<Boolean> callBackListener) {

        String access_token = SPUtils.getInstance(activity).getString("access_token");
        String game_id = ParameterUtils.getMetaData(activity, "JDAppId");
        String package_id = ParameterUtils.getMetaData(activity, "JDChannelId");

        LogUtils.d(TAG, "创建订单参数：" + payEntity.toString());

        Map<String, Object> params = new HashMap<>();
        try {
            // Values are URLEncoder-encoded as UTF-8 before paramsConvertUrl; an exception stops
            // filling the map, yet the request below is still sent with whatever entries were
            // added.
            params.put("Server", URLEncoder.encode(payEntity.getServerName(), "utf-8"));
            // Money is divided by 100.00 to get yuan: a getMoney() of 648 gives 6.48. Amount is
            // the only value put in unencoded.
            double amount = payEntity.getMoney() / 100.00;
            LogUtils.d("JDSDK", "cp传入的支付支付金额：" + amount + "元");
            params.put("Amount", amount);
            params.put("Code", URLEncoder.encode(payEntity.getGorder(), "utf-8"));
            params.put("Player", URLEncoder.encode(payEntity.getRoleName(), "utf-8"));
            params.put("Description", URLEncoder.encode(payEntity.getProductDesc(), "utf-8"));
            params.put("NotifyUrl", URLEncoder.encode(payEntity.getNotifyUrl(), "utf-8"));
            params.put("Name", URLEncoder.encode(payEntity.getRoleName(), "utf-8"));

            params.put("access_token", URLEncoder.encode(access_token, "utf-8"));
            params.put("game_id", URLEncoder.encode(game_id, "utf-8"));
            params.put("package_id", URLEncoder.encode(package_id, "utf-8"));
            params.put("EXT", URLEncoder.encode(payEntity.getExtension(), "utf-8"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        String uriAPI = "https://api.sdkserver.example/index.php?r=order/orderCreate" + HttpUtils.paramsConvertUrl(params);
        // 请求地址含token，不写入日志
        LogUtils.d(TAG, "创建订单请求");

        HttpUtils.doGetAsyn(activity, uriAPI, new HttpUtils.CallBack() {

            @Override
            public void onRequestComplete(String result) {

                // A null response reports code 0 through onFailure.
                if (result == null) {
                    T.show(activity, "创建订单服失败!", Toast.LENGTH_LONG);
                    callBackListener.onFailure(0, "创建订单服失败!");
                } else {
                    LogUtils.d(TAG, "创建订单服务器返回：" + result);

                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");

                        // Code 1 carries order_no, game_user_id and session in result; the session
                        // and order number are what showPayView passes to the payment screen.
                        if (code == 1) {
                            String order = jsonObject.getJSONObject("result").getString("order_no");
                            game_user_id = jsonObject.getJSONObject("result").getString("game_user_id");
                            String session = jsonObject.getJSONObject("result").getString("session");
                            showPayView(activity, session, order, callBackListener);
                        } else if (code == 7000001) {  //没有实名认证
                            Intent intent = new Intent(activity, JDBindingIDActivity.class);
                            activity.startActivity(intent);
                            callBackListener.onFailure(code, jsonObject.getString("message"));
                        } else {
                            callBackListener.onFailure(code, jsonObject.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse error reports code 0 with the same message as a null response.
                        callBackListener.onFailure(0, "创建订单服失败!");
                    }
                }
            }
        });
    }


    /**
     * 显示支付界面
     *
     * @param activity
     * @param session          session
     * @param orderNo          订单号
     * @param callBackListener
     */
    public void showPayView(final Activity activity, String session, String orderNo, final CallBackListener<Boolean> callBackListener) {

        // The pay callback is set anew on each call, so only the listener of the most recent order
        // hears back from JDPayActivity.
        JDPayActivity.setCallBackListener(new PayCallBack() {
            @Override
            public void onRequestComplete(int result, String message) {

                // 1007 maps to onSuccess(true), 1009 to onSuccess(false) and 1008 to onFailure
                // with its message; any other code is ignored and the caller hears nothing.
                switch (result) {

                    case 1007:
                        callBackListener.onSuccess(true);  //支付成功
                        break;

                    case 1008:
                        callBackListener.onFailure(result, message); //支付失败
                        break;

                    case 1009:
                        callBackListener.onSuccess(false); //未完成支付
                        break;

                    default:
                        break;
                }
            }
        });
        // The session and order number travel as the session and order extras.
        Intent intent = new Intent(activity, JDPayActivity.class);
        intent.putExtra("session", session);
        intent.putExtra("order", orderNo);
        activity.startActivity(intent);
    }

    public interface PayCallBack {
        void onRequestComplete(int result, String message);
    }
}
