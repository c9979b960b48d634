/*
 * Reports the current connection as one of three numbers, read from the ConnectivityManager
 * through the app context.
 */
package com.galnelix.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galnelix.app.ZwyContextKeeper;

public class ZwyNetworkUtils {

	private static final int NETWORK_NONE = 0;
	private static final int NETWORK_WIFI = 1;
	private static final int NETWORK_MOBILE = 2;

	/**
	 * 0 no connection, 1 Wi-Fi, 2 any other connection (mobile data).
	 */
	public static int getNetworkState() {
		ConnectivityManager cm = (ConnectivityManager) ZwyContextKeeper.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that is present but still connecting counts as none.
		if (info == null || !info.isConnected()) {
			return NETWORK_NONE;
		}
		// Only TYPE_WIFI gives 1; mobile, Ethernet and every other connected type give 2.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
	}
}
