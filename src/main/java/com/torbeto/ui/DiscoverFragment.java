/*
 * Runs the discover tab: a banner pager built from a cached JSON list or built-in defaults, two
 * buttons that open hot subjects and an activities web page, and a search box that opens a search
 * result screen. A Timer is created when the tab is selected, advancing the banners every three
 * seconds, and is cancelled when the tab is unselected. The search icon swaps the title bar for
 * the keyword box; an editor action restores the title bar and starts SingleFragmentActivity with
 * SearchResultFragment. onResume sets the pager's height from its measured width.
 */
package com.torbeto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbeto.R;
import com.torbeto.business.models.BannerEntity;
import com.torbeto.util.APICaller;
import com.torbeto.util.CommonHelper;
import com.torbeto.util.StringCache;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.Timer;
import java.util.TimerTask;

public class DiscoverFragment extends TabFragment {
    private View rootView;
    /**
     * Exists only while the tab is selected; onTabUnselected cancels it and sets it to null.
     */
    private Timer timer;

    public DiscoverFragment() {
        // Required empty public constructor
    }

    public static DiscoverFragment newInstance(){
        return new DiscoverFragment();
    }

    @Override
    public void onTabSelected() {
        super.onTabSelected();
        // Any earlier timer is cancelled first, so reselecting the tab leaves only one timer
        // running.
        if (timer!=null) {
            timer.cancel();
        }
        timer = new Timer();
        // The task runs on the timer's thread, so it posts the page change to the pager instead of
        // touching it directly; the first run is after 3000 ms and then every 3000 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    final ViewPager imgViewPager = (ViewPager) rootView.findViewById(R.id.img_pager);
                    imgViewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Wraps to the first page; e.g. with 3 banners, moving on from
                                // item 2 gives 3, which equals the count and becomes 0.
                                int i=imgViewPager.getCurrentItem()+1;
                                if (i==imgViewPager.getAdapter().getCount()){
                                    i=0;
                                }
                                imgViewPager.setCurrentItem(i);
                            }
                            catch (Throwable e){

                            }
                        }
                    });
                }
                catch (Throwable e){

                }
            }
        }, 3000, 3000);
    }

    @Override
    public void onTabUnselected() {
        super.onTabUnselected();
        if (timer!=null) {
            timer.cancel();
            timer = null;
        }
    }

    private int colorSelected;
    private int colorUnselected;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Background colors for the pressed and released states of the two touch buttons.
        colorSelected=getResources().getColor(R.color.colorSubPageTitleBackground);
        colorUnselected=getResources().getColor(R.color.color_white);
        rootView=inflater.inflate(R.layout.fragment_discover, container, false);
        // On KitKat and later the top spacer is given the status bar's height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int h=CommonHelper.getStatusBarHeight(getContext());
            ViewGroup.LayoutParams layout=((LinearLayout)rootView.findViewById(R.id.discover_top)).getLayoutParams();
            layout.height=h;
            rootView.findViewById(R.id.discover_top).setLayoutParams(layout);
        }
        final RelativeLayout btnSubject=(RelativeLayout)rootView.findViewById(R.id.discover_subject);
        // Returns true so the button consumes every touch; it highlights on press, then restores
        // the color and opens hot subjects on release.
        btnSubject.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                    btnSubject.setBackgroundColor(colorSelected);
                }
                else if (motionEvent.getAction()==MotionEvent.ACTION_UP){
                    btnSubject.setBackgroundColor(colorUnselected);
                    CommonHelper.openHotSubjects(getActivity());
                }
                return true;
            }
        });
        final RelativeLayout btnActivity=(RelativeLayout)rootView.findViewById(R.id.discover_activity);
        btnActivity.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                    btnActivity.setBackgroundColor(colorSelected);
                }
                else if (motionEvent.getAction()==MotionEvent.ACTION_UP){
                    btnActivity.setBackgroundColor(colorUnselected);
                    // The activities page is opened through a signed URL built from the path.
                    String url = APICaller.getSignedURL(getActivity(), "/html/activities/content", "");
                    CommonHelper.openWebViewActivity(getActivity(), url);
                }
                return true;
            }
        });

        keywordsBox=(EditText)rootView.findViewById(R.id.discover_search_keywords);

        ViewPager imgViewPager = (ViewPager) rootView.findViewById(R.id.img_pager);
        String discover_banners=StringCache.Get(getContext(),"discover_banners");
        BannerEntity[] banners=null;
        // The cached string is parsed only when it starts with '['; a parse failure is recorded
        // and leaves banners null, so the defaults are used.
        if (discover_banners!=null && discover_banners.startsWith("[")) {
            try {
                banners = APICaller.deserialize(getContext(), discover_banners, BannerEntity[].class);
            }
            catch (Throwable t){
                MiStatInterface.recordException(t);
            }
        }

        // Default banners; their ###sid### placeholders are filled by replaceURL when a page is
        // created.
        if (banners==null) {
            banners = new BannerEntity[]{
                    new BannerEntity("http://web.example/Images/video_banner.png", "http://web.example/interact-with-app/set-sid?sid=###sid###&tag=video"),
                    new BannerEntity("http://www.example/static_cdn/images/campus/web/news_banner_app.jpg", "http://web.example/interact-with-app/set-sid?sid=###sid###&tag=news"),
                    new BannerEntity("http://www.example/static_cdn/images/campus/web/campus_banner_app.jpg", "http://web.example/interact-with-app/set-sid?sid=###sid###&tag=hhu")
            };
        }

        final BannerEntity[] bannersF=banners;


        // Uses the child fragment manager so the banner pages belong to this fragment.
        imgViewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()){
            @Override
            public Fragment getItem(int position) {
                // Placeholders are substituted each time a page is built, so the current sid is
                // used rather than one from creation time.
                return ImageFragment.newInstance((bannersF[position].img),replaceURL(bannersF[position].url));
            }

            @Override
            public int getCount() {
                return bannersF.length;
            }
        });

        // Returning false lets the EditText still handle the touch; the extra focus request runs
        // on both press and release.
        keywordsBox.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v,MotionEvent event){
                switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    v.requestFocusFromTouch();
                    break;
                }
                return false;
            }
        });

        // Hides the search icon and title, shows the search container, focuses the box and opens
        // the soft keyboard.
        rootView.findViewById(R.id.discover_search_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rootView.findViewById(R.id.discover_search_image).setVisibility(View.GONE);
                rootView.findViewById(R.id.discover_titlebar_title).setVisibility(View.GONE);
                rootView.findViewById(R.id.discover_search_container).setVisibility(View.VISIBLE);
                keywordsBox.setFocusable(true);
                keywordsBox.setFocusableInTouchMode(true);
                keywordsBox.requestFocus();
                keywordsBox.requestFocusFromTouch();
                InputMethodManager inputManager = (InputMethodManager)keywordsBox.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(keywordsBox, 0);
            }
        });

        // Any editor action, not only a search key, restores the title bar and searches commits
        // and subjects for the typed text, which may be empty.
        keywordsBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                restoreTitlebar();
                Intent intent = new Intent(getActivity(), SingleFragmentActivity.class);
                intent.putExtra("title", "搜索结果");
                intent.putExtra("fragment", "SearchResultFragment");
                intent.putExtra("parent", "发现");
                intent.putExtra("type", "commit|subject");
                intent.putExtra("keyword", keywordsBox.getText().toString());
                startActivity(intent);
                return true;
            }
        });
        return rootView;
    }

    private EditText keywordsBox;

    /**
     * Fills the three placeholders in turn; e.g. "...?sid=###sid###&tag=video" gets the current
     * sid, and a URL with no placeholders comes back unchanged.
     */
    private String replaceURL(String url){
        return url.replace("###sid###", CommonHelper.getSid(getContext())).replace("###key###", CommonHelper.getKey(getContext())).replace("###ukey###", CommonHelper.getUkey(getContext()));
    }

    /**
     * Reverses the search-icon click: the icon and title come back and the search container is
     * removed from the layout.
     */
    private void restoreTitlebar(){
        rootView.findViewById(R.id.discover_search_image).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.discover_titlebar_title).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.discover_search_container).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        MiStatInterface.recordPageStart(getActivity(), "Tab-发现");
        final ViewPager imgViewPager = (ViewPager) rootView.findViewById(R.id.img_pager);
        // Delayed by 300 ms so the pager has been measured; height is width / 2.4, e.g. 1080 gives
        // 450, and is left as is when 10 or less, e.g. for width 0.
        imgViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                int height=(int)(imgViewPager.getMeasuredWidth()/2.4f);
                if (height>10) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imgViewPager.getLayoutParams();
                    lp.height = height;
                    imgViewPager.setLayoutParams(lp);
                }
            }
        }, 300);
    }

    @Override
    public void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();
    }
}
