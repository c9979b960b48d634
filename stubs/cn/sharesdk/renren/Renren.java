package cn.sharesdk.renren;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in for ShareSDK's Renren platform; like every platform here it signs nobody in.
 */
public class Renren extends Platform {
	public Renren(Context context) {
		super("Renren");
	}
}
