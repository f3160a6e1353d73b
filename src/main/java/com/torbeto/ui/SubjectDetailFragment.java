/*
 * Shows one subject's details, chosen by the "subject_id" argument. onCreateView inflates the
 * layout, keeps the title view and calls load. load starts a signed POST to "/subject/list" and
 * wires the task-list row. When the reply arrives, its first list entry fills the title, creator,
 * dates, description, task count, image and join/remove button. The button asks for confirmation,
 * calls the add or remove endpoint, then closes this screen and reopens the same subject to show
 * its new state. A separate helper reads a task's commits by "task_id" and fills up to four
 * preview thumbnails in shuffled order.
 */
package com.torbeto.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbeto.R;
import com.torbeto.business.CardListHelper;
import com.torbeto.business.CardListLoadCallback;
import com.torbeto.business.DefaultCardListLoader;
import com.torbeto.util.APICaller;
import com.torbeto.util.CommonHelper;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubjectDetailFragment extends Fragment {
    private View rootView;
    private TextView titleView;
    private CardListHelper listHelper;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with attachToRoot false so the fragment manager attaches the view itself;
        // rootView must be assigned here because every later lookup and callback reads it.
        rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_subject_detail, container, false);

        titleView = (TextView) rootView.findViewById(R.id.fragment_card_list_title);

        // load runs before the view is returned, so the request callback may fire after the
        // fragment is shown; rootView and titleView are already set by then.
        load();
        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    public void load() {
        loadSubjectInfo();//load subject information

        // The container opens the task list for the same "subject_id" argument that loadSubjectInfo
        // sends to the server.
        rootView.findViewById(R.id.profile_nickname_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The argument is read at click time, not captured at load time.
                CommonHelper.showTasksForSubject(getContext(), getArguments().getString("subject_id"));
            }
        });

    }

    /**
     * Sends {"id": subject_id} as a signed POST; the views are filled only inside the asynchronous
     * callback.
     */
    private void loadSubjectInfo() {
        try {
            JSONObject params = new JSONObject();
            params.put("id", this.getArguments().getString("subject_id"));
            APICaller.postWithSign(this.getActivity(), "/subject/list", params.toString(), new FutureCallback<JSONObject>() {
                @Override
                public void onCompleted(Exception e, final JSONObject jsonObject) {
                    try {
                        // All four checks must pass: no exception, a body, errtype "ok" and a
                        // non-empty "list"; any other case takes the else branch and closes the
                        // hosting activity.
                        if (e == null && jsonObject != null && jsonObject.getString("errtype").equals("ok") && jsonObject.getJSONArray("list").length() != 0) {
                            // Only the first list entry is used, even if the server returns
                            // several.
                            final JSONObject ret = jsonObject.getJSONArray("list").getJSONObject(0);
                            titleView.setText(ret.getString("title"));

                            ((TextView) rootView.findViewById(R.id.fragment_card_list_subtitle)).setText("创建者：" + ret.getString("teacher"));
                            ((TextView) rootView.findViewById(R.id.fragment_card_list_tip))
                                    .setText("开课：" + CommonHelper.getHumanTime(ret.getString("class_begin_date") ) + "\n"
                                                + "截止：" + CommonHelper.getHumanTime(ret.getString("class_end_date")));
                            ((TextView) rootView.findViewById(R.id.fragment_card_list_desc)).setText(ret.getString("intro_full"));//Description

							TextView tv = (TextView) rootView.findViewById(R.id.fragment_task_detail_show_commits_textview);
                            // count_tasks is shown as returned, inside parentheses after the
                            // label.
                            tv.setText("相关任务 (" + ret.getString("count_tasks") + ")");

                            //Draw Image
                            APICaller.getImageToView("/binary/" + ret.getString("image_hash"),
                                    (ImageView) rootView.findViewById(R.id.fragment_subject_image), false);

                            //Draw Join
                            if (ret.getBoolean("added")) {
                                ((TextView) rootView.findViewById(R.id.fragment_subject_join_textview)).setText("从课程表中删除");
                                ((TextView) rootView.findViewById(R.id.fragment_subject_join_textview)).setTextColor(Color.RED);
                            }
                            // The listener captures ret, so isRemove reflects the state at load
                            // time; the page is reopened after success rather than toggling ret in
                            // place.
                            rootView.findViewById(R.id.fragment_subject_join).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        final boolean isRemove = ret.getBoolean("added");
                                        final String subject_id = ret.getString("id");

                                        CommonHelper.showAskDialog(getContext(), (isRemove ? "是否确实要删除该课程？" : "是否添加该课程到你的课程表中？"), new CommonHelper.onAskCallback() {
                                            @Override
                                            public void onYes() {
                                                // The path is built from the action and id, e.g.
                                                // removing subject "42" calls
                                                // "/user/self/subject/remove/42".
                                                APICaller.getWithSign(getContext(), "/user/self/subject/" + (isRemove ? "remove" : "add") + "/" + subject_id, new FutureCallback<JSONObject>() {
                                                    @Override
                                                    public void onCompleted(Exception e, JSONObject jsonObject) {
                                                        // A transport error or empty body gets a generic
                                                        // network toast and no retry.
                                                        if (e != null || jsonObject == null) {
                                                            Toast.makeText(getContext(), "操作失败，请检查网络连接", Toast.LENGTH_LONG).show();
                                                            return;
                                                        }
                                                        try {
                                                            // A non-"ok" reply shows the server's own "msg" text
                                                            // to the user.
                                                            if (!jsonObject.getString("errtype").equals("ok")) {
                                                                Toast.makeText(getContext(), jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                                                                return;
                                                            }
                                                            Toast.makeText(getContext(), "操作成功", Toast.LENGTH_SHORT).show();
                                                            // Finishing first and then opening a fresh detail
                                                            // screen for the same id makes the new screen reload
                                                            // "added", so the button reflects the change.
                                                            getActivity().finish();
                                                            CommonHelper.showSubjectDetail(getContext(), subject_id);
                                                        } catch (Throwable t2) {

                                                        }
                                                    }
                                                }, true);
                                            }

                                            @Override
                                            public void onNo() {

                                            }
                                        });
                                    } catch (Throwable t2) {

                                    }
                                }
                            });
                        } else {
                            // Reached on a failed request, a non-"ok" reply or an empty list, so
                            // the user never sees a blank detail page.
                            getActivity().finish();
                        }
                    } catch (Throwable t) {

                    }
                }
            }, true);
        } catch (Throwable t) {

        }
    }

    /**
     * Reads commits of the task in the "task_id" argument, not the subject, and fills the preview
     * container from them.
     */
    private void loadPicturesPreview() {
        String url = "/list/public/task/" + getArguments().getString("task_id") + "/commits";

        DefaultCardListLoader loader = new DefaultCardListLoader(getContext(), url);
        // The loader's callback gets either an exception string or the item array; only the array
        // case is handled.
        loader.GetListItem(-1.0, 0, 20, new CardListLoadCallback() {
            @Override
            public void onCardListLoadFinish(String exception, JSONArray items, double nextMaxTime) {
                if (exception == null && items != null) {
                    List<String> imgs = new ArrayList<String>();
                    for (int i = 0; i < items.length(); i++) {
                        try {
                            JSONObject item = items.getJSONObject(i);
                            // Only items of type "c" are read, and their images sit under "data";
                            // an item that throws while being read is skipped and the loop goes
                            // on.
                            if (item.getString("type").equals("c")) {
                                item = item.getJSONObject("data");
                                if (item.has("images")) {
                                    for (int j = 0; j < item.getJSONArray("images").length(); j++) {
                                        imgs.add(item.getJSONArray("images").getString(j));
                                    }
                                }
                            }
                        } catch (Throwable t) {

                        }
                    }
                    // With no images the preview views keep whatever they showed before.
                    if (imgs.size() > 0) {
                        // random order so that a different preview is shown each time
                        Collections.sort(imgs, new Comparator<String>() {
                            Random r = new Random();
                            @Override
                            public int compare(String s, String t1) {
                                return r.nextInt();
                            }
                        });

                        LinearLayout parent = (LinearLayout)rootView.findViewById(R.id.fragment_card_list_imgpreview_container);
                        // At most four thumbnails are requested, one per child of the container;
                        // with two images only children 0 and 1 are updated.
                        for (int i = 0; i < Math.min(imgs.size(), 4); i++) {
                            // Each hash becomes a thumbnail path, e.g. "abc" gives
                            // "/binary/abc/thumbnail".
                            APICaller.getImageToView("/binary/" + imgs.get(i) + "/thumbnail",
                                    (ImageView)parent.getChildAt(i), false);
                        }
                    }

                }
            }
        });

    }


}
