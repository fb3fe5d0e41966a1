package com.elrizo.ShreyaGhoshalSongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad is ever loaded, so the ad area
 * stays empty and hidden.
 */
public final class AdManager {

	private AdManager() {
	}

	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
		}
	}

	public static void onActivityRestart() {
	}
}
