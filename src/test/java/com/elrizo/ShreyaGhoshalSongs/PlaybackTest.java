/*
 * Tests playback through the player screen and AudioService. Each test opens the screen, waits
 * until the service holds a four-row playlist, and drives rows, buttons, menu items and the seek
 * bar. It then checks the views, the service state and the ordered state and track broadcasts that
 * recorder turns into short strings in events. ShadowMediaPlayer stands in for the real player, so
 * some tests set durations, data-source transforms or failures before open. Host supplies the app,
 * hands out the started service and runs the waits; the class-rule server answers the remote track
 * RIVER.
 */
package com.elrizo.ShreyaGhoshalSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;


@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	private static final String BASE = "com.elrizo.ShreyaGhoshalSongs.";
	/**
	 * RIVER is both the data source expected for row 2 and the link appended to its share text.
	 */
	private static final String RIVER = "http://localhost:8765/media/river.wav";
	@ClassRule
	public static final Host.Server SERVER = new Host.Server();
	/**
	 * A copy-on-write list, so streaming over events inside an until condition cannot fail with
	 * ConcurrentModificationException when a broadcast is added meanwhile.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String state = intent.getStringExtra(BASE + "extra.STATE");
			// State broadcasts carry extra.STATE. Track-changed broadcasts do not, so they are
			// recorded as "track" plus the service's current index when they arrive. Tapping row 0
			// therefore records "Preparing", "track 0", "Playing".
			events.add(state != null ? state : "track " + service.getPlaylist().getCurrentIndex());
		}
	};
	private Host host;
	private ActivityController<Audioplayer_1580672961_a863490f98> controller;
	private Audioplayer_1580672961_a863490f98 activity;
	private AudioService service;

	@Before
	public void setUp() {
		host = new Host();
		IntentFilter filter = new IntentFilter(BASE + "broadcast.STATE_CHANGED");
		filter.addAction(BASE + "broadcast.TRACK_CHANGED");
		// An IntentFilter matches only if it lists every category the intent carries, so the
		// default category is added here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
		if (controller != null) {
			// The controller is null if open never ran or the test already destroyed the screen.
			// Its lifecycle is wound down before the host closes.
			controller.pause().stop().destroy();
		}
		host.close();
	}

	private void open(Intent intent) {
		controller = Robolectric.buildActivity(Audioplayer_1580672961_a863490f98.class, intent).setup();
		activity = controller.get();
		// The service is taken from the host after setup, so the screen must already have started
		// it.
		service = host.service(AudioService.class);
		// Waits up to 10 s for the service's playlist and for the adapter to show all four rows.
		// Each test expects exactly four tracks.
		assertTrue(host.until(() -> service.getPlaylist() != null && recycler().getAdapter().getItemCount() == 4, 10000));
	}

	private RecyclerView recycler() {
		return activity.findViewById(R.id.recycler);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Scrolls first because only laid-out rows have a view holder. If none appears within 1000 ms,
	 * the final line throws a NullPointerException.
	 */
	private View row(int row) {
		recycler().scrollToPosition(row);
		host.until(() -> recycler().findViewHolderForAdapterPosition(row) != null, 1000);
		return recycler().findViewHolderForAdapterPosition(row).itemView;
	}

	private void tap(int row) {
		row(row).performClick();
		// A tap counts only once the service is playing and its current index is the tapped row.
		// Taps that fail to play break the test here.
		assertTrue(host.until(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(row), 3000));
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// The condition is never true, so until just gives the host its full 100 ms to handle the
		// click. The result is ignored.
		host.until(() -> false, 100);
	}

	private void menu(int id) {
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		host.until(() -> false, 100);
	}

	/**
	 * Reads AudioService's private player field by reflection. Renaming that field makes
	 * getDeclaredField throw.
	 */
	private ShadowMediaPlayer player() throws ReflectiveOperationException {
		Field field = AudioService.class.getDeclaredField("player");
		field.setAccessible(true);
		return shadowOf((MediaPlayer) field.get(service));
	}

	private String share() {
		menu(R.id.share);
		// Sharing starts a chooser activity whose EXTRA_TEXT is returned. getNextStartedActivity
		// consumes it, so each call sees only the newest share.
		return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void tappingRowsPlaysAssetsFromAssetsAndStreamsRemoteTracks() throws Exception {
		// Maps a file-descriptor source to "asset@" plus its offset. The chime asset's source
		// built later then equals the player's source even though the descriptors are different
		// objects.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		open(null);
		tap(0);
		assertEquals("Morning Chime", text(R.id.track_title));
		assertEquals("3:20", text(R.id.time_total));
		// The seek bar's maximum is Host.DURATION, the same duration that the total-time text
		// shows as 3:20.
		assertEquals(Host.DURATION, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		assertTrue(visible(R.id.pause) && !visible(R.id.play));
		// The playing row's title is prefixed with ▶ (U+25B6).
		assertTrue(((TextView) row(0).findViewById(R.id.track_row_title)).getText().toString().startsWith("\u25B6"));
		assertTrue(!service.isStreaming());
		try (AssetFileDescriptor chime = activity.getAssets().openFd("audio/chime.wav")) {
			assertEquals(DataSource.toDataSource(chime.getFileDescriptor(), chime.getStartOffset(), chime.getLength()), player().getDataSource());
		}
		tap(2);
		assertEquals("River Song", text(R.id.track_title));
		assertTrue(service.isStreaming());
		assertEquals(DataSource.toDataSource(RIVER), player().getDataSource());
	}

	@Test
	public void pauseBlinksElapsedTimeAndPlayResumesWhereItPaused() throws Exception {
		open(null);
		tap(1);
		// Playback must pass 500 ms first, so the paused position checked below is not zero.
		assertTrue(host.until(() -> service.getCurrentPosition() >= 500, 5000));
		click(R.id.pause);
		assertTrue(service.isPaused() && visible(R.id.play) && !visible(R.id.pause));
		int position = service.getCurrentPosition();
		assertTrue(host.until(() -> activity.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE, 5000));
		// Waits until the elapsed time blinks to INVISIBLE. The position being unchanged
		// afterwards shows that playback really stopped.
		assertEquals(position, service.getCurrentPosition());
		events.clear();
		click(R.id.play);
		assertTrue(host.until(service::isPlaying, 2000));
		// Exactly one "Playing" arrives after resuming, with no "Preparing" or track event, so
		// play continues the loaded track instead of reopening it.
		assertEquals(Arrays.asList("Playing"), events);
		assertTrue(service.getCurrentPosition() >= position && visible(R.id.time_current) && visible(R.id.pause));
	}

	@Test
	public void stopFromMenuResetsControlsAfterEachStateWasBroadcast() {
		open(null);
		tap(0);
		assertEquals("Morning Chime", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
		click(R.id.pause);
		assertTrue(shadowOf(service).isForegroundStopped());
		menu(R.id.stop);
		// Tap gives Preparing, track 0 and Playing; pause gives Paused; the menu's stop gives
		// Stopped. Nothing else may appear between them.
		assertEquals(Arrays.asList("Preparing", "track 0", "Playing", "Paused", "Stopped"), events);
		assertEquals(AudioService.State.Stopped, service.getPlaylist().playerState);
		// After stopping no track is loaded, and the position reads -1.
		assertTrue(!service.isTrackLoaded() && service.getCurrentPosition() == -1);
		assertTrue(visible(R.id.play) && !visible(R.id.pause));
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
	}

	@Test
	public void prevAndNextDriveTheServiceOnlyWhileItHoldsThisPlaylist() {
		open(null);
		tap(1);
		click(R.id.next);
		assertTrue(host.until(() -> service.isPlaying() && "River Song".equals(service.getCurrentItem().title), 2000));
		click(R.id.prev);
		assertTrue(host.until(() -> service.isPlaying() && "Evening Bells".equals(service.getCurrentItem().title), 2000));
		// With another screen's playlist in the service, the buttons only move this list's selection.
		Playlist own = service.getPlaylist();
		Playlist other = new Playlist();
		other.id = "other";
		service.setPlaylist(other);
		click(R.id.next);
		// Next moved only the screen's own selection from 1 to 2. The service keeps the other
		// playlist and its current item.
		assertEquals(2, own.getCurrentIndex());
		assertEquals("Evening Bells", service.getCurrentItem().title);
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		open(null);
		tap(0);
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// fromUser is true, as when the user drags the bar, to 90000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
		host.until(() -> false, 100);
		assertTrue(service.getCurrentPosition() >= 90000);
		assertEquals(90000, seekBar.getProgress(), 1000);
		// 90000 ms is 1:30. With a little playback after the seek, the text still begins with 1:3.
		assertTrue(text(R.id.time_current).startsWith("1:3"));
	}

	@Test
	public void endedTrackGoesOnToTheNextAndStopsAfterTheLastWithRepeatOff() {
		// Every source reports a 300 ms duration and a 10 ms preparation delay, so tracks end
		// quickly.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 10));
		open(null);
		tap(2);
		assertTrue(host.until(service::isStopped, 10000));
		assertEquals(3, service.getPlaylist().getCurrentIndex());
		// Starting at row 2 with repeat off, row 2 plays, then row 3, and playback stops after the
		// last row while the index stays at 3.
		assertEquals(Arrays.asList("Preparing", "track 2", "Playing", "Preparing", "track 3", "Playing", "Stopped"), events);
	}

	@Test
	public void repeatOneReplaysRepeatAllWrapsAndShuffleFollowsItsOrder() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 10));
		open(null);
		// The first repeat click turns on repeat-one, so tapping row 1 replays track 1 each time
		// it ends.
		click(R.id.indicator_repeat);
		assertEquals(Arrays.asList("track 1", "track 1", "track 1"), playedAfterTapping(1, 3));
		click(R.id.next);
		assertTrue(host.until(() -> service.getPlaylist().isCurrentIndex(2), 1000));
		click(R.id.indicator_repeat);
		// The second repeat click turns on repeat-all, so after row 3 ends playback wraps to row
		// 0.
		assertEquals(Arrays.asList("track 3", "track 0"), playedAfterTapping(3, 2));
		click(R.id.indicator_shuffle);
		List<Integer> order = service.getPlaylist().shuffleOrder;
		// Tapping the last entry of the shuffle order, order.get(3), is followed by order.get(0)
		// and then order.get(1), so repeat-all wraps within the shuffled order.
		assertEquals(Arrays.asList("track " + order.get(3), "track " + order.get(0), "track " + order.get(1)), playedAfterTapping(order.get(3), 3));
	}

	/**
	 * Stops first and clears events, so that only the track events of this run are counted. It
	 * waits up to 10 s for count of them and returns the first count in order.
	 */
	private List<String> playedAfterTapping(int row, int count) {
		menu(R.id.stop);
		events.clear();
		tap(row);
		assertTrue(host.until(() -> events.stream().filter(e -> e.startsWith("track")).count() >= count, 10000));
		return events.stream().filter(e -> e.startsWith("track")).limit(count).collect(Collectors.toList());
	}

	@Test
	public void shuffleAndRepeatControlsSetModesIndicatorsPreferencesAndToasts() {
		open(null);
		ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
		ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
		// The tint is captured while the mode is still sequential, so switching shuffle off later
		// can be checked against it.
		Object sequentialTint = shuffle.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertNotEquals(sequentialTint, shuffle.getColorFilter());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals(sequentialTint, shuffle.getColorFilter());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		menu(R.id.shuffle_mode_on);
		controller.pause().stop().destroy();
		// The screen and host are thrown away and a new host is made. The repeat and shuffle modes
		// checked next can only come from what was persisted before.
		host.close();
		host = new Host();
		open(null);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(((ImageButton) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		// From repeat-all, a third click turns repeat off.
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsNowPlayingElseCurrentItemElseTheScreenTitle() {
		open(null);
		// With nothing played yet, the share text falls back to the screen title.
		assertEquals("Listening to Shreya Ghoshal Songs", share());
		tap(0);
		menu(R.id.stop);
		// After stop, the current item is still shared.
		assertEquals("Listening to Morning Chime", share());
		tap(2);
		// A streaming track's share text also carries its link.
		assertEquals("Listening to River Song " + RIVER, share());
		menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrackOnceBound() {
		open(new Intent(host.app, Audioplayer_1580672961_a863490f98.class).putExtra("AutoPlayTrack", 1));
		assertTrue(host.until(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(1), 3000));
		assertEquals("Evening Bells", text(R.id.track_title));
	}

	@Test
	public void playForAPlaylistTheServiceLacksLoadsOrExpandsItThroughTheManagerFirst() {
		open(null);
		host.settle();
		String id = service.getPlaylist().id;
		controller.pause().stop().destroy();
		controller = null;
		host.settle();
		String manager = BASE + "Audioplayer_1580672961_a863490f98.PlaylistManager.";
		Intent load = Audioplayer_1580672961_a863490f98_PlaylistManager.createLoadIntent(host.app, "Audioplayer_1580672961_a863490f98_playlist.json");
		// The screen's way to expand: an empty playlist with the id is shared, the arrays are named.
		Intent expand = new Intent(manager + "action.EXPAND", null, host.app, Audioplayer_1580672961_a863490f98_PlaylistManager.class)
				.putExtra(Audioplayer_1580672961_a863490f98_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audioplayer_1580672961_a863490f98_track_files)
				.putExtra(Audioplayer_1580672961_a863490f98_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audioplayer_1580672961_a863490f98_track_titles)
				.putExtra(Audioplayer_1580672961_a863490f98_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1580672961_a863490f98_track_descriptions)
				.putExtra(Audioplayer_1580672961_a863490f98_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1580672961_a863490f98_track_types);
		for (Intent request : new Intent[] { load, expand }) {
			// Each round closes the host, so a fresh AudioService without the playlist handles the
			// play request.
			host.close();
			Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander(id, new ArrayList<>());
			empty.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
			// The manager is given an empty playlist with the same id. Only the load or expand
			// request can fill in the track that is asked for.
			Audioplayer_1580672961_a863490f98_PlaylistManager.setSharedPlaylist(empty.build());
			host.app.startService(new Intent(BASE + "audio.action.PLAY", null, host.app, AudioService.class)
					.putExtra(BASE + "extra.TRACK_INDEX", 2).putExtra(BASE + "extra.PLAYLIST_ID", id)
					.putExtra(BASE + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 7, request, PendingIntent.FLAG_IMMUTABLE)));
			AudioService fresh = host.service(AudioService.class);
			// The action is the failure message, so a failing round names whether load or expand
			// broke.
			assertTrue(request.getAction(), host.until(fresh::isPlaying, 5000));
			assertEquals(id, fresh.getPlaylist().id);
			assertEquals("River Song", fresh.getCurrentItem().title);
		}
	}

	@Test
	public void trackThatCannotBeOpenedSendsErrorShownAsTitle() throws Exception {
		// Opening RIVER throws an IOException, so row 2 can never be prepared.
		ShadowMediaPlayer.addException(DataSource.toDataSource(RIVER), new IOException());
		open(null);
		// tap() would assert that playback started, so the row is clicked directly.
		row(2).performClick();
		assertTrue(host.until(() -> "Unable to play River Song".equals(text(R.id.track_title)), 2000));
		assertTrue(service.isStopped());
		tap(0);
		// A player error (what 1, extra 0) during playback must also stop the service and show the
		// failure as the title.
		player().invokeErrorListener(1, 0);
		assertTrue(host.until(() -> "Unable to play Morning Chime".equals(text(R.id.track_title)), 2000));
		assertTrue(service.isStopped() && visible(R.id.play));
	}
}
