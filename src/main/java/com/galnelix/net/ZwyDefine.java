/*
 * Builds a request URL as HOST + service + ".php"; an empty service gives null.
 */
package com.galnelix.net;

import android.text.TextUtils;

public class ZwyDefine {
	
	public static String HOST = "http://update.service.example/" ; 
	
	public static String getUrl(String service){
		if(!TextUtils.isEmpty(service)){
			return HOST + service +".php" ;
		}else{
			return null ;
		}
		
	}

}
