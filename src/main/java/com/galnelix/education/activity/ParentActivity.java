/*
 * Gives activity-group screens the same layout hook as the other screens: each setContentView call
 * runs initTitle and then initView. Subclasses can use themselves as click handler through
 * View.OnClickListener.
 */
package com.galnelix.education.activity;

import android.app.ActivityGroup;
import android.view.View;

/**
 * Base of a screen that embeds other activities through its LocalActivityManager. Same contract
 * as SuperActivity: setContentView runs initTitle and then initView.
 */
public abstract class ParentActivity extends ActivityGroup implements
		View.OnClickListener {

	@Override
	public void setContentView(int layoutResID) {
		// The layout is inflated first, so findViewById works in both hooks.
		super.setContentView(layoutResID);
		initTitle();
		initView();
	}

	/**
	 * 初始化控件，由setContentView()在initTitle()之后调用
	 */
	public abstract void initView();

	/**
	 * 初始化标题栏，由setContentView()调用
	 */
	public abstract void initTitle();

}
