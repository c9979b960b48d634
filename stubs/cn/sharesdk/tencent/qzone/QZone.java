package cn.sharesdk.tencent.qzone;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in for ShareSDK's QZone platform; like every platform here it signs nobody in.
 */
public class QZone extends Platform {
	public QZone(Context context) {
		super("QZone");
	}
}
