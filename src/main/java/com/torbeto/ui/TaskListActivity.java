/*
 * Hosts a single TaskFragment for the intent's "task_type" extra and titles the screen after that
 * type. The fragment is added only on first creation, and the Up button closes the activity.
 */
package com.torbeto.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.torbeto.R;

/**
 * 任务 activity
 */
public class TaskListActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_fragment);
		// After a recreate, the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if(savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, TaskFragment.newInstance(getIntent().getExtras().getString("task_type"))).commit();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Only one of these checks can match; "ignored", or any other value, keeps the default
		// title.
		if(getIntent().getExtras().getString("task_type").equals("not_commited")){
			setTitle("待完成的任务");
		}if(getIntent().getExtras().getString("task_type").equals("commited")){
			setTitle("待批改的任务");
		}if(getIntent().getExtras().getString("task_type").equals("finish")){
			setTitle("已完成的任务");
		}if(getIntent().getExtras().getString("task_type").equals("all")){
			setTitle("我的任务");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{

		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		// Up simply finishes this activity instead of navigating to a parent.
		if (id == android.R.id.home) {
			this.finish();
			return true;
		} else if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
