/*
 * Shows three swipeable pages (courses, notes, discussions) in a ViewPager with a tab header above
 * it. initView inflates the page views, wraps each in a ModelBase and builds the matching headers,
 * so index i in viewsCache, mModels and tabsCache refers to the same page. Selecting a page, by
 * swipe or by tapping its header, calls that model's onResume and recolors the headers. A user who
 * is not logged in is sent to LoginActivity, but this screen still builds itself underneath.
 */
package com.galnelix.education.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.education.decorate.ModelBase;
import com.galnelix.education.decorate.TopHolder;
import com.galnelix.education.phone.R;

import java.util.ArrayList;
import java.util.List;

public class MyCoursesActivity extends SuperActivity implements View.OnClickListener{
	
	ViewPager mViewPager;
	public static String CourseType = null;
	
	List<View> viewsCache = new ArrayList<View>();
	List<ModelBase> mModels = new ArrayList<ModelBase>();
	List<TopHolder> tabsCache = new ArrayList<TopHolder>();
	/**
	 * Stays true until the first onResume, which skips refreshing because the page-change listener
	 * already resumed page 0 when it was constructed.
	 */
	boolean isFirst = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// There is no return after starting LoginActivity, so setContentView below still runs.
		if(!userDataManager.isLogin()){
			ZwyCommon.showToast("请先登录");
			Intent infoIntent = new Intent();
			infoIntent.setClass(this, LoginActivity.class);
			startActivity(infoIntent);
		}
		setContentView(R.layout.my_courses_view);
	}

	@Override
	public void initTitle() {
	}

	@Override
	public void initView(){
		viewsCache.add(getLayoutInflater().inflate(R.layout.my_course_view,null));
		viewsCache.add(getLayoutInflater().inflate(R.layout.my_notes_view,null));
		viewsCache.add(getLayoutInflater().inflate(R.layout.my_discussions_view,null));
		initTopHodler();
		
		// Each model is attached to its inflated view and created with no saved state; the adding
		// order must match viewsCache because pages are looked up by index.
		ModelBase mif = new MyCoursesItem();
		mif.attach(this,viewsCache.get(0));
		mif.onCreate(null);
		mModels.add(mif);
		
		mif = new MyNotesItem();
		mif.attach(this,viewsCache.get(1));
		mif.onCreate(null);
		mModels.add(mif);
		
		mif = new MyDiscussionsItem();
		mif.attach(this,viewsCache.get(2));
		mif.onCreate(null);
		mModels.add(mif);
		
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		// The listener's constructor runs onPageSelected(0), which calls mModels.get(0), so the
		// models must be filled before this line.
		mViewPager.setOnPageChangeListener(new MainOnPageChangeListener());
		mViewPager.setAdapter(new MainPageAdapter());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(!isFirst)
			mModels.get(mViewPager.getCurrentItem()).onResume();
		isFirst = false;
		MobclickAgent.onResume(this);
	       StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	       StatService.onPause(this);
	}
	
	private void initTopHodler() {
		View title = findViewById(R.id.title_item_view1);
		View item_view = title.findViewById(R.id.item_view);
		TopHolder top_h = new TopHolder(item_view, "我的课程");
		tabsCache.add(top_h);
		
		// Header taps only move the pager, which then fires onPageSelected to refresh and
		// highlight; headers never restyle themselves directly.
		item_view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(0);
				
			}
		});
		
		title = findViewById(R.id.title_item_view2);
		item_view = title.findViewById(R.id.item_view);
		top_h = new TopHolder(item_view, "我的笔记");
		tabsCache.add(top_h);
		
		item_view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(1);
				
			}
		});
		
		title = findViewById(R.id.title_item_view3);
		item_view = title.findViewById(R.id.item_view);
		top_h = new TopHolder(item_view, "我的讨论");
		tabsCache.add(top_h);
		
		item_view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(2);
				
			}
		});
	}

	@Override
	public void onClick(View v) {
	}
	
	class MainPageAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return viewsCache.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so an identity comparison
			// is enough.
			return view == object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			// Views live on in viewsCache, so destroying only detaches them, and instantiateItem
			// later re-adds the same instance with its state.
			container.removeView(viewsCache.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(viewsCache.get(position));
			return viewsCache.get(position);
		}
		
	}
	
	class MainOnPageChangeListener implements ViewPager.OnPageChangeListener{
		
		int pos_rec = 0;
		
		public MainOnPageChangeListener(){
			onPageSelected(0);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		
		}

		// Refreshes the selected page and highlights its tab
		@Override
		public void onPageSelected(int position) {
			mModels.get(position).onResume();
			// The selected tab gets a visible underline and the highlight color; the others get an
			// invisible underline, which keeps its space, and black text.
			for(int i=0;i<tabsCache.size();i++){
				if(position==i){
					tabsCache.get(i).bottom_view.setVisibility(View.VISIBLE);
					tabsCache.get(i).title.setTextColor(ZwyContextKeeper.getInstance().
							getResources().getColor(R.color.title_item_text_color));
				} else {
					tabsCache.get(i).bottom_view.setVisibility(View.INVISIBLE);
					tabsCache.get(i).title.setTextColor(ZwyContextKeeper.getInstance().
							getResources().getColor(R.color.color_black));
				}
			}
		}
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
