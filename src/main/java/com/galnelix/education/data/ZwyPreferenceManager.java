/*
 * Reads and writes a few app settings in one private SharedPreferences file, and reads the app's
 * version name and code from the PackageManager through the app context. Update details are saved
 * as three strings and rebuilt into an Element; the update flag and the network warning flag are
 * single booleans. Every write uses commit, so the value is stored when the call returns.
 */
package com.galnelix.education.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.galnelix.app.ZwyContextKeeper;

/**
 * App settings in SharedPreferences: the update found by the last check and the warning before
 * playing or downloading off Wi-Fi. The version comes from the PackageManager.
 */
public class ZwyPreferenceManager {

	private static final String PREFERENCE_NAME = "zwy_preference";
	private static final String UPDATE_FLAG = "update_flag";
	private static final String UPDATE_VERSION = "update_version";
	private static final String UPDATE_PATH = "update_path";
	private static final String UPDATE_DESC = "update_desc";
	private static final String NET_NOTIFICATION_FLAG = "net_notification_flag";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	private static PackageInfo getPackageInfo() {
		Context context = ZwyContextKeeper.getInstance();
		try {
			// Flag 0 asks for no extra package data; only the version fields are read.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getVersionName() {
		PackageInfo info = getPackageInfo();
		// Missing package info or a missing version name gives "", which the about view shows as
		// an empty version.
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	public static int getVersionCode() {
		PackageInfo info = getPackageInfo();
		return info == null ? 0 : info.versionCode;
	}

	public static void setUpdatePath(Context context, Element element) {
		// SharedPreferences treats putString with null as removing the key. An Element without
		// mDownLoadPath therefore leaves no UPDATE_PATH, and getUpdatePath then returns null.
		getPreferences(context).edit()
				.putString(UPDATE_VERSION, element.mVersion)
				.putString(UPDATE_PATH, element.mDownLoadPath)
				.putString(UPDATE_DESC, element.mDesc)
				.commit();
	}

	/**
	 * The update saved by setUpdatePath, or null when none was saved.
	 */
	public static Element getUpdatePath(Context context) {
		SharedPreferences preferences = getPreferences(context);
		// Only the path is checked, so the version and description may come back null.
		if (!preferences.contains(UPDATE_PATH)) {
			return null;
		}
		Element element = new Element();
		element.mVersion = preferences.getString(UPDATE_VERSION, null);
		element.mDownLoadPath = preferences.getString(UPDATE_PATH, null);
		element.mDesc = preferences.getString(UPDATE_DESC, null);
		return element;
	}

	public static void setUpdateFlag(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(UPDATE_FLAG, flag).commit();
	}

	/**
	 * True while the last check found an update.
	 */
	public static boolean shouldShowUpdate(Context context) {
		// Off by default, so no check yet means no update is shown.
		return getPreferences(context).getBoolean(UPDATE_FLAG, false);
	}

	/**
	 * Whether to ask before playing or downloading off Wi-Fi; on until the user turns it off.
	 */
	public static boolean getNetNotificationFlag() {
		return getPreferences(ZwyContextKeeper.getInstance()).getBoolean(NET_NOTIFICATION_FLAG, true);
	}

	public static void setNetNotificationFlag(boolean flag) {
		getPreferences(ZwyContextKeeper.getInstance()).edit().putBoolean(NET_NOTIFICATION_FLAG, flag).commit();
	}
}
