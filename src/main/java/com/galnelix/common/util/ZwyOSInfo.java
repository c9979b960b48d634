/*
 * Gives a device identifier, trying the phone's IMEI first and falling back to the ANDROID_ID
 * setting.
 */
package com.galnelix.common.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.galnelix.app.ZwyContextKeeper;

public class ZwyOSInfo {

	/**
	 * The phone's IMEI. Where there is none or it may not be read, the ANDROID_ID; "" when neither
	 * is known.
	 */
	public static String getImei() {
		Context context = ZwyContextKeeper.getInstance();
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Without the phone-state permission getDeviceId throws; the catch lets the code go on
			// to the fallback.
			imei = tm.getDeviceId();
		} catch (Exception e) {
		}
		if (TextUtils.isEmpty(imei)) {
			imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// Callers always get a string, never null.
		return imei == null ? "" : imei;
	}
}
