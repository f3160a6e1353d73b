// Stand-in for ShareSDK's entry class (cn.sharesdk.framework.ShareSDK).
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

public class ShareSDK {
    /**
     * Only logs here, while ShareSDK's initSDK sets the SDK up.
     */
    public static void initSDK(Context context) {
        Log.i("ShareSDK", "init");
    }
}
