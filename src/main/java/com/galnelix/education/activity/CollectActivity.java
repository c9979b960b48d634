/*
 * Shows the logged-in user's favorite courses in a list and lets them pick courses to remove from
 * it. Both the plain fetch and the delete go through getMore. getMore sends the pending CourseIDs
 * and editState on a background thread, both null for a fetch. It then rebuilds dataList on the UI
 * thread and passes it to the inner Adapter, which switches between the list and the empty/refresh
 * view. Delete mode (isDelete) and the checked IDs (checkList) are shared by the button, the row
 * checkboxes and the row clicks. Every server response resets both.
 */
package com.galnelix.education.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.llkj.cm.afinal.annotation.view.FinalBitmap;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.base.ZwyCommon;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.decorate.FinalBitmapManager;
import com.galnelix.education.decorate.ProgressDialogManager;
import com.galnelix.education.phone.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 我的收藏界面
 */
public class CollectActivity extends SuperActivity implements
		View.OnClickListener {
	View loading_view;
	View refresh_view;
	ImageView refresh_image;
	TextView notification_text;
	ListView listView;
	View content_view;
	Adapter adapter;
	/**
	 * Changed only on the UI thread; the adapter keeps its own copy, refreshed through
	 * updateListView.
	 */
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	/** 是否处于删除状态 */
	boolean isDelete = false;
	/** 选中的用来删除的条目的ID */
	ArrayList<String> checkList = new ArrayList<String>();
	Button delete_button;
	ProgressDialogManager progressDialogManager;
	
	/**
	 * Pending delete request as IDs each followed by "#", e.g. "12#34#"; null means the next
	 * request is a plain fetch.
	 */
	String CourseIDs;
	/**
	 * Set to "del" together with CourseIDs and cleared with it; null for a plain fetch.
	 */
	String editState;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The login screen is opened but creation continues; getMore then shows the not-logged-in
		// empty view instead of fetching.
		if (!userDataManager.isLogin()) {
			ZwyCommon.showToast("请先登录");
			Intent infoIntent = new Intent();
			infoIntent.setClass(CollectActivity.this, LoginActivity.class);
			startActivity(infoIntent);
		}
		setContentView(R.layout.collect_view);
		checkList.clear();
	}

	@Override
	public void initTitle() {

	}

	@Override
	public void initView() {
		loading_view = findViewById(R.id.loading_view);
		refresh_view = findViewById(R.id.refresh_view);
		refresh_image = (ImageView) findViewById(R.id.refresh_image);
		refresh_image.setOnClickListener(this);
		notification_text = (TextView) findViewById(R.id.notification_text);
		content_view = findViewById(R.id.content_view);
		listView = (ListView) findViewById(R.id.grid_view);
		content_view.setVisibility(View.GONE);
		adapter = new Adapter();
		listView.setAdapter(adapter);
		delete_button = (Button) findViewById(R.id.delete_button);
		delete_button.setOnClickListener(this);
		refreshDeleteButton();
	}

	private void initData() {
		getMore();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both branches refetch, so returning from login or course detail reloads the list; only
		// an empty list also swaps the refresh view for the loading view.
		if (dataList.size() == 0) {
			refresh_view.setVisibility(View.GONE);
			loading_view.setVisibility(View.VISIBLE);
			dataList.clear();
			// 去刷新
			getMore();
		} else {
			dataList.clear();
			getMore();
		}
		// Each resume leaves delete mode with nothing selected.
		checkList.clear();
		isDelete = false;
		refreshDeleteButton();
		
		MobclickAgent.onResume(this);
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPause(this);
	}

	/**
	 * Allows one request at a time; it is set on the UI thread before the thread starts and
	 * cleared in the response callback.
	 */
	boolean isLoading = false;

	private void getMore() {
		if (!userDataManager.isLogin()) {
			loading_view.setVisibility(View.GONE);
			showEmptyView();
		} else {

			// A delete confirmed here is not lost: CourseIDs stays set and the running request's
			// callback calls getMore again.
			if (isLoading) {
				ZwyCommon.showToast("正在加载...");
				return;
			}
			isLoading = true;
			// The values are captured so the thread sends what was pending at call time. The
			// callback then compares CourseIDs to ids by reference to see whether a newer delete
			// replaced it.
			final String ids = CourseIDs, state = editState;
			new Thread() {
				public void run() {
					final String res = NetDataManager.editMyFavorite( userDataManager.getUserId()+ "", ids, state);
					runOnUiThread(new Runnable() {
						public void run() {
							// Cleared before parsing, so an empty or failed response leaves no
							// rows and the adapter shows the empty view.
							dataList.clear();
							// Cleared after the response that sent them, so the next refresh is a
							// plain fetch and does not repeat the delete. A delete confirmed while
							// this request ran stays, and is sent at the end.
							if (CourseIDs == ids) {
								CourseIDs = null;
								editState = null; 
							}
							loading_view.setVisibility(View.GONE);
							isLoading = false;
							if (progressDialogManager != null) {
								progressDialogManager.cancelWaiteDialog();
							}
							if (TextUtils.isEmpty(res)) {
								ZwyCommon.showToast("数据获取失败，请稍后重试");
							} else {
								CommonDataInfo resultInfo = new CommonDataInfo(res);
								// Without "myFavoriteList" the reply is treated as an error. A
								// message mapped from resultCode is preferred over the server's
								// resultMsg, and with neither nothing is shown.
								JSONArray jsonArray = resultInfo .getJSONArray("myFavoriteList");
								if (jsonArray != null) {
									List<CommonDataInfo> resultList = CommonDataInfo .doHttpStaff(jsonArray);
									if (resultList != null && resultList.size() > 0) {
										dataList.addAll(resultList);
									} else {
										ZwyCommon.showToast("没有数据");
									}
								} else {
									String resultMsg = resultInfo.getString("resultMsg");
									String resultCode = resultInfo .getString("resultCode");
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
							// The list, delete mode and selection are refreshed here after every
							// response, success or failure.
							adapter.updateListView(dataList);
							isDelete = false;
							checkList.clear();
							refreshDeleteButton();
							// Sends a delete that was confirmed while this request was running.
							if (CourseIDs != null) {
								getMore();
							}
						}
					});
				};
			}.start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.refresh_image:
			if (!userDataManager.isLogin()) {
				loading_view.setVisibility(View.GONE);
				showEmptyView();
				Intent infoIntent = new Intent();
				infoIntent.setClass(CollectActivity.this, LoginActivity.class);
				startActivity(infoIntent);
			} else {

				// 去刷新
				refresh_view.setVisibility(View.GONE);
				loading_view.setVisibility(View.VISIBLE);
				dataList.clear();
				getMore();
			}
			break;
		case R.id.title_back_image:
			finish();
			break;
		case R.id.delete_button:
			// With items checked the tap asks to confirm the delete. Otherwise it enters delete
			// mode, or leaves it if already in it. The adapter is redrawn to show or hide the row
			// checkboxes.
			if (checkList.size() > 0) {
				showDeleteDialog();
			} else {
				isDelete = !isDelete;
			}
			refreshDeleteButton();
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	/**
	 * The label reads "取消" only in delete mode with nothing checked, since a tap then just leaves
	 * delete mode; otherwise it reads "删除".
	 */
	private void refreshDeleteButton() {
		if (isDelete) {
			if (checkList.size() == 0) {
				delete_button.setText("取消");
			} else {
				delete_button.setText("删除");
			}
		} else {
			delete_button.setText("删除");
		}
	}

	private void showDeleteDialog() {
		ZwyCommon.showTwoBtnDialog(CollectActivity.this, "提示", "确认删除所选课程？",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// For checked IDs "12" and "34" this builds "12#34#" with a trailing "#".
						// Each ID is also removed from userDataManager before the server replies.
						StringBuffer ids = new StringBuffer();
						for(int i = 0; i < checkList.size() ; i++) {
							String id = checkList.get(i);
							ids.append(id +"#" );
							userDataManager.removeID(id);
						}
						CourseIDs = ids.toString();
						editState = "del";
						
						// Emptied before the request so the button and rows show no selection
						// while the delete is in flight.
						checkList.clear();
						//此处请求网络，删除收藏
						getMore();
					}

				}, null);
	}

	/**
	 * Rows read the activity's isDelete and checkList directly, so any change to them needs
	 * notifyDataSetChanged to show.
	 */
	class Adapter extends BaseAdapter {

		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
		FinalBitmap fb = FinalBitmapManager.getFinalBitmap();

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
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row position is the ID; rows have no stable IDs across refreshes.
			return position;
		}

		@Override
		public View getView(int postion, View view, ViewGroup parent) {
			Holder holder;
			// Rows are recycled: child views are looked up once and kept in a Holder tag.
			if (view == null) {
				holder = new Holder();
				view = View.inflate(CollectActivity.this,
						R.layout.collect_item_view, null);
				holder.click_view = view.findViewById(R.id.click_view);
				holder.Average_view = view.findViewById(R.id.Average_view);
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
				holder.delete_checkbox = (CheckBox) view
						.findViewById(R.id.delete_checkbox);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			CommonDataInfo info = list.get(postion);
			final String CourseId = info.getString("courseID");

			if (isDelete) {
				holder.delete_checkbox.setVisibility(View.VISIBLE);
			} else {
				holder.delete_checkbox.setVisibility(View.GONE);
			}
			// The old listener is removed first, because on a recycled row setChecked would
			// otherwise fire the previous course's listener and change checkList.
			holder.delete_checkbox.setOnCheckedChangeListener(null);
			// IDs are compared as strings with + "", the same form in which they are added, so
			// matching works.
			holder.delete_checkbox.setChecked(checkList.contains(CourseId + ""));
			holder.delete_checkbox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								if (!checkList.contains(CourseId + "")) {
									checkList.add(CourseId + "");
								}
							} else {
								checkList.remove(CourseId + "");
							}
							// Only the button label is updated; the checkbox already shows its own
							// state.
							refreshDeleteButton();
						}
					});

			String CoverImageUrl = info.getString("coverImageUrl");
			// An empty URL clears the image, so a recycled row does not keep the previous course's
			// cover.
			if (!TextUtils.isEmpty(CoverImageUrl)) {
				fb.display(holder.CoverImageUrl, CoverImageUrl);
			} else {
				holder.CoverImageUrl.setImageDrawable(null);
			}
			String CourseTitle = info.getString("courseTitle");
			String Teacher = info.getString("teacher");
			String CreateUser = info.getString("createUser");
			String Expenses = info.getString("expenses");
			String SettleExpenses = info.getString("settleExpenses");

			holder.CourseTitle.setText(CourseTitle);
			holder.Teacher.setText("主讲:" + Teacher);
			holder.CreateUser.setText("发布者:" + CreateUser);
			holder.Expenses.setText("原价:" + Expenses);
			holder.SettleExpenses.setText("现价:" + SettleExpenses);

			holder.click_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// In delete mode a row tap toggles the course's selection and redraws so its
					// checkbox follows. Otherwise it opens the course detail with its courseID.
					if (isDelete) {
						// 处于删除状态
						if (!checkList.contains(CourseId + "")) {
							checkList.add(CourseId + "");
						} else {
							checkList.remove(CourseId + "");
						}
						refreshDeleteButton();
						notifyDataSetChanged();
					} else {
						Intent intent = new Intent();
						intent.setClass(CollectActivity.this,
								CourseDetailActivity.class);
						intent.putExtra("courseID", CourseId + "");
						startActivity(intent);
					}
				}
			});
			return view;
		}

		class Holder {
			View click_view;
			/** 底部平均。归总 */
			View Average_view;
			/** 课程名 */
			TextView CourseTitle;
			/** 主讲人 */
			TextView Teacher;
			/** 发布者 */
			TextView CreateUser;
			/** 费用 */
			TextView Expenses;
			/** 结算费用 */
			TextView SettleExpenses;
			/** 人数 */
			TextView Studys;
			ImageView CoverImageUrl;
			CheckBox delete_checkbox;
		}
	}

	/**
	 * The login prompt is shown instead of the no-data prompt when no user is logged in; tapping
	 * the image then opens login rather than refreshing.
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

}
