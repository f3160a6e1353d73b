/*
 * Feeds a list widget with finished-task rows built from a list of maps. Callers fill each map
 * under the public key constants. getView inflates the row layout only for a new view, keeps its
 * child views in a MineFinishTaskUnit stored as the view's tag, and copies every map value into
 * the matching view on each call. Text values are cast to String and images to Bitmap, so a value
 * of another type throws a ClassCastException.
 */
package com.torbeto.business;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbeto.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MineFinishTaskAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * The list is held by reference, so callers that change it must notify the adapter themselves.
     */
    private ArrayList<HashMap<String, Object>> data;
    // unit key
    public static final String MineFinishTask_UNITKEY_task_title = "list_mine_finish_task_task_title";
    /**
     * Each key names one map entry read in getView; the view it fills is fixed there by resource
     * id, not by this string.
     */
    public static final String MineFinishTask_UNITKEY_user_img = "list_mine_finish_task_user_img";
    public static final String MineFinishTask_UNITKEY_task_image = "list_mine_finish_task_task_image";
    public static final String MineFinishTask_UNITKEY_username = "list_mine_finish_task_username";
    public static final String MineFinishTask_UNITKEY_score = "list_task_finish_task_score";
    public static final String MineFinishTask_UNITKEY_correct_date = "list_mine_finish_task_correct_date";
    public static final String MineFinishTask_UNITKEY_commit_date = "list_mine_finish_task_commit_date";
    public static final String MineFinishTask_UNITKEY_task_desc = "list_mine_finish_task_task_desc";
    public static final String MineFinishTask_UNITKEY_task_intro = "list_mine_finish_task_intro";
    public static final String MineFinishTask_UNITKEY_remark = "list_mine_finish_remark";
    public static final String UNITKEY_ic_launcher = "UNITKEY_ic_launcher";

    public MineFinishTaskAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
        this.context = context;
        this.data = data;
        layoutInflater = LayoutInflater.from(context);
    }


    public int getCount() {
        return data.size();
    }


    /**
     * Returns the row's map itself, not a copy.
     */
    public Object getItem(int position) {
        return data.get(position);
    }

    /**
     * The position doubles as the id, so ids don't stay with a row when the list changes.
     */
    public long getItemId(int position) {
        return position;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        final MineFinishTaskUnit unit;
        // Only a new row is inflated and searched by id; a recycled row reuses the views in its
        // tag, which is why every field is set again below.
        if (convertView == null) {
            unit = new MineFinishTaskUnit();
            convertView = layoutInflater.inflate(R.layout.list_mine_finish_task, null);// 加载布局
            unit.username = (TextView) convertView.findViewById(R.id.list_mine_finish_task_username);
            unit.user_img = (ImageView) convertView.findViewById(R.id.list_mine_finish_task_user_img);
            unit.score = (TextView) convertView.findViewById(R.id.list_mine_finish_task_score);
            unit.commit_date = (TextView) convertView.findViewById(R.id.list_mine_finish_task_commit_date);
            unit.correct_date = (TextView) convertView.findViewById(R.id.list_mine_finish_task_correct_date);
            unit.task_desc = (TextView) convertView.findViewById(R.id.list_mine_finish_task_finish_task_desc);
            unit.task_image = (ImageView) convertView.findViewById(R.id.list_mine_finish_task_task_image);
            unit.task_title = (TextView) convertView.findViewById(R.id.list_mine_finish_task_task_title);
            unit.task_intro = (TextView) convertView.findViewById(R.id.list_mine_finish_task_task_intro);
            unit.remark = (TextView) convertView.findViewById(R.id.list_mine_finish_task_remark);
            convertView.setTag(unit);
        } else {
            unit = (MineFinishTaskUnit) convertView.getTag();
        }
        // Every field is set on each bind, so a recycled row keeps none of another row's content.
        unit.task_title.setText((String) data.get(position).get(MineFinishTask_UNITKEY_task_title));
        Bitmap bm = (Bitmap) data.get(position).get(MineFinishTask_UNITKEY_user_img);
        // A missing user image clears the one a recycled row showed.
        if (bm != null)
            unit.user_img.setImageBitmap(bm);
        else
            unit.user_img.setImageBitmap(null);

        bm = (Bitmap) data.get(position).get(MineFinishTask_UNITKEY_task_image);
        // Without a task image the view is cleared and set to GONE so its space collapses; with
        // one it is made visible again, which a recycled row that hid it needs.
        if (bm != null) {
            unit.task_image.setImageBitmap(bm);
            unit.task_image.setVisibility(View.VISIBLE);
        } else {
            unit.task_image.setImageBitmap(null);
            unit.task_image.setVisibility(View.GONE);
        }

        unit.username.setText((String) data.get(position).get(MineFinishTask_UNITKEY_username));
        unit.score.setText((String) data.get(position).get(MineFinishTask_UNITKEY_score));
        unit.correct_date.setText((String) data.get(position).get(MineFinishTask_UNITKEY_correct_date));
        unit.commit_date.setText((String) data.get(position).get(MineFinishTask_UNITKEY_commit_date));
        unit.task_desc.setText((String) data.get(position).get(MineFinishTask_UNITKEY_task_desc));
        unit.task_intro.setText((String) data.get(position).get(MineFinishTask_UNITKEY_task_intro));
        unit.remark.setText((String) data.get(position).get(MineFinishTask_UNITKEY_remark));

        return convertView;
    }

    /**
     * Holder for one row's views, filled once when the row is inflated and kept in the row's tag.
     */
    public final class MineFinishTaskUnit {
        public TextView task_title;
        public ImageView user_img;
        public ImageView task_image;
        public TextView username;
        public TextView score;
        public TextView correct_date;
        public TextView commit_date;
        public TextView task_desc;
        public TextView task_intro;
        public TextView remark;
    }
}
