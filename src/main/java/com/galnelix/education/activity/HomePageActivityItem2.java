/*
 * Shows one home-page tab's course list, fetching pages of ten from the network on a background
 * thread and applying each reply on the UI thread. The host must call attach first (content view
 * and course-type receiver), then onCreate to bind views, then onResume to start the first load;
 * onDestroy unregisters the receiver. Pull-to-refresh, load-more and the refresh icon all go
 * through getMore, which appends to dataList. The inner Adapter shows its own copy of that list
 * and swaps in an empty view when it is empty. LvScrollEvent records the first visible row in
 * index, and each load and resume scrolls back to it.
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

//课程信息
public class HomePageActivityItem2 implements ModelBase,View.OnClickListener,XListView.IXListViewListener{
	Activity mParent;
	View mContentView;
	View loading_view;
	View refresh_view;
	ImageView refresh_image;
	TextView notification_text;
	XListView x_list;
	View list_view;
	ProgressDialogManager progressDialogManager;
	UserDataManager userDataManager;
	Adapter adapter;
	/**
	 * Accumulates every page fetched since the last reset, and is handed to the adapter after each
	 * reply.
	 */
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	/**
	 * Number of the last page requested; 0 means nothing has been requested since the last reset.
	 */
	int page;
	int size = 10;
	String sort = "hot";
	String CourseType;
	boolean isLoading = false;
	/**
	 * isloaded and old_type together record which course type the list was last loaded for, so
	 * onResume reloads only when that type changes.
	 */
	boolean isloaded =false;
	String old_type = null;
	/**
	 * Stores a new course type from the "show_type_action" broadcast. It reloads at once only when
	 * the host shows index 1; otherwise the type is applied at the next onResume.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if("show_type_action".equals(action))
			{
				CourseType = intent.getStringExtra("typeID");
				if(((HomePageActivity)mParent).getCurrentIndex() == 1)
					onResume();
			}
		}
	};
	@Override
	public void attach(Activity aParent, View aContentview)
	{
		mParent = aParent;
		mContentView = aContentview;
		IntentFilter filter = new IntentFilter();
		filter.addAction("show_type_action");
		// The receiver stays registered until onDestroy, so attach and onDestroy must be called in
		// pairs.
		mParent.registerReceiver(receiver, filter);
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		userDataManager = UserDataManager.getInstance();
		initView();
	}
	private void initView() {
		loading_view = mContentView.findViewById(R.id.loading_view);
		refresh_view = mContentView.findViewById(R.id.refresh_view);
		refresh_image = (ImageView) mContentView.findViewById(R.id.refresh_image);
		refresh_image.setOnClickListener(this);
		notification_text = (TextView) mContentView.findViewById(R.id.notification_text);
		x_list = (XListView) mContentView.findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		// Load-more stays off until a reply brings a full page.
		x_list.setPullLoadEnable(false);
		adapter = new Adapter();
		x_list.setAdapter(adapter);
		list_view = mContentView.findViewById(R.id.list_view);
		x_list.setOnScrollListener(new LvScrollEvent());
	}
	/**
	 * Full reset for a first load or a type change: shows the spinner, restarts at page 1 and
	 * drops earlier rows.
	 */
	private void initData() 
	{
		loading_view.setVisibility(View.VISIBLE);
		size = 10;
		page = 0;
		dataList.clear();
		getMore();
	}
	private void getMore() {
		// Only one request runs at a time. A second pull just ends the refresh or load-more
		// indicators and shows a toast, so the list is never stuck spinning. A reset made meanwhile
		// (page back to 0) drops the running request's reply, and the list loads again from page 1.
		if (isLoading)
		{
			x_list.stopLoadMore();
			x_list.stopRefresh();
			ZwyCommon.showToast("正在加载...");
			return;
		}
		isLoading = true;
		page++;
		// loadPage keeps this request's page number so the reply can tell whether a reset happened
		// while it was running.
		final int loadPage = page;
		new Thread(){
			public void run() 
			{
				final String res = NetDataManager.getHomeCoursePage(userDataManager.getUserId()+"",CourseType,sort,page,size);
				mParent.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						if(page != loadPage)
						{
							isLoading = false;
							getMore();
							return;
						}
						loading_view.setVisibility(View.GONE);
						isLoading = false;
						x_list.stopLoadMore();
						x_list.stopRefresh();
						if(progressDialogManager != null)
							progressDialogManager.cancelWaiteDialog();
						// An empty reply counts as a network failure. Stepping page back makes the
						// next pull ask for the same page again.
						if(TextUtils.isEmpty(res))
						{
							page --;
							ZwyCommon.showToast("数据获取失败，请检查网络后重试");
						}
						else
						{
							CommonDataInfo resultInfo = new CommonDataInfo(res);
							JSONArray jsonArray = resultInfo.getJSONArray("courseList");
							if(jsonArray != null)
							{
								List<CommonDataInfo> resultList = CommonDataInfo.doHttpStaff(jsonArray);
								if(resultList != null && resultList.size() >0)
								{
									dataList.addAll(resultList);
									// A short page means the server has no more rows; with size
									// 10, a reply of 7 rows turns load-more off, while 10 rows
									// keeps it on.
									if(resultList.size() < size)
										x_list.setPullLoadEnable(false);
									else
										x_list.setPullLoadEnable(true);
								}
								else
								{
									// An empty course list keeps its page number, so load-more is
									// turned off instead of retrying.
									x_list.setPullLoadEnable(false);
									ZwyCommon.showToast("没有数据");
								}
							}
							else
							{
								// Without a courseList the reply is an error. page is stepped
								// back, and the toast uses the text mapped from resultCode, or
								// else the server's resultMsg, or shows nothing.
								x_list.setPullLoadEnable(false);
								page --;
								String resultMsg = resultInfo.getString("resultMsg");
								String resultCode = resultInfo.getString("resultCode");
								String msg = NetDataManager.msgMap.get(resultCode);
								if(TextUtils.isEmpty(msg))
								{
									if(!TextUtils.isEmpty(resultMsg))
										ZwyCommon.showToast(resultMsg);
								}
								else
									ZwyCommon.showToast(msg);
							}
						}
						// Runs on success and on failure, so the empty view always matches
						// dataList after a reply.
						adapter.updateListView(dataList);
						// Scrolls back to the row last recorded by LvScrollEvent.
						x_list.setSelection(index);
					}
				});
			};
		}.start();
	}
	@Override
	public void onStop() 
	{
		
	}
	@Override
	public void onDestroy()
	{
		mParent.unregisterReceiver(receiver);
	}
	@Override
	public void onResume()
	{
		// Example: old_type "3" and CourseType "5" clear isloaded; old_type null and CourseType
		// null leave it unchanged, so returning to the tab does not reload.
		if(!TextUtils.isEmpty(CourseType))
		{
			if(!CourseType.equals(old_type))
				isloaded = false;
		}
		else
		{
			if(!TextUtils.isEmpty(old_type))
				isloaded = false;
		}
		if(!isloaded)
		{
			// old_type is updated before loading, so a further resume with the same type does not
			// start a second load.
			old_type = CourseType;
			initData();
			isloaded = true;
		}
		x_list.setSelection(index);
	}
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.refresh_image:
			refreshData();
			break;
		default:
			break;
		}
	}
	private void refreshData() 
	{
		// Unlike onRefresh, this starts from the empty view, so it swaps the empty view for the
		// spinner first.
		refresh_view.setVisibility(View.GONE);
		loading_view.setVisibility(View.VISIBLE);
		dataList.clear();
		page = 0;
		getMore();
	}
	class Adapter extends BaseAdapter
	{
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
		public Adapter() 
		{
		}
		public void updateListView(List<CommonDataInfo> list)
		{
			// Copies the rows instead of keeping the caller's list, so clearing dataList at a
			// reset leaves the old rows on screen until the next reply arrives.
			this.list.clear();
			if(list != null)
				this.list.addAll(list);
			// The empty view shows only when no rows were passed, such as after a failed first
			// page.
			if (this.list == null || this.list.size() <= 0) 
				showEmptyView();
			else
				hideEmptyView();
			notifyDataSetChanged();
		}
		@Override
		public int getCount() 
		{
			return list.size();
		}
		@Override
		public Object getItem(int position)
		{
			return list.get(position);
		}
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		FinalBitmap fb = FinalBitmapManager.getFinalBitmap();
		@Override
		public View getView(final int postion, View view, ViewGroup parent)
		{
			Holder holder ;
			if (view == null)
			{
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
				holder.free_view = (TextView) view.findViewById(R.id.free_view);
				holder.price_view = view.findViewById(R.id.price_view);
				view.setTag(holder);
			} 
			else 
			{
				holder = ((Holder) view.getTag());
			}
			CommonDataInfo info = list.get(postion);
			final String CourseId = info.getString("courseID");
			String CoverImageUrl = info.getString("coverImageUrl");
			String CourseTitle = info.getString("courseTitle");
			String Teacher = info.getString("teacher");
			String CreateUser = info.getString("createUser");
			String Expenses = info.getString("expenses");
			String SettleExpenses = info.getString("settleExpenses");//SettleExpenses:0.00表示免费，非0表示需要付费
			String Studys = info.getString("studys");
			String Average = info.getString("score");
			initStarView(Average,holder.Average_view);
			if(!TextUtils.isEmpty(CoverImageUrl))
				fb.display(holder.CoverImageUrl, CoverImageUrl);
			else
				holder.CoverImageUrl.setImageDrawable(null);
			holder.CourseTitle.setText(CourseTitle);
			holder.Teacher.setText("主讲:"+Teacher);
			holder.CreateUser.setText("发布者:"+CreateUser);
			holder.Expenses.setText("原价:"+Expenses);
			holder.SettleExpenses.setText(SettleExpenses);
			// A missing or unparsable price stays 0 and the course is shown as free.
			float SettleExpensesFloat = 0;
			try {
				SettleExpensesFloat = Float.valueOf(SettleExpenses);
			} catch (Exception e) {
			}
			if(SettleExpensesFloat == 0)
			{
				holder.free_view.setVisibility(View.VISIBLE);
				holder.price_view.setVisibility(View.GONE);
			}
			else
			{
				holder.free_view.setVisibility(View.GONE);
				holder.price_view.setVisibility(View.VISIBLE);
			}
			holder.Studys.setText(Studys);
			
			// The listener is set on every bind because recycled rows would otherwise open the
			// course of the row they last showed.
			holder.click_view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("courseID", CourseId);
					intent.setClass(mParent, CourseDetailActivity.class);
					mParent.startActivity(intent);
				}
			});
			return view;
		}
		
		private void initStarView(String Average,LinearLayout Average_view) 
		{
			if(!TextUtils.isEmpty(Average))
			{
				float AverageFloat = 0;
				try {
					AverageFloat = Float.valueOf(Average);
				} catch (Exception e) {
				}
				// The cast applies before the division, so the score is truncated and then halved:
				// a score of 7.5 gives 7/2 = 3 full stars out of five, and 10 gives 5.
				int[] res = new int[5];
				int temp1 = (int) AverageFloat/2;
				int temp2 = (int) AverageFloat%2;
				int idx = 0;
				for (idx=0 ; idx<5; idx++)
				{
					if(idx < temp1)
						res[idx] = R.drawable.full_star;
					else
						res[idx] = R.drawable.null_star;
				}
				// Each child of Average_view takes the star at its position in the five-slot array
				// res.
				for (idx=0; idx<Average_view.getChildCount(); idx++)
				{
					ImageView image = (ImageView) Average_view.getChildAt(idx);
					image.setImageResource(res[idx]);
				}
			}
			else
			{
				// With no score, every star in the row is shown empty.
				for (int idx=0; idx<Average_view.getChildCount(); idx++)
					((ImageView) Average_view.getChildAt(idx)).setImageResource(R.drawable.null_star);
			}
		}
		
		class Holder
		{
			LinearLayout Average_view;
			ImageView CoverImageUrl;
			TextView CourseTitle,Teacher,CreateUser,
			Expenses,SettleExpenses,Studys;
			TextView free_view;
			View click_view;
			View price_view;
		}
	};
	public void showEmptyView()
	{
		list_view.setVisibility(View.GONE);
		refresh_view.setVisibility(View.VISIBLE);
	}
	public  void hideEmptyView()
	{
		list_view.setVisibility(View.VISIBLE);
		refresh_view.setVisibility(View.GONE);
	}
	@Override
	public void onRefresh() 
	{
		// Same reset as refreshData but without the spinner, since the list's own refresh header
		// is already showing.
		dataList.clear();
		page = 0;
		getMore();
	}
	@Override
	public void onLoadMore() {
		getMore();
	}
	
	class LvScrollEvent implements AbsListView.OnScrollListener
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) 
		{
			
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) 
		{
			// Updated on every scroll so that loads and resumes can restore the position.
			index = firstVisibleItem;
		}
	};
	int	index = 0;
}
