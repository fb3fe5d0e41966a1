/*
 * Answers layout questions from the context's current configuration and display metrics.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen size facts for layouts that change with the width.
 */
final class ScreenUtils {

	private ScreenUtils() {
	}

	/** Large and extra-large screens show more than one panel. */
	static boolean isMultiPanel(Context context) {
		// Masking leaves only the size bucket. Large and extra-large are the two highest buckets,
		// so >= catches both, and undefined (0) gives false.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
