/*
 * Shows course categories as titled groups, each a grid of type names, and sends the tapped type
 * to whichever receiver listens for TYPE_ACTION. The data comes from the CourseTypeManager
 * singleton. If its key list is still null, onCreate asks it to load, and the view is built when a
 * "refresh_type_action" broadcast reaches the receiver registered in onCreate and removed in
 * onDestroy. refreshView adds one inflated section per key, in key-list order. Tapping a type
 * broadcasts its typeID and typeName, then closes the activity.
 */
package com.galnelix.education.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.decorate.CourseTypeManager;
import com.galnelix.education.phone.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShowCourseTypeActivity extends SuperActivity{
	/**
	 * Action of the broadcast sent when a type is picked; listeners read typeID and typeName from
	 * its extras.
	 */
	public static final String TYPE_ACTION = "show_type_action";
	LinearLayout main_view;
	View content_view ;
	View loading_view;
	View refresh_view;
	ImageView refresh_image;
	TextView notification_text;
	boolean isLoading;
	/**
	 * Reacts only to "refresh_type_action", rebuilding the sections from the manager's current
	 * data.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("refresh_type_action".equals(action)){
				refreshView();
			}
		}
	};
	CourseTypeManager courseTypeManager ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.course_type_show_view);
		courseTypeManager = CourseTypeManager.getInstance();
		IntentFilter filter = new IntentFilter();
		filter.addAction("refresh_type_action");
		// Registered before initData, so a refresh broadcast sent any time after a load starts is
		// received.
		registerReceiver(receiver, filter);
		initData();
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
	private void initData(){
		// A null key list means nothing is loaded yet; a non-null empty list goes straight to
		// refreshView, which shows the empty view.
		if(courseTypeManager.getKeyList() == null){
			courseTypeManager.loadData();
		}else{
			refreshView();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(receiver);
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		switch (id) {
			case R.id.title_back_image:
				finish();
				break;
			case R.id.refresh_image:
				// Reloads through the manager; the screen updates only when the refresh broadcast
				// arrives.
				courseTypeManager.loadData();
				break;
			default:
				break;
			}
	}
	
	@Override
	public void initTitle() {
		((TextView)findViewById(R.id.title_text)).setText("分类");
		findViewById(R.id.title_back_image).setOnClickListener(this);
	}
	@Override
	public void initView() {
		main_view = (LinearLayout) findViewById(R.id.main_view);
		loading_view = findViewById(R.id.loading_view);
		refresh_view = findViewById(R.id.refresh_view);
		refresh_image = (ImageView)findViewById(R.id.refresh_image);
		refresh_image.setOnClickListener(this);
		notification_text = (TextView)findViewById(R.id.notification_text);
		content_view = findViewById(R.id.content_view);
	}
	
	/**
	 * Relies on initView having set content_view, refresh_view and main_view before it runs.
	 */
	private void refreshView(){
		if(courseTypeManager.getKeyList()==null || courseTypeManager.getKeyList().size()==0){
			showEmptyView();
		}else{
			hideEmptyView();
		}
		HashMap<String, List<CommonDataInfo>> typedata = courseTypeManager.getData();
		List<String> keyList = courseTypeManager.getKeyList();
		// A null key list stops here, after the empty view has been shown.
		if (keyList == null) {
			return;
		}
		for (int i = 0; i < keyList.size(); i++) {
			View childView = View.inflate(this, R.layout.show_type_view, null);
			String key = keyList.get(i);
			TextView keyTitle = (TextView) childView.findViewById(R.id.key_title);
			keyTitle.setText(key);
			// Each key's list from the manager's map becomes the data of that section's own grid
			// adapter.
			List<CommonDataInfo> data = typedata.get(key);
			Adapter adapter = new Adapter(key, data);
			GridView gridView = (GridView) childView.findViewById(R.id.grid_view);
			gridView.setAdapter(adapter);
			main_view.addView(childView);
		}
	}
	
	public void showEmptyView() {
		content_view.setVisibility(View.GONE);
		refresh_view.setVisibility(View.VISIBLE);
	}

	public void hideEmptyView() {
		content_view.setVisibility(View.VISIBLE);
		refresh_view.setVisibility(View.GONE);
	}
	class Adapter extends BaseAdapter{
		List<CommonDataInfo> data = new ArrayList<CommonDataInfo>();
		String tag = null;
		/**
		 * Copies the given list into its own; tag keeps the section's key.
		 */
		public Adapter(String tag , List<CommonDataInfo> data) {
			this.tag = tag;
			this.data.clear();
			this.data.addAll(data);
		}
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new cell on every call, without using convertView, so each cell gets its
			// own listener bound to its type.
			View view = View.inflate(ShowCourseTypeActivity.this, R.layout.type_item_view, null);
			TextView childTypeText = (TextView)view.findViewById(R.id.type_name);
			CommonDataInfo info = data.get(position);
			final String name = info.getString("typeName");
			final String typeID = info.getString("typeID");
			childTypeText.setText(name);
			childTypeText.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ShowCourseTypeActivity.TYPE_ACTION);
					intent.putExtra("typeID", typeID);
					intent.putExtra("typeName", name);
					// The broadcast is sent before finish, so listeners get the chosen typeID and
					// typeName as this screen closes.
					sendBroadcast(intent);
					finish();
				}
			});
			return view;
		}
		
	}
}
