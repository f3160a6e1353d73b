/*
 * Binds a list of task rows, each an ArrayMap keyed by the TASKREST_UNITKEY_ constants plus
 * "isLoadMore" and "id", to list_task_rest views for a ListView. getView shows either a load-more
 * row or a task row, and it shows or hides the do-task, ignore, my-commit and attachment views
 * from the row's task type and status for the user. Click listeners capture the row position, and
 * several store the clicked row in the shared MainHandler.current_taskRestBean before opening
 * detail screens through CommonHelper. The ignore listener posts ignore or restore requests
 * through APICaller, then flags WorksPublicFragment for refresh and reloads TaskFragment and
 * MineFragment. Loading more goes through TaskFragment.hasMore and
 * TaskFragment.instance.ContinueData.
 */
package com.torbeto.business;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbeto.R;
import com.torbeto.controller.MainHandler;
import com.torbeto.ui.MineFragment;
import com.torbeto.ui.TaskFragment;
import com.torbeto.ui.WorksPublicFragment;
import com.torbeto.util.APICaller;
import com.torbeto.util.CommonHelper;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;

import org.json.JSONObject;

public class TaskRestAdapter extends BaseAdapter{

    /**
     * Row values are cast when read: most are Strings, task_files is an Object[] and image_task is
     * a Bitmap; isLoadMore is read as an Integer.
     */
    public static final String TASKREST_UNITKEY_TITLE = "list_task_rest_title";
    public static final String TASKREST_UNITKEY_FINISHDATE ="list_task_rest_time";
    public static final String TASKREST_UNITKEY_CLASSNAME ="list_task_rest_class";
    public static final String TASKREST_UNITKEY_PUBLICDATE ="list_task_rest_date";
    public static final String TASKREST_UNITKEY_CONTENT ="list_task_rest_content";
    public static final String TASKREST_UNITKEY_IMAGE ="list_task_rest_img";
    public static final String TASKREST_UNITKEY_image_subject="list_task_rest_image_subject";
    public static final String TASKREST_UNITKEY_image_task="list_task_rest_image_task";
    public static final String TASKREST_UNITKEY_image_subject_hash="list_task_rest_image_hash_subject";
    public static final String TASKREST_UNITKEY_task_id="list_task_rest_task_id";
    public static final String TASKREST_UNITKEY_status_about_user="list_task_rest_status_about_user";
    public static final String TASKREST_UNITKEY_task_files="list_task_rest_task_files";
    public static final String TASKREST_UNITKEY_status="list_task_rest_status";
    public static final String TASKREST_UNITKEY_commit_time="list_task_rest_commit_time";
    public static final String TASKREST_UNITKEY_task_order="list_task_rest_task_order";
    public static final String TASKREST_UNITKEY_task_type="list_task_rest_task_type";
    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * Held by reference and indexed by listeners at click time, so a change to the list between
     * binding and click makes a listener read whatever row then sits at its position.
     */
    private ArrayList<ArrayMap<String, Object>>  data;
    int n_position=0;

