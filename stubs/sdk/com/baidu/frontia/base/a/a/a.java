// Stand-in for the Baidu frontia logger: d(tag, msg) writes a debug line.
package com.baidu.frontia.base.a.a;

import android.util.Log;

public class a {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
