/*
 * Drives the settings screen that the Mine settings button opens, covering the about dialog, the
 * update check against the version the stub server advertises, and logout. Each test first calls
 * settings(), which stores the main activity in the field main. Later checks use that field to
 * find the activity started from it and to wait for it to finish.
 */
package com.torbeto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.torbeto.ui.LoginActivity;
import com.torbeto.ui.MainTabActivity;
import com.torbeto.ui.SingleFragmentActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends Harness {
    /**
     * Set by settings(). The logout test reads it to find the login screen that is started and to
     * see the main screen close.
     */
    private MainTabActivity main;

    /** Logs in, opens the main screen and taps Mine's settings button. */
    private Activity settings() {
        main = openMain("student");
        main.findViewById(R.id.mine_settings).performClick();
        return open(next(main, SingleFragmentActivity.class));
    }

    /**
     * Polls until the latest alert dialog's title ends with the given text, then returns that
     * dialog. The match uses endsWith, so the title may carry a prefix.
     */
    private static AlertDialog waitDialog(String title) {
        waitFor("dialog " + title, () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().endsWith(title));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aboutAndUpdateCheck() throws Exception {
        Activity s = settings();
        tap(s.findViewById(R.id.settings_about_container));
        assertTrue(texts(waitDialog("关于").getWindow().getDecorView()).contains("欢迎访问 示例站点"));
        // Advertised versions 1 and 18 must both give the up-to-date toast. The toast shadow is
        // reset each round so that waitToast cannot match the toast left by the previous round.
        for (String v : new String[]{"1", "18"}) { // lower, same
            server.androidVersion = v;
            ShadowToast.reset();
            tap(s.findViewById(R.id.settings_update_container));
            waitToast("您正在使用最新版本");
        }
        // A version above the two the loop tried brings the update dialog, whose message must
        // equal the server's update tip.
        server.androidVersion = "19";
        tap(s.findViewById(R.id.settings_update_container));
        assertEquals(server.updateTip, shadowOf(waitDialog("有新版本")).getMessage().toString());
    }

    @Test
    public void logoutClearsSessionAndOpensLogin() throws Exception {
        Activity s = settings();
        tap(s.findViewById(R.id.settings_logout_container));
        // The settings screen is already finishing while the confirm dialog is up, before its
        // positive button is pressed.
        assertTrue(s.isFinishing());
        waitDialog("提示").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(main, LoginActivity.class);
        // Logout stores an empty session id, an empty user name and a session time of -1. If the
        // keys were removed instead, these reads would return their defaults of null and 0, and
        // the checks would fail.
        assertEquals("", app().getSharedPreferences("sSessionID", 0).getString("sSessionID", null));
        assertEquals("", app().getSharedPreferences("sSessionID", 0).getString("username", null));
        assertEquals(-1, app().getSharedPreferences("sSessionID", 0).getLong("sessiontime", 0));
        waitFor("main screen closed", main::isFinishing);
    }
}
