/*
 * Hosts a two-page ViewPager whose pages are WorksListFragment children: page 0 is built for the
 * hot list and page 1 for the latest list. The children are created once per fragment instance and
 * reused whenever the view is rebuilt. Selecting a page, by swiping or by tapping one of the two
 * subtitle views, swaps the underline views. It also tells the selected child to load and the
 * other child to unload. The page visible at start is loaded directly at the end of onCreateView.
 */
package com.torbeto.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torbeto.R;

public class WorksFragment extends Fragment {
    public static Fragment newInstance() {
        return new WorksFragment();
    }

    private RelativeLayout rootView;
    private ViewPager pager;
    private View paperIndicateLineHot;
    private View paperIndicateLineLatest;
    /**
     * Index 0 holds the hot list (latest=false) and index 1 the latest list; the page-change
     * listener relies on there being exactly two entries.
     */
    private WorksListFragment [] subtabs;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (RelativeLayout) inflater.inflate(
                R.layout.fragment_works, container, false);
        // onCreateView can run again on the same instance after its view is destroyed; the null
        // check keeps the existing child fragments instead of building new ones.
        if (subtabs == null) {
            subtabs = new WorksListFragment[2];
            subtabs[0] = WorksListFragment.newInstance(false, true);
            subtabs[1] = WorksListFragment.newInstance(true, false);
        }
        pager = (ViewPager) rootView.findViewById(R.id.works_viewpager);
        paperIndicateLineHot = rootView.findViewById(R.id.works_subtitle_hot_selected);
        paperIndicateLineLatest = rootView.findViewById(R.id.works_subtitle_latest_selected);
        pager.setAdapter(null);
        // Pages go through the child fragment manager so they belong to this fragment; getItem
        // hands back the prebuilt instances rather than creating new ones.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return subtabs[position];
            }

            @Override
            public int getCount() {
                return subtabs.length;
            }
        });
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Alpha property animators exist only from Honeycomb, so older releases switch the
                // underlines by visibility instead, with no fade.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if (position == 0) {
                        doAnimate(paperIndicateLineLatest, paperIndicateLineHot);
                    } else {
                        doAnimate(paperIndicateLineHot, paperIndicateLineLatest);
                    }
                } else {
                    if (position == 0) {
                        paperIndicateLineLatest.setVisibility(View.GONE);
                        paperIndicateLineHot.setVisibility(View.VISIBLE);
                    } else {
                        paperIndicateLineLatest.setVisibility(View.VISIBLE);
                        paperIndicateLineHot.setVisibility(View.GONE);
                    }
                }
                // With two pages, position == 1 ? 0 : 1 picks the other page: selecting 0 loads
                // the hot list and unloads the latest list, selecting 1 does the reverse.
                subtabs[position].load();
                subtabs[position == 1 ? 0 : 1].unload();
            }

            // Fades outline from alpha 1 to 0 while inline goes from 0 to 1, both together over
            // 1000 ms; neither view's visibility changes, only its alpha.
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            private void doAnimate(View outline, View inline) {
                ValueAnimator animator1 = ObjectAnimator.ofFloat(outline, "alpha", 1.0f, 0.0f);
                ValueAnimator animator2 = ObjectAnimator.ofFloat(inline, "alpha", 0.0f, 1.0f);
                AnimatorSet animSetXY = new AnimatorSet();
                animSetXY.playTogether(animator1, animator2);
                animSetXY.setDuration(1000);
                animSetXY.start();
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        View subtitle_hot = rootView.findViewById(R.id.works_subtitle_hot);
        View subtitle_latest = rootView.findViewById(R.id.works_subtitle_latest);
        subtitle_hot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Smooth-scrolls to page 0; the underline swap and the load/unload happen in the
                // page-change listener.
                pager.setCurrentItem(0, true);
            }
        });
        subtitle_latest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1, true);
            }
        });
        // ViewPager does not call onPageSelected for the page shown at start, so the current page
        // (0 on first creation) is loaded here.
        subtabs[pager.getCurrentItem()].load();
        return rootView;

    }
}
