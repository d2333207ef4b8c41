/*
 * Starts the X5 web engine's asynchronous setup with a callback that only logs when view setup
 * finishes, then has Utils set up the OAID identifier from this application.
 */
package com.jallafen.jdh5;

import android.app.Application;

import com.jallafen.gamesdk.common.utils_base.utils.LogUtils;
import com.jallafen.jdh5.utils.Utils;
import com.tencent.smtt.sdk.QbSdk;

public class JDApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // The callback is not kept anywhere; both handlers ignore whether the engine loaded.
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            //x5內核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败，此时会使用系统内核
            @Override
            public void onViewInitFinished(boolean b) {
                LogUtils.d("JDSDK", " x5內核初始化完成");
            }
        };
        // x5内核初始化接口
        QbSdk.initX5Environment(getApplicationContext(), cb);

        // This runs right after the X5 setup is requested, without waiting for onViewInitFinished.
        Utils.getInstance().initOaid(this);
    }
}
