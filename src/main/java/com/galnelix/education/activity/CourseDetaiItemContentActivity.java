/*
 * Shows a course's chapters and their sections in an expandable list inside a host Activity, and
 * lets the user watch, download or buy them. The content JSON is kept in
 * CourseDetailActivity.courseContent. initData fetches it on a worker thread when asked, parses it
 * on the UI thread into dataList, and refreshView then switches between the retry view and the
 * list. Before asking CCIDManager for a video id, each section row copies its id, title and
 * teacher into this object's fields, and callBack reads them back to start MediaPlayActivity or to
 * record and queue a download. The host must call attach before onCreate, and onDestroy undoes the
 * receiver registration made in onCreate.
 */
package com.galnelix.education.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.alipay.android.msp.demo.Result;
import com.galnelix.base.ZwyCommon;
import com.galnelix.common.util.ZwyNetworkUtils;
import com.galnelix.education.data.CCIDManager;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.data.ZwyPreferenceManager;
import com.galnelix.education.decorate.ModelBase;
import com.galnelix.education.decorate.ProgressDialogManager;
import com.galnelix.education.download.DownLoadDb;
import com.galnelix.education.download.DownLoadUtil;
import com.galnelix.education.download.DownloadInfo;
import com.galnelix.education.download.DownloadItem;
import com.galnelix.education.download.DownloadService;
import com.galnelix.education.phone.R;
import com.galnelix.education.play.MediaPlayActivity;
import com.galnelix.education.play.MediaPlayFullActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Not an Activity subclass but a ModelBase component driven by the host Activity's lifecycle
 * calls; it is also the callback target for CCIDManager video id lookups.
 */
public class CourseDetaiItemContentActivity implements ModelBase,View.OnClickListener,CCIDManager.onCallBack {
	Activity mParent;
	View mContentView;
	View loading_view;
	View refresh_view;
	ImageView refresh_image;
	TextView notification_text;
	View contentView;
	ExpandableListView expandable_list;
	/**
	 * Created in initView; the receiver, onResume and callBack all call notifyDataSetChanged on
	 * it, so they depend on onCreate having run first.
	 */
	Adapter adapter;
	
	/**
	 * Section chosen by the last click, set by the row listeners just before watchCourse or
	 * ccidManager.loadData and read later in callBack, the dialogs and the payment handler; a
	 * second click before the callback replaces these values.
	 */
	String SectionID;
	String Teacher;
	String SectionTitle;
	
	UserDataManager userDataManager;
	/**
	 * One entry per chapter, each holding a "section" JSON array; it is cleared and refilled only
	 * inside the UI-thread part of initData.
	 */
	ArrayList<CommonDataInfo> dataList=new ArrayList<CommonDataInfo>();
	/**
	 * Set after the first load in onResume so that later resumes only refresh or reload.
	 */
	boolean isLoad=false;
	/**
	 * Set whenever onResume finds no logged-in user; the first resume after login then refetches
	 * with that user's id.
	 */
	boolean isNeedReload=false;
	/**
	 * Keeps initData from starting a second fetch thread; cleared on the UI thread once the fetch
	 * result is handled.
	 */
	boolean isLoading=false;
	CCIDManager ccidManager;
	ProgressDialogManager progressDialogManager;
	
