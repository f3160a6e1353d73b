/*
 * Shows one task's details from the row map held in MainHandler.current_taskRestBean, read by
 * TaskRestAdapter's key constants: title, subject, deadline text, intro and subject image. The map
 * must be set before this activity starts, since onCreate reads it at once. The "do" button opens
 * the commit editor with the task's id and title, the ignore button only shows a toast, and both
 * the back button and the back key finish the activity.
 */
package com.torbeto.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbeto.R;
import com.torbeto.business.TaskRestAdapter;
import com.torbeto.controller.MainHandler;
import com.torbeto.util.CommonHelper;

public class TaskRestInformationActivity extends Activity {
    TextView task_title;
    ImageView task_img;
    TextView task_class;
    TextView task_deadline;
    TextView task_intro;
    private LinearLayout btn_ignore;
    private LinearLayout btn_do;
    private Button btn_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; the platform rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_taskrest_information);
        // The row tapped last in a task list (TaskRestAdapter keeps it there).
        final ArrayMap<String, Object> taskBean = MainHandler.current_taskRestBean;

        btn_ignore = (LinearLayout) findViewById(R.id.btn_ignore);
        btn_ignore.setClickable(true);
        btn_ignore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only shows a toast; the task's state is not changed.
                Toast.makeText(TaskRestInformationActivity.this,"忽略任务",Toast.LENGTH_SHORT).show();
            }
        });;

        btn_do = (LinearLayout) findViewById(R.id.btn_do);
        btn_do.setClickable(true);
        btn_do.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The id and title are read from the same row map when the button is clicked.
                CommonHelper.showEditCommitActivity(TaskRestInformationActivity.this, (String) taskBean.get(TaskRestAdapter.TASKREST_UNITKEY_task_id), (String) taskBean.get(TaskRestAdapter.TASKREST_UNITKEY_TITLE));
            }
        });

        btn_back = (Button) findViewById(R.id.button_return);
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) TaskRestInformationActivity.this.findViewById(R.id.taskrest_title)).setText((String) taskBean.get(TaskRestAdapter.TASKREST_UNITKEY_TITLE));
        ((TextView) TaskRestInformationActivity.this.findViewById(R.id.taskrest_class)).setText((String) taskBean.get(TaskRestAdapter.TASKREST_UNITKEY_CLASSNAME));
        ((TextView) TaskRestInformationActivity.this.findViewById(R.id.taskrest_deadline)).setText((String) taskBean.get(TaskRestAdapter.TASKREST_UNITKEY_FINISHDATE));
        ((TextView) TaskRestInformationActivity.this.findViewById(R.id.taskrest_intro)).setText((String) taskBean.get(TaskRestAdapter.TASKREST_UNITKEY_CONTENT));
        ((ImageView) TaskRestInformationActivity.this.findViewById(R.id.taskrest_img)).setImageBitmap((Bitmap) taskBean.get(TaskRestAdapter.TASKREST_UNITKEY_image_subject));
    }

    /**
     * Held-key repeats are ignored, so one press finishes once; super is never called, so
     * Activity's default key handling is bypassed for every key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //按下的如果是BACK，同时没有重复
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            finish();
        }
        return false;
    }
}
