/*
 * Maps a file name to a MIME type by looking up its last extension in a fixed table.
 */
package com.galnelix.base;

import java.util.Locale;

public class ZwyOpenFileUtil {

	private static final String[][] MIME_TABLE = {
			{ ".apk", "application/vnd.android.package-archive" },
			{ ".bmp", "image/bmp" }, { ".gif", "image/gif" },
			{ ".jpeg", "image/jpeg" }, { ".jpg", "image/jpeg" }, { ".png", "image/png" },
			{ ".doc", "application/msword" },
			{ ".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
			{ ".xls", "application/vnd.ms-excel" },
			{ ".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
			{ ".ppt", "application/vnd.ms-powerpoint" },
			{ ".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
			{ ".pdf", "application/pdf" }, { ".txt", "text/plain" },
			{ ".htm", "text/html" }, { ".html", "text/html" },
			{ ".mp3", "audio/x-mpeg" }, { ".wav", "audio/x-wav" }, { ".amr", "audio/amr" },
			{ ".mp4", "video/mp4" }, { ".3gp", "video/3gpp" },
			{ ".zip", "application/zip" }, { ".rar", "application/x-rar-compressed" } };

	/**
	 * The MIME type for the file name's extension; "*\/*" when it is not known.
	 */
	public static String getMIMEType(String fileName) {
		// lastIndexOf takes only the last extension: "notes.tar.zip" gives ".zip".
		int dot = fileName.lastIndexOf('.');
		if (dot >= 0) {
			// Locale.US keeps the lower-casing independent of the device language. "PHOTO.JPG"
			// becomes ".jpg" and gives "image/jpeg".
			String end = fileName.substring(dot).toLowerCase(Locale.US);
			for (int i = 0; i < MIME_TABLE.length; i++) {
				if (MIME_TABLE[i][0].equals(end)) {
					return MIME_TABLE[i][1];
				}
			}
		}
		// Reached for a name without a dot, such as "Makefile", or for an extension not in the
		// table.
		return "*/*";
	}
}
