package com.torbeto;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torbeto.ui.MainTabActivity;
import com.torbeto.ui.MineFragment;
import com.torbeto.util.StringCache;

import org.robolectric.annotation.Config;

/** Shared by the Mine, task, work and subject tests: the student's Mine tab and its menus, rows and popups. */
@Config(qualifiers = "w400dp-h1800dp")
public abstract class StudentHarness extends Harness {
    protected MainTabActivity main;

    /** Logs in as student and shows the Mine tab with its task list loaded. */
    protected MainTabActivity openMine() {
        main = openMain("student");
        // tab1 is the Mine tab.
        main.findViewById(R.id.tab1_container).performClick();
        // The row count differs by test, so only wait for the first row.
        waitFor("task rows", () -> tasks().getChildCount() > 0);
        return main;
    }

    /** Shows Mine's subject page, which asks for its list again once its 5 s window has passed. */
    protected static void subjectPage() {
        // Age the list before the tap, or the page keeps the list it asked for less than 5 s ago.
        age("POST_user_self_subject_list_time_open");
        MineFragment.instance.getView().findViewById(R.id.mine_subtitle_subject).performClick();
    }

    protected static ListView tasks() {
        return (ListView) MineFragment.instance.getView().findViewById(android.R.id.list);
    }

    protected static ListView subjects() {
        return (ListView) MineFragment.instance.getView().findViewById(R.id.listview_mine_subject);
    }

    /** The list's row that shows text. */
    protected static View row(ViewGroup list, String text) {
        // Only rows laid out as children are searched, and the first match wins.
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        // The message lists every text, to show what the list held.
        throw new AssertionError("no row with " + text + " in:\n" + texts(list));
    }

    /** The lists ask the server again only 5 s after they last did: date that back. */
    protected static void age(String cacheKey) {
        // A last-asked time of "0" lies far outside the 5 s window.
        StringCache.Set(app(), cacheKey, "0");
    }

    /** Opens a Mine filter menu (mine_task_menu, mine_subject_menu) and returns it. */
    protected static View menu(int menuId) {
        MineFragment.instance.getView().findViewById(menuId).performClick();
        // The popup just opened is the last window.
        return lastWindow();
    }

    /** The texts of a Mine filter menu, closed again by a touch outside it. */
    protected static String menuTexts(int menuId) {
        View p = menu(menuId);
        String t = texts(p);
        // A touch outside closes the menu, so the next menu() starts closed.
        p.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        return t;
    }
}
