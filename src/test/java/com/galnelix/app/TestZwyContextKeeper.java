package com.galnelix.app;

import com.galnelix.education.data.UserDataManager;
import com.galnelix.host.AppHost;

/**
 * Host side: Robolectric uses this in place of the app's Application, so the backend stand-in runs
 * and ZwyDefine.HOST points at it before the app's start reaches the network. Each test is a new
 * start of the app, so the user kept in memory by an earlier test is dropped.
 */
public class TestZwyContextKeeper extends ZwyContextKeeper {
	@Override
	public void onCreate() {
		AppHost.server();
		AppHost.clearStatic(UserDataManager.class, "userDataManager");
		super.onCreate();
	}
}
