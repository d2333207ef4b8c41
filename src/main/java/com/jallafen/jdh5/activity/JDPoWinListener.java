package com.jallafen.jdh5.activity;

import android.view.View;

public interface JDPoWinListener {

    /**
     * 点击回调
     *
     * @param v 被点击的视图
     */
    void onClick(View v);

    /**
     * 结束回调
     */
    void onFinish();

}
