package com.jallafen.jdh5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.jallafen.gamesdk.common.utils_base.cache.SPUtils;
import com.jallafen.jdh5.activity.JDBindingIDActivity;
import com.jallafen.jdh5.activity.JDPayActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Real-name binding, pay and the role report, each after the player has logged in. */
public class AccountJobsTest extends AppTestBase {

    /**
     * Page message code 3, the pay request; money 600 is in fen per PayEntity.
     */
    private static final String PAY = "{\"code\":3,\"data\":{\"serverName\":\"S1 区\",\"money\":600,"
            + "\"gorder\":\"G-1\",\"roleName\":\"剑客\",\"productDesc\":\"60 元宝\","
            + "\"notifyUrl\":\"http://game.example/notify\",\"extension\":\"x\"}}";

    private void bind(JDBindingIDActivity screen, String id) {
        ((EditText) screen.findViewById(id("jd_et_name_text"))).setText("张三");
        ((EditText) screen.findViewById(id("jd_et_id_text"))).setText(id);
        click(screen, "jd_btn_submit");
    }

    @Test
    public void bindingChecksTheIdThenBindsTheAccount() throws Exception {
        startMain(true);
        loginStoredAccount(uniqueName("bind"));
        JDBindingIDActivity screen = open(JDBindingIDActivity.class);

        // Seventeen digits match neither 15 digits nor 17 digits plus a digit or X, so the toast
        // is checked at once with no server wait.
        bind(screen, "11010119900307123");
        assertEquals("身份证格式有误！", ShadowToast.getTextOfLatestToast());

        bind(screen, "11010119900307123X");
        waitForToast("绑定成功");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void payAsksUnboundPlayersToBindAndAnswersByThePaidState() throws Exception {
        startMain(true);
        String token = loginStoredAccount(uniqueName("pay")).getString("access_token");
        // Consumes the binding screen opened at login, so the later open call takes the one that
        // the refused pay starts.
        started(JDBindingIDActivity.class);
        send(PAY);
        assertEquals("支付失败！", awaitCallback().getString("msg"));
        JDBindingIDActivity binding = open(JDBindingIDActivity.class);
        bind(binding, "110101199003071234");
        waitForToast("绑定成功");

        send(PAY);
        Intent pay = started(JDPayActivity.class);
        JDPayActivity screen = org.robolectric.Robolectric.buildActivity(JDPayActivity.class, pay).setup().get();
        click(screen, "jd_tv_complete");
        JSONObject answer = awaitCallback();
        assertEquals(0, answer.getInt("code"));
        assertEquals(3, answer.getInt("action"));

        get(pay.getStringExtra("session"));
        screen = org.robolectric.Robolectric.buildActivity(JDPayActivity.class, pay).setup().get();
        click(screen, "jd_tv_complete");
        answer = awaitCallback();
        assertEquals(1, answer.getInt("code"));
        assertEquals("支付成功！", answer.getString("msg"));
        assertTrue(screen.isFinishing());
        // No JDPay log line may contain the player's access token.
        assertTrue(ShadowLog.getLogsForTag("JDPay").stream().noneMatch(log -> log.msg.contains(token)));
    }

    @Test
    public void roleReportIsSignedAcceptedAndStored() throws Exception {
        startMain(true);
        loginStoredAccount(uniqueName("role"));
        send("{\"code\":4,\"data\":{\"event\":3,\"roleID\":\"r1\",\"roleName\":\"剑客 一\",\"roleLevel\":\"12\","
                + "\"serverID\":\"s1\",\"serverName\":\"S1 区\",\"rolePower\":\"900\",\"roleCreateTime\":\"1700000000\","
                + "\"roleUpLevelTime\":\"1700000100\",\"roleVipLevel\":\"2\"}}");
        // A log line ending in "null" means the request failed, so the wait continues until a real
        // body has been logged.
        waitUntil(() -> ShadowLog.getLogsForTag("JDSDK").stream()
                .anyMatch(log -> log.msg.startsWith("角色信息服务器回调：") && !log.msg.endsWith("null")));
        String answer = ShadowLog.getLogsForTag("JDSDK").stream()
                .filter(log -> log.msg.startsWith("角色信息服务器回调：")).findFirst().get().msg;
        // The logged server body follows the prefix; its code must be 1.
        assertEquals(1, new JSONObject(answer.substring("角色信息服务器回调：".length())).getInt("code"));
        assertEquals("剑客 一", SPUtils.getInstance(app).getString("roleName"));
        assertEquals("12", SPUtils.getInstance(app).getString("roleLevel"));
        assertFalse(SPUtils.getInstance(app).getString("vip").isEmpty());
    }
}
