package com.jallafen.jdh5;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.jallafen.gamesdk.common.utils_base.cache.SPUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Runs the app in Robolectric against the SDK stand-in (stubs/sdk-server), which it starts when nothing listens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String IMEI = "865166023456781";
    private static final String CALLBACK = "javascript:nativeCallback(";
    private static Process server;

    protected Application app;
    protected MainActivity main;
    protected android.webkit.WebView page;
    private String seenUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        if (listening()) {
            return;
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/sdk-server/SdkServer.java")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/sdk-server.log")))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    /** Stops the stand-in that this JVM started, so that every request fails. */
    protected static void stopServer() throws Exception {
        assertNotNull("the stand-in was started outside the tests", server);
        server.destroy();
        server.waitFor();
        server = null;
    }

    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(IMEI);
    }

    /** Starts the game activity and answers its READ_PHONE_STATE request as the user does. */
    protected MainActivity startMain(boolean allow) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (allow) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        }
        main.onRequestPermissionsResult(10171, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        if (allow) {
            com.tencent.smtt.sdk.WebView x5 = main.findViewById(R.id.wv_task);
            page = (android.webkit.WebView) x5.getView();
        }
        return main;
    }

    /** What the game page does: native.sendMessage(json). */
    protected void send(String json) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("native");
        Method sendMessage = bridge.getClass().getMethod("sendMessage", String.class);
        sendMessage.setAccessible(true);
        sendMessage.invoke(bridge, json);
    }

    /** The next nativeCallback(...) that the app sends to the page. */
    protected JSONObject awaitCallback() throws Exception {
        final String before = seenUrl;
        // Each callback is a new String, so a repeated answer is still seen as new.
        waitUntil(() -> {
            String url = shadowOf(page).getLastLoadedUrl();
            return url != before && url != null && url.startsWith(CALLBACK);
        });
        seenUrl = shadowOf(page).getLastLoadedUrl();
        return new JSONObject(seenUrl.substring(CALLBACK.length(), seenUrl.length() - 1));
    }

    /** Runs the main looper until the condition holds, while the app's requests come back. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    protected static void waitForToast(String text) throws InterruptedException {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected static void click(Activity activity, String id) {
        activity.findViewById(RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(id, "id", activity.getPackageName())).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The floating windows that the app added, beside the screens' and popups' own. */
    protected List<View> floatWindows() {
        ShadowWindowManagerImpl wm = Shadow.extract(main.getWindowManager());
        List<View> views = new ArrayList<>();
        for (View view : wm.getViews()) {
            if (!view.getClass().getSimpleName().endsWith("DecorView")) {
                views.add(view);
            }
        }
        return views;
    }

    /** The view of that id in the newest window that has one: a popup's or a floating window's. */
    protected View windowView(String id) {
        ShadowWindowManagerImpl wm = Shadow.extract(main.getWindowManager());
        List<View> windows = wm.getViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i).findViewById(id(id));
            if (view != null) {
                return view;
            }
        }
        throw new AssertionError(id + " is in no window");
    }

    protected int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /** Waits for the next screen that the app starts of that class; the others before it are passed over. */
    protected Intent started(Class<? extends Activity> screen) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    protected <A extends Activity> A open(Class<A> screen) throws InterruptedException {
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    /**
     * Logs in as the player whose account the app stored at an earlier start: the popup counts down, then
     * the app signs in (the stand-in registers an unknown name on the way).
     */
    protected JSONObject loginStoredAccount(String username) throws Exception {
        SPUtils sp = SPUtils.getInstance(app);
        sp.put("loginType", 1);
        sp.put("username", username);
        sp.put("password", "pw" + username);
        send("{\"code\":2}");
        idleFor(6);
        return awaitCallback();
    }

    protected static String uniqueName(String prefix) {
        return prefix + (System.nanoTime() % 100000000);
    }

    /** A GET to the stand-in, as the player's browser or another device makes it. */
    protected static String get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected static String sent(String query) throws Exception {
        return new JSONObject(get("http://api.sdk-host.example/index.php?r=stub/sent" + query))
                .getJSONObject("result").getString("code");
    }
}
