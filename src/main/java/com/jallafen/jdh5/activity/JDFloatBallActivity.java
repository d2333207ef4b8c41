/*
 * Shows a web page whose address JDFloatBall.getFloatBallUrl supplies through floatCallback, for
 * the action string passed in the intent. Links in the page are routed by scheme: mqqwpa links go
 * to a system app, and tel: links open the dialer once CALL_PHONE is granted. All other links load
 * in the same WebView. The tel field carries the link across the permission request, because the
 * grant result arrives in a separate callback.
 */
package com.jallafen.jdh5.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jallafen.gamesdk.common.utils_base.utils.LogUtils;
import com.jallafen.gamesdk.common.utils_base.utils.ResourceUtils;
import com.jallafen.jdh5.controller.JDFloatBall;

/**
 * 获取悬浮窗的URL
 */
public class JDFloatBallActivity extends Activity {

    /**
     * The class's simple name, used as the log tag.
     */
    private final String TAG = getClass().getSimpleName();

    private WebView mWebView;
    private ImageView ivBack;
    // 用于显示网页加载的进度条
    private ProgressBar mPageLoadingProgressBar = null;

    /**
     * Replaced in onCreate by the action extra, which is null when the intent has none.
     */
    private String action = "";
    /**
     * Holds the last tel: link. The starting value fails the prefix test in callPhone, so no
     * dialer opens before such a link is seen.
     */
    private String tel = "0";


    View.OnClickListener onBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Receives the page URL from getFloatBallUrl; Complete loads that URL into the WebView.
     */
    public interface floatCallback {
        void Complete(String str);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "jd_float_ball_activity"));

        Intent it = getIntent();
        action = it.getStringExtra("action");

        mWebView = (WebView) findViewById(ResourceUtils.getId(this, "jd_wv_task"));
        ivBack = (ImageView) findViewById(ResourceUtils.getId(this, "jd_iv_back_to_game"));
        ivBack.setOnClickListener(onBackListener);

        mPageLoadingProgressBar = (ProgressBar) findViewById(ResourceUtils.getId(this, "jd_progressBar"));
        // 网页接收到的最大进度值为100。
        mPageLoadingProgressBar.setMax(100);
        Drawable progressDrawable = getResources().getDrawable(ResourceUtils.getDrawableId(this, "jd_color_progressbar"));
        mPageLoadingProgressBar.setProgressDrawable(progressDrawable);

        initGameBenefitsWebView();
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
        // JavaScript is switched on at each resume, which follows onCreate, rather than during
        // WebView setup.
        mWebView.getSettings().setJavaScriptEnabled(true);
    }


    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
        mWebView.getSettings().setLightTouchEnabled(false);
    }

    @Override
    public void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }

    private void initGameBenefitsWebView() {
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setAllowFileAccess(true); // 设置可以访问文件
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);


        // WebViewClient就是帮助WebView处理各种通知、请求事件的
        mWebView.setWebViewClient(new WebViewClient() {
            // Always returns true, so each link is routed by this code instead of being loaded by
            // the WebView's default handling.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtils.d(TAG, "悬浮窗：" + url);
                // QQ会话链接交给系统处理
                if (url.startsWith("mqqwpa")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(JDFloatBallActivity.this, "手机未安装QQ", Toast.LENGTH_SHORT).show();
                    }
                } else if(url.startsWith("tel:")) {
                    // 跳转到拨打电话界面
                    tel = url;
                    // Opening the dialer may have to wait for the permission result, and tel keeps
                    // the link until then.
                    requestPermission();
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar hides. Any lower value shows it again if hidden and sets the
                // progress, so a new page load brings the bar back.
                if (newProgress == 100) {
                    //加载完网页进度条消失
                    mPageLoadingProgressBar.setVisibility(View.GONE);
                } else {
                    //开始加载网页时显示进度条
                    if (mPageLoadingProgressBar.getVisibility() == View.GONE) {
                        mPageLoadingProgressBar.setVisibility(View.VISIBLE);
                    }
                    //更新进度
                    mPageLoadingProgressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        // 接口回调地址返回值
        JDFloatBall.getInstance().getFloatBallUrl(this, action, new JDFloatBallActivity.floatCallback() {
            // The WebView is given no URL in this class until this callback delivers one.
            @Override
            public void Complete(String str) {
                mWebView.loadUrl(str);
            }
        });
    }

    /**
     * API 23 and later need a runtime CALL_PHONE grant, and request code 10172 ties the request to
     * onRequestPermissionsResult. Older versions, or an existing grant, go straight to callPhone.
     */
    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 10172);
            } else {
                callPhone();
            }
        } else {
            callPhone();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 10172 is handled here. On denial a toast is shown and the dial is dropped;
        // other request codes go to super.
        switch (requestCode) {
            case 10172: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callPhone();
                } else {
                    Toast.makeText(this, "CALL_PHONE Denied", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to the
     * user. The prefix check keeps the starting value of tel from being used.
     */
    private void callPhone() {
        if(!tel.startsWith("tel:")) {
            return;
        }
        Intent phoneIntent = new Intent();
        phoneIntent.setAction(Intent.ACTION_DIAL);
        //url:统一资源定位符
        //uri:统一资源标示符（更广）
        phoneIntent.setData(Uri.parse(tel));
        //开启系统拨号器
        startActivity(phoneIntent);
    }


}
