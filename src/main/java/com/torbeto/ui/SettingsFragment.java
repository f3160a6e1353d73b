/*
 * Shows the settings screen and turns five rows into touch-driven buttons. Each row gets a
 * RowTouchListener tagged with a type string. Pressing a row tints it with colorSelected;
 * releasing it restores colorUnselected and runs the action for that type. The actions are an
 * about dialog, logout, a version check, or ProfileFragment opened in SingleFragmentActivity. The
 * "cache" row only gets the highlight, since no branch matches its type.
 */
package com.torbeto.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbeto.R;
import com.torbeto.util.CommonHelper;

public class SettingsFragment extends Fragment {
	private View rootView;
	private int colorSelected;
	private int colorUnselected;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Both colours are resolved before the listeners are created, and the listeners read them
		// on every touch.
		colorSelected = getResources().getColor(R.color.colorSubPageTitleBackground);
		colorUnselected = getResources().getColor(R.color.color_white);
		
		rootView = inflater.inflate(R.layout.fragment_settings, container, false);
		rootView.findViewById(R.id.settings_profile_container).setOnTouchListener(new RowTouchListener("profile"));
		rootView.findViewById(R.id.settings_about_container).setOnTouchListener(new RowTouchListener("about"));
		rootView.findViewById(R.id.settings_cache_container).setOnTouchListener(new RowTouchListener("cache"));
		rootView.findViewById(R.id.settings_logout_container).setOnTouchListener(new RowTouchListener("logout"));
		rootView.findViewById(R.id.settings_update_container).setOnTouchListener(new RowTouchListener("update"));
		return rootView;
	}
	
	/**
	 * Acts on raw touch events rather than clicks, so the action runs on ACTION_UP after the press
	 * highlight is cleared.
	 */
	public class RowTouchListener implements View.OnTouchListener{
		
		private String type;
		
		public RowTouchListener(String type){
			this.type = type;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				view.setBackgroundColor(colorSelected);
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				view.setBackgroundColor(colorUnselected);
				if(type.equals("about")){
					View root = View.inflate(getActivity(),
							R.layout.popup_about, null);
					TextView website = (TextView) root
							.findViewById(R.id.welcome_hyperlink);
					// Html.fromHtml builds the anchor span, and LinkMovementMethod makes it
					// respond to taps.
					website.setText(Html
							.fromHtml("欢迎访问 <a href='http://www.learnsite.example'>示例站点</a>"));
					website.setMovementMethod(LinkMovementMethod
							.getInstance());

					Dialog dlg = new AlertDialog.Builder(
							SettingsFragment.this.getActivity())
							.setView(root)
							.setCancelable(true).setTitle("关于")
							.setPositiveButton("我知道了",
									new DialogInterface.OnClickListener() {
										// Empty handler: pressing the button only closes the
										// dialog.
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}

									}).create();

					dlg.show();
				}else if(type.equals("logout")){
					// The settings activity is finished first, then logout runs with
					// MineFragment.instance's activity as its context.
					SettingsFragment.this.getActivity().finish();
					CommonHelper.logout(MineFragment.instance.getActivity());
				}else if(type.equals("update")){
					CommonHelper.CheckNewVersion(SettingsFragment.this.getActivity(), true);
				}else if(type.equals("profile")){
					// The fragment name, title and parent label go to SingleFragmentActivity as
					// extras.
					Intent intent = new Intent(SettingsFragment.this.getActivity(), SingleFragmentActivity.class);
					intent.putExtra("fragment", "ProfileFragment");
					intent.putExtra("title", "个 人 资 料");
					intent.putExtra("parent", "设置");
					SettingsFragment.this.getActivity().startActivity(intent);
				}
			}
			// Returning true for every event keeps the whole gesture on this row, so ACTION_UP is
			// delivered after ACTION_DOWN.
			return true;
		}
		
	}

}
