/*
 * Settings screen: it shows the version, clears the external cache, opens the app's store page,
 * asks for an update check by broadcast, logs the user out after confirmation, and stores the
 * network notification switch in preferences. onResume loads the version only once, but re-checks
 * login state every time so that the logout row matches it. It also pairs the analytics resume
 * calls with the ones in onPause.
 */
package com.galnelix.education.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.base.ZwyCommon;
import com.galnelix.common.util.DataCleanManager;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.data.ZwyPreferenceManager;
import com.galnelix.education.decorate.ProgressDialogManager;
import com.galnelix.education.phone.R;
import com.galnelix.net.UpdateManager;

public class NormalSetActivty extends SuperActivity {
	TextView version_text;
	TextView clear_cache;
	TextView app_scroe;
	TextView quite_view;
	TextView update_view;
	View net_view;
	CheckBox net_checkbox;
	UserDataManager userDataManager ;
	boolean isLoading = false;
	boolean isloaded = false;
	ProgressDialogManager progressDialogManager;
	
	public static final int CLEAN_CACHE_TYPE = 1000;
	/**
	 * Runs on the main thread; any message closes the wait dialog, and only CLEAN_CACHE_TYPE also
	 * shows the success toast.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(progressDialogManager != null) {
				progressDialogManager.cancelWaiteDialog();
			}
			if(msg.what == CLEAN_CACHE_TYPE) {
				ZwyCommon.showToast("清理成功");
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userDataManager = UserDataManager.getInstance();
		setContentView(R.layout.normal_set_view);
	}
	
	@Override
	public void initView() {
		version_text = (TextView)findViewById(R.id.version_text);
		clear_cache = (TextView)findViewById(R.id.clear_cache);
		app_scroe = (TextView)findViewById(R.id.app_scroe);
		quite_view = (TextView)findViewById(R.id.quite_view);
		update_view = (TextView)findViewById(R.id.update_view);
		net_view = findViewById(R.id.net_view);
		clear_cache.setOnClickListener(this);
		app_scroe.setOnClickListener(this);
		quite_view.setOnClickListener(this);
		update_view.setOnClickListener(this);
		net_view.setOnClickListener(this);
		net_checkbox = (CheckBox)findViewById(R.id.net_checkbox);
		// The checkbox starts from the stored flag, and every change, whether from a tap on it or
		// on the net_view row, is written back through the listener.
		net_checkbox.setChecked(ZwyPreferenceManager.getNetNotificationFlag());
		net_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				ZwyPreferenceManager.setNetNotificationFlag(isChecked);
			}
		});
	}
	private void refreshLoginButton() {
		if (UserDataManager.getInstance().isLogin()) {
			quite_view.setVisibility(View.VISIBLE);
		}else{
			quite_view.setVisibility(View.GONE);
		}
	}
	private void initData(){
		String version = ZwyPreferenceManager.getVersionName();
		version_text.setText("当前版本:"+version);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// isloaded keeps the version text from being set again on later resumes.
		if(!isloaded){
			initData();
			isloaded = true;
		}
		// Checked on every resume because login or logout may happen on another screen.
		refreshLoginButton();
		MobclickAgent.onResume(this);//友盟统计
		StatService.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPause(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.clear_cache) {
			clearCache();
		} else if (id == R.id.quite_view) {
			showQuiteDialog();
		} else if (id == R.id.update_view) {
			checkUpdate();
		} else if (id == R.id.net_view) {
			// Toggling the checkbox here fires its change listener, so a tap on the row is saved
			// too.
			net_checkbox.setChecked(!net_checkbox.isChecked());
		} else if (id == R.id.app_scroe) {
			appScroe();
		} else if (id == R.id.title_back_image) {
			finish();
		}
	}
	
	private void clearCache(){
		if(progressDialogManager == null) {
			progressDialogManager = new ProgressDialogManager(this);
		}
		progressDialogManager.showWaiteDialog("正在清理，请稍后~");
		// The cache is cleared right away; the message sent 2000 ms later only closes the dialog
		// and shows the toast, so the dialog stays up for about two seconds.
		DataCleanManager.cleanExternalCache(this);
		handler.sendEmptyMessageDelayed(CLEAN_CACHE_TYPE,2000);
	}
	private void appScroe(){
		// Opens this app's store page by package name. A phone with no store app says so.
		Uri uri = Uri.parse("market://details?id="+getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ZwyCommon.showToast("没有找到应用市场");
		}
	}
	private void checkUpdate(){
		Intent intent = new Intent();
		// Asks for an update check by broadcast, using the action defined in UpdateManager with
		// update_flag set to true, and leaves the check to whatever receives it.
		intent.setAction(UpdateManager.updaue_action);
		intent.putExtra("update_flag", true);
		sendBroadcast(intent);
	}
	private void showQuiteDialog(){
		ZwyCommon.showTwoBtnDialog(this, "提示", "确认注销账号？", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// On confirm, the stored user info is removed, other screens are told by broadcast
				// to refresh the user image, and the logout row is hidden.
				UserDataManager.getInstance().removeInfo();
				sendBroadcast(new Intent("refresh_user_image_action"));
				refreshLoginButton();
			}
		}, null);
	}
	
	@Override
	public void initTitle() {
		TextView title_text = (TextView)findViewById(R.id.title_text);
		title_text.setText("基本设置");
		// The back image shares this activity's click handler, which finishes the screen.
		findViewById(R.id.title_back_image).setOnClickListener(this);
	}

}
