/*
 * Sets up process-wide services when the application starts: it becomes the default handler for
 * uncaught exceptions, registers for activity lifecycle callbacks, opens an append-mode debug log
 * file on external storage, installs a cookie manager that accepts all cookies, and starts the
 * MiStatInterface statistics SDK. writeLog is the common sink, sending each line to logcat and,
 * when the file stream opened, to the file. The lifecycle callbacks and the crash handler write
 * through it. uploadLogs zips that file and sends it through APICaller, logging the outcome back
 * into the same file.
 */
package com.torbeto.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.torbeto.ui.SingleFragmentActivity;
import com.koushikdutta.async.future.FutureCallback;
import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.mistatistic.sdk.URLStatsRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.zip.ZipOutputStream;

import org.joda.time.DateTime;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class BZBXApplication extends Application implements Thread.UncaughtExceptionHandler, Application.ActivityLifecycleCallbacks {
    /**
     * Level tags placed in the second bracket of each log line.
     */
    public static final String LEVEL_FATAL = "Fatal";
    public static final String LEVEL_ERROR = "Err";
    public static final String LEVEL_WARNING = "Warning";
    public static final String LEVEL_INFO = "Info";
    public static final String LEVEL_DEBUG = "Debug";
    public static final String LEVEL_OPER = "Oper";

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed first so an uncaught exception on any thread from here on reaches
        // uncaughtException; the previous default handler is not kept.
        Thread.setDefaultUncaughtExceptionHandler(this);
        // registerActivityLifecycleCallbacks exists from API 14; the call sits in its own
        // @TargetApi method so that this check guards it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            addActivityCallback();
        }
        // Opens the file only if no stream exists yet; if opening fails the field stays null and
        // file logging stays off for the life of the process.
        if (stream == null)
            initLogFile();

        //always remember the session cookie.
        CookieManager cookieManager = new CookieManager();
        // Set as the process default so java.net HTTP connections keep cookies, such as a session
        // cookie, between requests.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);

        MiStatInterface.initialize(this, "YOUR_APP_ID", "YOUR_APP_KEY", "Offcial");
        URLStatsRecorder.enableAutoRecord();
        MiStatInterface.enableExceptionCatcher(true);
        MiStatInterface.triggerUploadManually();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void addActivityCallback() {
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * Logs the crash at Fatal level, passes it to MiStatInterface on a new thread, waits 300 ms
     * for that report and then ends the process with exit code 0; an interrupted wait is ignored
     * and the exit still happens.
     */
    @Override
    public void uncaughtException(Thread thread, final Throwable ex) {
        logThrowable(LEVEL_FATAL, "thread " + thread.getName(), ex);
        new Thread(new Runnable() {
            @Override
            public void run() {
                MiStatInterface.recordException(ex);
            }
        }).start();
        try{
            Thread.sleep(300); // let crash report sent
        }catch (Throwable t){}
        System.exit(0);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        writeLog(LEVEL_WARNING, "memory is low");
    }

    /**
     * Shorthand that uses level "Err", the same text as LEVEL_ERROR.
     */
    public void logThrowable(String where, Throwable t) {
        logThrowable("Err", where, t);
    }
    public void logThrowable(String level, String where, Throwable t) {
        // A null level, location or throwable writes nothing.
        if (t == null || level == null || where == null)
            return;
        // Log.getStackTraceString yields the full stack trace, so one entry spans several lines in
        // the file.
        writeLog(level, "Exception in <" + where + ">: " + getExceptionString(t));
    }

    /**
     * Each line looks like "[<time>] [Err] message"; the session id is kept out of the log.
     */
    public void writeLog(String level, String message){
        // Joda's DateTime.now() uses the default time zone and prints in ISO 8601 form; the file
        // copy ends with a newline, and the logcat copy always uses tag appLog at info level
        // whatever the level argument is.
        String msg = "[" + DateTime.now().toString() + "] [" + level + "] ";
        appendLogToSD(msg + message + "\n");
        Log.i("appLog", msg + message);
    }

    private String getExceptionString(Throwable t) {
        return Log.getStackTraceString(t);
    }

    private void initLogFile() {
        try{
            if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))  //检测sd是否可用
            {
                // With storage unmounted the stream stays null and writeLog reaches only logcat.
                Log.d("TestFile", "SD card is not avaiable/writeable right now.");
            }
            else{
                String pathName = SdUtil.geteasyLearnRoot();
                String fileName = "bzbx_debug.txt";
                File path = new File(pathName);
                File file = new File(pathName + "/" + fileName);

                if( !path.exists()) { //如果路径不存在
                    Log.d("TestFile", "Create the path:" + pathName);
                    // mkdir creates only the last path element and signals failure by returning
                    // false; a folder that still does not exist then makes createNewFile throw,
                    // and the catch turns that into a null stream.
                    path.mkdir();//根据上面的路径名创建文件夹
                }
                if( !file.exists()) { //如果文件不存在
                    Log.d("TestFile", "Create the file:" + fileName);
                    file.createNewFile();
                }
                // Append mode keeps lines from earlier runs; the stream stays open for the life of
                // the process.
                stream = new FileOutputStream(file, true);
            }
        } catch(Throwable e){
            stream = null;
        }
    }

    /**
     * Shared by initLogFile and appendLogToSD; null means file logging is off.
     */
    private FileOutputStream stream;

    /**
     * Method writes a string to a FileOutputStream
     */
    private void appendLogToSD(String msg){
        try{
            if (stream != null) {
                byte[] buf = msg.getBytes("UTF-8"); // convert String to byte

                stream.write(buf);
                // Flushing after each write gets lines to the file before the crash handler calls
                // System.exit.
                stream.flush();
            }
        }
        catch(Exception e){
            // Write failures reach only logcat; the stream is kept and used for later writes.
            Log.e("TestFile", "Error on writeFilToSD.");
        }
    }

    /**
     * Each logging callback here catches Throwable so a logging failure cannot escape into the
     * activity lifecycle.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        try{
            writeLog(LEVEL_OPER, "activity created: " + activity.getLocalClassName());
        } catch (Throwable ignored) {}
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    /**
     * For a SingleFragmentActivity the name comes from its intent extras: "fragment", then a space
     * and "title" when that key exists, so fragment A with title B gives "A B"; null extras throw
     * and fall back to the local class name.
     */
    public String getActivityName(Activity activity) {
        String name;
        if (activity instanceof SingleFragmentActivity){
            try{
                Bundle b = ((SingleFragmentActivity) activity).getIntent().getExtras();
                name = b.getString("fragment");
                if (b.containsKey("title"))
                    name += " " + b.getString("title");
            }catch (Throwable t){
                name = activity.getLocalClassName();
            }
        }else{
            name = activity.getLocalClassName();
        }
        return name;
    }
    @Override
    public void onActivityResumed(Activity activity) {
        try{
            writeLog(LEVEL_OPER, "activity resumed: " + getActivityName(activity));
        } catch (Throwable ignored) {}
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try{
            writeLog(LEVEL_OPER, "activity paused: " + getActivityName(activity));
        } catch (Throwable ignored) {}
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try{
            writeLog(LEVEL_OPER, "activity destroyed: " + getActivityName(activity));
        } catch (Throwable ignored) {}
    }

    /**
     * "start generate logs" is written before zipping, so that line is inside the archive, while
     * the later status lines land only in the live file; any failure before the upload starts is
     * swallowed with no log entry.
     */
    public void uploadLogs() {
        try{
            writeLog(LEVEL_INFO, "start generate logs");
            File zippedFile = new File(SdUtil.geteasyLearnRoot() + "/bzbx_debug.zip");
            if (zippedFile.exists())
                zippedFile.delete();
            FileOutputStream outfile = new FileOutputStream(zippedFile);
            ZipOutputStream stream = new ZipOutputStream(outfile);
            try {
                ZipHelper.ZipFiles(SdUtil.geteasyLearnRoot(), "bzbx_debug.txt", stream);
                // Closing the ZipOutputStream writes the archive's end records; the finally block
                // still closes the file stream if zipping throws.
                stream.close();
            } finally {
                outfile.close();
            }
            writeLog(LEVEL_INFO, "zip finish, start uploading");
            APICaller.uploadFileToServerAsBinary(this, "log", zippedFile, null, new FutureCallback<JSONObject>() {
                @Override
                public void onCompleted(Exception e, JSONObject jsonObject) {
                    try{
                        // With an exception set, the short-circuit skips reading jsonObject; a
                        // null result with no exception throws and is logged through logThrowable
                        // instead.
                        if (e != null || !jsonObject.getString("errtype").equals("ok")) {
                            writeLog(LEVEL_INFO, "upload failed");
                        } else {
                            writeLog(LEVEL_INFO, "upload successful");
                        }
                    }catch (Throwable t){
                        logThrowable("Err", "BZBXApplication.uploadLogs", t);
                    }
                }
            });
        } catch (Throwable ingored) {}
    }


}
