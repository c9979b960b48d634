package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics agent: the screens report their resume and pause here, and
 * nothing is recorded or sent.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
