package com.torbeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbeto.ui.CommitContentFragment;
import com.torbeto.ui.LoginActivity;
import com.torbeto.ui.MainTabActivity;
import com.torbeto.ui.MessageFragment;
import com.torbeto.ui.SingleFragmentActivity;
import com.torbeto.util.CommonHelper;
import com.torbeto.util.StringCache;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Helpers of the feed, commit, discover and message tests: screens opened as the app opens them. */
abstract class Screens extends Harness {
    @Before
    public void resetStatics() throws Exception {
        MainTabActivity.instance = null;
        MessageFragment.instance = null;
        CommitContentFragment.instance = null;
        set(CommonHelper.class, "isLiking", false);
        set(StringCache.class, "db_write", null);
        set(StringCache.class, "db_read", null);
        set(StringCache.class, "db_name_", null);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** waitFor, letting the main looper's clock run (delayed posts, layout passes). */
    static void until(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** Forgets the activities started so far (Robolectric keeps one queue for all). */
    static void drain() {
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    /** Logs in through LoginActivity and creates the MainTabActivity it starts. */
    static MainTabActivity openMain(String user) {
        drain();
        LoginActivity l = login(user, "123456");
        return (MainTabActivity) open(l, MainTabActivity.class);
    }

    /** Creates the activity of that type that from has started (waiting for it). */
    static Activity open(Activity from, Class<? extends Activity> type) {
        Intent[] i = {null};
        until(type.getSimpleName() + " started by " + from.getClass().getSimpleName(),
                () -> (i[0] = nextStarted(from)) != null && i[0].getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, i[0]).setup().get();
    }

    /** Runs the app's own call that opens a screen and creates the SingleFragmentActivity it starts. */
    static SingleFragmentActivity open(Consumer<Context> call) {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        drain();
        call.accept(a);
        return (SingleFragmentActivity) open(a, SingleFragmentActivity.class);
    }

    static RecyclerView feed(Activity main) {
        return (RecyclerView) main.findViewById(R.id.works_container).getTag();
    }

    /** The card at position i of the feed, scrolled into view, once it shows text. */
    static View card(Activity main, int i, String text) {
        View[] v = {null};
        until("card " + i + ": " + text, () -> {
            feed(main).scrollToPosition(i);
            return (v[0] = feed(main).getLayoutManager().findViewByPosition(i)) != null && texts(v[0]).contains(text);
        });
        return v[0];
    }

    /** Row i of a list view, laid out. */
    static View row(ListView list, int i) {
        until("row " + i, () -> list.getChildCount() > i);
        return list.getChildAt(i);
    }

    /** The item of the last popup menu with that text, or null. */
    static View menuItem(String text) {
        PopupWindow p = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup items = (ViewGroup) p.getContentView().findViewById(R.id.dynamic_menu_container);
        for (int k = 0; k < items.getChildCount(); k++)
            if (items.getChildAt(k) instanceof FrameLayout && texts(items.getChildAt(k)).equals(text + "\n"))
                return items.getChildAt(k);
        return null;
    }
}
