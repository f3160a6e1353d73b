/*
 * Shows subject rows from a JSON array of subject objects. getView inflates the layout for a new
 * row and keeps its views in a MineSubjectUnit tag. It then fills title, intro, a keywords line
 * joined from school, college and grade, the student count, teacher, a remote image by image_hash,
 * and a status icon. Each bound row gets a click listener that opens that subject's detail by its
 * subject_id, and errors go to the application's logThrowable.
 */
package com.torbeto.business;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbeto.R;
import com.torbeto.util.APICaller;
import com.torbeto.util.BZBXApplication;
import com.torbeto.util.CommonHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Binds subject rows from a JSON array; a row that fails to bind is logged and returned as far as
 * it was bound.
 */
public class MineSubjectAdapter extends BaseAdapter implements View.OnClickListener{

    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * Held by reference and read by position on each bind; callers that change it must notify the
     * adapter.
     */
    private JSONArray data;
    // unit key
    public static final String MineSubject_UNITKEY_title = "title";
    /**
     * The title and intro constants are used as JSON field names in getView.
     */
    public static final String MineSubject_UNITKEY_intro = "intro";
    public static final String MineSubject_UNITKEY_student_num = "count_students";
    public static final String MineSubject_UNITKEY_task_num = "list_mine_subject_task_num";
    public static final String MineSubject_UNITKEY_do_add = "list_mine_subject_student_do_add";
    public static final String MineSubject_UNITKEY_subject_image = "list_mine_subject_subject_image";
    public static final String MineSubject_UNITKEY_recent_task = "list_mine_subject_recent_task";


    public static final String MineSubject_UNITKEY_IMAGE = "list_mine_subject_IMAGE";

    public MineSubjectAdapter(Context c, JSONArray data) {
        this.context = c;
        this.data = data;
        layoutInflater = LayoutInflater.from(c);
    }


    public int getCount() {
        return data.length();
    }


    /**
     * Returns the raw array element, or null when JSONArray.get throws because the position has no
     * element.
     */
    public Object getItem(int position) {
        Object o = null;
        try {
            o = data.get(position);
        } catch (Throwable t){
        }
        return o;
    }

    public long getItemId(int position) {
        return position;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        final MineSubjectUnit unit;
        try {
            if (convertView == null) {
                unit = new MineSubjectUnit();
                convertView = layoutInflater.inflate(R.layout.list_mine_subject, null);// 加载布局
                unit.title = (TextView) convertView.findViewById(R.id.list_mine_subject_title);
                unit.intro = (TextView) convertView.findViewById(R.id.list_mine_subject_intro);
                unit.keywords = (TextView) convertView.findViewById(R.id.list_mine_subject_keywords);
                unit.student_num = (TextView) convertView.findViewById(R.id.list_mine_subject_student_num);
                unit.task_num = (TextView) convertView.findViewById(R.id.list_mine_subject_task_num);
                unit.do_add = (TextView) convertView.findViewById(R.id.list_mine_subject_do_del);
                unit.teacher = (TextView) convertView.findViewById(R.id.list_mine_subject_teacher);
                unit.status = (ImageView) convertView.findViewById(R.id.list_mime_subject_image_isopen);
                unit.count_students = (TextView) convertView.findViewById(R.id.list_mime_subject_count_students);

                convertView.setTag(unit);
            } else {
                unit = (MineSubjectUnit) convertView.getTag();
            }
        } catch (Throwable t) {
            // If the row can't be inflated or its holder read, the error is logged and null is
            // returned; a failure while logging is ignored.
            try {
                ((BZBXApplication)context.getApplicationContext()).logThrowable("MineSUbjectAdapter.getView",t);
            } catch (Throwable e) {
            }
            return null;
        }
        try {
            // getString and getInt throw when a key is missing, which stops binding at that field.
            JSONObject current = data.getJSONObject(position);
            unit.title.setText(current.getString(MineSubject_UNITKEY_title));
            unit.intro.setText(current.getString(MineSubject_UNITKEY_intro));
            // The parts are joined with no separator: school "X", a null college and grade "3"
            // give "X3".
            String keywords = "";
            // Both checks are kept since a field can hold JSON null or the text "null"; a missing
            // field counts as null.
            if (!current.isNull("school") && !current.getString("school").equals("null")){
                keywords += current.getString("school");
            }
            if (!current.isNull("college") && !current.getString("college").equals("null")){
                keywords += current.getString("college");
            }
            if (!current.isNull("grade") && !current.getString("grade").equals("null")) {
                keywords += current.getString("grade");
            }
            unit.keywords.setText(keywords);
            // count_students is shown twice: as "12 人在学" here and as the bare "12" below, read
            // with getString.
            unit.student_num.setText(Integer.toString(current.getInt("count_students")) + " 人在学");


            unit.teacher.setText(current.getString("teacher"));
            String imagehash = current.getString("image_hash");
            if(imagehash != null) {
                // The image view is looked up by id on each bind, not kept in the holder;
                // APICaller fills it from the /binary/ path built from the hash.
                ImageView image_view = (ImageView)convertView.findViewById(R.id.mime_subject_image);
                APICaller.getImageToView("/binary/"+imagehash,image_view,false);
            }
            String status = current.getString("status");
            // Only "close" and "prepare" set an icon; other statuses clear the icon a recycled row
            // may show.
            if(status.equals("close")){
                unit.status.setImageDrawable(context.getResources().getDrawable(R.drawable.subject_closed));
            } else if (status.equals("prepare")){
                unit.status.setImageDrawable(context.getResources().getDrawable(R.drawable.subject_prepare));
            } else {
                unit.status.setImageDrawable(null);
            }
            unit.count_students.setText(current.getString("count_students"));

            // A new listener is set on each bind, replacing the one a recycled row had, so a click
            // opens the subject now shown.
            convertView.setOnClickListener(new ViewClickListener(position, current.getString("subject_id")));
        } catch(Throwable t){
            try {
                ((BZBXApplication)context.getApplicationContext()).logThrowable("MineSUbjectAdapter.getView",t);
            } catch (Throwable e) {
            }
            return convertView;
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        CommonHelper.openHotSubjects(v.getContext());
    }

    /**
     * Opens the detail screen for the subject id captured at bind time.
     */
    private class ViewClickListener implements View.OnClickListener {

        private int position;
        private String id;

        public ViewClickListener(int pos, String id) {
            super();
            this.position = pos;
            this.id = id;
        }

        @Override
        public void onClick(View v) {
            CommonHelper.showSubjectDetail(v.getContext(),id);
        }
    }

    /**
     * Holder for a row's views, found once when the row is inflated.
     */
    public final class MineSubjectUnit {
        public TextView title;
        public TextView intro;
        public TextView student_num;
        public TextView task_num;
        public TextView do_add;
        public TextView recent_task_name;
        public TextView teacher;
        public TextView keywords;
        public ImageView status;
        public TextView count_students;
    }
}
