/*
 * Exercises Mine on the main screen as the student. This covers the header; the task list filtered
 * by commit state; and the subject list filtered by schedule. It also covers refreshes started
 * from a web page and from MineFragment; ignoring and restoring tasks; how TaskRestAdapter
 * recycles row views; and rebuilding from saved state. Each test first edits the server's data,
 * then opens Mine through helpers shared by these tests, such as openMine, subjectPage, tasks,
 * subjects and menu. age() is applied to a list's time key in StringCache before each refresh
 * whose new data the test then expects to see.
 */
package com.torbeto;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.torbeto.business.TaskRestAdapter;
import com.torbeto.ui.MainTabActivity;
import com.torbeto.ui.MineFragment;
import com.torbeto.ui.SingleFragmentActivity;
import com.torbeto.ui.SubjectTabFragment;
import com.torbeto.ui.TaskListActivity;
import com.torbeto.util.StringCache;
import com.torbeto.util.WebViewInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import stubserver.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14 (Mine: header, tasks and subjects by filter, bzbx.refreshSubjects) and 15 (ignore / restore). */
public class MineTest extends StudentHarness {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;

    @Test
    public void mineShowsSelfTasksAndSubjectsByFilter() {
        long now = System.currentTimeMillis();
        // student also takes subject 2, not begun yet; task 11 ends in hours, task 13 has ended
        server.subjects.get("2").students.add("1");
        // Subject 2 begins in 24 hours, so it is counted under 未开课. Subject 1 is the one counted
        // under 进行中.
        server.subjects.get("2").begin = now + 24 * HOUR;
        // Task 11 is due in 5.5 hours, and its row should read "5 小时后截止", with the half hour
        // dropped.
        server.tasks.get("11").deadline = now + 5 * HOUR + HOUR / 2;
        // Task 13 ended an hour ago, so its row should read 已截止 while it still counts as not
        // committed.
        server.tasks.get("13").deadline = now - HOUR;
        openMine();
        View mine = main.findViewById(R.id.mine_head_info);
        waitFor("self info", () -> texts(mine).contains("小明"));
        assertTrue(texts(mine).contains("好好学习，天天向上"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.mine_gender_image).getVisibility());

        waitFor("not_commited rows", () -> tasks().getChildCount() == 3);
        assertTrue(texts(row(tasks(), "第一次作业：Hello World")).contains("5 小时后截止"));
        assertTrue(texts(row(tasks(), "课件：面向对象基础")).contains("已截止"));
        assertTrue(texts(row(tasks(), "链表实验")).contains("5 天后截止"));
        // 4 in all: 3 not committed (11, 13 and the linked-list lab) plus 1 finished.
        waitFor("task counts", () -> menuTexts(R.id.mine_task_menu).equals("全部\n4\n未提交\n3\n已提交\n0\n已完成\n1\n已忽略\n0\n"));
        clickText(menu(R.id.mine_task_menu), "已完成");
        waitFor("finished rows", () -> texts(tasks()).contains("第二次作业：循环"));
        assertEquals(1, tasks().getChildCount());
        assertTrue(texts(tasks()).contains("已完成，90分，1 赞"));

        subjectPage();
        waitFor("subject counts", () -> menuTexts(R.id.mine_subject_menu).equals("全部\n2\n未开课\n1\n进行中\n1\n已结课\n0\n"));
        waitFor("open subjects", () -> texts(subjects()).startsWith("Java 程序设计"));
        assertEquals(1, subjects().getChildCount());
        clickText(menu(R.id.mine_subject_menu), "未开课");
        waitFor("prepared subjects", () -> texts(subjects()).startsWith("数据结构"));
        assertEquals(1, subjects().getChildCount());
    }

    @Test
    public void taskListLoadKeepsMinesOtherRequests() {
        loginAs("student", "123456");
        // The server's lock is held until the task-list request time appears in StringCache, so
        // that request is made first. The waits after the block check that Mine's self info and
        // subject list still arrive.
        synchronized (server) { // the stand-in answers once the task list has been asked for
            main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
            waitFor("task list asked", () -> StringCache.Get(main, "POST_user_self_task_list_time_[\"not_commited\"]") != null);
        }
        waitFor("self info", () -> main.selfInfo != null);
        waitFor("subject rows", () -> subjects().getChildCount() == 1);
    }

