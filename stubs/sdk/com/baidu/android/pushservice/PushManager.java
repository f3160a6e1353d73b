// Stand-in for the Baidu push SDK's PushManager: records the start in the log.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {
    /**
     * Only logs, while the SDK's startWork starts its push service.
     */
    public static void startWork(Context context, int loginType, String apiKey) {
        Log.i("PushManager", "startWork " + loginType + " " + apiKey);
    }
}
