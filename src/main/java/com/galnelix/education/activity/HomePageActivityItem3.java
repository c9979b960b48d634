/*
 * Shows one tab of the home page as a paged, pull-to-refresh list of courses fetched from
 * NetDataManager.getHomeCoursePage. attach registers a receiver for the course-type broadcast,
 * onCreate binds the views, and onResume starts a full reload when the type filter has changed
 * since the last load. getMore runs the request on a background thread, then applies the reply on
 * the UI thread by appending to dataList and pushing the result into the adapter. The reset paths
 * (initData, refreshData, onRefresh) and the reply handler share page, isLoading and dataList.
 * Tapping a row opens CourseDetailActivity for that course.
 */
package com.galnelix.education.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.llkj.cm.afinal.annotation.view.FinalBitmap;
import com.galnelix.base.ZwyCommon;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.decorate.FinalBitmapManager;
import com.galnelix.education.decorate.ModelBase;
import com.galnelix.education.decorate.ProgressDialogManager;
import com.galnelix.education.phone.R;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;

public class HomePageActivityItem3 implements ModelBase, View.OnClickListener,
		XListView.IXListViewListener {
	Activity mParent;
	View mContentView;
	XListView x_list;
	View list_view;
	UserDataManager userDataManager;
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	/**
	 * Last requested page. It is 1-based once a load has started, and 0 means the list was just
	 * reset.
	 */
	int page;
	/**
	 * Page size sent to the server. It is also the threshold that decides whether more pages may
	 * exist.
	 */
	int size = 10;
	String sort = "new";
	String CourseType = "";
	Adapter adapter;
	boolean isLoading = false;
	/**
	 * Course type used for the last full load; onResume compares it with CourseType.
	 */
	String old_type;
	/**
	 * Stores the broadcast typeID as the filter. It reloads at once only when the parent
	 * HomePageActivity reports index 2 as current; otherwise the next onResume sees the changed
	 * type and reloads then.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("show_type_action".equals(action)) {
				CourseType = intent.getStringExtra("typeID");
				if (((HomePageActivity) mParent).getCurrentIndex() == 2) {
					onResume();
				}
			}
		}
	};

	@Override
	public void attach(Activity aParent, View aContentView) {
		mParent = aParent;
		mContentView = aContentView;
		IntentFilter filter = new IntentFilter();
		filter.addAction("show_type_action");
		// Unregistered in onDestroy, so attach and onDestroy must pair up: unregisterReceiver
		// throws IllegalArgumentException for a receiver that was never registered.
		mParent.registerReceiver(receiver, filter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		userDataManager = UserDataManager.getInstance();
		initView();
	}

	View loading_view;
	View refresh_view;
	ImageView refresh_image;
	TextView notification_text;

	private void initView() {
		loading_view = mContentView.findViewById(R.id.loading_view);
		refresh_view = mContentView.findViewById(R.id.refresh_view);
		refresh_image = (ImageView) mContentView
				.findViewById(R.id.refresh_image);
		refresh_image.setOnClickListener(this);
		notification_text = (TextView) mContentView
				.findViewById(R.id.notification_text);
		x_list = (XListView) mContentView.findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		// Load-more stays off until a reply returns a full page of size items.
		x_list.setPullLoadEnable(false);
		x_list.setDivider(null);
		adapter = new Adapter();
		x_list.setAdapter(adapter);
		list_view = mContentView.findViewById(R.id.list_view);
		// Records the first visible row in index, which is restored after each reply and in
		// onResume.
		x_list.setOnScrollListener(new LvScrollEvent());
	}

	/**
	 * Setting page to 0 makes getMore's increment request page 1.
	 */
	private void initData() {
		loading_view.setVisibility(View.VISIBLE);
		size = 10;
		page = 0;
		dataList.clear();
		getMore();
	}

	/**
	 * isLoading stops overlapping requests. A call made while busy only closes the pull indicators
	 * and shows a toast. A reset made meanwhile (page back to 0) drops the running request's reply,
	 * and the list loads again from page 1.
	 */
	private void getMore() {
		if (isLoading) {
			x_list.stopLoadMore();
			x_list.stopRefresh();
			ZwyCommon.showToast("正在加载...");
		} else {
			isLoading = true;
			page++;
			// Snapshot of the page this request is for. The reply compares it with page to detect
			// a reset made in the meantime.
			final int loadPage = page;
			new Thread() {
				public void run() {

					final String res = NetDataManager.getHomeCoursePage(
							userDataManager.getUserId() + "", CourseType, sort,
							page, size);
					mParent.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Example: a request for page 2 is running when onRefresh sets page to
							// 0 and calls getMore, which only toasts because isLoading is set.
							// When the page 2 reply arrives, page (0) differs from loadPage (2),
							// so the reply is dropped and getMore starts over at page 1.
							if (page != loadPage) {
								isLoading = false;
								getMore();
								return;
							}
							loading_view.setVisibility(View.GONE);
							isLoading = false;
							x_list.stopLoadMore();
							x_list.stopRefresh();
							if (progressDialogManager != null) {
								progressDialogManager.cancelWaiteDialog();
							}
							if (TextUtils.isEmpty(res)) {
								// Undoes the increment so the next load-more asks for the same
								// page again.
								page--;
								ZwyCommon.showToast("数据获取失败，请检查网络后重试");
							} else {
								CommonDataInfo resultInfo = new CommonDataInfo(
										res);
								JSONArray jsonArray = resultInfo
										.getJSONArray("courseList");
								if (jsonArray != null) {
									List<CommonDataInfo> resultList = CommonDataInfo
											.doHttpStaff(jsonArray);
									if (resultList != null
											&& resultList.size() > 0) {
										dataList.addAll(resultList);
										// A short page means the server has no more rows. With
										// size 10, a reply of 7 rows disables pull-to-load.
										if (resultList.size() < size) {
											x_list.setPullLoadEnable(false);
										} else {
											x_list.setPullLoadEnable(true);
										}
									} else {
										x_list.setPullLoadEnable(false);
										ZwyCommon.showToast("没有数据");
									}
								} else {
									x_list.setPullLoadEnable(false);
									// With no courseList in the reply, the page is rolled back.
									// The message mapped from resultCode in msgMap is shown,
									// falling back to resultMsg, or nothing if both are empty.
									page--;
									String resultMsg = resultInfo
											.getString("resultMsg");
									String resultCode = resultInfo
											.getString("resultCode");
									String msg = NetDataManager.msgMap
											.get(resultCode);
									if (TextUtils.isEmpty(msg)) {
										if (!TextUtils.isEmpty(resultMsg)) {
											ZwyCommon.showToast(resultMsg);
										}
									} else {
										ZwyCommon.showToast(msg);
									}
								}
							}
							// Runs on every non-stale reply, including failures, so the empty view
							// is toggled even when nothing was added.
							adapter.updateListView(dataList);
							x_list.setSelection(index);
						}
					});
				}
			}.start();
		}
	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {
		mParent.unregisterReceiver(receiver);
	}

	/**
	 * Cleared when the filter changes; set after initData so later resumes only restore the scroll
	 * position.
	 */
	boolean isloaded = false;

	/**
	 * Reloads on the first call or when the type differs from old_type, treating null and empty as
	 * the same; otherwise it only restores the scroll position.
	 */
	@Override
	public void onResume() {
		if (!TextUtils.isEmpty(CourseType)) {
			if (!CourseType.equals(old_type)) {
				isloaded = false;
			}
		} else {
			if (!TextUtils.isEmpty(old_type)) {
				isloaded = false;
			}
		}
		if (!isloaded) {
			old_type = CourseType;
			initData();
			isloaded = true;
		}
		x_list.setSelection(index);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.refresh_image) {
			refreshData();
		}
	}

	/**
	 * Handles a tap on the refresh icon in the empty view: it hides that view, shows the loading
	 * indicator and restarts from page 1.
	 */
	private void refreshData() {
		refresh_view.setVisibility(View.GONE);
		loading_view.setVisibility(View.VISIBLE);
		dataList.clear();
		page = 0;
		getMore();
	}

	class Adapter extends BaseAdapter {
		private List<CommonDataInfo> list;
		FinalBitmap fb = FinalBitmapManager.getFinalBitmap();

		public Adapter() {
			list = new ArrayList<CommonDataInfo>();
		}

		/**
		 * Copies the given entries into the adapter's own list, so later changes to dataList don't
		 * show until the next call. A null or empty list shows the refresh view in place of the
		 * list.
		 */
		public void updateListView(List<CommonDataInfo> list) {
			this.list.clear();
			if (list != null) {
				this.list.addAll(list);
			}

			if (this.list != null && this.list.size() > 0) {
				hideEmptyView();
			} else {
				showEmptyView();
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int postion, View view, ViewGroup arg2) {
			Holder holder;
			if (view == null) {
				holder = new Holder();
				view = View.inflate(mParent, R.layout.home_item_view, null);
				holder.click_view = view.findViewById(R.id.click_view);
				holder.Average_view = (LinearLayout) view
						.findViewById(R.id.Average_view);
				holder.CourseTitle = (TextView) view
						.findViewById(R.id.CourseTitle);
				holder.Teacher = (TextView) view.findViewById(R.id.Teacher);
				holder.CreateUser = (TextView) view
						.findViewById(R.id.CreateUser);
				holder.Expenses = (TextView) view.findViewById(R.id.Expenses);
				holder.SettleExpenses = (TextView) view
						.findViewById(R.id.SettleExpenses);
				holder.Studys = (TextView) view.findViewById(R.id.Studys);
				holder.CoverImageUrl = (ImageView) view
						.findViewById(R.id.CoverImageUrl);
				holder.free_view = (TextView) view.findViewById(R.id.free_view);
				holder.price_view = view.findViewById(R.id.price_view);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			CommonDataInfo info = list.get(postion);
			final String CourseId = info.getString("courseID");
			final String CoverImageUrl = info.getString("coverImageUrl");
			final String CourseTitle = info.getString("courseTitle");
			final String Teacher = info.getString("teacher");
			final String CreateUser = info.getString("createUser");
			final String Expenses = info.getString("expenses");
			final String SettleExpenses = info.getString("settleExpenses");
			final String Studys = info.getString("studys");
			String Average = info.getString("score");
			initStarView(Average, holder.Average_view);
			if (!TextUtils.isEmpty(CoverImageUrl)) {
				fb.display(holder.CoverImageUrl, CoverImageUrl);
			} else {
				holder.CoverImageUrl.setImageDrawable(null);
			}
			holder.CourseTitle.setText(CourseTitle);
			holder.Teacher.setText("主讲:" + Teacher);
			holder.CreateUser.setText("发布者:" + CreateUser);
			holder.Expenses.setText("原价:" + Expenses);
			holder.SettleExpenses.setText(SettleExpenses);
			// A missing or unparsable price stays 0 and so counts as free. For example, "0.00" and
			// a null value both show free_view and hide price_view.
			float SettleExpensesFloat = 0;
			try {
				SettleExpensesFloat = Float.valueOf(SettleExpenses);
			} catch (Exception e) {
			}
			if (SettleExpensesFloat == 0) {
				holder.free_view.setVisibility(View.VISIBLE);
				holder.price_view.setVisibility(View.GONE);
			} else {
				holder.free_view.setVisibility(View.GONE);
				holder.price_view.setVisibility(View.VISIBLE);
			}
			holder.Studys.setText(Studys);
			holder.click_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.putExtra("courseID", CourseId);
					intent.setClass(mParent, CourseDetailActivity.class);
					mParent.startActivity(intent);
				}
			});
			return view;
		}

		// Every two points of the score fill one of the five stars
		private void initStarView(String Average, LinearLayout Average_view) {
			if (!TextUtils.isEmpty(Average)) {
				float AverageFloat = 0;
				try {
					AverageFloat = Float.valueOf(Average);
				} catch (Exception e) {
				}
				int[] res = new int[5];
				// The score is truncated to an int before dividing: 7.9 becomes 7, so temp1 is 3,
				// giving three full stars and two empty ones. Scores of 10 or more fill all five,
				// and an unparsable score stays 0 and leaves every star empty.
				int temp1 = (int) AverageFloat / 2;
				int temp2 = (int) AverageFloat % 2;
				for (int i = 0; i < 5; i++) {
					if (i < temp1) {
						res[i] = R.drawable.full_star;
					} else {
						res[i] = R.drawable.null_star;
					}
				}
				// Each child of Average_view is cast to ImageView and gets the star at its own
				// position.
				for (int i = 0; i < Average_view.getChildCount(); i++) {
					((ImageView) Average_view.getChildAt(i))
							.setImageResource(res[i]);
				}
			} else {
				for (int i = 0; i < Average_view.getChildCount(); i++) {
					((ImageView) Average_view.getChildAt(i))
							.setImageResource(R.drawable.null_star);
				}
			}
		}

		/**
		 * Caches a row's child views so recycled rows skip findViewById.
		 */
		class Holder {
			LinearLayout Average_view;
			TextView CourseTitle;
			TextView Teacher;
			TextView CreateUser;
			TextView Expenses;
			TextView SettleExpenses;
			TextView Studys;
			ImageView CoverImageUrl;
			View click_view;
			TextView free_view;
			View price_view;
		}
	}

	/**
	 * Swaps the list for the refresh view; updateListView calls it when there are no entries.
	 */
	public void showEmptyView() {
		list_view.setVisibility(View.GONE);
		refresh_view.setVisibility(View.VISIBLE);
	}

	public void hideEmptyView() {
		list_view.setVisibility(View.VISIBLE);
		refresh_view.setVisibility(View.GONE);
	}

	/**
	 * Pull-down refresh clears the list and restarts at page 1. If a load is already running,
	 * getMore's stale-reply check replays it.
	 */
	@Override
	public void onRefresh() {
		dataList.clear();
		page = 0;
		getMore();
	}

	@Override
	public void onLoadMore() {
		getMore();
	}

	/**
	 * First visible row, written by LvScrollEvent.
	 */
	int index = 0;

	class LvScrollEvent implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			index = firstVisibleItem;
		}
	}

	ProgressDialogManager progressDialogManager;
}
