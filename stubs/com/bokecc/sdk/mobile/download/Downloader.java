package com.bokecc.sdk.mobile.download;

import com.bokecc.sdk.mobile.exception.DreamwinException;
import com.galnelix.net.ZwyDefine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the CC video SDK's downloader. It downloads the video id's file from the backend,
 * ZwyDefine.HOST + "video/" + id, into the given File over HTTP, going on from the bytes already
 * in the file (Range). Statuses: 100 wait, 200 downloading, 300 paused, 400 finished. An I/O
 * error leaves it paused and is reported through handleException.
 */
public class Downloader {
	private static final int WAIT = 100;
	private static final int DOWNLOAD = 200;
	private static final int PAUSE = 300;
	private static final int FINISH = 400;

	private final File file;
	private final String videoId;
	private DownloadListener listener;
	private volatile int status = WAIT;
	/** The thread now downloading; any other stops at its next write. */
	private Thread worker;

	public Downloader(File file, String videoId, String userId, String apiKey) {
		this.file = file;
		this.videoId = videoId;
	}

	public void setDownloadListener(DownloadListener listener) {
		this.listener = listener;
	}

	public int getStatus() {
		return status;
	}

	public void start() {
		Thread thread;
		synchronized (this) {
			if (status == DOWNLOAD || status == FINISH) {
				return;
			}
			status = DOWNLOAD;
			thread = worker = new Thread() {
				public void run() {
					download(this);
				}
			};
		}
		if (listener != null) {
			listener.handleStatus(videoId, DOWNLOAD);
		}
		thread.start();
	}

	public void resume() {
		start();
	}

	public void pause() {
		synchronized (this) {
			if (status != DOWNLOAD) {
				return;
			}
			status = PAUSE;
			worker = null;
		}
		if (listener != null) {
			listener.handleStatus(videoId, PAUSE);
		}
	}

	public void cancel() {
		synchronized (this) {
			status = WAIT;
			worker = null;
		}
		if (listener != null) {
			listener.handleCancel(videoId);
		}
	}

	private void download(Thread me) {
		String address = ZwyDefine.HOST + "video/" + videoId;
		HttpURLConnection conn = null;
		OutputStream out = null;
		try {
			long done;
			synchronized (this) {
				if (worker != me) {
					return;
				}
				done = file.length();
			}
			conn = (HttpURLConnection) new URL(address).openConnection();
			if (done > 0) {
				conn.setRequestProperty("Range", "bytes=" + done + "-");
			}
			int code = conn.getResponseCode();
			long size;
			if (code == 416) { // all of it is on disk already
				size = done;
			} else if (code == HttpURLConnection.HTTP_PARTIAL) {
				size = done + conn.getContentLength();
			} else if (code == HttpURLConnection.HTTP_OK) {
				done = 0;
				size = conn.getContentLength();
			} else {
				throw new IOException("HTTP " + code + " for " + address);
			}
			if (code != 416) {
				File dir = file.getParentFile();
				if (dir != null) {
					dir.mkdirs();
				}
				synchronized (this) { // a cancelled or paused download leaves the file alone
					if (worker != me) {
						return;
					}
					out = new FileOutputStream(file, done > 0);
				}
				InputStream in = conn.getInputStream();
				byte[] buffer = new byte[16 * 1024];
				int n;
				while ((n = in.read(buffer)) != -1) {
					synchronized (this) {
						if (worker != me) {
							return;
						}
						out.write(buffer, 0, n);
					}
					done += n;
					if (listener != null) {
						listener.handleProcess(done, size, address);
					}
				}
			}
			synchronized (this) {
				if (worker != me) {
					return;
				}
				status = FINISH;
				worker = null;
			}
			if (listener != null) {
				listener.handleStatus(videoId, FINISH);
			}
		} catch (IOException e) {
			synchronized (this) {
				if (worker != me) {
					return;
				}
				status = PAUSE;
				worker = null;
			}
			if (listener != null) {
				listener.handleException(new DreamwinException(e.getMessage()), PAUSE);
			}
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
