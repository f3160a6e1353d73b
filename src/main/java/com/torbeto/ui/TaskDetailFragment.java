/*
 * Shows one task's detail screen and fills it from two requests. A signed GET for the "task_id"
 * argument fills the title, subject, creator and time line, intro, commit count and attachment
 * list from the response's "ret" object. After those fields are set, it loads a page of the task's
 * public commits and shows up to four randomly chosen commit images as thumbnails. The nickname
 * container and the subject text open other screens through CommonHelper, using the task id or the
 * returned "subject_id". A failed or non-"ok" response finishes the hosting activity.
 */
package com.torbeto.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbeto.R;
import com.torbeto.business.AttachmentsViewAdapter;
import com.torbeto.business.CardListHelper;
import com.torbeto.business.CardListLoadCallback;
import com.torbeto.business.DefaultCardListLoader;
import com.torbeto.util.APICaller;
import com.torbeto.util.CommonHelper;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskDetailFragment extends Fragment {

    private View rootView;
    private CardListHelper listHelper;
    private TextView titleView;


    @Override @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // The inflater is taken from container's context, so container must be non-null here;
        // attachToRoot is false because the fragment manager adds the returned view itself.
        rootView = LayoutInflater.from(container.getContext()).inflate(
                R.layout.fragment_task_detail, container, false);
        titleView = (TextView)rootView.findViewById(R.id.fragment_card_list_title);
        // rootView and titleView must be set before this call, because the request callback writes
        // into both when it completes.
        load();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Starts the detail request and wires the nickname container; the click reads "task_id" from
     * the arguments when it happens, not when it is wired.
     */
    public void load(){
        loadTaskInfo();
        rootView.findViewById(R.id.profile_nickname_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonHelper.showCommitsForTask(getContext(),getArguments().getString("task_id"));
            }
        });
    }

    /**
     * Success needs no exception, a non-null response and errtype "ok"; any other outcome takes
     * the else branch and finishes the activity. A missing key inside "ret" throws into the outer
     * catch, so fields already set stay filled and the rest stay as laid out.
     */
    private void loadTaskInfo(){
        APICaller.getWithSign(getActivity(),
                "/task/"+getArguments().getString("task_id"),
                new FutureCallback<JSONObject>() {
                    @Override
                    public void onCompleted(Exception e, final JSONObject jsonObject) {
                        try {
                            if(e==null && jsonObject!=null && jsonObject.getString("errtype").equals("ok")){
                                // Kept final so the subtitle click listener can read "subject_id"
                                // from it later.
                                final JSONObject ret = jsonObject.getJSONObject("ret");
                                titleView.setText(ret.getString("title"));
                                ((TextView)rootView.findViewById(R.id.fragment_card_list_subtitle)).setText(
                                        ret.getString("subject")
                                );
                                ((TextView)rootView.findViewById(R.id.fragment_card_list_subtitle)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // Read at click time; if "subject_id" is missing, the
                                            // catch swallows the error and the click does nothing.
                                            CommonHelper.showSubjectDetail(getContext(), ret.getString("subject_id"));
                                        } catch (Throwable e1) {

                                        }
                                    }
                                });
                                ((TextView)rootView.findViewById(R.id.fragment_card_list_tip)).setText(
                                        ret.getString("creator")+" 发布于 "+CommonHelper.getHumanTime(ret.getString("publish_time"))+"\n"+
                                        "截止："+CommonHelper.getHumanTime(ret.getString("deadline"))
                                );

                                ((TextView)rootView.findViewById(R.id.fragment_card_list_desc)).setText(
                                        ret.getString("intro")
                                );
                                TextView tv = (TextView)rootView.findViewById(R.id.fragment_task_detail_show_commits_textview);
                                // The count is shown exactly as the server sends it; for example,
                                // "12" gives "相关作品 (12)".
                                tv.setText("相关作品 ("+ret.getString("count_commits")+")");

                                //附件列表
                                int countAttachments = ret.getJSONArray("task_files_info_splited").length();
                                // With zero attachments the list keeps whatever visibility the
                                // layout gave it; only a non-empty array makes it visible and
                                // gives it an adapter.
                                if (countAttachments > 0) {
                                    List<String> list = new ArrayList<>();
                                    JSONArray array = ret.getJSONArray("task_files_info_splited");
                                    // Copies each array entry as a string, in server order, into
                                    // the list the adapter gets.
                                    for(int i=0;i<countAttachments;i++)
                                        list.add(array.getString(i));
                                    RecyclerView mAttachmentView = (RecyclerView)rootView.findViewById(R.id.fragment_card_list_attachments_list);
                                    mAttachmentView.setVisibility(View.VISIBLE);
                                    mAttachmentView.setAdapter(new AttachmentsViewAdapter(mAttachmentView, getContext(), list));
                                }

                                //相关评论图片预览
                                loadPicturesPreview();

                            }else{
                                // Any result that is not a clean "ok" closes the whole detail
                                // screen rather than showing partial data.
                                getActivity().finish();
                            }
                        } catch (Throwable e1) {
                        }
                    }
                });

    }


    /**
     * Asks DefaultCardListLoader for the commit list of this task at the public URL and returns at
     * once; images are filled in from the loader's callback.
     */
    private void loadPicturesPreview(){

        String url = "/list/public/task/"+getArguments().getString("task_id")+"/commits";
        DefaultCardListLoader loader = new DefaultCardListLoader(getContext(), url);
        loader.GetListItem(-1,0, 20, new CardListLoadCallback() {
            @Override
            public void onCardListLoadFinish(String exception, JSONArray rets, double nextmaxtime) {
                // An error string or a null array leaves the preview slots untouched.
                if(exception!=null)return;
                if(rets==null)return;
                List<String> imgs = new ArrayList<>();
                for(int i=0;i<rets.length();i++) {
                    try {
                        JSONObject item = rets.getJSONObject(i);
                        // Only items of type "c" give images, taken from their "data.images"
                        // array. A malformed item is skipped by the per-item catch, so one bad
                        // item does not drop the rest.
                        if (item.getString("type").equals("c")) {
                            item = item.getJSONObject("data");
                            if(item.has("images")){
                                for(int j=0;j<item.getJSONArray("images").length();j++)
                                    imgs.add(item.getJSONArray("images").getString(j));
                            }
                        }
                    } catch (Throwable e) {
                    }
                }
                // Shuffling means each load may show a different set. For example, 7 images fill 4
                // thumbnails, while 2 images fill only the first two child views.
                if(imgs.size()>0) {
                    // 随机打乱图片顺序
                    Collections.shuffle(imgs);
                    // The i-th chosen image goes into the i-th child of this container, so the
                    // container needs at least min(images, 4) ImageView children.
                    LinearLayout parent = (LinearLayout)rootView.findViewById(R.id.fragment_card_list_imgpreview_container);
                    for(int i = 0; i< Math.min(imgs.size(),4); i++){
                        // Each thumbnail is fetched from "/binary/<image entry>/thumbnail" into
                        // its slot.
                        APICaller.getImageToView(
                                "/binary/"+imgs.get(i)+"/thumbnail",
                                (ImageView) parent.getChildAt(i),false
                        );
                    }
                }
            }
        });
    }
}
