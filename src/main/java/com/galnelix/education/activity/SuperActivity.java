/*
 * Base for activities that get the shared UserDataManager in onCreate and build their screen
 * through setContentView. After the layout is inflated it runs initTitle and then initView, so
 * subclasses can look up views in both.
 */
package com.galnelix.education.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.galnelix.education.data.UserDataManager;

public abstract class SuperActivity extends Activity implements
		View.OnClickListener {
	public UserDataManager userDataManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userDataManager = UserDataManager.getInstance();
	}

	@Override
	public void setContentView(int layoutResID) {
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
