/*
 * Shows a popup at the top of the activity with the saved username and a five-second countdown,
 * then tells a JDPoWinListener whether the user tapped the switch-account text or let the
 * countdown run out. The popup, its text views and the timer are static and shared by all calls:
 * the popup is rebuilt only when the activity changes, and each call cancels any running countdown
 * before starting its own.
 */
package com.jallafen.jdh5.activity;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jallafen.gamesdk.common.utils_base.cache.SPUtils;
import com.jallafen.gamesdk.common.utils_base.utils.ResourceUtils;

public class JDToastDialog {

    /**
     * Cancelled at the start of each show() and set to null when a countdown ends, so at most one
     * countdown is live.
     */
    private static CountDownTimer timer;
    private static PopupWindow popupWindow;
    private static TextView tvZH, textZH;

    public static void show(Activity activity, final JDPoWinListener listener) {
        // 每个Activity用自己的弹窗，不留住已关闭的Activity
        if (popupWindow == null || popupWindow.getContentView().getContext() != activity) {
            popupWindow = new PopupWindow();

            LayoutInflater inflater = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            LinearLayout layout;
            layout = new LinearLayout(activity);
            // With a non-null root, inflate attaches the layout to it and returns that root, so
            // the content view is the LinearLayout whose context is this activity, which is what
            // the reuse check compares.
            View contentView = inflater.inflate(ResourceUtils.getLayoutId(activity, "jd_toast_dialog_layout"), layout);

            popupWindow.setContentView(contentView);
            popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setAnimationStyle(ResourceUtils.getStyleId(activity, "jd_PopupTopAnim"));
        }

        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP, 0, 0);
        textZH = (TextView) popupWindow.getContentView().findViewById(ResourceUtils.getId(activity, "jd_tv_user_zh"));
        String username = SPUtils.getInstance(activity).getString("username");
        textZH.setText(username + ",登录中");

        tvZH = (TextView) popupWindow.getContentView().findViewById(ResourceUtils.getId(activity, "jd_tv_zh"));
        tvZH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling first stops onFinish from also firing, so only one of the two
                // callbacks runs.
                timer.cancel();
                listener.onClick(v);
                popupWindow.dismiss();
            }
        });

        //倒计时结束后关闭弹窗并回调；上一次未结束的倒计时作废
        if (timer != null) {
            timer.cancel();
        }
        timer = new CountDownTimer(5000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division rounds down, so adding 1000 shows the seconds left rounded up:
                // 4998 ms left shows 5, 998 ms shows 1.
                tvZH.setText("切换账号 " + (millisUntilFinished + 1000) / 1000);
            }

            @Override
            public void onFinish() {
                listener.onFinish();
                timer.cancel();
                timer = null;
                popupWindow.dismiss();
            }
        };
        timer.start();
    }
}
