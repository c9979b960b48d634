/*
 * Hosts three swipeable pages under three tab headers, plus an announcement banner above them.
 * Each page view is paired with a ModelBase module at the same index in viewsCache, mModels and
 * tabsCache, and initView fills all three lists in that order. Selecting a page, by swipe or by
 * tapping its tab, resumes that page's module and highlights its tab. Banner text and link come
 * from ADDataManager, and a broadcast registered in onCreate and removed in onDestroy refreshes
 * the text.
 */
package com.galnelix.education.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.education.decorate.ADDataManager;
import com.galnelix.education.decorate.ModelBase;
import com.galnelix.education.decorate.TopHolder;
import com.galnelix.education.phone.R;

import java.util.ArrayList;
import java.util.List;

public class HomePageActivity extends SuperActivity {

	ViewPager mViewPager;
	List<View> viewsCache = new ArrayList<View>();
	List<ModelBase> mModels = new ArrayList<ModelBase>();
	List<TopHolder> tabsCache = new ArrayList<TopHolder>();

	TextView ad_text;
	View ad_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_view);
		setupViews();
		IntentFilter filter = new IntentFilter();
		filter.addAction("refresh_ad_action");
		registerReceiver(receiver, filter);
	}
	

	/**
	 * Hides the whole banner when there is no announcement text. Otherwise the banner is shown
	 * with that text, and the click listener is set either way.
	 */
	private void setupViews() {
		ad_view = findViewById(R.id.ad_view);
		ad_text = (TextView) findViewById(R.id.ad_text);
		String ad = ADDataManager.getInstance().getData();
        if(TextUtils.isEmpty(ad)) {
            ad_view.setVisibility(View.GONE);
        } else {
            ad_view.setVisibility(View.VISIBLE);
            ad_text.setText(ad);
        }
        ad_text.setOnClickListener(adClickListener);
	}
	

	@Override
	public void initTitle() {
	}

	@Override
	public void initView() {
		
		viewsCache.add(getLayoutInflater().inflate(R.layout.home_view1, null));
		viewsCache.add(getLayoutInflater().inflate(R.layout.home_view2, null));
		viewsCache.add(getLayoutInflater().inflate(R.layout.home_view3, null));
		
		// Tabs are created before the pager listener, whose constructor highlights a tab by index.
		initTopHodler();

		ModelBase model = new HomePageActivityItem1();
		model.attach(this, viewsCache.get(0));
		model.onCreate(null);
		mModels.add(model);

		model = new HomePageActivityItem2();
		model.attach(this, viewsCache.get(1));
		model.onCreate(null);
		mModels.add(model);
		
		model = new HomePageActivityItem3();
		model.attach(this, viewsCache.get(2));
		model.onCreate(null);
		mModels.add(model);

		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mViewPager.setOnPageChangeListener(new MainOnPageChangeListener());
		mViewPager.setAdapter(new MainPageAdapter());
		
		// Sets the banner text again without checking whether it is empty, so visibility stays as
		// setupViews left it.
		ad_text = (TextView) findViewById(R.id.ad_text);
		ad_text.setText(ADDataManager.getInstance().getData());
		ad_text.setOnClickListener(adClickListener);
	}

	View.OnClickListener adClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Opens the announcement link in whatever app handles ACTION_VIEW. An empty link does
			// nothing, and a failure such as no app to handle it is ignored.
			String url = ADDataManager.getInstance().getUrl();
			try {
				if (!TextUtils.isEmpty(url)) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
			} catch (Exception e) {
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Only the visible page's module is resumed. mViewPager and mModels must already be filled
		// by initView when the activity resumes.
		mModels.get(mViewPager.getCurrentItem()).onResume();
	    MobclickAgent.onResume(this);
	    StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	    MobclickAgent.onPause(this);
	    StatService.onPause(this);
	}

	class MainPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return viewsCache.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Page views live in viewsCache for the activity's lifetime. Removing one from the
			// container keeps it for reuse by instantiateItem.
			container.removeView(viewsCache.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(viewsCache.get(position));
			// The view itself serves as the page key, which is why isViewFromObject compares by
			// identity.
			return viewsCache.get(position);
		}
	}

	class MainOnPageChangeListener implements ViewPager.OnPageChangeListener {

		int pos_rec = 0;

		/**
		 * Selects page 0 up front, so the first module loads and the first tab is highlighted
		 * before any swipe. This needs mModels and tabsCache filled beforehand.
		 */
		public MainOnPageChangeListener() {
			onPageSelected(0);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// Resumes the selected module on every selection. A module that was already loaded
			// decides for itself whether to refetch.
			mModels.get(arg0).onResume();
			// Exactly one tab, the one at the selected index, gets the visible underline and
			// highlight colour. Every other tab is reset.
			for (int i = 0; i < tabsCache.size(); i++) {
				if (arg0 == i) {
					tabsCache.get(i).bottom_view.setVisibility(View.VISIBLE);
					tabsCache.get(i).title.setTextColor(ZwyContextKeeper
							.getInstance().getResources()
							.getColor(R.color.title_item_text_color));
				} else {
					tabsCache.get(i).bottom_view.setVisibility(View.INVISIBLE);
					tabsCache.get(i).title.setTextColor(ZwyContextKeeper
							.getInstance().getResources()
							.getColor(R.color.color_black));
				}
			}

		}

	}

	public int getCurrentIndex() {
		// Returns 0 while the pager has not been looked up yet.
		return mViewPager != null ? mViewPager.getCurrentItem() : 0;
	}

	/**
	 * Adds the three tab headers in page order. Each header's click jumps to the page at its index
	 * in tabsCache.
	 */
	private void initTopHodler() {
		View parentView = findViewById(R.id.title_item_view1).findViewById(
				R.id.item_view);
		TopHolder holder = new TopHolder(parentView, "编辑推荐");
		tabsCache.add(holder);
		parentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mViewPager.setCurrentItem(0);
			}
		});

		parentView = findViewById(R.id.title_item_view2).findViewById(
				R.id.item_view);
		holder = new TopHolder(parentView, "最热");
		tabsCache.add(holder);
		parentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mViewPager.setCurrentItem(1);
			}
		});
		
		parentView = findViewById(R.id.title_item_view3).findViewById(
				R.id.item_view);
		holder = new TopHolder(parentView, "最新");
		tabsCache.add(holder);
		parentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mViewPager.setCurrentItem(2);
			}
		});
	}

	@Override
	public void onClick(View arg0) {
	}

	
	BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			// Same show-or-hide rule as setupViews, applied again whenever the banner data is
			// refreshed.
			if("refresh_ad_action".equals(action)) {
					String ad = ADDataManager.getInstance().getData();
					if(TextUtils.isEmpty(ad)) {
							ad_view.setVisibility(View.GONE);
					} else {
						ad_view.setVisibility(View.VISIBLE);
						ad_text.setText(ad);
					}
			}
			
		}
	};
	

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
		// Pairs with the registration in onCreate, so the receiver is not left registered after
		// the activity is gone.
		unregisterReceiver(receiver);
	}
}
