/*
 * Shows a paged list of courses on tab index 0 of HomePageActivity, fetched on background threads
 * and appended page by page into dataList. The host calls attach first (keeps the views, registers
 * the type receiver), then onCreate (binds views and the adapter), then onResume, which reloads
 * from page one whenever the course type differs from the one last loaded. A "show_type_action"
 * broadcast sets the course type and re-runs onResume while this tab is showing. First load,
 * pull-to-refresh and the refresh image reset page and list before calling getMore, load-more just
 * calls getMore, and each reply is copied from dataList into the adapter on the UI thread.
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

public class HomePageActivityItem1 implements ModelBase,View.OnClickListener ,XListView.IXListViewListener{

	Activity mParent;
	View mContentView;
	UserDataManager userDataManager;
	View loading_view;
	ImageView refresh_image;
	View refresh_view;
	TextView notification_text;
	XListView x_list;
	View list_view;
	Adapter adapter;
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	/**
	 * Page size sent with each request, and the threshold for the last page: a reply shorter than
	 * this turns load-more off.
	 */
	int size = 10;
	/**
	 * Sent only with getHomeCoursePage, that is only when a course type is set.
	 */
	String sort = "recom";
	/**
	 * Empty means no type chosen, which selects getInitCoursePage instead of getHomeCoursePage.
	 */
	String CourseType = "";
	ProgressDialogManager progressDialogManager;
	boolean isLoading = false;
	/**
	 * isloaded and old_type together let onResume skip reloading when the type has not changed
	 * since the last initData.
	 */
	boolean isloaded = false;
	String old_type = null;
	/**
	 * Number of the last page requested; resets set it to 0 so the next getMore asks for page 1.
	 */
	int page;
	boolean isCurrent = false;
	@Override
	public void attach(Activity aParent, View aContentView) {
		this.mParent = aParent;
		this.mContentView = aContentView;
	
		// Registered here and unregistered in onDestroy, so attach must run before onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("show_type_action");
		mParent.registerReceiver(receiver, filter);
	}
	BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			  String action = intent.getAction();
			    
			    if("show_type_action".equals(action)){
			    	CourseType = intent.getStringExtra("typeID");
			    	// The parent must be a HomePageActivity. When another tab is current the new
			    	// type is only stored, and the next onResume sees it differ from old_type and
			    	// reloads.
			    	int index = ((HomePageActivity)mParent).getCurrentIndex();
			    	if (index == 0) {
			    		onResume();
					}
			    			
			    }
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		userDataManager = UserDataManager.getInstance();
		initView();
	
	}
	/**
	 * Uses mContentView, so attach must have run before onCreate.
	 */
	private void initView() {
		loading_view = mContentView.findViewById(R.id.loading_view);
		refresh_view = mContentView.findViewById(R.id.refresh_view);
		refresh_image = (ImageView) mContentView.findViewById(R.id.refresh_image);
		refresh_image.setOnClickListener(this);
		notification_text= (TextView) mContentView.findViewById(R.id.notification_text);
		x_list = (XListView) mContentView.findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		// Load-more stays off until a reply brings back a full page.
		x_list.setPullLoadEnable(false);
		adapter = new Adapter();
		x_list.setAdapter(adapter);
		list_view= mContentView.findViewById(R.id.list_view);
		x_list.setOnScrollListener(new LvScrollEvent());
	}
	
	/**
	 * First visible row, kept up to date by LvScrollEvent and restored after every reload and in
	 * onResume.
	 */
	int index = 0;
	class LvScrollEvent implements AbsListView.OnScrollListener{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			HomePageActivityItem1.this.index = firstVisibleItem;
		}
	}
	/**
	 * Full reset to page one with page size 10, then the first request.
	 */
	private void initData() {
		loading_view.setVisibility(View.VISIBLE);
		page = 0;
		size = 10;
		dataList.clear();
		getMore();
	}
	
	
	private void getMore() {
		// Only one request runs at a time. A second pull only stops the refresh and load-more
		// indicators and shows the "loading" toast. A reset made meanwhile (page back to 0) drops
		// the running request's reply, and the list loads again from the first page.
		if (isLoading) {
			x_list.stopLoadMore();
			x_list.stopRefresh();
			ZwyCommon.showToast("正在加载...");
		} else {
			isLoading = true;
			page++;
			// Captures the page this request belongs to, so the reply can tell whether a reset
			// happened while it ran.
			final int loadPage = page;
	
			new Thread() {
				@Override
				public void run() {
					String result_str = null;
					// The endpoint depends on CourseType as read on the worker thread.
					if (TextUtils.isEmpty(CourseType)) {
						
						result_str = NetDataManager.getInitCoursePage(
								userDataManager.getUserId() + "", page,
								size);
					} else {
						result_str = NetDataManager.getHomeCoursePage(
								userDataManager.getUserId() + "", CourseType,
								sort, page, size);
					}
					
					final String res = result_str;
					mParent.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (page != loadPage) {
								isLoading = false;
								getMore();
								return;
							}
							// Runs on the UI thread, so dataList and the views are only touched
							// there.
							loading_view.setVisibility(View.GONE);
							isLoading = false;
							x_list.stopLoadMore();
							x_list.stopRefresh();
							if (progressDialogManager != null)
								progressDialogManager.cancelWaiteDialog();
							if (TextUtils.isEmpty(res)) {
								// Undoes the increment, so the next load-more asks for the same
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
									if (resultList == null
											|| resultList.size() <=0) {
										x_list.setPullLoadEnable(false);
										ZwyCommon.showToast("没有数据");
									} else {
										dataList.addAll(resultList);
										// With size 10, a reply of 7 courses marks the last page
										// and disables load-more; exactly 10 keeps it enabled.
										if (resultList.size() < size) {
											x_list.setPullLoadEnable(false);
										} else {
											x_list.setPullLoadEnable(true);
										}
									}
								} else {
									x_list.setPullLoadEnable(false);
									// No "courseList" counts as a failed page: the page is rolled
									// back and load-more disabled.
									page--;
									String resultMsg = resultInfo
											.getString("resultMsg");
									String resultCode = resultInfo
											.getString("resultCode");
									// A message mapped from resultCode wins; resultMsg is shown
									// only when no mapping exists, and nothing is shown when both
									// are empty.
									String msg = NetDataManager.msgMap
											.get(resultCode);
									if (TextUtils.isEmpty(msg)) {
										if (!TextUtils.isEmpty(resultMsg))
											ZwyCommon.showToast(resultMsg);
									} else {
										ZwyCommon.showToast(msg);
									}
								}
							}
							// Pushes the whole accumulated list, so the adapter always mirrors
							// dataList, also after a failure.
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
	
	@Override
	public void onResume() {
		
		// Reload when a non-empty type differs from old_type, or when the type became empty while
		// old_type was set; e.g. old "3" to new "5" or "3" to "" reloads, "" to "" does not once
		// loaded.
		if(!TextUtils.isEmpty(CourseType)){
			if(!CourseType.equals(old_type)){
				isloaded = false;
			}
		}else{
			if(!TextUtils.isEmpty(old_type)){
				isloaded = false;
			}
		}
		
		if (!isloaded) {
			old_type = CourseType;
			initData();
			isloaded = true;
		}
		isCurrent = true;
		// Needs x_list, so onCreate must have run before any onResume, including one from the
		// receiver.
		x_list.setSelection(index);
	}
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.refresh_image){
			refreshData();
		}
	}
	/**
	 * Same reset as pull-to-refresh, but also swaps the empty view for the loading view; size
	 * keeps its value.
	 */
	private void refreshData() {
		refresh_view.setVisibility(View.GONE);
		loading_view.setVisibility(View.VISIBLE);
		dataList.clear();
		page = 0;
		getMore();
	}
	class Adapter extends BaseAdapter {
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
		FinalBitmap fb = FinalBitmapManager.getFinalBitmap();

		/**
		 * Copies into the adapter's own list, so later clears of dataList do not change the rows
		 * until the next update; an empty result switches to the refresh view.
		 */
		public void updateListView(List<CommonDataInfo> list) {
			this.list.clear();
			if (list != null) {
				this.list.addAll(list);
			}
			if(this.list != null && this.list.size() >0 ){
				hideEmptyView();
			}else{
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
			// 创建每一行的视图，行数由 getCount 决定
			Holder holder;
			// Holder caches the row's child views so recycled rows skip findViewById.
			if (view == null) {
				holder = new Holder();
				view = View.inflate(mParent, R.layout.home_item_view, null);
				holder.click_view = view.findViewById(R.id.click_view);
				holder.Average_view = (LinearLayout) view.findViewById(R.id.Average_view);
				holder.CourseTitle = (TextView) view.findViewById(R.id.CourseTitle);
				holder.Teacher = (TextView) view.findViewById(R.id.Teacher);
				holder.CreateUser = (TextView) view.findViewById(R.id.CreateUser);
				holder.Expenses = (TextView) view.findViewById(R.id.Expenses);
				holder.SettleExpenses = (TextView) view.findViewById(R.id.SettleExpenses);
				holder.Studys = (TextView) view.findViewById(R.id.Studys);
				holder.CoverImageUrl = (ImageView) view.findViewById(R.id.CoverImageUrl);
				holder.free_view= (TextView) view.findViewById(R.id.free_view);
				holder.price_view= view.findViewById(R.id.price_view);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			CommonDataInfo info = list.get(postion);
			final String CourseId = info.getString("courseID");
			String CoverImageUrl = info.getString("coverImageUrl");
			String CourseTitle = info.getString("courseTitle");
			String Teacher = info.getString("teacher");
			String CreateUser = info.getString("createUser");
			String Expenses = info.getString("expenses");
			String SettleExpenses = info.getString("settleExpenses");
			String Studys = info.getString("studys");
			String Average = info.getString("score");
			
			initStarView(Average,holder.Average_view);
			
			if (!(TextUtils.isEmpty(CoverImageUrl))) {
				fb.display(holder.CoverImageUrl, CoverImageUrl);
			} else {
				holder.CoverImageUrl.setImageDrawable(null);
			}
			holder.CourseTitle.setText(CourseTitle);
			holder.Teacher.setText("主讲:" + Teacher);
			holder.CreateUser.setText("发布者:" + CreateUser);
			holder.Expenses.setText("原价:" + Expenses);
			
			holder.SettleExpenses.setText(SettleExpenses);
			// A missing or unparseable price stays 0 and is shown as free.
			float SettleExpensesFloat = 0 ;
			try {
				SettleExpensesFloat = Float.valueOf(SettleExpenses) ;
			} catch (Exception e) {
			}
			if(SettleExpensesFloat == 0){
				holder.free_view.setVisibility(View.VISIBLE);
				holder.price_view.setVisibility(View.GONE);
			}else{
				holder.free_view.setVisibility(View.GONE);
				holder.price_view.setVisibility(View.VISIBLE);
			}
			
			holder.Studys.setText(Studys);
		
			// Set again on every bind so a recycled row opens the course it now shows.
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
		/**
		 * The score's integer part halved gives full stars: "7.5" becomes 7, so 3 full and 2
		 * empty; 10 or more fills all five; a non-numeric score gives five empty stars.
		 */
		private void initStarView(String Average, LinearLayout Average_view) {
			if(!TextUtils.isEmpty(Average)){
				float AverageFloat = 0;
				int[] res = new int[5];
				try {
					AverageFloat = Float.valueOf(Average);
				} catch (Exception e) {
				}
				int temp1 = ((int)AverageFloat)/2;
				int remainder = ((int)AverageFloat)%2;
			
				for(int i = 0;i<5;i++){
					if(i<temp1){
						res[i]=R.drawable.full_star;
					}else{
						res[i]=R.drawable.null_star;
					}
				}
				// Average_view may hold at most five ImageView children, one per entry of res.
				for(int i = 0;i<Average_view.getChildCount();i++){
					((ImageView)Average_view.getChildAt(i)).setImageResource(res[i]);
				}
			}else{
				for(int i = 0;i<Average_view.getChildCount();i++){
					((ImageView)Average_view.getChildAt(i)).setImageResource(R.drawable.null_star);
				}
			}
		}
		
		class Holder {
			ImageView CoverImageUrl;
			TextView CourseTitle;
			TextView Teacher;
			TextView CreateUser;
			TextView Expenses;
			TextView SettleExpenses;
			TextView Studys;
			LinearLayout Average_view;
			TextView free_view;
			View price_view;
			View click_view;
		}
	}
	/**
	 * Hides the list and shows the refresh view whose image starts refreshData.
	 */
	public void showEmptyView(){
		list_view.setVisibility(View.GONE);
		refresh_view.setVisibility(View.VISIBLE);
	}
	public void hideEmptyView(){
		list_view.setVisibility(View.VISIBLE);
		refresh_view.setVisibility(View.GONE);
	}
	/**
	 * Pull-to-refresh: restarts from page one, leaving the rows on screen until the reply replaces
	 * them.
	 */
	@Override
	public void onRefresh() {
		dataList.clear();
		page = 0;
		getMore();
	}
	/**
	 * Asks for page + 1 and appends it to dataList.
	 */
	@Override
	public void onLoadMore() {
		getMore();
	}
}
