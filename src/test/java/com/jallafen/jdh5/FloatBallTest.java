/*
 * Drives the floating ball through messages sent to the app: openMenuPage runs init (code 1), a
 * stored-account login and a role report (code 4, event 2), then taps the ball and one entry of
 * its top menu, and returns the float-ball activity that entry opens. pageOf fetches the HTML of
 * the URL that activity's web view last loaded. One test checks that the role reaches the page and
 * follows the ball's views over time. The other checks the page's tel link and a QQ chat link.
 */
package com.jallafen.jdh5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jallafen.jdh5.activity.JDFloatBallActivity;
import com.jallafen.jdh5.widget.GameFloatWindowBigView;
import com.jallafen.jdh5.widget.GameFloatWindowHideView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FloatBallTest extends AppTestBase {

    /** Init, login and a role report, then the menu's entry at that index tapped. */
    private JDFloatBallActivity openMenuPage(int entry) throws Exception {
        startMain(true);
        send("{\"code\":1}");
        awaitCallback();
        loginStoredAccount(uniqueName("ball"));
        send("{\"code\":4,\"data\":{\"event\":2,\"roleID\":\"r9\",\"roleName\":\"ballrole\",\"roleLevel\":\"7\","
                + "\"serverID\":\"s1\",\"serverName\":\"S1\",\"rolePower\":\"1\",\"roleCreateTime\":\"1\","
                + "\"roleUpLevelTime\":\"1\",\"roleVipLevel\":\"0\"}}");
        // The ball is tapped only after the role report, so the page opened from the menu can
        // carry the role that the first test looks for as "roleName: ballrole".
        floatWindows().get(0).performClick();
        ViewGroup menu = (ViewGroup) windowView("image_layout_top");
        // Entry 0 opens the page the first test reads for the role. Entry 1 opens the page the
        // second test searches for a tel: link.
        menu.getChildAt(entry).performClick();
        return open(JDFloatBallActivity.class);
    }

    private String pageOf(JDFloatBallActivity screen) throws Exception {
        String url = shadowOf((WebView) screen.findViewById(id("jd_wv_task"))).getLastLoadedUrl();
        // Robolectric's WebView only records the URL it was asked to load, so the HTML is fetched
        // again with get for the assertions to search.
        return get(url);
    }

    @Test
    public void ballOpensTheMenuWhosePagesGetTheRoleAndTheMenuFoldsAway() throws Exception {
        JDFloatBallActivity screen = openMenuPage(0);
        assertTrue(pageOf(screen).contains("roleName: ballrole"));

        assertTrue(floatWindows().get(0) instanceof GameFloatWindowBigView);
        // Within 4 idle seconds the open menu (big view) folds back to a plain ImageView ball.
        // Within 3 more the ball becomes the hide view. Tapping that view's game_hide_float_iv
        // brings back the big view, still as the only float window.
        idleFor(4);
        assertEquals(1, floatWindows().size());
        assertTrue(floatWindows().get(0) instanceof android.widget.ImageView);
        idleFor(3);
        assertTrue(floatWindows().get(0) instanceof GameFloatWindowHideView);
        windowView("game_hide_float_iv").performClick();
        assertTrue(floatWindows().get(0) instanceof GameFloatWindowBigView);
        assertEquals(1, floatWindows().size());
    }

    @Test
    public void telLinkOpensTheDialerAfterThePlayerAllowsItAndAChatLinkWithoutQQIsTold() throws Exception {
        JDFloatBallActivity screen = openMenuPage(1);
        String html = pageOf(screen);
        // The link is cut from the first "tel:" up to the quote that closes its attribute, so tel
        // holds the whole URI that the dial intent must carry.
        int start = html.indexOf("tel:");
        String tel = html.substring(start, html.indexOf('"', start));

        WebView web = screen.findViewById(id("jd_wv_task"));
        // Calling the client directly stands in for the player tapping the link. The app answers
        // by requesting CALL_PHONE rather than dialing at once.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, tel);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The permission is granted on the application before the result is delivered, so a
        // permission check the activity makes in the callback agrees with the result array.
        screen.onRequestPermissionsResult(10172, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(tel, call.getDataString());

        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // no installed activity handles, which is the situation of a phone without QQ. The app
        // then shows its "QQ not installed" toast.
        shadowOf(app).checkActivities(true);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mqqwpa://im/chat?chat_type=wpa&uin=800012345");
        assertEquals("手机未安装QQ", ShadowToast.getTextOfLatestToast());
    }
}
