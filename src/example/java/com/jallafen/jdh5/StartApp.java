package com.jallafen.jdh5;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, Robolectric, and stands in for the game page: each line on standard input is a message
 * to native.sendMessage. Prints the game URL, then each nativeCallback, screen and toast that the app shows.
 * Run by ./start (JUnitCore), not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final String IMEI = "865166023456781";
    /** How long the app may take to answer one message, in real time; the app's clock runs faster. */
    private static final long ANSWER_WAIT_MS = 3000;

    private android.webkit.WebView page;
    private String seenUrl;
    private int seenToasts;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The player taps Allow on the READ_PHONE_STATE request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        main.onRequestPermissionsResult(10171, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        page = (android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) main.findViewById(R.id.wv_task)).getView();
        seenUrl = shadowOf(page).getLastLoadedUrl();
        System.out.println("\ngame page: " + seenUrl);
        Object bridge = shadowOf(page).getJavascriptInterface("native");
        Method sendMessage = bridge.getClass().getMethod("sendMessage", String.class);
        sendMessage.setAccessible(true);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("page -> native.sendMessage(" + line + ")");
            sendMessage.invoke(bridge, line);
            long end = System.currentTimeMillis() + ANSWER_WAIT_MS;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                report(app);
                Thread.sleep(4);
            }
        }
    }

    private void report(Application app) {
        String url = shadowOf(page).getLastLoadedUrl();
        // Each answer is a new String, so a repeated answer is still printed.
        if (url != seenUrl) {
            seenUrl = url;
            System.out.println("app -> page: " + url);
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) {
                System.out.println("screen opened: " + intent.getComponent().getShortClassName());
            }
        }
        if (ShadowToast.shownToastCount() > seenToasts) {
            seenToasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
