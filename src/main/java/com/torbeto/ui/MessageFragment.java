/*
 * Shows four rows, one per message kind, each with an unread count, and opens a list screen for
 * the row tapped. Counts come from posting to /user/self/message/count. The view and the reply can
 * arrive in either order, so showCounts runs both after inflation and after a reply, and draws
 * only once both exist. The static instance lets other screens call initData to reload the counts,
 * which also updates the tab badge through MainTabActivity.
 */
package com.torbeto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbeto.R;
import com.torbeto.business.models.MessageClassifiedCountsResponse;
import com.torbeto.util.APICaller;

/**
 * The "消息" tab: unread counts of the four kinds (task, comment, like, misc); a kind opens
 * MessageListFragment.
 */
public class MessageFragment extends Fragment {
    /**
     * Set only by newInstance, so it points at the most recently created fragment, whether or not
     * that one is attached.
     */
    public static MessageFragment instance;
    /**
     * TYPES, TITLES, ROW_IDS and COUNT_IDS are parallel: index i is one kind, in the order task,
     * comment, like, misc, and showCounts builds its count array in that same order.
     */
    private static final String[] TYPES = {"task", "comment", "like", "misc"};
    private static final String[] TITLES = {"任务", "评论", "赞", "其他"};
    private static final int[] ROW_IDS = {R.id.message_task, R.id.message_comment, R.id.message_like, R.id.message_misc};
    private static final int[] COUNT_IDS = {R.id.message_task_count, R.id.message_comment_count, R.id.message_like_count, R.id.message_misc_count};
    private View rootView;
    /**
     * The last successful reply, kept so a view created after the reply can still show it; null
     * until the first success.
     */
    private MessageClassifiedCountsResponse counts;

    public static MessageFragment newInstance() {
        instance = new MessageFragment();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_message, container, false);
        for (int i = 0; i < ROW_IDS.length; ++i) {
            // A final copy of the loop index, so each listener captures its own kind rather than
            // the loop variable.
            final int kind = i;
            rootView.findViewById(ROW_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The extras name the hosted fragment and its title, label the calling screen
                    // "消息", and pass the server's kind name from TYPES.
                    Intent intent = new Intent(getActivity(), SingleFragmentActivity.class);
                    intent.putExtra("fragment", "MessageListFragment");
                    intent.putExtra("title", TITLES[kind]);
                    intent.putExtra("parent", "消息");
                    intent.putExtra("type", TYPES[kind]);
                    startActivity(intent);
                }
            });
        }
        // Covers the case where initData's reply arrived before this view existed.
        showCounts();
        return rootView;
    }

    // Also called before the fragment is attached (MainTabActivity.onCreate), so it needs no view.
    public void initData() {
        // Falls back to the activity's static instance while this fragment is not attached, when
        // getActivity() is still null.
        Context context = getActivity() != null ? getActivity() : MainTabActivity.instance;
        APICaller.postToAPI(context, "/user/self/message/count", "{}", MessageClassifiedCountsResponse.class,
                new APICaller.OnAPIResultCallback<MessageClassifiedCountsResponse>() {
                    @Override
                    public void onSuccess(Context context, MessageClassifiedCountsResponse response) {
                        // Only a reply whose errtype is "ok" reaches here; failures go to the
                        // callback's default toast and leave the old counts.
                        counts = response;
                        if (MainTabActivity.instance != null)
                            MainTabActivity.instance.refreshMessageCount(response);
                        showCounts();
                    }
                });
    }

    private void showCounts() {
        // Returns silently until there is a view, a reply and its ret object.
        if (rootView == null || counts == null || counts.ret == null) return;
        int[] n = {counts.ret.task, counts.ret.comment, counts.ret.like, counts.ret.misc};
        for (int i = 0; i < n.length; ++i)
            ((TextView) rootView.findViewById(COUNT_IDS[i])).setText(Integer.toString(n[i]));
    }
}
