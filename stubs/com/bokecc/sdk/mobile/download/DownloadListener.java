package com.bokecc.sdk.mobile.download;

import com.bokecc.sdk.mobile.exception.DreamwinException;

/**
 * Stand-in for the CC video SDK's download listener: what a Downloader reports. Statuses are
 * 100 wait, 200 downloading, 300 paused, 400 finished.
 */
public interface DownloadListener {

	void handleStatus(String videoId, int status);

	void handleProcess(long progress, long size, String address);

	void handleException(DreamwinException exception, int status);

	void handleCancel(String videoId);
}
