/*
 * Shows the signed-in user's note list as one screen section that its host drives through attach,
 * onCreate and onResume, and lets the user search it. attach must come first, because onCreate
 * builds the views from the content view it stores. Every load goes through getMore: it fetches on
 * a worker thread, then on the UI thread passes dataList to the adapter, which switches between
 * the list and the empty view. The searchKey, isdel and noteIDs fields are one-shot request
 * parameters: each request reads them and then clears them.
 */
package com.galnelix.education.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.llkj.cm.afinal.annotation.view.FinalBitmap;
import com.galnelix.base.ZwyCommon;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.decorate.FinalBitmapManager;
import com.galnelix.education.decorate.ModelBase;
import com.galnelix.education.decorate.NoteDataManager;
import com.galnelix.education.decorate.ProgressDialogManager;
import com.galnelix.education.phone.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MyNotesItem implements ModelBase,OnClickListener {
	Adapter adapter;
	Activity mParent;
	View mContentView;
	ListView listView;
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	/**
	 * True from the start of a request until its result is handled on the UI thread; getMore
	 * refuses to start a second request while it is set.
	 */
	boolean isLoading = false;
	boolean isloaded = false;
	View loading_view;
	View refresh_view;
	ImageView refresh_image;
	TextView notification_text;
	UserDataManager userDataManager;
	NoteDataManager noteDataManager;
	/**
	 * Sent with the next request and reset to null right after it has been sent, like isdel below.
	 */
	String noteIDs;
	String isdel;
	EditText searchEdit;
	/**
	 * Search text for the next request; it is cleared once the request is sent, so a later refresh
	 * or resume sends no search text.
	 */
	String searchKey;
	ImageView searchImage;
	ProgressDialogManager progressDialogManager;
	@Override
	public void attach(Activity aParent, View aContentView) {
		mParent = aParent;
		mContentView = aContentView;
		noteDataManager = NoteDataManager.getNoteDataManagerInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		userDataManager = UserDataManager.getInstance();
		initView();
	}
	
	private void initView(){
		loading_view = mContentView.findViewById(R.id.loading_view);
		refresh_view  = mContentView.findViewById(R.id.refresh_view);
		refresh_image = (ImageView)mContentView.findViewById(R.id.refresh_image);
		refresh_image.setOnClickListener(this);
		notification_text = (TextView)mContentView.findViewById(R.id.notification_text);
		searchEdit = (EditText)mContentView.findViewById(R.id.edit_text);
		searchImage = (ImageView)mContentView.findViewById(R.id.seach_img);
		searchImage.setOnClickListener(this);
		listView = (ListView)mContentView.findViewById(R.id.list_view);
		adapter = new Adapter();
		listView.setAdapter(adapter);
		
		// Pressing the keyboard's search action does the same as the search button: it captures
		// the text, hides the keyboard and starts a search.
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
            @Override  
            public boolean onEditorAction(TextView v, int actionId,  
                    KeyEvent event) {  
                // 当按了搜索之后关闭软键盘  
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {  
                	searchKey = searchEdit.getEditableText().toString();
                	 InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
                     if (imm.isActive()) {  
                         imm.hideSoftInputFromWindow(
                        		 v.getApplicationWindowToken(), 0);  
                     }  
                     searchNote();
                    return true;  
                }  
                return false;  
            } 
        });  
		
		mContentView.findViewById(R.id.search_button)
		.setOnClickListener(this);
	}
	
	private void initData(){
		getMore();
	}
	
	/**
	 * The wait dialog is created on first use and reused after that; getMore dismisses it when the
	 * response is handled.
	 */
	void searchNote(){
		if(progressDialogManager == null) {
			progressDialogManager = new ProgressDialogManager(mParent);
		}
		progressDialogManager.showWaiteDialog("正在搜索，请稍后");
		getMore();
	}
	
	private void getMore(){
		// Only one request runs at a time; a second call while one is running just shows a toast.
		if(isLoading) {
			ZwyCommon.showToast("正在加载...");
			return;
		}
		// A logged-out user gets the login prompt in the empty view, and no request is made.
		if(!userDataManager.isLogin()) {
			showEmptyView();
			loading_view.setVisibility(View.GONE);
			isLoading = false;
			return;
		}
		isLoading = true;
		new Thread(){
			@Override
			public void run() {
				// The request runs on this worker thread and only its result is passed to the UI
				// thread; the user id becomes a string by concatenation.
				final String res = NetDataManager.getMyNote(userDataManager.getUserId()+"", searchKey, "",isdel,noteIDs);
				// Clears the one-shot parameters right after they are sent, so the next load
				// starts without search text, delete flag or ids.
				noteIDs = null;
				isdel = null;
				searchKey = null;
				// Views, dataList and the adapter are touched only on the UI thread.
				mParent.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loading_view.setVisibility(View.GONE);
						isLoading = false;
						if(progressDialogManager != null) {
							progressDialogManager.cancelWaiteDialog();
						}
						// An empty response leaves dataList as it was, but the adapter is still
						// refreshed below, so the empty view appears if dataList was cleared
						// before the load.
						if(TextUtils.isEmpty(res)) {
							ZwyCommon.showToast("数据获取失败，请稍后重试");
						}else{
							CommonDataInfo resultInfo = new CommonDataInfo(res);
							List<CommonDataInfo> resultList = noteDataManager.initData(resultInfo);
							dataList.clear();
							// On success dataList is replaced by the parsed notes; when none come
							// back, a message is shown: the text mapped to resultCode in msgMap
							// wins, otherwise the server's resultMsg, otherwise nothing.
							if(resultList != null && resultList.size() > 0){
								dataList.addAll(resultList);
							}else{
								String resultMsg = resultInfo.getString("resultMsg");
								String resultCode = resultInfo.getString("resultCode");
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
						// Runs on every outcome, so the list or the empty view always matches
						// dataList.
						adapter.updateListView(dataList);
					}
				});
			};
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
		// Reloads from scratch each time the host resumes, so notes changed on other screens show
		// up.
		dataList.clear();
		initData();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The refresh image also works as a login button: when the user is logged out it opens
		// LoginActivity instead of reloading.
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
		}else if(id == R.id.search_button){
			searchKey = searchEdit.getEditableText().toString();
            InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
            if (imm.isActive()) {  
                imm.hideSoftInputFromWindow(
               		 v.getApplicationWindowToken(), 0);  
            }  
            searchNote();
		}
	}
	
	/**
	 * Hides the empty view and shows the loading view before reloading; getMore hides the loading
	 * view again when the response arrives.
	 */
	private void refreshData() {
		refresh_view.setVisibility(View.GONE);
		loading_view.setVisibility(View.VISIBLE);
		dataList.clear();
		getMore();
	}
	
    /**
     * Hides the list and picks the empty view's image and text by login state, so one view serves
     * as both the login prompt and the no-data notice.
     */
    public void showEmptyView() {
		listView.setVisibility(View.GONE);
		if (!userDataManager.isLogin()) {
			refresh_image
					.setImageResource(R.drawable.login_no_login);
			notification_text.setText("请先登录");
		} else {
			refresh_image
					.setImageResource(R.drawable.default_no_data_search);
			notification_text.setText("没有数据,点击刷新");
		}
		refresh_view.setVisibility(View.VISIBLE);
	}

	public void hideEmptyView() {
		listView.setVisibility(View.VISIBLE);
		refresh_view.setVisibility(View.GONE);
	}

	/**
	 * Keeps its own copy of the rows, so later changes to dataList do not show until
	 * updateListView is called again.
	 */
	class Adapter extends BaseAdapter{
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		FinalBitmap  fb = FinalBitmapManager.getFinalBitmap();
		public Adapter() {
		}
		
		/**
		 * A null list counts as empty; whether the list or the empty view is shown is decided here
		 * from the copied rows.
		 */
		public void updateListView(List<CommonDataInfo> list){
			this.list.clear();
			if(list != null)
			this.list.addAll(list);
			if(this.list != null && this.list.size() > 0) {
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
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
	        // Reuses recycled row views and their cached child views; only a new row is inflated
	        // and looked up.
	        if (convertView == null) {
	            holder = new ViewHolder();
	            convertView = View.inflate(mParent, R.layout.my_notes_item, null);
	            holder.title = (TextView)convertView.findViewById(R.id.title);
	            holder.time = (TextView)convertView.findViewById(R.id.time);
	            holder.context = (TextView)convertView.findViewById(R.id.context);
	            holder.click_view = convertView.findViewById(R.id.click_view);
	            convertView.setTag(holder);
	        }else {
	            holder = (ViewHolder)convertView.getTag();
	        }
	        
	        final CommonDataInfo dataInfo = list.get(position);
	        String CourseTitle = dataInfo.getString("courseTitle");
	        String CourseID = dataInfo.getString("courseID");
	        holder.title.setText(CourseTitle);
	        
	        // Each row shows the course title plus the last note detail for its course from
	        // noteDataManager; with none, time and text are blanked so a recycled row does not
	        // keep old values.
	        CommonDataInfo noteDetailInfo = noteDataManager.getLastNoteDetail(CourseID);
	        if(noteDetailInfo != null){
	        	String noteContent = noteDetailInfo.getString("content");
	        	String pic = noteDetailInfo.getString("pic");
	        	String wav = noteDetailInfo.getString("wav");
	        	
	        	// Markers are appended for attachments; for example, content "hi" with both a
	        	// picture and a voice clip becomes "hi [图片]  [语音] ".
	        	if(!TextUtils.isEmpty(pic)) {
					noteContent+= " [图片] ";
				}
	        	if(!TextUtils.isEmpty(wav)) {
					noteContent+= " [语音] ";
				}
	        	
	        	// The int seconds are widened to long before multiplying, so 1500000000 becomes
	        	// 1500000000000 ms without int overflow; if that step throws, the current time is
	        	// shown instead.
	        	int noteCreateTime = noteDetailInfo.getInt("createTime");
	        	long time = System.currentTimeMillis();
	        	try {
	        		// createTime is in seconds
	        		time = Long.valueOf(noteCreateTime) * 1000;
		        } catch (Exception e) { }
	        	holder.time.setText(dateFormat.format(time));
	        	holder.context.setText(noteContent);
	        } else {
	        	holder.time.setText("");
	        	holder.context.setText("");
	        }
	        
	        // The listener is set on every bind because a recycled row would otherwise open the
	        // note it showed before.
	        holder.click_view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setClass(mParent, MyNoteDetailActivity.class);
					// The chosen item is handed to MyNoteDetailActivity through its static field,
					// which is set just before the activity starts.
					MyNoteDetailActivity.dataInfo = dataInfo;
					mParent.startActivity(intent);
				}
			});
			return convertView;
		}
		class  ViewHolder{
			public TextView title;
			public TextView time;
			public TextView context;
			public View click_view;
		}
	}

}
