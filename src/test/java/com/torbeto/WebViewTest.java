/*
 * Covers the in-app web view screen. This includes the URL it loads, the JavaScript interface
 * registered as bzbx, its link handling in shouldOverrideUrlLoading, its audio clips, its settings
 * and the video player it hands links to. start() opens the main screen before each test. openWeb
 * then builds the SingleFragmentActivity the app started and keeps its controller, activity and
 * WebView in fields that loaded() and bzbx() read.
 */
package com.torbeto;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.VideoView;

import com.torbeto.ui.MainTabActivity;
import com.torbeto.ui.SingleFragmentActivity;
import com.torbeto.util.CommonHelper;
import com.torbeto.util.SdUtil;
import com.torbeto.util.WebViewInterface;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 23 (web view, its link rules and the bzbx bridge) and 24 (video play). */
public class WebViewTest extends Harness {
    private MainTabActivity main;
    /**
     * Kept so that a test can recreate the screen, as on a rotation.
     */
    private ActivityController<SingleFragmentActivity> controller;
    private SingleFragmentActivity web;
    private WebView view;

    @Before
    public void start() {
        main = openMain("student");
    }

    /** Opens the web view as the app does: openWebViewActivity(url), or openWebTab(tab, args). */
    private void openWeb(String url, Bundle args) {
        // When args is null, the plain URL opener is used. Otherwise url is a tab name that is
        // passed along with its arguments.
        if (args == null) CommonHelper.openWebViewActivity(main, url);
        else CommonHelper.openWebTab(main, url, args);
        controller = Robolectric.buildActivity(SingleFragmentActivity.class, nextStarted(main)).setup();
        web = controller.get();
        view = web.findViewById(R.id.webview_original);
    }

    private String loaded() {
        return shadowOf(view).getLastLoadedUrl();
    }

    /**
     * Returns the interface registered under bzbx, or null when the loaded page has none.
     */
    private WebViewInterface bzbx() {
        return (WebViewInterface) shadowOf(view).getJavascriptInterface("bzbx");
    }

