/*
 * Exposes methods to a web page's JavaScript through @JavascriptInterface, linking the page to its
 * host Activity: session id and key lookup, key-value storage, jumps to native screens, title bar
 * and share controls, video launch and audio. Audio has two paths. playAudio downloads one URL to
 * a temp file and plays it with a MediaPlayer on a new thread. loadAudios decodes base64 clips
 * into cache files and loads them into a SoundPool keyed by name for playAudioByKey, while
 * isAudiosLoadFinish reports when loading is done. State shared between the bridge thread and
 * worker threads is guarded by lckAudios, and release or resetAudio tears it down along with any
 * wake lock from keepScreenOn.
 */
package com.torbeto.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.torbeto.ui.MainTabActivity;
import com.torbeto.ui.MineFragment;
import com.torbeto.ui.SingleFragmentActivity;
import com.torbeto.ui.WorksPublicFragment;
import com.koushikdutta.async.future.FutureCallback;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WebViewInterface
{
    /**
     * Host activity, used to start activities, finish the window, reach assets and services, and
     * drive title bar and share controls.
     */
    private Activity _context;

    /**
     * Session id and key read once in the constructor; getSid and getKey return them only when
     * CommonHelper throws.
     */
    private String id;
    private String key;
    /**
     * Tab name given at construction, handed back unchanged by getNeededTab.
     */
    private String startPos;
    private String subjectId;

    /**
     * Built by loadAudios, null before that and after release; read and replaced under lckAudios.
     */
    private SoundPool mPool;
    private PowerManager pm;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Maps a page key to the sample id returned by SoundPool.load; a key is present as soon as its
     * load is queued, before it completes.
     */
    private Map<String, Integer> audioIdMap = null;
    /**
     * Counts load-complete callbacks for the current pool; isAudiosLoadFinish compares it with
     * audioIdMap's size.
     */
    private int completedAudiosCount = 0;
    /**
     * Number of loadAudios threads still running.
     */
    private int loadingAudiosCount = 0;
    /**
     * Cache file paths written by loadAudios and removed by deleteTmpFiles.
     */
    private List<String> tmpFilesListForAudio = null;
    private Object lckAudios = new Object();
    /**
     * One-shot: cleared after the first setGoBackOK that finds it set.
     */
    private BzbxWebViewCallback gobackCallback;
    /**
     * Per-instance string map for getArg and setArg; Hashtable throws NullPointerException on a
     * null key or value.
     */
    private Dictionary<String, String> args = new Hashtable<String, String>();

    /**
     * Last value the page passed to setGoBackOK, read natively through getGoBackOK.
     */
    private int ok = 0;

    public WebViewInterface(Activity c, String startTab)
    {
        _context = c;

        // The preferences file holds the session id under the same name and the key under
        // "sessionkey"; either is null when absent.
        SharedPreferences mShare = c.getSharedPreferences("sSessionID", Context.MODE_PRIVATE);
        id = mShare.getString("sSessionID", null);
        key = mShare.getString("sessionkey", null);

        startPos = startTab;
    }

    public void setSubjectId(String id) {
        subjectId = id;
    }

    @JavascriptInterface
    public String getNeededTab()
    {
        return startPos;
    }

    @JavascriptInterface
    public String getNeededSubjectId() { return subjectId; }

    @JavascriptInterface
    public void setGoBackOK(int _ok)
    {
        // Stored before the callback runs, so getGoBackOK already returns the new value inside it.
        ok = _ok;
        if (gobackCallback != null)
        {
            gobackCallback.OnGoBackFinish(_ok);
            gobackCallback = null;
        }
    }

    @JavascriptInterface
    public void goToCommit()
    {
        Intent intent = new Intent(_context, WorksPublicFragment.class);

        _context.startActivity(intent);
    }

    @JavascriptInterface
    public boolean closeWindow()
    {
        // True only when finish() was called and did not throw; a null context or any throwable
        // gives false.
        boolean ok = false;
        try
        {
            if (_context != null)
            {
                _context.finish();
                ok = true;
            }
        }
        catch (Throwable t)
        {
        }

        return ok;
    }

    @JavascriptInterface
    public String getKeyStore(String key)
    {
        // Delegates to StringCache with the host activity as context.
        return StringCache.Get(_context, key);
    }

    @JavascriptInterface
    public void setKeyStore(String key, String val)
    {
        StringCache.Set(_context, key, val);
    }

    /**
     * Registers a callback fired once by the next setGoBackOK.
     */
    public void setGoBackCallback(BzbxWebViewCallback callback)
    {
        this.gobackCallback = callback;
    }

    public int getGoBackOK()
    {
        return this.ok;
    }

    @JavascriptInterface
    public String getSid()
    {
        // Prefers CommonHelper's current value, falling back to the id read at construction if it
        // throws.
        String sid;
        try
        {
            sid = CommonHelper.getSid(_context);
        }
        catch (Throwable t)
        {
            sid = id;
        }

        return sid;
    }

    @JavascriptInterface
    public String getKey()
    {
        // Same fallback as getSid, using the key read at construction.
        String key;
        try
        {
            key = CommonHelper.getKey(_context);
        }
        catch (Throwable t)
        {
            key = this.key;
        }

        return key;
    }

    @JavascriptInterface
    public void refreshSubjects()
    {
        try
        {
            // MineFragment.instance is static; if it is null the NullPointerException is swallowed
            // and the call does nothing.
            MineFragment.instance.refreshSubjects();
        }
        catch (Throwable t)
        {
        }
    }

    @JavascriptInterface
    public boolean playAudioByKey(String key, boolean looping)
    {
        boolean succ = true;
        synchronized (lckAudios) {
            // False before loadAudios has built a pool, after release, or when the key was not in
            // the last loaded batch.
            if (mPool == null || audioIdMap == null || audioIdMap.get(key) == null) {
                succ = false; //not initialized yet, or the key is not loaded.
            } else {
                // Volume 1.0 on both channels, priority 0, loop -1 repeats forever and 0 plays
                // once, rate 1.0; SoundPool returns stream id 0 on failure.
                int streamID = mPool.play(audioIdMap.get(key), 1.0f, 1.0f, 0, looping ? -1 : 0, 1.0f);
                succ = streamID != 0;
            }
        }

        return succ;
    }

    /**
     * The current download-played player; each playAudio thread replaces it.
     */
    private MediaPlayer mediaPlayer;

    @JavascriptInterface
    public void playAudio(String url, final boolean looping)
    {
        String path = null;
        try {
            final File tmpFile = File.createTempFile("tmp", ".audio", null);

            path = tmpFile.getAbsolutePath();
            APICaller.downloadFile(_context, url, path, new FutureCallback<APICaller.DownloadResult>() {
                @Override
                public void onCompleted(Exception e, APICaller.DownloadResult result) {
                    // Only a successful download is played; a failed result without an exception
                    // is dropped, and an exception is recorded.
                    if (e == null && result.isOK) {
                        // prepare() is synchronous, so player setup runs on its own thread instead
                        // of the download callback.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                FileInputStream fis = null;
                                try {
                                    mediaPlayer = new MediaPlayer();
                                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                    fis = new FileInputStream(tmpFile);
                                    mediaPlayer.setDataSource(fis.getFD());

                                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            // The field is cleared only if it still points at this
                                            // player, so a newer player started by a later
                                            // playAudio stays referenced.
                                            mp.release();
                                            if (mediaPlayer == mp)
                                                mediaPlayer = null;
                                        }
                                    });

                                    mediaPlayer.prepare();
                                    mediaPlayer.setLooping(looping);

                                    if (_context != null) {
                                        // failures while starting playback are ignored
                                        try {
                                            // isDestroyed exists only from API 17, so older
                                            // versions start without the check.
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !_context.isDestroyed()) {
                                                mediaPlayer.start();
                                            }
                                        } catch (Throwable t) {
                                        }
                                    }
                                } catch (Throwable t) {
                                    MiStatInterface.recordException(t);
                                } finally {
                                    // The player no longer needs the stream once setDataSource has
                                    // returned, so it is closed whether or not setup succeeded.
                                    if (fis != null) {
                                        try {
                                            fis.close();
                                        } catch (IOException e1) {
                                            MiStatInterface.recordException(e1);
                                            e1.printStackTrace();
                                        }
                                    }
                                }
                            }
                        });

                        thread.start();
                    } else if (e != null) {
                        MiStatInterface.recordException(e);
                    }
                }
            }, true);
        } catch (Throwable t) {
            MiStatInterface.recordException(t);
        }
    }

    @JavascriptInterface
    public void changeTitlebarColor(String bgColor, String textColor, boolean hideTitlebar)
    {
        if (_context != null) {
            // Only a SingleFragmentActivity host is changed; Color.parseColor throws on text it
            // cannot parse, such as "blue-ish", and the title bar is then left as is.
            if (_context instanceof SingleFragmentActivity) {
                try {
                    ((SingleFragmentActivity) _context).setThemeBackground(Color.parseColor(bgColor), Color.parseColor(textColor), hideTitlebar);
                } catch (Throwable t) {

                }
            }
        }
    }

    @JavascriptInterface
    public void showShareButton(boolean show, String title, String url, String intro, String imgurl, int shareStyle, String platform)
    {
        // Values above 1 become 0, so 2 is sent as 0 while 0, 1 and negatives pass unchanged.
        if (shareStyle > 1) { shareStyle = 0; }
        ((SingleFragmentActivity)_context).showShareButton(show, title, url, intro, imgurl, shareStyle, platform);
    }

    @JavascriptInterface
    public void resetAudio()
    {
        // Same teardown as release.
        release();
    }

    private static Activity getActivity(View view)
    {
        // Unwraps ContextWrappers until an Activity is found
        Activity ret = null;
        try
        {
            Context context = view.getContext();
            if (context != null && context instanceof Activity)
            {
                ret = (Activity)context;
                return ret;
            }

            context = view.getContext();
            // Walks base contexts of wrappers; if a context that is neither a wrapper nor an
            // Activity is reached, null is returned.
            while (context instanceof ContextWrapper)
            {
                if (context instanceof Activity) {
                    ret = (Activity) context;
                    return ret;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
        }
        catch (Throwable t) {
        }

        return ret;
    }

    @JavascriptInterface
    public int getVerCode()
    {
        // Version code of the installed app as reported by CommonHelper.
        return CommonHelper.getVersionCode(_context);
    }

    @JavascriptInterface
    public String getPlatform()
    {
        return "Android";
    }

    public void release()
    {
        try
        {
            // The pool is released under the lock so playAudioByKey cannot reach it mid-release.
            synchronized (lckAudios) {
                if (mPool != null) {
                    mPool.release();
                    mPool = null;
                }
            }

            if (mediaPlayer != null)
            {
                // Errors from stop or release are swallowed so the remaining teardown still runs.
                try
                {
                    if (mediaPlayer.isPlaying())
                    {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                }
                catch (Throwable t)
                {

                }
            }

            // loadingAudiosCount is left as is, so a load thread still running keeps
            // isAudiosLoadFinish false.
            audioIdMap = null;
            completedAudiosCount = 0;
            tmpFilesListForAudio = null;
            // The lock is released but the field is kept.
            if (mWakeLock != null)
            {
                try
                {
                    mWakeLock.release();
                }
                catch (Throwable t)
                {}
            }
        }
        catch (Throwable t)
        {
            MiStatInterface.recordException(t);
        }
    }

    @JavascriptInterface
    public void keepScreenOn()
    {
        try
        {
            // SCREEN_DIM_WAKE_LOCK keeps the screen on but dimmed; acquire() without a timeout
            // holds it until release. Each call makes a new lock and replaces the field.
            pm = (PowerManager) _context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
            mWakeLock.acquire();
        }
        catch (Throwable t)
        {
            MiStatInterface.recordException(t);
        }
    }

    @JavascriptInterface
    public boolean isAudiosLoadFinish()
    {
        // With no load running and no map the answer is true; with a map of 3 keys it is false
        // after 2 completions and true after 3.
        boolean ret = true;
        synchronized (lckAudios) {
            if (loadingAudiosCount > 0) {
                ret = false;
            } else if (audioIdMap != null) {
                ret = completedAudiosCount >= audioIdMap.size();
            }
        }

        if (ret)
        {
            // Each time the answer is true the cache files of the last batch are deleted.
            deleteTmpFiles();
        }

        return ret;
    }

    @JavascriptInterface
    public void share(String url, String title, String intro, String imgUrl, final String platform)
    {
        CommonHelper.shareAnything(_context, url, title, intro, imgUrl, platform);
    }




    /**
     * The list is kept after deletion, so later calls find the files gone and skip them through
     * exists().
     */
    private void deleteTmpFiles()
    {
        synchronized (lckAudios) {
            if (tmpFilesListForAudio != null) {
                for (int i = 0; i < tmpFilesListForAudio.size(); i++) {
                    try {
                        File tmpFile = new File(tmpFilesListForAudio.get(i));
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }
                    } catch (Throwable t) {
                    }
                }
            }
        }
    }

    @JavascriptInterface
    public void loadAudios(@NonNull String[] allKeys, @NonNull final String[] base64edData)
    {
        final String[] keys = allKeys;
        synchronized (lckAudios) {
            // Counted before the thread starts, so a poll right after this call already sees
            // loading in progress.
            loadingAudiosCount++;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The previous pool is released and its files deleted before a new pool is built;
                // the fields are reset only if a pool existed.
                synchronized (lckAudios) {
                    if (mPool != null) {
                        mPool.release();
                    }
                }

                deleteTmpFiles();

                synchronized (lckAudios) {
                    if (mPool != null) {
                        audioIdMap = null;
                        tmpFilesListForAudio = null;
                        mPool = null;
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    SoundPool.Builder builder = new SoundPool.Builder();
                    // Up to 30 clips may sound at once, routed to the music stream on both API
                    // paths.
                    builder.setMaxStreams(30);

                    AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
                    attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);

                    builder.setAudioAttributes(attrBuilder.build());
                    synchronized (lckAudios) {
                        mPool = builder.build();
                    }
                } else {
                    synchronized (lckAudios) {
                        mPool = new SoundPool(30, AudioManager.STREAM_MUSIC, 0);
                    }
                }

                synchronized (lckAudios) {
                    // Every callback counts regardless of status, so a clip that fails to decode
                    // still counts as completed.
                    mPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                            completedAudiosCount++;
                        }
                    });


                    // Fresh map, list and count for this batch.
                    audioIdMap = new HashMap<>();
                    tmpFilesListForAudio = new ArrayList<>();
                    completedAudiosCount = 0;
                }
                // keys[i] names the clip decoded from base64edData[i].
                for (int i = 0; i < base64edData.length; i++) {
                    String str = base64edData[i];
                    byte[] data = Base64.decode(str, Base64.DEFAULT);

                    // A random UUID file name keeps clips of different batches apart in the cache
                    // directory.
                    String path = SdUtil.getCachePath(UUID.randomUUID().toString() + ".audio");

                    try {
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path));
                        bos.write(data);
                        bos.flush();
                        bos.close();

                        synchronized (lckAudios) {
                            tmpFilesListForAudio.add(path);
                            // load returns a sample id at once while decoding continues in the
                            // background, reported through the listener above.
                            audioIdMap.put(keys[i], mPool.load(path, 0));
                        }
                    } catch (Throwable t) {
                    }
                }
                synchronized (lckAudios) {
                    // Decremented only after every clip of the batch has been queued.
                    loadingAudiosCount--;
                }
            }
        });

        thread.start();
    }

    @JavascriptInterface
    public String getTemplate(final String name)
    {
        // Templates are read from assets at webv2/static_cdn/templates/<name>.html; a missing
        // asset returns null.
        AssetManager assManager = _context.getApplicationContext().getAssets();
        InputStream is;
        try
        {
            is = assManager.open("webv2/static_cdn/templates/" + name + ".html");
        }
        catch (IOException e)
        {
            return null;
        }

        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        StringBuilder total = new StringBuilder();
        String line;
        try
        {
            // readLine drops line endings and lines are joined without them, so "<div>\n</div>"
            // becomes "<div></div>"; after a read error the text read so far is returned.
            while ((line = r.readLine()) != null)
            {
                total.append(line);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return total.toString();
    }

    @JavascriptInterface
    public void showCommitDetail(String commitID)
    {
        // Uses the static MainTabActivity.instance, not the host activity.
        CommonHelper.showCommitDetail(MainTabActivity.instance, commitID, false);
    }

    @JavascriptInterface
    public void showTaskDetail(String taskID)
    {
        CommonHelper.showTaskDetail(MainTabActivity.instance, taskID);
    }

    @JavascriptInterface
    public void showSubjectDetail(String subjectID)
    {
        CommonHelper.showSubjectDetail(MainTabActivity.instance, subjectID);
    }

    @JavascriptInterface
    public boolean playVideo(String videoUrl, String playSource, String videInfoStr)
    {
        boolean canSee = false;
        // Only these two sources, compared case-insensitively, launch the player; any other
        // returns false and starts nothing.
        if (playSource.equalsIgnoreCase("absoluteURL_HLS") || playSource.equalsIgnoreCase("absoluteURL_H264_MP4"))
        {
            CommonHelper.showVideoPlay(MainTabActivity.instance, videoUrl);
            canSee = true;
        }

        return canSee;
    }

    @JavascriptInterface
    public boolean playVideo(String videoUrl, String playSource)
    {
        // The two-argument form passes "{}" as the info string.
        return playVideo(videoUrl, playSource, "{}");
    }


    @JavascriptInterface
    public String getArg(String key)
    {
        // Null when the key was never set.
        return args.get(key);
    }

    @JavascriptInterface
    public void setArg(String key, String value)
    {
        args.put(key, value);
    }
}
