/*
 * Shows search results for a type and keyword passed in the fragment arguments. onCreateView reads
 * both values, and refreshData then posts a signed request to /search/{type}/{keyword}. When the
 * reply's ret array has entries, a list adapter is installed over it. Each row shows title,
 * abstract and author, and tapping a row opens a commit screen or a subject web tab. An error, an
 * empty array or an unreadable reply hides the list and shows the empty-message view instead.
 */
package com.torbeto.ui;

import android.content.Intent;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultFragment extends Fragment {
    private View rootView;
    private ListView list;
    private String type;
    private String keyword;
    /**
     * Sets no arguments. The caller must attach a Bundle holding "type" and "keyword" before the
     * view is created, because onCreateView reads both without checks.
     */
    public static SearchResultFragment newInstance() {
        return new SearchResultFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the message list layout, including its list view and its empty-state view.
        rootView = inflater.inflate(R.layout.fragment_message_list, container, false);
        Bundle b = getArguments();
        type = b.getString("type");
        keyword = b.getString("keyword");
        list = (ListView) rootView.findViewById(R.id.message_list_listview);
        refreshData();
        return rootView;
    }

    private void refreshData() {
        try {
            // Both path segments are form-encoded, so the keyword "red car" becomes "red+car" and
            // a slash becomes %2F. The body is an empty JSON object. UTF-8 is a required charset,
            // so the catch below only satisfies the checked exception.
            APICaller.postWithSign(getActivity(), "/search/" + URLEncoder.encode(type,"UTF-8") + "/" + URLEncoder.encode(keyword,"UTF-8"), "{}", new FutureCallback<JSONObject>() {
                @Override
                public void onCompleted(Exception e, JSONObject jsonObject) {
                    try {
                        if (e == null) {
                            // A reply without ret throws here and lands in the outer catch, which
                            // shows the empty view.
                            final JSONArray data = jsonObject.getJSONArray("ret");
                            if (data.length() > 0) {
                                // The adapter reads rows straight from the captured array, so list
                                // positions map one-to-one onto ret entries.
                                list.setAdapter(new BaseAdapter() {
                                    private LayoutInflater layoutInflater;

                                    @Override
                                    public int getCount() {
                                        return data.length();
                                    }

                                    @Override
                                    public Object getItem(int i) {
                                        // Gives null instead of throwing when the entry cannot be
                                        // read.
                                        Object ret = null;
                                        try {
                                            ret = data.get(i);
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }
                                        return ret;
                                    }

                                    @Override
                                    public long getItemId(int i) {
                                        return i;
                                    }

                                    @Override
                                    public View getView(final int i, View view, ViewGroup viewGroup) {
                                        try {
                                            // The inflater is fetched on first use and kept for
                                            // later rows.
                                            if (layoutInflater == null)
                                                layoutInflater = getActivity().getLayoutInflater();
                                            // A recycled row keeps its inflated layout; only its
                                            // texts and click listener are replaced.
                                            if (view == null)
                                                view = layoutInflater.inflate(R.layout.list_message, null);
                                            final JSONObject single = data.getJSONObject(i);
                                            TextView titleView = (TextView) view.findViewById(R.id.message_list_title);
                                            titleView.setText(single.getString("title"));
                                            TextView contentView = (TextView) view.findViewById(R.id.message_list_content);
                                            contentView.setText(single.getString("contentabstract"));
                                            TextView timeView = (TextView) view.findViewById(R.id.message_list_time);
                                            // The time slot of the row layout shows the author
                                            // field.
                                            timeView.setText(single.getString("author"));
                                            final int pos = i;
                                            // A new listener on each bind keeps a recycled row
                                            // pointing at the entry it now shows.
                                            view.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    try {
                                                        JSONObject single = data.getJSONObject(pos);
                                                        // Type "commit" opens CommitContentFragment inside
                                                        // SingleFragmentActivity with the commit id. Type
                                                        // "subject" opens the show-subject web tab with the
                                                        // subject id. Any other type does nothing.
                                                        if (single.getString("type").equals("commit")) {
                                                            String commit_id = single.getString("id");
                                                            Intent intent = new Intent(getActivity(), SingleFragmentActivity.class);
                                                            intent.putExtra("fragment", "CommitContentFragment");
                                                            intent.putExtra("title", "作品提交");
                                                            intent.putExtra("commit_id", commit_id);
                                                            startActivity(intent);
                                                        }
                                                        if (single.getString("type").equals("subject")) {
                                                            String subject_id = single.getString("id");
                                                            Bundle b = new Bundle();
                                                            b.putString("subject_id", subject_id);
                                                            CommonHelper.openWebTab(getActivity(), "show-subject", b);
                                                        }
                                                    } catch (Throwable t) {
                                                    }
                                                }
                                            });
                                        } catch (Throwable t) {
                                        }
                                        // When binding fails partway, for example because a row
                                        // lacks title, the view is still returned and may keep
                                        // text from its earlier use.
                                        return view;
                                    }
                                });
                                // Once results are shown, MessageFragment is asked to reload its
                                // data if an instance exists.
                                if (MessageFragment.instance != null)
                                    MessageFragment.instance.initData();
                            } else {
                                // Zero results, a request error and an unreadable reply all end in
                                // this same empty state.
                                list.setVisibility(View.GONE);
                                rootView.findViewById(R.id.message_list_empty).setVisibility(View.VISIBLE);
                            }
                        } else {
                            list.setVisibility(View.GONE);
                            rootView.findViewById(R.id.message_list_empty).setVisibility(View.VISIBLE);
                        }
                    } catch (Throwable t) {
                        list.setVisibility(View.GONE);
                        rootView.findViewById(R.id.message_list_empty).setVisibility(View.VISIBLE);
                    }
                }
            });
        }catch(UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }
}
