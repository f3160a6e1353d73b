/*
 * Reads the kind from the "type" argument, posts it to /user/self/message/list and binds the
 * reply's "ret" array to a ListView through an anonymous adapter that reads the JSONArray
 * directly. Each row shows the title, content and human-readable time, and a tap opens the commit
 * or task the message is about. A request error, a reply without a "ret" array or an empty array
 * all hide the list and show the empty placeholder. After a reply that carries a "ret" array,
 * MessageFragment.instance reloads the counts, so the tab shows the new unread totals.
 */
package com.torbeto.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbeto.R;
import com.torbeto.util.APICaller;
import com.torbeto.util.CommonHelper;
import com.koushikdutta.async.future.FutureCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the messages of the kind in the "type" argument (task, comment, like, misc); reading them
 * marks them read, so MessageFragment reloads its counts afterwards.
 */
public class MessageListFragment extends Fragment {
    private View rootView;
    private ListView list;
    private String type;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_message_list, container, false);
        // The fragment must be created with arguments; a null Bundle throws here.
        type = getArguments().getString("type");
        list = (ListView) rootView.findViewById(R.id.message_list_listview);
        // Runs on each view creation, so a recreated view asks the server again.
        refreshData();
        return rootView;
    }

    /**
     * Shared by errors and empty results, so the user sees the same placeholder for both.
     */
    private void showEmpty() {
        list.setVisibility(View.GONE);
        rootView.findViewById(R.id.message_list_empty).setVisibility(View.VISIBLE);
    }

    private void refreshData() {
        JSONObject body = new JSONObject();
        try {
            // With a null type, JSONObject.put removes the key, so the body sent is "{}".
            body.put("type", type);
        } catch (Throwable t) {
        }
        // APICaller delivers the callback on the main thread, so the views can be touched directly
        // inside it.
        APICaller.postWithSign(getActivity(), "/user/self/message/list", body.toString(), new FutureCallback<JSONObject>() {
            @Override
            public void onCompleted(Exception e, JSONObject jsonObject) {
                try {
                    if (e != null) {
                        showEmpty();
                        return;
                    }
                    // Throws when "ret" is missing or not an array; the outer catch then shows the
                    // placeholder and skips the counts reload.
                    final JSONArray data = jsonObject.getJSONArray("ret");
                    if (data.length() > 0) {
                        // The adapter holds the parsed array itself; a new adapter is built on
                        // every reload.
                        list.setAdapter(new BaseAdapter() {
                            @Override
                            public int getCount() {
                                return data.length();
                            }

                            @Override
                            public Object getItem(int i) {
                                return data.opt(i);
                            }

                            @Override
                            public long getItemId(int i) {
                                // The position serves as the id; ids are not stable across
                                // reloads, but each reload brings its own adapter.
                                return i;
                            }

                            @Override
                            public View getView(final int i, View view, ViewGroup viewGroup) {
                                try {
                                    // Reuses a recycled row when the list offers one, inflating
                                    // only when none is offered.
                                    if (view == null)
                                        view = getActivity().getLayoutInflater().inflate(R.layout.list_message, null);
                                    // getString throws on a missing or null field; the catch below
                                    // then returns the row with only the fields set before the
                                    // failure.
                                    final JSONObject single = data.getJSONObject(i);
                                    ((TextView) view.findViewById(R.id.message_list_title)).setText(single.getString("title"));
                                    ((TextView) view.findViewById(R.id.message_list_content)).setText(single.getString("content"));
                                    ((TextView) view.findViewById(R.id.message_list_time)).setText(CommonHelper.getHumanTime(single.getString("time")));
                                    // The listener is reset on every bind, so a recycled row opens
                                    // its current message, not the one it showed before.
                                    view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // A message is about a commit (comment, like) or a task.
                                            if (!single.isNull("commit_id")) {
                                                // A commit id wins when both ids are present; with
                                                // neither, the tap does nothing.
                                                CommonHelper.showCommitDetail(getActivity(), single.optString("commit_id"), false);
                                            } else if (!single.isNull("task_id")) {
                                                CommonHelper.showTaskDetail(getActivity(), single.optString("task_id"));
                                            }
                                        }
                                    });
                                } catch (Throwable t) {
                                }
                                return view;
                            }
                        });
                    } else showEmpty();
                    // The server marked this kind read, so the counts and the badge are reloaded.
                    if (MessageFragment.instance != null)
                        MessageFragment.instance.initData();
                } catch (Throwable t) {
                    // Also reached when the adapter cannot be set; on this path the counts are not
                    // reloaded.
                    showEmpty();
                }
            }
        });
    }
}
