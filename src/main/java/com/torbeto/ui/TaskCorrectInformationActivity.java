/*
 * Shows one corrected task submission, read entirely from static fields on MainHandler. The
 * current user's avatar and nickname come from current_user. The score, dates, task image,
 * description and remark come from current_taskFinishBean. Both of these must be set before this
 * activity starts. The return button and the back key both finish the activity.
 */
package com.torbeto.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbeto.R;
import com.torbeto.bean.TaskBean;
import com.torbeto.controller.MainHandler;

public class TaskCorrectInformationActivity extends Activity {
	private Button btn_back;
	private LinearLayout btn_do;
	private LinearLayout btn_ignore;
	TextView task_class;
	TextView task_deadline;
	ImageView task_img;
	TextView task_intro;
	TextView task_title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去掉标题
      	requestWindowFeature(Window.FEATURE_NO_TITLE);
      	setContentView(R.layout.activity_taskcorrect_information);
      	// Read once at creation, so later changes to the static bean do not update this screen.
      	TaskBean taskBean = MainHandler.current_taskFinishBean;
     	
      	ImageView user_image=(ImageView)findViewById(R.id.list_task_correct_user_img);
      	user_image.setImageBitmap(MainHandler.current_user.Get_bitmap());
      	
		((TextView)findViewById(R.id.list_task_correct_username)).setText(MainHandler.current_user.Get_nickname());
		((TextView)findViewById(R.id.list_task_correct_score)).setText("得分:"+taskBean.point);
      	((TextView) findViewById(R.id.list_task_correct_commit_date)).setText(
      			"提交时间:"+taskBean.commit_time.substring(0,10) );
      	
      	
      	((TextView) findViewById(R.id.list_task_correct_correct_date)).setText(
      			"批改时间:"+taskBean.finish_time.substring(0,10) );
      	
      	
		
      	((ImageView)findViewById(R.id.list_task_correct_task_image)).setImageBitmap(taskBean.image_task);
		((TextView)findViewById(R.id.list_task_correct_task_desc)).setText(taskBean.task_desc);
		((TextView)findViewById(R.id.list_task_correct_remark)).setText("评语:"+taskBean.remark);
  		btn_back = (Button)findViewById(R.id.button_return);
		btn_back.setOnClickListener(new View.OnClickListener() {            
			@Override
				public void onClick(View v) {
					finish();
				}
		});
      	
      	
	}
	 @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event)
	  {
		// Only the first back press finishes; repeats from holding the key are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			  this.finish();
		  }
	    // Returns false for every key, so the event is reported as unhandled even after finishing.
	    return false;
	  }
}
