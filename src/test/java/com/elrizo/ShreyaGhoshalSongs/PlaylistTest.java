/*
 * Tests the playlist manager service and how the player screen uses it. The areas covered are
 * loading the saved JSON file, expanding the resource arrays including .pls and .m3u links,
 * saving, cancelling, freshness by maximum age, and the row context menu. Each test runs in a
 * fresh Host with a recorder that shortens the manager's broadcasts to strings such as "NOT_LOADED
 * NOT_FOUND". Waits go through await on those strings. Playlists are handed over with
 * setSharedPlaylist, and actions are started as service intents built by intent().
 */
package com.elrizo.ShreyaGhoshalSongs;

import static com.elrizo.ShreyaGhoshalSongs.Audioplayer_1580672961_a863490f98_PlaylistManager.*;
import static com.elrizo.ShreyaGhoshalSongs.AudioItem.TrackType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class PlaylistTest {

	private static final String FILE = "Audioplayer_1580672961_a863490f98_playlist.json";
	private static final String PREFIX = getActionPrefix();
	private static final String LIVE = "http://localhost:8765/live";
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000.
	 */
	private static final long DAY = 86400000L;
	@ClassRule
	public static final Host.Server SERVER = new Host.Server();
	private Host host;
	/** The manager's broadcasts: name and status. */
	private final List<String> broadcasts = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getStringExtra(EXTRA_STATUS);
			// The greedy pattern removes everything up to the last dot and an optional PLAYLIST_.
			// For example, ".broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND becomes
			// "NOT_LOADED NOT_FOUND", and ".broadcast.ERROR" with ERROR_SAVING becomes "ERROR
			// ERROR_SAVING".
			broadcasts.add(intent.getAction().replaceAll(".*\\.(PLAYLIST_)?", "") + (status == null ? "" : " " + status));
		}
	};
	/** Closed after the test: the broadcast manager outlives it. */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		this.host = new Host();
		this.listen();
	}

	/** Records the manager's broadcasts on this run's broadcast manager. */
	private void listen() {
		IntentFilter filter = new IntentFilter();
		for (String name : "ERROR PLAYLIST_EXPANDED PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED".split(" ")) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this.host.app).registerReceiver(this.recorder, filter);
	}

	@After
	public void tearDown() {
		// Screens close before the receiver is removed and the host goes, so their last broadcasts
		// still have a receiver.
		this.screens.forEach(ActivityController::close);
		LocalBroadcastManager.getInstance(this.host.app).unregisterReceiver(this.recorder);
		this.host.close();
	}

	@Test
	public void opensByExpandingTheArraysWhenNoFileIsSaved() {
		var activity = this.open();
		// With no saved file, the load reports NOT_FOUND, the arrays are expanded, and the result
		// is saved.
		assertEquals(List.of("NOT_LOADED NOT_FOUND", "EXPANDED", "SAVED"), this.broadcasts);
		assertTrue(this.file().exists());
		this.assertRows(activity);
	}

	@Test
	public void reopensFreshFile() throws Exception {
		this.open();
		this.leave();
		var activity = this.open();
		// The second open finds the file saved by the first, so it loads the file without
		// expanding and saves again.
		assertEquals(List.of("LOADED", "SAVED"), this.broadcasts);
		this.assertRows(activity);
	}

	@Test
	public void refreshShowsProgressUntilExpandedOrError() {
		var activity = this.open();
		var refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		for (String outcome : new String[] { "EXPANDED", "ERROR ERROR_EXPANDING" }) {
			this.broadcasts.clear();
			activity.onOptionsItemSelected(refresh);
			assertTrue(refresh.isActionViewExpanded());
			if (outcome.startsWith("ERROR")) {
				// In the second round the shared playlist is cleared while refresh runs, and the
				// first broadcast must then be ERROR_EXPANDING.
				setSharedPlaylist(null);
			}
			// The refresh item's expanded action view is the progress indicator. It must collapse
			// within 5 s in both rounds.
			assertTrue(this.host.until(() -> !refresh.isActionViewExpanded(), 5000));
			assertEquals(outcome, this.broadcasts.get(0));
		}
	}

	@Test
	public void stopSavesPlaylistAndPositionAndRestartLoadsOrExpands() throws Exception {
		var controller = this.screen(Audioplayer_1580672961_a863490f98.class);
		this.await("SAVED");
		this.host.settle();
		this.row(controller.get(), 1).performClick();
		this.broadcasts.clear();
		controller.pause().stop();
		this.await("SAVED");
		// Stopping the screen saved the selected row 1 as currentIndex in the file.
		assertEquals(1, new JSONObject(Files.readString(this.file().toPath())).getInt("currentIndex"));
		var preferences = controller.get().getPreferences(0);
		assertEquals(1, preferences.getInt("currentTrack", -1));
		assertEquals(0, preferences.getInt("listIndex", -1));
		for (String status : new String[] { "SAVED", "EXPANDED" }) {
			// The status is written to the shared preferences named by PREFIX without its trailing
			// dot. SAVED makes the restart load the file, while EXPANDED makes it expand again.
			this.host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", status).commit();
			this.broadcasts.clear();
			controller.restart();
			this.await("SAVED");
			assertEquals(List.of(status.equals("SAVED") ? "LOADED" : "EXPANDED", "SAVED"), this.broadcasts);
			this.broadcasts.clear();
			controller.pause().stop();
			this.await("SAVED");
		}
	}

	@Test
	public void saveWithoutNameAndUnreadableFileGiveErrors() throws Exception {
		// A save without a filename fails with ERROR_SAVING.
		this.start("SAVE", null);
		this.await("ERROR ERROR_SAVING");
		assertEquals(LoadStatus.ERROR_SAVING, getStatus(this.host.app));
		// Truncated JSON makes the load fail with ERROR_LOADING.
		Files.writeString(this.file().toPath(), "{\"id\": ");
		this.start("LOAD", FILE);
		this.await("NOT_LOADED ERROR_LOADING");
		assertEquals(LoadStatus.ERROR_LOADING, getStatus(this.host.app));
	}

	@Test
	public void cancelStopsRunningExpansion() throws Exception {
		// Port 0 picks a free port. The socket accepts the expander's request but does not answer
		// until after CANCEL, so the expansion stays blocked.
		try (var silent = new ServerSocket(0)) {
			this.share(new AudioItem("http://127.0.0.1:" + silent.getLocalPort() + "/slow.pls", "Slow", "", PLAYLIST));
			this.start("EXPAND", FILE);
			// accept gives up after 3 s if the expander never connects.
			silent.setSoTimeout(3000);
			this.host.until(() -> true, 0);
			try (var connection = silent.accept()) {
				assertTrue(isExpanding(this.host.app));
				assertTrue(isLoadingOrExpanding(this.host.app));
				assertTrue(isSavingOrExpanding(this.host.app));
				this.start("CANCEL", null);
				this.host.until(() -> true, 0);
				connection.getInputStream().read(new byte[4096]);
				// The 404 only comes after cancelling, so the outcome must be CANCELLED_EXPANDING
				// rather than an expansion error, and nothing is saved.
				connection.getOutputStream().write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			}
			this.await("ERROR CANCELLED_EXPANDING");
			assertFalse(this.file().exists());
		}
	}

	@Test
	public void savedFileIsFreshWithinMaxAgeAndStaleOutsideIt() throws Exception {
		Playlist playlist = this.share(new AudioItem("chime.wav", "Chime", "", AUDIO),
				new AudioItem(LIVE, "Live", "On air", STREAM));
		playlist.setCurrentIndex(1);
		this.start("SAVE", FILE);
		this.await("SAVED");
		long now = System.currentTimeMillis();
		// Each case is {saved at, maximum age}. One day minus a minute ago with a one-day limit is
		// LOADED. One day plus a minute ago, or a minute in the future, is STALE. Nine days ago
		// with limit 0 is LOADED again.
		long[][] cases = { { now - DAY + 60000, DAY }, { now - DAY - 60000, DAY }, { now + 60000, DAY }, { now - 9 * DAY, 0 } };
		String[] expected = { "LOADED", "NOT_LOADED STALE", "NOT_LOADED STALE", "LOADED" };
		for (int i = 0; i < cases.length; i++) {
			// Clearing the shared playlist makes each load read the file.
			setSharedPlaylist(null);
			this.setSavedAt(cases[i][0]);
			this.broadcasts.clear();
			this.host.app.startService(this.intent("LOAD", FILE).putExtra(EXTRA_MAX_AGE_MILLISECS, cases[i][1]));
			this.await(expected[i]);
		}
		var loaded = getSharedPlaylist();
		// The items and the current index survive the save and load.
		assertEquals(playlist.items, loaded.items);
		assertEquals(1, loaded.getCurrentIndex());
	}

	@Test
	public void expanderResolvesPlsAndM3uLinksAndKeepsBadLink() {
		String bad = "http://localhost:8765/missing.pls";
		this.share(new AudioItem(LIVE + ".m3u", "M3u", "", PLAYLIST), new AudioItem(bad, "Bad", "", PLAYLIST));
		this.start("EXPAND", FILE);
		this.await("SAVED");
		assertEquals(List.of("EXPANDED", "SAVED"), this.broadcasts);
		var expanded = getSharedPlaylist();
		// The two shared links come out as six entries. Entries 0 and 5 resolve to the LIVE
		// stream, while the unreachable .pls link stays as it was at 1.
		assertEquals(6, expanded.size());
		for (int i : new int[] { 0, 5 }) {
			assertEquals(LIVE, expanded.getItemUri(i));
			assertEquals(STREAM, expanded.getItem(i).trackType);
		}
		assertEquals(bad, expanded.getItemUri(1));
	}

	@Test
	public void buildsFromResourcesAtOnceWhenNoEntryIsALink() {
		// All four types name no playlist link, so the list is built at once. No manager broadcast
		// is sent, no refresh item exists, and entry 3 keeps its .pls uri.
		var activity = this.screen(AudioOnlyScreen.class).get();
		var adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		assertEquals(4, adapter.getItemCount());
		assertEquals(LIVE + ".pls", adapter.getItem(3).uri);
		this.host.settle();
		assertTrue(this.broadcasts.isEmpty());
		var menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		assertNull(menu.findItem(R.id.refresh));
	}

	@Test
	public void rowLongPressOpensMenu() {
		var activity = this.open();
		// Each entry is "group id title". Group 6 is track info, 1 to 3 are the ringtone,
		// notification and alarm sounds, and 4 is share.
		assertEquals(List.of("6 Track info", "1 Set as ringtone", "2 Set as notification sound", "3 Set as alarm sound", "4 Share"),
				this.contextMenu(activity, 2));
		// Without a phone, the ringtone entry is left out.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(this.contextMenu(activity, 2).contains("1 Set as ringtone"));
	}

	/** The screen with track types that name no playlist link. */
	public static class AudioOnlyScreen extends Audioplayer_1580672961_a863490f98 {
		/**
		 * Built once and cached, so every call returns the same Resources. Only the track-types
		 * array is replaced; other lookups fall through.
		 */
		private Resources resources;

		@Override
		public Resources getResources() {
			if (this.resources == null) {
				Resources base = super.getResources();
				this.resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public String[] getStringArray(int id) {
						return id == R.array.Audioplayer_1580672961_a863490f98_track_types ? new String[] { "audio", "audio", "audio", "stream" }
								: super.getStringArray(id);
					}
				};
			}
			return this.resources;
		}
	}

	/**
	 * Every screen is recorded, so tearDown closes it even when the test fails.
	 */
	private <T extends Activity> ActivityController<T> screen(Class<T> type) {
		ActivityController<T> controller = Robolectric.buildActivity(type).setup();
		this.screens.add(controller);
		return controller;
	}

	private Audioplayer_1580672961_a863490f98 open() {
		var activity = this.screen(Audioplayer_1580672961_a863490f98.class).get();
		// SAVED is the last broadcast of a first open, so the rows are settled once it arrives.
		this.await("SAVED");
		this.host.settle();
		return activity;
	}

	/** Leaves the screen; the app goes with its services. */
	private void leave() {
		this.broadcasts.clear();
		// The screen's own save must finish before the host closes. The new host brings a new app,
		// so the recorder is registered again.
		this.screens.remove(0).close();
		this.await("SAVED");
		this.host.close();
		this.host = new Host();
		this.listen();
		this.broadcasts.clear();
	}

	private void assertRows(Activity activity) {
		var adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		assertEquals(4, adapter.getItemCount());
		assertEquals("Live Radio", this.title(activity, 3));
		assertEquals(LIVE, adapter.getItem(3).uri);
	}

	private View row(Activity activity, int position) {
		// Throws a NullPointerException if the row is not laid out.
		return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private String title(Activity activity, int position) {
		return ((TextView) this.row(activity, position).findViewById(R.id.track_row_title)).getText().toString();
	}

	private List<String> contextMenu(Activity activity, int position) {
		assertTrue(this.row(activity, position).performLongClick());
		var items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++) {
			MenuItem item = (MenuItem) items.getItem(i);
			entries.add(item.getGroupId() + " " + item.getTitle());
		}
		return entries;
	}

	private void await(String broadcast) {
		// The expected broadcast is the failure message; the wait lasts up to 10 s.
		assertTrue(broadcast, this.host.until(() -> this.broadcasts.contains(broadcast), 10000));
	}

	private File file() {
		return new File(this.host.app.getFilesDir(), FILE);
	}

	private void setSavedAt(long timestamp) throws Exception {
		// Rewrites only the timestamp field of the saved file.
		Files.writeString(this.file().toPath(), new JSONObject(Files.readString(this.file().toPath())).put("timestamp", timestamp).toString());
	}

	/** Hands the manager a playlist of these items. */
	private Playlist share(AudioItem... items) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("playlist_0", List.of(items));
		// Marking the expander FROM_RESOURCES makes build return the playlist straight from the
		// given items.
		expander.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
		Playlist playlist = expander.build();
		setSharedPlaylist(playlist);
		return playlist;
	}

	private Intent intent(String action, String filename) {
		// Every request asks to save after expanding and names the four resource arrays.
		return new Intent(PREFIX + "action." + action, null, this.host.app, Audioplayer_1580672961_a863490f98_PlaylistManager.class)
				.putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
				.putExtra(EXTRA_FILES_RES_ID, R.array.Audioplayer_1580672961_a863490f98_track_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.Audioplayer_1580672961_a863490f98_track_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1580672961_a863490f98_track_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1580672961_a863490f98_track_types);
	}

	private void start(String action, String filename) {
		this.host.app.startService(this.intent(action, filename));
	}
}
