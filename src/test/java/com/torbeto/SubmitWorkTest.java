/*
 * Exercises the work editor that a Mine task row opens. It picks photos, files and videos through
 * faked activity results, publishes from the title bar, and reads the commit back from the stub
 * server. openEditor stores the editor activity in a field that pick, content and publish all act
 * on, so it must run first in each test that uses them. pick writes a real file to the cache
 * folder and returns its file URI as the picker's result. MediaScan answers the media provider's
 * call so that a video capture can start, and pictures counts image views on the commit screen.
 */
package com.torbeto;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.torbeto.controls.FitYCropXImageView;
import com.torbeto.ui.SingleFragmentActivity;
import com.torbeto.ui.TaskRestInformationActivity;
import com.torbeto.util.CommonHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubserver.Model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: submitting work for a task from its Mine row (WorksPublicFragment), published from the title bar. */
public class SubmitWorkTest extends StudentHarness {
    /**
     * The editor screen that openEditor or the task-information test sets; pick, content and
     * publish act on it.
     */
    private SingleFragmentActivity editor;

    private void openEditor() {
        openMine();
        waitFor("rows", () -> tasks().getChildCount() == 2);
        row(tasks(), "第一次作业：Hello World").findViewById(R.id.list_task_rest_do).performClick();
        editor = screen(nextStarted(main), "WorksPublicFragment");
        // Task id 11 belongs to this row. The same id is used later to look up the commit on the
        // server.
        assertEquals("11", editor.getIntent().getStringExtra("task_id"));
    }

    /** The screen's state saved before its editor is made, as on a recreate while the app is in the background. */
    @Test
    public void stateSavedBeforeTheEditorIsMade() {
        openMine();
        waitFor("rows", () -> tasks().getChildCount() == 2);
        row(tasks(), "第一次作业：Hello World").findViewById(R.id.list_task_rest_do).performClick();
        // Only create and saveInstanceState run, with no start or resume. The test passes as long
        // as saving does not throw.
        Robolectric.buildActivity(SingleFragmentActivity.class, nextStarted(main)).create().saveInstanceState(new Bundle());
    }

    @Test
    public void taskInformationScreenShowsTheTappedTaskAndOpensItsEditor() {
        openMine();
        waitFor("rows", () -> tasks().getChildCount() == 2);
        // a tap on a task row keeps it as the current task (and opens its detail)
        row(tasks(), "第一次作业：Hello World").performClick();
        // Lets the tap's work finish before the information screen is built, because that screen
        // shows the task the tap kept as current.
        drain();
        // The screen is built without an intent, so what it shows can only come from the task the
        // tap kept.
        TaskRestInformationActivity info = Robolectric.buildActivity(TaskRestInformationActivity.class).setup().get();
        assertEquals("第一次作业：Hello World", text(info, R.id.taskrest_title));
        assertEquals("Java 程序设计", text(info, R.id.taskrest_class));
        info.findViewById(R.id.btn_do).performClick();
        editor = screen(nextStarted(info), "WorksPublicFragment");
        assertEquals("11", editor.getIntent().getStringExtra("task_id"));
    }

    /** Taps a pick button (works_btn_photo, works_btn_attach) and hands back a file of that name and bytes. */
    private File pick(int button, String name, byte[] data) throws Exception {
        // The file is written to the app's cache folder, and its bytes drive the later checks; for
        // example, zero bytes bring the empty-upload toast.
        File f = new File(app().getCacheDir(), name);
        Files.write(f.toPath(), data);
        editor.findViewById(button).performClick();
        // Takes the intent the button started for a result and answers it with RESULT_OK and the
        // file's URI, as a picker would.
        Intent asked = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        return f;
    }

    private ViewGroup content() {
        return (ViewGroup) editor.findViewById(R.id.editor_container);
    }

    private void publish() {
        editor.findViewById(R.id.singlefragment_titlebar_operation_container).performClick();
    }

    @Test
    public void textImageAndFileArePublished() throws Exception {
        openEditor();
        ((EditText) content().getChildAt(0)).setText("我的 Hello World 程序");
        pick(R.id.works_btn_photo, "photo.jpg", new byte[]{1, 2, 3});
        // After one photo, the editor holds the text field at index 0 and the image at index 1.
        // The image's tag is the id the server gave the upload.
        waitFor("uploaded image", () -> content().getChildCount() == 3);
        String imageId = (String) ((ImageView) content().getChildAt(1)).getTag();
        assertEquals("photo.jpg", server.binaries.get(imageId).name);

        File pdf = pick(R.id.works_btn_attach, "notes.pdf", "%PDF-1.4 notes".getBytes("UTF-8"));
        ListView files = (ListView) editor.findViewById(R.id.works_attachments);
        waitFor("attachment row", () -> files.getChildCount() == 1);
        assertTrue(texts(files).startsWith("notes.pdf\n"));
        files.getChildAt(0).performClick();
        // Tapping the attachment row shows a popup. Its open item starts a view intent for the
        // local file with the PDF type.
        clickText(lastWindow(), "打开");
        Intent view = nextStarted(editor);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(Uri.fromFile(pdf), view.getData());

        publish();
        waitToast("提交任务成功");
        assertTrue(editor.isFinishing());
        // User 1 and task 11 locate the commit. Its rich text yields the typed text and the id of
        // the uploaded image.
        Model.Commit c = server.commitOf(server.users.get("1"), server.tasks.get("11"));
        assertEquals("我的 Hello World 程序", Model.plainText(c.rich));
        assertEquals(imageId, Model.richImages(c.rich).get(0));
        assertEquals(1, c.files.size());
        assertEquals("notes.pdf", server.binaries.get(c.files.get(0)).name);
        // The uploaded attachment matches the local file byte for byte, and the student's status
        // for the task becomes committed.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), server.binaries.get(c.files.get(0)).data);
        assertEquals("commited", server.userStatus(server.users.get("1"), server.tasks.get("11")));
    }

