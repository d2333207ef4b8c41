/*
 * Walks the login screen's three forms against the server and checks the answers the page receives
 * and what the screen does next. The three forms are quick login, account and password, and phone
 * with an SMS code. quickLogin is the shared start for two tests: it sends code 2, waits for a
 * generated name, taps login and grants storage, after which the credentials screenshot and the
 * sign-in go ahead. The stored-account test signs in without the screen and then uses the waiting
 * window's switch-account button. Views are found by id name and results by toast text, so both
 * must match the app exactly.
 */
package com.jallafen.jdh5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jallafen.jdh5.activity.JDBindingIDActivity;
import com.jallafen.jdh5.activity.JDLoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    /**
     * The toast promised once the account picture is saved to the album. The second test passes
     * only if this text is never shown, so it must match the app's string exactly.
     */
    private static final String SAVED = "账号密码已截图到相册，如果忘记密码请在相册查看！";

    private TextView text(JDLoginActivity screen, String id) {
        return screen.findViewById(id(id));
    }

    /** Opens the quick-login screen, taps its button and allows storage: the screenshot, then the sign-in. */
    private JDLoginActivity quickLogin() throws Exception {
        startMain(true);
        send("{\"code\":2}");
        JDLoginActivity screen = open(JDLoginActivity.class);
        TextView name = text(screen, "jd_tv_ks_username");
        // The name field is filled some time after the screen opens, so the test polls until it is
        // non-empty before checking the title and tapping login.
        waitUntil(() -> name.getText().length() > 0);
        assertEquals("快速登录", text(screen, "jd_tv_login_title").getText().toString());

        click(screen, "jd_btn_login");
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        shadowOf(app).grantPermissions(storage);
        // The storage result is delivered by hand. Both permissions must be granted for the
        // screenshot and the sign-in to proceed.
        screen.onRequestPermissionsResult(10173, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        return screen;
    }

    @Test
    public void firstLoginRegistersTheQuickAccountAndShowsTheBall() throws Exception {
        JDLoginActivity screen = quickLogin();
        assertTrue(ShadowToast.showedToast(SAVED));

        JSONObject answer = awaitCallback();
        assertEquals(1, answer.getInt("code"));
        // Action 2 marks the answer to a login, as action 1 marks init in StartTest and action 3
        // marks pay in RulesTest.
        assertEquals(2, answer.getInt("action"));
        assertFalse(answer.getString("access_token").isEmpty());
        // After a first quick login, the app moves on to the ID-binding screen, finishes the login
        // screen and shows the ball as a plain ImageView.
        started(JDBindingIDActivity.class);
        assertTrue(screen.isFinishing());
        assertTrue(floatWindows().get(0) instanceof android.widget.ImageView);
    }

    @Test
    public void quickLoginClaimsNoScreenshotThatItCouldNotSave() throws Exception {
        // A file where the screenshots' folder belongs: the picture can't be written.
        assertTrue(new java.io.File(Environment.getExternalStorageDirectory(), "Boohee").createNewFile());
        // A file standing where the folder belongs leaves login itself working (code 1), while the
        // saved-picture toast must stay away.
        quickLogin();
        assertEquals(1, awaitCallback().getInt("code"));
        assertFalse(ShadowToast.showedToast(SAVED));
    }

    @Test
    public void storedAccountLogsInAfterTheCountdownUnlessThePlayerSwitches() throws Exception {
        startMain(true);
        JSONObject answer = loginStoredAccount(uniqueName("auto"));
        assertEquals(1, answer.getInt("code"));
        assertEquals(2, answer.getInt("action"));

        send("{\"code\":2}");
        // With a stored session, code 2 shows a window instead of the login screen. After 2 idle
        // seconds its jd_tv_zh still starts with the switch-account label, so the automatic login
        // has not yet gone through.
        idleFor(2);
        TextView switchAccount = (TextView) windowView("jd_tv_zh");
        assertTrue(switchAccount.getText().toString().startsWith("切换账号"));
        switchAccount.performClick();
        // The switch button reopens the login screen with LOGIN_TYPE set to the account form.
        assertEquals(JDLoginActivity.ZH_LOGIN_VIEW, started(JDLoginActivity.class).getIntExtra("LOGIN_TYPE", 0));
    }

    @Test
    public void accountScreenChecksTheNameThenThePassword() throws Exception {
        String name = uniqueName("acct");
        get("https://api.sdkserver.example/index.php?r=user/register&username=" + name + "&password=right123");
        startMain(true);
        send("{\"code\":2}");
        JDLoginActivity screen = open(JDLoginActivity.class);
        click(screen, "jd_tv_zh_login");
        assertEquals("账号登录", text(screen, "jd_tv_login_title").getText().toString());

        click(screen, "jd_btn_login");
        // An empty name is refused on the screen with a toast. A wrong password reaches the server
        // and comes back as code 0 with the "wrong password" message.
        assertEquals("请输入账号!", ShadowToast.getTextOfLatestToast());

        text(screen, "jd_et_zh_username").setText(name);
        text(screen, "jd_et_zh_password").setText("wrong123");
        click(screen, "jd_btn_login");
        JSONObject answer = awaitCallback();
        assertEquals(0, answer.getInt("code"));
        assertEquals("密码错误", answer.getString("msg"));

        // Both fields are set again before the retry, so the retry does not depend on what the
        // failed attempt left in them.
        text(screen, "jd_et_zh_username").setText(name);
        text(screen, "jd_et_zh_password").setText("right123");
        click(screen, "jd_btn_login");
        assertEquals(1, awaitCallback().getInt("code"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void phoneScreenRegistersByTheSmsCodeAndAsksForThePictureOnASecondRequest() throws Exception {
        // Gives a fresh 11-digit number per run so an earlier run's codes for it don't apply. The
        // eight digits after 139 are 10000000 plus nanoTime mod 90000000. For example, nanoTime
        // 123456789012 gives 66789012 + 10000000 = 76789012, so the phone is 13976789012.
        String phone = "139" + (10000000 + System.nanoTime() % 90000000);
        startMain(true);
        send("{\"code\":2}");
        JDLoginActivity screen = open(JDLoginActivity.class);
        click(screen, "jd_tv_phone_login");
        text(screen, "jd_et_phone").setText(phone);
        click(screen, "jd_btn_phone_m");
        waitForToast("验证码已发送");
        View smsButton = screen.findViewById(id("jd_btn_phone_m"));
        // The SMS button stays locked while its countdown runs and is clickable again within 31
        // idle seconds.
        assertFalse(smsButton.isClickable());
        idleFor(31);
        assertTrue(smsButton.isClickable());
        // The SMS code sent to this number is typed in. For a number with no account, this
        // registers and logs in a new phone user with a non-empty token.
        text(screen, "jd_et_phone_code").setText(sent("&to=" + phone));
        click(screen, "jd_btn_login");
        JSONObject answer = awaitCallback();
        assertEquals(1, answer.getInt("code"));
        assertFalse(answer.getString("access_token").isEmpty());

        // A second code 2 shows the stored-session window. Its switch button reopens the login
        // screen, whose phone form must already hold the number.
        send("{\"code\":2}");
        windowView("jd_tv_zh").performClick();
        screen = open(JDLoginActivity.class);
        click(screen, "jd_tv_phone_login");
        assertEquals(phone, text(screen, "jd_et_phone").getText().toString());
        // The codes are recorded before the second request, so a later change proves that a new
        // picture code and a new SMS were issued.
        String smsBefore = sent("&to=" + phone);
        String pictureBefore = sent("");
        // A second SMS request for this number is answered with the picture-code form instead of
        // an SMS.
        click(screen, "jd_btn_phone_m");
        View pictureLayout = screen.findViewById(id("jd_layout_img_code"));
        waitUntil(() -> pictureLayout.getVisibility() == View.VISIBLE);
        assertEquals("输入图中验证码", text(screen, "jd_tv_login_title").getText().toString());
        String[] picture = new String[1];
        // The picture code is polled until it differs from the one recorded before, since it is
        // issued only when the picture is fetched. sent can throw a checked exception, which the
        // lambda wraps in AssertionError so the test still fails on it.
        waitUntil(() -> {
            try {
                picture[0] = sent("");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return !picture[0].equals(pictureBefore);
        });
        text(screen, "jd_et_img_code").setText(picture[0]);
        click(screen, "jd_btn_login");
        // Entering the right picture code lets the SMS go out after all, proved by a new code for
        // the number.
        waitForToast("验证码已发送");
        assertFalse(sent("&to=" + phone).equals(smsBefore));
    }
}
