/*
 * Extends SwipeRefreshLayout with load-more at the bottom of a ListView child, and reports pull
 * direction to a listener. The layout finds the first direct ListView child during measure or
 * layout, or takes one from setListView, and registers itself as that list's scroll listener.
 * dispatchTouchEvent records the finger's raw Y on down and on each move. On up, or on a scroll
 * event, loading starts only when the list shows its last item, nothing is loading, and the finger
 * moved up past the touch slop. onLoad is then called and a footer stays visible until the caller
 * calls setLoading(false).
 */
package com.torbeto.util;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import com.torbeto.R;

public class RefreshListViewLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {

    private ListView mListView;
    private View mListViewFooter;

    /**
     * The system's minimum move distance in pixels; a gesture counts as a pull up only when it
     * moves more than this plus one.
     */
    private int mTouchSlop;

    /**
     * Raw screen Y of the last down and the last move; both are reset to 0 when loading ends, so a
     * finished gesture cannot trigger another load.
     */
    private int mYDown;
    private int mLastY;

    /**
     * Blocks repeated onLoad calls until the caller calls setLoading(false).
     */
    private boolean isLoading = false;

    private OnActionListener mOnLoadListener;

    public RefreshListViewLayout(Context context) {
        this(context, null);
    }

    public RefreshListViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Inflated once with no parent; the same footer view is added and removed each time
        // loading starts and ends.
        mListViewFooter = LayoutInflater.from(context).inflate(R.layout.listview_loading_footer, null, false);
    }


    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The lookup repeats on every layout and measure pass until a ListView is found, then
        // mListView stays fixed.
        if (mListView == null) {
            getListView();
        }
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mListView == null) {
            getListView();
        }
    }

    private void getListView() {

        // 查找所有子view;
        for (int i = 0, childs = getChildCount(); i < (childs > 0? childs:0); i++) {
            View childView = getChildAt(i);

            if (childView instanceof ListView) {
                mListView = (ListView)childView;
                mListView.setOnScrollListener(this);
                Log.d("View", "### 找到listview");
                break;
            }
        }
    }

    public void setListView(ListView listview){
        // Ignored when a list is already set, including one found automatically, so it must be
        // called before the first measure to take effect.
        if(mListView == null){
            mListView = listview;
            mListView.setOnScrollListener(this);
            Log.d("View", "### 找到listview");
        }
    }


    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mYDown = (int) ev.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                mLastY = (int) ev.getRawY();
                break;

            case MotionEvent.ACTION_UP:
                if (canLoad()) {
                    loadData();
                }
                break;

            default:
                break;
        }

        // The event is always passed on, so the recorded positions never block the parent's
        // refresh gesture or the list's own scrolling.
        return super.dispatchTouchEvent(ev);
    }

    private boolean canLoad() {
        boolean result = false;
        try {
            // Any exception during the checks makes this false rather than propagating out of
            // touch or scroll handling.
            result = isBottom() && !isLoading && isPullUp();
        } catch (Throwable t) {
        }
        return result;
    }

    private boolean isBottom() {
        boolean result = false;
        try {
            // True when the last visible position equals the last adapter index.
            result = mListView != null && mListView.getAdapter() != null && mListView.getLastVisiblePosition() == (mListView.getAdapter().getCount() - 1);
        } catch (Throwable t) {
        }
        return result;
    }

    private boolean isTop() {
        boolean result = false;
        try {
            // True when the first item is visible and the list's own scroll offset is at most 20
            // pixels.
            result = (mListView != null && mListView.getAdapter() != null) && ( (mListView.getFirstVisiblePosition() <= 0 && mListView.getScrollY() <= 20));
        } catch (Throwable t) {
        }
        return result;
    }

    private boolean isTopEdge() {
        return true;
    }

    private boolean isPullUp() {
        // Up means the finger's Y decreased; with slop 16, moving from 800 to 780 gives 20 > 17,
        // so true. A move of exactly 17 counts as neither up nor down.
        return (mYDown - mLastY) > (mTouchSlop + 1);
    }

    private boolean isPullDown() {
        return (mYDown - mLastY) < (mTouchSlop + 1);
    }
    private void loadData() {
        // 调用OnLoadListener的loading方法;
        Log.d("scroll", "loaddata");
        if (mOnLoadListener != null && !isLoading) {
            // Loading is set before onLoad so the footer is shown and a second trigger is blocked
            // even if the listener finishes synchronously.
            setLoading(true);
            mOnLoadListener.onLoad();
        }
    }

    public void setLoading(boolean loading) {

        // Failures, such as a list not yet found, are caught; when the application context is a
        // BZBXApplication, the throwable is handed to its logThrowable with this method's name.
        try {
            isLoading = loading;
            if (isLoading) {
                mListView.addFooterView(mListViewFooter);
            } else {
                mListView.removeFooterView(mListViewFooter);
                mYDown = 0;
                mLastY = 0;
            }
        } catch (Throwable t) {
            Context appContext = getContext().getApplicationContext();
            if (appContext instanceof BZBXApplication) {
                ((BZBXApplication)appContext).logThrowable("RefreshListViewLayout.setLoading", t);
            }
        }
    }

    public void setOnLoadListener(OnActionListener loadListener) {
        mOnLoadListener = loadListener;
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Upward pulls below the top and downward pulls at the top are reported first. The load
        // branch is reached only when neither applies, which with a listener set and no load
        // running means an upward pull while the list is also at the top.
        if (mOnLoadListener != null && !isLoading && isPullUp() && !isTop()) {
            mOnLoadListener.onScrollUp();
        } else if (mOnLoadListener != null && !isLoading && isPullDown() && isTop()) {
            mOnLoadListener.onScrollDown();
        }
        else if (canLoad()) {
            loadData();
        }
    }


    public interface OnActionListener {
        public void onLoad();
        public void onScrollDown();
        public void onScrollUp();
    }
}
