/*
 * Callbacks for per-file download progress and for error text.
 */
package com.galnelix.net;

public interface ZwyDownloadListener {
	public void onProgressChanged(String filename , int progress);
	public void onError(String info);
}
