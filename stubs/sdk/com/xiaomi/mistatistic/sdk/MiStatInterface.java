// Stand-in for the Xiaomi statistics SDK (MiStatInterface): writes what it is told to the log.
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Each method here only logs and uploads nothing, unlike the Xiaomi SDK; initialize also ignores
 * appKey.
 */
public class MiStatInterface {
    private static final String TAG = "MiStat";

    public static void initialize(Context context, String appId, String appKey, String channel) {
        Log.i(TAG, "initialize " + appId + " channel " + channel);
    }

    public static void enableExceptionCatcher(boolean enable) {
        Log.i(TAG, "exception catcher " + enable);
    }

    public static void triggerUploadManually() {
        Log.i(TAG, "upload");
    }

    public static void recordPageStart(Context context, String pageName) {
        Log.i(TAG, "page start " + pageName);
    }

    public static void recordPageEnd() {
        Log.i(TAG, "page end");
    }

    public static void recordException(Throwable t) {
        Log.w(TAG, "exception", t);
    }

    public static void recordCountEvent(String category, String key) {
        Log.i(TAG, "count " + category + " " + key);
    }

    public static void recordStringPropertyEvent(String category, String key, String value) {
        Log.i(TAG, "property " + category + " " + key + " = " + value);
    }
}
