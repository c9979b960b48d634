/*
 * Runs the update flow as a started service. Network work goes to new threads, and everything the
 * user sees comes back through handler, which runs on the thread that created the service. The
 * threads share two things: the isDownloading flag, and the file update_phone.apk, whose presence
 * on a show_update request decides between installing and downloading. onCreate registers the
 * receiver before it may call the receiver itself and before the first check.
 */
package com.galnelix.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.education.data.Element;
import com.galnelix.education.data.ZwyPreferenceManager;
import com.galnelix.net.UpdateManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks for a new version: quietly when it starts, for the user on an updaue_action broadcast
 * with "update_flag", and tells the saved update on one with "show_update" or, when the last check
 * found one, at its start. A found update is downloaded to download_path + "update_phone.apk";
 * the user's download is then installed.
 */
public class CommonUpdateService extends Service {
	/**
	 * The path is fixed once, when the class is first loaded, from ZwyContextKeeper's save path.
	 */
	public static String download_path = ZwyContextKeeper.getSavePath() + "update/";

	UpdateManager updateManager;
	/**
	 * Guards against a second download starting while one is running. It is set under the
	 * service's lock and cleared by the download thread when it finishes.
	 */
	boolean isDownloading = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// handler and receiver are field initializers, so both exist before onCreate hands them
		// out here.
		updateManager = new UpdateManager(this, handler);
		registerReceiver(receiver, new IntentFilter(UpdateManager.updaue_action));
		// MainActivity's show_update broadcast goes out before this receiver exists, so a new
		// service gives the start's prompt itself.
		if (ZwyPreferenceManager.shouldShowUpdate(this)) {
			// The receiver is called directly with the service as context, so the prompt runs on
			// this thread without a broadcast.
			receiver.onReceive(this, new Intent().putExtra("show_update", true));
		}
		// The quiet check always runs at start, even after the prompt above.
		check(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// update_flag takes precedence: an intent that carries both extras only checks.
			if (intent.getBooleanExtra("update_flag", false)) {
				check(true);
			} else if (intent.getBooleanExtra("show_update", false)) {
				Element item = ZwyPreferenceManager.getUpdatePath(context);
				if (item != null && !TextUtils.isEmpty(item.mDownLoadPath)) {
					showUpdate(item);
					// A finished download exists only under the final name, because the download
					// writes to a temporary file first. So a file here is always whole.
					if (new File(download_path + "update_phone.apk").exists()) {
						install();
					} else {
						download(item.mDownLoadPath, true);
					}
				}
			}
		}
	};

	/**
	 * The user's check reports every outcome and downloads a found update in view; the check at
	 * start reports nothing and downloads quietly.
	 */
	private void check(final boolean byUser) {
		// The checks reach the network and run on a new thread. UpdateManager reports progress
		// through handler.
		new Thread() {
			public void run() {
				if (byUser) {
					Element item = updateManager.updateByUser();
					if (item != null) {
						download(item.mDownLoadPath, true);
					}
				} else {
					Element item = updateManager.updateAuto();
					if (item != null) {
						download(item.mDownLoadPath, false);
					}
				}
			}
		}.start();
	}

	private void showUpdate(Element item) {
		// A missing version number leaves just the prefix text.
		String text = "发现新版本 " + (item.mVersion == null ? "" : item.mVersion);
		if (!TextUtils.isEmpty(item.mDesc)) {
			text += "\n" + item.mDesc;
		}
		ZwyCommon.showToast(text);
	}

	/**
	 * Downloads on its own thread to a temporary file, renamed to update_phone.apk once whole.
	 * One download runs at a time.
	 */
	private void download(final String url, final boolean inView) {
		// The test and the set happen under one lock, so two callers cannot both start
		// downloading. The later caller returns at once, without a message.
		synchronized (this) {
			if (isDownloading) {
				return;
			}
			isDownloading = true;
		}
		new Thread() {
			public void run() {
				if (inView) {
					handler.sendEmptyMessage(UpdateManager.BEGIN_DOWNLOAD_TAG);
				}
				// The folder is created on every download. Here mkdirs only matters the first
				// time.
				File folder = new File(download_path);
				folder.mkdirs();
				File tmp = new File(folder, "update_phone.apk.tmp");
				boolean ok = false;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10 * 1000);
					// A non-200 reply writes nothing and leaves ok false.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();
						OutputStream out = new FileOutputStream(tmp);
						byte[] buffer = new byte[8192];
						int len;
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
						out.close();
						in.close();
						// Any older apk is deleted so the rename can take its name. ok then holds
						// the rename's result.
						File apk = new File(folder, "update_phone.apk");
						apk.delete();
						ok = tmp.renameTo(apk);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
					// After a successful rename the temporary file no longer exists. After a
					// failure, this removes the partial file.
					tmp.delete();
					isDownloading = false;
				}
				// Only a download in view reports back, and only DOWNLOAD_OK_TAG leads to install.
				// A quiet download just leaves the file for the next show_update request.
				if (inView) {
					handler.sendEmptyMessage(ok ? UpdateManager.DOWNLOAD_OK_TAG
							: UpdateManager.DOWNLOAD_ERROR_TAG);
				}
			}
		}.start();
	}

	/**
	 * Opens the downloaded package with the system installer, in a new task because a service has
	 * no task of its own.
	 */
	private void install() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(new File(download_path + "update_phone.apk")),
				"application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(i);
		} catch (Exception e) {
			ZwyCommon.showToast("新版本已下载到" + download_path);
		}
	}

	/**
	 * Tells the user what UpdateManager and the download report.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UpdateManager.UPDATE_BEGIN_TAG:
				ZwyCommon.showToast("正在检查更新...");
				break;
			case UpdateManager.NO_UPDATE_TAG:
				// An empty message is not shown, so the quiet check's no-update result gives no
				// toast.
				if (!TextUtils.isEmpty((String) msg.obj)) {
					ZwyCommon.showToast((String) msg.obj);
				}
				break;
			case UpdateManager.UPDATE_ERROR_TAG:
				ZwyCommon.showToast("检查更新失败，请检查网络");
				break;
			case UpdateManager.SHOW_UPDATE_TAG:
				showUpdate(ZwyPreferenceManager.getUpdatePath(CommonUpdateService.this));
				break;
			case UpdateManager.BEGIN_DOWNLOAD_TAG:
				ZwyCommon.showToast("正在下载新版本...");
				break;
			case UpdateManager.DOWNLOAD_OK_TAG:
				ZwyCommon.showToast("新版本下载完成");
				install();
				break;
			case UpdateManager.DOWNLOAD_ERROR_TAG:
				ZwyCommon.showToast("新版本下载失败");
				break;
			}
		}
	};
}
