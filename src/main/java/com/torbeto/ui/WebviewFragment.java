/*
 * Hosts a BZBXWebView set up by BZBXWebViewHelper with a WebViewInterface bridge, which is named
 * after the "tab" argument or "good-commit". onRefresh loads the "url" argument after releasing
 * the bridge and exposing it again for that URL. It runs on creation, and on resume when the page
 * is blank. processKeyDown is a public hook through which the host sends key presses: it
 * implements a double-press to close, a script-driven back action on tab pages, and web history
 * back elsewhere. The helper's event callbacks hide the loading panel, set the title and pass load
 * progress to a SingleFragmentActivity host.
 */
package com.torbeto.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.widget.Toast;

import com.torbeto.R;
import com.torbeto.controller.BZBXWebView;
import com.torbeto.util.WebViewInterface;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

public class WebviewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, BZBXWebViewHelper.OnWebViewEventListener {
    private View rootView;
    private WebViewInterface bzbxInterface;
    /**
     * Time of the previous back press, used to spot a second press within 500 ms.
     */
    private long timePressReturn = 0;
    private BZBXWebView mWebView;
    private boolean isXWalkView = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isXWalkView = false;
        try {
            // The same layout is tried again once if the first inflation throws a
            // RuntimeException.
            rootView = inflater.inflate(R.layout.activity_webview_original, container, false);
        } catch (RuntimeException e) {
            isXWalkView = false;
            rootView = inflater.inflate(R.layout.activity_webview_original, container, false);
        }
        if (!isXWalkView)
            mWebView = (BZBXWebView) rootView.findViewById(R.id.webview_original);
        getActivity().setTitle("正在载入");
        SwipeRefreshLayout swiper = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swiper.setOnRefreshListener(this);
        // The pull gesture is disabled; onRefresh is still called directly.
        swiper.setEnabled(false);

        if (getArguments().containsKey("tab")) {
            bzbxInterface = new WebViewInterface(
                    getActivity(),
                    getArguments().getString("tab")
            );
            if(getArguments().containsKey("subject_id")) {
                bzbxInterface.setSubjectId(getArguments().getString("subject_id"));
            }
        }
        else
            bzbxInterface = new WebViewInterface(getActivity(), "good-commit");
        String url = getArguments().getString("url");
        if (!isXWalkView)
            BZBXWebViewHelper.initBZBXWebView(getActivity(), mWebView,true, false,
                    bzbxInterface, (url == null || !url.startsWith("file:")), this);
        onRefresh();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Leaving a screen opened with "openMainAfterExit" starts MainTabActivity.
        if (getArguments().containsKey("openMainAfterExit")) {
            Intent i = new Intent(getContext(), MainTabActivity.class);
            getContext().startActivity(i);
        }

    }

    /**
     * Returns false only after it has moved the web view back through its history; otherwise it
     * returns true. For example, back presses 300 ms apart finish the activity on the second
     * press.
     */
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (System.currentTimeMillis() - timePressReturn < 500) {
                    //退出程序
                    getActivity().finish();
                }

                // Recorded after the check, so the next press is compared with this one.
                timePressReturn = System.currentTimeMillis();
                if (mWebView != null) {
                    if (getArguments().containsKey("tab")) {//主TAB的处理
                        //主页跳转
                        mWebView.loadUrl("javascript: ui.goback()");
                        Toast.makeText(getActivity(), "连按两次返回键关闭", Toast.LENGTH_LONG).show();
                    } else {//非主TAB的处理
                        // Goes back only if there is history and neither the title nor the URL
                        // marks a blank or not-found page.
                        if (mWebView.canGoBack() && !mWebView.getTitle().equals("about:blank") && !mWebView.getTitle().equals("找不到网页") && !mWebView.getUrl().equals("about:blank")) {
                            ret = false;
                            WebBackForwardList list = mWebView.copyBackForwardList();
                            // With two entries, if the first is blank or equals the current URL,
                            // going back would show nothing new, so the activity closes instead.
                            if (list.getSize() == 2) {
                                String url = list.getItemAtIndex(0).getUrl();
                                if (url.equals("about:blank") || url.equals(mWebView.getUrl())) {
                                    ret = true;
                                    getActivity().finish();
                                    return ret;
                                }
                            }

                            // Exposes the bridge for the previous entry's URL before goBack, so
                            // the bridge matches the page being returned to.
                            BZBXWebViewHelper.exposeBridge(mWebView, bzbxInterface, list.getItemAtIndex(list.getCurrentIndex() - 1).getUrl());
                            mWebView.goBack();
                            getActivity().setTitle(mWebView.getTitle());

                        } else {
                            //退出程序
                            getActivity().finish();
                        }
                    }
                }
            } catch (Throwable t) {
                // Any failure while handling back closes the activity.
                getActivity().finish();
            }
        }

        return ret;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the bridge, then stops loading, clears history, blanks the page and destroys
        // the web view; errors during teardown are ignored.
        bzbxInterface.release();
        try {
            if (mWebView != null) {
                mWebView.stopLoading();
                mWebView.clearHistory();
                mWebView.loadUrl("");
                mWebView.reload();
                mWebView.destroy();
                mWebView = null;
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh() {
        if (!isXWalkView) {
            // Looks up the web view again from rootView, since onResume may have replaced
            // rootView.
            mWebView = (BZBXWebView) rootView.findViewById(R.id.webview_original);
            if (mWebView != null) {
                if (bzbxInterface != null)
                    try {
                        bzbxInterface.release();
                    } catch (Throwable t) {
                    }
                BZBXWebViewHelper.exposeBridge(mWebView, bzbxInterface, getArguments().getString("url"));
                mWebView.loadUrl(getArguments().getString("url"));
            }
        }

        SwipeRefreshLayout swiper = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        // Clears the refresh spinner each time, whether or not a load was started.
        swiper.setRefreshing(false);
    }


    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Intent intent) {
    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            // Takes the current view, and reloads only when the page has no URL or is blank, so
            // resuming does not reload a page that is already loaded.
            rootView = this.getView();
            if (rootView != null) {
                mWebView = (BZBXWebView) rootView.findViewById(R.id.webview_original);
                if (mWebView != null) {
                    String url = mWebView.getUrl();
                    if (url == null || url.contains("about:blank"))
                        onRefresh();
                }
            }
        } catch (Throwable t) {
            MiStatInterface.recordException(t);
        }
    }


    public void OnGoBackFinish(int action) {
        // Called after back navigation to show the new page's title.
        getActivity().setTitle(mWebView.getTitle());
    }

    public void OnLoadFinish() {
        rootView = this.getView();
        if (rootView != null) {
            // Swaps the loading panel for the swipe container once the page has loaded; nothing
            // happens if the view is already gone.
            rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            SwipeRefreshLayout swiper = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            swiper.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadingProgressChanged(int progress) {
        if (rootView == null)
            rootView = this.getView();
        // Progress is shown only when the host is a SingleFragmentActivity.
        if (getActivity() instanceof SingleFragmentActivity) {
            ((SingleFragmentActivity) getActivity()).setProgressStatus(progress);
        }
    }
}
