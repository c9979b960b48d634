/*
 * Drives one MediaRecorder from the microphone into an AMR narrow-band file. startRecord sets it
 * up and starts it; the static ensureRecStopped stops and releases it.
 */
package com.galnelix.base;

import android.media.MediaRecorder;
import android.util.Log;

/**
 * Records the microphone into one AMR file. The owner ends it with ensureRecStopped.
 */
public class ZwyVoiceRecoder {
	private MediaRecorder mRecorder;

	public void startRecord(String aPath) {
		mRecorder = new MediaRecorder();
		try {
			// MediaRecorder needs this order: source, then format, then encoder and file, then
			// prepare before start.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(aPath);
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			Log.e("ZwyVoiceRecoder", "record failed", e);
			mRecorder.release();
			// Clearing the field on failure makes a later ensureRecStopped return at once.
			mRecorder = null;
		}
	}

	/**
	 * Stops and releases the recorder of aRec; null, or a recorder already ended, is left alone.
	 */
	public static void ensureRecStopped(ZwyVoiceRecoder aRec) {
		if (aRec == null || aRec.mRecorder == null)
			return;
		try {
			aRec.mRecorder.stop();
		} catch (RuntimeException e) {
			// MediaRecorder.stop throws when nothing has been recorded yet
			Log.e("ZwyVoiceRecoder", "stop failed", e);
		}
		// Release runs even when stop threw, so the recorder is freed either way.
		aRec.mRecorder.release();
		aRec.mRecorder = null;
	}
}
