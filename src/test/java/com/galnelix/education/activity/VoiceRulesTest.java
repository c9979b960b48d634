/*
 * Drives AddEditActivity's hold-to-record button and checks the clip-length rules at both ends,
 * using the shared ComposeJobsTest helpers. A hold under one second leaves no path, no voice view
 * and no file, while a hold of exactly one second is kept and shown as "1'". A hold that runs on
 * is stopped at sixty seconds by the activity itself, and the later release changes nothing. Time
 * moves only as the main looper is idled.
 */
package com.galnelix.education.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnelix.education.phone.R;
import com.galnelix.host.AppHost;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The composer's voice clip lasts one to sixty seconds. AddEditActivity times the hold with
 * System.currentTimeMillis, which follows the looper's clock once its package is instrumented
 * (a frame the button's new background asks for may add a few milliseconds to a hold).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.galnelix.education.activity")
public class VoiceRulesTest {

	/**
	 * Logs in first, then opens the composer with add_type 2 for course 101, section 1010101, so
	 * both tests start from the same screen.
	 */
	static AddEditActivity composer() {
		ComposeJobsTest.login();
		return AppHost.launch(AddEditActivity.class, new Intent().putExtra("add_type", 2).putExtra("CourseID", "101").putExtra("SectionID", "1010101"));
	}

	/**
	 * The length label of the clip, in whole seconds followed by an apostrophe, for example "60'".
	 */
	static String voiceTime(AddEditActivity composer) {
		return ((TextView) composer.findViewById(R.id.voice_time)).getText().toString();
	}

	@Test
	public void aHoldUnderOneSecondIsDroppedAndOneSecondIsKept() {
		AddEditActivity composer = composer();
		ComposeJobsTest.holdToRecord(composer, 900);
		// The toast may come after the hold ends, so the test idles for up to ten seconds before
		// it checks that nothing was kept.
		AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "录音时间太短".equals(ShadowToast.getTextOfLatestToast());
			}
		}, 10000);
		assertNull(composer.getVoicePath());
		assertEquals(View.GONE, composer.findViewById(R.id.voice_view).getVisibility());
		// The folder must be empty, which shows the too-short recording left no file behind.
		assertEquals(0, composer.mRecFolder.list().length);

		// The same composer is reused, and a hold of exactly 1000 ms is the shortest clip that is
		// kept.
		ComposeJobsTest.holdToRecord(composer, 1000);
		ComposeJobsTest.waitShown(composer.findViewById(R.id.voice_view));
		assertEquals("1'", voiceTime(composer));
		assertTrue(new File(composer.getVoicePath()).exists());
	}

	@Test
	public void aHoldStopsRecordingAtSixtySeconds() {
		AddEditActivity composer = composer();
		ComposeJobsTest.holdToRecord(composer, 500); // too short: its own limit goes with it
		AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "录音时间太短".equals(ShadowToast.getTextOfLatestToast());
			}
		}, 10000);
		composer.findViewById(R.id.voice_image).performClick();
		Button button = (Button) composer.findViewById(R.id.create_voice_button);
		// The press is dispatched by hand so that the release can be held back until after the
		// sixty-second stop.
		long down = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// At 59999 ms the hold is still one millisecond short of the limit, so the button still
		// shows its recording-in-progress label.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(59999));
		assertEquals("松开停止录音", button.getText().toString());

		// Another 100 ms passes sixty seconds with room for the few extra milliseconds a frame may
		// add, and the button returns to its idle label.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("长按录音", button.getText().toString());
		ComposeJobsTest.waitShown(composer.findViewById(R.id.voice_view));
		assertEquals("60'", voiceTime(composer));

		// the finger comes up later: the clip stays as it was stopped
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// The up event keeps the original down time, as one gesture would; because it comes after
		// the stop, it must neither shorten nor delete the clip.
		button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		AppHost.idleFor(300);
		assertEquals("60'", voiceTime(composer));
		assertTrue(new File(composer.getVoicePath()).exists());
	}
}
