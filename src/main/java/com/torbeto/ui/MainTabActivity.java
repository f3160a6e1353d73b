/*
 * Main screen with four tabs: a ViewPager of four fragments plus a row of tab buttons whose icon
 * and text color follow the selected page. Tab clicks and a "tab" intent extra (applied on the
 * first resume only) both move the pager. Page changes tell TabFragment instances they were
 * selected or unselected and reload the message fragment at index 3. The badge on the fourth tab's
 * icon is set through refreshMessageCount(response). Back must be pressed twice within three
 * seconds to finish.
 */
package com.torbeto.ui;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.torbeto.R;
import com.torbeto.business.models.MessageClassifiedCountsResponse;
import com.torbeto.util.BZBXApplication;
import com.torbeto.util.BzbxWebViewCallback;
import com.torbeto.util.CommonHelper;
import com.jauker.widget.BadgeView;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import org.json.JSONObject;

public class MainTabActivity extends FragmentActivity implements BzbxWebViewCallback {
    private ViewPager pager;
    private AppTab[] tabs;
    /**
     * Makes the intent-driven tab switch happen once per activity instance, not on every resume.
     */
    private boolean hasSwitchForPush = false;
    private boolean mIsExit;
    /**
     * Allowed gap, in whole seconds, between the two back presses that finish the screen.
     */
    private static final int INTERVAL_TIME = 3;
    private static final int MILLISECOND_TO_SECOND = 1000;
    /**
     * Static, so the recorded press time is shared by all instances of this activity.
     */
    private static long sFirstTimePressBackBtn;
    private BadgeView badgeViewMessageCount;
    public JSONObject selfInfo;
    public static MainTabActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // Tab order must match the pager's fragment order; index 3 is the message tab that other
        // code casts to MessageFragment.
        tabs = new AppTab[] {
                new AppTab("动态",
                    getResources().getDrawable(R.drawable.icon_good),
                    getResources().getDrawable(R.drawable.icon_good_sel),
                    (ImageView) findViewById(R.id.tab0_image),
                    (TextView) findViewById(R.id.tab0_title),
                    (LinearLayout) findViewById(R.id.tab0_container)),
                new AppTab("我的",
                    getResources().getDrawable(R.drawable.icon_mine),
                    getResources().getDrawable(R.drawable.icon_mine_sel),
                    (ImageView) findViewById(R.id.tab1_image),
                    (TextView) findViewById(R.id.tab1_title),
                    (LinearLayout) findViewById(R.id.tab1_container)),
                new AppTab("发现",
                    getResources().getDrawable(R.drawable.icon_discover),
                    getResources().getDrawable(R.drawable.icon_discover_sel),
                    (ImageView) findViewById(R.id.tab2_image),
                    (TextView) findViewById(R.id.tab2_title),
                    (LinearLayout) findViewById(R.id.tab2_container)),
                new AppTab("消息",
                    getResources().getDrawable(R.drawable.icon_message),
                    getResources().getDrawable(R.drawable.icon_message_sel),
                    (ImageView) findViewById(R.id.tab3_image),
                    (TextView) findViewById(R.id.tab3_title),
                    (LinearLayout) findViewById(R.id.tab3_container)),
        };
        initTabs();
        pager = (ViewPager) findViewById(R.id.viewpager);
        // A limit of 4 with four pages keeps every fragment alive while the others are shown.
        pager.setOffscreenPageLimit(4);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            private android.support.v4.app.Fragment[] fragments;

            @Override
            public Fragment getItem(int i) {
                // Fragments are built on the first getItem call and then reused. getItem returns
                // the same live instance for a position, which lets the page listener and
                // refreshMessageCount reach the shown fragment.
                if (fragments == null) {
                    fragments = new Fragment[]{
                            WorksListFragment.newInstance(true, true),
                            new MineFragment(),
                            DiscoverFragment.newInstance(),
                            MessageFragment.newInstance()
                    };
                }
                return fragments[i];
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // After a recreate the manager hands back the restored fragment without asking
                // getItem, so it is kept for getItem to return.
                Fragment f = (Fragment) super.instantiateItem(container, position);
                // Replaces the cached instance when the manager returned a different fragment for
                // this position.
                if (getItem(position) != f)
                    fragments[position] = f;
                return f;
            }

