/*
 * Fetches advertisement content and its link on a background thread and caches them in a
 * process-wide singleton. loadData ignores calls while a fetch is running. Each fetch, whether it
 * succeeds or fails, then broadcasts REFRESH_AD_ACTION so listeners can read getData, getUrl and
 * isLoaded.
 */
package com.galnelix.education.decorate;

import android.content.Intent;
import android.text.TextUtils;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;

public class ADDataManager {

	public static final String REFRESH_AD_ACTION = "refresh_ad_action";

	private static ADDataManager adDataManager;

	String adData;
	String url = "";

	boolean isLoaded = false;
	boolean isLoading = false;

	private ADDataManager() {
	}

	public static ADDataManager getInstance() {
		if (adDataManager == null) {
			adDataManager = new ADDataManager();
		}

		return adDataManager;
	}

	public String getData() {
		return adData;
	}
	
	public String getUrl(){
		return url;
	}

	public boolean isLoaded() {
		return isLoaded;
	}

	public void loadData() {
		if (!isLoading) {
			isLoading = true;
			new Thread() {

				@Override
				public void run() {

					String res = NetDataManager.getAd();

					if (!TextUtils.isEmpty(res)) {

						CommonDataInfo result_info = new CommonDataInfo(res);
						String content = result_info.getString("content");
						String address = result_info.getString("address");
						
						// An empty content or address in the reply keeps the previous value, so a
						// failed refresh leaves earlier data in place.
						if (!TextUtils.isEmpty(content)) {
							adData = content;
						}
						if (!TextUtils.isEmpty(address)) {
							url = address;
						}

					}

					// isLoaded is only ever set to true, so once data has arrived it stays loaded.
					if (!TextUtils.isEmpty(adData)) {
						isLoaded = true;
					}
					isLoading = false;

					ZwyContextKeeper.getInstance().sendBroadcast(
							new Intent(REFRESH_AD_ACTION));
				}
			}.start();

		}
	}

}
