/*
 * Gives every screen a shared startup sequence. Subclasses supply their content view and answer
 * yes/no and naming questions through the abstract methods. onCreate and onPostCreate use those
 * answers to wire the toolbar, the Up button and the colour callback. ParentChecker resolves the
 * names from getParentClassNamesArray by reflection, skipping the activity's own class.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * Base of the app's screens. onCreate lets the subclass set its content view, makes the layout's
 * toolbar the action bar and shows Up when a parent screen is reachable; onPostCreate reports the
 * toolbar's colours once through onToolbarSwatchReady (-1 for a colour it does not have).
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether one of the screens named in an activity's parent array exists in this app and
	 * is another screen than the activity itself.
	 */
	static class ParentChecker {

		ParentChecker() {
		}

		boolean isParentReachable(Activity activity, String theme) {
			// The cast requires the activity to be an AndromoActivity; any other activity throws
			// ClassCastException.
			String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
			if (names != null) {
				for (String name : names) {
					// Names are relative to the package. The first name that is not the activity's
					// own class and loads through Class.forName makes the result true, so a list
					// that names only the activity itself gives false.
					String className = activity.getPackageName() + "." + name;
					if (className.equals(activity.getClass().getName())) {
						continue;
					}
					try {
						Class.forName(className);
						return true;
					} catch (ClassNotFoundException e) {
						// Not part of this app.
					}
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass's layout is set before the toolbar lookup, since findViewById can only find
		// views that are already in place.
		this.setContentView();
		Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		if (toolbar != null && this.isToolbarEnabled()) {
			this.setSupportActionBar(toolbar);
			// Up is offered only after the toolbar has become the action bar, so a missing or
			// disabled toolbar never shows Up.
			if (this.isParentReachable() && this.getSupportActionBar() != null) {
				this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	/**
	 * The colours are reported after the subclass's onCreate, so its views are in place.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		View toolbar = this.findViewById(R.id.toolbar);
		// Stays -1 when the toolbar is absent or its background is anything other than a plain
		// ColorDrawable, such as a gradient or an image.
		int background = -1;
		if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
			background = ((ColorDrawable) toolbar.getBackground()).getColor();
		}
		this.onToolbarSwatchReady(background, -1);
	}

	protected void setToolbarTitle(int resId) {
		this.setTitle(resId);
	}

	/**
	 * Ignores the inflater and the searchable flag and defers to the standard menu handling.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean searchable) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Ads are loaded by AdManager; this screen has nothing more to load later. */
	public void onDelayedAdLoad() {
	}

	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	protected abstract void setContentView();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();
}
