/*
 * Two conversions for the player's views: dp to whole pixels, and play time to a clock string.
 */
package com.galnelix.education.play;

import android.content.Context;

import java.util.Locale;

public class ParamsUtil {

	public static int dpToPx(Context context, int dp) {
		// The added 0.5 makes the cast round to the nearest pixel: 3 dp at density 1.5 is 4.5,
		// which becomes 5 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * A play time as "mm:ss", or "h:mm:ss" from one hour on.
	 */
	public static String millsecondsToStr(int milliseconds) {
		int seconds = milliseconds / 1000;
		int hours = seconds / 3600;
		// For 3,725,000 ms: 3725 s gives 1 hour and 62 % 60 = 2 minutes, which leaves 5 seconds,
		// so the result is "1:02:05".
		int minutes = seconds / 60 % 60;
		seconds = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}
}
