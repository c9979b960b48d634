/*
 * Checks whether external storage is mounted, and deletes single files by path.
 */
package com.galnelix.common.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class ZwyFileOption {

	public static boolean isExistSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean delFile(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		File file = new File(path);
		// Returns false for a folder, a missing file or a failed delete.
		return file.isFile() && file.delete();
	}
}
