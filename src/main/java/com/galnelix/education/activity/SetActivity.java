/*
 * Settings screen with four rows: three open their own screens and the fourth shows an about
 * dialog with the app version. All row clicks go to this activity's onClick, which picks the
 * action by view id. onResume and onPause report the screen to MobclickAgent and StatService.
 */
package com.galnelix.education.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.education.data.ZwyPreferenceManager;
import com.galnelix.education.phone.R;

/**
 * Tab 4 of MainActivity: links to the basic settings, feedback, sharing and the about view.
 */
public class SetActivity extends SuperActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Through the SuperActivity contract this also runs initTitle and initView, which set the
		// row listeners.
		setContentView(R.layout.set_view);
	}

	@Override
	public void initTitle() {
	}

	@Override
	public void initView() {
		findViewById(R.id.set_view1).setOnClickListener(this);
		findViewById(R.id.set_view2).setOnClickListener(this);
		findViewById(R.id.set_view3).setOnClickListener(this);
		findViewById(R.id.set_view4).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// One Intent serves every branch; only the target class differs.
		Intent i = new Intent();
		switch (id) {
		case R.id.set_view1:
			i.setClass(this, NormalSetActivty.class);
			startActivity(i);
			break;
		case R.id.set_view2:
			i.setClass(this, MyCommentActivity.class);
			startActivity(i);
			break;
		case R.id.set_view3:
			i.setClass(this, ShareActivity.class);
			startActivity(i);
			break;
		case R.id.set_view4:
			showAboutDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * The about view names the app and its version; back or a touch outside closes it.
	 */
	private void showAboutDialog() {
		Dialog dialog = new Dialog(this);
		dialog.setTitle("关于");
		dialog.setContentView(R.layout.about_view);
		TextView version_text = (TextView) dialog.findViewById(R.id.version_text);
		// getVersionName gives "" when the package info can't be read, so the text then ends after
		// the colon.
		version_text.setText("当前版本:" + ZwyPreferenceManager.getVersionName());
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the calls in onPause, so both analytics libraries see this screen open and
		// close.
		MobclickAgent.onResume(this);
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPause(this);
	}

}
