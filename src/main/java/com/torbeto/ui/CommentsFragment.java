/*
 * Shows the comment list for one object identified by a type and an id, and lets the user post a
 * new comment or a reply. refreshComments loads the list from the server, or reuses the cached
 * response, and hands it to processData. processData links replies to their targets through
 * initResponse, then binds an adapter whose rows open a reply, copy or delete menu. The reply
 * target and the cached response are saved with the instance state, so a recreated fragment
 * restores them without downloading again. Posting, or deleting a comment, ends with a forced
 * refresh.
 */
package com.torbeto.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbeto.R;
import com.torbeto.business.models.APIResponse;
import com.torbeto.business.models.CommentsListResponse;
import com.torbeto.util.APICaller;
import com.torbeto.util.CommonHelper;
import com.koushikdutta.async.future.FutureCallback;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * 评论列表及发表评论
 */
public class CommentsFragment extends Fragment implements View.OnClickListener {

    /**
     * Inflated layout, looked up again by refreshComments, processData and setReply, so it must be
     * set in onCreateView before any of them run.
     */
    private View rootView;

    /**
     * Id of the comment being answered; null means the next post is a new top-level comment, not a
     * reply.
     */
    private String reply_to_comment_id = null;
    private String reply_nickname = null;

    private EditText commentsContentEdit;

    /**
     * Last list loaded from the server; null until the first download finishes, and onClick
     * refuses to post while it is null.
     */
    private CommentsListResponse response;

    /**
     * Builds the fragment with its arguments; both obj_id and commit_id hold objid, and later code
     * reads commit_id.
     */
    public static CommentsFragment newInstance(String objtype, String objid){
        CommentsFragment f = new CommentsFragment();
        Bundle args = new Bundle();
        args.putString("obj_type", objtype);
        args.putString("obj_id", objid);

        //commit_id is same as obj_id
        args.putString("commit_id", objid);

        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_comments, container, false);

        this.rootView  = rootView;

        rootView.findViewById(R.id.comments_do_comment_container).setOnClickListener(this);
        commentsContentEdit = (EditText) rootView.findViewById(R.id.comments_content);

