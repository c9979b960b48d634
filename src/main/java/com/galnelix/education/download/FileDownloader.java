/*
 * Downloads one URL into a local file and resumes from the bytes already on disk. Each constructor
 * starts a thread running init(), which creates the file, probes the server for its size and then
 * calls download(). download() starts a MyDownload thread and a Timer that reports progress. The
 * worker appends chunks while state stays DOWNLOAD and it is still the current worker, then sets
 * COMPLETE or INIT. pause() and cancel() only change state, which the worker checks before each
 * write; start() probes again from INIT and otherwise calls download().
 */
package com.galnelix.education.download;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;

public class FileDownloader {
    private static String TAG = "Downloader";
    /**
     * Five seconds, set on both the probe and the download connection; no read timeout is set.
     */
    private static final int CONNECT_TIMEOUT = 5 * 1000;
    /**
     * 10 KB buffer, so each write, flush and completeSize step covers at most this many bytes.
     */
    private static final int PRE_DOWNLOAD_SIZE = 1024 * 10;
    /**
     * Status codes kept in state and passed to handleStatus; WAITE means the probe succeeded and
     * download() has not yet switched to DOWNLOAD.
     */
    public static final int WAITE = 100;
    public static final int DOWNLOAD = 200;
    public static final int PAUSE = 300;
    public static final int COMPLETE = 400;
    public static final int INIT = 500;
    // The constructor's init() starts the download itself, so an early start() waits for it.
    public int state = DOWNLOAD;
    private File file;
    /**
     * 已经下载的内容大小
     */
    private long completeSize;

    /**
     * 服务器响应的文件大小
     */
    private long fileSize;
    /**
     * A new Timer is made on each download() call; pause(), cancel() and the current worker's
     * finally cancel it.
     */
    private Timer timer;
    /**
     * The thread now downloading; one that a quick pause and resume replaced stops before its next
     * write.
     */
    private volatile MyDownload worker;
    private String url;
    private OnFileDownloadListener listener;


    /**
     * Returns at once; init() runs on its own thread, so the probe and the first download begin
     * without any start() call.
     */
    public FileDownloader(String url, File file) {
        this.url = url;
        this.file = file;
        new Thread() {
            public void run() {
                init();
            }
        }.start();
    }

    /**
     * Same as the File constructor, but builds the File from a path.
     */
    public FileDownloader(String url, String filepath) {
        this.url = url;
        this.file = new File(filepath);
        new Thread() {
            public void run() {
                init();
            }
        }.start();
    }

    public int getStatus() {
        return state;
    }

    /**
     * From INIT the probe runs again on a new thread. From WAITE or PAUSE, download() starts a new
     * worker. From DOWNLOAD, download() returns at once. From COMPLETE the new worker finds
     * nothing left to fetch and reports completion again.
     */
    public void start() {
        if (state == INIT) {
            new Thread() {
                public void run() {
                    init();
                }
            }.start();
        } else {
            download();
        }
    }

    public void cancel() {
        // INIT makes the next start() go through init() again, and stops the download thread at its
        // next chunk.
        state = INIT;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (listener != null) {
            listener.handleCancel(url);
        }
    }


    /**
     * Creates the parent directories and an empty file if needed; a failure there is only printed.
     * A failed probe sets INIT and reports it, so start() probes again.
     */
    public void init() {
        if (!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!getDownloadInfo()) {
            state = INIT;
            if (listener != null) {
                listener.handleStatus(this.url, state);
            }
        } else {
            state = WAITE;
            download();
        }
    }

