/*
 * Wraps one download, either a plain file through FileDownloader or a video through the SDK
 * Downloader, and turns the downloader's callbacks into saved records and UI messages. Both
 * listener fields follow the same path. Each status change is first written to the DownLoadDb
 * record for keyId. It is then posted to the attached Handler as a Message, or, with no Handler,
 * saved directly, with a broadcast when the download finishes. The progress field is shared by
 * both listeners and the getters, and progress callbacks return early while stop is set. Each
 * callback checks the Handler afresh, so a screen can attach or detach at any time.
 */
package com.galnelix.education.download;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bokecc.sdk.mobile.download.DownloadListener;
import com.bokecc.sdk.mobile.download.Downloader;
import com.bokecc.sdk.mobile.exception.DreamwinException;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.education.play.MediaUtil;

import java.io.File;

public class DownloadItem {
	// 状态常量
	public final static int WAIT = 100;
	public final static int DOWNLOAD = 200;
	public final static int PAUSE = 300;
	public final static int FINISH = 400;
	public final static int UNDOWNLOAD = 500;
	/**
	 * Receivers must register for this exact string. It is sent when a download finishes with no
	 * Handler set.
	 */
	public final static String DOWNLOAD_FINISH_ACTION = "downlaod_finish_action";
	/**
	 * Message codes of their own, outside the status range 100 to 500, so a Handler can tell a
	 * cancel or a progress tick from a status change.
	 */
	public final static int CANCEL = 10;
	public static final int UPDATE_PROCESS = 20;
	/**
	 * The type decides which of downloader or fileDownloader is built; the other stays null.
	 */
	public static final int VIDEO_TYPE = 0;
	public static final int FILE_TYPE = 1; // 文件类型

	// 下载Key值
	private String keyId;
	// 视频ID
	private String videoId;
	/**
	 * Set by DownloadService on cancel and when it is destroyed; while true, both handleProcess
	 * callbacks drop their updates.
	 */
	private boolean stop = false;
	private int type = VIDEO_TYPE;

	private Downloader downloader;// 视频下载类
	private FileDownloader fileDownloader; // 普通文件下载
	private Handler handler;
	private File file;
	private int progress;

	/**
	 * File item: the target file is derived from the URL, and only fileDownloader is created, so
	 * getDownloader() returns null for it.
	 */
	public DownloadItem(String keyId, String url) {
		this.keyId = keyId;
		type = FILE_TYPE;
		file = DownLoadUtil.getDownLoadFile(url);
		fileDownloader = new FileDownloader(url, file);
		fileDownloader.setOnDownloadListener(fileDownloadListener);
	}

	public DownloadItem(String keyId, String videoId,boolean isLongVideo) {
		type = VIDEO_TYPE;
		this.keyId = keyId;
		this.videoId = videoId;
		// Must run before the Downloader is built, because the Downloader receives this file.
		setFile(videoId);
		if(isLongVideo){ // 两个不同的视频账号
			// isLongVideo only selects which of the two credential pairs the Downloader is built
			// with.
			downloader = new Downloader(file, videoId, "YOUR_CC_USER_ID_1", "YOUR_CC_API_KEY_1");
		}else{
			downloader = new Downloader(file, videoId, "YOUR_CC_USER_ID_2", "YOUR_CC_API_KEY_2");
		}
		downloader.setDownloadListener(downloadListener);
	}


	public FileDownloader getFileDownloader() {
		return fileDownloader;
	}

	public Downloader getDownloader() {
		return downloader;
	}

