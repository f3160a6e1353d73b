package com.torbeto;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbeto.ui.LoginActivity;
import com.torbeto.ui.MainTabActivity;
import com.torbeto.ui.SingleFragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Model;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends Harness {

    /**
     * The app's session store; mode 0 is MODE_PRIVATE. These tests read the keys sSessionID,
     * sessionkey, ukey, sessiontime and username from it.
     */
    private static SharedPreferences prefs() {
        return app().getSharedPreferences("sSessionID", 0);
    }

    @Test
    public void logInStoresSessionAndOpensMain() {
        LoginActivity a = login("student", "123456");
        next(a, MainTabActivity.class);
        Model.Session s = server.sessions.get(prefs().getString("sSessionID", null));
        assertEquals("1", s.user);
        assertEquals(s.key, prefs().getString("sessionkey", null));
        assertEquals("ukey-student", prefs().getString("ukey", null));
        // sessiontime holds epoch milliseconds taken at log-in, so the check allows up to 60 s
        // between storing it and this line.
        assertTrue(System.currentTimeMillis() - prefs().getLong("sessiontime", 0) < 60000);
        // the stored name logs in by itself on the next start
        next(Robolectric.buildActivity(LoginActivity.class).setup().get(), MainTabActivity.class);
    }

    @Test
    public void wrongPasswordShowsServerMsgAndStoresNothing() {
        LoginActivity a = login("student", "654321");
        waitToast("用户名或密码错误");
        assertNull(prefs().getString("sSessionID", null));
        assertNull(prefs().getString("username", null));
        // A refused log-in starts no activity from the login screen, so its queue of started
        // activities stays empty.
        assertNull(nextStarted(a));
    }

    /**
     * The register button starts a SingleFragmentActivity; screen checks that its fragment extra
     * is RegisterFragment and then creates it, so the form's views can be filled.
     */
    private Activity registerForm(ActivityController<LoginActivity> lc) {
        lc.get().findViewById(R.id.button_register).performClick();
        return screen(next(lc.get(), SingleFragmentActivity.class), "RegisterFragment");
    }

    /**
     * The phone and nickname are the same for every call, so only the name and the two passwords
     * vary between cases. The last step submits the form.
     */
    private static void fill(Activity r, String name, String pass1, String pass2) {
        type(r, R.id.register_username_edit, name);
        type(r, R.id.register_pwd_edit, pass1);
        type(r, R.id.register_pwd2_edit, pass2);
        type(r, R.id.register_phone_edit, "13900000009");
        type(r, R.id.register_nickname_edit, "新同学");
        r.findViewById(R.id.register_confirm).performClick();
    }

    @Test
    public void registerCreatesAccountThenLogsIn() throws Exception {
        ActivityController<LoginActivity> lc = Robolectric.buildActivity(LoginActivity.class).setup();
        Activity r = registerForm(lc);
        fill(r, "newbie", "abc123", "abc123");
        waitFor("the form closed", r::isFinishing);
        Model.User u = server.byName("newbie");
        assertEquals("abc123", u.password);
        assertEquals("13900000009", u.phone);
        assertEquals("新同学", u.nickname);
        assertEquals("student", u.type);
        // Pausing and resuming stands for coming back from the form; the test expects the resumed
        // login screen to log in as the new user by itself and open MainTabActivity.
        lc.pause().resume(); // back on the login screen
        next(lc.get(), MainTabActivity.class);
        assertEquals("newbie", prefs().getString("username", null));
        assertEquals(u.id, server.sessions.get(prefs().getString("sSessionID", null)).user);
    }

    @Test
    public void registerRefusesDifferentPasswordsAndTakenName() throws Exception {
        Activity r = registerForm(Robolectric.buildActivity(LoginActivity.class).setup());
        fill(r, "newbie", "abc123", "abc124");
        // The toast is read straight after the click, with no wait: mismatched passwords are
        // refused in the app before any request returns.
        assertEquals("注册失败,两次密码输入不同或没有输入密码", ShadowToast.getTextOfLatestToast());
        fill(r, "student", "abc123", "abc123");
        waitToast("用户名已被占用");
        assertNull(server.byName("newbie"));
        assertFalse(r.isFinishing());
    }

    /** Reads the captcha the screen shows, sends the SMS code to phone and returns it. */
    private static String sendCode(Activity v, String phone) {
        // The captcha image loads asynchronously, and StubServer.lastCaptcha is only meaningful
        // once it has been served, so the test waits for the drawable first.
        waitFor("captcha image", () -> ((ImageView) v.findViewById(R.id.virefy_codeimg)).getDrawable() != null);
        type(v, R.id.virefy_phone, phone);
        type(v, R.id.virefy_piccode, StubServer.lastCaptcha);
        v.findViewById(R.id.btn_send_sms).performClick();
        waitToast("发送成功");
        assertEquals(View.VISIBLE, v.findViewById(R.id.virefy_smscode).getVisibility());
        return StubServer.smsOutbox.get(phone);
    }

    @Test
    public void verifyPhoneFromMinePrompt() throws Exception {
        Model.User u = server.users.get("1");
        // With phonevalid false, the Mine tab opens the verify-phone screen on its own once
        // MainTabActivity is up.
        u.phonevalid = false;
        Activity main = openMain("student");
        // Mine asks to verify the phone
        Activity v = screen(next(main, SingleFragmentActivity.class), "VerifyPhoneNumberFragment");
        waitFor("phone filled in", () -> "13800000001".equals(((TextView) v.findViewById(R.id.virefy_phone)).getText().toString()));
        // The code is sent to a different number than the stored 13800000001; once verified, that
        // number replaces the stored one.
        String code = sendCode(v, "13900000009");
        // A wrong code is reported in an alert dialog, not a toast, and leaves phonevalid false.
        type(v, R.id.virefy_smscode, "12345");
        v.findViewById(R.id.btn_verify).performClick();
        waitFor("refusal", () -> "短信验证码错误".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertFalse(u.phonevalid);
        type(v, R.id.virefy_smscode, code);
        v.findViewById(R.id.btn_verify).performClick();
        waitToast("手机号码验证通过");
        assertTrue(u.phonevalid);
        assertEquals("13900000009", u.phone);
        assertTrue(v.isFinishing());
    }

    @Test
    public void resetPasswordFromLogin() throws Exception {
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        l.findViewById(R.id.login_resetpassword).performClick();
        // open creates the started screen without checking its fragment name; the reset form is
        // identified by its new-password field showing.
        Activity v = open(next(l, SingleFragmentActivity.class));
        String code = sendCode(v, "13800000001");
        assertEquals(View.VISIBLE, v.findViewById(R.id.virefy_newpassword).getVisibility());
        type(v, R.id.virefy_smscode, code);
        type(v, R.id.virefy_newpassword, "654321");
        v.findViewById(R.id.btn_verify).performClick();
        waitToast("重置密码成功");
        assertTrue(v.isFinishing());
        // After the reset, the old password is refused and the new one logs in.
        login("student", "123456");
        waitToast("用户名或密码错误");
        next(login("student", "654321"), MainTabActivity.class);
    }
}
