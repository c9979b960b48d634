/*
 * Hosts the app's main screen, where a top tab bar swaps one of five child activities into a
 * shared container through a LocalActivityManager. onCreate prepares the download database and
 * starts polling for the download service. It also starts CommonUpdateService, broadcasts an
 * update prompt when preferences ask for one, and starts a DRM server whose port is published
 * through ServerPort. onResume reshows the tab topTabManager reports as current, and onDestroy
 * stops the DRM server, so the server lives as long as this activity.
 */
package com.galnelix.education.activity;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mobstat.StatService;
import com.bokecc.sdk.mobile.drm.DRMServer;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.base.ZwyCommon;
import com.galnelix.education.data.ZwyPreferenceManager;
import com.galnelix.education.decorate.MainTopTabManager;
import com.galnelix.education.decorate.onItemPressed;
import com.galnelix.education.download.DownLoadDb;
import com.galnelix.education.download.DownloadActivity;
import com.galnelix.education.download.DownloadService;
import com.galnelix.education.phone.R;
import com.galnelix.education.play.ServerPort;
import com.galnelix.net.UpdateManager;
import com.galnelix.service.CommonUpdateService;

public class MainActivity extends ParentActivity implements onItemPressed{

	private LocalActivityManager mLocalActivityManager;
	private ViewGroup mContainer;

	/**
	 * Maps tab index to hosted activity; the int given to setCurrentActivity indexes this array,
	 * so 0 is the home page and 3 the download list.
	 */
	final Class[] CLASS_GROUP = {
			HomePageActivity.class,MyCoursesActivity.class,CollectActivity.class,DownloadActivity.class,SetActivity.class
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		DownLoadDb.init(this);
		handler.sendEmptyMessage(0);
		Intent service = new Intent();
		service.setClass(this, CommonUpdateService.class);
		startService(service);
		
		if(ZwyPreferenceManager.shouldShowUpdate(this)){
			Intent i = new Intent(UpdateManager.updaue_action);
			i.putExtra("show_update", true);
			sendBroadcast(i);
		}

		drmServer = new DRMServer();
		drmServer.start();
		ServerPort port = ServerPort.getServerPort();
		// The port is read after start(), so ServerPort receives the port of the started server.
		port.setDrmServerPort(drmServer.getPort());
	}

	// Polls until the download service is available, then binds the download database to it
	Handler handler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch(msg.what){
			case 0:
				if(DownloadService.getService(MainActivity.this)==null){
					// Retries once per second, with no limit, until getService returns non-null.
					handler.sendEmptyMessageDelayed(0, 1000);
				}else{
					DownLoadDb.initService(MainActivity.this);
				}
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		
	}

	MainTopTabManager topTabManager;
	@Override
	public void initTitle() {
		topTabManager = new MainTopTabManager(this,this);
		topTabManager.setTitleText(R.string.home_page);
	}

	@Override
	public void initView() {
		mLocalActivityManager = getLocalActivityManager();
		mContainer = (ViewGroup) findViewById(R.id.main_content);
		
	}

	@Override
	public void onItemPressed(int aId) {
		setCurrentActivity(aId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setCurrentActivity(topTabManager.getCurrentIndex());
		topTabManager.refreshUserImage();
		topTabManager.junpActivity();
		MobclickAgent.onResume(this);
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPause(this);
	}

	public void setCurrentActivity(int aId){
		if(aId<CLASS_GROUP.length){
			// Each tab's activity is registered under its index as id, and the decor view of its
			// window is what gets shown.
			View tabView = mLocalActivityManager.startActivity(String.valueOf(aId), 
					new Intent(this, CLASS_GROUP[aId])).getDecorView();
			// Only one tab view is shown at a time, so the container is emptied before the new one
			// is added.
			mContainer.removeAllViews();
			mContainer.addView(tabView);
			// Resetting to 0 makes the next back press after a tab switch show the exit toast
			// instead of exiting.
			back_time = 0;
		}
	}

	long back_time;
	@Override
	public void onBackPressed() {
		// Requires a second back press within 5 seconds to exit
		if(System.currentTimeMillis()-back_time>5000){
			back_time = System.currentTimeMillis();
			ZwyCommon.showToast("再次点击退出程序");
			return;
		}
		super.onBackPressed();
	}
	
	DRMServer drmServer;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		topTabManager.onDestroy();
		drmServer.stop();
	}

}
