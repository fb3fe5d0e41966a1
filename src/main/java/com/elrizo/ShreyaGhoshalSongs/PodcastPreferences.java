/*
 * Reads the stream type preference by name, falling back to STREAM when nothing is stored.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the user's playback preferences from the default shared preferences.
 */
public class PodcastPreferences {

	/** The "stream_type" preference (a StreamType name); STREAM when unset. */
	public static StreamType getStreamType(Context context) {
		// A stored string that is not a StreamType name makes valueOf throw
		// IllegalArgumentException.
		return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("stream_type", StreamType.STREAM.name()));
	}
}
