package com.galnelix.app;

import com.galnelix.host.AppHost;

/**
 * Host side: Robolectric uses this in place of the app's Application, so the backend stand-in runs
 * and ZwyDefine.HOST points at it before the app's start reaches the network.
 */
public class TestZwyContextKeeper extends ZwyContextKeeper {
	@Override
	public void onCreate() {
		AppHost.server();
		super.onCreate();
	}
}
