/*
 * Lists the study files of a course section, one row per path in the '|'-separated aboutFile
 * extra, with an icon showing each file's download state taken from DownLoadDb. Tapping a row asks
 * to open the file if its record is FINISH, and otherwise asks to download it. Starting a download
 * queues it with DownloadService and saves a DownloadInfo record built from the intent extras. The
 * rows are rebuilt on resume, after a download is started, and when a "downlaod_finish_action"
 * broadcast arrives.
 */
package com.galnelix.education.play;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyOpenFileUtil;
import com.galnelix.education.activity.SuperActivity;
import com.galnelix.education.download.DownLoadDb;
import com.galnelix.education.download.DownLoadUtil;
import com.galnelix.education.download.DownloadInfo;
import com.galnelix.education.download.DownloadItem;
import com.galnelix.education.download.DownloadService;
import com.galnelix.education.phone.R;

import java.io.File;

public class PlayGuideActivity extends SuperActivity {

	LinearLayout guide_content;
	
	String aboutFile;
	
	String graded;
	
	String CourseId;
	
	String SectionID;
	
	String SectionTitle;
	
	String courseTitle;
	
	String speaker;
	
	String creater;
	
	boolean IsCoursePay;
	
	long deadline;
	
	/**
	 * Copies the launch extras into fields; they are used later to fill the DownloadInfo record
	 * when a download starts.
	 */
	void getData(){
		aboutFile = getIntent().getStringExtra("aboutFile");
		graded = getIntent().getStringExtra("graded");
		CourseId = getIntent().getStringExtra("courseID");
		SectionID = getIntent().getStringExtra("sectionID");
		SectionTitle = getIntent().getStringExtra("section_title");
		courseTitle = getIntent().getStringExtra("courseTitle");
		speaker = getIntent().getStringExtra("speaker");
		creater = getIntent().getStringExtra("creater");
		IsCoursePay = getIntent().getBooleanExtra("IsCoursePay", false);
		deadline = getIntent().getLongExtra("deadline", 0);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getData();
		// The receiver is registered here and unregistered in onDestroy, so it only refreshes rows
		// while this activity exists.
		setContentView(R.layout.play_guide_view);
		//注册广播，下载完成
		IntentFilter filter = new IntentFilter();
		filter.addAction("downlaod_finish_action");
		registerReceiver(receiver, filter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			String action = arg1.getAction();
			if("downlaod_finish_action".equals(action)){
				refreshView();
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id)
		{
		case R.id.title_back_image:
			finish();
			break;
		case R.id.guide_text:
		case R.id.download_state:
			// Both the label and the icon carry the file path as their tag, set in refreshView, so
			// either one leads to the same dialog.
			final String tag = (String)v.getTag();
			if(!TextUtils.isEmpty(tag)){
				DownloadInfo info = DownLoadDb.getDownloadInfo(tag);
				// Any record not marked FINISH, including one still downloading, leads to the
				// download dialog.
				boolean flag = ((info != null) && (info.getStatus() == DownloadItem.FINISH));
				if(flag){
					//弹出是否要打开
					showOpenDialog(tag);
				} else {
					//弹出对话框来说是否要下载
					showDownloadDialog(tag);
				}
			}
			break;
		}
	}

	/**
	 * 若文件以及下载完成口则提示是否要打开文档
	 */
	private void showOpenDialog(final String tag) {
		ZwyCommon.showTwoBtnDialog(this, "提示", "确定要打开该辅导资料？", "打开", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// A download can be recorded as finished while its file is gone, or no app may
				// view its type. In either case a toast is shown instead of a viewer.
				File file = DownLoadUtil.getDownLoadFile(tag);
				if(file.exists() && file.isFile())
				{
					//文件存在
					Intent in = new Intent();
		            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            in.setAction(android.content.Intent.ACTION_VIEW);
		            Uri uri = Uri.fromFile(file);
		            // The MIME type is worked out from the file name, so the viewer chosen depends
		            // on the file's extension.
		            String filetype = ZwyOpenFileUtil.getMIMEType(file.getName());
		            in.setDataAndType(uri, filetype);
		            try {
		            	startActivity(in);
		            } catch (ActivityNotFoundException e) {
		            	ZwyCommon.showToast("没有可以打开该文件的应用");
		            }
				}
				else
				{
					ZwyCommon.showToast("文件已损坏");
				}
			}
		}, "取消", null);
	}

	/**
	 * 如果没下载，则弹出这个对话框，来问是否要下载
	 */
	private void showDownloadDialog(final String tag) {
		ZwyCommon.showTwoBtnDialog(this, "提示", "确定要下载该辅导资料？", "下载", new DialogInterface.OnClickListener() {
	        private DownloadInfo downloadInfo;

	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // 点下载 --> 添加到下载队列中
	            DownloadItem downloadItem = new DownloadItem(tag, tag);
	            DownloadService.getService(PlayGuideActivity.this).addDownload(downloadItem);
	            // 添加数据库信息
	            downloadInfo = new DownloadInfo();
	            downloadInfo.setKeyId(tag);
	            downloadInfo.setScore(graded);
	            downloadInfo.setFileType(DownloadItem.FILE_TYPE);
	            downloadInfo.setUserId(userDataManager.getUserId() + "");
	            downloadInfo.setCourseId(CourseId);
	            downloadInfo.setSectionId(SectionID);
	            downloadInfo.setSectionTitle(SectionTitle);
	            downloadInfo.setCourseTitle(courseTitle);
	            downloadInfo.setSpeaker(speaker);
	            downloadInfo.setCreater(creater);
	            downloadInfo.setDownLoadPath(tag);
	            downloadInfo.setCreateTime(System.currentTimeMillis());

	            // A deadline is stored only for a paid course; otherwise it is saved as 0.
	            if(IsCoursePay){
	            	downloadInfo.setDeadline(deadline);
	            } else {
	            	downloadInfo.setDeadline(0);
	            }
	            DownLoadDb.addDownloadInfo(downloadInfo);
	            // The record is saved before the rows are rebuilt, so the icon for this file stops
	            // showing the not-downloaded state.
	            DownLoadDb.saveData();
	            ZwyCommon.showToast("下载");

	            refreshView();
	        }
		}, "取消", null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		MobclickAgent.onResume(this);
		// 百度统计
		StatService.onResume(this);
		
		refreshView();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// 百度统计
		StatService.onPause(this);
	}
	
	@Override
	public void initTitle() {
		TextView title_text = (TextView)findViewById(R.id.title_text);
		title_text.setText("辅导资料");
		findViewById(R.id.title_back_image).setOnClickListener(this);
	}
	
	@Override
	public void initView() {
		guide_content = (LinearLayout)findViewById(R.id.content_view);
	}

	private void refreshView() {
		// Old rows are removed first, since this runs again on each resume, on broadcast and after
		// a download starts, and would otherwise stack duplicates.
		guide_content.removeAllViews();
		// Expects the aboutFile extra to be present; "a.pdf|b.doc" gives two rows labelled 辅导资料1
		// and 辅导资料2.
		String[] files = aboutFile.split("\\|");
		for(int i=0;i<files.length;i++)
		{
			final String downPath = files[i];
			View view = View.inflate(this, R.layout.guide_file_item_view, null);
			TextView guideText = (TextView)view.findViewById(R.id.guide_text);
			ImageView download_state = (ImageView)view.findViewById(R.id.download_state);
			//先判断下载是否完成了
			DownloadInfo info = DownLoadDb.getDownloadInfo(downPath);
			// The icon has three states: no record, finished, and any other status, which is shown
			// as downloading.
			if(info != null){
				if(info.getStatus() == DownloadItem.FINISH){
					download_state.setImageResource(R.drawable.download_icon_play);
				} else {
					download_state.setImageResource(R.drawable.download_icon_downloading);
				}
			} else {
				download_state.setImageResource(R.drawable.download_icon_download);
			}
			
			boolean flag = ((info != null) && (info.getStatus() == DownloadItem.FINISH));
			if(flag){
				guideText.setText("辅导资料"+(i+1));
			} else {
				guideText.setText("辅导资料"+(i+1));
			}
			
			//给改控件添加了tag，以便使用
			guideText.setTag(downPath);
			guideText.setOnClickListener(this);
			
			download_state.setTag(downPath);
			download_state.setOnClickListener(this);
			
			guide_content.addView(view);
		}
	}
}
