/*
 * Resolves theme attributes through the context's theme, following references. Each helper returns
 * 0, or the caller's fallback, when the theme lacks the attribute.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and theme references from a context's theme.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	static int getColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// A nonzero resourceId means the attribute points at a colour resource; otherwise data
		// holds the colour value itself.
		return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
	}

	static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context createThemedContext(Context context, int themeResId) {
		// Passing the wrapper to the helpers above resolves attributes under themeResId, layered
		// on the base context's theme, instead of the caller's theme.
		return new ContextThemeWrapper(context, themeResId);
	}

	static int getPrimaryTextColor(Context context) {
		return getTextColor(context, android.R.attr.textColorPrimary, 0);
	}

	static int getSecondaryTextColor(Context context, int fallback) {
		return getTextColor(context, android.R.attr.textColorSecondary, fallback);
	}

	private static int getTextColor(Context context, int attr, int fallback) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return fallback;
		}
		if (value.resourceId != 0) {
			// Text colour attributes usually name a colour state list, so its default colour is
			// used.
			return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
		}
		return value.data;
	}
}
