package com.torbeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.torbeto.ui.CommitContentFragment;
import com.torbeto.ui.LoginActivity;
import com.torbeto.ui.MainTabActivity;
import com.torbeto.ui.MessageFragment;
import com.torbeto.ui.MineFragment;
import com.torbeto.ui.ProfileFragment;
import com.torbeto.ui.SingleFragmentActivity;
import com.torbeto.ui.SubjectTabFragment;
import com.torbeto.ui.TaskFragment;
import com.torbeto.util.APICaller;
import com.torbeto.util.CommonHelper;
import com.torbeto.util.StringCache;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Base of the tests: the app's statics reset and a fresh server stand-in per test, waits that run the main looper, screens as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // BZBXApplication's crash handler ends the process on any uncaught exception: not in a test JVM.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // the app's statics outlive a test (StringCache's handles are on the last test's closed database)
        for (String f : new String[]{"db_write", "db_read", "db_name_"}) set(StringCache.class, f, null);
        set(CommonHelper.class, "isLiking", false);
        // These point at the last test's destroyed screens until cleared.
        MainTabActivity.instance = null;
        MineFragment.instance = null;
        MessageFragment.instance = null;
        CommitContentFragment.instance = null;
        ProfileFragment.instance = null;
        SubjectTabFragment.instance = null;
        TaskFragment.count = 0;
        // Starts queued by an earlier test would otherwise be taken as this test's.
        drain();
        server = StubServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** No request of the app's is open: APICaller's client has no running or queued call. */
    static boolean noCallsInFlight() {
        try {
            // APICaller's client is a private static, so it is read by reflection.
            Field f = APICaller.class.getDeclaredField("client");
            f.setAccessible(true);
            Dispatcher d = ((OkHttpClient) f.get(null)).dispatcher();
            // Done only when no call is running or queued.
            return d.runningCallsCount() + d.queuedCallsCount() == 0;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, letting its clock run (delayed posts, layout passes), until the condition holds; fails after 10 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The 10 s limit counts real time, not the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Advances the looper's clock by 20 ms, so delayed posts run as well.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                // A condition that throws, for example on a view not there yet, counts as not met
                // yet.
                if (condition.getAsBoolean()) return;
            } catch (RuntimeException ignored) {
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out waiting for " + what, false);
    }

    static void waitToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Logs in through LoginActivity as a user does; returns the activity. */
    protected static LoginActivity login(String username, String password) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.inputbox_username, username);
        type(a, R.id.inputbox_pwd, password);
        a.findViewById(R.id.button_login).performClick();
        return a;
    }

    /** Logs in and waits until the session is stored. */
    protected static void loginAs(String username, String password) {
        login(username, password);
        // A stored session id is the only sign of a log-in; no screen is checked.
        waitFor("session of " + username, () -> app().getSharedPreferences("sSessionID", 0).getString("sSessionID", null) != null);
    }

    /** Logs in (password 123456), creates the MainTabActivity LoginActivity starts and waits for Mine's self info. */
    static MainTabActivity openMain(String user) {
        // Older starts would otherwise hide LoginActivity's start of MainTabActivity.
        drain();
        MainTabActivity main = open(next(login(user, "123456"), MainTabActivity.class));
        // Mine must exist and the self info must be loaded before tests read them.
        waitFor("Mine", () -> MineFragment.instance != null && main.selfInfo != null);
        return main;
    }

    protected static Intent nextStarted(Activity a) {
        return Shadows.shadowOf(a).getNextStartedActivity();
    }

    /** Waits for the activity a starts next and checks its class. */
    static Intent next(Activity a, Class<?> c) {
        Intent[] i = new Intent[1];
        // The array carries the intent out of the lambda. The start is taken from the queue.
        waitFor(c.getSimpleName() + " started", () -> (i[0] = nextStarted(a)) != null);
        assertEquals(c.getName(), i[0].getComponent().getClassName());
        return i[0];
    }

    /** Forgets the activities started so far (Robolectric keeps one queue for all). */
    static void drain() {
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    /** Creates the activity the intent starts. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent i) {
        try {
            // Built with the intent, so its extras reach the activity.
            return (T) Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Creates the screen the app started with intent i, after checking it is that fragment's. */
    protected static SingleFragmentActivity screen(Intent i, String fragment) {
        assertEquals(SingleFragmentActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(fragment, i.getStringExtra("fragment"));
        return open(i);
    }

    /** A touch (rows that act on touch, not on click). */
    static void tap(View v) {
        // A down and an up at (0, 0). Views that act on the up see a complete touch.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The window opened last (a popup menu). */
    protected static View lastWindow() {
        List<View> w = WindowManagerGlobal.getInstance().getWindowViews();
        // The window opened last is the newest one, such as a popup menu.
        return w.get(w.size() - 1);
    }

    /** Clicks the clickable view that holds a text starting with prefix (a popup menu's item). */
    protected static void clickText(View root, String prefix) {
        // The text view found may sit inside the item. Its nearest clickable ancestor is the one
        // clicked.
        View v = find(root, prefix);
        if (v == null) throw new AssertionError("no " + prefix + " in:\n" + texts(root));
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    private static View find(View v, String prefix) {
        // Depth first: the first text starting with prefix wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), prefix);
                if (f != null) return f;
            }
        return null;
    }

    /** Every visible text under the view, joined by newlines. */
    protected static String texts(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        // Views that are not visible, with all their children, add nothing. A null view is
        // allowed.
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped. Every text ends with a newline, the last one too.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), b);
    }
}
