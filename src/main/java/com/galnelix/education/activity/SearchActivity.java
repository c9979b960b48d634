/*
 * Searches courses by a typed keyword and lists the matches, and each row opens a course detail
 * screen with that row's courseID. The search button, the keyboard's search action and the refresh
 * image each read the field into keyword and call getMore. getMore fetches on a background thread
 * and applies the result on the UI thread. dataList holds the latest results, the inner adapter
 * keeps its own copy, and isLoading blocks overlapping requests. The loading and refresh views are
 * swapped before each fetch, and the adapter picks the list or the empty view after it.
 */
package com.galnelix.education.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.llkj.cm.afinal.annotation.view.FinalBitmap;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.base.ZwyCommon;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.decorate.FinalBitmapManager;
import com.galnelix.education.decorate.ProgressDialogManager;
import com.galnelix.education.phone.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SearchActivity extends SuperActivity implements OnClickListener{
	Adapter adapter;
	ListView gridView;
	View loading_view;
	View refresh_view;
	ImageView refresh_image;
	TextView notification_text;
	ProgressDialogManager progressDialogManager;
	ImageView backImage;
	UserDataManager userDataManager;
	EditText search_edit;
	Button search_button;
	
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	/**
	 * Last text read from the search field; it is empty until the user types, so the empty checks
	 * in getMore and onResume reject any search before then.
	 */
	String keyword = "";
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_view);
		
	}
	
	@Override
	public void initTitle() {
		((TextView)findViewById(R.id.title_text)).setText("搜索");
		findViewById(R.id.title_back_image).setOnClickListener(this);
	}

	@Override
	public void initView() {
		userDataManager = UserDataManager.getInstance();
		loading_view = findViewById(R.id.loading_view);
		refresh_view = findViewById(R.id.refresh_view);
		refresh_image = (ImageView)findViewById(R.id.refresh_image);
		refresh_image.setOnClickListener(this);
		// Starting state: the spinner is hidden and the refresh view is shown until a first search
		// replaces it.
		loading_view.setVisibility(View.GONE);
		notification_text = (TextView)findViewById(R.id.notification_text);
		refresh_view.setVisibility(View.VISIBLE);
		gridView = (ListView)findViewById(R.id.grid_view);
		adapter = new Adapter();
		gridView.setAdapter(adapter);
		search_edit = (EditText)findViewById(R.id.search_edit);
		search_button = (Button)findViewById(R.id.search_button);
		search_button.setOnClickListener(this);
		search_edit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			  @Override  
		      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {    
				  // The field is read on every editor action, not only on the search action, so
				  // keyword can change even when no search runs.
				  keyword = search_edit.getEditableText().toString();
				  if(actionId == EditorInfo.IME_ACTION_SEARCH){    
					  if (TextUtils.isEmpty(keyword)) {
						  ZwyCommon.showToast("请输入搜索关键词");
						} else {
							loading_view.setVisibility(View.VISIBLE);
							refresh_view.setVisibility(View.GONE);
							getMore();
						}
				  }    
		          // Returning false leaves the event unconsumed, so the keyboard's own handling of
		          // the action still runs.
		          return false;  
		      }  
		});
	}
	
	
	/**
	 * Wraps getMore with no checks of its own; onResume reaches the network only through it.
	 */
	private void initData() {
		getMore();
	}

	
	/**
	 * Rejects an empty keyword, or a search already in flight, with a toast. Otherwise it disables
	 * the button and field and runs the blocking search on a new thread. The handling is posted
	 * back through runOnUiThread because the views may only be touched on the UI thread.
	 */
	private void getMore() {
		if (TextUtils.isEmpty(keyword)) {
			ZwyCommon.showToast("请输入关键词~");
		} else if (isLoading) {
			ZwyCommon.showToast("正在加载...");
		}else{
			// This is set before the thread starts, so a second tap during the fetch gets the
			// "loading" toast instead of a parallel request, and the button and field are off.
			isLoading = true;
			search_button.setEnabled(!isLoading);
			search_edit.setEnabled(!isLoading);
			new Thread() {
				public void run() {
					// keyword is read when the thread runs, not when getMore was called.
					final String res = NetDataManager.search(keyword);
					runOnUiThread(new Runnable() {
						public void run() {
							loading_view.setVisibility(View.GONE);
							// Cleared before the re-enable at the end of this block, so
							// setEnabled(!isLoading) there passes true.
							isLoading = false;
							if(progressDialogManager != null){
								progressDialogManager.cancelWaiteDialog();
							}
							// An empty response leaves dataList untouched, so the redraw below
							// still shows the previous results.
							if (TextUtils.isEmpty(res)) {
								ZwyCommon.showToast("数据获取失败，请检查网络后重试");
							} else {
								// Old results are dropped only once a non-empty response has
								// arrived.
								dataList.clear();
								CommonDataInfo resultInfo = new CommonDataInfo(res);
								JSONArray jsonArray = resultInfo.getJSONArray("searchList");
								if (jsonArray != null) {
									List<CommonDataInfo> resultList = CommonDataInfo
											.doHttpStaff(jsonArray);
									if (resultList != null && resultList.size() > 0) {
										dataList.addAll(resultList);
									} else {
										ZwyCommon.showToast("没有数据");
									}
								} else {
									String resultMsg = resultInfo.getString("resultMsg");
									String resultCode = resultInfo.getString("resultCode");
									// The message for resultCode in msgMap wins over the server's
									// resultMsg. For example, a code with no entry and resultMsg
									// "x" shows "x", and if both are empty no toast appears and
									// the list stays empty.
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
							// Runs in every branch, so an empty dataList also switches to the
							// empty view here.
							adapter.updateListView(dataList);
							search_button.setEnabled(!isLoading);
							search_edit.setEnabled(!isLoading);
						}
					});
				};
			}.start();
		}
			
	}

	boolean isLoading = false;
	boolean isloaded = false;
	
	public void onResume() {
		super.onResume();
		// Searches only when a keyword was already typed, and isloaded limits this to one search
		// per activity instance, for example on returning from a detail screen.
		if(!isloaded&&!TextUtils.isEmpty(keyword)){
			initData();
			isloaded = true;
		}
		// Analytics session calls, paired with the ones in onPause.
		MobclickAgent.onResume(this);
		StatService.onResume(this);
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPause(this);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The keyboard is hidden for every click, the back image included.
		ZwyCommon.hideInputMethod(this);
		// keyword is refreshed from the field before branching, so each button searches with the
		// current text.
		keyword = search_edit.getEditableText().toString();
		if(id == R.id.refresh_image){
			if (TextUtils.isEmpty(keyword)) {
				ZwyCommon.showToast("请输入关键词~");
			} else {
				refresh_view.setVisibility(View.GONE);
				loading_view.setVisibility(View.VISIBLE);
				// A refresh drops the current results before fetching.
				dataList.clear();
				getMore();
			}
		}else if(id == R.id.search_button){
			if(TextUtils.isEmpty(keyword)){
				ZwyCommon.showToast("请输入搜索关键词");
			}else{
				loading_view.setVisibility(View.VISIBLE);
				refresh_view.setVisibility(View.GONE);
				getMore();
			}
		}else if(id == R.id.title_back_image){
			finish();
		}
	}
	
	public void showEmptyView() {
		gridView.setVisibility(View.GONE);
		refresh_view.setVisibility(View.VISIBLE);
	}

	public void hideEmptyView() {
		gridView.setVisibility(View.VISIBLE);
		refresh_view.setVisibility(View.GONE);
	}
	
	/**
	 * List adapter over a private copy of the results, with recycled rows holding their child
	 * views in a Holder tag.
	 */
	class Adapter extends BaseAdapter{
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
		FinalBitmap fb = FinalBitmapManager.getFinalBitmap();
		
		public Adapter() {
		}
		
		
		
		/**
		 * Copies the given list, so a later dataList.clear() in the activity does not change the
		 * rows until the next update; a null argument leaves the list empty.
		 */
		public void updateListView(List<CommonDataInfo> list){
			this.list.clear();
			if(list != null){
				this.list.addAll(list);
			}
			// An empty list hides the ListView and shows the refresh view; otherwise the reverse.
			if(this.list == null || this.list.size() == 0){
				showEmptyView();
			}else{
				hideEmptyView();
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
		public View getView(int postion, View view, ViewGroup parent) {
			Holder holder;
			// A new row is inflated only when there is no recycled view; otherwise its cached
			// Holder is reused.
			if(view == null){
				holder = new Holder();
				view = View.inflate(SearchActivity.this, R.layout.sreach_course_item_view, null);
				holder.click_view = view.findViewById(R.id.click_view);
				holder.CourseTitle = (TextView)view.findViewById(R.id.CourseTitle);
				holder.Teacher = (TextView)view.findViewById(R.id.Teacher);
				holder.CreateUser = (TextView)view.findViewById(R.id.CreateUser);
				holder.CoverImageUrl = (ImageView)view.findViewById(R.id.CoverImageUrl);
				view.setTag(holder);
			}else{
				holder = (Holder)view.getTag();
			}
			CommonDataInfo info = list.get(postion);
			final String CourseId = info.getString("courseID");
			String CoverImageUrl = info.getString("coverImageUrl");
			String CourseTitle = info.getString("courseTitle");
			String Teacher = info.getString("teacher");
			String CreateUser = info.getString("createUser");
			
			if(!TextUtils.isEmpty(CoverImageUrl)){
				fb.display(holder.CoverImageUrl, CoverImageUrl);
			}else{
				// Clears the image so a recycled row does not keep the previous course's cover.
				holder.CoverImageUrl.setImageDrawable(null);
			}
			
			holder.CourseTitle.setText(CourseTitle);
			holder.Teacher.setText("主讲:"+Teacher);
			holder.CreateUser.setText("发布者:"+CreateUser);
			
			// The listener is reattached on every bind so it carries this row's CourseId rather
			// than the one from the row's last use.
			holder.click_view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("courseID", CourseId);
					intent.setClass(SearchActivity.this, CourseDetailActivity.class);
					startActivity(intent);
				}
			});
			
			return view;
		}
 
		/**
		 * Fills a row of star images from a score string, at two points per full star. An
		 * unparseable score stays 0 and gives all empty stars.
		 */
		private void initStarView(String Average , LinearLayout Average_view){
			if(!TextUtils.isEmpty(Average)){
				float AverageFloat = 0;
				try {
					AverageFloat = Float.valueOf(Average);
				} catch (Exception e) {

				}
				int[] res = new int[5];
				// Example: "7.6" gives 7.6, cast to 7, then 7/2 = 3 full stars out of 5; "10"
				// gives 5.
				int fullStars = (int)AverageFloat/2; // 一星两颗
				int remainder = ((int)AverageFloat)%2;
				for(int i = 0 ; i < res.length ; i++){
					if(i<fullStars){
						res[i] = R.drawable.full_star;
					}else{
						res[i] = R.drawable.null_star;
					}
				}
				
				// Expects at most five children, all ImageViews, matching the five entries in res.
				for(int i = 0 ; i < Average_view.getChildCount() ; i++){
					ImageView img = (ImageView)Average_view.getChildAt(i);
					img.setImageResource(res[i]);
				}
			}
		}
		
		class Holder {
			TextView CourseTitle;
			TextView Teacher;
			TextView CreateUser;
			ImageView CoverImageUrl;
			View click_view;
		}
	}
}
