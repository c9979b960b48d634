package com.bokecc.sdk.mobile.exception;

/**
 * Stand-in for the CC video SDK's exception: what went wrong in a video download.
 */
public class DreamwinException extends Exception {

	public DreamwinException(String message) {
		super(message);
	}
}
