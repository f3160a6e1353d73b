/*
 * Opens a task's detail screen from a Mine task row. It checks the detail text, the attachment
 * popup's preview and download actions, and the related commits list, then a task removed from the
 * stub server. The attachment row's popup leads either to a web preview of the binary or to a
 * DownloadManager request into the downloads folder. The name area opens the task's commit list.
 */
package com.torbeto;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torbeto.ui.SingleFragmentActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: task detail from a Mine task row, its attachment's preview and download, its related commits. */
public class TaskDetailTest extends StudentHarness {
    @Test
    public void taskDetailShowsTaskAttachmentsAndCommits() {
        openMine();
        waitFor("rows", () -> tasks().getChildCount() == 2);
        row(tasks(), "第一次作业：Hello World").performClick();
        SingleFragmentActivity detail = screen(nextStarted(main), "TaskDetailFragment");
        View root = detail.findViewById(R.id.container);
        // The detail loads after the screen opens, so the test waits for the text to begin with
        // the title, subject and publisher lines.
        waitFor("task", () -> texts(root).startsWith("第一次作业：Hello World\nJava 程序设计\n王老师 发布于 "));
        assertTrue(texts(root).contains("\n截止：") && texts(root).contains("写出你的第一个 Java 程序并提交运行截图。\n"));
        // The heading reports one related work for this task.
        assertTrue(texts(root).contains("相关作品 (1)"));
        RecyclerView files = (RecyclerView) detail.findViewById(R.id.fragment_card_list_attachments_list);
        waitFor("attachment", () -> files.getChildCount() == 1);
        assertTrue(texts(files).startsWith("作业要求.txt\n"));

        files.getChildAt(0).performClick();
        // Preview opens a web view on the binary's URL with is_preview=1.
        clickText(lastWindow(), "在线浏览");
        Intent preview = nextStarted(detail);
        assertEquals("WebviewFragment", preview.getStringExtra("fragment"));
        assertEquals(server.base() + "binary/110?is_preview=1", preview.getStringExtra("url"));

        files.getChildAt(0).performClick();
        clickText(lastWindow(), "下载 (");
        // The first DownloadManager request targets the binary's download path and saves under the
        // downloads folder by the file's name. A toast names the file.
        DownloadManager dm = (DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest req = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals(server.base() + "binary/download/110", req.getUri().toString());
        assertTrue(req.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/作业要求.txt"));
        assertEquals("下载开始: 作业要求.txt", ShadowToast.getTextOfLatestToast());

        detail.findViewById(R.id.profile_nickname_container).performClick();
        SingleFragmentActivity commits = screen(nextStarted(detail), "CardListFragment");
        View list = commits.findViewById(R.id.container);
        waitFor("the task's commits", () -> texts(list).startsWith("第一次作业：Hello World\n") && texts(list).contains("我的第一个 Java 程序，运行截图如下。"));
        // Commits on other tasks stay out of the list.
        assertTrue(texts(list).contains("小红") && !texts(list).contains("循环"));
    }

    @Test
    public void taskGoneFromTheServerClosesTheDetail() {
        openMine();
        waitFor("rows", () -> tasks().getChildCount() == 2);
        // The task is removed only on the server after the rows loaded, so its row still shows.
        // Its detail screen then finishes by itself.
        server.tasks.remove("13");
        row(tasks(), "课件：面向对象基础").performClick();
        SingleFragmentActivity detail = screen(nextStarted(main), "TaskDetailFragment");
        waitFor("closed", detail::isFinishing);
    }
}
