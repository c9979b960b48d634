/*
 * Wraps one MediaPlayer at a time. play builds a fresh player and prepares it asynchronously,
 * onPrepared starts it and reports the start, and onCompletion or a failed setup goes through
 * stop. stop releases the player and reports the end.
 */
package com.galnelix.base;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays one sound at a time, from a file path or a URL, and tells its listener when it starts
 * and when it is over: at its end, after an error, or on stop().
 */
public class ZwyToneManager implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener {

	public interface OnPlayCompletionListener {
		void onStartListener();

		void onOverListener();
	}

	private MediaPlayer mPlayer;
	private OnPlayCompletionListener mListener;

	public void setOnPlayCompletionListener(OnPlayCompletionListener listener) {
		mListener = listener;
	}

	/**
	 * True from play() until the sound is over, preparing included.
	 */
	public boolean isPlaying() {
		return mPlayer != null;
	}

	public void play(String aPath) {
		if (mPlayer != null) {
			// The previous player is released without calling onOverListener, so only the new
			// sound's end is reported.
			mPlayer.release();
		}
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		try {
			mPlayer.setDataSource(aPath);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e("ZwyToneManager", "play failed", e);
			// A bad path or URL ends here, so the listener gets onOverListener without ever having
			// had onStartListener.
			stop();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		if (mListener != null) {
			mListener.onStartListener();
		}
	}

	/**
	 * Also called after an error, since no OnErrorListener is set.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		stop();
	}

	public void stop() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		// This runs on every stop, even when no player was left, so a second stop reports the end
		// again.
		if (mListener != null) {
			mListener.onOverListener();
		}
	}
}
