/*
 * Turns a screen's index into its display label: it finds the class name at that index in a string
 * array, builds that activity's component in this package and asks the package manager for the
 * activity's label.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens, by their index in activity_000_classes.
 */
final class ActivityTitles {

	private ActivityTitles() {
	}

	/** The label the manifest gives the screen at that index, or "" when there is none. */
	static String get(Context context, int index) {
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classNames.length) {
			return "";
		}
		PackageManager packageManager = context.getPackageManager();
		try {
			// Array entries are class names relative to the package, so the package name and a dot
			// are prefixed before the lookup.
			ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
			return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
