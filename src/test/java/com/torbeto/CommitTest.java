package com.torbeto;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.torbeto.ui.SingleFragmentActivity;
import com.torbeto.util.CommonHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CommitTest extends Screens {
    @Test
    public void commitByIdAndMyCommitByTask() {
        loginAs("student", "123456");
        SingleFragmentActivity a = open(c -> CommonHelper.showCommitDetail(c, "21", false));
        waitFor("commit 21", () -> text(a, R.id.textview_commit_content_title).equals("第一次作业：Hello World"));
        ViewGroup rich = (ViewGroup) a.findViewById(R.id.textview_commit_content_content);
        // The rich body renders a paragraph as a text view and an image as an ImageView. texts
        // only joins text, so only the paragraph appears, with its trailing newline.
        assertEquals("我的第一个 Java 程序，运行截图如下。\n", texts(rich));
        ImageView img = (ImageView) rich.getChildAt(1);
        waitFor("its image from the stand-in", () -> img.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) img.getDrawable()).getBitmap().getPixel(1, 1) == 0xff88cc44);
        assertEquals(View.GONE, a.findViewById(R.id.commit_remark_container).getVisibility());

        SingleFragmentActivity mine = open(c -> CommonHelper.showCommitDetail(c, "12", true));
        waitFor("my commit of task 12", () -> texts(mine.findViewById(R.id.textview_commit_content_content)).contains("我用 while 循环完成了九九乘法表。"));
        assertEquals("第二次作业：循环", text(mine, R.id.textview_commit_content_title));
        // The score 90 is shown with the unit character appended.
        assertEquals("90分", text(mine, R.id.commit_point));
        assertEquals("写得不错", text(mine, R.id.commit_remark));

        SingleFragmentActivity none = open(c -> CommonHelper.showCommitDetail(c, "11", true));
        // Task 11 has no commit by this user, so the screen shows a toast and finishes itself.
        waitFor("no commit of task 11", () -> "你还没有提交这个任务".equals(ShadowToast.getTextOfLatestToast()) && none.isFinishing());
    }

    private Model.Comment lastComment() {
        synchronized (server) {
            Model.Comment last = null;
            for (Model.Comment c : server.comments.values()) last = c;
            return last;
        }
    }

    private static void post(Activity a, String text) {
        ((EditText) a.findViewById(R.id.comments_content)).setText(text);
        a.findViewById(R.id.comments_do_comment_container).performClick();
    }

    @Test
    public void commentsListPostReplyAndDelete() {
        loginAs("student", "123456");
        SingleFragmentActivity a = open(c -> CommonHelper.showCommentsActivity(c, "21", "commit"));
        ListView list = (ListView) a.findViewById(R.id.comments_list);
        // Commit 21 starts with two comments. Row 1 is a reply, so its text quotes the comment it
        // answers before its own line.
        waitFor("the comments", () -> list.getCount() == 2);
        assertTrue(texts(row(list, 0)).contains("写得很清楚！"));
        assertTrue(texts(row(list, 1)).contains("小明：写得很清楚！\n谢谢！"));

        post(a, "好作品");
        waitFor("posted", () -> "好作品".equals(lastComment().content) && list.getCount() == 3);
        assertNull(lastComment().reply);
        // An empty comment is refused with a toast, and the list count stays at 3.
        post(a, "");
        waitToast("发表评论失败：评论内容不能为空");

        row(list, 1).performClick();
        assertFalse(texts(lastWindow()).contains("删除"));
        clickText(lastWindow(), "回复");
        // Choosing reply sets the label, and the next post is sent with row 1's comment id "32" as
        // its reply.
        assertEquals("回复 小红：", text(a, R.id.comments_reply_to_textview));
        post(a, "不客气");
        waitFor("replied", () -> "不客气".equals(lastComment().content) && list.getCount() == 4);
        assertEquals("32", lastComment().reply);

        row(list, 0).performClick();
        clickText(lastWindow(), "删除");
        // Delete asks for confirmation first. The positive button removes comment "31", the count
        // drops from 4 to 3, and the title shows the new count.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> !server.comments.containsKey("31") && list.getCount() == 3);
        assertEquals("评 论 (3)", a.getTitle().toString());

        // a list that arrives after the user left the screen is dropped without a crash
        View wait;
        synchronized (server) { // the stand-in answers once the screen is gone
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            CommonHelper.showCommentsActivity(host, "21", "commit");
            // The comments screen is created from the intent a bare host activity started. Its
            // wait view is kept so that the effect of the late answer can still be observed after
            // destroy.
            ActivityController<SingleFragmentActivity> left = Robolectric.buildActivity(SingleFragmentActivity.class, nextStarted(host)).setup();
            wait = left.get().findViewById(R.id.comments_wait);
            left.pause().stop().destroy();
        }
        waitFor("the list", () -> wait.getVisibility() == View.GONE);
    }
}
