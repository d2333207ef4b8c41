/*
 * Builds the collapsed floating handle, anchored left or right. It shows an image whose URL is
 * cached under "home_left" or "home_right". Tapping the image sets the manager status to 2,
 * creates the big window and then removes this one.
 */
package com.jallafen.jdh5.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.jallafen.gamesdk.common.utils_base.cache.SPUtils;
import com.jallafen.gamesdk.common.utils_base.utils.ResourceUtils;

/**
 * 隐藏悬浮窗
 */
public class GameFloatWindowHideView extends LinearLayout {

    private Context context;

    View.OnClickListener listener;

    private ImageView hideViewLeft, hideViewRight;// 左右悬浮窗

    /**
     * Only this value selects the left layout. Any other value falls through to the right-side
     * layout.
     */
    private final int LEFT = 0;

    public GameFloatWindowHideView(Context context, int leftOrRight) {
        super(context);
        this.context = context;
        // The big window is created before this handle is removed.
        listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                GameFloatWindowMgr.winStatus = 2;
                GameFloatWindowMgr.createBigWindow(GameFloatWindowHideView.this.context);
                GameFloatWindowMgr.removeHideWindow(GameFloatWindowHideView.this.context);
            }
        };

        // Both branches look up the same view id, each in its own layout, and attach the same
        // click listener.
        if (leftOrRight == LEFT) {
            LayoutInflater.from(this.context).inflate(ResourceUtils.getLayoutId(this.context,"jd_gamesdk_layout_hide_float_left"), this);
            hideViewLeft= (ImageView) findViewById(ResourceUtils.getId(this.context, "game_hide_float_iv"));
            String imageUrlLeft = SPUtils.getInstance(this.context).getString("home_left");
            Glide.with(this.context).load(imageUrlLeft).fitCenter().into(hideViewLeft);
            hideViewLeft.setOnClickListener(listener);
        } else {
            LayoutInflater.from(this.context).inflate(ResourceUtils.getLayoutId(this.context,"jd_gamesdk_layout_hide_float_right"), this);

            hideViewRight= (ImageView) findViewById(ResourceUtils.getId(this.context, "game_hide_float_iv"));

            String imageUrlRight = SPUtils.getInstance(this.context).getString("home_right");
            Glide.with(this.context).load(imageUrlRight).fitCenter().into(hideViewRight);
            hideViewRight.setOnClickListener(listener);
        }
    }
}