    @Test
    public void loadsItsUrlAndTheBridgeServesThePage() {
        String url = server.base() + "html/activities/content";
        openWeb(url, null);
        assertEquals(url, loaded());
        WebViewInterface bzbx = bzbx();
        String sid = bzbx.getSid();
        // The bridge's sid equals the app's saved session id, and the stub server holds that
        // session.
        assertEquals(app().getSharedPreferences("sSessionID", 0).getString("sSessionID", null), sid);
        assertTrue(server.sessions.containsKey(sid));
        bzbx.setKeyStore("page.key", "1");
        // A second set on the same key overwrites the first, and a key never set reads null.
        bzbx.setKeyStore("page.key", "2");
        assertEquals("2", bzbx.getKeyStore("page.key"));
        assertNull(bzbx.getKeyStore("page.none"));

        bzbx.showTaskDetail("11");
        Intent task = nextStarted(main);
        assertEquals("TaskDetailFragment", task.getStringExtra("fragment"));
        assertEquals("11", task.getStringExtra("task_id"));

        bzbx.changeTitlebarColor("#336699", "#ffffff", false);
        // The title bar is checked only after idling the main looper, where the change takes
        // effect.
        ShadowLooper.idleMainLooper();
        View bar = web.findViewById(R.id.singlefragment_titlebar);
        // The string #336699 becomes the opaque color 0xff336699. In the next call, a last
        // argument of true hides the bar.
        assertEquals(0xff336699, ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) web.findViewById(R.id.singlefragment_titlebar_title)).getCurrentTextColor());
        assertEquals(View.VISIBLE, bar.getVisibility());
        bzbx.changeTitlebarColor("#000000", "#ffffff", true);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, bar.getVisibility());

        // the share button the page shows is still there after a rotation
        bzbx.showShareButton(true, "活动", url, "简介", null, 0, null);
        ShadowLooper.idleMainLooper();
        // recreate builds a new activity, so web is replaced by the new instance before the check.
        web = controller.recreate().get();
        assertEquals(View.VISIBLE, web.findViewById(R.id.singlefragment_titlebar_share_container).getVisibility());
    }

    /** The page's clips written to the cache folder; each one the pool loads is reported loaded. */
    private File[] clipsReportedLoaded(WebViewInterface bzbx) throws Exception {
        // Reads the private mPool SoundPool by reflection so that its shadow can report each
        // clip's path as loaded.
        Field f = WebViewInterface.class.getDeclaredField("mPool");
        f.setAccessible(true);
        // Lists the .audio files in the cache path. The count is 2 after loading a and b, and 0
        // once the load is finished.
        File[] clips = new File(SdUtil.getCachePath(null)).listFiles((d, n) -> n.endsWith(".audio"));
        for (File clip : clips) shadowOf((SoundPool) f.get(bzbx)).notifyPathLoaded(clip.getPath(), true);
        return clips;
    }

    @Test
    public void audiosLoadAndPlayByKey() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openWeb(server.base() + "html/activities/content", null);
        WebViewInterface bzbx = bzbx();
        // Three bytes, Base64-encoded, serve as the clip data for both keys.
        String clip = Base64.encodeToString(new byte[]{1, 2, 3}, Base64.DEFAULT);
        bzbx.loadAudios(new String[]{"a", "b"}, new String[]{clip, clip});
        assertFalse(bzbx.isAudiosLoadFinish());
        // Play by key succeeds once the clip is in the pool. The load counts as finished only
        // after the pool has reported the clips loaded.
        waitFor("clips in the pool", () -> bzbx.playAudioByKey("b", false));
        assertFalse(bzbx.isAudiosLoadFinish());
        // A key that was never loaded does not play.
        assertFalse(bzbx.playAudioByKey("none", false));
        assertEquals(2, clipsReportedLoaded(bzbx).length);
        waitFor("load finished", bzbx::isAudiosLoadFinish);
        assertEquals(0, clipsReportedLoaded(bzbx).length);

        // A second load makes the state unfinished again and writes only its one clip.
        bzbx.loadAudios(new String[]{"c"}, new String[]{clip});
        waitFor("second clip in the pool", () -> bzbx.playAudioByKey("c", false));
        assertFalse(bzbx.isAudiosLoadFinish());
        assertEquals(1, clipsReportedLoaded(bzbx).length);
        waitFor("second load finished", bzbx::isAudiosLoadFinish);
    }

    @Test
    public void linkRules() throws Exception {
        openWeb(server.base() + "html/activities/content", null);
        WebViewClient client = shadowOf(view).getWebViewClient();
        String fallback = server.base() + "html/subjects/open";
        // An intent: URL whose package has no handler falls back to browser_fallback_url. The
        // fallback is loaded in this view, and no activity is started.
        assertTrue(client.shouldOverrideUrlLoading(view,
                "intent://scan/#Intent;scheme=nohandler;package=com.example.none;S.browser_fallback_url=" + Uri.encode(fallback) + ";end"));
        assertEquals(fallback, loaded());
        assertNull(nextStarted(web));

        String plain = server.base() + "binary/110?is_preview=1";
        // A plain server URL loads in place.
        client.shouldOverrideUrlLoading(view, plain);
        assertEquals(plain, loaded());
        assertNull(nextStarted(web));
        // an outside page loaded in the view gets no bridge; the app's own page has it again
        client.shouldOverrideUrlLoading(view, "http://other.example/page");
        assertNull(bzbx());
        client.shouldOverrideUrlLoading(view, plain);
        assertTrue(bzbx() != null);

        // The _bzbx_new_window_ parameter opens the URL in a new web view screen; an outside URL
        // is passed unchanged.
        client.shouldOverrideUrlLoading(view, "http://other.example/page?_bzbx_new_window_=1");
        Intent other = nextStarted(web);
        assertEquals("WebviewFragment", other.getStringExtra("fragment"));
        assertEquals("http://other.example/page?_bzbx_new_window_=1", other.getStringExtra("url"));

        // An own-server URL sent to a new window gains sid, t and sign query parameters. Fetching
        // the signed URL returns the logged-in user's page, and this view still shows the last
        // plain URL.
        client.shouldOverrideUrlLoading(view, server.base() + "html/activities/content?_bzbx_new_window_=1");
        String signed = nextStarted(web).getStringExtra("url");
        Uri u = Uri.parse(signed);
        assertEquals(bzbx().getSid(), u.getQueryParameter("sid"));
        assertTrue(u.getQueryParameter("t") != null && u.getQueryParameter("sign") != null);
        try (InputStream in = new URL(signed).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("小明，你好"));
        }
        assertEquals(plain, loaded());
    }

    @Test
    public void webTabLoadsItsPageWhichUsesTheBridge() throws Exception {
        Bundle b = new Bundle();
        b.putString("subject_id", "1");
        openWeb("show-subject", b);
        // A tab name loads the bundled index page instead of a server URL.
        assertEquals("file:///android_asset/webv2/index.html", loaded());
        // the local page reads no other origin, a secure page loads no plain script, no device id goes to sites
        WebSettings settings = view.getSettings();
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
        assertFalse(settings.getUserAgentString(), settings.getUserAgentString().contains("IMEI"));
        // The bundled page calls showSubjectDetail with the needed subject id; the test makes the
        // same call itself.
        try (InputStream in = app().getAssets().open("webv2/index.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("bzbx.showSubjectDetail(bzbx.getNeededSubjectId())"));
        }
        WebViewInterface bzbx = bzbx();
        // The tab name and subject id given to openWebTab come back through the bridge.
        assertEquals("show-subject", bzbx.getNeededTab());
        bzbx.showSubjectDetail(bzbx.getNeededSubjectId());
        Intent subject = nextStarted(main);
        assertEquals("SubjectDetailFragment", subject.getStringExtra("fragment"));
        assertEquals("1", subject.getStringExtra("subject_id"));

        // Back is handed to the page's ui.goback, and a toast asks for a second press. closeWindow
        // from the page then finishes the screen.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript: ui.goback()", loaded());
        assertEquals("连按两次返回键关闭", ShadowToast.getTextOfLatestToast());
        assertTrue(bzbx.closeWindow());
        assertTrue(web.isFinishing());
    }

    @Test
    public void videoLinkPlaysInTheVideoView() {
        openWeb(server.base() + "html/activities/content", null);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The _is_supported_video flag on an outside URL does not make the link a video, so it
        // loads in place.
        String notVideo = "http://other.example/page?_is_supported_video=1";
        client.shouldOverrideUrlLoading(view, notVideo);
        assertEquals(notVideo, loaded());
        assertNull(nextStarted(web));

        // On the stub server's base, the flag sends the link to VideoPlayFragment with the URL
        // kept whole.
        String api = server.base() + "binary/hls/120?_is_supported_video=1";
        client.shouldOverrideUrlLoading(view, api);
        Intent i = nextStarted(web);
        assertEquals("VideoPlayFragment", i.getStringExtra("fragment"));
        assertEquals(api, i.getStringExtra("url"));

        // A link ending in an upper-case .MP4 opens the player, whose VideoView starts on that
        // path. The web view keeps its earlier URL.
        String mp4 = "http://media.example/lesson.MP4";
        client.shouldOverrideUrlLoading(view, mp4);
        SingleFragmentActivity player = open(nextStarted(web));
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.myvideoview));
        assertEquals(mp4, video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(notVideo, loaded());
        // a stream the video view cannot play goes to an outside player
        video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // An error from the VideoView closes the player and starts a view intent for the same URL.
        assertTrue(player.isFinishing());
        Intent outside = nextStarted(player);
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse(mp4), outside.getData());
    }
}
