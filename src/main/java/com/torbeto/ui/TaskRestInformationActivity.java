package com.torbeto.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbeto.R;
import com.torbeto.bean.TaskBean;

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
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_taskrest_information);

        btn_ignore = (LinearLayout) findViewById(R.id.btn_ignore);
        btn_ignore.setClickable(true);
        btn_ignore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(TaskRestInformationActivity.this,"忽略任务",Toast.LENGTH_SHORT).show();
            }
        });;

        btn_do = (LinearLayout) findViewById(R.id.btn_do);
        btn_do.setClickable(true);
        btn_do.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Launches with a fragment class as the activity target.
                Intent intent = new Intent(TaskRestInformationActivity.this, WorksPublicFragment.class);
                startActivity(intent);
            }
        });

        btn_back = (Button) findViewById(R.id.button_return);
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        TaskBean taskBean = null;

        ((TextView) TaskRestInformationActivity.this.findViewById(R.id.taskrest_title)).setText(taskBean.title);
        ((TextView) TaskRestInformationActivity.this.findViewById(R.id.taskrest_class)).setText(taskBean.subject_title);
        ((TextView) TaskRestInformationActivity.this.findViewById(R.id.taskrest_deadline)).setText(taskBean.deadline + "截止");
        ((TextView) TaskRestInformationActivity.this.findViewById(R.id.taskrest_intro)).setText(taskBean.intro);
        ((ImageView) TaskRestInformationActivity.this.findViewById(R.id.taskrest_img)).setImageBitmap(taskBean.image_subject);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //按下的如果是BACK，同时没有重复
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            finish();
        }
        return false;
    }
}
