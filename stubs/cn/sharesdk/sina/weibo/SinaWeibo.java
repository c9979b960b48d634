package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in for ShareSDK's SinaWeibo platform; like every platform here it signs nobody in.
 */
public class SinaWeibo extends Platform {
	public SinaWeibo(Context context) {
		super("SinaWeibo");
	}
}
