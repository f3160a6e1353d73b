/*
 * Shows a startup image for up to about four seconds while a background thread refreshes the
 * client configuration, then opens the main tabs, a web view or the login screen and finishes. The
 * image and an optional tap-through link come from StringCache values that an earlier config
 * response wrote; this run's response overwrites them. Tapping the image sets shouldLoadURL, which
 * the waiting thread polls every 400 ms under urlLock. The user counts as logged in when the
 * stored session time is under 30 days old.
 */
package com.torbeto.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.baidu.android.pushservice.PushManager;
import com.torbeto.R;
import com.torbeto.util.APICaller;
import com.torbeto.util.CommonHelper;
import com.torbeto.util.StringCache;
import com.koushikdutta.async.future.FutureCallback;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import org.json.JSONObject;

public class StartupActivity extends Activity implements Runnable{
		
	/**
	 * Created in onCreate on the main thread, so runnables posted to it run on the UI thread.
	 */
	private Handler handler;
	boolean isCustomStartupURL = false;
	/**
	 * Written by click listeners on the UI thread and read by the worker thread; volatile makes
	 * the write visible there.
	 */
	volatile boolean shouldLoadURL = false;
	/**
	 * Link opened on tap; loaded from the cache in onCreate and replaced when the config response
	 * arrives.
	 */
	volatile String urlToGo = null;
	Object urlLock = new Object();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		try{
			handler = new Handler();

			// Starts push registration; any exception here is swallowed so the screen still
			// appears.
			PushManager.startWork(this,0,"YOUR_BAIDU_PUSH_API_KEY");

		}catch(Throwable t1){}
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // Only a cached value starting with "http" replaces the default startup background.
        String urlToStartup = StringCache.Get(this,"urlToStartup");

		if(urlToStartup != null && urlToStartup.startsWith("http"))
			{
				APICaller.getImageToViewWithDefault(urlToStartup,(ImageView)findViewById(R.id.startup_image),R.drawable.start_background);
				isCustomStartupURL = true;

				synchronized(urlLock){
					urlToGo = StringCache.Get(this,"urlToLinkWhenStartup");
					// The image becomes tappable only when a non-empty cached link exists.
					if(urlToGo != null && !urlToGo.equals(""))
					{
						findViewById(R.id.startup_image).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								shouldLoadURL = true;
							}
						});
					}
				}
			}

        // run() executes on this new thread, not the UI thread.
        new Thread(this).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.welcome, menu);
        return true;
    }

	@Override
	protected void onPause() {
		super.onPause();

		MiStatInterface.recordPageEnd();
	}

	@Override
	protected void onResume() {
		super.onResume();

		MiStatInterface.recordPageStart(this, "启动画面");
	}

	@Override
		public void run() {
		try {
			boolean has_login = false;
			long time = System.currentTimeMillis();
			final Context appContext = getApplicationContext();
			final StartupActivity t = this;

			// The request is started from the UI thread through the handler.
			handler.post(new Runnable() {
				public void run() {
					APICaller.getWithSign(t,"/api/client/config", new FutureCallback<JSONObject>() {
						public void onCompleted(Exception e, JSONObject jsonObject) {
							if(e == null && jsonObject != null){
								try {
									Context context = appContext;
									// Expects ret.config in the response; any missing required
									// key, such as discover_subject_url read with getString,
									// silently skips the rest of this block.
									JSONObject config = jsonObject.getJSONObject("ret").getJSONObject("config");
									String urlToHeadBackground = config.isNull("head_image_background_url")?null:config.getString("head_image_background_url");
									StringCache.Set(context,"urlToHeadBackground",urlToHeadBackground);
									APICaller.cacheImage(context,urlToHeadBackground);

									String urlToStartup = config.isNull("startup_image_url")?null:config.getString("startup_image_url");
									StringCache.Set(context,"urlToStartup",urlToStartup);
									APICaller.cacheImage(context,urlToStartup);

									APICaller.getImageToViewWithDefault(urlToStartup,(ImageView)findViewById(R.id.startup_image),R.drawable.start_background);

									// A missing or null startup_link is stored as "", which also
									// disables the tap-through on the next launch.
									urlToGo = config.has("startup_link") && !config.isNull("startup_link") ? config.getString("startup_link") : "";
									StringCache.Set(context,"urlToLinkWhenStartup",urlToGo);

									if(urlToGo != null && !urlToGo.equals(""))
									{
										findViewById(R.id.startup_image).setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												shouldLoadURL = true;
											}
										});
									}


									String discover_subject_url = config.getString("discover_subject_url");
									StringCache.Set(context, "discover_subject_url", discover_subject_url);

									if(config.has("discover_banners")) {
										String discover_banners = config.getString("discover_banners");
										// Banners are cached only when the value looks like a JSON
										// array.
										if(discover_banners != null && discover_banners.startsWith("["))
											StringCache.Set(context, "discover_banners", discover_banners);
									}

								} catch (Throwable e1) {}
							}
						}
					});
				}
			});
			
			long lastTime = CommonHelper.getSessionTime(this);
			// 30 days is 30*24*3600*1000 = 2,592,000,000 ms; a zero or negative session time means
			// not logged in.
			if(lastTime>0 && time-lastTime<30l*24*3600*1000 )has_login = true;
			
			long lastStarttime = 0;
			String s = StringCache.Get(this, "last.starttime");
			// Stores this launch time so the next launch can detect a restart within five hours.
			if (s!=null) lastStarttime = Long.parseLong(s);
			StringCache.Set(this, "last.starttime", Long.toString(System.currentTimeMillis()));

			//最多睡4秒
			long timeToSleep = 4000-(System.currentTimeMillis()-time);

			// Waits only 400 ms when the image was already tapped, or when no link is set and
			// either the budget is used up or the previous launch was within 5 hours (18,000,000
			// ms). Otherwise it sleeps in 400 ms steps up to the remaining budget and stops early
			// on a tap; e.g. 3,900 ms left gives i = 0, 400, …, 3600, ten sleeps.
			if (shouldLoadURL || (timeToSleep<=100 || time-lastStarttime<=5l*3600*1000) && (urlToGo == null || urlToGo.equals("")))
				Thread.sleep(400);
			else for(int i=0;i<timeToSleep;i+=400) {
				Thread.sleep(400);
				synchronized(urlLock) {
					if(shouldLoadURL) break;
				}
			}

			// A logged-in user who tapped goes to the web view with openMainAfterExit set to 1;
			// otherwise the main tabs open.
			if(has_login) {
				boolean linkTapped;
				synchronized(urlLock) {
					linkTapped = shouldLoadURL;
				}
				if(linkTapped) {
					Bundle arguments = new Bundle();
					arguments.putInt("openMainAfterExit", 1);
					CommonHelper.openWebViewActivity(this, urlToGo, arguments);
				}else startActivity(new Intent(this, MainTabActivity.class));
			} else {
				// Without a login, a tapped link is passed to the login screen as the
				// "shouldLoadURL" extra.
				Intent intent = new Intent(this, LoginActivity.class);
				boolean linkTapped;
				synchronized(urlLock) {
					linkTapped = shouldLoadURL;
				}
				if(linkTapped)
					intent.putExtra("shouldLoadURL", urlToGo);

				startActivity(intent);
			}
			// Finishing removes the startup screen, so back from the next screen does not return
			// to it.
			finish();
		} catch (InterruptedException e1) {}
    }

    //the back key is swallowed on the startup screen
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) return true;
        // Every other key returns false without reaching the superclass handler.
        return false;
    }

}
