/*
 * Robolectric tests of AudioCacheService, driven through the screen's context menu, direct service
 * starts and the static cache registry, against the stub server on port 8765. Host stands in for
 * the system, so every wait goes through host.until, which also delivers recorded starts. The
 * recorder logs every local broadcast in order, and last and count look them up by action suffix.
 * setUp creates Host before registering the recorder because Host replaces the broadcast manager
 * instance.
 */
package com.elrizo.ShreyaGhoshalSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.elrizo.ShreyaGhoshalSongs.CacheItem.CacheItemStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;


/** The audio cache service with its map, downloader, saver, loader and updater. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	/**
	 * Track addresses on the stub server, the SHARED and OWN cache file names, and the prefixes
	 * that actions, extras and broadcast names are built from by adding a name.
	 */
	static final String MEDIA = "http://localhost:8765/media/", RIVER = MEDIA + "river.wav", RAIN = MEDIA + "rain.wav",
			WIND = MEDIA + "wind.wav", LIVE = "http://localhost:8765/live", SHARED = "audio_cache.dat",
			OWN = "Audioplayer_1580672961_a863490f98_cache.dat", ACTION = "com.elrizo.ShreyaGhoshalSongs.AudioCache.action.",
			EXTRA = "com.elrizo.ShreyaGhoshalSongs.extra.", BROADCAST = "com.elrizo.ShreyaGhoshalSongs.AudioCache.broadcast.";
	/**
	 * One server for the whole class, started before the first test and stopped after the last.
	 */
	@ClassRule
	public static final Host.Server SERVER = new Host.Server();
	Host host;
	AudioCacheService cache;
	ActivityController<Audioplayer_1580672961_a863490f98> screen;
	/**
	 * JUnit makes a new instance for each test, so each test starts with an empty list.
	 */
	final List<Intent> seen = new ArrayList<>();
	final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			seen.add(intent);
		}
	};

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Sets the static registry entry for SHARED to null before each test; the sync test then
		// registers its own map.
		AudioCacheService.registerCache(SHARED, null);
		host = new Host();
		cache = host.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter(AudioCacheService.FileDownloaderReceiver.PROGRESS_CHANGED);
		for (String action : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED" })
			filter.addAction(BROADCAST + action);
		// Broadcasts carrying CATEGORY_DEFAULT match only a filter that lists it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Must follow new Host(), which replaces the manager instance this registration uses.
		LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		// The broadcast manager outlives the test: a screen left started would still take its broadcasts.
		if (screen != null)
			screen.pause().stop().destroy();
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
		// Destroys every service so the next test's Host builds new ones.
		host.close();
	}

	@Test
	public void bindLoadsSharedCacheAndMergesPlayerCache() throws Exception {
		// SHARED holds RAIN and OWN holds WIND, each as one downloaded item.
		save(SHARED, RAIN, file("rain"));
		save(OWN, WIND, file("wind"));
		open();
		File own = host.app.getFileStreamPath(OWN);
		// The merge is done once WIND is in the shared map and OWN has been deleted.
		assertTrue(host.until(() -> cache.isItemCached(WIND) && !own.exists(), 5000));
		assertEquals(SHARED, cache.currentFileName);
		assertTrue(cache.isItemCached(RAIN));
		assertEquals(file("wind"), cache.getItemPath(WIND));
		assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_" + OWN, false));
		// One LOADED broadcast for each of the two files.
		assertEquals(2, count("LOADED"));
	}

	@Test
	public void syncReconcilesRowsAndDownloadsQueuedTrackOnUnmeteredNetworkOnly() throws Exception {
		// Four rows: chime downloaded with a real file, bells marked downloaded with no file,
		// RIVER queued and LIVE playing.
		AudioCacheMap map = new AudioCacheMap(8, null);
		map.setPath("chime.wav", file("chime"));
		map.setStatus("chime.wav", CacheItemStatus.DOWNLOADED);
		map.setPath("bells.wav", cache.getCacheDirectory() + "/gone.wav");
		map.setDownloaded("bells.wav", true);
		map.setStatus(RIVER, CacheItemStatus.QUEUED);
		map.setStatus(LIVE, CacheItemStatus.PLAYING);
		AudioCacheService.registerCache(SHARED, map);
		// On a connected mobile network the queued RIVER must not start downloading.
		network(ConnectivityManager.TYPE_MOBILE, true);
		open();
		// LIVE leaving PLAYING shows that the sync run on opening the screen has finished.
		assertTrue(host.until(() -> cache.getItem(LIVE).status == CacheItemStatus.STOPPED, 5000));
		assertTrue(cache.isItemCached("chime.wav"));
		assertFalse(cache.isItemCached("bells.wav"));
		assertFalse(cache.isPendingDownload(RIVER));
		network(ConnectivityManager.TYPE_WIFI, true);
		// Restarting the screen on Wi-Fi syncs again, and this time RIVER downloads.
		screen.stop().restart();
		assertTrue(host.until(() -> cache.isItemCached(RIVER), 5000));
	}

	@Test
	public void coldStartSyncsAgainOnceCacheFileIsLoadedAfterPlaylist() throws Exception {
		AudioCacheMap map = new AudioCacheMap(8, null);
		map.setPath(RIVER, cache.getCacheDirectory() + "/gone.wav");
		map.setDownloaded(RIVER, true);
		map.setStatus(RIVER, CacheItemStatus.PLAYING);
		// Written to the file rather than registered, so the service has to load it.
		AudioCacheSaver.write(host.app, SHARED, map);
		// Holds the loader's starts so the playlist finishes loading first, which is the order
		// under test.
		host.hold = AudioCacheLoader.class;
		open();
		// Runs 500 ms of starts and looper time; the false result is expected.
		host.until(() -> false, 500);
		host.hold = null;
		// Released starts let the file load last, and RIVER must still end STOPPED and not cached.
		host.held.forEach(host.app::startService);
		assertTrue(host.until(() -> cache.getItem(RIVER).status == CacheItemStatus.STOPPED, 5000));
		assertFalse(cache.isItemCached(RIVER));
	}

	@Test
	public void downloadFetchesTrackIntoCacheFolderThenFindsItCached() throws Exception {
		open();
		String path = downloadRiver();
		assertTrue(path.startsWith(cache.getCacheDirectory() + "/"));
		// 16044 is the length of river.wav as the stub server sends it.
		assertEquals(16044, new File(path).length());
		assertEquals(CacheItemStatus.DOWNLOADED, cache.getItem(RIVER).status);
		assertEquals(path, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		Intent progress = last("PROGRESS");
		assertEquals(16044, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
		assertEquals(16044, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
		// The download ran in the foreground under this notification id and left the foreground
		// afterwards.
		assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
		assertTrue(shadowOf(cache).isForegroundStopped());
		// Reading SHARED back from storage shows the download was saved, not only kept in memory.
		assertTrue(AudioCacheLoader.read(host.app, SHARED).isCached(RIVER));
		// A second request for a cached track answers ALREADY_IN_CACHE with the same path and
		// leaves the item READY.
		assertTrue(cache.download(RIVER));
		assertTrue(host.until(() -> last("ALREADY_IN_CACHE") != null, 2000));
		assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(CacheItemStatus.READY, cache.getItem(RIVER).status);
	}

	@Test
	public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
		open();
		// The player must end up playing RIVER from the cached file, not streaming it.
		context(11, 2);
		AudioService player = host.service(AudioService.class);
		assertTrue(host.until(player::isPlaying, 5000));
		assertTrue(cache.isItemCached(RIVER));
		assertEquals(RIVER, player.getCurrentItem().uri);
		assertFalse(player.isStreaming());
	}

	@Test
	public void offlineDownloadQueuesNothingAndLeavesNoDownloadCounted() throws Exception {
		network(ConnectivityManager.TYPE_WIFI, false);
		// No screen is open here; the start goes straight to the service.
		download(RIVER);
		host.until(() -> false, 300);
		assertFalse(cache.isItemAvailable(RIVER));
		// list() is null because the cache folder was never created.
		assertNull(new File(cache.getCacheDirectory()).list());
		network(ConnectivityManager.TYPE_WIFI, true);
		download(RAIN);
		assertTrue(host.until(() -> cache.isItemCached(RAIN), 3000));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void unacceptableTypeAndFailedTransferEndInError() throws Exception {
		// page stands for an unacceptable type and missing for a failed transfer.
		String page = "http://localhost:8765/7.html", missing = MEDIA + "none.wav";
		download(page);
		download(missing);
		assertTrue(host.until(() -> cache.getItem(page).status == CacheItemStatus.ERROR
				&& cache.getItem(missing).status == CacheItemStatus.ERROR, 5000));
		assertEquals(2, count("ERROR"));
		// The later ERROR belongs to the missing file and carries the server's 404.
		assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		assertEquals(missing, last("ERROR").getStringExtra(EXTRA + "FILE"));
		assertFalse(new File(cache.getItemPath(page)).exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		open();
		download(LIVE);
		// Waiting for bytes to arrive makes the cancel hit a running transfer.
		assertTrue(host.until(() -> new File(cache.getItemPath(LIVE)).length() > 0, 5000));
		context(13, 3);
		assertTrue(host.until(() -> cache.getItem(LIVE).status == CacheItemStatus.CANCELLED, 3000));
		// Cancelling removes the partial file and leaves the foreground.
		assertFalse(new File(cache.getItemPath(LIVE)).exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void playPauseStopAndResetProgressHandlers() throws Exception {
		open();
		AudioService player = host.service(AudioService.class);
		// Each menu choice is checked by the player state it must reach: playing, paused, then
		// stopped.
		context(14, 0);
		assertTrue(host.until(player::isPlaying, 3000));
		context(16, 0);
		assertTrue(host.until(player::isPaused, 3000));
		context(17, 0);
		assertTrue(host.until(player::isStopped, 3000));
		cache.setItemProgress(RIVER, 40);
		// The last choice must reset RIVER's stored progress from 40 to 0.
		context(18, 2);
		assertEquals(0, cache.getItem(RIVER).progress);
	}

	@Test
	public void deleteRemovesFileAndKeepsItemNotDownloaded() throws Exception {
		open();
		String path = downloadRiver();
		// The delete reports the same path, removes the file and keeps RIVER listed but not
		// cached.
		context(19, 2);
		assertTrue(host.until(() -> last("DELETED") != null, 3000));
		assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertTrue(cache.isItemAvailable(RIVER));
		assertFalse(cache.isItemCached(RIVER));
	}

	@Test
	public void deleteEndingAfterTheServiceIsGoneStillMarksItsItemNotDownloaded() throws Exception {
		open();
		String path = downloadRiver();
		// Kept so the map can be checked after its service is destroyed.
		AudioCacheMap map = cache.cacheMap;
		assertTrue(cache.deleteItem(RIVER));
		screen.pause().stop().destroy();
		screen = null;
		// The screen and all services are torn down while the delete may still run; the recorder
		// stays registered to catch DELETED.
		host.close();
		assertTrue(host.until(() -> last("DELETED") != null, 3000));
		assertFalse(new File(path).exists());
		assertTrue(map.contains(RIVER) && !map.isCached(RIVER));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
		cache.switchCache("other.dat", false);
		// Switching back before the download ends checks that the result goes to the file that was
		// current when it was requested.
		cache.download(WIND);
		cache.switchCache(SHARED, false);
		assertTrue(host.until(() -> last("DOWNLOADED") != null, 5000));
		String path = last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
		assertTrue(new File(path).exists());
		AudioCacheMap other = AudioCacheLoader.read(host.app, "other.dat");
		assertTrue(other.isCached(WIND));
		assertEquals(path, other.getPath(WIND));
		assertFalse(cache.isItemAvailable(WIND));
	}

	@Test
	public void saveCacheWritesMapOnlyIfChangedAndLoadCacheReadsItBack() throws Exception {
		cache.switchCache("t.dat", false);
		// The test waits for this ERROR, which follows the switch to t.dat, before filling the
		// map.
		assertTrue(host.until(() -> last("ERROR") != null, 3000));
		cache.setItemProgressStatus(RIVER, 30, CacheItemStatus.DOWNLOADED);
		cache.setItemPinned(RIVER, true);
		cache.cacheMap.setPath(RIVER, "/x/river.wav");
		cache.setItemStatus(WIND, CacheItemStatus.CANCELLED);
		// A forced save writes once; an only-if-changed save straight after writes nothing because
		// nothing has changed.
		start("SAVE_CACHE", false);
		assertTrue(host.until(() -> count("SAVED") == 1, 3000));
		start("SAVE_CACHE", true);
		host.until(() -> false, 300);
		assertEquals(1, count("SAVED"));
		// These edits come after the save, so the load must undo them.
		cache.setItemProgressStatus(RIVER, 0, CacheItemStatus.ERROR);
		cache.setItemPinned(WIND, true);
		start("LOAD_CACHE", false);
		assertTrue(host.until(() -> last("LOADED") != null, 3000));
		CacheItem river = cache.getItem(RIVER);
		assertEquals(CacheItemStatus.DOWNLOADED, river.status);
		assertEquals(30, river.progress);
		assertEquals("/x/river.wav", river.path);
		assertTrue(river.pinned);
		assertTrue(cache.isItemCached(WIND));
		assertEquals(CacheItemStatus.CANCELLED, cache.getItem(WIND).status);
		// After the load, an only-if-changed save writes again, giving a second SAVED.
		start("SAVE_CACHE", true);
		assertTrue(host.until(() -> count("SAVED") == 2, 3000));
	}

	@Test
	public void loadOfBrokenFileBroadcastsError() throws Exception {
		// A one-byte file that cannot be read as a cache.
		try (FileOutputStream out = host.app.openFileOutput("bad.dat", 0)) {
			out.write("{".getBytes());
		}
		Intent intent = new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class);
		host.app.startService(intent.putExtra(EXTRA + "FILENAME", "bad.dat"));
		assertTrue(host.until(() -> last("ERROR") != null, 3000));
		assertNull(AudioCacheService.getCache("bad.dat"));
	}

	@Test
	public void mapEvictsLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
		List<String> deleted = new ArrayList<>();
		// Capacity 2; the listener logs the key, the path and the flag given for each evicted
		// item.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, done) -> deleted.add(key + " " + path + " " + done));
		map.setPath(RIVER, file("river"));
		String rain = file("rain");
		map.setPath(RAIN, rain);
		// Reading RIVER makes RAIN the least recently used, so adding WIND evicts RAIN and deletes
		// its file.
		map.getItem(RIVER);
		map.setPath(WIND, file("wind"));
		assertEquals(List.of(RAIN + " " + rain + " true"), deleted);
		assertFalse(new File(rain).exists());
		assertTrue(map.contains(RIVER) && map.contains(WIND) && !map.contains(RAIN));
	}

	@Test
	public void mergeAddsMissingItemsAndPrefersDownloadedOnes() {
		AudioCacheMap mine = new AudioCacheMap(8, null), other = new AudioCacheMap(8, null);
		// RIVER has only an error status here but a downloaded file in other, so other's path
		// wins. RAIN is downloaded only here, so mine stays. WIND exists only in other and is
		// copied with its QUEUED status.
		mine.setStatus(RIVER, CacheItemStatus.ERROR);
		mine.setPath(RAIN, "/mine/rain");
		mine.setDownloaded(RAIN, true);
		other.setPath(RIVER, "/other/river");
		other.setDownloaded(RIVER, true);
		other.setPath(RAIN, "/other/rain");
		other.setStatus(WIND, CacheItemStatus.QUEUED);
		mine.merge(other);
		assertEquals("/other/river", mine.getPath(RIVER));
		assertTrue(mine.isCached(RIVER));
		assertEquals("/mine/rain", mine.getPath(RAIN));
		assertEquals(CacheItemStatus.QUEUED, mine.getStatus(WIND));
	}

	/**
	 * Waits up to 8 s until the playlist has at least four items with LIVE at index 3 and the
	 * service uses SHARED.
	 */
	private void open() throws Exception {
		screen = Robolectric.buildActivity(Audioplayer_1580672961_a863490f98.class).setup();
		RecyclerView list = screen.get().findViewById(R.id.recycler);
		assertTrue(host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 3
				&& LIVE.equals(((PlaylistAdapter) list.getAdapter()).getItem(3).uri) && SHARED.equals(cache.currentFileName), 8000));
	}

	private String downloadRiver() throws Exception {
		// Waits for both DOWNLOADED and SAVED, so callers see the item recorded on disk.
		context(12, 2);
		assertTrue(host.until(() -> last("DOWNLOADED") != null && last("SAVED") != null, 5000));
		return cache.getItemPath(RIVER);
	}

	private void context(int group, int position) {
		// The position becomes the item id, which the screen's handler reads along with the group
		// id.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.get().onContextItemSelected(item);
	}

	private void download(String uri) {
		// Like every start, this is delivered on the next host.until.
		host.app.startService(new Intent(ACTION + "DOWNLOAD", null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", uri));
	}

	private void start(String action, boolean onlyIfChanged) {
		host.app.startService(new Intent(ACTION + action, null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "ONLY_IF_CHANGED", onlyIfChanged));
	}

	private void network(int type, boolean connected) {
		// Sets the active network's type and connected state; the info is marked available either
		// way.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
						type, 0, true, connected));
	}

	/** A file in the cache folder (created with a few bytes); its path. */
	private String file(String name) throws Exception {
		File file = new File(cache.getCacheDirectory(), name + ".wav");
		file.getParentFile().mkdirs();
		// An existing file is left as it is, so repeated calls return the same path.
		if (!file.exists())
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(new byte[16]);
			}
		return file.getPath();
	}

	/** Writes a cache file holding one downloaded item. */
	private void save(String fileName, String key, String path) throws Exception {
		AudioCacheMap map = new AudioCacheMap(8, null);
		map.setPath(key, path);
		map.setDownloaded(key, true);
		AudioCacheSaver.write(host.app, fileName, map);
	}

	private Intent last(String action) {
		// Scans newest first; matching "." plus the name keeps a longer action name that ends in
		// the same word from matching.
		for (int i = seen.size() - 1; i >= 0; i--)
			if (seen.get(i).getAction().endsWith("." + action))
				return seen.get(i);
		return null;
	}

	private long count(String action) {
		// Uses the same suffix rule as last, over every broadcast seen.
		return seen.stream().filter(intent -> intent.getAction().endsWith("." + action)).count();
	}
}