    @Test
    public void videoAndPictureAttachmentsShowOnTheCommitScreen() throws Exception {
        openEditor();
        pick(R.id.works_btn_attach, "drawing.png", new byte[]{7, 8});
        // Mounted storage and a provider under MediaStore.AUTHORITY are prepared before the video
        // button is tapped, so that starting the capture finds both.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
        editor.findViewById(R.id.works_btn_video).performClick();
        Intent capture = shadowOf(editor).getNextStartedActivityForResult().intent;
        Files.write(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), new byte[]{0, 0, 0, 24});
        shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, new Intent());
        publish();
        waitToast("提交任务成功");
        Model.Commit c = server.commitOf(server.users.get("1"), server.tasks.get("11"));
        // Two files arrive in order, the captured video first and then the PNG. The video gets its
        // name from the app, while the PNG keeps its file name; both MIME types are checked.
        assertEquals(2, c.files.size());
        Model.Binary video = server.binaries.get(c.files.get(0)), png = server.binaries.get(c.files.get(1));
        assertEquals("视频 video/mp4, drawing.png image/png", video.name + " " + video.mime + ", " + png.name + " " + png.mime);

        // Settles pending work before showCommitDetail starts the commit screen from the main
        // activity.
        drain();
        CommonHelper.showCommitDetail(main, c.id, false);
        ActivityController<SingleFragmentActivity> commit = Robolectric.buildActivity(SingleFragmentActivity.class, next(main, SingleFragmentActivity.class)).setup();
        SingleFragmentActivity a = commit.get();
        RecyclerView files = (RecyclerView) a.findViewById(R.id.recyclerView_commit_content_attachments);
        // Expects one attachment row and one picture view in the content root.
        waitFor("the video and the picture", () -> files.getChildCount() == 1 && pictures(a) == 1);
        // coming back to the screen loads it again, with the picture once
        commit.pause().resume();
        View progress = a.findViewById(R.id.commit_loading_progressbar);
        // Waits for the loading bar to stop showing. The picture count must then still be 1 and
        // not 2.
        waitFor("reloaded", () -> progress.getVisibility() != View.VISIBLE);
        assertEquals(1, pictures(a));
        files.getChildAt(0).performClick();
        // The video row's popup offers online play, which starts VideoPlayFragment.
        clickText(lastWindow(), "在线播放");
        assertEquals("VideoPlayFragment", next(a, SingleFragmentActivity.class).getStringExtra("fragment"));
    }

    /** The media provider Robolectric lacks: starting a capture with a file:// output has the file scanned, keeping its file:// URI here. */
    public static class MediaScan extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Counts the direct children of the content root that are FitYCropXImageView; for example,
     * children of text, image and text give 1.
     */
    private static int pictures(Activity a) {
        ViewGroup root = (ViewGroup) a.findViewById(R.id.liner_commit_content_root);
        int n = 0;
        for (int i = 0; i < root.getChildCount(); i++) n += root.getChildAt(i) instanceof FitYCropXImageView ? 1 : 0;
        return n;
    }

    @Test
    public void emptyDraftRefusedUploadsAndRefusedFileTypeShowTheirMessages() throws Exception {
        openEditor();
        publish();
        // Publishing with neither text nor attachments is refused with a toast.
        waitToast("请先写点什么，或者传个文件，才能发布呢。");

        // An empty file is refused with its own toast.
        pick(R.id.works_btn_photo, "empty.jpg", new byte[0]);
        waitToast("上传的文件是空的");
        // no server answers at the API root
        System.setProperty("bzbx.api", "http://127.0.0.1:1/");
        // The upload to port 1 on loopback fails and shows the failure toast. The property is set
        // back to the stub server right after, so later steps reach it.
        pick(R.id.works_btn_photo, "photo.jpg", new byte[]{1});
        waitToast("上传失败，请检查网络连接");
        System.setProperty("bzbx.api", server.base());
        // Only the text field remains: neither refused photo was added to the editor.
        assertEquals(1, content().getChildCount());

        pick(R.id.works_btn_attach, "setup.exe", new byte[]{4, 5});
        publish();
        // The .exe attachment is picked without complaint. The refusal dialog comes only on
        // publish, and no commit reaches the server.
        waitFor("file type refused", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("实在抱歉，目前我们还不支持上传这种类型的文件"));
        assertNull(server.commitOf(server.users.get("1"), server.tasks.get("11")));
    }
}
