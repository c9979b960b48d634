/*
 * Empties the app's external cache folder when the sdcard is mounted, recursing into subfolders.
 */
package com.galnelix.common.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DataCleanManager {

	/**
	 * Deletes what the app keeps in its cache folder on the sdcard.
	 */
	public static void cleanExternalCache(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Only the contents go; the cache folder itself stays.
			deleteContents(context.getExternalCacheDir());
		}
	}

	private static void deleteContents(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Children are removed first because File.delete fails on a folder that still has
			// entries.
			if (file.isDirectory()) {
				deleteContents(file);
			}
			file.delete();
		}
	}
}
