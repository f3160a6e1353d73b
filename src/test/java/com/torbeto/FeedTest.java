package com.torbeto;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbeto.business.CardListHelper;
import com.torbeto.business.DefaultCardListLoader;
import com.torbeto.ui.MainTabActivity;
import com.torbeto.ui.WorksListFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import stubserver.Model;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedTest extends Screens {
    /** A commit of student2 on task 11 with that text, made at that time. */
    private void addCommit(String id, String text, long time) {
        // text is placed raw inside a JSON string, so it must not contain quotes or backslashes.
        // Every such commit belongs to user "2" on task "11".
        Model.Commit c = new Model.Commit();
        c.id = id;
        c.task = "11";
        c.author = "2";
        c.rich = "[{\"_\":\"p\",\"t\":\"" + text + "\"}]";
        c.time = time;
        synchronized (server) {
            server.commits.put(id, c);
        }
    }

    @Test
    public void feedShowsLatestPagesOnScrollAndShowsHot() {
        // Four days and one hour back, so the card's age still shows as four whole days.
        long fourDaysAgo = System.currentTimeMillis() - 4 * 86400000L - 3600000L;
        // Times fall by 1 ms as k grows, so "第 0 件" is the newest of the 22. Ids run from "90" to
        // "921".
        for (int k = 0; k < 22; k++) addCommit("9" + k, "第 " + k + " 件", fourDaysAgo - k);
        MainTabActivity m = openMain("student");
        // The four seeded commits are newer than the added ones, so added commit k sits at index 4
        // + k. For example, k = 15 is at index 19 and k = 16 at index 20.
        String[] latest = {"单链表", "我用 while", "用 for 循环", "我的第一个 Java 程序", "第 0 件"};
        for (int i = 0; i < latest.length; i++) card(m, i, latest[i]);
        card(m, 4, "4 天前");
        feed(m).smoothScrollToPosition(19);
        // After the second page, all 4 + 22 = 26 commits are in the adapter.
        waitFor("the second page", () -> feed(m).getAdapter().getItemCount() == 26);
        card(m, 19, "第 15 件");
        card(m, 20, "第 16 件");
        m.findViewById(R.id.works_subtitle_hot).performClick();
        card(m, 0, "用 for 循环");
        card(m, 1, "我用 while");
        card(m, 2, "我的第一个 Java 程序");
    }

    @Test
    public void hotTabShowsTheHotList() {
        loginAs("student", "123456");
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // With these arguments the fragment opens on the hot list, which is checked by its first
        // card and by the hot underline's alpha.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, WorksListFragment.newInstance(false, true)).commitNow();
        card(a, 0, "用 for 循环");
        waitFor("hot underline", () -> a.findViewById(R.id.works_subtitle_hot_selected).getAlpha() == 1f);
    }

    /**
     * Combines the like count with the heart's state: " liked" for like_hover, nothing for
     * like_normal, " ?" for anything else. For example, one like by this user gives "1 liked".
     */
    private static String likes(Activity m) {
        View c = card(m, 0, "单链表");
        int heart = shadowOf(((ImageView) c.findViewById(R.id.image_commit_content_like)).getDrawable()).getCreatedFromResId();
        return ((TextView) c.findViewById(R.id.textview_commit_content_user_count_like)).getText()
                + (heart == R.drawable.like_hover ? " liked" : heart == R.drawable.like_normal ? "" : " ?");
    }

    @Test
    public void heartOnACardLikesAndUnlikes() {
        MainTabActivity m = openMain("student");
        assertEquals("0", likes(m));
        card(m, 0, "单链表").findViewById(R.id.liner_commit_content_like_container).performClick();
        // Commit "23" is the "单链表" card, and its likes set holds user ids, where "1" is the
        // logged-in student.
        waitFor("liked", () -> server.commits.get("23").likes.contains("1") && likes(m).equals("1 liked"));
        card(m, 0, "单链表").findViewById(R.id.liner_commit_content_like_container).performClick();
        waitFor("unliked", () -> server.commits.get("23").likes.isEmpty() && likes(m).equals("0"));
        synchronized (server) {
            server.commits.remove("23");
        }
        card(m, 0, "单链表").findViewById(R.id.liner_commit_content_like_container).performClick();
        waitToast("作品不存在");
        assertEquals("0", likes(m));
    }

    @Test
    public void shareOnACardPostsTheCallback() throws Exception {
        // Thirty characters; the second share expects the whole text as the intro, so text of this
        // length is not cut.
        String thirty = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十";
        // Made one second ago, this commit becomes the newest card and pushes "单链表" to index 1.
        addCommit("90", thirty, System.currentTimeMillis() - 1000);
        MainTabActivity m = openMain("student");
        card(m, 1, "单链表").findViewById(R.id.liner_commit_content_share_container).performClick();
        waitFor("share callback", () -> StubServer.shares.size() == 1);
        JSONObject s = StubServer.shares.get(0);
        // The share URL has to end with the commit path followed by the share_from and app_ver
        // query.
        assertTrue(s.getString("url"), s.getString("url").endsWith("/commit/23?share_from=app_android&app_ver=18"));
        assertEquals("链表实验", s.getString("title"));
        assertEquals("单链表的插入和删除，附示意图。", s.getString("intro"));
        card(m, 0, thirty).findViewById(R.id.liner_commit_content_share_container).performClick();
        waitFor("second share callback", () -> StubServer.shares.size() == 2);
        assertEquals(thirty, StubServer.shares.get(1).getString("intro"));
    }

    /** The feed's list helper released (its view destroyed) and a new one made on the same swiper. */
    @Test
    public void listHelperMadeAgainAfterReleaseShowsItsCards() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SwipeRefreshLayout swiper = new SwipeRefreshLayout(a);
        a.setContentView(swiper);
        CardListHelper first = new CardListHelper(swiper, new DefaultCardListLoader(a, "/list/public/commit/latest"));
        ShadowLooper.idleMainLooper();
        // After release, a touch on the same swiper must not fail, and a new helper must then be
        // able to take the swiper over.
        first.release();
        swiper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        new CardListHelper(swiper, new DefaultCardListLoader(a, "/list/public/commit/latest"));
        // The swiper's tag holds the list the latest helper made. Its parent must be the swiper,
        // so the new list was attached and filled from the loader.
        RecyclerView list = (RecyclerView) swiper.getTag();
        assertEquals(swiper, list.getParent());
        waitFor("cards", () -> list.getAdapter().getItemCount() > 0);
    }
}
