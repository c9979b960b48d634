/*
 * Declares two callbacks, init with a login flag and onResult; both bodies are empty.
 */
package com.galnelix.listener;

public class WeiboListener {
	public void init(boolean isLogined){
		
	}

	public void onResult(){}
	
}
