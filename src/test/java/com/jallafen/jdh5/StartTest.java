/*
 * Checks start-up: what the storage answer at launch does, which links the game WebView keeps and
 * which it hands to the browser, and the init answer with the floating ball's images stored.
 */
package com.jallafen.jdh5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jallafen.gamesdk.common.utils_base.cache.SPUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

    @Test
    public void allowLoadsTheGameWithItsIdsAndDenyTellsThePlayer() {
        startMain(true);
        assertEquals("https://login.h5-game.example/game/mjxw.html?jdGameId=1001&packageId=1&deviceId=" + IMEI
                + "&sdkType=android", shadowOf(page).getLastLoadedUrl());

        // Refusing the permission at start loads nothing new and shows the "permission refused by
        // the user" toast.
        startMain(false);
        assertEquals("权限已被用户拒绝", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gamePagesStayBesideTheBridgeAndOtherSitesOpenInTheBrowser() {
        startMain(true);
        android.webkit.WebViewClient client = shadowOf(page).getWebViewClient();
        String game = "https://login.h5-game.example/game/next.html";
        // A URL on the game's host is loaded in the same WebView. Another site's URL leaves the
        // last loaded URL unchanged and starts an ACTION_VIEW intent for the browser instead.
        client.shouldOverrideUrlLoading(page, game);
        assertEquals(game, shadowOf(page).getLastLoadedUrl());

        client.shouldOverrideUrlLoading(page, "https://www.example.com/news");
        assertEquals(game, shadowOf(page).getLastLoadedUrl());
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/news", browser.getDataString());
    }

    @Test
    public void initAnswersThePageAndStoresTheFloatingBall() throws Exception {
        startMain(true);
        send("{\"code\":1}");
        JSONObject answer = awaitCallback();
        assertEquals(1, answer.getInt("code"));
        assertEquals(1, answer.getInt("action"));
        assertEquals("初始化成功！", answer.getString("msg"));
        // Init stores the ball's images under home and home_left, and the menu under group as a
        // JSON array of two entries.
        SPUtils sp = SPUtils.getInstance(app);
        assertTrue(sp.getString("home").contains("name=home"));
        assertTrue(sp.getString("home_left").contains("name=home_left"));
        assertEquals(2, new org.json.JSONArray(sp.getString("group")).length());
    }
}
