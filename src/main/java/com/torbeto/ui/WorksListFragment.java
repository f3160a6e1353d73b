/*
 * Shows one public commit card list that switches between a hot and a latest feed, using the same
 * layout as the pager host with its own subtitle buttons and underline views. Tapping a subtitle
 * goes through setLatest, which fades the underlines only when the choice changes and then
 * rebuilds the list through load. load builds a CardListHelper over the swipe-refresh container
 * and unload releases it; the view loads itself 100 ms after creation and unloads when the view is
 * destroyed. The chosen feed is saved under the key "isLatest" and reapplied on restore, and page
 * start and end are reported to MiStatInterface on resume and pause.
 */
package com.torbeto.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torbeto.R;
import com.torbeto.business.CardListHelper;
import com.torbeto.business.DefaultCardListLoader;
import com.torbeto.controls.FixedSwipeRefreshLayout;
import com.torbeto.util.CommonHelper;
import com.torbeto.util.WebViewInterface;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

public class WorksListFragment extends Fragment {
    /**
     * latest picks the feed that load requests: true is the latest feed, false the hot feed.
     */
    public static WorksListFragment newInstance(boolean latest, boolean loadNow) {
        WorksListFragment fragment = new WorksListFragment();
        fragment.isLatest = latest;
        fragment.loadNow = loadNow;
        return fragment;
    }

    private View rootView;
    private View paperIndicateLineHot;
    private View paperIndicateLineLatest;
    private FixedSwipeRefreshLayout swiper;

    private WebViewInterface bzbxInterface;
    /**
     * Read by load to build the feed path and by setLatest to decide which way the underline
     * moves.
     */
    private boolean isLatest = true;
    private boolean isLoaded = false;

    /**
     * Non-null between load and unload; each load replaces it with a new helper for the current
     * feed.
     */
    private CardListHelper listHelper;
    private boolean loadNow = false;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = (RelativeLayout) inflater.inflate(
                R.layout.fragment_works, container, false);

        paperIndicateLineHot = rootView.findViewById(R.id.works_subtitle_hot_selected);
        paperIndicateLineLatest = rootView.findViewById(R.id.works_subtitle_latest_selected);
        swiper = (FixedSwipeRefreshLayout) rootView.findViewById(R.id.works_container);
        // On KitKat and later the top_margin view is resized to the status bar height, so content
        // starts below the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//handle translucent bar
            int h = CommonHelper.getStatusBarHeight(getContext());
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
            rootView.findViewById(R.id.top_margin).setLayoutParams(p);
        }

        View subtitle_hot = rootView.findViewById(R.id.works_subtitle_hot);
        View subtitle_latest = rootView.findViewById(R.id.works_subtitle_latest);
        subtitle_hot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLatest(false);
            }
        });
        subtitle_latest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLatest(true);
            }
        });

        // The layout underlines latest; a hot fragment moves the underline to hot. A saved choice
        // is applied afterwards in onViewStateRestored.
        if (!isLatest) {
            doAnimate(paperIndicateLineLatest, paperIndicateLineHot);
        }
        // The first load runs 100 ms later through the view's message queue; by then
        // onViewStateRestored has normally applied any saved feed, so this load uses the restored
        // isLatest.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }, 100);
        return rootView;
    }

    /**
     * Animates only on a real change: latest to hot fades the latest underline out and the hot one
     * in, and hot to latest does the reverse; an unchanged value skips the animation but still
     * reloads the list.
     */
    private void setLatest(boolean latest) {
        if (isLatest && !latest) {
            doAnimate(paperIndicateLineLatest, paperIndicateLineHot);
        }
        if (!isLatest && latest) {
            doAnimate(paperIndicateLineHot, paperIndicateLineLatest);
        }
        // isLatest must be set before load, which reads it to build the feed path.
        isLatest = latest;
        load();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onViewStateRestored.
        outState.putBoolean("isLatest", isLatest);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A missing bundle or key keeps the value set in newInstance; a present key goes through
        // setLatest, so the underline is moved and the list reloaded.
        if (savedInstanceState != null && savedInstanceState.containsKey("isLatest")) {
            setLatest(savedInstanceState.getBoolean("isLatest"));
        }
    }

    /**
     * Same cross-fade as the pager host: outline goes from alpha 1 to 0 while inline goes from 0
     * to 1, together over 1000 ms.
     */
    private void doAnimate(View outline, View inline) {
        ValueAnimator animator1 = ObjectAnimator.ofFloat(outline, "alpha", 1.0f, 0.0f);
        ValueAnimator animator2 = ObjectAnimator.ofFloat(inline, "alpha", 0.0f, 1.0f);
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(animator1, animator2);
        animSetXY.setDuration(1000);
        animSetXY.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with recordPageEnd in onPause so the statistics SDK can measure time spent on
        // this page.
        MiStatInterface.recordPageStart(getActivity(), "Tab-动态");
    }

    @Override
    public void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();
    }

    /**
     * Builds a new CardListHelper over the swipe container on each call; the loader path ends in
     * the feed name, e.g. isLatest false gives "/list/public/commit/hot".
     */
    public void load() {
        listHelper = new CardListHelper(swiper, new DefaultCardListLoader(getContext(),
                "/list/public/commit/" + (isLatest ? "latest" : "hot")));
    }

    /**
     * Releases the current helper, if any, and clears the field, so a second call does nothing.
     */
    public void unload() {
        if (listHelper != null) {
            listHelper.release();
        }
        listHelper = null;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The helper was built on the swipe container that belongs to this view, so it is released
        // together with the view.
        unload();
    }
}
