/*
 * Builds the user's own tab: a header with nickname, signature, head image and gender icon, and a
 * two-page pager of tasks and subjects with fading indicator lines and dropdown filter menus.
 * onCreateView wires all views, then shows cached profile data, requests fresh profile data and
 * both count summaries from the server, and loads the header background. The profile lives in
 * MainTabActivity.instance.selfInfo and in the string cache, so both are read before the network
 * answers. Filter menus write the chosen type into a child page's arguments and refresh that page,
 * and the counts fetched earlier fill the menu rows.
 */
package com.torbeto.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbeto.R;
import com.torbeto.util.APICaller;
import com.torbeto.util.CommonHelper;
import com.torbeto.util.StringCache;
import com.koushikdutta.async.future.FutureCallback;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener only for the settings button, which is the one view registered
 * with this fragment itself as its listener.
 */
public class MineFragment extends Fragment implements View.OnClickListener {
    private String subjecttype = "all";
    /**
     * Points to the fragment whose view was created most recently, since onCreateView reassigns it
     * each time.
     */
    public static MineFragment instance;
    private View rootView;
    private RelativeLayout subtitleLayout_subject;
    private RelativeLayout subtitleLayout_task;
    private View pagerIndicateLineTask;
    private View pagerIndicateLineSubject;
    /**
     * Highlight color for the currently active filter row in the dropdown menus, read once per
     * view creation.
     */
    private int selectedColor;
    public ViewPager pager;
    /**
     * Stays null until the task count request succeeds, and then showPopUp leaves the menu's count
     * texts as the layout defines them.
     */
    private JSONObject countTasksJson;
    /**
     * Same contract as the task counts, filled by getSubjectsCount.
     */
    private JSONObject countSubjectsJson;
    /**
     * Both child pages are created once with this fragment and reused by the pager adapter, which
     * returns these same objects instead of new ones. When the pager instead finds pages its
     * manager restored from saved state, the fields are pointed at those.
     */
    private TaskFragment fragmentTask = TaskFragment.newInstance("not_commited");
    /**
     * These initial filter values are what the menus highlight until the user picks another.
     */
    private SubjectTabFragment fragmentSubject = SubjectTabFragment.newInstance("open");
    /**
     * Last requested header state: 0 before any request, 1 for hidden and 2 for shown. Being
     * static, it is shared by every instance of this fragment.
     */
    public static int stateOfAnimateBackground = 0;
    /**
     * Expanded header height saved just before collapsing, or -1 until the first collapse, so the
     * header has no height to return to before then.
     */
    public static int heightOfAnimateBackground = -1;
    /**
     * Set when the class loads. showOrHideHeadArea ignores every request during the first 1500 ms
     * after this moment.
     */
    public static long timeStarted = System.currentTimeMillis();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        rootView = inflater.inflate(R.layout.fragment_tab_mine, container, false);
        selectedColor = getResources().getColor(R.color.colorSelectedTab);
        // From KitKat on, the logo bar gets top padding equal to the status bar height so its
        // content starts below the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            rootView.findViewById(R.id.main_logobar).setPadding(0,  CommonHelper.getStatusBarHeight(getContext()), 0, 0);
        }
        pager = (ViewPager) rootView.findViewById(R.id.mine_viewpager);
        pagerIndicateLineTask = rootView.findViewById(R.id.mine_subtitle_task_selected);
        pagerIndicateLineSubject = rootView.findViewById(R.id.mine_subtitle_subject_selected);

        if (pager.getAdapter() == null) {
            pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    // Called only when the child fragment manager has no fragment for this
                    // position, so it hands out the prebuilt pages instead of making new ones.
                    return position == 0 ? fragmentTask : fragmentSubject;
                }
                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    // The base class returns the fragment the child manager already holds for this
                    // position when there is one, else the one from getItem. Storing it keeps
                    // refresh and menu calls aimed at the page that is actually attached.
                    Object page = super.instantiateItem(container, position);
                    if (position == 0)
                        fragmentTask = (TaskFragment) page;
                    else
                        fragmentSubject = (SubjectTabFragment) page;
                    return page;
                }
                @Override
                public int getCount() {
                    // Position 0 is the task page and position 1 is the subject page, and the rest
                    // of the class relies on this order.
                    return 2;
                }
            });
        }

        // Each page change refreshes the newly visible page and moves the indicator to its title.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                Log.e("devuser", "onPageSelected "+position);
                if (position == 0) {
                    fragmentTask.refresh();
                } else if (position == 1) {
                    fragmentSubject.refresh();
                }

                // Property animators need Honeycomb, so older devices just swap the two lines'
                // visibility.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if (position == 0) {
                        doAnimate(pagerIndicateLineSubject, pagerIndicateLineTask);
                    } else {
                        doAnimate(pagerIndicateLineTask, pagerIndicateLineSubject);
                    }
                } else {
                    if (position == 0) {
                        pagerIndicateLineSubject.setVisibility(View.GONE);
                        pagerIndicateLineTask.setVisibility(View.VISIBLE);
                    } else {
                        pagerIndicateLineSubject.setVisibility(View.VISIBLE);
                        pagerIndicateLineTask.setVisibility(View.GONE);
                    }
                }
            }

            // Fades the old line from alpha 1 to 0 and the new one from 0 to 1 at the same time
            // over 700 ms. Only alpha changes, so both lines keep their layout space.
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            private void doAnimate(View outline, View inline) {
                ValueAnimator animator1 = ObjectAnimator.ofFloat(outline, "alpha", 1.0f, 0.0f);
                ValueAnimator animator2 = ObjectAnimator.ofFloat(inline, "alpha", 0.0f, 1.0f);
                AnimatorSet animSetXY = new AnimatorSet();
                animSetXY.playTogether(animator1, animator2);
                animSetXY.setDuration(700);
                animSetXY.start();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        subtitleLayout_task = (RelativeLayout) rootView.findViewById(R.id.mine_subtitle_task);
        subtitleLayout_task.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches to the task page, and if its list has rows, scrolls it to the top and
                // forces the header open. Any exception from the child page is swallowed, so the
                // tap still changes page.
                pager.setCurrentItem(0);
                try {
                    if (fragmentTask != null && fragmentTask.getListView() != null && fragmentTask.getListView().getCount() > 0) {
                        ListView v = fragmentTask.getListView();
                        if (v != null) {
                            v.smoothScrollToPosition(0);
                            showOrHideHeadArea(true, true);
                        }
                    }
                } catch (Throwable e) {
                }
            }
        });

        subtitleLayout_subject = (RelativeLayout) rootView.findViewById(R.id.mine_subtitle_subject);
        subtitleLayout_subject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same behaviour as the task title, for the subject page.
                pager.setCurrentItem(1);
                try {
                    if (fragmentSubject != null && fragmentSubject.getListView() != null && fragmentSubject.getListView().getCount() > 0) {
                        ListView v = fragmentSubject.getListView();
                        if (v != null) {
                            v.smoothScrollToPosition(0);
                            showOrHideHeadArea(true, true);
                        }
                    }
                } catch (Throwable e) {
                }
            }
        });

        rootView.findViewById(R.id.mine_task_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches page first so the filter menu applies to the page being shown.
                pager.setCurrentItem(0);
                showPopUp("task");
            }
        });
        rootView.findViewById(R.id.mine_subject_menu).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1);
                showPopUp("subject");
            }
        });

        // Tapping the head image opens the head image picker.
        rootView.findViewById(R.id.main_head).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonHelper.OpenSelectHeadImage(getActivity());
            }
        });

        // Routed through this fragment's own onClick, which opens the settings screen.
        rootView.findViewById(R.id.mine_settings).setOnClickListener(this);

        // Passing true lets the server response trigger the first-run prompts for phone, head
        // image and signature.
        refreshSelfInfo(true);
        getTasksCount();
        getSubjectsCount();
        loadHeadImageBackground();
        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Page start and end are recorded in pairs in onResume and onPause, so the time spent on
        // this tab is measured only while it is in the foreground.
        MiStatInterface.recordPageStart(getActivity(), "Tab-我的");
    }

    @Override
    public void onPause(){
        super.onPause();
        MiStatInterface.recordPageEnd();
    }

    private void loadHeadImageBackground() {
        // the background image URL is kept in the string cache
        String urlToHeadBackground = StringCache.Get(getActivity(), "urlToHeadBackground");
        // With no cached URL nothing is requested and the image view keeps whatever the layout
        // gives it.
        if (urlToHeadBackground != null) {
            APICaller.getImageToViewWithDefault(
                    urlToHeadBackground,
                    (ImageView) rootView.findViewById(R.id.mine_head_background_image),
                    R.drawable.mine_backgrond);
        }
    }

    /**
     * show maps to action 2 and hide to action 1. A call that matches the last recorded state is
     * dropped unless force is true. Hiding saves the header's measured height and animates down to
     * minHeight, which is the status bar height on KitKat and later, else 0. Showing animates back
     * up to the saved height. Example: status bar 50 px, header 400 px, so hiding animates 400 to
     * 50 and showing animates 50 to 400. The 10 px margin treats heights close to minHeight as
     * already collapsed.
     */
    public void showOrHideHeadArea(boolean show, boolean force) {
        int action = show ? 2 : 1;
        if (force || stateOfAnimateBackground != action) {
            // Returning here leaves the recorded state unchanged, so the same request is tried
            // again after the 1500 ms window.
            if (System.currentTimeMillis() - timeStarted < 1500) {
                return;
            }
            // The state is recorded before the height checks, so a repeated non-forced call is
            // dropped even when the earlier call started no animation.
            stateOfAnimateBackground = action;
            try {
                final Activity parent = getActivity();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    final View view = parent.findViewById(R.id.mine_head_background);
                    ValueAnimator anim = null;
                    int minHeight = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        minHeight = CommonHelper.getStatusBarHeight(getContext());
                    }
                    // Show runs only when a saved height exists and the header is currently
                    // collapsed, and hide runs only when the header is taller than the collapsed
                    // size, so a request for the state the header is already in does nothing.
                    if ((heightOfAnimateBackground > minHeight+10 && view.getMeasuredHeight() < minHeight+10 && show)
                            || (view.getMeasuredHeight() > minHeight+10 && !show)) {
                        if (show) {
                            if (heightOfAnimateBackground < 0) {
                                return;
                            }
                            anim = ValueAnimator.ofInt(minHeight, heightOfAnimateBackground);
                        } else {
                            // The height is captured before collapsing because it is the only
                            // record of the expanded size for the next show.
                            heightOfAnimateBackground = view.getMeasuredHeight();
                            anim = ValueAnimator.ofInt(heightOfAnimateBackground, minHeight);
                        }
                        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                // Each frame writes the animated value into the view's layout
                                // height, which resizes the header and moves the views below it.
                                int val = (Integer) valueAnimator.getAnimatedValue();
                                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                                layoutParams.height = val;
                                view.setLayoutParams(layoutParams);
                            }
                        });
                        anim.setDuration(150);
                        anim.start();
                        // The settings button is visible only while the header is expanded.
                        if (show) {
                            rootView.findViewById(R.id.mine_settings).setVisibility(View.VISIBLE);
                        } else {
                            rootView.findViewById(R.id.mine_settings).setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Without animators the header is simply shown or removed from layout.
                    parent.findViewById(R.id.mine_head_background).setVisibility(show ? View.VISIBLE : View.GONE);
                }
            } catch (Throwable e) {}
        }
    }


    /**
     * Renders cached profile data at once, then asks the server for fresh data. On success the
     * "ret" object replaces selfInfo in memory and in the cache and is rendered again. When
     * showFirst is true, the phone verification screen, the head image picker and the signature
     * dialog may each open from the same response, one for each missing item.
     */
    public void refreshSelfInfo(final boolean showFirst) {
        try {
            showSelfInfo();
            APICaller.postWithSign(getActivity(), "/user/self", "{}", new FutureCallback<JSONObject>() {
                @Override
                public void onCompleted(Exception e, JSONObject jsonObject) {
                    if (e == null) {
                        try {
                            MainTabActivity.instance.selfInfo = jsonObject.getJSONObject("ret");
                            StringCache.Set(getActivity(), "json.self.info", MainTabActivity.instance.selfInfo.toString());
                            if (showFirst && !MainTabActivity.instance.selfInfo.getBoolean("phonevalid")) {
                                CommonHelper.openVerifyPhoneNumberActivity(getActivity(), "返回");
                            }
                            // Android's org.json getString turns a JSON null into the text "null",
                            // so this string check detects a user with no head image.
                            if (showFirst && MainTabActivity.instance.selfInfo.getString("image_hash").equals("null")) {
                                CommonHelper.OpenSelectHeadImage(getActivity());
                            }
                            // isNull is checked first so a JSON null signature becomes Java null
                            // and not the text "null".
                            String signature = MainTabActivity.instance.selfInfo.isNull("signature") ? null : MainTabActivity.instance.selfInfo.getString("signature");
                            if (showFirst && (signature == null || signature.equals(""))) {
                                CommonHelper.showAskDialog(getContext(), "请完善一句话介绍，让别人快速了解你。", new CommonHelper.onAskCallback() {
                                    @Override
                                    public void onYes() {
                                        // The profile screen is where the signature can be filled
                                        // in.
                                        openProfile();
                                    }

                                    @Override
                                    public void onNo() {
                                    }
                                });
                            }
                            showSelfInfo();
                        } catch (Throwable ex) {

                        }
                    }
                }
            });
        } catch (Exception e) {
            // Covers a JSONException raised by showSelfInfo when the cached profile is malformed
            // or missing a key, which also skips the network request.
            e.printStackTrace();
        }
    }

    /**
     * Uses the in-memory profile, else parses the cached copy, and returns quietly when there is
     * neither. getString throws JSONException when nickname, image_hash or gender is missing,
     * which stops rendering partway. An empty signature leaves the previous text in place.
     */
    private void showSelfInfo() throws JSONException{
        if (MainTabActivity.instance.selfInfo == null) {
            String json = StringCache.Get(getActivity(), "json.self.info");
            if (json == null) {
                return;
            }
            MainTabActivity.instance.selfInfo = new JSONObject(json);
        }
        ((TextView) rootView.findViewById(R.id.main_nickname)).setText(MainTabActivity.instance.selfInfo.getString("nickname"));
        String signature = MainTabActivity.instance.selfInfo.isNull("signature") ? null : MainTabActivity.instance.selfInfo.getString("signature");
        if (signature != null && !signature.equals("")) {
            ((TextView) rootView.findViewById(R.id.mine_signature)).setText(signature);
        }
        ImageView headView = (ImageView) rootView.findViewById(R.id.main_head);
        String currentImageId = MainTabActivity.instance.selfInfo.getString("image_hash");
        // The head image is loaded from "/binary/" plus the image hash, with the default head
        // drawable used in its place.
        APICaller.getImageToViewWithDefault("/binary/" + currentImageId, headView, R.drawable.head_default);
        int sex = 0;
        // Gender text "1" gives 1 (male) and "2" gives 2 (female). Any other value, including
        // "null", leaves 0 and hides the icon.
        if (!MainTabActivity.instance.selfInfo.getString("gender").equals("null") && MainTabActivity.instance.selfInfo.getString("gender") != null && !MainTabActivity.instance.selfInfo.getString("gender").equals(0)) {
            if (MainTabActivity.instance.selfInfo.getString("gender").equals("1")) {
                sex = 1;
            } else if (MainTabActivity.instance.selfInfo.getString("gender").equals("2")) {
                sex = 2;
            } else {
                sex = 0;
            }
        }
        ImageView sexImage = (ImageView) rootView.findViewById(R.id.mine_gender_image);
        if (sex == 0) {
            sexImage.setVisibility(View.GONE);
        } else {
            sexImage.setVisibility(View.VISIBLE);
            sexImage.setImageDrawable(getResources().getDrawable(sex == 1 ? R.drawable.male : R.drawable.female));
        }
    }

    /**
     * Posts an empty body and keeps the "ret" object only when errtype is "ok". Failed or rejected
     * requests leave the previous counts untouched.
     */
    public void getTasksCount() {
        APICaller.postWithSign(getActivity(), "/user/self/task/count", "", new FutureCallback<JSONObject>() {
            @Override
            public void onCompleted(Exception e, JSONObject jsonObject) {
                try {
                    if (e == null) {
                        if (jsonObject.getString("errtype").equals("ok")) {
                            countTasksJson = jsonObject.getJSONObject("ret");
                        }
                    }
                } catch (Throwable ex) {
                }
            }
        });
    }

    /**
     * Mirrors getTasksCount for subject counts.
     */
    public void getSubjectsCount() {
        APICaller.postWithSign(getActivity(), "/user/self/subject/count", "", new FutureCallback<JSONObject>() {
            @Override
            public void onCompleted(Exception e, JSONObject jsonObject) {
                try {
                    if (e == null) {
                        if (jsonObject.getString("errtype").equals("ok")) {
                            countSubjectsJson = jsonObject.getJSONObject("ret");
                        }
                    }
                } catch (Throwable ex) {

                }
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * A type of "task" builds the task menu and any other value builds the subject menu. The popup
     * is two thirds as wide as its subtitle and offset by one third, so both right edges line up.
     * Example: a 300 px subtitle gives a 200 px popup shifted 100 px. The menu icon shows its
     * selected drawable until the popup is dismissed.
     */
    private void showPopUp(String type) {
        View layout;
        View v;
        final ImageView menuImage;

        if (type == "task") {
            layout = getActivity().getLayoutInflater().inflate(R.layout.menu_my_tasks, null);
            v = subtitleLayout_task;
            menuImage = (ImageView) rootView.findViewById(R.id.mine_task_menu);
        } else {
            layout = getActivity().getLayoutInflater().inflate(R.layout.menu_my_subject, null);
            v = subtitleLayout_subject;
            menuImage = (ImageView) rootView.findViewById(R.id.mine_subject_menu);
        }
        menuImage.setImageDrawable(getResources().getDrawable(R.drawable.mine_list_sel));
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // Measuring with no size limits gives the content's natural height, which becomes the
        // popup height.
        layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final PopupWindow popupWindow = new PopupWindow(layout, v.getWidth() / 3 * 2, layout.getMeasuredHeight());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                menuImage.setImageDrawable(getResources().getDrawable(R.drawable.mine_list_selector));
            }
        });
        if (type == "task") {
            // The child's current filter, kept in its arguments, decides which row is highlighted.
            String tasktype = fragmentTask.getArguments().getString("task_type");
            TextView countAll = (TextView)layout.findViewById(R.id.menu_tasks_all_count);
            TextView countNotCommited = (TextView)layout.findViewById(R.id.menu_tasks_not_commited_count);
            TextView countCommited = (TextView)layout.findViewById(R.id.menu_tasks_commited_count);
            TextView countFinish = (TextView)layout.findViewById(R.id.menu_tasks_finish_count);
            TextView countIgnored = (TextView)layout.findViewById(R.id.menu_tasks_ignored_count);
            if (tasktype.equals("all")) {
                countAll.setTextColor(selectedColor);
                ((TextView)layout.findViewById(R.id.menu_tasks_all_title)).setTextColor(selectedColor);
            } else if (tasktype.equals("not_commited")) {
                countNotCommited.setTextColor(selectedColor);
                ((TextView)layout.findViewById(R.id.menu_tasks_not_commited_title)).setTextColor(selectedColor);
            } else if (tasktype.equals("commited")) {
                countCommited.setTextColor(selectedColor);
                ((TextView)layout.findViewById(R.id.menu_tasks_commited_title)).setTextColor(selectedColor);
            } else if (tasktype.equals("finish")) {
                countFinish.setTextColor(selectedColor);
                ((TextView)layout.findViewById(R.id.menu_tasks_finish_title)).setTextColor(selectedColor);
            } else if (tasktype.equals("ignored")) {
                countIgnored.setTextColor(selectedColor);
                ((TextView)layout.findViewById(R.id.menu_tasks_ignored_title)).setTextColor(selectedColor);
            }

            // If a key is missing, the exception stops filling the rows after it, so some counts
            // can stay at their layout text.
            if (countTasksJson != null) {
                try {
                    countAll.setText(countTasksJson.getString("count_all"));
                    countNotCommited.setText(countTasksJson.getString("count_not_commited"));
                    countCommited.setText(countTasksJson.getString("count_commited"));
                    countIgnored.setText(countTasksJson.getString("count_ignored"));
                    countFinish.setText(countTasksJson.getString("count_finish"));
                } catch (Throwable e) {}
            }

            layout.findViewById(R.id.menu_tasks_all).setOnClickListener(new MenuClickListener(popupWindow, "task", "all"));
            layout.findViewById(R.id.menu_tasks_ignored).setOnClickListener(new MenuClickListener(popupWindow, "task", "ignored"));
            layout.findViewById(R.id.menu_tasks_not_commited).setOnClickListener(new MenuClickListener(popupWindow, "task", "not_commited"));
            layout.findViewById(R.id.menu_tasks_commited).setOnClickListener(new MenuClickListener(popupWindow, "task", "commited"));
            layout.findViewById(R.id.menu_tasks_finish).setOnClickListener(new MenuClickListener(popupWindow, "task", "finish"));
        } else {
            String subjecttype = fragmentSubject.getArguments().getString("subject_type");
            TextView countAll = (TextView)layout.findViewById(R.id.menu_subjects_all_count);
            TextView countPrepare = (TextView)layout.findViewById(R.id.menu_subjects_prepare_count);
            TextView countOpen = (TextView)layout.findViewById(R.id.menu_subjects_open_count);
            TextView countClose = (TextView)layout.findViewById(R.id.menu_subjects_closed_count);

            if (subjecttype.equals("all")) {
                countAll.setTextColor(selectedColor);
                ((TextView)layout.findViewById(R.id.menu_subjects_all_title)).setTextColor(selectedColor);
            } else if (subjecttype.equals("prepare")) {
                countPrepare.setTextColor(selectedColor);
                ((TextView)layout.findViewById(R.id.menu_subjects_prepare_title)).setTextColor(selectedColor);
            } else if (subjecttype.equals("open")) {
                countOpen.setTextColor(selectedColor);
                ((TextView)layout.findViewById(R.id.menu_subjects_open_title)).setTextColor(selectedColor);
            } else if (subjecttype.equals("closed")) {
                countClose.setTextColor(selectedColor);
                ((TextView)layout.findViewById(R.id.menu_subjects_closed_title)).setTextColor(selectedColor);
            }

            if (countSubjectsJson != null) {
                try {
                    // The server sends no total for subjects, so "all" is the sum of the three
                    // counts, for example 2 + 5 + 3 gives 10. getInt throws on a non-numeric
                    // value, and then no subject count row is filled.
                    String countAllStr = Integer.toString(countSubjectsJson.getInt("count_prepare") + countSubjectsJson.getInt("count_open") + countSubjectsJson.getInt("count_close"));
                    countAll.setText(countAllStr);
                    countPrepare.setText(countSubjectsJson.getString("count_prepare"));
                    countOpen.setText(countSubjectsJson.getString("count_open"));
                    countClose.setText(countSubjectsJson.getString("count_close"));
                } catch (Throwable e) {}
            }
            layout.findViewById(R.id.menu_subjects_all).setOnClickListener(new MenuClickListener(popupWindow, "subject", "all"));
            layout.findViewById(R.id.menu_subjects_closed).setOnClickListener(new MenuClickListener(popupWindow, "subject", "closed"));
            layout.findViewById(R.id.menu_subjects_prepare).setOnClickListener(new MenuClickListener(popupWindow, "subject", "prepare"));
            layout.findViewById(R.id.menu_subjects_open).setOnClickListener(new MenuClickListener(popupWindow, "subject", "open"));
        }

        // Focusable and outside-touchable with a background drawable set, the window closes on a
        // touch outside it or on the back key.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        popupWindow.showAsDropDown(v, v.getWidth() / 3, 0);
    }

    /**
     * Fetches fresh counts and reloads the task list. A failure is reported to the statistics
     * library.
     */
    public void refreshTasks() {
        try {
            getTasksCount();
            fragmentTask.refresh();
        } catch (Throwable t) {
            MiStatInterface.recordException(t);
        }

    }

    /**
     * Same as refreshTasks for subjects, except failures are swallowed without reporting.
     */
    public void refreshSubjects() {
        try {
            getSubjectsCount();
            fragmentSubject.refresh();
        } catch (Throwable e) {}
    }

    /**
     * One instance per menu row. On a tap it closes the popup, stores the chosen filter in the
     * child page's arguments under task_type or subject_type, and refreshes that page. showPopUp
     * reads the same arguments, so the next menu highlights this choice.
     */
    public class MenuClickListener implements View.OnClickListener {
        private String type;
        private String taskOrSubject;
        private PopupWindow window;
        public MenuClickListener(PopupWindow window, String taskOrSubject, String newtype) {
            this.type = newtype;
            this.taskOrSubject = taskOrSubject;
            this.window = window;
        }
        @Override
        public void onClick(View view) {
            window.dismiss();
            if (taskOrSubject.equals("task")) {
                fragmentTask.getArguments().putString("task_type", type);
                fragmentTask.refresh();
            } else if (taskOrSubject.equals("subject")) {
                fragmentSubject.getArguments().putString("subject_type", type);
                fragmentSubject.refresh();
            }
        }
    }

    @Override
    public void onClick(View view) {
        openSettings();

    }


    /**
     * Opens the settings fragment inside SingleFragmentActivity. The extras name the fragment to
     * show, its title and the parent label.
     */
    private void openSettings() {
        Intent intent = new Intent(getActivity(), SingleFragmentActivity.class);
        intent.putExtra("fragment", "SettingsFragment");
        intent.putExtra("title", "设 置");
        intent.putExtra("parent", "我的");
        getActivity().startActivity(intent);
    }

    /**
     * Same launch pattern for the profile fragment. It is reached from the signature prompt.
     */
    private void openProfile() {
        Intent intent = new Intent(getActivity(), SingleFragmentActivity.class);
        intent.putExtra("fragment", "ProfileFragment");
        intent.putExtra("title", "个 人 资 料");
        intent.putExtra("parent", "设置");
        getActivity().startActivity(intent);
    }

}
