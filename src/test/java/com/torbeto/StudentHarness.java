package com.torbeto;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.torbeto.ui.MainTabActivity;
import com.torbeto.ui.MineFragment;
import com.torbeto.ui.SingleFragmentActivity;
import com.torbeto.ui.TaskFragment;
import com.torbeto.util.StringCache;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;

/** Shared by the Mine, task, work and subject tests: the student's Mine tab and its menus, rows and popups. */
@Config(qualifiers = "w400dp-h1800dp")
public abstract class StudentHarness extends Harness {
    protected MainTabActivity main;

    @Before
    public void resetStatics() throws Exception {
        for (String f : new String[]{"db_write", "db_read", "db_name_"}) {
            java.lang.reflect.Field field = StringCache.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, null);
        }
        TaskFragment.arrayList.clear();
        TaskFragment.count = 0;
        MineFragment.instance = null;
        MainTabActivity.instance = null;
    }

    /** Logs in as student and shows the Mine tab with its task list loaded. */
    protected MainTabActivity openMine() {
        loginAs("student", "123456");
        main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        main.findViewById(R.id.tab1_container).performClick();
        waitFor("task rows", () -> tasks().getChildCount() > 0);
        return main;
    }

    protected static ListView tasks() {
        return (ListView) MineFragment.instance.getView().findViewById(android.R.id.list);
    }

    protected static ListView subjects() {
        return (ListView) MineFragment.instance.getView().findViewById(R.id.listview_mine_subject);
    }

    /** The list's row that shows text. */
    protected static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError("no row with " + text + " in:\n" + texts(list));
    }

    /** The lists ask the server again only 5 s after they last did: date that back. */
    protected static void age(String cacheKey) {
        StringCache.Set(app(), cacheKey, "0");
    }

    /** The window opened last (a popup menu). */
    protected static View lastWindow() {
        List<View> w = WindowManagerGlobal.getInstance().getWindowViews();
        return w.get(w.size() - 1);
    }

    /** Opens a Mine filter menu (mine_task_menu, mine_subject_menu) and returns it. */
    protected static View menu(int menuId) {
        MineFragment.instance.getView().findViewById(menuId).performClick();
        return lastWindow();
    }

    /** The texts of a Mine filter menu, closed again by a touch outside it. */
    protected static String menuTexts(int menuId) {
        View p = menu(menuId);
        String t = texts(p);
        p.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        return t;
    }

    /** Clicks the clickable view that holds a text starting with prefix (a popup menu's item). */
    protected static void clickText(View root, String prefix) {
        View v = find(root, prefix);
        if (v == null) throw new AssertionError("no " + prefix + " in:\n" + texts(root));
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    private static View find(View v, String prefix) {
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().startsWith(prefix)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), prefix);
                if (f != null) return f;
            }
        return null;
    }

    /** Creates the screen the app started with intent i, after checking it is that fragment's. */
    protected static SingleFragmentActivity screen(Intent i, String fragment) {
        assertEquals(SingleFragmentActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(fragment, i.getStringExtra("fragment"));
        return Robolectric.buildActivity(SingleFragmentActivity.class, i).setup().get();
    }
}
