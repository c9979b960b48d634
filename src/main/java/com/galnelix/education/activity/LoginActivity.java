/*
 * Signs a user in with a name and password through NetDataManager.login, or through a third-party
 * account via ShareSDK. Password login shows a progress dialog, runs the request on a worker
 * thread, then on the UI thread either stores the user in UserDataManager and closes or shows the
 * server's message in a dialog. Third-party login authorizes the platform, fetches its user info
 * and forwards the platform name and openid to RegisterActivity. ShareSDK callbacks post result
 * codes through UIHandler, and handleMessage turns them into toasts.
 */
package com.galnelix.education.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.base.ZwyCommon;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.phone.R;

import java.util.HashMap;

public class LoginActivity extends SuperActivity implements
		PlatformActionListener, Handler.Callback {
	EditText nameEdit;
	EditText passwordEdit;
	TextView forget_password_text;
	TextView register_text;
	Button login_button;
	ImageView weiboImage;
	ImageView tencentImage;
	ImageView renrenImage;
	ProgressDialog waiteDialog;

	/**
	 * Codes for UIHandler messages, dispatched in handleMessage.
	 */
	private static final int MSG_USERID_FOUND = 1;
	private static final int MSG_LOGIN = 2;
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_AUTH_ERROR = 4;
	private static final int MSG_AUTH_COMPLETE = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_view);
	}

	@Override
	public void initTitle() {
		TextView title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText("登录");
		findViewById(R.id.title_back_image).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPause(this);

	}

	public void initView() {
		nameEdit = ((EditText) findViewById(R.id.name_edit));
		passwordEdit = ((EditText) findViewById(R.id.password_edit));
		forget_password_text = (TextView) findViewById(R.id.forget_password_text);
		register_text = (TextView) findViewById(R.id.register_text);
		login_button = ((Button) findViewById(R.id.login_button));
		forget_password_text.setOnClickListener(this);
		register_text.setOnClickListener(this);
		login_button.setOnClickListener(this);
		weiboImage = ((ImageView) findViewById(R.id.weibo_login));
		tencentImage = ((ImageView) findViewById(R.id.tencent_login));
		renrenImage = ((ImageView) findViewById(R.id.renren_login));
		weiboImage.setOnClickListener(this);
		tencentImage.setOnClickListener(this);
		renrenImage.setOnClickListener(this);
	}

	/**
	 * Every click hides the keyboard first. The register link opens RegisterActivity and closes
	 * this screen.
	 */
	public void onClick(View view) {
		ZwyCommon.hideInputMethod(this);
		int id = view.getId();
		switch (id) {
		case R.id.title_back_image:
			finish();
			break;
		case R.id.login_button:
			login();
			break;
		case R.id.register_text:
			Intent registerIntent = new Intent();
			registerIntent.setClass(this, RegisterActivity.class);
			startActivity(registerIntent);
			finish();
			break;
		case R.id.weibo_login:
			authorize(new SinaWeibo(this));
			break;
		case R.id.tencent_login:
			authorize(new QZone(this));
			break;
		case R.id.renren_login:
			authorize(new Renren(this));
			break;
		default:
			break;
		}
	}

	/**
	 * Only emptiness is checked locally. The fields are read on the UI thread and captured as
	 * finals for the worker.
	 */
	private void login() {
		final String email = nameEdit.getEditableText().toString();
		final String passowrd = passwordEdit.getEditableText().toString();
		if (TextUtils.isEmpty(email)) {
			ZwyCommon.showToast("请输入用户名");
			return;
		}
		if (TextUtils.isEmpty(passowrd)) {
			ZwyCommon.showToast("请输入密码");
			return;
		}
        
		showWaiteDialog();
		new Thread() {
			public void run() {
				// Blocking call on the worker thread. The result string is handed back to the UI
				// thread, where an empty value counts as failure.
				final String res = NetDataManager.login(email, passowrd, null, null);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cancelWaiteDialog();
						if (TextUtils.isEmpty(res)) {
							
							ZwyCommon.showToast("登录失败，请重试");
						} else {
							CommonDataInfo dataInfo = new CommonDataInfo(res);
							if (dataInfo == null) {
								return;
							}
							
							// An empty resultCode means success: the reply becomes the user data,
							// the typed password is stored with it, and everything is saved before
							// isLogin decides whether to close.
							String resultCode = dataInfo.getString("resultCode");
							if (TextUtils.isEmpty(resultCode)) {
								UserDataManager.getInstance().initUserData(dataInfo);
								UserDataManager.getInstance().setpassword(passowrd);
								UserDataManager.getInstance().save();
								if (UserDataManager.getInstance().isLogin()){
									finish();
								} else {
									showDialog("登录失败，请重试");
								}
							} else {
								// On the error path, a message mapped from resultCode in msgMap
								// wins over the server's resultMsg. If both are empty, no dialog
								// appears.
								String resultMsg = dataInfo
										.getString("resultMsg");
								String msg = NetDataManager.msgMap
										.get(resultCode);
								if (TextUtils.isEmpty(msg)) {
									if (!TextUtils.isEmpty(resultMsg)) {
										showDialog(resultMsg);
									}
								}else{
									showDialog(msg);
								}
							}
						}
					}
				});
			}
		}.start();
	}
	
	public void showDialog(String msg){
		ZwyCommon.showSimpleDialog(this, "提示", msg, null);
	}

	/**
	 * Created once and reused. It cannot be cancelled by touching outside, and it is not shown
	 * once the activity is finishing.
	 */
	private void showWaiteDialog() {
		if (waiteDialog == null) {
			waiteDialog = new ProgressDialog(this);
			waiteDialog.setCanceledOnTouchOutside(false);
			waiteDialog.setMessage("正在登录，请稍后...");
		}
		if (!waiteDialog.isShowing() && !isFinishing()) {
			waiteDialog.show();
		}
	}
	
	private void cancelWaiteDialog() {
		// Dismisses only while the dialog is showing and the activity is not finishing.
		if (waiteDialog != null && waiteDialog.isShowing() && !isFinishing()) {
			waiteDialog.dismiss();
		}
	}

	/**
	 * A valid stored session with a user id is removed first, so each tap goes through
	 * authorization again. showUser then requests the user info, which comes back through
	 * onComplete, onError or onCancel.
	 */
	private void authorize(Platform plat) {
		if (plat == null) {
			return;
		}

		if (plat.isValid()) {
			String userId = plat.getDb().getUserId();
			if (userId != null) {
				plat.removeAccount();
			}
		}
		plat.setPlatformActionListener(this);
		// 关闭SSO授权
		plat.SSOSetting(true);
		plat.showUser(null);
	}

	/**
	 * Only the user-info action matters. It posts the completion toast, then hands the platform
	 * name and the platform's user id to the three-argument login.
	 */
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);
			login(platform.getName(), platform.getDb().getUserId(), res);
		}
		System.out.println(res);
	}

	public void onError(Platform platform, int action, Throwable t) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
		}
		t.printStackTrace();
	}

	public void onCancel(Platform platform, int action) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
		}
	}

	/**
	 * Makes no server call. It passes the platform as Source and the user id as openid to
	 * RegisterActivity, then closes this screen.
	 */
	private void login(String plat, String userId, HashMap<String, Object> userInfo) {
		Intent registerIntent = new Intent();
		registerIntent.setClass(this, RegisterActivity.class);
		registerIntent.putExtra("Source", plat);
		registerIntent.putExtra("openid", userId);
		startActivity(registerIntent);
		finish();
	}

	/**
	 * MSG_LOGIN formats the logining string with msg.obj and also shows an alert. Every code
	 * returns false, so the message is reported as not consumed.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_USERID_FOUND: {
			Toast.makeText(this, R.string.userid_found, Toast.LENGTH_SHORT).show();
		}
			break;
		case MSG_LOGIN: {
			String text = getString(R.string.logining, msg.obj);
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.if_register_needed);
			builder.setMessage(R.string.after_auth);
			builder.setPositiveButton(R.string.ok, null);
			builder.create().show();
		}
			break;
		case MSG_AUTH_CANCEL: {
			Toast.makeText(this, R.string.auth_cancel, Toast.LENGTH_SHORT).show();
		}
			break;
		case MSG_AUTH_ERROR: {
			Toast.makeText(this, R.string.auth_error, Toast.LENGTH_SHORT).show();
		}
			break;
		case MSG_AUTH_COMPLETE: {
			Toast.makeText(this, R.string.auth_complete, Toast.LENGTH_SHORT).show();
		}
			break;
		}
		return false;
	}
}
