/*
 * Checks that student2's like and comment on the student's commit 24 raise the student's message
 * counts, and that reading the comment messages lowers them. Two logins run in sequence: student2
 * acts and logs out, then the student opens the main screen and reads the messages.
 */
package com.torbeto;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.torbeto.ui.MainTabActivity;
import com.torbeto.ui.SingleFragmentActivity;
import com.torbeto.util.CommonHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MessageTest extends Screens {
    /** What the badge over tab 3 shows ("" when hidden). */
    private static String badge(Activity m) {
        return texts((ViewGroup) m.findViewById(R.id.tab3_image).getParent()).trim();
    }

    @Test
    public void commentAndLikeRaiseTheCountsAndReadingLowersThem() {
        // the seed has student2's like on the student's commit 24: take it back so the like is new
        synchronized (server) {
            server.commits.get("24").likes.remove("2");
        }
        loginAs("student2", "123456");
        // The commit screen is opened by calling showCommitDetail on the context the helper passes
        // in.
        SingleFragmentActivity commit = open(c -> CommonHelper.showCommitDetail(c, "24", false));
        waitFor("commit 24", () -> text(commit, R.id.textview_commit_content_title).equals("第二次作业：循环"));
        commit.findViewById(R.id.liner_commit_content_like_container).performClick();
        waitFor("liked", () -> server.commits.get("24").likes.contains("2"));
        commit.findViewById(R.id.liner_commit_content_comment_container).performClick();
        SingleFragmentActivity comments = open(next(commit, SingleFragmentActivity.class));
        // The commit has one comment before this one, so after posting, commentsOf("24") must have
        // 2.
        waitFor("the comments", () -> ((ListView) comments.findViewById(R.id.comments_list)).getCount() == 1);
        ((EditText) comments.findViewById(R.id.comments_content)).setText("赞一个");
        comments.findViewById(R.id.comments_do_comment_container).performClick();
        waitFor("commented", () -> server.commentsOf("24").size() == 2);
        // Logs student2 out without a prompt, so openMain("student") starts a new session as the
        // commit's author.
        CommonHelper.logoutNoAskAndGo(app());

        MainTabActivity m = openMain("student");
        // The badge shows 2, made up of one like and one comment.
        waitFor("badge 2", () -> badge(m).equals("2"));
        m.findViewById(R.id.tab3_container).performClick();
        waitFor("kinds", () -> text(m, R.id.message_comment_count).equals("1") && text(m, R.id.message_like_count).equals("1"));
        // Nothing about tasks changed, so the task count stays 0.
        assertEquals("0", text(m, R.id.message_task_count));
        m.findViewById(R.id.message_comment).performClick();
        SingleFragmentActivity list = open(next(m, SingleFragmentActivity.class));
        ListView rows = (ListView) list.findViewById(R.id.message_list_listview);
        waitFor("the comment message", () -> rows.getCount() == 2);
        assertTrue(texts(row(rows, 0)).startsWith("小红 评论了你的作品\n赞一个\n"));
        // Opening the comment list clears only the comment count: the badge drops from 2 to 1 and
        // the like count stays 1.
        waitFor("badge 1", () -> badge(m).equals("1") && text(m, R.id.message_comment_count).equals("0"));
        assertEquals("1", text(m, R.id.message_like_count));
    }
}