    /**
     * Only the response code and Content-Length are read. Any code other than 200 fails, and so
     * does a length of zero or less, which includes the -1 returned when the size is unknown. If
     * the local file is at least as long as the server size, it is recreated empty: a file of 2048
     * bytes with a server size of 2048 starts again from zero.
     */
    private boolean getDownloadInfo() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(this.url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            fileSize = conn.getContentLength();//根据响应获取文件大小
            if (fileSize <= 0)
                return false;
            if (file != null) {
                if (file.length() >= fileSize) {
                    file.delete();
                    file.createNewFile();
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.handleException(e, INIT);
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            // Only disk-full failures reach the listener; other I/O errors just return false,
            // which init() reports as INIT.
            if (e.getMessage() != null && e.getMessage().contains("No space left on device")) {
                if (listener != null) {
                    listener.handleException(e, INIT);
                }
            }
            return false;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        if (file != null)
            return true;
        else
            return false;
    }

    /**
     * Synchronized with the worker's chunk writes. Returning in INIT or DOWNLOAD means one call
     * starts at most one worker. The resume offset is the file length: a pause at 30720 bytes
     * resumes with Range starting at 30720.
     */
    public synchronized void download() {
        if (state == INIT || state == DOWNLOAD) {
            return;
        }
        timer = new Timer();
        state = DOWNLOAD;
        if (listener != null) {
            listener.handleStatus(this.url, state);
        }
        completeSize = file.length();
        // Assigned before start(), so the new thread passes its worker == this check and any
        // earlier thread stops at its next chunk.
        worker = new MyDownload();
        worker.start();
        TimerTask timerTask = new TimerTask() {
            public void run() {
                if (listener != null) {
                    listener.handleProcess(completeSize, fileSize, url);
                }
            }
        };
        try {
            // Delay 0 and period 1000 ms: progress is reported at once and then every second.
            timer.schedule(timerTask, 0, 1000);
        } catch (Exception e) {
        }
    }


    class MyDownload extends Thread {
        public MyDownload() {
        }

        public void run() {
            InputStream is = null;
            HttpURLConnection conn = null;
            RandomAccessFile accessFile = null;
            FileOutputStream fs = null;
            try {
                URL url = new URL(FileDownloader.this.url);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setRequestMethod("GET");
                // The file already holds the full size; the finally block then reports completion
                // if the count matches exactly.
                if (completeSize >= fileSize) {
                    return;
                }
                // Asks the server to send from the first byte not yet on disk.
                conn.setRequestProperty("Range", "bytes=" + completeSize + "-" + fileSize);//这样才能断点续传...
                is = conn.getInputStream();
                if (is == null) {
                    return;
                }
                // A server that ignores Range answers 200 with the whole file, which then replaces
                // the bytes on disk.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    completeSize = 0;
                }
                // Appends when resuming. A count of 0, set by a fresh file or a 200 response,
                // truncates the file instead.
                fs = new FileOutputStream(file, completeSize > 0);
                byte[] buffer = new byte[PRE_DOWNLOAD_SIZE];
                int len = -1;
                while ((len = is.read(buffer)) != -1) {
                    // Pause and cancel are checked before each chunk is written, under the lock
                    // download() takes, so a replaced thread writes nothing after the new one starts.
                    synchronized (FileDownloader.this) {
                        if (state != DOWNLOAD || worker != this) {
                            return;
                        }
                        fs.write(buffer, 0, len);
                        fs.flush();
                        completeSize += len;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.handleException(e, INIT);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.handleException(e, INIT);
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (e.getMessage() != null && e.getMessage().contains("No space left on device")) {
                    if (listener != null) {
                        listener.handleException(e, INIT);
                    }
                } else {
                    if (listener != null) {
                        listener.handleException(e, INIT);
                    }
                }
            } finally {
                try {
                    // A replaced thread leaves the timer and the outcome to the one now downloading.
                    if (timer != null && worker == this)
                        timer.cancel();
                    // Completion is reported only when the byte count equals the server size
                    // exactly. An error or a short stream leaves INIT, so start() probes again.
                    if (completeSize == fileSize && worker == this) {
                        state = COMPLETE;
                        if (listener != null) {
                            listener.handleProcess(completeSize, fileSize, url);
                        }
                        if (listener != null) {
                            listener.handleStatus(url, COMPLETE);
                        }
                    } else if (state == DOWNLOAD && worker == this) {
                        state = INIT;
                    }
                    // Streams and the connection are closed whatever the outcome; an error here is
                    // only printed.
                    if (is != null)
                        is.close();
                    if (accessFile != null)
                        accessFile.close();
                    if (conn != null)
                        conn.disconnect();
                    if (fs != null)
                        fs.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    /**
     * Has no effect in INIT. PAUSE makes the worker exit before its next write, and its finally
     * leaves PAUSE in place, so start() resumes from the file length.
     */
    public void pause() {
        if (state == INIT)
            return;
        state = PAUSE;
        if (listener != null) {
            listener.handleStatus(this.url, state);
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    public File getFile() {
        return file;
    }

    /**
     * May stay null; every callback checks for null first.
     */
    public void setOnDownloadListener(OnFileDownloadListener listener) {
        this.listener = listener;
    }
}