            @Override
            public int getCount() {
                // Must stay equal to the length of both tabs and fragments.
                return 4;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabs[position].title;
            }
        });
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Stays -1 until the first selection, so no unselect callback runs for the first page.
            private int lastItemId = -1;

            @Override
            public void onPageSelected(int position) {
                // Exactly one tab gets the selected color and icon; all others are reset to
                // normal.
                for (int i = 0; i < tabs.length; ++i) {
                    if (i != position) {
                        tabs[i].tabTitleView.setTextColor(getResources().getColor(R.color.colorUnselectedTab));
                        tabs[i].tabImageView.setImageDrawable(tabs[i].normalImage);
                    } else {
                        tabs[i].tabTitleView.setTextColor(getResources().getColor(R.color.colorSelectedTab));
                        tabs[i].tabImageView.setImageDrawable(tabs[i].selectedImage);
                    }
                }
                android.support.v4.app.Fragment f = ((FragmentPagerAdapter)pager.getAdapter()).getItem(position);
                // Index 3 is assumed to be a MessageFragment; its data reloads each time the tab
                // is shown.
                if (position == 3) {
                    ((MessageFragment)f).initData();
                }
                if (f instanceof TabFragment) {
                    ((TabFragment)f).onTabSelected();
                }
                // The new tab is notified before the previous one hears it was unselected.
                if (lastItemId != -1) {
                    android.support.v4.app.Fragment last = ((FragmentPagerAdapter)pager.getAdapter()).getItem(lastItemId);
                    if (last instanceof TabFragment) {
                        ((TabFragment)last).onTabUnselected();
                    }
                }
                lastItemId = position;
                // Logging failures are ignored so that a tab switch never fails because of the
                // log.
                try {
                    BZBXApplication app = (BZBXApplication)getApplication();
                    app.writeLog("Oper", "tab switch to: " + Integer.toString(position));
                } catch (Throwable t) {
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        badgeViewMessageCount = new BadgeView(this);
        badgeViewMessageCount.setTargetView(findViewById(R.id.tab3_image));
        badgeViewMessageCount.setBadgeGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // Reloads the message fragment's data rather than setting the badge directly.
        refreshMessageCount();
        CommonHelper.CheckNewVersion(this, false);
        PushManager.startWork(this, 0, "YOUR_BAIDU_PUSH_API_KEY");
    }

    public void refreshMessageCount(MessageClassifiedCountsResponse response) {
        // Badge shows the sum of the four counts; for example, task 2, comment 1, like 0 and misc
        // 3 gives 6.
        badgeViewMessageCount.setBadgeCount(response.ret.task + response.ret.comment + response.ret.like + response.ret.misc);
    }

    public void refreshMessageCount() {
        try {
            // Any error, for example before the adapter is set, is swallowed and the badge is left
            // unchanged.
            MessageFragment f = (MessageFragment) ((FragmentPagerAdapter)pager.getAdapter()).getItem(3);
            if (f != null) {
                f.initData();
            }
        } catch (Throwable t) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Defaults to 0, and 0 means no switch, so only tabs 1 to 3 are forced from the intent.
        int i = getIntent().getIntExtra("tab", 0);
        if (i != 0 && !hasSwitchForPush) {
            hasSwitchForPush = true;
            switchTab(i);
        }
        MiStatInterface.recordPageStart(this, "主界面");
    }

    /**
     * Holds one tab's title, its normal and selected icons, and the views they are applied to.
     */
    public class AppTab {
        public AppTab(String title, Drawable image, Drawable imageSelected, ImageView imageView, TextView titleView, LinearLayout container) {
            this.title = title;
            this.normalImage = image;
            this.selectedImage = imageSelected;
            this.tabImageView = imageView;
            this.tabTitleView = titleView;
            this.container = container;
        }
        public String title;
        public Drawable normalImage;
        public Drawable selectedImage;
        public ImageView tabImageView;
        public TextView tabTitleView;
        public LinearLayout container;
    }

    /**
     * Each listener remembers its tab index and moves the pager there when the tab container is
     * clicked.
     */
    private class TabClickListener implements View.OnClickListener {
        private int position;
        public TabClickListener(int pos) {
            position = pos;
        }
        @Override
        public void onClick(View view) {
            switchTab(position);
        }
    }

    private void initTabs() {
        for (int i = 0; i < tabs.length; ++i) {
            tabs[i].container.setOnClickListener(new TabClickListener(i));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();
    }

    @Override
    public void OnGoBackFinish(int index) {

    }

    @Override
    public void OnLoadFinish() {

    }

    private void switchTab(int which) {
        // Smooth scroll; the page change listener then updates the tab colors and notifies the
        // fragments.
        pager.setCurrentItem(which, true);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (!mIsExit) {
                    Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    mIsExit = true;
                    sFirstTimePressBackBtn = System.currentTimeMillis();
                } else {
                    if (((System.currentTimeMillis() - sFirstTimePressBackBtn) / MILLISECOND_TO_SECOND) < INTERVAL_TIME) {
                        MainTabActivity.this.finish();
                    } else {
                        sFirstTimePressBackBtn = System.currentTimeMillis();
                        Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                return super.dispatchKeyEvent(event);
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
        // Back key-down events return false without reaching super, so the default back handling
        // never runs; all other events go to super above.
        return false;
    }
}
