/*
 * Runs posted Runnables one after another on its own thread, through a Handler made lazily on that
 * thread's Looper.
 */
package com.galnelix.base;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A worker thread that runs the queued Runnables one after another. start() must come before
 * execRunnable().
 */
public class ZwyAsynTaskThread extends HandlerThread {

	private Handler handler;

	public ZwyAsynTaskThread(String name) {
		super(name);
	}

	public synchronized void execRunnable(Runnable runnable) {
		// Made on first use under the lock, so concurrent first calls share one Handler.
		if (handler == null) {
			handler = new Handler(getLooper());
		}
		handler.post(runnable);
	}
}
