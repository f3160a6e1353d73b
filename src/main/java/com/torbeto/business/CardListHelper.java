/*
 * Shows a paged, time-ordered list of JSON cards in a RecyclerView inside the given parent,
 * fetching pages through a CardListLoader. The constructor builds or reuses the RecyclerView,
 * wires pull-to-refresh when the parent is a SwipeRefreshLayout, and starts the first load. load
 * lets one request run at a time through isLoading and applies each answer on the UI thread. After
 * a full page it moves maxTime to the reply's minTime, so the next scroll-triggered page asks for
 * older items; a short page sets isLoadFinish, which stops paging until a refresh.
 */
package com.torbeto.business;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardListHelper {
	private CardListAdapter adapter;
	/**
	 * Besides setting the request size, this is the bar for ending: a scroll page shorter than
	 * this marks the list finished.
	 */
	private int countEveryTime = 20; // 每次加载多少条
	private boolean isLoadFinish = false; // 是否已加载完毕
	private LinearLayoutManager layoutManager;
	/**
	 * Set only after a full page, from the reply's minTime, and sent as the time bound on scroll
	 * loads; it stays -1 until then.
	 */
	private double maxTime = -1; // 已加载最大时间
	private boolean isLoading = false; // 是否正在加载
	private ViewGroup parent;
	private RecyclerView recyclerView;
	private SwipeRefreshLayout swiper;
	private CardListLoader dataLoader;

	public CardListHelper(ViewGroup view, CardListLoader loader) {
		parent = view;
		// Pull-to-refresh and the spinner exist only when the parent itself is a
		// SwipeRefreshLayout; otherwise swiper stays null and each use of it is skipped.
		if (parent instanceof SwipeRefreshLayout) {
			swiper = (SwipeRefreshLayout) parent;
		}
		dataLoader = loader;

		if (swiper != null)
			swiper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// A refresh clears the finished flag and reloads with -1, so load clears the
					// adapter first; it asks for 15, so a reply under 15 ends paging. If a load is
					// already running, this request is dropped and the running load's finally step
					// stops the spinner.
					isLoadFinish = false;
					load(-1, 0, 15);
				}
			});
		if (recyclerView == null) {
			// The parent's tag holds the RecyclerView it already contains, so a second helper on
			// the same parent reuses that view instead of adding another; release sets the tag
			// back to null.
			if (parent.getTag() == null) {
				recyclerView = new RecyclerView(parent.getContext());
				parent.addView(recyclerView);
				parent.setTag(recyclerView);
				createRecycleView(recyclerView);
			} else {
				RecyclerView v = (RecyclerView) parent.getTag();
				createRecycleView(v);
			}
		}
		// 加载数据
		isLoadFinish = false;
		// A negative time bound marks a fresh load, so the adapter is cleared before the first
		// page is added.
		load(-1, 0, countEveryTime);
	}

	/**
	 * The spinner appears only if the load is still running 300 ms later, so fast answers never
	 * flash it.
	 */
	private void showWaiting() {
		if(swiper==null) return;
		swiper.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (swiper != null && isLoading)
					swiper.setRefreshing(true);
			}
		}, 300);
	}

	private void createRecycleView(RecyclerView _rv) {
		recyclerView = _rv;
		ViewGroup.LayoutParams vlp = recyclerView.getLayoutParams();
		vlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		vlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		recyclerView.setLayoutParams(vlp);
		setLayoutManager();
		adapter = new CardListAdapter(recyclerView.getContext());
		recyclerView.setAdapter(adapter);
		DefaultItemAnimator di = new DefaultItemAnimator();
		recyclerView.setItemAnimator(di);
		// Returning true consumes touches while refreshing, so the list can't be scrolled or
		// tapped until the load ends; with no swiper, touches pass through.
		recyclerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return swiper != null && swiper.isRefreshing();
			}
		});
		if (swiper != null)
			swiper.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return swiper.isRefreshing();
				}
			});
		recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			private int lastVisibleItem;

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// A scroll load starts when scrolling stops with the last visible item within four
				// of the end: with 20 items, last visible index 15 gives 16 >= 16 and loads; index
				// 14 gives 15 >= 16 and doesn't.
				if (newState == RecyclerView.SCROLL_STATE_IDLE
						&& lastVisibleItem + 1 >= adapter.getItemCount() - 4 && !isLoadFinish) {
					load(maxTime, 0, countEveryTime);
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				lastVisibleItem = layoutManager.findLastVisibleItemPosition();
			}
		});
		recyclerView.setHasFixedSize(true);
	}

	private void setLayoutManager() {
		layoutManager = new LinearLayoutManager(recyclerView.getContext(),
				LinearLayoutManager.VERTICAL, false);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
	}

	/**
	 * 加载数据
	 */
	private void load(final double requestedMaxTime, final double minTime, final int count) {
		// A call made while a request is running is dropped, not queued.
		if (isLoading)
			return;
		isLoading = true;
		showWaiting();
		Log.d("CardList/CardListHelper", "loadItem start, calling APIs");
		dataLoader.GetListItem(requestedMaxTime, minTime, count, new CardListLoadCallback() {
			@Override
			public void onCardListLoadFinish(final String exception, final JSONArray items, final double minTime) {
				try {
					// The loader may answer on another thread, so the result is applied through
					// parent.post on the UI thread, where the adapter and views can be changed.
					parent.post(new Runnable() {
						@Override
						public void run() {
							try {
								Log.d("CardList/CardListHelper", "onCardListLoadFinish start");
								if (exception != null) {
									Toast.makeText(parent.getContext(), "加载失败：" + exception, Toast.LENGTH_LONG).show();
								} else {
									List<JSONObject> itemsFinal = new ArrayList<JSONObject>();
									for (int i = 0; i < items.length(); i++) {
										itemsFinal.add(items.getJSONObject(i));
									}
									Log.d("CardList/CardListHelper", "loadItem ended, adding items, count = " + itemsFinal.size());
									if (requestedMaxTime < 0) adapter.clearAll();
									adapter.AddItems(itemsFinal);
									// 判断是否已全部加载完
									if (itemsFinal.size() < count) {
										// Example: asked for 20 and got 7, so paging ends; got 20
										// with minTime 1500, so the next scroll load sends 1500 as
										// its maxTime.
										isLoadFinish = true;
									} else {
										// The next page asks for items older than the oldest time received.
										maxTime = minTime;
									}
								}
							} catch (Throwable e) {
								Log.i("CardList", e.getMessage());
							} finally {
								// Always clearing isLoading and the spinner here, even after an
								// error, keeps later loads from being blocked.
								isLoading = false;
								if (swiper!=null)
									swiper.setRefreshing(false);
							}
						}
					});
				} catch (Throwable e){
					Log.i("CardList",e.getMessage());
				}
			};
		});
	}

	/**
	 * After this call the helper holds no views or loader, so it must not be used again; the
	 * parent's tag and the swiper's listeners are cleared so a new helper can take the parent.
	 */
	public void release() {
		parent.removeAllViews();
		parent.setTag(null);
		if (swiper != null) {
			swiper.setOnRefreshListener(null);
			swiper.setOnTouchListener(null);
		}
		parent = null;
		swiper = null;
		recyclerView = null;
		dataLoader = null;
	}

	/**
	 * Linear layout manager whose measured size is the sum of its items' sizes along the
	 * orientation, with the cross size taken from the first item; an EXACTLY spec replaces either
	 * with the given size.
	 */
	public class MyLinearLayoutManager extends LinearLayoutManager {
		private int[] mMeasuredDimension = new int[2];

		public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
			super(context, orientation, reverseLayout);
		}

		@Override
		public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {

			final int widthMode = View.MeasureSpec.getMode(widthSpec);
			final int heightMode = View.MeasureSpec.getMode(heightSpec);
			final int widthSize = View.MeasureSpec.getSize(widthSpec);
			final int heightSize = View.MeasureSpec.getSize(heightSpec);

			int width = 0;
			int height = 0;
			// Vertical example with items 300x100, 280x120 and 310x80: height 300, width 300 from
			// the first item.
			for (int i = 0; i < getItemCount(); i++) {

				measureScrapChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i,
						View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(i,
						View.MeasureSpec.UNSPECIFIED), mMeasuredDimension);

				if (getOrientation() == LinearLayoutManager.HORIZONTAL) {
					width = width + mMeasuredDimension[0];
					if (i == 0) {
						height = mMeasuredDimension[1];
					}
				} else {
					height = height + mMeasuredDimension[1];
					if (i == 0) {
						width = mMeasuredDimension[0];
					}
				}
			}
			switch (widthMode) {
				case View.MeasureSpec.EXACTLY:
					width = widthSize;
				case View.MeasureSpec.AT_MOST:
				case View.MeasureSpec.UNSPECIFIED:
			}

			switch (heightMode) {
				case View.MeasureSpec.EXACTLY:
					height = heightSize;
				case View.MeasureSpec.AT_MOST:
				case View.MeasureSpec.UNSPECIFIED:
			}

			setMeasuredDimension(width, height);
		}

		/**
		 * Measures the view for a position against the given specs minus this manager's padding,
		 * writes its size plus margins into measuredDimension, and hands the view back to the
		 * recycler.
		 */
		private void measureScrapChild(RecyclerView.Recycler recycler, int position, int widthSpec,
									   int heightSpec, int[] measuredDimension) {

			View view = recycler.getViewForPosition(position);


			if (view != null) {
				RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view
						.getLayoutParams();
				int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
						getPaddingLeft() + getPaddingRight(), p.width);
				int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
						getPaddingTop() + getPaddingBottom(), p.height);
				view.measure(childWidthSpec, childHeightSpec);
				measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin
						+ p.rightMargin;
				measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin
						+ p.topMargin;
				recycler.recycleView(view);
			}
		}
	}
}
