/*
 * Shows a card list for either a task's commits or a subject's tasks, chosen by the "card_type"
 * argument. The title comes from a signed API request, and a failed or non-ok response finishes
 * the host activity. The list helper is built once, on the first resume, and kept for later
 * resumes.
 */
package com.torbeto.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbeto.R;
import com.torbeto.business.CardListHelper;
import com.torbeto.business.DefaultCardListLoader;
import com.torbeto.util.APICaller;
import com.koushikdutta.async.future.FutureCallback;

import org.json.JSONObject;

public class CardListFragment extends Fragment {

    private View rootView;
    private TextView titleView;
    private CardListHelper listHelper;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the container's context, so the container must be non-null.
        rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_card_list, container, false);
        titleView = (TextView) rootView.findViewById(R.id.fragment_card_list_title);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    public void load() {
        // The null guard keeps later onResume calls from rebuilding the list; for any other
        // card_type the url stays null and no title request is made.
        if (listHelper == null) {
            Log.d("WorksListFragment", "listHelper is null, start new");
            String url = null;
            if (getArguments().getString("card_type").equals("commit_of_tasks")) {
                // task_id "17" gives "/list/public/task/17/commits".
                url = "/list/public/task/" + getArguments().getString("task_id") + "/commits";
                loadTaskInfo();
            }
            if (getArguments().getString("card_type").equals("tasks_of_subject")) {
                url = "/list/public/subject/" + getArguments().getString("subject_id") + "/tasks";
                loadSubjectInfo();
            }
            listHelper = new CardListHelper((ViewGroup) rootView.findViewById(R.id.fragment_card_list_swipe), new DefaultCardListLoader(getContext(), url));
        }
    }

    private void loadSubjectInfo(){
        try {
            JSONObject params = new JSONObject();
            params.put("id", getArguments().getString("subject_id"));
            // Posts {"id": subject_id}; success needs errtype "ok" and a non-empty list, and the
            // title is taken from the first entry.
            APICaller.postWithSign(getActivity(), "/subject/list", params.toString(), new FutureCallback<JSONObject>() {
                @Override
                public void onCompleted(Exception e, JSONObject jsonObject) {
                    try {
                        if (e == null && jsonObject != null && jsonObject.getString("errtype").equals("ok") && jsonObject.getJSONArray("list").length() != 0) {
                            JSONObject ret = jsonObject.getJSONArray("list").getJSONObject(0);
                            titleView.setText(ret.getString("title"));
                        } else {
                            // If the fragment has lost its activity, this throws into the catch,
                            // which checks for null before finishing.
                            getActivity().finish();
                        }
                    } catch (Throwable e1) {
                        if (getActivity() != null)
                            getActivity().finish();
                    }
                }
            });
        }catch (Throwable t){}
    }

    private void loadTaskInfo(){
        // Fetches the task by id; the title is read from the "ret" object.
        APICaller.getWithSign(getActivity(), "/task/" + getArguments().getString("task_id"), new FutureCallback<JSONObject>() {
            @Override
            public void onCompleted(Exception e, JSONObject jsonObject) {
                try {
                // A network error, a null body or a non-ok errtype all finish the activity; JSON
                // errors land in the catch.
                if (e==null && jsonObject!=null && jsonObject.getString("errtype").equals("ok")) {
                    JSONObject ret = jsonObject.getJSONObject("ret");
                    titleView.setText(ret.getString("title"));
                } else {
                    getActivity().finish();
                }
                }catch (Throwable t){
                    if (getActivity() != null)
                        getActivity().finish();
                }
            }
        });
    }
}
