/*
 * Shows a payment page in a WebView and reports the outcome to a static JDPay.PayCallBack. The
 * page address comes from the session extra and the order number from the order extra. Links whose
 * scheme is not http or https are sent to other apps. When the user taps the complete text, an
 * asynchronous order check runs, and the server code picks the result passed to the callback
 * before the screen closes.
 */
package com.jallafen.jdh5.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallafen.gamesdk.common.utils_base.cache.SPUtils;
import com.jallafen.gamesdk.common.utils_base.net.HttpUtils;
import com.jallafen.gamesdk.common.utils_base.utils.ParameterUtils;
import com.jallafen.gamesdk.common.utils_base.utils.ResourceUtils;
import com.jallafen.gamesdk.common.utils_ui.ToastUtils;
import com.jallafen.jdh5.controller.JDPay;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class JDPayActivity extends Activity {

    private WebView wvPay;
    private TextView tvComplete;
    private ProgressBar pbPayLoading;

    private String session;
    private String order;
    /**
     * Static, so one value is shared by every instance and the last one set wins. It has to be set
     * through setCallBackListener before a check result arrives.
     */
    private static JDPay.PayCallBack mPayCallBack;

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            pbPayLoading.setVisibility(View.VISIBLE);

            String access_token = SPUtils.getInstance(JDPayActivity.this).getString("access_token");
            String jdAppId = ParameterUtils.getMetaData(JDPayActivity.this, "JDAppId");
            String jdChannelId = ParameterUtils.getMetaData(JDPayActivity.this, "JDChannelId");

            // The check sends the order number from the intent, the stored access_token, and the
            // app and channel IDs from manifest meta-data.
            Map<String, String> params = new HashMap<>();
            params.put("order_no", order);

            params.put("access_token", access_token);
            params.put("game_id", jdAppId);
            params.put("package_id", jdChannelId);

            String urlStr = "https://api.game-sdk.example/index.php?r=order/check"
                    + HttpUtils.paramsConvertUrl(params);

            HttpUtils.doGetAsyn(JDPayActivity.this, urlStr, new HttpUtils.CallBack() {
                @Override
                public void onRequestComplete(String result) {

                    // An empty or null result only hides the spinner. There is no callback and no
                    // finish, so the user can tap complete again.
                    if(result == null || result.equals("")) {
                        pbPayLoading.setVisibility(View.GONE);
                        return;
                    }
                    try {

                        JSONObject json = new JSONObject(result);

                        // Server code 0 maps to result 1009 (cancelled), 1 to 1007 (paid), and any
                        // other code to 1008 (failed); for example, code 2 reports 1008.
                        if(json.getInt("code") == 0) {
                            ToastUtils.showToast(JDPayActivity.this, "取消支付");
                            JDPayActivity.mPayCallBack.onRequestComplete(1009, "取消支付");
                        }else if(json.getInt("code") == 1) {
                            ToastUtils.showToast(JDPayActivity.this, "支付成功");
                            JDPayActivity.mPayCallBack.onRequestComplete(1007, "支付成功");
                        }else {
                            ToastUtils.showToast(JDPayActivity.this, "支付失败,请重试！");
                            JDPayActivity.mPayCallBack.onRequestComplete(1008, "支付失败");
                        }

                        JDPayActivity.this.finish();
                    }catch (Exception e) {
                        // A parse error or a missing code also reports 1008 and closes the screen.
                        e.printStackTrace();
                        JDPayActivity.mPayCallBack.onRequestComplete(1008, "支付失败");
                        JDPayActivity.this.finish();
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "jd_pay_activity_layout"));

        pbPayLoading = (ProgressBar) findViewById(ResourceUtils.getId(this, "jd_pb_pay_loading"));
        pbPayLoading.setVisibility(View.GONE);

        wvPay = (WebView) findViewById(ResourceUtils.getId(this, "jd_wv_pay"));
        tvComplete = (TextView) findViewById(ResourceUtils.getId(this, "jd_tv_complete"));
        tvComplete.setOnClickListener(onClickListener);

        session = getIntent().getStringExtra("session");
        order = getIntent().getStringExtra("order");

        WebSettings webSettings = wvPay.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 支持通过JS打开新窗口
        webSettings.setJavaScriptEnabled(true); // 启用JS脚本

        webSettings.setAllowFileAccess(true); // 设置可以访问文件
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);

        wvPay.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // http and https links return false, so the WebView loads them itself. Other
                // schemes go to an external app and return true. The exception is a weixin: link
                // when isWeixinAvailable finds no match, which shows a toast and returns false.
                if(!(url.startsWith("http:") || url.startsWith("https:"))) {
                    if(url.startsWith("weixin:") && !isWeixinAvailable(JDPayActivity.this)) {
                        ToastUtils.showToast(JDPayActivity.this, "手机未安装微信");
                        return false;
                    }
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // NEW_TASK starts the target app in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }catch (Exception e) {
                        ToastUtils.showToast(JDPayActivity.this, "手机未安装相应应用");
                    }

                    return true;
                }else {
                    return false;
                }
            }
        });
        wvPay.loadUrl(session);
    }

    /**
     * 设置回调监听器
     * @param callBack 支付结果回调
     */
    public static void setCallBackListener(JDPay.PayCallBack callBack) {
        mPayCallBack = callBack;
    }

    /**
     * Walks every installed package and returns true on the first exact package-name match; a null
     * list or no match returns false.
     */
    public static boolean isWeixinAvailable(Context context) {
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only back goes to super; other keys return false without the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }


    /**
     * Every key-up returns false without calling super, so Activity's default key-up handling is
     * skipped for all keys, back included.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
}
