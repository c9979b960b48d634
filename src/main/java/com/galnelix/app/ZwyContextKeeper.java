/*
 * Holds the Application object and a Handler made on the main thread in statics that the rest of
 * the app reads through getInstance and getHandler, and builds the app's folder paths from them.
 * onCreate must have run before any static here is used.
 */
package com.galnelix.app;

import android.app.Application;
import android.os.Environment;
import android.os.Handler;

import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.decorate.ADDataManager;
import com.galnelix.education.decorate.CourseTypeManager;

import java.io.File;

/**
 * The Application: keeps the app context, a main-thread Handler and the app's folders, and starts
 * the loads that nothing else starts.
 */
public class ZwyContextKeeper extends Application {

	private static ZwyContextKeeper instance;
	private static Handler handler;

	@Override
	public void onCreate() {
		super.onCreate();
		// Both statics are set before the three loads below, so anything those loads reach can
		// already use getInstance, getHandler and the path methods.
		instance = this;
		// onCreate runs on the main thread, so this Handler is bound to the main looper.
		handler = new Handler();
		// The ad, the course types and the saved user's re-login have no other caller.
		ADDataManager.getInstance().loadData();
		CourseTypeManager.getInstance().load();
		UserDataManager.getInstance().login();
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
		// The mkdirs result is ignored; the path is returned even when the folder could not be
		// made, for example with no sdcard mounted.
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}
}
