package com.evderel.ayahkukirimkan.doa.music.remix;

import java.util.Locale;

/**
 * Formats a playback position or duration for the time views: "m:ss", or "h:mm:ss" from one hour.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	public static String format(int millis) {
		// Negative values count as 0. 125000 gives "2:05"; 3725000 gives "1:02:05".
		int totalSeconds = Math.max(millis, 0) / 1000;
		int hours = totalSeconds / 3600;
		// The minutes wrap at 60 because the hours are shown separately.
		int minutes = totalSeconds / 60 % 60;
		int seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