	/**
	 * Redraws the rows when a download finishes so that the status icon, read from DownLoadDb in
	 * getChildView, matches the new state.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("downlaod_finish_action".equals(action)) {
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		// The retry image is visible only while dataList is empty; tapping it forces a network
		// fetch and shows the loading view until the fetch result hides it.
		if(v.getId()==R.id.refresh_image){
			loading_view.setVisibility(View.VISIBLE);
			refresh_view.setVisibility(View.GONE);
			initData(true);
		}
	}
	
	@Override
	public void onResume() {
		//初次加载，或未登录状态下打开后登录时重新加载
		if(!isLoad){
			// Reuses content CourseDetailActivity already holds and fetches only when that string
			// is empty.
			if(TextUtils.isEmpty(CourseDetailActivity.courseContent)){
				initData(true);
			}else{
				initData(false);
			}
			isLoad=true;
		}else{
			// While still logged out nothing reloads, and the check below keeps isNeedReload true.
			if(isNeedReload){
				
				// isNeedReload is cleared only after a reload has actually been started for a
				// logged-in user.
				if(userDataManager.isLogin()){
					initData(true);
					isNeedReload=false;
				}
				
			}else{
				refreshView();
			}
			
			
		}
		//未登录时，登录后需要重新加载
		if(!userDataManager.isLogin()){
			// Checked after the branches so that a logged-out first visit also schedules a reload
			// for after login.
			isNeedReload=true;
		}
		
		// Redraws the rows on every resume, since login state and download status both change
		// their icons.
		adapter.notifyDataSetChanged();
	}

	/**
	 * 实例化控件
	 */
	private void initView(){
		// contentView starts hidden and loading_view visible; refreshView decides which one shows
		// once a fetch has finished.
		loading_view=mContentView.findViewById(R.id.loading_view);
		refresh_view=mContentView.findViewById(R.id.refresh_view);
		refresh_image=(ImageView) mContentView.findViewById(R.id.refresh_image);
		refresh_image.setOnClickListener(this);
		notification_text=(TextView) mContentView.findViewById(R.id.notification_text);
		contentView=mContentView.findViewById(R.id.content_view);
		contentView.setVisibility(View.GONE);
		expandable_list=(ExpandableListView) mContentView.findViewById(R.id.expandable_list);
		adapter=new Adapter();
		// With no group indicator or divider, chapters are opened by refreshData instead of by the
		// user.
		expandable_list.setGroupIndicator(null);
		expandable_list.setDivider(null);
		expandable_list.setAdapter(adapter);
		loading_view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 获取数据
	 */
	private void initData(final boolean isReload){
		// A call made while a fetch is running is dropped along with its isReload flag, and the
		// running fetch's result is used.
		if(!isLoading){
			isLoading=true;
		new Thread(){
			public void run() {
				// With isReload false the worker thread only hops back to the UI thread, so cached
				// content is parsed without a network request.
				if(isReload){
					// Overwrites the shared static cache, so CourseDetailActivity also sees the
					// refreshed content.
					CourseDetailActivity.courseContent=NetDataManager.getCourseContent(String.valueOf(userDataManager.getUserId()), CourseDetailActivity.CourseId);
				}
				mParent.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// An empty response leaves dataList untouched, so a list loaded earlier
						// stays on screen after the toast.
						loading_view.setVisibility(View.GONE);
						isLoading=false;
						if(TextUtils.isEmpty(CourseDetailActivity.courseContent)){
							ZwyCommon.showToast("数据获取失败，请稍后重试");
						}else{
							CommonDataInfo resultInfo=new CommonDataInfo(CourseDetailActivity.courseContent);
							JSONArray jsonArray=resultInfo.getJSONArray("courseContent");
							if(jsonArray!=null){
								// Cleared only when a new array has arrived, so an error reply
								// keeps the old chapters.
								dataList.clear();
								List<CommonDataInfo> resultList=CommonDataInfo.doHttpStaff(jsonArray);
								dataList.addAll(resultList);
							}else{
								// A reply without courseContent is an error reply: a message from
								// NetDataManager.msgMap for resultCode is shown first, otherwise
								// resultMsg, and if both are empty nothing is shown.
								String resultMsg=resultInfo.getString("resultMsg");
								String resultCode=resultInfo.getString("resultCode");
								String msg=NetDataManager.msgMap.get(resultCode);
								if(TextUtils.isEmpty(msg)){
									if(!TextUtils.isEmpty(resultMsg)){
										ZwyCommon.showToast(resultMsg);
									}
								}else{
									ZwyCommon.showToast(msg);
								}

							}

						}
						// Runs for every outcome so that the retry view appears whenever nothing
						// was loaded.
						refreshView();
					}
				});
			
				
			};
		}.start();
		}
	}
	
	/**
	 * 刷新界面数据
	 */
	private void refreshView(){
		//付费的且未成功支付
		if(CourseDetailActivity.IsCoursePay&&!"1".equals(CourseDetailActivity.payStatus)){}
		
	
		
		// For example, an error reply on the very first load leaves size 0, so the retry view
		// shows and refresh_image can trigger a new fetch.
		if(dataList.size()==0){
			refresh_view.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);

		}else{
			refresh_view.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);

			refreshData();
		}
	
	}
	
	/**
	 * 展开所有分组并刷新列表
	 */
	private void refreshData(){
		// The count comes from the adapter, which is dataList.size(), so every chapter loaded so
		// far is expanded.
		int groupCount=adapter.getGroupCount();
		for(int index=0;index<groupCount;index++){
			expandable_list.expandGroup(index);
		}
		
		adapter.notifyDataSetChanged();
	}
	
	
	
	@Override
	public void attach(Activity aParent, View aContentView) {
		// Only stores references; the views are looked up later in onCreate through initView.
		mParent=aParent;
		mContentView=aContentView;
		userDataManager=UserDataManager.getInstance();
		
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		initView();
		// One CCIDManager per component, reporting every lookup back through callBack.
		ccidManager=new CCIDManager();
		ccidManager.setCallBack(this);
		IntentFilter filter = new IntentFilter();
		// Only broadcasts with exactly this action string reach the receiver.
		filter.addAction("downlaod_finish_action");
		mParent.registerReceiver(receiver, filter);
	}

	@Override
	public void onStop() {
		
	}

	@Override
	public void onDestroy() {
		// Pairs with registerReceiver in onCreate; Android throws if a receiver is unregistered
		// that was never registered, so onCreate must have run first.
		mParent.unregisterReceiver(receiver);
		
	}

	/**
	 * Result of ccidManager.loadData: state "0" means msg holds the video id, and download is true
	 * for the download icon path and false for watchCourse.
	 */
	@Override
	public void callBack(String state, String msg,boolean download) {
		// Closes the waiting dialog in every case, including error replies.
		if (progressDialogManager != null) {
			progressDialogManager.cancelWaiteDialog();
		}
		String ccid="";
		if("0".equals(state)){
			ccid=msg;
			// Ids that equal "0" or are shorter than five characters are refused; for example
			// "1234" shows the toast, and nothing plays or downloads.
			if("0".equals(ccid)||ccid.length()<5){
				ZwyCommon.showToast("此视频不支持本地播放，请到官网观看");
				return;
			}
		}else{
			ZwyCommon.showToast(msg);
			return ;
		}
		if(download){
			// With the notification preference on and getNetworkState() returning 2, the user must
			// confirm in showNetDownloadDialog first; msg equals ccid here.
			if(ZwyPreferenceManager.getNetNotificationFlag()&&ZwyNetworkUtils.getNetworkState()==2){
				showNetDownloadDialog(msg);
			}else{
				ZwyCommon.showToast("开始下载");
				// Builds the same record as showNetDownloadDialog, keyed by SectionID; free
				// courses get deadline 0 and paid ones the course deadline.
				DownloadItem item=new DownloadItem(SectionID,ccid,CourseDetailActivity.IsCoursePay);
				DownloadInfo info=new DownloadInfo();
				info.setKeyId(SectionID);
				info.setScore(CourseDetailActivity.Average);
				info.setFileType(DownloadItem.VIDEO_TYPE);
				info.setUserId(String.valueOf(userDataManager.getUserId()));
				info.setCourseId(CourseDetailActivity.CourseId);
				info.setSectionId(SectionID);
				info.setSectionTitle(SectionTitle);
				info.setCourseTitle(CourseDetailActivity.courseTitle);
				info.setSpeaker(Teacher);
				info.setCreater(CourseDetailActivity.CreateUser);
				info.setDownLoadPath(ccid);
				info.setCreateTime(System.currentTimeMillis());
				if(CourseDetailActivity.IsCoursePay){
					info.setDeadline(CourseDetailActivity.deadline);
				}else{
					info.setDeadline(0L);
				}
				DownLoadDb.addDownloadInfo(info);
				// the record is there before the download, whose status reports update it
				if(DownloadService.getService(mParent)!=null){
					DownloadService.getService(mParent).addDownload(item);
				}
				// Persists after the download is queued, whether or not a DownloadService instance
				// was found; notifyDataSetChanged then redraws the rows from DownLoadDb.
				DownLoadDb.saveData();
				adapter.notifyDataSetChanged();

			}
		}else{
			Intent intent=new Intent();
			intent.putExtra("videoId", ccid);
			intent.putExtra("speaker", Teacher);
			intent.putExtra("SectionTitle", SectionTitle);
			intent.putExtra("CourseID", CourseDetailActivity.CourseId);
			intent.putExtra("SectionID", SectionID);
			intent.putExtra("graded",CourseDetailActivity.Average);
			//查询本地状态，400 为下载完成
			boolean flag=false;
			// Plays locally only when the stored record is FINISH and DownLoadUtil.isExit confirms
			// the file for this video id; otherwise the video is streamed.
			DownloadInfo info=DownLoadDb.getDownloadInfo(SectionID);
			if(info!=null){
				if(info.getStatus()==DownloadItem.FINISH){
					if(DownLoadUtil.isExit(msg)){
						flag=true;
					}
				}
			}
			// The network prompt is skipped for local files, which need no network to play.
			if(!flag&&ZwyPreferenceManager.getNetNotificationFlag()&&ZwyNetworkUtils.getNetworkState()==2){
				showNetPlayDialog(msg);
			}else{
				// Set to true for a streamed play and false for a local one.
				CourseDetailActivity.isNeedReload=!flag;
				intent.putExtra("isLocalPlay",flag);
				intent.putExtra("IsCoursePay",CourseDetailActivity.IsCoursePay);
				intent.putExtra("creater", CourseDetailActivity.CreateUser);
				intent.putExtra("courseTitle", CourseDetailActivity.courseTitle);
				intent.putExtra("deadline", CourseDetailActivity.deadline);
				intent.setClass(mParent, MediaPlayActivity.class);
				mParent.startActivity(intent);
				
				
				
			}
		}
		
		
	}
	/**
	 * 显示提示下载Dialog
	 */
	private void showNetDownloadDialog(final String ccid){
		// Cancel passes null, so dismissing the dialog queues nothing and writes no DownloadInfo
		// record.
		ZwyCommon.showTwoBtnDialog(mParent, "提示", "当前处于非WIFI状态，是否继续下载？", "继续", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DownloadItem item = new DownloadItem(SectionID,ccid,CourseDetailActivity.IsCoursePay);
				DownloadInfo info = new DownloadInfo();
				info.setKeyId(SectionID);
				info.setScore(CourseDetailActivity.Average);
				info.setFileType(DownloadItem.VIDEO_TYPE);
				info.setUserId(String.valueOf(userDataManager.getUserId()));
				info.setCourseId(CourseDetailActivity.CourseId);
				info.setSectionId(SectionID);
				info.setSectionTitle(SectionTitle);
				info.setCourseTitle(CourseDetailActivity.courseTitle);
				info.setSpeaker(Teacher);
				info.setCreater(CourseDetailActivity.CreateUser);
				info.setDownLoadPath(ccid);
				info.setCreateTime(System.currentTimeMillis());
				if(CourseDetailActivity.IsCoursePay){
					info.setDeadline(CourseDetailActivity.deadline);
				}else{
					info.setDeadline(0L);
				}
				DownLoadDb.addDownloadInfo(info);
				if(DownloadService.getService(mParent)!=null){
					DownloadService.getService(mParent).addDownload(item);
				}
				DownLoadDb.saveData();
				adapter.notifyDataSetChanged();
			}
		}, "取消", null);
	}
	/**
	 * 显示提示播放Dialog
	 */
	private void showNetPlayDialog(final String ccid){
		// The local-file check is repeated at confirmation time, so a download that finished while
		// the dialog was open plays locally.
		ZwyCommon.showTwoBtnDialog(mParent, "提示", "当前处于非WIFI状态，是否继续观看？", "继续", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent=new Intent();
				intent.putExtra("videoId", ccid);
				intent.putExtra("speaker", Teacher);
				intent.putExtra("SectionTitle", SectionTitle);
				intent.putExtra("CourseID", CourseDetailActivity.CourseId);
				intent.putExtra("SectionID", SectionID);
				intent.putExtra("graded",CourseDetailActivity.Average);
				//查询本地状态
				boolean flag=false;
				DownloadInfo info = DownLoadDb.getDownloadInfo(SectionID);
				if(info!=null){
					if(info.getStatus()==DownloadItem.FINISH&&DownLoadUtil.isExit(ccid)){
						flag=true;
					}
					
				}
				CourseDetailActivity.isNeedReload=!flag;
				intent.putExtra("isLocalPlay",flag);
				intent.putExtra("IsCoursePay",CourseDetailActivity.IsCoursePay);
				intent.putExtra("creater", CourseDetailActivity.CreateUser);
				intent.putExtra("courseTitle", CourseDetailActivity.courseTitle);
				intent.putExtra("deadline", CourseDetailActivity.deadline);
				intent.setClass(mParent, MediaPlayActivity.class);
				mParent.startActivity(intent);
			}
		}, "取消", null);
	}
	
	/**
	 * 用于付费课程未购买
	 * @param SectionVideo
	 */
	private void showNetPlayDialog2(final String SectionVideo){
		// Unlike showNetPlayDialog, it opens MediaPlayFullActivity with the section's own
		// sectionVideo and does not go through CCIDManager.
		ZwyCommon.showTwoBtnDialog(mParent, "提示", "当前处于非WIFI状态，是否继续观看？", "继续", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(progressDialogManager==null){
					progressDialogManager = new ProgressDialogManager(mParent);
				}
				Intent intent=new Intent();
				intent.setClass(mParent, MediaPlayFullActivity.class);
				intent.putExtra("videoId", SectionVideo);
				mParent.startActivity(intent);
			}
		}, "取消", null);
	}
	
	/**
	 * Groups are dataList entries, and children are reparsed from each group's "section" array on
	 * every call, so nothing is cached between getChild, getChildrenCount and getChildView.
	 */
	class Adapter extends BaseExpandableListAdapter{

		@Override
		public Object getChild(int groupIndex, int childIndex) {
			CommonDataInfo info=dataList.get(groupIndex);
			if(info!=null){
				JSONArray jsonArray=info.getJSONArray("section");
				if(jsonArray!=null){
					List<CommonDataInfo> resultList=CommonDataInfo.doHttpStaff(jsonArray);
					if(resultList!=null){
						return resultList.get(childIndex);
					}

				}
			}
			
			
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupIndex, int childIndex,
				boolean isLastChild, View view, ViewGroup parent) {
			ChildHolder childHolder=null;
			// Holder reuse: a recycled row keeps its holder in the tag, so every branch below must
			// set visibility and listeners again.
			if(view==null){
				childHolder=new ChildHolder();
				view=View.inflate(mParent, R.layout.course_content_child_item, null);
				childHolder.downloadImage=(ImageView) view.findViewById(R.id.download_image);
				childHolder.downloadKeyImage=(ImageView) view.findViewById(R.id.download_state_image);
				childHolder.title=(TextView) view.findViewById(R.id.title);
				childHolder.speaker=(TextView) view.findViewById(R.id.Teacher);
				childHolder.downloadstate=(ImageView) view.findViewById(R.id.download_state);
				childHolder.join_text=(TextView) view.findViewById(R.id.join_text);
				childHolder.progress_text=(TextView) view.findViewById(R.id.progress_text);
				childHolder.progressBar=(ProgressBar) view.findViewById(R.id.progressbar);
				childHolder.download_view=view.findViewById(R.id.download_view);
				childHolder.course_key=(ImageView) view.findViewById(R.id.course_key);
				
				view.setTag(childHolder);
			}else{
				childHolder=(ChildHolder) view.getTag();
				
			}
			
			CommonDataInfo info=dataList.get(groupIndex);
			if(info!=null){
				JSONArray jsonArray=info.getJSONArray("section");
				if(jsonArray!=null){
					List<CommonDataInfo> resultList=CommonDataInfo.doHttpStaff(jsonArray);
					if(resultList!=null){
						CommonDataInfo teminfo=resultList.get(childIndex);
						// Local copies captured by the listeners; they reach the outer fields only
						// when a listener fires.
						final String SectionID=teminfo.getString("sectionID");
						final String SectionTitle=teminfo.getString("sectionTitle");
						childHolder.title.setText(SectionTitle);
						
						final String Teacher=teminfo.getString("teacher");
						childHolder.speaker.setText(Teacher);
						
						final String IsFree=teminfo.getString("isFree");
						final String SectionVideo=teminfo.getString("sectionVideo");
						final String Studyed=teminfo.getString("studyed");
						// The studied icon needs both the server flag "1" and a logged-in user.
						if("1".equals(Studyed) && userDataManager.isLogin()){
							childHolder.course_key.setImageResource(R.drawable.video_on_icon);
						}else{
							childHolder.course_key.setImageResource(R.drawable.video_off_icon);
						}
						
						
						
						
						
						
						
						// Row state is keyed by sectionID, the same key used as keyId when a
						// download is recorded.
						DownloadInfo downloadInfo=DownLoadDb.getDownloadInfo(SectionID);
						//500 为未下载，400 为下载完成
						int statu=DownloadItem.UNDOWNLOAD;
						if(downloadInfo!=null){
							statu = downloadInfo.getStatus();
							// Any stored status other than FINISH shows the downloading icon.
							if(statu==DownloadItem.FINISH){
								childHolder.downloadstate.setImageResource(R.drawable.download_icon_play);
							}else{
								childHolder.downloadstate.setImageResource(R.drawable.icon_downloading);
							}
						}else{
							childHolder.downloadstate.setImageResource(R.drawable.download_icon_download);
						}

						// The status is captured when the row is bound; a later change takes
						// effect only after the next notifyDataSetChanged.
						final int downloadFLag=statu;
						// Preview path for free sections that otherwise can't be watched: it plays
						// sectionVideo full screen without a login or a CCIDManager lookup.
						childHolder.join_text.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								//check network state
								if(ZwyPreferenceManager.getNetNotificationFlag()&&ZwyNetworkUtils.getNetworkState()==2){
									showNetPlayDialog2(SectionVideo);
								}else{
									if(progressDialogManager==null){
										progressDialogManager = new ProgressDialogManager(mParent);
									}
									Intent intent=new Intent();
									intent.setClass(mParent, MediaPlayFullActivity.class);
									intent.putExtra("videoId", SectionVideo);
									mParent.startActivity(intent);
								}
					
								
							}
						});
						//是否可以观看
						final boolean isCanSee;
						// Free courses are always watchable, paid ones only with payStatus "1" and
						// not expired; for example, paid with payStatus "1" and isExpired true
						// gives false, so a row click goes to buyCourse.
						if(CourseDetailActivity.IsCoursePay){
							if("1".equals(CourseDetailActivity.payStatus)&&(!CourseDetailActivity.isExpired)){//已经购买
								isCanSee=true;
							}else{
								isCanSee=false;
							}
						}else{
							isCanSee=true;
						}
						// download_view is hidden for every row.
						childHolder.download_view.setVisibility(View.GONE);
						// The download icon needs all three conditions: the course is watchable, a
						// user is logged in and CourseDetailActivity.isStudy is true.
						if (!isCanSee||!userDataManager.isLogin()||!CourseDetailActivity.isStudy) {
							childHolder.downloadstate.setVisibility(View.GONE);
						}
						else{
							childHolder.downloadstate.setVisibility(View.VISIBLE);
						}

						
						//不可观看时，仅免费且有视频的小节显示 join_text
						if(!"1".equals(IsFree)||TextUtils.isEmpty(SectionVideo)||isCanSee){
							// For example, isFree "1" with a non-empty video on a course that
							// can't be watched shows the link, while any watchable course hides
							// it.
							childHolder.join_text.setVisibility(View.GONE);
						}else{
							childHolder.join_text.setVisibility(View.VISIBLE);
						}
						
						
						childHolder.downloadstate.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if(!userDataManager.isLogin()){
									ZwyCommon.showToast("请先登录");
									Intent infoIntent=new Intent();
									infoIntent.setClass(mParent, LoginActivity.class);
									mParent.startActivity(infoIntent);
								}else{
									// FINISH plays through watchCourse (download false in
									// callBack), UNDOWNLOAD requests the id with download true,
									// and any other status, such as a download in progress, does
									// nothing.
									if(downloadFLag==DownloadItem.FINISH){
										if(progressDialogManager==null){
											progressDialogManager = new ProgressDialogManager(mParent);
										}
										CourseDetaiItemContentActivity.this.Teacher=Teacher;
										CourseDetaiItemContentActivity.this.SectionID=SectionID;
										CourseDetaiItemContentActivity.this.SectionTitle=SectionTitle;
										watchCourse();
									}else if(downloadFLag==DownloadItem.UNDOWNLOAD){
										if(progressDialogManager==null){
											progressDialogManager = new ProgressDialogManager(mParent);
										}
										CourseDetaiItemContentActivity.this.Teacher=Teacher;
										CourseDetaiItemContentActivity.this.SectionID=SectionID;
										CourseDetaiItemContentActivity.this.SectionTitle=SectionTitle;
										progressDialogManager.showWaiteDialog("正在加载，请稍后~");
										// The waiting dialog stays open until callBack closes it.
										ccidManager.loadData(CourseDetailActivity.CourseId, SectionID,true);
										
										
										
									}
								}
							}
						});
						
						// Tapping the row itself watches or buys; the outer fields are set first
						// so that callBack and a payment result use this section.
						view.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								CourseDetaiItemContentActivity.this.Teacher=Teacher;
								CourseDetaiItemContentActivity.this.SectionID=SectionID;
								CourseDetaiItemContentActivity.this.SectionTitle=SectionTitle;
								if(isCanSee){
									if(!userDataManager.isLogin()){
										ZwyCommon.showToast("请先登录");
										Intent infoIntent=new Intent();
										infoIntent.setClass(mParent, LoginActivity.class);
										mParent.startActivity(infoIntent);
									}else{
										watchCourse();
									}
								}else{
									buyCourse();
								}
					
							}
						});
						
						childHolder.downloadKeyImage.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
							
							}
						});
					}

				}
			}
			
			
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Counts the raw array length rather than the parsed list.
			CommonDataInfo info=dataList.get(groupPosition);
			if(info!=null){
				JSONArray jsonArray=info.getJSONArray("section");
				if(jsonArray!=null){
					return jsonArray.length();
				}
			}
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			CommonDataInfo groupInfo=dataList.get(groupPosition);
			return groupInfo;
		}

		@Override
		public int getGroupCount() {
			return dataList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupIndex, boolean isExpanded, View view,
				ViewGroup parent) {
			if(view==null){
				view=View.inflate(mParent, R.layout.course_content_group_item, null);
			}
			TextView group_title=(TextView) view.findViewById(R.id.group_title);
			
			String ChapterTitle=dataList.get(groupIndex).getString("chapterTitle");
			group_title.setText(ChapterTitle);
			view.setOnClickListener(null);
				
			return view;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, so they don't follow an item when dataList changes.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		/**
		 * Row views looked up once per inflated row and reused through the view tag.
		 */
		class ChildHolder{
			ImageView downloadImage;	
			ImageView downloadKeyImage;
			TextView title,speaker;
			ImageView downloadstate;
			TextView join_text;
			TextView progress_text;
			ProgressBar progressBar;
			View download_view;
			ImageView course_key;
		}
		
	}
	
	/**
	 * Checks login first, then isbuyok, then sends an order request on a worker thread; every
	 * outcome goes through mHandler so that toasts and playback start on the handler's thread.
	 */
	private void buyCourse(){
		
		if(!userDataManager.isLogin()){
			ZwyCommon.showToast("请先登录");
			Intent infoIntent=new Intent();
			infoIntent.setClass(mParent, LoginActivity.class);
			mParent.startActivity(infoIntent);
		}else if(!isbuyok){
			ZwyCommon.showToast("请到网站购买");
		}else{
			try {
				new Thread(){
					public void run() {
							// The user id and settleExpenses are converted to strings before the
							// request.
							String res=NetDataManager.tradeOrder(new StringBuilder(String.valueOf(userDataManager.getUserId())).toString(), CourseDetailActivity.CourseId, new StringBuilder(String.valueOf(CourseDetailActivity.settleExpenses)).toString());
							if(TextUtils.isEmpty(res)){//网络异常
								mHandler.sendEmptyMessage(NET_ERROE);
							}else{
								CommonDataInfo dataInfo=new CommonDataInfo(res);
								String orderStr=dataInfo.getString("orderStr");
								// An empty orderStr means no payment starts: payStatus "1" reports
								// the course as already bought, and otherwise the message is
								// chosen as in initData, with obj left null if both messages are
								// empty.
								if(TextUtils.isEmpty(orderStr)){
									
									String payStatus=dataInfo.getString("payStatus");
									if("1".equals(payStatus)){//说明已经购买
										mHandler.sendEmptyMessage(BUY_AREADY);
									}else{
										
										String resultCode=dataInfo.getString("resultCode");
										String resultMsg=dataInfo.getString("resultMsg");
										String msg=NetDataManager.msgMap.get(resultCode);
										Message msg1= new Message();
										msg1.what=OTHER_MESSAGE;

										if(TextUtils.isEmpty(msg)){
											if(!TextUtils.isEmpty(resultMsg)){
												msg1.obj=resultMsg;
											}
										}else{
											msg1.obj=msg;
										}
										mHandler.sendMessage(msg1);
									}

								}else{
									// AliPay.pay returns its result synchronously, so it has to
									// run on this worker thread and not the UI thread.
									AliPay alipay = new AliPay(mParent, mHandler);
									String result = alipay.pay(orderStr);
									Message msg = new Message();
									msg.what=RQF_PAY;
									msg.obj=result;
									mHandler.sendMessage(msg);
								}
							}

						};
					}.start();
					
				
					
			} catch (Exception e) {
				ZwyCommon.showToast("请到网站购买");
			}
		}
		
	}
	
	
	/**
	 * Message codes for mHandler; RQF_PAY carries the AliPay result string in obj.
	 */
	private static final int BUY_AREADY=4;
	private static final int NET_ERROE=3;
	private static final int RQF_PAY = 1;
	private static final int RQF_LOGIN = 2;
	private static final int OTHER_MESSAGE = 5;
	
	/**
	 * While true, a logged-in user goes on to place an order; when false, buyCourse only asks the
	 * user to buy on the website.
	 */
	boolean isbuyok=true;
	
	/**
	 * Bound to the looper of the thread that constructs this object, so handleMessage runs there
	 * even though buyCourse posts from a worker thread.
	 */
	Handler mHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			
			switch (msg.what) {
			case RQF_PAY:
			case RQF_LOGIN:
			{
				
				// Result parses the AliPay reply, and only a successful signature check starts
				// playback of the current SectionID.
				Result result = new Result((String) msg.obj);
				result.parseResult();

				ZwyCommon.showToast(result.getResult());

				if (result.getisSignOk()) {
					watchCourse();
				}
				break;
			}
			case NET_ERROE:
				ZwyCommon.showToast("请检查网络后重试");
				break;
			case BUY_AREADY:
				ZwyCommon.showToast("已购买");
				break;	
			case OTHER_MESSAGE:
				// obj may be null when neither a mapped message nor a server message existed.
				String msgInfo=(String) msg.obj;
				ZwyCommon.showToast(msgInfo);
				break;
			
			default:
				break;
			}
		};
	};
	
	/**
	 * Starts the streaming path: it shows the waiting dialog and asks for the video id with
	 * download false, and callBack then closes the dialog and plays or prompts; SectionID must
	 * already be set by the caller.
	 */
	private void watchCourse(){
		if(progressDialogManager==null){
			progressDialogManager = new ProgressDialogManager(mParent);
		}
		progressDialogManager.showWaiteDialog("正在加载，请稍后~");
		ccidManager.loadData(CourseDetailActivity.CourseId, SectionID,false);
		
		
	
	}

}
