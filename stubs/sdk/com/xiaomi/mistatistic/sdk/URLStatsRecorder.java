// Stand-in for the Xiaomi statistics SDK's URLStatsRecorder: writes what it is told to the log.
package com.xiaomi.mistatistic.sdk;

import android.util.Log;

public class URLStatsRecorder {
    /**
     * Only logs here, so no URL requests get recorded afterwards.
     */
    public static void enableAutoRecord() {
        Log.i("MiStat", "URL auto record");
    }
}
