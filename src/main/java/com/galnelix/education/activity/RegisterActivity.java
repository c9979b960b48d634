/*
 * Registration screen: the user enters an email, a nickname and a password twice, picks one of two
 * registration types and must accept the terms before submitting. onClick sends each tap to one of
 * five actions: type switching, either rules screen, going back to login, or register().
 * register() validates the input on the UI thread, then calls NetDataManager.register on a new
 * thread. Results come back through runOnUiThread, which closes the shared wait dialog and either
 * shows an error or saves the returned user data and finishes. The "Source" and "openid" intent
 * extras read in onCreate are passed unchanged to that network call.
 */
package com.galnelix.education.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.base.ZwyCommon;
import com.galnelix.common.util.ZwySystemUtil;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.phone.R;

public class RegisterActivity extends SuperActivity {
	/**
	 * Registration type sent to the server as text, "1" or "2"; it starts at 1 and only the two
	 * type labels change it.
	 */
	int register_type=1;
	String openid;
	EditText email_edit;
	EditText nikename_edit;
	EditText password_edit1;
	EditText password_edit2;
	Button register_button;
	TextView rule_text1;
	TextView rule_text2;
	CheckBox checkBox;
	TextView register_type1;
	TextView register_type2;
	ProgressDialog waiteDialog;
	/**
	 * onCreate replaces this with the intent extra, falling back to "aPhone" when the extra is
	 * missing or empty.
	 */
	String Source="aPhone";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_view);
		Source=getIntent().getStringExtra("Source");
		// May be null; it is forwarded as is to NetDataManager.register.
		openid=getIntent().getStringExtra("openid");
		if(TextUtils.isEmpty(Source)){
			Source="aPhone";
		}
	}
	@Override
	public void initTitle() {
		((TextView)findViewById(R.id.title_text)).setText("注册");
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
	@Override
	public void initView() {
		email_edit=(EditText) findViewById(R.id.email_edit);
		nikename_edit=(EditText) findViewById(R.id.nikename_edit);
		password_edit1=(EditText) findViewById(R.id.password_edit1);
		password_edit2=(EditText) findViewById(R.id.password_edit2);
		register_button=(Button) findViewById(R.id.register_button);
		rule_text1=(TextView) findViewById(R.id.rule_text1);
		rule_text2=(TextView) findViewById(R.id.rule_text2);
		register_type1=(TextView) findViewById(R.id.regitser_type_1);
		register_type2=(TextView) findViewById(R.id.regitser_type_2);
		register_type1.setOnClickListener(this);
		register_type2.setOnClickListener(this);
		register_button.setOnClickListener(this);
		rule_text1.setOnClickListener(this);
		rule_text2.setOnClickListener(this);
		rule_text1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		rule_text2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		// Called only after both type labels are found, since refreshType resizes them.
		refreshType();
		checkBox=(CheckBox) findViewById(R.id.check_box);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				register_button.setEnabled(arg1);
			}
		});
		// Set after the listener is attached, so a change of state passes through it and the
		// button's enabled flag follows the box.
		checkBox.setChecked(true);
	}
	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any action, including the ones that leave this screen.
		ZwyCommon.hideInputMethod(this);
		int id = v.getId();
		if (id == R.id.register_button) {
			register();
		} else if (id == R.id.regitser_type_1) {
			register_type=1;
			refreshType();
		} else if (id == R.id.regitser_type_2) {
			register_type=2;
			refreshType();
		} else if (id == R.id.rule_text1) {
			Intent ruleIntent=new Intent();
			ruleIntent.setClass(this, RulesActivity.class);
			startActivity(ruleIntent);
		} else if (id == R.id.rule_text2) {
			Intent ruleIntent=new Intent();
			ruleIntent.setClass(this, Rules2Activity.class);
			startActivity(ruleIntent);
		} else if (id == R.id.title_back_image) {
			Intent registerIntent=new Intent();
			registerIntent.setClass(this, LoginActivity.class);
			startActivity(registerIntent);
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent registerIntent=new Intent();
		registerIntent.setClass(this, LoginActivity.class);
		startActivity(registerIntent);
		finish();
	}

	/**
	 * Marks the selected type by size: the chosen label gets 25 and the other 20, so type 2 makes
	 * register_type2 25 and register_type1 20.
	 */
	private void refreshType(){
		if(register_type==1){
			register_type1.setTextSize(25);
			register_type2.setTextSize(20);
		}else{
			register_type2.setTextSize(25);
			register_type1.setTextSize(20);
		}
	}
	
	/**
	 * Checks run in order and only the first failure is toasted: terms box, email present, email
	 * format, password present, nickname present, passwords equal. With the box ticked and an
	 * empty email, only the missing-username message shows, even if the two passwords also differ.
	 */
	private void register(){
		boolean ischeck=checkBox.isChecked();
		final String email=email_edit.getEditableText().toString();
		final String nikename=nikename_edit.getEditableText().toString();
		final String passowrd1=password_edit1.getEditableText().toString();
		final String passowrd2=password_edit2.getEditableText().toString();
		if(!ischeck){
			ZwyCommon.showToast("请勾选服务条款");
		}else if(TextUtils.isEmpty(email)){
			ZwyCommon.showToast("请输入用户名");
		}else if(!ZwySystemUtil.checkEmail(email)){
			ZwyCommon.showToast("请输入正确的邮箱地址");
		}else if(TextUtils.isEmpty(passowrd1)){
			ZwyCommon.showToast("请输入密码");
		}else if(TextUtils.isEmpty(nikename)){
			ZwyCommon.showToast("请输入昵称");
		}else if(!passowrd1.equals(passowrd2)){
			ZwyCommon.showToast("两次密码不一致");
		}else{
			showWaiteDialog();
			// The network call runs off the UI thread; every UI change from it goes through
			// runOnUiThread, and each branch closes the wait dialog.
			new Thread(){
				@Override
				public void run() {
					String res=NetDataManager.register(email, passowrd1,nikename,register_type+""
							,null,openid,Source);
					// An empty or null response is treated as a failed request, not as a server
					// error.
					if(TextUtils.isEmpty(res)){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								cancelWaiteDialog();
								ZwyCommon.showToast("注册失败，请重试");
							}
						});
					}else{
						final CommonDataInfo dataInfo=new CommonDataInfo(res);
						if(dataInfo!=null){
							final String resultMsg=dataInfo.getString("resultMsg");
							final String resultCode=dataInfo.getString("resultCode");
							// A non-empty resultMsg marks an error; a message mapped from
							// resultCode in NetDataManager.msgMap is preferred, otherwise the
							// server's own text is shown.
							if(!TextUtils.isEmpty(resultMsg)){
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										cancelWaiteDialog();
										String msg=NetDataManager.msgMap.get(resultCode);
										if(TextUtils.isEmpty(msg)){
											if(!TextUtils.isEmpty(resultMsg)){
												showDialog(resultMsg);
											}
										}else{
											showDialog(msg);
										}
									}
								});
							}else{
								// On success the user data is built from the response and saved on
								// the worker thread before the UI thread closes this screen.
								UserDataManager.getInstance().initUserData(dataInfo);
								UserDataManager.getInstance().save();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										cancelWaiteDialog();
										ZwyCommon.showToast("注册成功");
										finish();
									}
								});
							}
						}
					}
				}
			}.start();
		}
	}
	
	public void showDialog(String msg){
		ZwyCommon.showSimpleDialog(this, "提示", msg, null);
    }
	
	/**
	 * The dialog is created once and reused; touching outside does not close it, and it is shown
	 * only if not already visible and the activity is not finishing.
	 */
	private void showWaiteDialog(){
		if(waiteDialog==null){
			waiteDialog=new ProgressDialog(this);
			waiteDialog.setCanceledOnTouchOutside(false);
			waiteDialog.setMessage("正在登录，请稍后...");
		}
		if(!waiteDialog.isShowing()&&!isFinishing()){
			waiteDialog.show();
		}
	}
	
	/**
	 * Dismisses only a dialog that exists and is showing, and skips this while the activity is
	 * finishing.
	 */
	private void cancelWaiteDialog(){
		if(waiteDialog!=null&&waiteDialog.isShowing()&&!isFinishing()){
			waiteDialog.dismiss();
		}
	}
}