    @Test
    public void recycledTaskRowShowsItsOwnButtons() {
        server.subjects.get("2").students.add("1");
        // A commit by user 1 on task 11 makes that task's row offer 重新提交 and show its
        // view-my-commit control.
        Model.Commit c = new Model.Commit();
        c.id = "99";
        c.task = "11";
        c.author = "1";
        server.commits.put(c.id, c);
        openMine();
        clickText(menu(R.id.mine_task_menu), "全部");
        waitFor("all rows", () -> tasks().getChildCount() == 4);
        View committed = row(tasks(), "第一次作业：Hello World");
        assertEquals("重新提交", ((TextView) committed.findViewById(R.id.list_task_rest_do_text)).getText().toString());
        ListAdapter adapter = tasks().getAdapter();
        int p = 0;
        while (!"链表实验".equals(((ArrayMap<?, ?>) adapter.getItem(p)).get(TaskRestAdapter.TASKREST_UNITKEY_TITLE))) p++;
        // the list hands the committed row's view to the uncommitted task, as on scrolling
        View v = adapter.getView(p, committed, tasks());
        assertEquals("去完成", ((TextView) v.findViewById(R.id.list_task_rest_do_text)).getText().toString());
        assertEquals(View.GONE, v.findViewById(R.id.list_task_rest_view_my_commit).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.list_task_rest_ignore).getVisibility());
        // and a load-more row's view
        ArrayList<ArrayMap<String, Object>> more = new ArrayList<>();
        more.add(new ArrayMap<String, Object>());
        more.get(0).put("isLoadMore", 1);
        // A view built for a load-more row is handed to a task row, which must make the content,
        // date, do and ignore parts visible again.
        v = adapter.getView(p, new TaskRestAdapter(main, more).getView(0, null, tasks()), tasks());
        for (int id : new int[]{R.id.list_task_rest_content, R.id.list_task_rest_date, R.id.list_task_rest_do, R.id.list_task_rest_ignore})
            assertEquals(View.VISIBLE, v.findViewById(id).getVisibility());
    }

    @Test
    public void pageRefreshesMineSubjects() {
        openMine();
        subjectPage();
        waitFor("subjects", () -> subjects().getChildCount() == 1);
        // Waits until no call is in flight, so the refresh below is the only request that can
        // change the subject list.
        waitFor("the page's own request answered", Harness::noCallsInFlight);
        tap(main.findViewById(R.id.discover_subject));
        SingleFragmentActivity web = screen(nextStarted(main), "WebviewFragment");
        // The object registered under the JavaScript name "bzbx" on the page's WebView; calling it
        // stands for the page calling the app.
        WebViewInterface bzbx = (WebViewInterface) shadowOf((WebView) web.findViewById(R.id.webview_original)).getJavascriptInterface("bzbx");
        // the student joins subject 2 (as on that page), which then asks the app to refresh
        server.subjects.get("2").students.add("1");
        // Ages the open-subjects time key so that refreshSubjects fetches from the server and
        // picks up the joined subject.
        age("POST_user_self_subject_list_time_open");
        bzbx.refreshSubjects();
        waitFor("joined subject listed", () -> texts(subjects()).contains("数据结构"));
        assertEquals(2, subjects().getChildCount());
    }

    @Test
    public void ignoreAndRestoreMoveTheTask() {
        openMine();
        waitFor("rows", () -> tasks().getChildCount() == 2);
        row(tasks(), "第一次作业：Hello World").findViewById(R.id.list_task_rest_ignore).performClick();
        assertEquals("确实要忽略任务“第一次作业：Hello World”吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("ignored notice", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("忽略任务成功"));
        assertTrue(server.ignored.get("1").contains("11"));
        // After ignoring task 11, the not-committed count goes from 2 to 1 and the ignored count
        // from 0 to 1.
        waitFor("counts after ignore", () -> menuTexts(R.id.mine_task_menu).contains("未提交\n1\n已提交\n0\n已完成\n1\n已忽略\n1\n"));

        clickText(menu(R.id.mine_task_menu), "已忽略");
        waitFor("ignored rows", () -> texts(tasks()).contains("第一次作业：Hello World\nJava 程序设计\n已忽略"));
        View restore = row(tasks(), "第一次作业：Hello World").findViewById(R.id.list_task_rest_ignore);
        assertEquals("取消忽略\n", texts(restore));
        // Aged before the restore, so the ignored list is fetched again afterwards and is seen to
        // empty.
        age("POST_user_self_task_list_time_[\"ignored\"]");
        restore.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitToast("取消忽略任务成功");
        assertFalse(server.ignored.get("1").contains("11"));
        waitFor("ignored list emptied", () -> tasks().getChildCount() == 0);
        waitFor("counts after restore", () -> menuTexts(R.id.mine_task_menu).contains("未提交\n2\n已提交\n0\n已完成\n1\n已忽略\n0\n"));
    }

    @Test
    public void ignoringATaskCommittedMeanwhileShowsTheServersRefusal() {
        openMine();
        waitFor("rows", () -> tasks().getChildCount() == 2);
        // task 13 gets committed from elsewhere while its row still offers 忽略
        Model.Commit c = new Model.Commit();
        c.id = "99";
        c.task = "13";
        c.author = "1";
        // The commit is added after the rows were drawn, so the row still offers 忽略; the server's
        // refusal is what the toast reports.
        server.commits.put(c.id, c);
        row(tasks(), "课件：面向对象基础").findViewById(R.id.list_task_rest_ignore).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitToast("已提交的任务不能忽略");
        assertFalse(server.ignored.get("1").contains("13"));
    }

    /** The text colour of a row title in a Mine filter menu, the menu closed again. */
    private static int menuColor(int menuId, int titleId) {
        View p = menu(menuId);
        int c = ((TextView) p.findViewById(titleId)).getCurrentTextColor();
        // A touch outside closes the popup; the colour is read before that happens.
        p.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        return c;
    }

    @Test
    public void mineRestoredFromSavedStateKeepsItsFiltersAndLists() {
        openMine();
        waitFor("rows", () -> tasks().getChildCount() == 2);
        // the screen is recreated from its saved state, as after a rotation or a process restart
        Bundle saved = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, saved);
        // A round trip through a Parcel keeps only what survives parceling, as with a real
        // restart.
        Parcel p = Parcel.obtain();
        saved.writeToParcel(p, 0);
        p.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(p);
        // The class loader lets Parcelable values that the activity stored be read back from the
        // restored bundle.
        restored.setClassLoader(MainTabActivity.class.getClassLoader());
        main = Robolectric.buildActivity(MainTabActivity.class).setup(restored).get();
        waitFor("restored rows", () -> tasks().getChildCount() == 2);
        int selected = main.getResources().getColor(R.color.colorSelectedTab);
        // The not-committed filter is still selected after the restore.
        assertEquals(selected, menuColor(R.id.mine_task_menu, R.id.menu_tasks_not_commited_title));
        clickText(menu(R.id.mine_task_menu), "已完成");
        waitFor("finished rows", () -> texts(tasks()).contains("第二次作业：循环"));
        subjectPage();
        waitFor("open subjects", () -> texts(subjects()).startsWith("Java 程序设计"));
        assertEquals(selected, menuColor(R.id.mine_subject_menu, R.id.menu_subjects_open_title));
    }

    @Test
    public void subjectTabRedrawsItselfAndStopsRefreshingOnFailure() {
        openMine();
        subjectPage();
        waitFor("subjects", () -> subjects().getChildCount() == 1);
        waitFor("the page's own request answered", Harness::noCallsInFlight);
        // another subject tab is made after Mine's; a reply for Mine's tab is still drawn there
        SubjectTabFragment.newInstance("all");
        server.subjects.get("2").students.add("1");
        age("POST_user_self_subject_list_time_open");
        MineFragment.instance.refreshSubjects();
        waitFor("joined subject listed", () -> subjects().getChildCount() == 2);

        // a pull to refresh with nothing cached that fails stops its indicator
        StringCache.Set(app(), "POST_user_self_subject_list_open", null);
        age("POST_user_self_subject_list_time_open");
        server.stop();
        SwipeRefreshLayout swiper = (SwipeRefreshLayout) MineFragment.instance.getView().findViewById(R.id.subject_swipe_container);
        // The indicator is switched on as a pull gesture would; the failed request must switch it
        // off.
        swiper.setRefreshing(true);
        MineFragment.instance.refreshSubjects();
        waitFor("indicator stopped", () -> !swiper.isRefreshing());
    }

    @Test
    public void twoTaskListsKeepTheirOwnRows() {
        openMine();
        waitFor("rows", () -> tasks().getChildCount() == 2);
        // A second task list, of type "finish", is opened beside Mine; its 1 row must not replace
        // Mine's 2 rows.
        Intent i = new Intent(app(), TaskListActivity.class).putExtra("task_type", "finish");
        TaskListActivity finished = Robolectric.buildActivity(TaskListActivity.class, i).setup().get();
        ListView list = (ListView) finished.findViewById(android.R.id.list);
        waitFor("finished rows", () -> texts(list).contains("第二次作业：循环"));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(2, tasks().getAdapter().getCount());
        assertTrue(texts(tasks()).contains("第一次作业：Hello World"));
    }
}