    public TaskRestAdapter(Context context, ArrayList<ArrayMap<String, Object>> data) {
        this.context = context;
        this.data = data;
        this.layoutInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    /**
     * The id is the position itself, so it follows the row's place in the list, not the task.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Listeners read rows from this adapter's data, the owning TaskFragment's arrayList, by
     * position.
     */
    private class OnShowMyCommitListener implements View.OnClickListener
    {
        private int position;
        public OnShowMyCommitListener(int pos)
        {
            position=pos;
        }


        @Override

        public void onClick(View v) {
            // The row is placed in MainHandler.current_taskRestBean before the commit detail
            // opens; the third argument passed is true.
            MainHandler.current_taskRestBean=data.get(position);
            String task_id=(String) MainHandler.current_taskRestBean.get(TASKREST_UNITKEY_task_id);
            CommonHelper.showCommitDetail(context,task_id,true);
        }
    }
    /**
     * Attached both to the whole row and to its content text, so either opens the task detail for
     * that row's task id.
     */
    public class OnDoViewClickListener implements View.OnClickListener
    {
        private int position;
        public OnDoViewClickListener(int pos)
        {
            position=pos;
        }
        @Override
        public void onClick(View v) {
            MainHandler.current_taskRestBean=data.get(position);
            String task_id=(String)MainHandler.current_taskRestBean.get(TASKREST_UNITKEY_task_id);
            CommonHelper.showTaskDetail(context,task_id);
        }
    }

    /**
     * Serves two roles: on the bottom row while TaskFragment reports more data it starts loading
     * more, and otherwise it opens the commit editor for the row.
     */
    public class OnDoTaskClickListener implements View.OnClickListener
    {
        private int position;
        public OnDoTaskClickListener(int pos)
        {
            position=pos;
        }
        public int GetPosition() {
            return position;
        }
        @Override
        public void onClick(View v) {
            // With 11 rows and TaskFragment.hasMore true, position 10 takes the load branch; the
            // same position with hasMore false opens the editor.
            if(position==data.size()-1 && TaskFragment.hasMore==true)
            {
                // The title is found inside the clicked view, and its text is swapped for a
                // loading message before ContinueData runs.
                TextView title=((TextView) v.findViewById(R.id.list_task_rest_title));
                title.setText("正在加载");
                TaskFragment.instance.ContinueData();
            }
            else
                CommonHelper.showEditCommitActivity(context,(String)data.get(position).get(TASKREST_UNITKEY_task_id),(String)data.get(position).get(TASKREST_UNITKEY_TITLE));

        }
    }
    /**
     * Toggles whether a task is ignored: a row whose status is "ignored" asks to restore it
     * through "/task/<id>/restore", and any other row asks to ignore it through
     * "/task/<id>/ignore". Both paths confirm in a dialog first and send an empty JSON body.
     */
    public class OnIgnoreClickListener implements View.OnClickListener
    {
        private int position;
        public OnIgnoreClickListener(int pos)
        {
            position=pos;
        }
        @Override
        public void onClick(View v) {
            MainHandler.current_taskRestBean=data.get(position);
            // The id is read once at click time and captured by the dialog and request callbacks.
            String id=MainHandler.current_taskRestBean.get("id").toString();
            if(id!=null)
            {
                // The status string decides which dialog opens, so it must be present in every row
                // that shows the ignore button.
                if(MainHandler.current_taskRestBean.get(TASKREST_UNITKEY_status_about_user).toString().equals("ignored")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setMessage("确实要取消忽略任务“" + MainHandler.current_taskRestBean.get(TASKREST_UNITKEY_TITLE).toString()+"”吗？");
                    builder.setTitle("提示");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            APICaller.postWithSign(context, "/task/" + id + "/restore", "{}", new FutureCallback<JSONObject>() {
                                @Override
                                public void onCompleted(Exception e, JSONObject result) {
                                    // The flag is set before the error check, so
                                    // WorksPublicFragment is marked for refresh even when the
                                    // request failed.
                                    WorksPublicFragment.needRefresh = 1;
                                    if (e != null) {
                                        Toast.makeText(context, "获取数据失败，无网络或网络不稳定", Toast.LENGTH_SHORT).show();
                                    } else {
                                        try {
                                            // The server replies with errtype "ok" on success; for
                                            // any other value its msg is shown. A reply without
                                            // errtype throws here and is caught and printed below.
                                            if (!((String) result.get("errtype")).equals("ok")) {
                                                Toast.makeText(context, (String) result.get("msg"), Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(context, "取消忽略任务成功", Toast.LENGTH_LONG).show();

                                                // The task list is reloaded after a restore
                                                // succeeds; MineFragment is refreshed only when an
                                                // instance exists.
                                                TaskFragment.instance.downloadData();

                                                if (MineFragment.instance != null) {
                                                    MineFragment.instance.refreshTasks();
                                                }
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                    }
                                }
                            });
                        }
                    });
                    // The cancel button has no action of its own; the dialog closes and nothing is
                    // sent.
                    builder.setNegativeButton("取消",new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.create().show();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setMessage("确实要忽略任务“" + MainHandler.current_taskRestBean.get(TASKREST_UNITKEY_TITLE).toString() + "”吗？");
                    builder.setTitle("提示");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the ignore path shows a waiting window, and its callback
                            // dismisses it first, on success and on failure alike.
                            CommonHelper.showDefWaitingWindow(v.getContext(), "正在忽略");
                            APICaller.postWithSign(context, "/task/" + id + "/ignore", "{}", new FutureCallback<JSONObject>() {
                                @Override
                                public void onCompleted(Exception e, JSONObject result) {
                                    CommonHelper.dismissDefWaitingWindow();
                                    WorksPublicFragment.needRefresh = 1;
                                    if (e != null) {
                                        Toast.makeText(context, "获取数据失败，无网络或网络不稳定", Toast.LENGTH_SHORT).show();
                                    } else {
                                        try {
                                            if (!((String) result.get("errtype")).equals("ok")) {
                                                Toast.makeText(context, (String) result.get("msg"), Toast.LENGTH_LONG).show();
                                            } else {
                                                // A successful ignore shows a message box, where a
                                                // successful restore shows only a toast, and then
                                                // reloads the same lists.
                                                CommonHelper.showMessageBox(context, "忽略任务成功，你可以在“我的任务”的菜单分类“已忽略”中找到这个任务，并取消忽略");

                                                TaskFragment.instance.downloadData();

                                                if (MineFragment.instance != null) {
                                                    MineFragment.instance.refreshTasks();
                                                }
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                    }
                                }
                            });
                        }
                    });
                    builder.setNegativeButton("取消",new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.create().show();
                }
            }
        }
    }

    public class OnMoreClickListener implements View.OnClickListener
    {
        private int position;
        public OnMoreClickListener(int pos)
        {
            position=pos;
        }
        public int GetPosition() {
            return position;
        }
        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Rows are recycled through the TaskRestUnit stored in the tag, so a normal row sets again every
     * view state a load-more row or another status changes: visibility, title size, gravity and
     * click, the do-task text, the my-commit view and the ignore button.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        final TaskRestUnit taskRestUnit;
        n_position = position;

        // A new view is inflated only when none is recycled; its child views are looked up once
        // and kept in a TaskRestUnit tag.
        if (convertView == null) {
            taskRestUnit = new TaskRestUnit();
            convertView = layoutInflater.inflate(R.layout.list_task_rest, null);//根据布局文件实例化view

            taskRestUnit.title = (TextView) convertView.findViewById(R.id.list_task_rest_title);

            taskRestUnit.finishDate = (TextView) convertView.findViewById(R.id.list_task_rest_time);
            taskRestUnit.commit_time = (TextView) convertView.findViewById(R.id.list_task_rest_commit_time);
            taskRestUnit.className = (TextView) convertView.findViewById(R.id.list_task_rest_class);
            taskRestUnit.publicDate = (TextView) convertView.findViewById(R.id.list_task_rest_date);
            taskRestUnit.content = (TextView) convertView.findViewById(R.id.list_task_rest_content);
            taskRestUnit.more=(LinearLayout) convertView.findViewById(R.id.list_task_rest_middle);
            taskRestUnit.ignore=(LinearLayout) convertView.findViewById(R.id.list_task_rest_ignore);
            taskRestUnit.doTask=(LinearLayout) convertView.findViewById(R.id.list_task_rest_do);
            taskRestUnit.doTaskText=(TextView)convertView.findViewById(R.id.list_task_rest_do_text);
            taskRestUnit.doViewFile=(LinearLayout) convertView.findViewById(R.id.list_task_rest_view_attachment);
            taskRestUnit.image_task=(ImageView)convertView.findViewById(R.id.list_task_rest_image_task);
            taskRestUnit.myCommit=(LinearLayout) convertView.findViewById(R.id.list_task_rest_view_my_commit);
            taskRestUnit.myCommitText=(TextView)convertView.findViewById(R.id.list_task_rest_view_my_commit_text);
            taskRestUnit.ignoreText=(TextView)convertView.findViewById(R.id.list_task_rest_ignore_text);

            convertView.setTag(taskRestUnit);//绑定ViewHolder对象
        }
        else {

            taskRestUnit = (TaskRestUnit) convertView.getTag();//取出ViewHolder对象
        }

        // Every row must hold isLoadMore as an Integer; 1 marks the load-more row and any other
        // value a task row.
        if(((Integer)data.get(position).get("isLoadMore")).equals(1)){
            taskRestUnit.title.setText("点击加载更多");
            // setTextSize without a unit uses sp; the task branch sets it back to 16.
            taskRestUnit.title.setTextSize(20);
            taskRestUnit.title.setGravity(Gravity.CENTER);
            taskRestUnit.finishDate.setVisibility(View.GONE);
            taskRestUnit.commit_time.setVisibility(View.GONE);
            taskRestUnit.className.setVisibility(View.GONE);
            taskRestUnit.publicDate.setVisibility(View.GONE);
            taskRestUnit.content.setVisibility(View.GONE);

            taskRestUnit.more.setVisibility(View.GONE);
            taskRestUnit.ignore.setVisibility(View.GONE);
            taskRestUnit.doTask.setVisibility(View.GONE);
            taskRestUnit.image_task.setVisibility(View.GONE);

            taskRestUnit.title.setClickable(true);
            // The load-more click is bound to list_task_rest_down, and its listener decides by
            // position in data, not by this flag.
            convertView.findViewById(R.id.list_task_rest_down).setOnClickListener(new OnDoTaskClickListener(position));
            // These two views are shown again in the task branch, so a recycled load-more view
            // does not keep them hidden.
            convertView.findViewById(R.id.list_task_split_title_bottom).setVisibility(View.GONE);
            convertView.findViewById(R.id.list_task_rest_subdown).setVisibility(View.GONE);


        }else{
            taskRestUnit.title.setText((String)data.get(position).get(TASKREST_UNITKEY_TITLE));
            taskRestUnit.title.setTextSize(16);
            taskRestUnit.title.setGravity(Gravity.TOP | Gravity.START);
            taskRestUnit.title.setClickable(false);
            taskRestUnit.finishDate.setVisibility(View.VISIBLE);
            taskRestUnit.commit_time.setVisibility(View.VISIBLE);
            taskRestUnit.className.setVisibility(View.VISIBLE);
            taskRestUnit.publicDate.setVisibility(View.VISIBLE);
            taskRestUnit.content.setVisibility(View.VISIBLE);
            taskRestUnit.more.setVisibility(View.VISIBLE);
            taskRestUnit.image_task.setVisibility(View.VISIBLE);
            // Clearing the listener keeps a view recycled from a load-more row from loading more
            // when its down area is tapped.
            convertView.findViewById(R.id.list_task_rest_down).setOnClickListener(null);
            convertView.findViewById(R.id.list_task_rest_down).setClickable(false);
            convertView.findViewById(R.id.list_task_split_title_bottom).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.list_task_rest_subdown).setVisibility(View.VISIBLE);
            taskRestUnit.finishDate.setText((String)data.get(position).get(TASKREST_UNITKEY_FINISHDATE));
            taskRestUnit.commit_time.setText((String)data.get(position).get(TASKREST_UNITKEY_commit_time));
            // task_files must be a non-null array; an empty one hides the attachment view.
            Object[] task_files=(Object[])data.get(position).get(TASKREST_UNITKEY_task_files);

            if(task_files.length>0)
            {
                taskRestUnit.doViewFile.setVisibility(View.VISIBLE);
            }
            else
            {
                taskRestUnit.doViewFile.setVisibility(View.GONE);
            }
            // Do-task is hidden for courseware and for "finish" or "ignored" statuses; otherwise
            // it shows one label for "commited" and another for every other status.
            if(((String)data.get(position).get(TASKREST_UNITKEY_task_type)).equals("courseware") ||
                    ((String)data.get(position).get(TASKREST_UNITKEY_status_about_user)).equals("finish") ||
                    ((String)data.get(position).get(TASKREST_UNITKEY_status_about_user)).equals("ignored"))
            {
                taskRestUnit.doTask.setVisibility(View.GONE);
            }
            else
            {
                taskRestUnit.doTask.setVisibility(View.VISIBLE);
                if(((String)data.get(position).get(TASKREST_UNITKEY_status_about_user)).equals("commited"))
                    taskRestUnit.doTaskText.setText("重新提交");
                else
                    taskRestUnit.doTaskText.setText("去完成");
            }

            // The ignore button shows only for "not_commited" rows, or for "ignored" rows where
            // the block below shows it again to undo. My-commit is shown for other statuses except
            // courseware.
            if(!((String)data.get(position).get(TASKREST_UNITKEY_status_about_user)).equals("not_commited"))
            {
                taskRestUnit.ignore.setVisibility(View.GONE);
                if(!((String)data.get(position).get(TASKREST_UNITKEY_status_about_user)).equals("ignored") &&
                        !((String)data.get(position).get(TASKREST_UNITKEY_task_type)).equals("courseware"))
                    taskRestUnit.myCommit.setVisibility(View.VISIBLE);
                else
                    taskRestUnit.myCommit.setVisibility(View.GONE);
            }else {
                taskRestUnit.ignoreText.setText("忽略");
                taskRestUnit.ignore.setVisibility(View.VISIBLE);
                taskRestUnit.myCommit.setVisibility(View.GONE);
            }
            // This runs after the block above hid ignore for "ignored" rows, and it shows the
            // button again with its undo label.
            if(((String)data.get(position).get(TASKREST_UNITKEY_status_about_user)).equals("ignored"))
            {
                taskRestUnit.ignore.setVisibility(View.VISIBLE);
                taskRestUnit.ignoreText.setText("取消忽略");
            }


            data.get(position).get(TASKREST_UNITKEY_image_subject_hash);
            // The bitmap comes ready-made in the row; a null value clears the image left by a
            // recycled view.
            taskRestUnit.image_task.setImageBitmap((Bitmap)data.get(position).get(TASKREST_UNITKEY_image_task));

            taskRestUnit.className.setText((String)data.get(position).get(TASKREST_UNITKEY_CLASSNAME));
            taskRestUnit.publicDate.setText((String)data.get(position).get(TASKREST_UNITKEY_PUBLICDATE));
            taskRestUnit.content.setText((String)data.get(position).get(TASKREST_UNITKEY_CONTENT));
            // Listeners are made again on each bind, so each captures the position now shown
            // rather than one from an earlier use of this view.
            taskRestUnit.more.setClickable(true);
            taskRestUnit.more.setOnClickListener(new OnMoreClickListener(position));
            taskRestUnit.ignore.setClickable(true);
            taskRestUnit.ignore.setOnClickListener(new OnIgnoreClickListener(position));
            taskRestUnit.doTask.setClickable(true);
            taskRestUnit.doTask.setOnClickListener(new OnDoTaskClickListener(position));
            // The whole row and its content text both open the task detail; the more, ignore,
            // do-task and my-commit views each take their own listener above and below.
            convertView.setOnClickListener(new OnDoViewClickListener(position));
            convertView.setClickable(true);
            taskRestUnit.content.setOnClickListener(new OnDoViewClickListener(position));
            taskRestUnit.content.setClickable(true);
            taskRestUnit.myCommit.setClickable(true);
            taskRestUnit.myCommit.setOnClickListener(new OnShowMyCommitListener(position));
        }


        return convertView;
    }
    /**
     * Holds the child views looked up once per inflated row, so getView reads them from the tag
     * instead of calling findViewById again.
     */
    public final class TaskRestUnit{

        public TextView title;
        public TextView finishDate;
        public TextView commit_time;
        public TextView className;
        public TextView publicDate;
        public TextView content;
        public LinearLayout more;
        public LinearLayout ignore;
        public LinearLayout doTask;
        public TextView doTaskText;
        public LinearLayout doViewFile;
        public ImageView image_task;
        public LinearLayout myCommit;
        public TextView myCommitText;
        public TextView ignoreText;

    }


}
