package cn.sharesdk.onekeyshare;

import android.util.Log;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

/**
 * Stand-in for the one-key share's default callback: it logs the outcome of a share.
 */
public class OneKeyShareCallback implements PlatformActionListener {

	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		Log.i("OneKeyShare", platform.getName() + " shared");
	}

	public void onError(Platform platform, int action, Throwable t) {
		Log.i("OneKeyShare", platform.getName() + " not shared: " + t.getMessage());
	}

	public void onCancel(Platform platform, int action) {
		Log.i("OneKeyShare", platform.getName() + " share cancelled");
	}
}
