/*
 * A SwipeRefreshLayout subclass that adds no behaviour of its own: both constructors pass the
 * context, and the XML attributes when inflated, straight to the parent.
 */
package com.torbeto.controls;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * The pull-to-refresh container of the works feed (fragment_works, works_container).
 */
public class FixedSwipeRefreshLayout extends SwipeRefreshLayout {
    public FixedSwipeRefreshLayout(Context context) {
        super(context);
    }

    public FixedSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
