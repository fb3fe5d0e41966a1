/*
 * Robolectric screen tests. The first builds the player activity while the class-wide SERVER rule
 * is up, waits until the playlist adapter holds one row per title in the track_titles array, and
 * then checks the toolbar, the transport controls and the idle title label. The second needs no
 * Host: it puts ColumnGridLayoutManager on a bare RecyclerView and checks the span count. Each
 * test's Host and activity controller are released in close.
 */
package com.elrizo.ShreyaGhoshalSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;



@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	@ClassRule
	public static final Host.Server SERVER = new Host.Server();
	private Host host;
	private ActivityController<?> screen;

	/**
	 * Runs after every test. The null checks cover the grid test, which sets neither field, and
	 * any test that fails before assigning them.
	 */
	@After
	public void close() {
		if (this.screen != null) {
			this.screen.close();
		}
		if (this.host != null) {
			this.host.close();
		}
	}

	@Test
	@Config(qualifiers = "h900dp")
	public void opensWithTitleAndControls() {
		this.host = new Host();
		var controller = Robolectric.buildActivity(Audioplayer_1580672961_a863490f98.class).setup();
		this.screen = controller;
		var activity = controller.get();
		String[] titles = activity.getResources().getStringArray(R.array.Audioplayer_1580672961_a863490f98_track_titles);
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// The adapter may be set or filled after setup returns, so the test polls for up to the
		// given limit until the row count matches the resource titles, and only then checks views.
		assertTrue(this.host.until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == titles.length, 10000));
		this.host.settle();
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		assertEquals(activity.getString(R.string.Audioplayer_1580672961_a863490f98_activity_title), toolbar.getTitle());
		for (int id : new int[] { R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar }) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		// In the freshly opened screen only play is shown, not pause, and the title label holds
		// the literal text "No track".
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
	}

	/** A 3000 px grid on an 1800 px large screen aims at 600 px columns (1800 / 3): 5 columns of 600 px. */
	@Test
	@Config(qualifiers = "w1800dp-h1000dp-large-mdpi")
	public void columnCountFollowsGridWidthOnMultiPanelScreen() {
		// mdpi makes 1 dp equal 1 px, so this screen is the 1800 px of the comment above.
		Activity activity = Robolectric.setupActivity(Activity.class);
		RecyclerView grid = new RecyclerView(activity);
		grid.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
		activity.setContentView(grid, new FrameLayout.LayoutParams(3000, 500));
		// Idling the main looper runs the pending layout pass, so the asserts see the laid-out
		// width and the span count that results from it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3000, grid.getWidth());
		assertEquals(5, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
	}
}
