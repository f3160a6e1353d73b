/*
 * Shows the detail of one commit: its title, time, rich-text body, attachments, extra images,
 * author, score, likes and comments, plus a preview of related commits for the same task.
 * onCreateView reads the id to load from the arguments, restores saved ids, and bumps a persisted
 * read counter that can trigger a rating prompt. Every onResume runs refreshData, which fetches
 * the detail through APICaller.getCommitDetail, fills the views and then chains
 * loadRelativeCommitsImages into loadPicturesPreview. The fields commit_id, task_id, data and
 * i_liked are shared between the network callbacks and onClick, and the like and share actions do
 * nothing until data has been set by a successful load.
 */
package com.torbeto.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbeto.R;
import com.torbeto.business.AttachmentsViewAdapter;
import com.torbeto.business.CardListLoadCallback;
import com.torbeto.business.DefaultCardListLoader;
import com.torbeto.business.RichTextHelper;
import com.torbeto.controls.FitYCropXImageView;
import com.torbeto.util.APICaller;
import com.torbeto.util.CommonHelper;
import com.torbeto.util.StringCache;
import com.koushikdutta.async.future.FutureCallback;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommitContentFragment extends Fragment implements View.OnClickListener {
    /**
     * Stays null until the first successful response; after that refreshData asks for the detail
     * by this commit id instead of by the argument id.
     */
    private String commit_id=null;
    /**
     * Holds the id from the arguments (a task id or a commit id) until a response replaces it with
     * the commit's task id.
     */
    private String task_id;
    /**
     * Tells whether the argument id is a task id; it is only passed to the request while commit_id
     * is still null.
     */
    private boolean isTaskId=false;
    /**
     * Last successful "ret" object; null before the first load, which makes the like and share
     * clicks no-ops.
     */
    private JSONObject data;
    private boolean loaded=false;
    private boolean i_liked = false;
    /**
     * Cleared after the first successful load so only that load scrolls to the top; later
     * refreshes keep the scroll position.
     */
    private boolean firstLoad = true;

    private View rootView;
    /**
     * Set in onCreateView and onResume to the latest fragment, and cleared in onDestroy only when
     * it still points at the fragment being destroyed.
     */
    public static CommitContentFragment instance;

    public CommitContentFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView=inflater.inflate(R.layout.fragment_commit_content, container, false);
        // A "task_id" argument wins; otherwise the "commit_id" argument is stored in task_id as
        // well, e.g. arguments {commit_id:"42"} give task_id "42" and isTaskId false.
        task_id=getArguments().containsKey("task_id")?getArguments().getString("task_id"):getArguments().getString("commit_id");
        isTaskId=getArguments().containsKey("task_id");
        // Saved state overrides the arguments, so a recreated fragment keeps the ids and like flag
        // learned from the server.
        if (savedInstanceState!=null){
            isTaskId=savedInstanceState.getBoolean("isTaskId");
            i_liked=savedInstanceState.getBoolean("i_liked");
            task_id=savedInstanceState.getString("task_id");
            commit_id=savedInstanceState.getString("commit_id");
        }
        instance=this;
        MiStatInterface.recordCountEvent("ShowCommitContent", task_id);
        MiStatInterface.recordCountEvent("ShowCommitContent", "commit");

        if (!loaded){
            loaded=true;
            // The counter is stored as a string and a missing value counts as 0; e.g. a stored "9"
            // becomes 10 and shows the rank prompt, which happens again only at 300.
            String ret = StringCache.Get(getContext(), "count_read_commits");
            if (ret==null)
            {
                ret="0";
            }
            int count = Integer.parseInt(ret);
            count++;
            StringCache.Set(getContext(),"count_read_commits",Integer.toString(count));
            if ((count ==10) || (count ==300)){
                CommonHelper.showRank(getActivity());
            }
        }

        // Content stays hidden until refreshData gets a successful response and makes it visible.
        rootView.findViewById(R.id.commit_content_scrollbar).setVisibility(View.INVISIBLE);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isTaskId",isTaskId);
        outState.putString("commit_id",commit_id);
        outState.putString("task_id",task_id);
        outState.putBoolean("i_liked",i_liked);
    }

    @Override
    public void onResume() {
        super.onResume();
        instance=this;
        // Reloads on every resume, so likes, comment counts and like status are fetched again each
        // time the fragment comes back to the foreground.
        refreshData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance==this) instance=null;
    }

    public void refreshData(){
        // The spinner is hidden only on the success path; on failure the activity is finished
        // instead.
        rootView.findViewById(R.id.commit_loading_progressbar).setVisibility(View.VISIBLE);
        try {
            final TextView titleTV = (TextView) rootView.findViewById(R.id.textview_commit_content_title);
            final TextView commitTimeTV = (TextView) rootView.findViewById(R.id.textview_commit_context_date);
            final LinearLayout contentLayout = (LinearLayout) rootView.findViewById(R.id.textview_commit_content_content);
            final TextView likeCountTV = (TextView) rootView.findViewById(R.id.textview_commit_content_user_count_like);
            final LinearLayout contentContainer=(LinearLayout) rootView.findViewById(R.id.liner_commit_content_root);
            final LinearLayout likeContainer = (LinearLayout) rootView.findViewById(R.id.liner_commit_content_like_container);
            final LinearLayout commentContainer = (LinearLayout) rootView.findViewById(R.id.liner_commit_content_comment_container);
            final TextView authorTV=(TextView) rootView.findViewById(R.id.textview_commit_content_user_nickname);
            final ImageView imageAuthor=(ImageView) rootView.findViewById(R.id.image_commit_content_head);
            final TextView commentCountTV = (TextView) rootView.findViewById(R.id.textview_commit_content_comment_count);
            final LinearLayout shareContainer= (LinearLayout) rootView.findViewById(R.id.liner_commit_content_share_container);
            final RecyclerView attachmentView=(RecyclerView) rootView.findViewById(R.id.recyclerView_commit_content_attachments);

            likeContainer.setOnClickListener(this);
            shareContainer.setOnClickListener(this);
            commentContainer.setOnClickListener(this);

            // Once commit_id is known the detail is requested by it with the task flag false;
            // before that the argument id is sent with isTaskId.
            APICaller.getCommitDetail(getActivity(), commit_id != null ? commit_id : task_id, commit_id != null ? false : isTaskId, new FutureCallback<JSONObject>() {
                @Override
                public void onCompleted(Exception e, final JSONObject jsonObject) {
                    try {
                        // Success needs no exception, a non-null body and errtype "ok"; anything
                        // else goes to the else branch, which shows a toast and finishes the
                        // activity.
                        if(e==null && jsonObject !=null && jsonObject.getString("errtype").equals("ok")) {
                            final JSONObject ret = jsonObject.getJSONObject("ret");
                            data=ret;
                            // Ids from the response replace the argument ids; the like, share and
                            // comment actions and the next refresh use these values.
                            commit_id=ret.getString("commit_id");
                            task_id=ret.getString("task_id");
                            titleTV.setText(ret.getString("task_title"));
                            // The click reads the task_id field when it fires, so it opens the
                            // task from the latest response.
                            titleTV.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    CommonHelper.showTaskDetail(getContext(),task_id);
                                }
                            });
                            commitTimeTV.setText("发布时间: " + APICaller.timeToHuman(ret.getString("commit_time"))+" | "+ret.getString("subject_title"));
                            RichTextHelper.fromRich(ret.getString("comment_rich"), contentLayout);
                            likeCountTV.setText(ret.getString("likes"));
                            commentCountTV.setText(ret.getString("comments"));

                            // Attachment entries are copied into a string list for the adapter,
                            // which is replaced on each refresh.
                            List<String> list=new ArrayList<String>();
                            JSONArray array=ret.getJSONArray("attachments");
                            for (int i=0;i<array.length();i++){
                                list.add(array.getString(i));
                            }
                            attachmentView.setAdapter(new AttachmentsViewAdapter(attachmentView,getActivity(),list));
                            final JSONArray files=ret.getJSONArray("files");
                            setLikeStatus(ret.getBoolean("i_liked"));
                            authorTV.setText(ret.getString("author"));
                            // With org.json a JSON null comes back from getString as the text
                            // "null", so that text means there is no author image.
                            if (ret.getString("author_image") != null && !ret.getString("author_image").equals("null")) {
                                APICaller.getImageToView("/binary/" + ret.getString("author_image"), imageAuthor, false);
                            }

                            // The score block is shown only when point is not "null"; the remark
                            // text is set only when it is neither "null" nor empty.
                            if(!ret.getString("point").equals("null")) {
                                rootView.findViewById(R.id.commit_remark_container).setVisibility(View.VISIBLE);
                                TextView commitPoint = (TextView) rootView.findViewById(R.id.commit_point);
                                commitPoint.setText(ret.getString("point") + "分");
                                if(!ret.getString("remark").equals("null") && !ret.getString("remark").equals(""))
                                {
                                    TextView commitRemark = (TextView) rootView.findViewById(R.id.commit_remark);
                                    commitRemark.setText(ret.getString("remark"));
                                }
                            }

                            // Each files entry is split on '|' into an id and a MIME type; e.g.
                            // "abc|image/png" becomes a full-width image view unless "abc" is
                            // already embedded in the rich content. Views get ids 100000 + i.
                            final List<ImageView> imgViews=new ArrayList<ImageView>();
                            List<String> imgIdsInContent=RichTextHelper.getImgIDsfromRich(ret.getString("comment_rich"));
                            for (int i=0;i<files.length();i++){
                                String file=files.getString(i);
                                String[] splited=file.split("\\|");
                                if (!imgIdsInContent.contains(splited[0]) && splited[1].startsWith("image/")) {
                                    ImageView img = new FitYCropXImageView(getActivity());
                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    img.setPadding(0, 10, 0, 10);
                                    img.setId(100000 + i);
                                    img.setLayoutParams(lp);
                                    imgViews.add(img);
                                    APICaller.getImageToView("/binary/" + splited[0], img, true);
                                }
                            }

                            // Posted to the container's queue; earlier FitYCropXImageView children
                            // are removed back to front, so indexes stay valid, before the new
                            // ones are added, which keeps repeated refreshes from stacking
                            // duplicate images.
                            contentContainer.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i=contentContainer.getChildCount()-1;i>=0;i--){
                                        if (contentContainer.getChildAt(i) instanceof FitYCropXImageView) contentContainer.removeViewAt(i);
                                    }
                                    for (int i=0;i<imgViews.size();i++){
                                        contentContainer.addView(imgViews.get(i));
                                    }
                                }
                            });
                            // Uses the task id from this response to load the related-commits
                            // section.
                            loadRelativeCommitsImages(task_id);
                            rootView.findViewById(R.id.commit_content_scrollbar).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.commit_loading_progressbar).setVisibility(View.INVISIBLE);

                            if (firstLoad){
                                ((ScrollView)rootView.findViewById(R.id.commit_content_scrollbar)).fullScroll(ScrollView.FOCUS_UP);
                                firstLoad=false;
                            }
                        }
                        else{
                            // The server's msg is shown when there is a body; with no body a
                            // network-failure message is shown. Either way the hosting activity
                            // closes.
                            if (jsonObject!=null) {
                                Toast.makeText(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                            }
                            else{
                                Toast.makeText(getActivity(), "获取数据失败，请检查网络连接", Toast.LENGTH_LONG).show();
                            }
                            getActivity().finish();
                        }
                    }catch (Throwable e1){

                    }
                }
            });
        }
        catch (Throwable e){

        }
    }

    /**
     * Fetches the task with a signed GET; when count_commits is not "0" it shows the related
     * container with the count in its label, makes the container open the commit list for the
     * task, and loads the image preview.
     */
    private void loadRelativeCommitsImages(String task_id){
        APICaller.getWithSign(getActivity(), "/task/" + task_id, new FutureCallback<JSONObject>() {
            @Override
            public void onCompleted(Exception e, final JSONObject jsonObject) {
                try{
                    if (e==null && jsonObject!=null && jsonObject.getString("errtype").equals("ok")) {
                        final JSONObject ret=jsonObject.getJSONObject("ret");
                        TextView tv=(TextView)rootView.findViewById(R.id.fragment_task_detail_show_commits_textview);
                        final String count_relative=ret.getString("count_commits");
                        // The count is compared as a string, so only the exact text "0" hides the
                        // section.
                        if (!count_relative.equals("0")) {
                            rootView.findViewById(R.id.fragment_commit_content_relative_container).setVisibility(View.VISIBLE);
                            tv.setText("相关作品 (" + count_relative + ")");
                            rootView.findViewById(R.id.profile_nickname_container).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    CommonHelper.showCommitsForTask(getContext(),task_id);
                                }
                            });
                            loadPicturesPreview(task_id);
                        }
                    }
                }catch (Throwable e1){

                }
            }
        });
    }

    /**
     * Loads one page of the task's public commits (arguments -1, 0 and 20), collects the image ids
     * of every item of type "c", and fills preview thumbnails from them in random order.
     */
    private void loadPicturesPreview(String task_id){
        String url="/list/public/task/" + task_id + "/commits";
        DefaultCardListLoader loader=new DefaultCardListLoader(getContext(),url);
        loader.GetListItem(-1, 0, 20, new CardListLoadCallback() {
            @Override
            public void onCardListLoadFinish(String exception, JSONArray items, double nextMaxTime) {
                if (exception==null && items!=null){
                    List<String> imgs=new ArrayList<String>();
                    for (int i=0;i<items.length();i++){
                        try {
                            JSONObject item = items.getJSONObject(i);
                            // Only items of type "c" with an "images" array contribute; a failing
                            // item is skipped so the rest are still read.
                            if (item.getString("type").equals("c")) {
                                item = item.getJSONObject("data");
                                if (item.has("images")) {
                                    for (int j = 0; j < item.getJSONArray("images").length(); j++) {
                                        imgs.add(item.getJSONArray("images").getString(j));
                                    }
                                }
                            }
                        }catch (Throwable e){

                        }
                    }
                    if (imgs.size()>0) {
                        // Shuffling makes each load preview a random subset; at most four are
                        // used, e.g. 6 images fill four children, while 2 fill only the first two
                        // and leave the others as they were.
                        Collections.shuffle(imgs);
                        LinearLayout parent = (LinearLayout) rootView.findViewById(R.id.fragment_card_list_imgpreview_container);
                        for (int i = 0; i < Math.min(imgs.size(), 4); i++) {
                            APICaller.getImageToView("/binary/" + imgs.get(i) + "/thumbnail", (ImageView) parent.getChildAt(i), false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Picks the filled or outline like icon and records the state in i_liked, which the like click
     * toggles.
     */
    private void setLikeStatus(boolean liked){
        ImageView likeImg=(ImageView) rootView.findViewById(R.id.image_commit_content_like);
        likeImg.setImageResource(liked?R.drawable.like:R.drawable.like_f);
        i_liked=liked;
    }

    @Override
    public void onClick(View view) {
        // Sends the opposite of the current state; on success it flips the local state and shows
        // the count the server returned.
        if (view.getId()==R.id.liner_commit_content_like_container){
            if (data!=null) {
                CommonHelper.like(getActivity(), commit_id, "commit", !i_liked, new FutureCallback<Integer>() {
                    @Override
                    public void onCompleted(Exception e, Integer integer) {
                        if (e==null && integer!=null){
                            //Success.
                            setLikeStatus(!i_liked);
                            TextView likeCountTV=(TextView) rootView.findViewById(R.id.textview_commit_content_user_count_like);
                            likeCountTV.setText(integer.toString());
                        }
                    }
                });
            }
        }
        else if(view.getId()==R.id.liner_commit_content_share_container){
            try {
                if (data!=null) {
                    // The first image embedded in the rich content becomes the share picture as an
                    // absolute URL; with none, null is passed.
                    List<String> imgIdsInContent=RichTextHelper.getImgIDsfromRich(data.getString("comment_rich"));
                    String imgUrl=null;
                    if (imgIdsInContent.size()>0){
                        imgUrl=APICaller.getAbsoluteURL("/binary/"+imgIdsInContent.get(0));
                    }
                    CommonHelper.shareCommit(getActivity(), commit_id, data.getString("task_title"),data.getString("comment"),imgUrl);
                }
            }
            catch (Throwable e)
            {

            }
        }
        else if(view.getId()==R.id.liner_commit_content_comment_container){
            CommonHelper.showCommentsActivity(getContext(),commit_id,"commit");
        }
    }
}
