/*
 * Full-screen landscape video player built on DWMediaPlayer. onCreate builds the views, wires
 * play/pause and seek, registers for the surface and starts an asynchronous prepare of either the
 * local download or the online video. onPrepared sets the seek range, starts playback and begins a
 * one-second tick that keeps the bar, time and button current. isPrepared guards the controls;
 * onPause pauses, and onDestroy stops the tick before freeing the player.
 */
package com.galnelix.education.play;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.bokecc.sdk.mobile.play.DWMediaPlayer;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.base.ZwyCommon;
import com.galnelix.education.phone.R;

import java.io.File;
import java.io.IOException;

/**
 * Plays the "videoId" extra full screen: online with the free account, or with "isLocalPlay" the
 * downloaded file <sdcard>/Haoke/download/<videoId>.pcm. Only play/pause, a seek bar and the
 * time; Back finishes.
 */
public class MediaPlayFullActivity extends Activity implements
		MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {
	private DWMediaPlayer player;
	private ImageView playOp;
	private ProgressBar bufferProgressBar;
	private SeekBar skbProgress;
	private TextView durationText;
	private boolean isPrepared;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_KEEP_SCREEN_ON keeps the display awake during playback without a wake lock.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.media_full_play);
		playOp = (ImageView) findViewById(R.id.btnPlay);
		bufferProgressBar = (ProgressBar) findViewById(R.id.bufferProgressBar);
		skbProgress = (SeekBar) findViewById(R.id.skbProgress);
		durationText = (TextView) findViewById(R.id.durationText);
		durationText.setText(ParamsUtil.millsecondsToStr(0));
		playOp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps before onPrepared are ignored, since the player can't start or pause until
				// then.
				if (isPrepared) {
					if (player.isPlaying()) {
						player.pause();
					} else {
						player.start();
					}
					// Refreshes at once, so the button icon changes without waiting for the next
					// tick.
					refreshView();
				}
			}
		});
		// The bar's max is the duration, so its progress is the position in milliseconds.
		skbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (isPrepared) {
					// Seeks only on release, not while dragging. With a duration of 120000 ms the
					// max is 120000, and letting go at the middle seeks to 60000.
					player.seekTo(seekBar.getProgress());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
		((SurfaceView) findViewById(R.id.playerSurfaceView)).getHolder()
				.addCallback(this);

		player = new DWMediaPlayer();
		// The DRM port comes from ServerPort before any source is set.
		player.setDRMServerPort(ServerPort.getServerPort().getDrmServerPort());
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		String videoId = getIntent().getStringExtra("videoId");
		try {
			if (getIntent().getBooleanExtra("isLocalPlay", false)) {
				File folder = new File(Environment.getExternalStorageDirectory(),
						"Haoke/download");
				File file = new File(folder, videoId + ".pcm");
				// The file must pass MediaPlayActivity.isInsideFolder against the download folder
				// and must exist. Otherwise the user gets a toast and the screen closes before
				// prepare.
				if (!MediaPlayActivity.isInsideFolder(file, folder) || !file.exists()) {
					ZwyCommon.showToast("文件找不到");
					finish();
					return;
				}
				player.setDRMVideoPath(file.getAbsolutePath(), this);
			} else {
				player.setVideoPlayInfo(videoId, "YOUR_CC_FREE_USER_ID",
						"YOUR_CC_FREE_API_KEY", this);
			}
			player.prepareAsync();
		} catch (IOException e) {
			// Only the failure is logged. prepare never runs, so onPrepared never comes and the
			// buffering bar stays up.
			Log.e("player error", e + "");
		}
	}

	/**
	 * Runs every second from onPrepared until onDestroy.
	 */
	private Runnable tick = new Runnable() {

		@Override
		public void run() {
			refreshView();
			// Re-posting itself makes the tick repeat until removeCallbacks runs in onDestroy.
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * The button shows what a tap does; the time reads "position/duration".
	 */
	private void refreshView() {
		int position = player.getCurrentPosition();
		skbProgress.setProgress(position);
		durationText.setText(ParamsUtil.millsecondsToStr(position) + "/"
				+ ParamsUtil.millsecondsToStr(player.getDuration()));
		playOp.setImageResource(player.isPlaying() ? R.drawable.btn_pause
				: R.drawable.btn_play);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		isPrepared = true;
		bufferProgressBar.setVisibility(View.GONE);
		skbProgress.setMax(player.getDuration());
		player.start();
		// The first tick runs at once, then every second.
		handler.post(tick);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The display is set whenever the surface appears, which may be before or after prepare.
		player.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPause(this);
		// Playback pauses when the screen leaves the front and doesn't resume by itself; the
		// refresh shows the play icon.
		if (isPrepared && player.isPlaying()) {
			player.pause();
			refreshView();
		}
	}

	@Override
	protected void onDestroy() {
		// The tick is removed first, so it can't read the player after release.
		handler.removeCallbacks(tick);
		// reset returns the player to idle before it is released.
		player.reset();
		player.release();
		super.onDestroy();
	}
}
