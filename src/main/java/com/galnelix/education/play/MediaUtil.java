/*
 * Builds the location of a download file on external storage, making its folder first so the
 * downloader can open the file at once.
 */
package com.galnelix.education.play;

import android.os.Environment;

import java.io.File;

public class MediaUtil {

	/**
	 * The file fileName + suffix in the download folder, <sdcard>/Haoke/download/. The folder is
	 * made; the file itself is left to the downloader.
	 */
	public static File createFile(String fileName, String suffix) {
		File dir = new File(Environment.getExternalStorageDirectory(), "Haoke/download");
		// The folder may already exist, so mkdirs' false return is not checked.
		dir.mkdirs();
		return new File(dir, fileName + suffix);
	}
}
