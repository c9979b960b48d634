package com.galnelix.app;

import android.app.Application;
import android.os.Environment;
import android.os.Handler;

import java.io.File;

/**
 * The Application: keeps the app context, a main-thread Handler and the app's folders.
 */
public class ZwyContextKeeper extends Application {

	private static ZwyContextKeeper instance;
	private static Handler handler;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		handler = new Handler();
	}

	public static ZwyContextKeeper getInstance() {
		return instance;
	}

	/**
	 * Posts to the main thread.
	 */
	public static Handler getHandler() {
		return handler;
	}

	/**
	 * The private folder for saved app data, ending in "/".
	 */
	public static String getDataPath() {
		return instance.getFilesDir().getAbsolutePath() + "/";
	}

	/**
	 * The app's folder on the sdcard for files the user makes (pictures, voice), ending in "/".
	 */
	public static String getSavePath() {
		File dir = new File(Environment.getExternalStorageDirectory(), "Haoke");
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}
}
