/*
 * Keeps at most one floating window over the game Activity, with all state in static fields.
 * showSmallwin adds a small ball. After three seconds the ball becomes an edge-hidden view, or on
 * tap it becomes the big window. winStatus records which view is showing. Each view is added as a
 * non-focusable application window at the left, centred vertically.
 */
package com.jallafen.jdh5.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.jallafen.gamesdk.common.utils_base.cache.SPUtils;
import com.jallafen.gamesdk.common.utils_base.utils.ResourceUtils;

/**
 * 悬浮窗管理：小悬浮球、大悬浮窗、贴边隐藏窗，同一时间只显示一个，加在游戏Activity的窗口上
 */
public class GameFloatWindowMgr {

    /** 1 小悬浮球, 2 大悬浮窗, 3 贴边隐藏窗; 0 未显示 */
    public static int winStatus = 0;

    private static final int LEFT = 0;
    private static final int SMALL_SIZE = 100;
    /** 小悬浮球无操作后贴边隐藏的时间 */
    private static final long HIDE_DELAY_MS = 3000;

    private static Activity gameActivity;
    private static View smallWindow;
    private static GameFloatWindowBigView bigWindow;
    private static GameFloatWindowHideView hideWindow;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // The status changes first. Removing the ball also cancels this runnable, which does
            // no harm because it is already running.
            winStatus = 3;
            removeSmallWindow(gameActivity);
            hideWindow = new GameFloatWindowHideView(gameActivity, LEFT);
            addWindow(gameActivity, hideWindow);
        }
    };

    /**
     * 登录后显示小悬浮球，该游戏Activity已显示悬浮窗时不再显示
     */
    public static void showSmallwin(Activity activity) {
        // A different Activity, or status 0, passes this check. The same Activity with any window
        // up (status 1 to 3) returns here.
        if (activity == gameActivity && winStatus != 0) {
            return;
        }
        gameActivity = activity;
        winStatus = 1;
        createSmallWindow(activity);
    }

    public static void createSmallWindow(Context context) {
        ImageView ball = new ImageView(context);
        ball.setBackgroundResource(ResourceUtils.getDrawableId(context, "jd_float_ball"));
        // Draws the image at the URL stored under "home" over the jd_float_ball background, scaled
        // to fit the 100-pixel ball.
        Glide.with(context).load(SPUtils.getInstance(context).getString("home")).fitCenter().dontAnimate().into(ball);
        ball.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the ball after the big window is added also cancels the pending hide,
                // so the hidden view never appears over the big window.
                winStatus = 2;
                createBigWindow(v.getContext());
                removeSmallWindow(v.getContext());
            }
        });
        smallWindow = ball;
        addWindow(context, ball);
        handler.postDelayed(hideRunnable, HIDE_DELAY_MS);
    }

    public static void createBigWindow(Context context) {
        bigWindow = new GameFloatWindowBigView(context, LEFT);
        addWindow(context, bigWindow);
        bigWindow.timehide();
    }

    public static void removeBigWindow(Context context) {
        // removeWindow always returns null, so this assignment clears the field whether or not the
        // view was attached.
        bigWindow = removeWindow(context, bigWindow);
    }

    public static void removeHideWindow(Context context) {
        hideWindow = removeWindow(context, hideWindow);
    }

    private static void removeSmallWindow(Context context) {
        handler.removeCallbacks(hideRunnable);
        smallWindow = removeWindow(context, smallWindow);
    }

    private static void addWindow(Context context, View view) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        // Only the ball gets a fixed 100 by 100 size; the other views keep WRAP_CONTENT.
        // smallWindow must be set before the add, as createSmallWindow does, or the ball gets
        // WRAP_CONTENT too.
        if (view == smallWindow) {
            params.width = SMALL_SIZE;
            params.height = SMALL_SIZE;
        }
        windowManager(context).addView(view, params);
    }

    private static <V extends View> V removeWindow(Context context, V view) {
        // getParent is non-null only while the view is attached. So removing a view twice, or
        // removing one never added, does nothing instead of failing in removeView.
        if (view != null && view.getParent() != null) {
            windowManager(context).removeView(view);
        }
        return null;
    }

    private static WindowManager windowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }
}
