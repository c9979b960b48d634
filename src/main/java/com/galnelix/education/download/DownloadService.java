/*
 * Keeps the in-memory list of DownloadItem objects and drives their downloaders: items are added
 * once per keyId, then started, toggled or cancelled, and all are paused when the service is
 * destroyed. A static reference set in onCreate and cleared in onDestroy lets callers reach the
 * running instance through getService. Each operation branches on the item's type to use either
 * its FileDownloader or its SDK Downloader. It sets the item's stop flag so that DownloadItem's
 * progress callbacks are dropped or allowed again. No method here removes an item from the list.
 */
package com.galnelix.education.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载服务
 */
public class DownloadService extends Service {

	private static DownloadService mService = null;
	/**
	 * 下载等待集合
	 */
	List<DownloadItem> downLoadList = new ArrayList<DownloadItem>();

	public static DownloadService getService(Context context) {
		if (mService == null) {
			// startService only schedules creation, and mService stays null until onCreate runs,
			// so the first call can return null.
			context.startService(new Intent(context, DownloadService.class));
		}
		return mService;
	}

	public void addDownLoad() {

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		mService = this;
	}

	@Override
	public void onDestroy() {
		stopDownload();
		mService = null;

		super.onDestroy();
	}

	/**
	 * 停止下载
	 */
	private void stopDownload() {
		for (DownloadItem item : downLoadList) {
			int type = item.getType();
			if (type == DownloadItem.FILE_TYPE) {
				// Pausing and setting stop together means progress callbacks arriving after the
				// pause change nothing.
				item.getFileDownloader().pause();
			} else {
				item.getDownloader().pause();
			}
			item.setStop(true);
		}
	}

	/**
	 * 添加下载列表，向下载中DownLoadList添加对象
	 */
	public synchronized void addDownload(DownloadItem item) {
		if (item == null) {
			return;
		}
		// A second item with the same keyId is ignored, and the listed item keeps its Handler and
		// state.
		if (getDownloadItem(item.getKeyId()) != null) {//该对象已在下载表中不再重复添加并下载
			return;
		}
		downLoadList.add(item);
		item.setStop(false);
		if (item.getType() == DownloadItem.FILE_TYPE) {
			// An item whose downloader already reports PAUSE is listed but not started, so a
			// restored paused download waits for download() or startAll().
			if (item.getFileDownloader().getStatus() != DownloadItem.PAUSE) {
				// 开始下载
				download(item);
			}
		} else {
			if (item.getDownloader().getStatus() != DownloadItem.PAUSE) {
				// 开始下载
				download(item);
			}
		}

	}

	public synchronized void startAll() {
		for (DownloadItem item : downLoadList) {
			item.setStop(false);
			// Every listed item is asked to start; for videos, download() only acts on WAIT or
			// PAUSE.
			download(item);
		}
	}

	public DownloadItem getDownloadItem(String keyId) {
		for (DownloadItem item : downLoadList) {
			// keyId must be non-null, since equals is called on it.
			if (keyId.equals(item.getKeyId())) {
				return item;
			}
		}
		return null;
	}

	public void setHandler(Handler handler) {
		// Only items already in the list receive the Handler; items added later keep whatever they
		// were given.
		for (DownloadItem item : downLoadList) {
			item.setHandler(handler);
		}
	}

	public List<DownloadItem> getDownloadList() {
		return downLoadList;
	}

	public void pause(DownloadItem item) {
		try {
			if (item.getType() == DownloadItem.FILE_TYPE) {
				if (item == null || item.getFileDownloader() == null) {
					return;
				}
				// Acts as a toggle: DOWNLOAD pauses, and any other status starts.
				if (item.getFileDownloader().getStatus() == DownloadItem.DOWNLOAD) {
					item.getFileDownloader().pause();
				} else {
					item.getFileDownloader().start();
				}

			} else {
				if (item == null || item.getDownloader() == null) {
					return;
				}
				if (item.getDownloader().getStatus() == DownloadItem.DOWNLOAD) {
					item.getDownloader().pause();
				} else {
					item.getDownloader().start();
				}
			}
		} catch (Exception e) {
		}
	}

	public void download(DownloadItem item) {
		item.setStop(false);
		if (item.getType() == DownloadItem.FILE_TYPE) {
			if (item == null || item.getFileDownloader() == null) {
				return;
			}
			item.getFileDownloader().start();
		} else {
			if (item == null || item.getDownloader() == null) {
				return;
			}
			// Video: WAIT starts it. PAUSE resumes it if a record exists for keyId, and otherwise
			// starts over. Any other status is left alone.
			if (item.getDownloader().getStatus() == DownloadItem.WAIT) {
				item.getDownloader().start();
			}
			if (item.getDownloader().getStatus() == DownloadItem.PAUSE) {
				DownloadInfo downloadInfo = DownLoadDb.getDownloadInfo(item.getKeyId());
				if (downloadInfo == null) {
					item.getDownloader().start();
				} else {
					item.getDownloader().resume();
				}
			}
		}
	}

	public void cancel(DownloadItem item) {
		if (item != null) {
			if (item.getFileDownloader() == null && item.getDownloader() == null) {
				return;
			}
		} else {
			return;
		}

		int type = item.getType();
		if (type == DownloadItem.FILE_TYPE) {
			if (item == null || item.getFileDownloader() == null) {
				return;
			}
			item.getFileDownloader().cancel();
		} else {
			if (item == null || item.getDownloader() == null) {
				return;
			}
			item.getDownloader().cancel();
		}
		// Setting stop makes late progress callbacks after the cancel return early.
		item.setStop(true);
	}

	public int getDownloadStatus(DownloadItem item) {
		// WAIT is the answer when the item has no downloader of its type.
		int status = DownloadItem.WAIT;
		if (item.getType() == DownloadItem.FILE_TYPE) {
			if (item == null || item.getFileDownloader() == null) {
				return status;
			}
			status = item.getFileDownloader().getStatus();
		} else {
			if (item == null || item.getDownloader() == null) {
				return status;
			}
			status = item.getDownloader().getStatus();
		}
		return status;
	}
}
