/*
 * WebView that takes focus on creation and declares itself a text editor to the input method
 * system. Before handing each touch to WebView, it reports a one-pixel scroll change.
 */
package com.torbeto.controller;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class BZBXWebView extends WebView {

    public BZBXWebView(Context context) {
        super(context);
        init();
    }

    public BZBXWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus(View.FOCUS_DOWN);
        this.setClickable(true);
        // Images load automatically on KitKat and later, and that setting is off below KitKat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.getSettings().setLoadsImagesAutomatically(true);
        }
        else {
            this.getSettings().setLoadsImagesAutomatically(false);
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    /**
     * At scroll position (0, 300), the call reports old values (-1, 301), so onScrollChanged sees
     * a change on every touch event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Report a small artificial scroll before handling each touch
        onScrollChanged(getScrollX(), getScrollY(), getScrollX() - 1,
                getScrollY() + 1);
        return super.onTouchEvent(event);
    }
}
