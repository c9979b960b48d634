/*
 * Drives the main screen's title bar: it binds the search, user and type buttons found under
 * main_title_view, opens activities from them, and shows a drop-down menu whose entries switch the
 * selected tab. Tab changes go through onClickTapView, which reports the index to the
 * onItemPressed callback and records it in currentIndex. The home entry sends a show_type_action
 * broadcast that this object's own receiver catches to retitle the bar and select tab 0. The
 * receiver is registered in the constructor, so onDestroy must be called to unregister it.
 */
package com.galnelix.education.decorate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galnelix.base.ZwyCommon;
import com.galnelix.education.activity.LoginActivity;
import com.galnelix.education.activity.PersonCenterActivity;
import com.galnelix.education.activity.SearchActivity;
import com.galnelix.education.activity.ShowCourseTypeActivity;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.phone.R;

public class MainTopTabManager implements View.OnClickListener {
	public final static String TYPE_ACTION = "type_action";
	Activity aParent;
	UserDataManager userDataManager;
	private onItemPressed mCallBack;

	ImageView searchImage, userImage, titleLogo, typeImage;
	TextView titleText;
	View mTabView;
	public int mCurrentId = 0;// 当前选中的tab
	private int currentIndex = 0;
	String typeID, typeName;

	/**
	 * initView runs first, so the activity must already have a content view containing
	 * main_title_view. userDataManager is assigned last and is read only later, by clicks and by
	 * refreshUserImage.
	 */
	public MainTopTabManager(Activity parent, onItemPressed aCallBack) {
		aParent = parent;
		mCallBack = aCallBack;
		initView();
		IntentFilter aFilter = new IntentFilter();
		aFilter.addAction("show_type_action");
		parent.registerReceiver(receiver, aFilter);
		userDataManager = UserDataManager.getInstance();
	}

	public void setTitleLogo(int logo_res) {
		titleLogo.setImageResource(logo_res);
	}

	public void setTitleText(String title) {
		titleText.setText(title);
	}

	public void setTitleText(int title) {
		titleText.setText(title);
	}

	/**
	 * Handles show_type_action from any sender: the title becomes the typeName extra and tab 0 is
	 * selected, whatever typeID holds.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {// 接收类型切换广播

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("show_type_action".equals(action)) {
				String typeName = intent.getStringExtra("typeName");
				setTitleText(typeName);
				onClickTapView(0);
			}
		}

	};

	private void initView() {
		mTabView = aParent.findViewById(R.id.main_title_view);
		searchImage = (ImageView) mTabView.findViewById(R.id.title_search_image);
		userImage = (ImageView) mTabView.findViewById(R.id.title_login_view);
		typeImage = (ImageView) mTabView.findViewById(R.id.title_type_image);
		titleText = (TextView) mTabView.findViewById(R.id.title_text);
		titleLogo = (ImageView) mTabView.findViewById(R.id.title_logo);
		searchImage.setOnClickListener(this);
		userImage.setOnClickListener(this);
		typeImage.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.title_search_image:
			Intent searchIntent = new Intent();
			searchIntent.setClass(aParent, SearchActivity.class);
			aParent.startActivity(searchIntent);
			break;
		case R.id.title_login_view:
			if (UserDataManager.getInstance().isLogin()) {
				Intent loginIntent = new Intent();
				loginIntent.setClass(aParent, PersonCenterActivity.class);
				aParent.startActivity(loginIntent);
			} else {
				Intent loginIntent = new Intent();
				loginIntent.setClass(aParent, LoginActivity.class);
				aParent.startActivity(loginIntent);
			}
			break;
		case R.id.title_type_image:
			getPopupWindowInstance(v);
			break;
		}
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Every registered show_type_action receiver gets this, including this object's own, which
	 * reads only the typeName extra.
	 */
	private void sendTypeBroadCast() {
		Intent typeIntent = new Intent("show_type_action");
		typeIntent.putExtra("typeID", "");
		typeIntent.putExtra("typeName", "首页");
		aParent.sendBroadcast(typeIntent);
	}

	/**
	 * The callback runs before currentIndex changes, so getCurrentIndex called from inside it
	 * still returns the previous tab.
	 */
	private void onClickTapView(int itemId) {
		if (mCallBack != null) {
			mCallBack.onItemPressed(itemId);
		}
		currentIndex = itemId;
	}

	/**
	 * Pairs with the registration in the constructor; a second call makes unregisterReceiver throw
	 * IllegalArgumentException.
	 */
	public void onDestroy() {
		aParent.unregisterReceiver(receiver);
	}