	public void setDownloader(Downloader downloader) {
		this.downloader = downloader;
		// Re-registers this item's listener so a replacement downloader still reports here.
		this.downloader.setDownloadListener(downloadListener);
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setFile(String videoId) {
		// The video path comes from the videoId with a ".pcm" suffix.
		this.file = MediaUtil.createFile(videoId, ".pcm");
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String id) {
		this.keyId = id;
	}

	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getProgressText() {
		// For example, progress 37 gives "37%".
		return progress + "%";
	}

	// 根据状态更新数据库状态
	private void updateDownloadInfoByStatus(int status) {
		DownloadInfo downloadInfo = DownLoadDb.getDownloadInfo(keyId);
		// With no record for keyId, the status is not kept anywhere.
		if (downloadInfo != null) {
			downloadInfo.setStatus(status);
			// A progress of 0 is not written, so a status change before any bytes arrive leaves
			// the stored progress as it was.
			if (progress > 0) {
				downloadInfo.setProgress(progress);
			}
			DownLoadDb.updateDownloadInfo(downloadInfo);
		}
	}


	// With no screen attached, progress is kept in the field and the record, which the next
	// status change or save writes.
	private void keepProgress(long done, long size) {
		// Example: 512 of 2048 bytes gives 0.25 * 100 = 25. With size 0 the double division gives
		// Infinity or NaN, which the cast turns into Integer.MAX_VALUE or 0.
		int newprogress = (int) ((double) done / size * 100);
		// Values above 100, including Integer.MAX_VALUE from a zero size, are skipped.
		if (newprogress <= 100) {
			progress = newprogress;
			DownloadInfo downloadInfo = DownLoadDb.getDownloadInfo(keyId);
			if (downloadInfo != null) {
				downloadInfo.setProgress(newprogress);
			}
		}
	}

	private OnFileDownloadListener fileDownloadListener = new OnFileDownloadListener() {
		@Override
		public void handleStatus(String id, int status) {
			updateDownloadInfoByStatus(status); // 数据库状态
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("keyId", keyId);
			// Without a Handler, only FINISH and PAUSE are saved here. FINISH also forces the
			// record to 100 and sends DOWNLOAD_FINISH_ACTION.
			if (handler == null) { // 直接更新数据库
				DownloadInfo downloadInfo = DownLoadDb.getDownloadInfo(keyId);
				if (status == FINISH) {
					if (downloadInfo != null) {
						downloadInfo.setProgress(100); //下载进度完成
					}
					DownLoadDb.saveData();
					
					// 发送下载完成广播
					ZwyContextKeeper.getInstance().sendBroadcast(new Intent(DOWNLOAD_FINISH_ACTION));
				} else if (status == PAUSE) {
					DownLoadDb.saveData();
				}
			} else {
				// With a Handler, the message's what is the raw status, and its data carries only
				// keyId.
				msg.what = status;// 传递状态UI更新
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}

		@Override
		public void handleProcess(long progress, long size, String localKey) {
			if (isStop()) {
				return;
			}
			if (handler == null) {
				keepProgress(progress, size);
			} else {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("keyId", keyId);

				int newprogress = (int) ((double) progress / size * 100);
				// Throttle: a message is sent only when progress rises by at least one point, or
				// when the stored value is 100. With 41 stored, a new 41 is dropped and 42 is
				// sent.
				if (newprogress <= 100
						&& (newprogress - DownloadItem.this.progress >= 1 || DownloadItem.this.progress == 100)) {
					DownloadItem.this.progress = newprogress;
					String progressText = DownloadItem.this.progress + "%";

					msg.what = UPDATE_PROCESS;
					bundle.putString("progressText", progressText);
					bundle.putInt("progress", DownloadItem.this.progress);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
		}

		@Override
		public void handleCancel(String id) {
			// Cancel is only reported to a Handler; the record is left untouched here.
			if (handler != null) {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("keyId", keyId);
				msg.what = CANCEL;
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}

		@Override
		public void handleException(Exception e, int state) {
			// The error state is written to the record, and no message is sent.
			updateDownloadInfoByStatus(state); // 数据库状态
		}

	};

	// 视频下载监听
	private DownloadListener downloadListener = new DownloadListener() {
		@Override
		public void handleStatus(String id, int status) {
			updateDownloadInfoByStatus(status);
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("keyId", keyId);
			if (handler == null) { // 直接更新数据库
				DownloadInfo downloadInfo = DownLoadDb.getDownloadInfo(keyId);
				if (status == FINISH) {
					if (downloadInfo != null) {
						downloadInfo.setProgress(100);
					}
					// Unlike the file listener, this writes the record back before saving.
					DownLoadDb.updateDownloadInfo(downloadInfo);
					DownLoadDb.saveData();
					ZwyContextKeeper.getInstance().sendBroadcast(new Intent(DOWNLOAD_FINISH_ACTION));

				} else if (status == PAUSE) {
					DownLoadDb.updateDownloadInfo(downloadInfo);
					DownLoadDb.saveData();
				}
			} else {
				msg.what = status;
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}

		@Override
		public void handleProcess(long progress, long size, String address) {
			if (isStop()) {
				return;
			}
			if (handler == null) { // 直接更新数据库
				keepProgress(progress, size);
			} else {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("keyId", keyId);

				// Same percentage and throttle as the file listener: 300 of 1000 bytes gives 30.
				int newprogress = (int) ((double) progress / size * 100);
				if (newprogress <= 100
						&& (newprogress - DownloadItem.this.progress >= 1 || DownloadItem.this.progress == 100)) {
					DownloadItem.this.progress = newprogress;
					String progressText = DownloadItem.this.progress + "%";

					msg.what = UPDATE_PROCESS;
					bundle.putString("progressText", progressText);
					bundle.putInt("progress", DownloadItem.this.progress);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
		}

		@Override
		public void handleException(DreamwinException exception, int status) {
			updateDownloadInfoByStatus(status);
			
		}

		@Override
		public void handleCancel(String id) {
			if (handler != null) {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("keyId", keyId);
				msg.what = CANCEL;
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}
	};

	public DownloadListener getDownloadListener() {
		return downloadListener;
	}

	public void setDownloadListener(DownloadListener downloadListener) {
		// Only the field changes. A downloader that is already built keeps the listener it was
		// given until setDownloader registers again.
		this.downloadListener = downloadListener;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		// Passing null switches every later callback to the direct-save path.
		this.handler = handler;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}


}
