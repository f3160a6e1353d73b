/*
 * Hosts one fragment, chosen by the "fragment" string extra, under a custom title bar. When that
 * string is "WebviewFragment", web-view callbacks, key presses, activity results and new intents
 * are forwarded to the fragment. onCreate creates or recovers the fragment and styles the bar, and
 * the fragment_id it reads drives every later dispatch. The title bar also carries a progress
 * strip, a back link labelled from the "parent" extra, an upload button for "WorksPublicFragment",
 * and a share button. The share button's state lives in shareArguments and survives recreation
 * through the saved-instance bundle.
 */
package com.torbeto.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbeto.R;
import com.torbeto.util.BzbxWebViewCallback;
import com.torbeto.util.CommonHelper;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import org.json.JSONObject;

/**
 * Implements BzbxWebViewCallback so a hosted web view can report load and go-back completion; both
 * callbacks are relayed only to a WebviewFragment.
 */
public class SingleFragmentActivity extends FragmentActivity  implements BzbxWebViewCallback{

	/**
	 * Fragment created in onCreate or recovered by its "fragment" tag; getFragment falls back to
	 * it when the container lookup returns null.
	 */
	private Fragment fragment;
	/**
	 * Key taken from the "fragment" extra, and possibly replaced from saved state; onKeyDown calls
	 * equals on it without a null check, unlike the other dispatch methods.
	 */
	private String fragment_id;
	private TextView parentNameTV;
	
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}

	//sets the titlebar's progress
	public void setProgressStatus(final int progressStatus) {
		// Only values from 1 to 100 draw the strip; 0, negatives and values above 100 hide it.
		// Width is that percentage of the bottom bar's measured width, e.g. 40 on a 1080-pixel bar
		// gives (int)(0.4*1080) = 432 pixels, and 0 before the bar has been measured.
		if(progressStatus>0 && progressStatus<=100) {
			View v = findViewById(R.id.singlefragment_split_titlebar_progress);
			v.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)v.getLayoutParams();
			p.width = (int)(progressStatus/100f*findViewById(R.id.singlefragment_split_titlebar_bottom).getMeasuredWidth());
			v.setLayoutParams(p);
			// At 100 the full strip stays for one second, then the recursive call with -1 hides
			// it.
			if(progressStatus==100) v.postDelayed(new Runnable() { public void run() { setProgressStatus(-1); } }, 1000);
		}else findViewById(R.id.singlefragment_split_titlebar_progress).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Work is posted to the UI thread so callers may be on any thread. The same colour goes to the
	 * bar, root and bottom strip, and textColor to both title texts. Failures such as a missing
	 * view are only printed.
	 */
	public void setThemeBackground(final int color, final int textColor, final boolean hide) {
		
		runOnUiThread(new Runnable() { public void run() { try {
			findViewById(R.id.singlefragment_titlebar).setBackgroundColor(color);
			findViewById(R.id.singlefragment_root).setBackgroundColor(color);
			findViewById(R.id.singlefragment_split_titlebar_bottom).setBackgroundColor(color);
			((TextView)findViewById(R.id.singlefragment_titlebar_title)).setTextColor(textColor);
			((TextView)findViewById(R.id.singlefragment_titlebar_return_title)).setTextColor(textColor);
			// Hiding the bar also drops the status-bar top padding; showing it restores the
			// padding to the status-bar height.
			if(hide) {
				findViewById(R.id.singlefragment_titlebar).setVisibility(View.GONE);
				findViewById(R.id.singlefragment_root).setPadding(0, 0, 0, 0);
			}else {
				findViewById(R.id.singlefragment_titlebar).setVisibility(View.VISIBLE);
				findViewById(R.id.singlefragment_root).setPadding(0, CommonHelper.getStatusBarHeight(SingleFragmentActivity.this), 0, 0);
			}
		}catch (Throwable t) {
			t.printStackTrace();
		}}});
	}	

	public int getThemeBackgroundDefault() { return 0xffffdedd; }
	
	@Override
	protected void onResume() {
		super.onResume();

		// The page is recorded under the activity title, which onCreate may have set from the
		// "title" extra.
		MiStatInterface.recordPageStart(this, (String)getTitle());

		try{
			parentNameTV = (TextView)findViewById(R.id.singlefragment_titlebar_return_title);
			// If the intent has no extras, getExtras returns null and the exception is swallowed
			// by the catch below, which also skips registering the back-link listener.
			if(getIntent().getExtras().containsKey("parent")) {
				String parent = getIntent().getStringExtra("parent");
				parentNameTV.setText(parent);
			}

			// Tapping the back link closes this activity; the listener is set again on every
			// resume.
			LinearLayout container = (LinearLayout) findViewById(R.id.singlefragment_titlebar_return_container);
			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
		}catch(Throwable t){}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with recordPageStart in onResume so the statistics SDK sees matching page start
		// and end.
		MiStatInterface.recordPageEnd();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);

		// The window title bar is removed in onCreate, so every title change, including setTitle
		// there, must be copied into the custom title text.
		changeTitle();
	}

	//key events go to the WebviewFragment first
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Unless the intent carries "finish_direct", a WebviewFragment gets every key and its
		// processKeyDown result is returned directly, without consulting the superclass.
		if (fragment_id.equals("WebviewFragment") && !getIntent().getExtras().containsKey("finish_direct")) {
			return ((WebviewFragment) getFragment()).processKeyDown(keyCode, event);
		} else return super.onKeyDown(keyCode, event);
	}

	/**
	 * Failures, e.g. the title view not yet inflated when a title change fires, are ignored.
	 */
	private void changeTitle() {
		try {
			((TextView) findViewById(R.id.singlefragment_titlebar_title)).setText(getTitle());
		} catch (Throwable t) {}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			// Must precede super.onCreate and setContentView, since window features have to be
			// requested before content is added.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_single_fragment);

			//translucent status bar on android4.4 and later
			if (Build.VERSION.SDK_INT >= 19) {
				Window window = getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				// With a translucent status bar the content draws beneath it, so the root is
				// padded down by the bar's height.
				findViewById(R.id.singlefragment_root).setPadding(0, CommonHelper.getStatusBarHeight(this),0,0);
			}

			// Throws when the intent has no extras; the outer catch logs it and no fragment is
			// added.
			fragment_id = getIntent().getExtras().getString("fragment");

			FragmentManager fm = getSupportFragmentManager();
			// After recreation the fragment manager has already restored the fragment under this
			// tag, so reusing it avoids adding a second copy.
			if (fm.findFragmentByTag("fragment") != null) {
				fragment = fm.findFragmentByTag("fragment");
			} else {
				// An id not matched in makeNewFragment leaves fragment null, so setArguments
				// throws and the outer catch logs it.
				makeNewFragment();

				// All intent extras, including "fragment", "title" and "parent", become the
				// fragment's arguments.
				fragment.setArguments(getIntent().getExtras());
				fm.beginTransaction().add(R.id.container, fragment, "fragment").commit();
			}

			// Only the publish screen shows the operation button, which calls DoUpload on the
			// hosted fragment.
			if (fragment_id.equals("WorksPublicFragment")) {
				findViewById(R.id.singlefragment_titlebar_operation_container).setVisibility(View.VISIBLE);
				findViewById(R.id.singlefragment_titlebar_operation_container).setClickable(true);
				findViewById(R.id.singlefragment_titlebar_operation_container).setFocusable(true);
				findViewById(R.id.singlefragment_titlebar_operation_container).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((WorksPublicFragment) getFragment()).DoUpload();
					}
				});
			}

			// Video playback gets a black bar with light grey text, with the title bar kept
			// visible.
			if(fragment_id.equals("VideoPlayFragment")) setThemeBackground(0xff000000, 0xffcccccc, false);
			
			if(getIntent().getExtras().containsKey("title")) {
				setTitle(getIntent().getStringExtra("title"));
			}
		}catch(Throwable t){
			// Any error during setup is logged and reported instead of crashing the activity.
			Log.e("SingleFragmentActivity", "onCreate throw Exception", t);
			MiStatInterface.recordException(t);
		}
	}

	/**
	 * Matches fragment_id by exact string comparison; a value outside the chain leaves the field
	 * unchanged.
	 */
	private void makeNewFragment() {
		if (fragment_id.equals("CommitContentFragment"))
			fragment = new CommitContentFragment();
		else if (fragment_id.equals("SelectHeadImageFragment"))
			fragment = new SelectHeadImageFragment();
		else if (fragment_id.equals("MessageListFragment"))
			fragment = new MessageListFragment();
		else if (fragment_id.equals("CommentsFragment"))
			fragment = new CommentsFragment();
		else if (fragment_id.equals("WebviewFragment"))
			fragment = new WebviewFragment();
		else if (fragment_id.equals("SettingsFragment"))
			fragment = new SettingsFragment();
		else if (fragment_id.equals("ProfileFragment"))
			fragment = new ProfileFragment();
		else if (fragment_id.equals("VerifyPhoneNumberFragment"))
			fragment = new VerifyPhoneNumberFragment();
		else if (fragment_id.equals("RegisterFragment"))
			fragment = new RegisterFragment();
		else if (fragment_id.equals("SearchResultFragment"))
			fragment = new SearchResultFragment();
		else if (fragment_id.equals("UserHomepageFragment"))
			fragment = new UserHomepageFragment();
		else if (fragment_id.equals("CardListFragment"))
			fragment = new CardListFragment();
		else if (fragment_id.equals("TaskDetailFragment"))
			fragment = new TaskDetailFragment();
		else if (fragment_id.equals("SubjectDetailFragment"))
			fragment = new SubjectDetailFragment();
		else if (fragment_id.equals("WorksPublicFragment"))
			fragment = new WorksPublicFragment();
		else if(fragment_id.equals("VideoPlayFragment"))
			fragment = new VideoPlayFragment();
	}

	/**
	 * Prefers the fragment currently in the container, which after recreation may differ from the
	 * instance held in the field.
	 */
	private Fragment getFragment() {
		//falls back to the fragment created in onCreate
		Fragment fragment;
		try {
			fragment = getSupportFragmentManager().findFragmentById(R.id.container);
			if (fragment == null && this.fragment != null) fragment =  this.fragment;
		}catch(Throwable t){
			fragment = this.fragment;
		}
		return fragment;
	}

	@Override
	public void OnGoBackFinish(int success) {
		// A null or non-web id ignores the callback.
		if(fragment_id!=null && fragment_id.equals("WebviewFragment")) {
			Fragment f = getFragment();
			if(f!=null) ((WebviewFragment) f).OnGoBackFinish(success);
		}
		//otherwise do nothing
	}

	@Override
	public void OnLoadFinish() {
		try {
			if(fragment_id!=null && fragment_id.equals("WebviewFragment")) {
				Fragment f = getFragment();
				// The instanceof check prevents a ClassCastException when the container holds
				// another fragment type.
				if(f!=null && f instanceof WebviewFragment) ((WebviewFragment) getFragment()).OnLoadFinish();
			}
		}catch(Throwable t){
			// Exceptions from the fragment are reported to the statistics SDK rather than thrown
			// back to the web-view caller.
			MiStatInterface.recordException(t);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);
		// Stored under "fragment_id", the key onRestoreInstanceState reads back.
		outState.putString("fragment_id", fragment_id);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// onRestoreInstanceState runs after onCreate, so a saved id replaces the one read from the
		// intent.
		if(savedInstanceState!=null && savedInstanceState.containsKey("fragment_id")) {
			fragment_id = savedInstanceState.getString("fragment_id");
		}

		// The share button is rebuilt from its saved JSON text; if parsing fails the field keeps
		// its current value and refreshShareButton still runs.
		if(savedInstanceState!=null && savedInstanceState.containsKey("shareArguments")) {
			try{
				shareArguments = new JSONObject(savedInstanceState.getString("shareArguments"));
			}catch(Throwable t){}
			refreshShareButton();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Forwarded only when a WebviewFragment is hosted, in addition to the superclass call
		// above.
		if (fragment_id != null && fragment_id.equals("WebviewFragment")) {
			Fragment f = getFragment();
			if (f != null) ((WebviewFragment) f).onActivityResult(requestCode, resultCode, data);
		}
		//otherwise do nothing
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// getIntent is not updated here, so later extras checks in this class still see the first
		// intent.
		if (fragment_id != null && fragment_id.equals("WebviewFragment")) {
			Fragment f = getFragment();
			if (f != null) ((WebviewFragment) f).onNewIntent(intent);
		}
		//otherwise do nothing
	}

	/**
	 * Non-null exactly while the share button should show; onSaveInstanceState writes it to saved
	 * state as JSON text.
	 */
	private JSONObject shareArguments;
	/**
	 * A null title falls back to the activity title. shareStyle values above 1 are stored as 0, so
	 * 2 becomes 0, while 0, 1 and negatives are kept.
	 */
	public void showShareButton(boolean show, String title, String url, String intro, String imgurl, int shareStyle, String platform) {
		if (!show) shareArguments = null;
		else {
			shareArguments = new JSONObject();
			try {
				shareArguments.put("title", title == null ? getTitle() : title);
				shareArguments.put("url", url);
				shareArguments.put("intro", intro);
				shareArguments.put("imgurl", imgurl);
				shareArguments.put("shareStyle", shareStyle > 1 ? 0 : shareStyle);
				shareArguments.put("platform", platform);
			} catch (Throwable t) {}
		}
		// Runs for both show and hide so the button always follows shareArguments.
		refreshShareButton();
	}

	private void refreshShareButton() {
		// Posted to the UI thread so showShareButton can be called from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (shareArguments != null) {
					findViewById(R.id.singlefragment_titlebar_share_container).setVisibility(View.VISIBLE);
					findViewById(R.id.singlefragment_titlebar_share_container).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							JSONObject object = shareArguments;
							try {
								// A missing or null "platform" passes null to shareAnything; the
								// other keys must be present or getString throws and the error is
								// reported.
								if (object != null)
									CommonHelper.shareAnything(SingleFragmentActivity.this, shareArguments.getString("url"), shareArguments.getString("title"),
											shareArguments.getString("intro"), shareArguments.getString("imgurl"), shareArguments.isNull("platform") ? null : shareArguments.getString("platform"));
							} catch (Throwable t) {
								MiStatInterface.recordException(t);
							}
						}
					});
					try {
						// Style 0 selects the share_b drawable and any other value share_w; a
						// missing style leaves the image unchanged.
						if (shareArguments.getInt("shareStyle") == 0)
							((ImageView) findViewById(R.id.singlefragment_titlebar_share_image)).setImageResource(R.drawable.share_b);
						else
							((ImageView) findViewById(R.id.singlefragment_titlebar_share_image)).setImageResource(R.drawable.share_w);
					} catch (Throwable t1) {}
				} else {
					// GONE rather than INVISIBLE, so the hidden button frees its space in the
					// title bar.
					findViewById(R.id.singlefragment_titlebar_share_container).setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The key is removed when no share button is shown, so a restore does not bring back an
		// old one.
		if(shareArguments!=null) outState.putString("shareArguments", shareArguments.toString());
		else if(outState.containsKey("shareArguments")) outState.remove("shareArguments");
	}

}
