/*
 * Fetches a URL with a plain GET on a new background thread and hands the UTF-8 body to a callback
 * on the main looper. Any status but 200, or any exception, yields null instead of a body.
 * paramsConvertUrl builds the query tail that callers append after the route.
 */
package com.jallafen.gamesdk.common.utils_base.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * GET requests to the SDK's server.
 */
public class HttpUtils {

    private static final int TIMEOUT_MS = 10000;

    public interface CallBack {
        void onRequestComplete(String result);
    }

    /**
     * Sends a GET off the main thread and hands the body to the callback on the main thread;
     * null when the request fails.
     */
    public static void doGetAsyn(Context context, final String urlStr, final CallBack callBack) {
        // The handler is tied to the main looper, so the callback can touch views even though
        // doGet runs on the worker thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null result is still posted, so the callback must handle it.
                final String result = doGet(urlStr);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callBack != null) {
                            callBack.onRequestComplete(result);
                        }
                    }
                });
            }
        }).start();
    }

    private static String doGet(String urlStr) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // Any other status, such as 204 or 404, returns null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            // The bytes are gathered whole before decoding, so a multi-byte character split across
            // two 4096-byte reads still decodes correctly.
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * @return "&k=v&k2=v2", to follow "?r=route"; the values go in as they are
     */
    public static String paramsConvertUrl(Map<String, ?> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            // For example, entries a=1 and b="x y" give "&a=1&b=x y". The values are not encoded,
            // and the order is whatever order the map iterates in.
            sb.append('&').append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    public static String paramsConvertUrlStr(Map<String, ?> params) {
        return paramsConvertUrl(params);
    }
}
