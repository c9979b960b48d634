/*
 * Builds a two-page area inside a host activity, with a "my topics" page and a "replies to me"
 * page, each an inflated view driven by its own ModelBase. attach must come before onCreate.
 * onCreate inflates both pages, builds both tab headers, creates and starts both page models, and
 * then wires the ViewPager. Selecting a page by swipe or tab click highlights its tab and, after
 * the first onResume, resumes that page's model.
 */
package com.galnelix.education.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.decorate.ModelBase;
import com.galnelix.education.decorate.TopHolder;
import com.galnelix.education.phone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的讨论
 **/

public class MyDiscussionsItem implements ModelBase, View.OnClickListener {
	View mContentView;
	Activity mParent;
	ViewPager mViewPager;
	/**
	 * Index 0 and 1 line up with mModels and tabsCache.
	 */
	List<View> viewsCache = new ArrayList<View>();
	List<ModelBase> mModels = new ArrayList<ModelBase>();
	List<TopHolder> tabsCache = new ArrayList<TopHolder>();
	UserDataManager userDataManager;
	/**
	 * True until the first onResume, which stops page selection from resuming models before the
	 * host has resumed.
	 */
	boolean isFirst = true;

	@Override
	public void attach(Activity aParent, View aContentView) {
		mParent = aParent;
		mContentView = aContentView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		userDataManager = UserDataManager.getInstance();
		initView(savedInstanceState);
	}

	private void initView(Bundle savedInstanceState) {
		// 创建views
		viewsCache
				.add(mParent.getLayoutInflater().inflate(
						R.layout.my_discussions_mydiscussions_view, null));
		viewsCache
				.add(mParent.getLayoutInflater().inflate(
						R.layout.my_discussions_myreply_view, null));

		initTopHodler();
		// 我的主题
		ModelBase mif = new MyDiscussionsActivityItem1();
		mif.attach(mParent, viewsCache.get(0));
		mif.onCreate(savedInstanceState);
		mModels.add(mif);

		// 回复我的
		ModelBase mif1 = new MyDiscussionsActivityItem2();
		mif1.attach(mParent, viewsCache.get(1));
		mif1.onCreate(savedInstanceState);
		mModels.add(mif1);

		mViewPager = (ViewPager) mContentView.findViewById(R.id.view_pager);
		// The constructor highlights tab 0 at once; no model is resumed yet because isFirst is
		// still true.
		mViewPager.setOnPageChangeListener(new MainOnPageChangeListener());
		mViewPager.setAdapter(new MainPageAdapter());
	}

	/**
	 * 初始化viewpager选项卡
	 */

	private void initTopHodler() {
		View parentView = null;
		// Each header's item_view sits inside its title item; a click changes the page, which
		// fires onPageSelected.
		parentView = mContentView.findViewById(R.id.title_item_view1)
				.findViewById(R.id.item_view);
		TopHolder holder = new TopHolder(parentView, "我的主题");
		tabsCache.add(holder);
		parentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mViewPager.setCurrentItem(0);
			}
		});
		parentView = mContentView.findViewById(R.id.title_item_view2)
				.findViewById(R.id.item_view);
		TopHolder holder1 = new TopHolder(parentView, "回复我的");
		tabsCache.add(holder1);
		parentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mViewPager.setCurrentItem(1);
			}
		});
	}

	@Override
	public void onClick(View arg0) {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onResume() {
		// Only the page on screen is resumed. Clearing isFirst afterwards lets later page changes
		// resume their models.
		mModels.get(mViewPager.getCurrentItem()).onResume();
		isFirst = false;
	}

	class MainOnPageChangeListener implements ViewPager.OnPageChangeListener {
		int pos_rec = 0;

		public MainOnPageChangeListener() {
			onPageSelected(0);
		}

		public void onPageSelected(int arg0) {
			// For example, after onResume on page 0, a swipe to page 1 resumes model 1, shows tab
			// 1's underline in the title colour, and hides tab 0's underline with black text.
			if (!isFirst) {
				mModels.get(arg0).onResume();
			}
			for (int i = 0; i < tabsCache.size(); i++) {
				if (arg0 == i) {
					tabsCache.get(i).bottom_view.setVisibility(View.VISIBLE);
					tabsCache
							.get(i)
							.title
							.setTextColor(ZwyContextKeeper
									.getInstance()
									.getResources()
									.getColor(R.color.title_item_text_color));
				} else {
					tabsCache.get(i).bottom_view.setVisibility(View.INVISIBLE);
					tabsCache
							.get(i)
							.title
							.setTextColor(ZwyContextKeeper.getInstance()
									.getResources()
									.getColor(R.color.color_black));
				}
			}
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		public void onPageScrollStateChanged(int arg0) {

		}
	}

	/**
	 * The pages are the cached views themselves, so identity decides isViewFromObject. Adding and
	 * removing the same instances keeps each page's views alive across swipes.
	 */
	class MainPageAdapter extends PagerAdapter {

		public int getCount() {
			return viewsCache.size();
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView(viewsCache.get(position));
		}

		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(viewsCache.get(position));
			return viewsCache.get(position);
		}
	}
}
