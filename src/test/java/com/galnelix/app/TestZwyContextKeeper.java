/*
 * Prepares the host before the application's own start runs, then hands over to it.
 */
package com.galnelix.app;

import android.os.Environment;

import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.download.DownloadService;
import com.galnelix.host.AppHost;
import com.galnelix.host.HostMediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Host side: Robolectric uses this in place of the app's Application, so the backend stand-in runs
 * and ZwyDefine.HOST points at it before the app's start reaches the network. Each test is a new
 * start of the app, so the user and the download service kept in memory by an earlier test are
 * dropped. The phone's media store is the host's too (HostMediaStore).
 */
public class TestZwyContextKeeper extends ZwyContextKeeper {
	@Override
	public void onCreate() {
		AppHost.server();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's sdcard
		// HostMediaStore is registered under the "media" authority, so the app's MediaStore
		// queries and inserts are handled by it.
		Robolectric.setupContentProvider(HostMediaStore.class, "media");
		AppHost.clearStatic(UserDataManager.class, "userDataManager");
		AppHost.clearStatic(DownloadService.class, "mService");
		// This call comes last, because the server, storage, provider and cleared singletons must
		// all be ready before the application starts.
		super.onCreate();
	}
}
