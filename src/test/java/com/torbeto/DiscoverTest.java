package com.torbeto;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.torbeto.ui.MainTabActivity;
import com.torbeto.ui.SingleFragmentActivity;
import com.torbeto.ui.StartupActivity;
import com.torbeto.util.CommonHelper;
import com.torbeto.util.StringCache;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DiscoverTest extends Screens {
    @Test
    public void bannerActivitiesAndSubjectsOpenTheirPages() throws Exception {
        loginAs("student", "123456");
        // the log-in itself caches the hot subjects' page for this user
        waitFor("hot subjects", () -> (server.base() + "html/subjects/open").equals(StringCache.Get(app(), "discover_subject_url")));
        // drain clears the intents queued by the log-in, so next(s, …) sees only what
        // StartupActivity starts.
        drain();
        // the next start caches the client config (banners), then opens the main screen
        StartupActivity s = Robolectric.buildActivity(StartupActivity.class).setup().get();
        MainTabActivity m = open(next(s, MainTabActivity.class));
        // tab2_container switches to the tab that holds the discover views, the banner pager among
        // them.
        m.findViewById(R.id.tab2_container).performClick();
        String sid = CommonHelper.getSid(app());
        ViewPager banners = (ViewPager) m.findViewById(R.id.img_pager);
        waitFor("a banner", () -> banners.getChildCount() > 0);
        banners.getChildAt(0).performClick();
        String url = nextStarted(m).getStringExtra("url");
        assertTrue(url, url.startsWith(server.base() + "html/") && url.contains("sid=" + sid) && !url.contains("###"));

        tap(m.findViewById(R.id.discover_activity));
        url = nextStarted(m).getStringExtra("url");
        assertTrue(url, url.startsWith(server.base() + "html/activities/content?sid=" + sid));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("小明，你好"));
        }

        tap(m.findViewById(R.id.discover_subject));
        Intent web = nextStarted(m);
        // The subject entry opens the bundled web app asset with a tab extra, not the subjects URL
        // that was cached at log-in.
        assertEquals("file:///android_asset/webv2/index.html", web.getStringExtra("url"));
        assertEquals("hot-subjects", web.getStringExtra("tab"));
    }

    /**
     * Opens the search box, types the keyword and fires IME_ACTION_SEARCH on it, as the keyboard's
     * search key would. Then it creates the results screen that gets started.
     */
    private SingleFragmentActivity search(MainTabActivity m, String keyword) {
        m.findViewById(R.id.discover_search_image).performClick();
        EditText box = (EditText) m.findViewById(R.id.discover_search_keywords);
        box.setText(keyword);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return open(next(m, SingleFragmentActivity.class));
    }

    @Test
    public void searchListsCommitsAndSubjects() {
        MainTabActivity m = openMain("student");
        m.findViewById(R.id.tab2_container).performClick();
        SingleFragmentActivity r = search(m, "Java");
        ListView list = (ListView) r.findViewById(R.id.message_list_listview);
        // "Java" matches one commit (row 0) and one subject (row 1). Each row starts a different
        // screen, with the id carried in its own extra.
        waitFor("the results", () -> list.getCount() == 2);
        assertTrue(texts(row(list, 0)).contains("第一次作业：Hello World\n我的第一个 Java 程序"));
        assertTrue(texts(row(list, 1)).contains("Java 程序设计"));
        row(list, 0).performClick();
        Intent commit = nextStarted(r);
        assertEquals("CommitContentFragment", commit.getStringExtra("fragment"));
        assertEquals("21", commit.getStringExtra("commit_id"));
        row(list, 1).performClick();
        Intent subject = nextStarted(r);
        assertEquals("show-subject", subject.getStringExtra("tab"));
        assertEquals("1", subject.getStringExtra("subject_id"));

        // With no match, the empty view is shown and the list is hidden.
        SingleFragmentActivity none = search(m, "没有这个词");
        waitFor("the empty view", () -> none.findViewById(R.id.message_list_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, none.findViewById(R.id.message_list_listview).getVisibility());
    }
}
