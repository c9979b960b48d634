/*
 * Holds a version, a download path and a description, each null until set.
 */
package com.galnelix.education.data;

public class Element {
    
	public String mVersion = null;
	
    public String mDownLoadPath = null;
	
	public String mDesc = null;
}
