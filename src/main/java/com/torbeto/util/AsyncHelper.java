/*
 * Holds one static helper that hands control to an AsyncOperationBlockedLoopExecutor by calling
 * its ExecuteStart once with index 0.
 */
package com.torbeto.util;

import android.content.Context;

public class AsyncHelper {
    public static void AsyncOperationBlockedLoop(int start, int stop, Context c, com.torbeto.util.AsyncOperationBlockedLoopExecutor executor) {
        executor.ExecuteStart(0);
    }
}
