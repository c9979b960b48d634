/*
 * Full-screen gallery. The intent's "content" string is split into URLs, and a ViewFlow pages
 * through them with an adapter that loads each URL through the shared FinalBitmap. The title shows
 * the current page out of the total, a circle indicator follows the flow, and the back image
 * closes the screen.
 */
package com.galnelix.education.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.llkj.cm.afinal.annotation.view.FinalBitmap;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.education.decorate.FinalBitmapManager;
import com.galnelix.education.phone.R;

import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

/**
 * Shows the pictures of the "content" extra ('|'-separated URLs) as swipeable pages.
 */
public class ZwyShowPictureActivity extends Activity implements
		View.OnClickListener {
	ViewFlow viewFlow;
	TextView title_text;
	String[] imageUrls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_pictuer_view);
		String content = getIntent().getStringExtra("content");
		if (TextUtils.isEmpty(content)) {
			// With no content there is nothing to page through, so the screen closes before any
			// view is set up.
			finish();
			return;
		}
		// The bar is escaped because split takes a regular expression. "a|b|c" gives three URLs;
		// trailing empty parts are dropped, so "a|b|" gives two.
		imageUrls = content.split("\\|");
		initView();
	}

	private void initView() {
		findViewById(R.id.back_image).setOnClickListener(this);
		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText("1/" + imageUrls.length);
		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		viewFlow.setAdapter(new ImageAdapter(), 0);
		viewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
			@Override
			public void onSwitched(View view, int position) {
				// position starts at 0, so on the second of three pictures the title reads "2/3".
				title_text.setText((position + 1) + "/" + imageUrls.length);
			}
		});
		CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
		viewFlow.setFlowIndicator(indic);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_image) {
			finish();
		}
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

	class ImageAdapter extends BaseAdapter {
		/**
		 * One FinalBitmap from FinalBitmapManager serves every page.
		 */
		FinalBitmap fb = FinalBitmapManager.getFinalBitmap();

		@Override
		public int getCount() {
			return imageUrls.length;
		}

		@Override
		public Object getItem(int position) {
			return imageUrls[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A reused view keeps its ImageView, and display then points it at this page's
				// URL.
				convertView = getLayoutInflater().inflate(R.layout.image_item, null);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.imgView);
			fb.display(image, imageUrls[position]);
			return convertView;
		}
	}
}
