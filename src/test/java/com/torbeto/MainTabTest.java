/*
 * Checks the four-tab main screen after a student login. Messages 42 and 43 are marked unread, and
 * the server reports androidVersion "19", which the test expects to bring up an update dialog. The
 * tab 3 badge should show the unread count, and clicking each tab container should switch the
 * pager and colour only that tab's title. Keys other than back should reach a focused search box.
 * After a recreate, the shown message tab should still load its counts.
 */
package com.torbeto;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.torbeto.ui.MainTabActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MainTabTest extends Harness {
    /**
     * Indexed by tab number 0 to 3, in step with TITLES, so CONTAINERS[t] and TITLES[t] belong to
     * the same tab.
     */
    private static final int[] CONTAINERS = {R.id.tab0_container, R.id.tab1_container, R.id.tab2_container, R.id.tab3_container};
    private static final int[] TITLES = {R.id.tab0_title, R.id.tab1_title, R.id.tab2_title, R.id.tab3_title};

    @Test
    public void tabsSwitchBadgeShowsUnreadAndVersionIsChecked() {
        server.messages.get("42").read = false; // a comment
        server.messages.get("43").read = false; // a task
        // The server's reported Android version is set so that the version check leads to the
        // update dialog awaited below.
        server.androidVersion = "19";
        loginAs("student", "123456");
        ActivityController<MainTabActivity> c = Robolectric.buildActivity(MainTabActivity.class).setup();
        MainTabActivity a = c.get();
        // The badge is a sibling of tab3_image, so reading the parent's texts captures the count.
        View tab3 = (View) a.findViewById(R.id.tab3_image).getParent();
        // "2\n" is the two unread messages, 42 and 43.
        waitFor("badge 2", () -> texts(tab3).equals("2\n"));
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null
                && shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString().endsWith("有新版本"));
        ShadowDialog.getLatestDialog().dismiss();
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
        int selected = a.getResources().getColor(R.color.colorSelectedTab);
        int unselected = a.getResources().getColor(R.color.colorUnselectedTab);
        // Marked read before the tab loop; selecting tab 3 reloads the counts, so the badge should
        // then drop from 2 to 1.
        server.messages.get("42").read = true; // selecting the message tab (3) reloads the counts
        // Visits every tab once, each a change from the tab before, and ends on tab 0.
        for (int t : new int[]{1, 2, 3, 0}) {
            a.findViewById(CONTAINERS[t]).performClick();
            assertEquals(t, pager.getCurrentItem());
            // For each tab t, only title t has the selected colour, and the other three have the
            // unselected colour.
            for (int i = 0; i < 4; i++)
                assertEquals(i == t ? selected : unselected, ((TextView) a.findViewById(TITLES[i])).getCurrentTextColor());
        }
        waitFor("badge 1", () -> texts(tab3).equals("1\n"));

        // keys other than back reach the screen: a letter typed into discover's search box
        a.findViewById(CONTAINERS[2]).performClick();
        a.findViewById(R.id.discover_search_image).performClick();
        View box = a.findViewById(R.id.discover_search_keywords);
        // Waits for focus and a laid-out width, so the key events below land in the box.
        waitFor("the search box", () -> box.isFocused() && box.getWidth() > 0);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_J));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_J));
        assertEquals("j", text(a, R.id.discover_search_keywords));

        // after a recreate (a rotation) the message tab that is shown is the one that loads the counts
        server.messages.get("42").read = false;
        // recreate() gives a new activity; the rest of the test must use b, not a.
        MainTabActivity b = c.recreate().get();
        b.findViewById(CONTAINERS[3]).performClick();
        waitFor("comment count 1", () -> text(b, R.id.message_comment_count).equals("1"));
    }
}
