/*
 * Declares two web view callbacks: one takes an int return code when going back finishes, the
 * other takes no arguments when loading finishes.
 */
package com.torbeto.util;

public interface BzbxWebViewCallback {
    public void OnGoBackFinish(int returnCode);

    public void OnLoadFinish();
}
