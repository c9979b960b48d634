/*
 * Shares a fixed link and promotional text through the share library's one-key dialog. Two image
 * buttons open the share editor directly for a set platform name, and the third opens a small
 * dialog that chooses between two more names; every path ends in showShare. The platform callbacks
 * pack each outcome into a Message and pass it to the library's UIHandler with this activity as
 * the Handler.Callback.
 */
package com.galnelix.education.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.onekeyshare.OneKeyShareCallback;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.education.decorate.ProgressDialogManager;
import com.galnelix.education.phone.R;

import java.util.HashMap;

public class ShareActivity extends SuperActivity implements PlatformActionListener, Handler.Callback{
	ImageView weibo,weichat,renren;
	ProgressDialogManager progressDialogManager;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_view);
	};
	
	@Override
	public void initTitle() {
		((TextView)findViewById(R.id.title_text)).setText("分享");
		findViewById(R.id.title_back_image).setOnClickListener(this);
	}
	
	@Override
	public void initView() {
		weibo = (ImageView)findViewById(R.id.weibo);
		weichat = (ImageView)findViewById(R.id.weichat);
		renren = (ImageView)findViewById(R.id.renren);
		weibo.setOnClickListener(this);
		weichat.setOnClickListener(this);
		renren.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.weibo){
			showShare(false,"SinaWeibo",false);
		}else if(id == R.id.weichat){
			showShareDialog();
		}else if(id == R.id.renren){
			showShare(false,"Renren",false);
		}else if(id == R.id.title_back_image){
			finish();
		}
	}
	
	/**
	 * Builds a fresh OnekeyShare on each call. Every platform gets the same title link, page url,
	 * text and comment; only the platform name and the optional image differ.
	 */
	private void showShare(boolean silent, String platform, boolean captureView) {
		OnekeyShare oks = new OnekeyShare();
		// 通知栏标题
		oks.setNotification(R.drawable.logo_icon, getString(R.string.app_name));
		// title标题
		oks.setTitle(getString(R.string.evenote_title));
		// titleUrl跳转链接
		oks.setTitleUrl("http://m.courses.example/");
		// text是分享文本
		
		oks.setText(getString(R.string.share_content)+"http://m.courses.example/");
	
		// url
		oks.setUrl("http://m.courses.example/");
		// 评论文本
		oks.setComment(getString(R.string.share));
		// Only the moments target gets an image URL.
		if("WechatMoments".equals(platform)){
			oks.setImageUrl("http://www.courses.example/public/images/icon@2x.png");
		}
		oks.setVenueName(getString(R.string.app_name));
		// 是否直接分享
		oks.setSilent(false);
		// 指定分享平台
		if (platform != null) {
			oks.setPlatform(platform);
		}
		oks.setDialogMode();
		oks.disableSSOWhenAuthorize();
		oks.setCallback(new OneKeyShareCallback());
		oks.show(this);
	}
	
	public void onComplete(Platform plat, int action,
			HashMap<String, Object> res) {
		// Outcome codes in arg1: 1 for complete, 2 for error, 3 for cancel. arg2 holds the action,
		// and obj holds the result map on completion or the platform otherwise.
		Message msg = new Message();
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = res;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public void onCancel(Platform plat, int action) {
		Message msg = new Message();
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = plat;
		UIHandler.sendMessage(msg, this);
	};

	@Override
	public void onError(Platform plat, int action, Throwable t) {
		t.printStackTrace();
		// 失败通知
		Message msg = new Message();
		msg.arg1 = 2;
		msg.arg2 = action;
		msg.obj = plat;
		UIHandler.sendMessage(msg, this);
	};

	
	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}
	
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		StatService.onResume(this);
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPause(this);
	}
	
	//dialog
	private void showShareDialog(){
		// Declared final so both option listeners can dismiss it once their share has been opened.
		final Dialog dialog = new Dialog(this, R.style.selectorDialog);
		dialog.setContentView(R.layout.select_share_dialog_view);
		dialog.findViewById(R.id.select_from_album).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showShare(false,"Wechat",false);
				dialog.dismiss();
			}
		});
		
		dialog.findViewById(R.id.select_from_photo).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showShare(false,"WechatMoments",false);
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
}
