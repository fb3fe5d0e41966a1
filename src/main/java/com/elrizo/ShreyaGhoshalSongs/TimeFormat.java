/*
 * Turns a millisecond count into a clock-style string.
 */
package com.elrizo.ShreyaGhoshalSongs;

import java.util.Locale;

/**
 * Formats playback times.
 */
final class TimeFormat {

	private TimeFormat() {
	}

	/** "m:ss", or "h:mm:ss" from one hour on. For example, 75,000 ms gives "1:15". */
	static String format(int millis) {
		// Partial seconds are dropped: 3,725,000 ms gives "1:02:05", and 999 ms gives "0:00".
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
