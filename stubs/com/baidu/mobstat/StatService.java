package com.baidu.mobstat;

import android.content.Context;

/**
 * Stand-in for the Baidu statistics service: the screens report their resume and pause here, and
 * nothing is recorded or sent.
 */
public class StatService {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
