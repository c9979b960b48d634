package com.bokecc.sdk.mobile.play;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.galnelix.net.ZwyDefine;

import java.io.IOException;

/**
 * Stand-in for the CC video SDK's player. It holds an android.media.MediaPlayer: a video id plays
 * from the backend's address ZwyDefine.HOST + "video/" + id, a downloaded .pcm file by its path.
 */
public class DWMediaPlayer {
	private final MediaPlayer player = new MediaPlayer();

	public void setVideoPlayInfo(String videoId, String userId, String apiKey, Context context) throws IOException {
		player.setDataSource(ZwyDefine.HOST + "video/" + videoId);
	}

	public void setDRMVideoPath(String path, Context context) throws IOException {
		player.setDataSource(path);
	}

	/** Local files are read directly, so the DRM proxy's port is not needed. */
	public void setDRMServerPort(int port) {
	}

	public void prepareAsync() throws IOException {
		player.prepareAsync();
	}

	public void prepare() throws IOException {
		player.prepare();
	}

	public void start() {
		player.start();
	}

	public void pause() {
		player.pause();
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	public void seekTo(int msec) {
		player.seekTo(msec);
	}

	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	public int getDuration() {
		return player.getDuration();
	}

	public void reset() {
		player.reset();
	}

	public void release() {
		player.release();
	}

	public void setDisplay(SurfaceHolder holder) {
		player.setDisplay(holder);
	}

	public void setAudioStreamType(int streamType) {
		player.setAudioStreamType(streamType);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		player.setOnPreparedListener(listener);
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
		player.setOnBufferingUpdateListener(listener);
	}
}
