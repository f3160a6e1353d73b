/*
 * Lists the user's subjects of one "subject_type" as a page inside a parent MineFragment.
 * getMySubjects first shows any cached JSON for that type. It then posts to
 * "/user/self/subject/list" only if the last request is more than 5 seconds old. A reply that
 * differs from the cache replaces both cache and list. showResult stores the "list" array, and
 * RefreshSubjects builds a fresh adapter over it and stops the refresh spinner. Loads start on
 * onResume and on pull-to-refresh, and scroll callbacks show or hide the parent's header only
 * while the parent pager is on page 1.
 */
package com.torbeto.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torbeto.R;
import com.torbeto.business.MineSubjectAdapter;
import com.torbeto.util.APICaller;
import com.torbeto.util.RefreshListViewLayout;
import com.torbeto.util.StringCache;
import com.koushikdutta.async.future.FutureCallback;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectTabFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, RefreshListViewLayout.OnActionListener {

	/**
	 * Set only by dealWithSubjectReturn; static, so it is shared by all instances.
	 */
	public static JSONObject mySubjectsJSON;
	/**
	 * Assigned both in newInstance and in onCreateView, so it points at whichever instance was
	 * created or inflated last.
	 */
	public static SubjectTabFragment instance;
	/**
	 * Incremented on every request and sent as the "i" field, so consecutive request bodies
	 * differ.
	 */
	private int count;
	/**
	 * Starts as an empty array so RefreshSubjects can build an adapter before any load; each load
	 * replaces it as a whole.
	 */
	private JSONArray data;
	private MineSubjectAdapter adapter;
	private ListView subjectListView;

	private OnFragmentInteractionListener mListener;
	private View rootView;
	/**
	 * The type is passed through the arguments Bundle, which the cache keys and request body read
	 * on every load.
	 */
	public static SubjectTabFragment newInstance(String subjectType) {
		instance = new SubjectTabFragment();
		Bundle b = new Bundle();
		b.putString("subject_type", subjectType);
		instance.setArguments(b);
		return instance;
	}

	public SubjectTabFragment() {
		count = 0;
		data = new JSONArray();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		this.instance = this;
		rootView = inflater.inflate(R.layout.fragment_subject_tab, container, false);

		RefreshListViewLayout swiper = (RefreshListViewLayout) rootView.findViewById(R.id.subject_swipe_container);
		swiper.setOnRefreshListener(this);
		swiper.setOnLoadListener(this);
		return rootView;
	}

	/**
	 * Caches the first successful lookup; returns null when the layout lacks the list or rootView
	 * is not yet inflated, since that exception is caught.
	 */
	public ListView getListView() {
		try {
			if (subjectListView != null) {
				return subjectListView;
			}
			else {
				View v = rootView.findViewById(R.id.listview_mine_subject);
				if (v == null) {
					return null;
				} else {
					subjectListView = (ListView) rootView.findViewById(R.id.listview_mine_subject);
					return subjectListView;
				}
			}
		} catch (Throwable t) {

		}
	return null;
	}

	/**
	 * Rebuilds the adapter over the current data each time instead of notifying the old one; any
	 * failure, such as rootView still null, is swallowed.
	 */
	public void RefreshSubjects() {
		try {
			Log.d("SubjectTabFragment", "l0");

			Log.d("SubjectTabFragment", "l1");
			Log.d("SubjectTabFragment", "l2");
			//就地分配了一个Adapter
			adapter = new MineSubjectAdapter(getActivity(), data);
			subjectListView = (ListView) rootView.findViewById(R.id.listview_mine_subject);
			subjectListView.setAdapter(adapter);

			SwipeRefreshLayout swiper = (SwipeRefreshLayout) rootView.findViewById(R.id.subject_swipe_container);
			// Stops the spinner on every rebuild, so a pull-to-refresh ends once cached data is
			// shown, before the network reply.
			swiper.setRefreshing(false);
			Log.d("SubjectTabFragment", "l3");
		} catch (Throwable t) {

		}
	}

	/**
	 * If "list" is missing, data keeps its old contents and the view is not rebuilt.
	 */
	private void showResult(JSONObject result) {
		try {
			data = result.getJSONArray("list");
			RefreshSubjects();
		} catch (Throwable t) {

		}
	}

    private void getMySubjects(String src) {
        try {
            // Cache keys end with the subject type, e.g. type "x" uses
            // "POST_user_self_subject_list_x", so each tab keeps its own copy.
            String cachedResult = StringCache.Get(getActivity(), "POST_user_self_subject_list_" + getArguments().getString("subject_type"));
            if (cachedResult != null) {
                try {
                    JSONObject obj = new JSONObject(cachedResult);
                    showResult(obj);
                } catch (Throwable t) {

                }
            }

            String cachedTime = StringCache.Get(getActivity(), "POST_user_self_subject_list_time_" + getArguments().getString("subject_type"));
            // Example: a request at time T and a resume at T+3000 ms send nothing new and only
            // redraw the cache; a resume at T+6000 ms sends a request.
            if (cachedTime == null ||
                    System.currentTimeMillis() - Long.parseLong(cachedTime) > 5000 ||
                    data == null) {
                // The timestamp is written before sending, so another call within 5 seconds skips
                // the network even while this request is pending or after it fails.
                StringCache.Set(getActivity(), "POST_user_self_subject_list_time_" + getArguments().getString("subject_type"),
                        Long.toString(System.currentTimeMillis()));
            // Produces a body such as {"type":"x","i":"0"}; count++ yields the old value, then
            // increments.
            String jsonParam = "{" +
                    "\"type\":\"" + getArguments().getString("subject_type") + "\"," +
                    "\"i\":\"" + (count++) + "\"" +
                    "}";
            //发送我的课程请求给服务器
                Context c = getContext();
                // getContext is null once the fragment is detached, and then no request is sent.
                if (c != null) {
            APICaller.postWithSign(c, "/user/self/subject/list", jsonParam, new FutureCallback<JSONObject>() {
                @Override
                public void onCompleted(Exception e, JSONObject result) {
                    Log.d("SubjectTabFragment", "completed");
                    Log.e("SubjectTabDebug", "onCompleted ");
                    if (e == null) {
                        try {
                            Log.d("SubjectTabFragment", "loaded");
                            Log.e("SubjectTabDebug", "loaded");
                            if (result.getString("errtype").equals("ok")) {
                                String stringRet = result.toString();
                                String cachedResult = StringCache.Get(getActivity(), "POST_user_self_subject_list_" + getArguments().getString("subject_type"));
                                // The list and cache change only when the reply text differs from
                                // the cached text, so an identical reply causes no rebuild and no
                                // count update.
                                if (cachedResult == null || !cachedResult.equals(stringRet)) {
                                    StringCache.Set(getActivity(), "POST_user_self_subject_list_" + getArguments().getString("subject_type"), stringRet);
                                    showResult(result);
                                    // Asks the parent MineFragment to recount subjects after the
                                    // list actually changed.
                                    MineFragment.instance.getSubjectsCount();
                                }
                            }
                        }catch (Throwable t) {
                            Log.d("subject__", "getMySubjects error1: " + t.getMessage());
                            MiStatInterface.recordException(t);
                        }
                    } else {
                        // On a transport error only the spinner is stopped; the cached list stays
                        // on screen.
                        Log.d("subject__", "getMySubjects error2");
                        ((SwipeRefreshLayout) rootView.findViewById(R.id.subject_swipe_container)).setRefreshing(false);
                    }
                }
            });
                }
            }
        } catch (Throwable t) {
            MiStatInterface.recordException(t);
        }

    }

    public void refresh() {
        getMySubjects("refresh");
    }


	@Override
	public void onResume() {
		super.onResume();

		// Hands the list view to the swipe layout on each resume; getListView may return null if
		// the list is missing from the layout.
		RefreshListViewLayout swiper = (RefreshListViewLayout) rootView.findViewById(R.id.subject_swipe_container);
		swiper.setListView(getListView());


		// Reset through the static MineFragment instance, which must exist before this page
		// resumes.
		MineFragment.instance.stateOfAnimateBackground = 0;

        getMySubjects("onResume");
	}

	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

	/*
	** net callback method to deal with subject json
	 */
	public void dealWithSubjectReturn(JSONObject obj) {
		Log.d("SubjectTabFragment","dealWithSubjectReturn");
		// Replaces data but does not rebuild the adapter, so the new list appears only on the next
		// RefreshSubjects.
		mySubjectsJSON =  obj;
		try {
			data = mySubjectsJSON.getJSONArray("list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		getMySubjects("nRefresh");
	}

	/**
	 * Left empty, so reaching the end of the list loads nothing more.
	 */
	@Override
	public void onLoad() {

	}

	@Override
	public void onScrollUp() {
		// Page 1 of the parent pager is the page this callback responds to; on other pages
		// scrolling leaves the header alone.
		if (MineFragment.instance.pager.getCurrentItem() == 1) {
			((MineFragment) getParentFragment()).showOrHideHeadArea(false, false);
		}
	}

	@Override
	public void onScrollDown() {
		if (MineFragment.instance.pager.getCurrentItem() == 1) {
			((MineFragment) getParentFragment()).showOrHideHeadArea(true, false);
		}
	}
}
