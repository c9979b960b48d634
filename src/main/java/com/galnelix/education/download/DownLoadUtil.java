/*
 * Resolves files under the Haoke/download folder of external storage. isExit and getVideoFile
 * build "<id>.pcm" there, while the other two reuse the last path segment of a given download
 * path.
 */
package com.galnelix.education.download;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class DownLoadUtil {

	public static boolean isExit(String audioId){
		String fileName = Environment.getExternalStorageDirectory() + "/".concat("Haoke/download").concat("/").concat(audioId).concat(".pcm");
		return new File(fileName).exists();
	}
	
	public static File getVideoFile(String audioId){
		String fileName = Environment.getExternalStorageDirectory() + "/".concat("Haoke/download").concat("/").concat(audioId).concat(".pcm");
		return new File(fileName);
	}
	
	
	public static String getDownLoadFilePath(String downloadPath){
		String filePath = "";
		// Takes the text after the last "/", so "a/b/c.mp4" gives "c.mp4". With no "/" the whole
		// string is kept, and a trailing "/" gives an empty name.
		String fileName = downloadPath.substring(downloadPath.lastIndexOf("/")+1, downloadPath.length());
		if(TextUtils.isEmpty(fileName)){
			return filePath;
		}
		filePath = Environment.getExternalStorageDirectory() + "/".concat("Haoke/download").concat("/").concat(fileName);
		if(new File(filePath).exists()){
			return filePath;
		}
		return "";
		
	}
	
	/**
	 * Unlike getDownLoadFilePath, this does not check that the file exists; it returns null only
	 * for an empty name.
	 */
	public static File getDownLoadFile(String downloadPath){
		File file = null;
		String fileName = downloadPath.substring(downloadPath.lastIndexOf("/")+1, downloadPath.length());
		if(TextUtils.isEmpty(fileName)){
			return file;
		}
		String filePath = Environment.getExternalStorageDirectory() + "/".concat("Haoke/download").concat("/").concat(fileName);
		file = new File(filePath);
		return file;
		
	}
}
