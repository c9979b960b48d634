/*
 * Shows the logged-in user's discussions as a list inside a view owned by a host activity. attach
 * stores the activity and root view, onCreate binds the views and adapter, and each onResume
 * clears the data and fetches again. Fetching runs the network call on a background thread, then
 * posts back to the UI thread to hide the loading view, reset isLoading, parse the "discussList"
 * array into dataList and pass it to the adapter, which switches between the list and the empty
 * panel. Tapping the refresh image opens the login screen or reloads, and tapping a row opens the
 * detail screen.
 */
package com.galnelix.education.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnelix.base.ZwyCommon;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.decorate.ModelBase;
import com.galnelix.education.decorate.ProgressDialogManager;
import com.galnelix.education.phone.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MyDiscussionsActivityItem2 implements ModelBase, View.OnClickListener {
	Activity mParent;
	View mContentView;

	View loading_view;
	ImageView refresh_image; // 刷新
	TextView notification_text; // 提示文字
	View refresh_view;
	View content_view;

	ListView listView;
	Adapter adapter;

	UserDataManager userDataManager;
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();

	ProgressDialogManager progressDialogManager;
	/**
	 * Set before the worker thread starts and cleared in the UI-thread callback, so a second
	 * getMore during a request only shows a toast instead of starting a parallel request.
	 */
	boolean isLoading = false; // 是否正在加载
	/**
	 * Sent to getMyDiscuss as its second argument.
	 */
	String isMyTheme = "0";
	boolean isloaded=false;
	/**
	 * Must run before onCreate, because initView finds every view through mContentView.
	 */
	@Override
	public void attach(Activity aParent, View aContentView) {

		mParent = aParent;
		mContentView = aContentView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		userDataManager = UserDataManager.getInstance();
		initView();
	}

	private void initView() {
		loading_view = mContentView.findViewById(R.id.loading_view);
		refresh_view = mContentView.findViewById(R.id.refresh_view);

		refresh_image = (ImageView) mContentView.findViewById(R.id.refresh_image);
		refresh_image.setOnClickListener(this);
		notification_text = (TextView) mContentView.findViewById(R.id.notification_text);

		content_view = mContentView.findViewById(R.id.content_view);

		listView = (ListView) mContentView.findViewById(R.id.list_view);
		adapter = new Adapter();
		listView.setAdapter(adapter);

	}

	private void initData() {
		getMore();
	}

	// 获取数据
	private void getMore() {
		if (isLoading) {
			ZwyCommon.showToast("正在加载...");
			return;
		}
		// When not logged in, no request is made: the empty panel shows the login prompt and the
		// loading view is hidden.
		if (!userDataManager.isLogin()) {
			showEmptyView();
			loading_view.setVisibility(View.GONE);
			isLoading = false;
			return;
		}
		isLoading = true;
		new Thread() {
			@Override
			public void run() {
				// Runs on the worker thread; the user id becomes a string by concatenation, and
				// every later argument is null.
				final String res = NetDataManager.getMyDiscuss(userDataManager.getUserId() + "", isMyTheme, null, null, null, null,
						null, null, null, null, null, null, null);
				// All view and list changes happen inside this posted Runnable, because views may
				// only be touched on the UI thread.
				mParent.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loading_view.setVisibility(View.GONE);
						isLoading = false;
						if (progressDialogManager != null) {
							progressDialogManager.cancelWaiteDialog();
						}
						// A null or empty response is a failure; dataList is not cleared here, but
						// onResume and refreshData empty it before fetching, so the adapter then
						// shows the empty panel.
						if (TextUtils.isEmpty(res)) {
							// 提示错误
							ZwyCommon.showToast("数据获取失败，请稍后重试");
						} else {
							// update view
							dataList.clear();
							CommonDataInfo resultInfo = new CommonDataInfo(res);
							JSONArray jsonArray = resultInfo.getJSONArray("discussList");
							if (jsonArray != null) {
								List<CommonDataInfo> resultList = CommonDataInfo.doHttpStaff(jsonArray);
								// An empty array leaves dataList empty and shows a "no data"
								// toast.
								if (resultList != null && resultList.size() > 0) {
									dataList.addAll(resultList);
								} else {
									ZwyCommon.showToast("没有数据");
								}
							} else {
								// Without "discussList", a message mapped from resultCode through
								// msgMap wins, then a non-empty resultMsg, otherwise nothing is
								// shown.
								String resultMsg = resultInfo.getString("resultMsg");
								String resultCode = resultInfo.getString("resultCode");
								String msg = NetDataManager.msgMap.get(resultCode);
								if (TextUtils.isEmpty(msg)) {
									if (!TextUtils.isEmpty(resultMsg)) {
										ZwyCommon.showToast(resultMsg);
									}
								} else {
									ZwyCommon.showToast(msg);
								}
							}
						}
						// Runs on every outcome, so the list and empty panel always match
						// dataList.
						adapter.updateListView(dataList);
					}
				});

			}
		}.start();

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onResume() {
		dataList.clear();
		initData();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only refresh_image registers this class as its listener.
		if (id == R.id.refresh_image) {
			if (!userDataManager.isLogin()) {
				showEmptyView();
				ZwyCommon.showToast("请先登录");
				loading_view.setVisibility(View.GONE);
				isLoading = false;
				Intent infoIntent = new Intent();
				infoIntent.setClass(mParent, LoginActivity.class);
				mParent.startActivity(infoIntent);
			} else {
				refreshData();
			}
		}
	}

	/**
	 * Swaps the refresh panel for the loading indicator; the fetch callback hides the indicator
	 * again.
	 */
	private void refreshData() {
		refresh_view.setVisibility(View.GONE);
		loading_view.setVisibility(View.VISIBLE);
		dataList.clear();
		getMore();
	}

	/**
	 * The image and text depend on login state: a login prompt, or a tap-to-refresh "no data"
	 * message.
	 */
	public void showEmptyView() {
		content_view.setVisibility(View.GONE);
		if (!userDataManager.isLogin()) {
			refresh_image.setImageResource(R.drawable.login_no_login);
			notification_text.setText("请先登录");
		} else {
			refresh_image.setImageResource(R.drawable.default_no_data_search);
			notification_text.setText("没有数据,点击刷新");
		}
		refresh_view.setVisibility(View.VISIBLE);
	}

	public void hideEmptyView() {
		content_view.setVisibility(View.VISIBLE);
		refresh_view.setVisibility(View.GONE);
	}

	class Adapter extends BaseAdapter {
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

		public Adapter() {
		}

		/**
		 * Copies the entries into the adapter's own list, so clearing dataList later does not
		 * change what the ListView shows until the next update; null counts as empty.
		 */
		public void updateListView(List<CommonDataInfo> list) {

			this.list.clear();
			if (list != null) {
				this.list.addAll(list);
			}
			// this.list is never null here, so only its size chooses between list and empty panel.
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
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int postion, View view, ViewGroup parent) {
			Holder holder;
			// Rows are recycled: a view is inflated only when none is offered, and its child views
			// are cached in a Holder through setTag.
			if (view == null) {
				holder = new Holder();
				view = View.inflate(mParent, R.layout.my_discussions_mydiscussions_item_view, null);
				holder.click_view = view.findViewById(R.id.click_view);
				holder.discussion_title = (TextView) view.findViewById(R.id.discussion_title);
				holder.discussion_content = (TextView) view.findViewById(R.id.discussion_content);

				holder.icon_arrow_image = (ImageView) view.findViewById(R.id.icon_arrow_image);
				holder.icon_bubble_image = (ImageView) view.findViewById(R.id.icon_bubble_image);

				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			final CommonDataInfo info = list.get(postion);
			String CourseTitle = info.getString("courseTitle");
			String MainComment = info.getString("mainComment");
			String pic = info.getString("pic");
			String wav = info.getString("wav");
			// Markers are appended to the comment text, e.g. "hello" with both pic and wav set
			// becomes "hello[图片] [语音]".
			if (!TextUtils.isEmpty(pic)) {
				MainComment = MainComment + "[图片] ";
			}
			if (!TextUtils.isEmpty(wav)) {
				MainComment = MainComment + "[语音]";
			}
			holder.discussion_content.setText(MainComment);
			holder.discussion_title.setText(CourseTitle);
			// A new listener is set on every bind, so a recycled row opens the item now at its
			// position.
			holder.click_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("title", "我的讨论");
					intent.putExtra("IsCreateUser", "0");
					intent.putExtra("isMyTheme", "0");
					// The chosen item reaches the detail screen through this static field, not
					// through the intent; the extras carry only strings.
					MyDiscussionsDetailActivity.current_info = info;
					intent.setClass(mParent, MyDiscussionsDetailActivity.class);
					mParent.startActivity(intent);
				}
			});
			return view;
		}

		class Holder {
			View click_view;
			TextView discussion_title;
			TextView discussion_content;
			ImageView icon_arrow_image;
			ImageView icon_bubble_image;
		}

	}

}
