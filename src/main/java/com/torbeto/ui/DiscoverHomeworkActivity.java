/*
 * Shows a web page bundled in the app's assets inside a WebView and sends the hardware back key
 * through the page's own script. On back, it registers itself with the web interface as the
 * go-back callback and then asks the page to go back. The activity closes only when OnGoBackFinish
 * is called with index 0.
 */
package com.torbeto.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.torbeto.R;
import com.torbeto.util.BzbxWebViewCallback;
import com.torbeto.util.WebViewInterface;

public class DiscoverHomeworkActivity extends Activity implements BzbxWebViewCallback {

    private WebView mWebView;
    private WebViewInterface bzbxInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover_homework);
        mWebView = (WebView)findViewById(R.id.discoverTaskWebView);
        // The interface object is kept so that the back handler can register this activity as its
        // go-back callback later on.
        bzbxInterface = new WebViewInterface(this, "good-commit");
        BZBXWebViewHelper.initBZBXWebView(this, mWebView, false, false, bzbxInterface, true, null);
        mWebView.loadUrl("file:///android_asset/webv2/index.html");
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode)
        {
            // The callback is registered before the script call so that OnGoBackFinish reaches
            // this activity. The key is consumed here and the activity is not closed at this
            // point.
            bzbxInterface.setGoBackCallback(this);
            mWebView.loadUrl("javascript: ui.goback()");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void OnGoBackFinish(int index) {
        // Only index 0 finishes the activity. Any other value is ignored.
        if (index == 0) {
            finish();
        }
    }

    @Override
    public void OnLoadFinish() {

    }
}
