/*
 * Checks how the splash screen chooses between login and main from the age of the saved session
 * time, and the config it caches from the stub server. splash() builds the splash activity and
 * waits, in order, for the config to reach StringCache, for the intent the splash starts, and for
 * the splash to finish.
 */
package com.torbeto;

import android.content.Intent;

import com.torbeto.ui.LoginActivity;
import com.torbeto.ui.MainTabActivity;
import com.torbeto.ui.SingleFragmentActivity;
import com.torbeto.ui.StartupActivity;
import com.torbeto.util.StringCache;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class StartupTest extends Harness {
    /**
     * One day is 86,400,000 ms. Because the constant is a long, days * DAY is computed in long
     * arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Backdates sessiontime by the given number of days; for example, 29 days sets it
     * 2,505,600,000 ms before now. commit() writes synchronously, so the splash reads the new
     * value.
     */
    private static void sessionDaysOld(long days) {
        app().getSharedPreferences("sSessionID", 0).edit().putLong("sessiontime", System.currentTimeMillis() - days * DAY).commit();
    }

    /** Starts the splash and returns the screen it opens after its wait. */
    private static Intent splash() {
        StartupActivity a = Robolectric.buildActivity(StartupActivity.class).setup().get();
        waitFor("config cached", () -> StringCache.Get(a, "discover_subject_url") != null);
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] next = new Intent[1];
        waitFor("the next screen", () -> (next[0] = nextStarted(a)) != null);
        waitFor("the splash finishing", a::isFinishing); // its thread finishes it right after starting the next
        return next[0];
    }

    @Test
    public void withoutSessionCachesConfigAndOpensLogin() throws Exception {
        sessionDaysOld(31); // older than 30 days counts as none
        Intent next = splash();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Each cached URL begins with the stub server's base. The banners are stored as a JSON
        // array string, and the img of its first entry is read back.
        assertEquals(server.base() + "binary/108", StringCache.Get(app(), "urlToStartup"));
        assertEquals(server.base() + "html/activities/content", StringCache.Get(app(), "urlToLinkWhenStartup"));
        assertEquals(server.base() + "html/subjects/open", StringCache.Get(app(), "discover_subject_url"));
        assertEquals(server.base() + "binary/106", new JSONArray(StringCache.Get(app(), "discover_banners")).getJSONObject(0).get("img"));
    }

    @Test
    public void sessionOpensMainAndTappedLinkOpensWebView() {
        sessionDaysOld(29);
        assertEquals(MainTabActivity.class.getName(), splash().getComponent().getClassName());
        // the second start shows the cached image and link; a tap opens the link
        StartupActivity s = Robolectric.buildActivity(StartupActivity.class).setup().get();
        s.findViewById(R.id.startup_image).performClick();
        Intent web = next(s, SingleFragmentActivity.class);
        assertEquals("WebviewFragment", web.getStringExtra("fragment"));
        assertEquals(server.base() + "html/activities/content", web.getStringExtra("url"));
        // Reading with a default of 0 means only an explicit extra of 1 passes this check.
        assertEquals(1, web.getIntExtra("openMainAfterExit", 0));
    }
}
