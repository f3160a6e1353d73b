/*
 * Declares the single step callback that AsyncHelper.AsyncOperationBlockedLoop starts at index 0.
 */
package com.torbeto.util;

public interface AsyncOperationBlockedLoopExecutor {
    void ExecuteStart(int index);
}
