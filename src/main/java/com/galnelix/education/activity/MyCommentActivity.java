/*
 * Feedback form where the user enters contact info and a comment. sendComment validates both
 * fields, posts them with the user id on a background thread, then shows the server's answer as a
 * toast on the UI thread. The last accepted comment is remembered so the same text cannot be sent
 * twice, and a wait dialog covers the request.
 */
package com.galnelix.education.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.base.ZwyCommon;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.decorate.ProgressDialogManager;
import com.galnelix.education.phone.R;

public class MyCommentActivity extends SuperActivity {
	
	EditText email,comment;

	@Override
	public void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		setContentView(R.layout.comment_view);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Prefills the contact field each time the screen returns; email must already be bound by
		// initView, or this line throws.
		email.setText(UserDataManager.getInstance().getEmail());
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
		email = (EditText) findViewById(R.id.commen_email);
		comment = (EditText) findViewById(R.id.commen_edit);
		findViewById(R.id.send_button).setOnClickListener(this);
	}
	
	/**
	 * Holds the last comment the server accepted with code 0; it is null until then, so the first
	 * send is never treated as a repeat.
	 */
	String sendCommentString = null;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.send_button:
			sendComment();
			break;
		case R.id.title_back_image:
			finish();
			break;
		}
	
	}
	ProgressDialogManager progressDialogManager;
	private void sendComment() {
		final String emailText = email.getEditableText().toString();
		final String commentText = comment.getEditableText().toString();
		if(TextUtils.isEmpty(emailText)){
			ZwyCommon.showToast("请输入联系方式");
			return;
		}
		if(TextUtils.isEmpty(commentText)){
			ZwyCommon.showToast("请输入反馈意见");
			
			return;
		}
		// Only the comment text is compared, so the same comment with a different contact is still
		// rejected, while text changed by one character passes.
		if(commentText.equals(sendCommentString)){
			ZwyCommon.showToast("请不要重复提交");
			
			return;
		}
		if(progressDialogManager == null)
			progressDialogManager = new ProgressDialogManager(this);
		
		progressDialogManager.showWaiteDialog("正在提交，请稍后~");
		
		new Thread(){
			public void run() {
				// Runs off the UI thread; widgets and toasts are touched only inside the
				// runOnUiThread block below.
				final String res = 
						NetDataManager.feedBack(UserDataManager.getInstance().getUserId()+"", emailText, commentText);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(progressDialogManager!=null)
							progressDialogManager.cancelWaiteDialog();
						if(!TextUtils.isEmpty(res)){
							CommonDataInfo resultinfo = new CommonDataInfo(res);
							String resultCode = resultinfo.getString("resultCode");
							if(!TextUtils.isEmpty(resultCode)){
								String resultMsg = resultinfo.getString("resultMsg");
								// A local message mapped from resultCode wins over the server's
								// resultMsg; if neither exists nothing is shown, though code 0
								// still clears the field.
								String msg = NetDataManager.msgMap.get(resultCode);
								if(TextUtils.isEmpty(msg)){
									if(!TextUtils.isEmpty(resultMsg)){
										ZwyCommon.showToast(resultMsg);
									}
								}else{
									ZwyCommon.showToast(msg);
								}
								if("0".equals(resultCode)){
									comment.setText("");
									sendCommentString = commentText;
								}
							}else{
								// An empty result and one without resultCode both end in the same
								// network-error toast.
								ZwyCommon.showToast("请检查网络后再试~");
							}
							
						}else{
							ZwyCommon.showToast("请检查网络后再试~");
						}
					}
				});
			};
		}.start();
	}

	@Override
	public void initTitle() {
		((TextView)findViewById(R.id.title_text)).setText("反馈");
		findViewById(R.id.title_back_image).setOnClickListener(this);
	}

}
