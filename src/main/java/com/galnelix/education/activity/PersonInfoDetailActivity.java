/*
 * Shows one message: onCreate reads the "title" and "content" extras, and refreshContent puts them
 * into two text views on each resume. refreshContent needs initView to have bound titleText and
 * contentText first.
 */
package com.galnelix.education.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.education.phone.R;

public class PersonInfoDetailActivity extends SuperActivity {

	String title;
	TextView titleText;
	String content;
	TextView contentText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_info_detail_view);
		// Either extra may be missing, which leaves the field null.
		title = getIntent().getStringExtra("title");
		content = getIntent().getStringExtra("content");
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, after the views were bound in initView.
		refreshContent();
		MobclickAgent.onResume(this);
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPause(this);
	}
	
	private void refreshContent(){
		titleText.setText(title);
		contentText.setText(content);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The back arrow bound in initTitle is the only view handled here. Other clicks do
		// nothing.
		case R.id.title_back_image:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void initTitle() {
		final TextView title = (TextView) findViewById(R.id.title_text);
		title.setText("消息详情");
		findViewById(R.id.title_back_image).setOnClickListener(this);
	}

	@Override
	public void initView() {
		titleText = (TextView) findViewById(R.id.show_title);
		contentText = (TextView) findViewById(R.id.show_content);
	}

}
