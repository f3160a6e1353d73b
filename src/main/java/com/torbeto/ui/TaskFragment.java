/*
 * Shows the signed-in user's tasks of one type as a swipe-refreshable list. downloadData turns the
 * "task_type" argument into a JSON array of statuses and shows any cached copy from StringCache at
 * once. It then checks the server, but only when the stored timestamp is missing, older than 5
 * seconds, or count is 0. A new response replaces the cache and the rows only when its text
 * differs from the cached text. showData rebuilds arrayList, the rows shared with TaskRestAdapter,
 * turning each task's status and deadline into display strings. The static fields are shared by
 * every TaskFragment, so the last writer wins.
 */
package com.torbeto.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.torbeto.R;
import com.torbeto.business.TaskRestAdapter;
import com.torbeto.util.APICaller;
import com.torbeto.util.RefreshListViewLayout;
import com.torbeto.util.StringCache;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;

public class TaskFragment extends ListFragment implements
			SwipeRefreshLayout.OnRefreshListener, RefreshListViewLayout.OnActionListener
{


	/**
	 * This instance's rows, shared with its adapter; each showData call clears and refills it.
	 */
	public ArrayList<ArrayMap<String, Object>> arrayList=new ArrayList<ArrayMap<String, Object>>();
    /**
     * Static paging state: hasMore gates onLoad, dataId is part of the paging URL, and count holds
     * the length of the last full list shown.
     */
    public static boolean hasMore = true;//是否有更多数据
    public static String dataId = null;
    public static int count = 0;
    /**
     * Set by newInstance and by onCreate, so it points at the most recently created fragment.
     */
    public static TaskFragment instance = null;
	/**
	 * Built in onCreate over arrayList; every later change to arrayList must be followed by
	 * adapter.notifyDataSetChanged.
	 */
	TaskRestAdapter adapter;
	String id;

	private View rootView;

	private OnFragmentInteractionListener mListener;

	/**
	 * Stores the type in the arguments, where downloadData reads it; "all" means four statuses,
	 * and any other value is used as a single status.
	 */
	public static TaskFragment newInstance(String task_type) {
        TaskFragment fragment = new TaskFragment();
        instance = fragment;
        Bundle b = new Bundle();
        b.putString("task_type",task_type);
        fragment.setArguments(b);
		return fragment;
	}
	
	
	/**
	 * Marks WorksPublicFragment for refresh, then reloads; it goes through the same path as
	 * onRefresh.
	 */
	public void refresh()
	{
        WorksPublicFragment.needRefresh = 1;
		downloadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		//onCreateView 生成view，并获取页面的真实内容

        //如果本地有缓存数据，则先显示缓存数据

		// Inflate the layout for this fragment
		mHandler = new Handler();
		rootView = inflater.inflate(R.layout.fragment_task, container, false);
		swiper = (RefreshListViewLayout) rootView.findViewById(R.id.swipe_container);
		// This fragment serves as both the refresh listener (onRefresh) and the load and scroll
		// listener (onLoad, onScrollUp, onScrollDown).
		swiper.setOnRefreshListener(this);
		swiper.setOnLoadListener(this);
        WorksPublicFragment.needRefresh = 1;
		// Runs after inflation because downloadData looks up views in rootView.
		downloadData();
		return rootView;
	}

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so mHandler exists when downloadData first checks it.
		mHandler = new Handler();
        instance = this;
		// The adapter must exist before any showData call, since showData notifies it.
		adapter = new TaskRestAdapter(getActivity(),arrayList);
        WorksPublicFragment.needRefresh = 1;
	}

    /**
     * Records the list length in count and sets hasMore to false, so a later onLoad only stops the
     * loading indicator. It then attaches the adapter and swaps the loading panel for the list; a
     * failure leaves the loading panel shown.
     */
    private void showResult(JSONArray ret){
        try {
            count = ret.length();
            hasMore = false;
            showData(ret);
            WorksPublicFragment.needRefresh = 0;
            setListAdapter(adapter);
            rootView.findViewById(R.id.swipe_container).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
        } catch (Throwable e) {
        }
    }

	public void downloadData()
	{
        try {
            // Falls back to a lookup when swiper is unset; nothing is loaded if the view has no
            // swipe container.
            if(swiper==null)
                swiper = (RefreshListViewLayout) rootView.findViewById(R.id.swipe_container);
            if(swiper!=null) {
                swiper.setRefreshing(true);
                String task_type = getArguments().getString("task_type");
                // For example, "commited" becomes ["commited"]. The same string is the request's
                // "types" value and part of both cache keys, so each type keeps its own cache.
                if(task_type.equals("all"))
                    task_type = "[\"not_commited\", \"commited\", \"ignored\", \"finish\"]";
                else
                    task_type = "[\""+task_type+"\"]";
                // Cached rows are shown before any network check; a parse failure is ignored, and
                // the finally block clears the refreshing state either way.
                String cachedResult = StringCache.Get(getActivity(),"POST_user_self_task_list_"+task_type);
                if(cachedResult!=null) {
                    try{
                        JSONArray obj = new JSONArray(cachedResult);
                        showResult(obj);
                    }catch (Throwable e1){
                    }finally{
                        swiper.setRefreshing(false);
                    }
                }

                // Posting defers the server check until the current call, such as onCreateView,
                // has returned.
                if (mHandler != null) {
                    final String tsktype =  task_type;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadDataInner(tsktype);
                        }
                    });
                } else {
                    downloadDataInner(task_type);
                }
            }
        } catch (Throwable e1) {
        }
	}

    private void downloadDataInner(final String task_type){
        //数据是否太旧
        String cachedTime = StringCache.Get(getActivity(), "POST_user_self_task_list_time_" + task_type);
        // For example, a stamp 3000 ms old with count 12 skips the request, while a stamp 6000 ms
        // old sends it; count 0 forces a request even inside the 5 seconds.
        if (cachedTime == null || System.currentTimeMillis() - Long.parseLong(cachedTime) > 5000 ||count==0) {
            // The stamp is written before the request is sent, so calls within the next 5 seconds
            // skip even if this request fails.
            StringCache.Set(getActivity(), "POST_user_self_task_list_time_" + task_type, Long.toString(System.currentTimeMillis()));
            // Cancels this activity's pending task list and paging calls before the new list
            // request; the other screens' requests of the activity go on.
            APICaller.cancelAllRequests(getActivity(), "/user/self/task/list");
            APICaller.cancelAllRequests(getActivity(), "/dataset/");
            // The body is, for example, {"types":["commited"], "count": 600}.
            APICaller.postWithSign(getContext(), "/user/self/task/list", "{\"types\":" + task_type + ", \"count\": 600}", new FutureCallback<JSONObject>() {
                @Override
                public void onCompleted(Exception e, JSONObject result) {
                    if (e == null) {
                        try {
                            // A non-"ok" reply shows the server's "msg" as a toast and keeps the
                            // current rows.
                            if (!((String) result.get("errtype")).equals("ok")) {
                                Toast.makeText(getActivity(), (String) result.get("msg"), Toast.LENGTH_LONG).show();
                            } else {
                                JSONArray list = result.getJSONArray("list");
                                String stringRet = list.toString();
                                String cachedResult = StringCache.Get(getActivity(), "POST_user_self_task_list_" + task_type);
                                // An identical reply changes nothing. A different one replaces the
                                // cache, rebuilds the rows and asks MineFragment.instance to
                                // recount, so that static must be set by then.
                                if (cachedResult == null || !cachedResult.equals(stringRet)) {
                                    StringCache.Set(getActivity(), "POST_user_self_task_list_" + task_type, stringRet);
                                    arrayList.clear();
                                    adapter.notifyDataSetChanged();
                                    showResult(list);
                                    MineFragment.instance.getTasksCount();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }
    }
	
	/**
	 * Requests the next page from "/dataset/<dataId>" starting at arrayList.size()-1; for example,
	 * 10 rows give start 9 and count 7.
	 */
	public void ContinueData()
	{
		APICaller.postWithSign(getActivity(), "/dataset/" + dataId, "{\"start\":" + Integer.valueOf(arrayList.size()-1).toString() + ", \"count\": 7}",
				new FutureCallback<JSONObject>() {

					@Override
					public void onCompleted(Exception e, JSONObject result) {
						if(e != null)
						{
							Toast.makeText(getActivity(), "获取数据失败，无网络或网络不稳定", Toast.LENGTH_SHORT).show();
						}else
						try {
							if(!result.get("errtype").equals("ok"))
							{
								Toast.makeText(getActivity(), (String)result.get("msg"), Toast.LENGTH_LONG).show();
							}else
							{
                                JSONArray ret = result.getJSONArray("list");
                                // The check uses the rows held before this page; for example, with
                                // 10 rows, 7 received and count 20, hasMore becomes true.
                                if(arrayList.size()+ret.length()<count)
                                    hasMore = true;
                                else
                                    hasMore = false;
                                showData(ret);
                                swiper.setLoading(false);
							}

						} catch (Exception ex) {

							ex.printStackTrace();
						}
					}
				});

	}


	@Override
	public void onResume()
	{
		super.onResume();
		// Hands the list view to swiper here, because getListView needs the content view that
		// exists only after onCreateView.
		swiper.setListView(getListView());
	}
	
	/**
	 * Each task becomes one ArrayMap whose keys are the names TaskRestAdapter reads; the row and
	 * task id are both "id".
	 */
	private void showData(JSONArray list)
	{
		//showData添加数据前清空arrayList
		arrayList.clear();
		adapter.notifyDataSetChanged();
		try
		{
			int n_size = list.length();
			for (int i = 0; i < n_size; i++)
			{
				JSONObject item = (JSONObject) list.get(i);
				
				ArrayMap<String, Object> temp = new ArrayMap<String, Object>();
				temp.put("list_task_rest_title", item.get("title"));//任务标题
				temp.put("list_task_rest_img", R.drawable.ic_launcher);//GridView item显示图片
				temp.put("list_task_rest_class", item.getString("subject"));//科目
				temp.put("list_task_rest_status_about_user",item.getString("user_status"));//用户完成状态

				//根据截止时间转换显示内容。
				if(((String) temp.get("list_task_rest_status_about_user")).equals("not_commited")){
					String list_task_rest_time = item.getString("deadline");
					DateTime dtDeadline = new DateTime(list_task_rest_time);
					Duration duration = new Duration(DateTime.now(), dtDeadline);
					if (duration.getStandardSeconds() > 0) {
						if (duration.getStandardHours() >= 24) {
							list_task_rest_time = Long.toString(duration.getStandardDays()) + " 天后";
						} else if (duration.getStandardHours() < 24 && duration.getStandardHours() >= 1) {
							list_task_rest_time = Long.toString(duration.getStandardHours()) + " 小时后";
						} else if (duration.getStandardMinutes() <= 60) {
							list_task_rest_time = Long.toString(duration.getStandardMinutes()) + " 分钟后";
						} else {
							list_task_rest_time = APICaller.timeToHuman(list_task_rest_time) + " ";
						}
					} else {
						list_task_rest_time = "已";
					}
					temp.put("list_task_rest_time", list_task_rest_time + "截止");
				}else if(((String) temp.get("list_task_rest_status_about_user")).equals("commited")) {
					temp.put("list_task_rest_time", "待批改");
				}else if(((String) temp.get("list_task_rest_status_about_user")).equals("finish")) {
					// For example, point "90" gives "已完成，90分"; a missing point, or the string
					// "null", gives just "已完成".
					temp.put("list_task_rest_time", "已完成" + (item.has("point")&& !item.getString("point").equals("null") ? "，" + item.getString("point") + "分" : ""));
				}else if(((String) temp.get("list_task_rest_status_about_user")).equals("ignored")) {
					temp.put("list_task_rest_time", "已忽略");
				}
				// Every status other than "not_commited" and "ignored" gets the like count
				// appended; for example, "待批改" becomes "待批改，3 赞".
				if(!((String) temp.get("list_task_rest_status_about_user")).equals("not_commited") && !((String) temp.get("list_task_rest_status_about_user")).equals("ignored")) {
					temp.put("list_task_rest_time", ((String) temp.get("list_task_rest_time")) + "，" + item.getString("count_like") + " 赞");
				}
				temp.put("list_task_rest_task_type",item.getString("task_type"));//任务类型
				List<String> fileList = new ArrayList<>();
				JSONArray arr = item.getJSONArray("task_files");
				for(int j=0;j<arr.length();j++)
					fileList.add(arr.getString(j));
				// The file names are stored as an Object[], not as the List built above.
				temp.put("list_task_rest_task_files", fileList.toArray());
                // A null publish_time is passed on to timeToHuman as null instead of as the text
                // "null".
                temp.put("list_task_rest_date", "发布时间: " + APICaller.timeToHuman(item.isNull("publish_time") ? null : item.getString("publish_time")));

                //如果状态是待完成则不显示提交时间
				if (item.getString("user_status").equals("not_commited")) {
					// An uncommitted "courseware" task tells the user to download the materials
					// instead of saying "未提交".
					if (item.getString("task_type").equals("courseware")) {
						temp.put("list_task_rest_commit_time", "下载资料以完成任务 ");
					} else {
						temp.put("list_task_rest_commit_time", "未提交 ");
					}
				} else {
					temp.put("list_task_rest_commit_time", "提交时间: " + APICaller.timeToHuman(item.isNull("commit_time") ? null : item.getString("commit_time")));
				}

				temp.put("list_task_rest_content", item.getString("intro"));
				temp.put("list_task_rest_status", item.getString("status"));
				temp.put("list_task_rest_image_subject", null);
				temp.put("list_task_rest_image_task", null);
				temp.put("list_task_rest_task_id", item.getString("id"));
				temp.put("list_task_rest_image_hash_subject", item.isNull("subject_image_hash") ? null : item.getString("subject_image_hash"));//image_hash_subject 取得。
				temp.put("isLoadMore", 0);
				temp.put("id", item.getString("id"));
				arrayList.add(temp);
			}// for
			// The adapter is notified once, after all rows are added, and then the refreshing
			// state is cleared.
			adapter.notifyDataSetChanged();
			SwipeRefreshLayout swiper = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
			swiper.setRefreshing(false);
		} catch (Exception e)
		{
			// A bad item stops the loop: rows built before it stay in arrayList, but the final
			// notify and the refreshing reset are skipped.
			e.printStackTrace();
		}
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

	@Override
	public void onRefresh() {
        // The pull-to-refresh gesture takes the same path as refresh().
        WorksPublicFragment.needRefresh = 1;
		downloadData();
	}

    private Handler mHandler;
    private RefreshListViewLayout swiper;
	@Override
	public void onLoad() {
        if(hasMore){
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        ContinueData();
                    }
                });
            } else {
                ContinueData();
            }
        }else{
            swiper.setLoading(false);
        }
	}



	private static int heightOfAnimateBackground = -1;
	private boolean isLoadingMore = false;
	private static int stateOfAnimateBackground = 0;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showOrHideHeadArea(boolean show) {
		// Only the first page of the MineFragment pager hides or shows the header; a list shown
		// elsewhere (TaskListActivity) has no MineFragment parent and no header.
		if (getParentFragment() instanceof MineFragment && MineFragment.instance.pager.getCurrentItem() == 0)
			((MineFragment) getParentFragment()).showOrHideHeadArea(show, false);
	}
	
	@Override
	public void onScrollUp() {
		showOrHideHeadArea(false);
	}
	
	@Override
	public void onScrollDown() {
		showOrHideHeadArea(true);
	}
	
	/**
	 * True when the last visible position is the adapter's last index; for example, with 10 items
	 * and position 9 visible it is true. It is false when the list or its adapter is null.
	 */
	public static boolean isListViewAtBottom(ListView mListView) {
		return (mListView != null && mListView.getAdapter() != null && mListView.getLastVisiblePosition() == mListView.getAdapter().getCount() - 1);
	}


}