        // A null reply id is still saved under its key, so containsKey is true and setReply(null,
        // null) simply resets the reply bar.
        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey("reply_to_comment_id")) {

                reply_to_comment_id = savedInstanceState.getString("reply_to_comment_id");
                reply_nickname = savedInstanceState.getString("reply_nickname");
                setReply(reply_to_comment_id, reply_nickname);
            }

            if (savedInstanceState.containsKey("response"))
            {
                response = APICaller.deserialize(
                        getContext(),
                        savedInstanceState.getString("response"),
                        CommentsListResponse.class);
            }
        }

        // Passing false reuses a response restored above, so a rotation does not start a new
        // download.
        refreshComments(false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows the wait indicator and downloads only when forced or when nothing is cached; either
     * path ends in processData, which hides the indicator again.
     */
    public void refreshComments(boolean forceDownload) {

        rootView.findViewById(R.id.comments_wait).setVisibility(View.VISIBLE);

        if (forceDownload || response == null) {

            // With obj_type "x" and commit_id "7" this gives "/x/7/comment/list".
            String url = "/"+getArguments().getString("obj_type") + "/" + getArguments().getString("commit_id") + "/comment/list";
            APICaller.postToAPI(
                    getContext(),
                    url,
                    "{}", CommentsListResponse.class, new APICaller.OnAPIResultCallback<CommentsListResponse>() {
                        @Override
                        public void onSuccess(Context context, CommentsListResponse response) {
                            processData(response);
                        }

                        @Override
                        public void onFailure(Context context, Throwable e, CommentsListResponse response) {
                            // The indicator is hidden here because processData, which normally
                            // hides it, is not reached on failure.
                            rootView.findViewById(R.id.comments_wait).setVisibility(View.GONE);
                            super.onFailure(context, e, response);
                        }
                    });
        } else {
            processData(response);
        }
    }

    /**
     * Caches the response, resolves reply references, pushes the new count to other adapters, sets
     * the title and binds a fresh adapter; the finally block hides the wait indicator even if a
     * step throws.
     */
    private void processData(final CommentsListResponse response) {

        try {
            this.response = response;
            initResponse(response);

            // Other lists showing this object get the new count, e.g. a list of 5 entries sets
            // their comment count to 5.
            CommonHelper.UpdateCommentsCountOfAllAdapters(
                    getArguments().getString("commit_id"),
                    getArguments().getString("obj_type"), response.list.size());
            // A download that ends after the user left has no activity to title.
            if (getActivity() != null)
                this.getActivity().setTitle("评 论" + " (" + response.list.size() + ")");

            final ListView listView = ((ListView)rootView.findViewById(R.id.comments_list));

            final BaseAdapter baseAdapter = new BaseAdapter() {
                private android.view.LayoutInflater inflater;

                @Override
                public int getCount() {
                    // Reads the response captured by processData, not the field, so each adapter
                    // stays tied to the list it was built for.
                    return response.list.size();
                }

                @Override
                public Object getItem(int i) {

                    Object o = null;
                    // An index outside the list yields null; getView then fails on the null
                    // entity, records the error and returns the row unfilled.
                    try
                    {o = response.list.get(i); }
                    catch (Throwable e) { }

                    return o;

                }

                @Override
                public long getItemId(int i) {
                    return i;
                }

                @Override
                public View getView(final int i, View view, ViewGroup viewGroup) {

                    try {

                        // The inflater is taken from the activity the first time a row is built
                        // and reused for later rows.
                        if (inflater == null)
                            inflater = getActivity().getLayoutInflater();

                        // A recycled row is refilled rather than inflated again, so every view in
                        // it must be set on each call, including the visibility of the quoted
                        // line.
                        if (view == null) {
                            view = inflater.inflate(R.layout.list_comments, null);
                        }

                        final CommentsListResponse.CommentEntity entity = (CommentsListResponse.CommentEntity) getItem(i);

                        TextView nicknameTV = ((TextView)view.findViewById(R.id.list_comments_user_nickname));
                        TextView signatureTV = ((TextView)view.findViewById(R.id.list_comments_user_signature));

                        nicknameTV.setText(entity.reviewer_nickname);

                        // A reply shows a reply label in place of the author's signature; a
                        // missing signature shows as empty text.
                        if (entity.isReply())
                            signatureTV.setText("回复 ");
                        else
                            signatureTV.setText(entity.signature != null ? entity.signature : "");

                        if (entity.reviewer_is_expert)
                            nicknameTV.setTextColor(Color.RED);
                        else
                            nicknameTV.setTextColor(Color.BLACK);

                        TextView timeTV = ((TextView)view.findViewById(R.id.list_comments_time));
                        TextView contentTV = ((TextView)view.findViewById(R.id.list_comments_content));
                        contentTV.setText(entity.display_content);

                        TextView srcTV = ((TextView)view.findViewById(R.id.list_comments_src));
                        // referenced_comment is filled only by initResponse, and only when the
                        // answered comment is in the same list; otherwise the quoted line stays
                        // hidden.
                        if (entity.referenced_comment != null) {
                            srcTV.setVisibility(View.VISIBLE);
                            srcTV.setText(entity.reply_nickname+"："+entity.referenced_comment.display_content);

                        } else {
                            srcTV.setVisibility(View.GONE);
                        }

                        final ImageView headimage = ((ImageView) view.findViewById(R.id.list_comments_headimage));

                        //获取头像
                        String url = "/binary/"+entity.reviewer_image;
                        APICaller.getImageToView(url, headimage, false);

                        // The row is kept in a final copy so the click handlers can anchor the
                        // popup and reach a context after getView returns.
                        final View viewF = view;
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {



                                try {
                                    List<CommonHelper.PopupMenuItem> items = new ArrayList<CommonHelper.PopupMenuItem>();

                                    items.add(new CommonHelper.PopupMenuItem("回复", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Puts the fragment into reply mode for this row's
                                            // comment; the next post sends this id as
                                            // reply_comment.
                                            setReply(entity.id, entity.reviewer_nickname);
                                        }
                                    }));

                                    items.add(new CommonHelper.PopupMenuItem("复制", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                ClipboardManager clipboard = (ClipboardManager) viewF.getContext()
                                                        .getSystemService(Context.CLIPBOARD_SERVICE);

                                                // Creates a new text clip to put on the clipboard
                                                ClipData clip = ClipData.newPlainText("评论", entity.display_content);

                                                // Set the clipboard's primary clip.
                                                clipboard.setPrimaryClip(clip);
                                                Toast.makeText(v.getContext(), "评论已复制到剪贴板", Toast.LENGTH_SHORT).show();
                                            } catch (Throwable e) {
                                                MiStatInterface.recordException(e);
                                                CommonHelper.showMessageBox(v.getContext(), e.getMessage());
                                            }
                                        }
                                    }));

                                    // The delete entry is added only when the comment's
                                    // reviewer_ukey equals the current user's ukey.
                                    if (entity.reviewer_ukey.equals(CommonHelper.getUkey(v.getContext()))) {
                                        items.add(new CommonHelper.PopupMenuItem("删除", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                CommonHelper.showAskDialog(v.getContext(),
                                                        "确实要删除该评论吗？该操作不可恢复。",
                                                        new CommonHelper.onAskCallback() {
                                                            @Override
                                                            public void onYes() {

                                                                // After the server confirms the deletion the list is
                                                                // reloaded with force, since the cached response
                                                                // still holds the removed comment.
                                                                APICaller.postToAPI(
                                                                        v.getContext(),
                                                                        "/comment/" + entity.id + "/delete",
                                                                        "{}", APIResponse.class,
                                                                        new APICaller.OnAPIResultCallback<APIResponse>() {
                                                                            @Override
                                                                            public void onSuccess(Context context, APIResponse response) {
                                                                                CommonHelper.showMessageBox(context, "删除评论成功。");

                                                                                refreshComments(true);
                                                                            }
                                                                        });
                                                            }

                                                            @Override
                                                            public void onNo() {

                                                            }
                                                        });
                                            }
                                        }));
                                    }

                                    CommonHelper.OpenPopupMenu(viewF, items,
                                            nicknameTV.getText(), headimage.getDrawable());
                                }catch (Throwable e) {}

                            }
                        });


                        // add_time is passed to the DateTime constructor and shown in the relative
                        // form returned by getHumanTime.
                        DateTime time = new DateTime(entity.add_time);
                        timeTV.setText(CommonHelper.getHumanTime(time));
                    } catch (Throwable e) {
                        MiStatInterface.recordException(e);
                    }

                    return view;
                }
            };

            // A new adapter is set on each load, so the list is rebuilt from the latest response
            // instead of being updated in place.
            listView.setAdapter(baseAdapter);


        } finally {
            rootView.findViewById(R.id.comments_wait).setVisibility(View.GONE);
        }

    }

    /**
     * For each entry with a reply_comment_id, searches the whole list for the entry with that id,
     * skipping itself, and stores the first match in referenced_comment. With A (id 1) and B (id
     * 2, reply_comment_id 1), B ends up referencing A; a target missing from the list leaves the
     * field null. The search is linear for each reply, so the cost grows with the square of the
     * list size.
     */
    private void initResponse(CommentsListResponse data) {

        for (int i=0;i<data.list.size();i++) {

            try {
                CommentsListResponse.CommentEntity entity = data.list.get(i);
                if (entity.reply_comment_id != null) {

                    for (int j=0;j<data.list.size();j++) {

                        if (j==i)
                            continue;

                        if (data.list.get(j).id.equals(entity.reply_comment_id)) {
                            entity.referenced_comment = data.list.get(j);
                            break;
                        }
                    }

                }
            } catch (Throwable e) {
                MiStatInterface.recordException(e);
            }

        }
    }

    /**
     * A null id clears reply mode: hides the reply bar, resets the button label and both fields.
     * Any other id shows "reply to nickname", stores both values for posting and saving, wires the
     * cancel link back to the cleared state, and focuses the input.
     */
    private void setReply(String _reply_to_comment_id, String nickname) {

        TextView reply_to_tv = (TextView) rootView.findViewById(R.id.comments_reply_to_textview);
        TextView reply_to_cancel = ((TextView)rootView.findViewById(R.id.comments_reply_to_cancel_textview));
        TextView label = ((TextView)rootView.findViewById(R.id.comments_do_comment_label));

        LinearLayout container = ((LinearLayout)rootView.findViewById(R.id.comments_reply_to_container));

        if (_reply_to_comment_id == null) {
            container.setVisibility(View.GONE);
            reply_to_tv.setText("");
            label.setText("发表");

            reply_to_comment_id = null;
            reply_nickname = null;
        } else {



            container.setVisibility(View.VISIBLE);
            reply_to_tv.setText("回复 " + nickname+"：");
            label.setText("回复");

            reply_to_comment_id = _reply_to_comment_id;
            reply_nickname = nickname;


            reply_to_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setReply(null, null);
                }
            });

            // Focus and the soft keyboard are requested 300 ms later, on the input's message
            // queue, after the current click handling has finished.
            commentsContentEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    commentsContentEdit.setFocusable(true);
                    commentsContentEdit.setFocusableInTouchMode(true);
                    commentsContentEdit.requestFocus();
                    commentsContentEdit.requestFocusFromTouch();
                    InputMethodManager inputManager =
                            (InputMethodManager)commentsContentEdit.getContext().
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(commentsContentEdit, 0);
                }
            }, 300);

        }
    }

    /**
     * Saves the reply target and the serialized response, which onCreateView reads back to restore
     * both without a new download.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("reply_to_comment_id", reply_to_comment_id);
        outState.putString("reply_nickname", reply_nickname);

        outState.putString("response", APICaller.serialize(response));

    }

    @Override
    public void onClick(View view) {

        // Posting needs a loaded list; until the first response arrives a toast asks the user to
        // wait.
        if (view.getId() == R.id.comments_do_comment_container) {

            if (response == null) {
                Toast.makeText(view.getContext(), "评论正在加载中，请稍候", Toast.LENGTH_SHORT).show();
            }
            else
            {

                MiStatInterface.recordCountEvent("CreateComment", "commit");

                String comments_content = commentsContentEdit.getText().toString();

                JSONObject param = new JSONObject();
                try {
                    param.put("commit_id", getArguments().getString("commit_id"));
                    param.put("type", getArguments().getString("obj_type"));
                    param.put("content", comments_content);
                    // With no reply target this value is null, and org.json's put removes the key,
                    // so a new top-level comment sends no reply_comment field.
                    param.put("reply_comment", reply_to_comment_id);
                }catch (Throwable e){}

                final Dialog d = CommonHelper.showWaitingWindow(getActivity(), "发表评论中");

                // The request is sent through postWithSign; the waiting dialog opened just above
                // is closed first in the callback, whatever the outcome.
                APICaller.postWithSign(getActivity(), "/comment/new", param.toString(), new FutureCallback<JSONObject>() {
                    @Override
                    public void onCompleted(Exception e, JSONObject jsonObject) {

                        d.dismiss();

                        try {
                            // On a network error e is set, so the else branch runs; jsonObject is
                            // then null, getString throws, and the catch shows the
                            // connection-failure message instead of the server's msg.
                            if (e == null && jsonObject.getString("errtype").equals("ok")) {

                                 // Success leaves reply mode, clears the input and forces a
                                 // reload, then asks the content page to refresh if one is open.
                                 setReply(null, null);

                                Toast.makeText(getActivity(), "发表评论成功！", Toast.LENGTH_LONG).show();

                                commentsContentEdit.setText("");
                                refreshComments(true);

                                //刷新提交内容页面
                                if (CommitContentFragment.instance!=null)
                                    CommitContentFragment.instance.refreshData();

                            } else {
                                Toast.makeText(getActivity(), "发表评论失败：" + jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                            }
                        } catch (Throwable th) {

                            Toast.makeText(getActivity(), "发表评论失败，请检查网络连接", Toast.LENGTH_LONG).show();
                        }

                    }
                });
            }
        }
    }

    /**
     * Any configuration change recreates the activity, so the fragment comes back through
     * onSaveInstanceState and onCreateView with its reply state and cached list.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        this.getActivity().recreate();
    }
}
