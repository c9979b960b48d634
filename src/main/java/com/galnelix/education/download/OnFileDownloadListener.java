/*
 * Callbacks FileDownloader uses to report progress, status, exceptions and cancellation, keyed by
 * its URL.
 */
package com.galnelix.education.download;

/**
 * 下载监听接口
 */
public interface OnFileDownloadListener {
    void handleProcess(long finished, long size, String localKey);
    void handleException(Exception e, int state);
    void handleStatus(String localKey, int state);
    void handleCancel(String localKey);
}