	/**
	 * The avatar URL is loaded only when it is non-empty and the user is logged in, with
	 * loadFailBitmap passed for both bitmap arguments; otherwise the default user icon is shown.
	 */
	public void refreshUserImage() {
		String imageUrl = userDataManager.getAvator();
		if (!TextUtils.isEmpty(imageUrl) && userDataManager.isLogin()) {
			FinalBitmapManager
					.getFinalBitmap()
					.display(userImage, imageUrl, UserDataManager.loadFailBitmap,
							UserDataManager.loadFailBitmap);
		} else {
			userImage.setImageResource(R.drawable.title_user_icon);
		}
	}

	private PopupWindow mPopupWindow;

	/**
	 * The menu is built once, on first use. Later presses toggle it, dismissing it if it is
	 * showing or dropping it down below v again.
	 */
	private void getPopupWindowInstance(View v) {
		if (null != mPopupWindow) {
			if (mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			} else {
				mPopupWindow.showAsDropDown(v);
			}
		} else {
			initPopuptWindow();
			mPopupWindow.showAsDropDown(v);
		}
	}

	private void initPopuptWindow() {
		View view = View.inflate(aParent, R.layout.show_more_view, null);

		TextView view1 = (TextView) view.findViewById(R.id.home_page_view);
		TextView view2 = (TextView) view.findViewById(R.id.type_page_view);
		TextView view3 = (TextView) view.findViewById(R.id.my_page_view);
		TextView view4 = (TextView) view.findViewById(R.id.collect_page_view);
		TextView view5 = (TextView) view.findViewById(R.id.download_page_view);
		TextView view6 = (TextView) view.findViewById(R.id.set_page_view);

		// Menu entries map to tabs as follows: my_page_view 1, collect_page_view 2,
		// download_page_view 3, set_page_view 4. Home reaches tab 0 through the broadcast, and the
		// type entry opens an activity without changing tabs.
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The menu closes before any branch runs, including the branches that return
				// early.
				mPopupWindow.dismiss();
				int index = 0;
				switch (v.getId()) {
				case R.id.home_page_view:
					sendTypeBroadCast();
					// The receiver above switches to index 0 on this broadcast.
					return;
				case R.id.type_page_view:
					Intent intent = new Intent();
					intent.setClass(aParent, ShowCourseTypeActivity.class);
					aParent.startActivity(intent);
					return;
				case R.id.my_page_view:
					if (!userDataManager.isLogin()) {
						// A logged-out user is sent to login with the wanted tab saved in
						// click_index, so that junpActivity can open it later; the tab does not
						// change now.
						click_index = 1;
						Intent loginIntent = new Intent();
						loginIntent.setClass(aParent, LoginActivity.class);
						aParent.startActivity(loginIntent);

						ZwyCommon.showToast("请先登录");
						return;
					} else {
						index = 1;
						setTitleText("我的课程");
					}
					break;
				case R.id.collect_page_view:
					if (!userDataManager.isLogin()) {
						click_index = 2;
						Intent loginIntent = new Intent();
						loginIntent.setClass(aParent, LoginActivity.class);
						aParent.startActivity(loginIntent);

						ZwyCommon.showToast("请先登录");
						return;
					} else {
						index = 2;
						setTitleText("收藏夹");
					}
					break;
				case R.id.download_page_view:
					if (!userDataManager.isLogin()) {
						click_index = 3;
						Intent loginIntent = new Intent();
						loginIntent.setClass(aParent, LoginActivity.class);
						aParent.startActivity(loginIntent);

						ZwyCommon.showToast("请先登录");
						return;
					} else {
						index = 3;
						setTitleText("下载管理");
					}
					break;
				case R.id.set_page_view:
					index = 4;
					setTitleText("设置");
					break;
				}
				onClickTapView(index);
			}

		};
		view1.setOnClickListener(clickListener);
		view2.setOnClickListener(clickListener);
		view3.setOnClickListener(clickListener);
		view4.setOnClickListener(clickListener);
		view5.setOnClickListener(clickListener);
		view6.setOnClickListener(clickListener);
		// The width is a fixed 320 pixels. Being focusable, having a non-null background and being
		// outside-touchable together let a tap outside the menu, or the back key, dismiss it.
		mPopupWindow = new PopupWindow(view, 320, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
	}

	// 登录后要打开的页面：1我的课程、2收藏夹、3下载管理
	int click_index = -1;

	/**
	 * Consumes the pending tab once. If click_index is set and the user is now logged in, the
	 * title and tab switch to it; in every case click_index returns to -1. Example:
	 * collect_page_view tapped while logged out stores 2, and this call after login selects tab 2;
	 * if login did not happen, the request is dropped.
	 */
	public void junpActivity() {
		if (click_index > 0 && userDataManager.isLogin()) {
			switch (click_index) {
			case 1:
				setTitleText("我的课程");
				break;
			case 2:
				setTitleText("收藏夹");
				break;
			case 3:
				setTitleText("下载管理");
				break;
			}
			onClickTapView(click_index);
		}
		click_index = -1;
	}
}
