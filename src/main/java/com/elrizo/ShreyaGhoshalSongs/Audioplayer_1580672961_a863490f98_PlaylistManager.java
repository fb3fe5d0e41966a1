/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. Each step writes a LoadStatus to a field and to private shared
 * preferences, so the static helpers such as isLoadingOrExpanding can read progress from other
 * components. A load reads a named file through Playlist.PlaylistStore, accepts it only if it is
 * young enough, and publishes it as the static shared playlist. An expand builds a new playlist
 * from the shared one plus four string-array resources and may then save it; a save writes the
 * shared playlist to a file. Cancel requests are handled in onStartCommand on the main thread,
 * which sets flags that the worker checks once its current step returns.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1580672961_a863490f98_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast string starts with this prefix, which getActionPrefix returns to
	 * other classes.
	 */
	private static final String ACTION_BASE = "com.elrizo.ShreyaGhoshalSongs.Audioplayer_1580672961_a863490f98.PlaylistManager.";

	/** Actions. */
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

	/** Broadcasts. */
	private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	/**
	 * These go out through LocalBroadcastManager, so only receivers registered in this process get
	 * them.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";

	/** Shared preferences name. */
	private static final String PREFS_NAME = "com.elrizo.ShreyaGhoshalSongs.Audioplayer_1580672961_a863490f98.PlaylistManager";

	/** Extras. */
	private static final String EXTRA_BASE = "com.elrizo.ShreyaGhoshalSongs.PlaylistManager.extra.";
	/**
	 * These keys are read from request intents and written into broadcasts; expand requests need
	 * the four resource ids, and may also set the save flag.
	 */
	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives this service instance, which the IntentService stops once its queue
	 * is empty; load and expand replace it, and expand and save read it.
	 */
	private static Playlist sharedPlaylist = null;

	/**
	 * Set by onStartCommand on the main thread and read by the worker, hence volatile; nothing
	 * clears it, so every later load or expand on this instance reports cancellation.
	 */
	private volatile boolean cancelled;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * The store and expander in use are kept here so onStartCommand and onDestroy can cancel them
	 * from another thread.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

    public Audioplayer_1580672961_a863490f98_PlaylistManager() {
		super("Audioplayer_1580672961_a863490f98_PlaylistManager");
	}

	/**
	 * Creates an Intent that will load the specified playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580672961_a863490f98_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero makes loadPlaylist accept the stored file at any age; without this
		// extra, onHandleIntent falls back to 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Deserializes the persisted playlist file with the specified filename.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Replaced before load so that a cancel arriving during the read marks this store.
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled or failed store leaves playlist null. A cancelled one writes no
				// status, as the caller reports the cancellation; a failed one records ERROR_LOADING.
				if (!playlistStore.isCancelled() && playlistStore.state != Playlist.PlaylistStore.StoreState.FAILED) {
					long ageMillis = now - playlistStore.timestamp;
					// With maxAgeMillis of 3,600,000 and a store stamped 90 minutes before now,
					// ageMillis is 5,400,000, so the result is STALE; a timestamp in the future
					// gives a negative age, which is also STALE unless maxAgeMillis is zero or
					// less.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = new Playlist(playlistStore, this);
						setStatus(LoadStatus.FRESH);
						// AudioService learns of the playlist before onHandleIntent makes it the
						// shared playlist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(LoadStatus.STALE);
					}
				} else if (!playlistStore.isCancelled()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e1) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns the status last committed by any instance of this service, or UNKNOWN if none was
	 * ever written; a stored name that is not a LoadStatus makes valueOf throw
	 * IllegalArgumentException.
	 */
	static LoadStatus getStatus(ContextWrapper wrapper) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	static void setSharedPlaylist(Playlist playlist) {
		Audioplayer_1580672961_a863490f98_PlaylistManager.sharedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or a null or empty filename fails at once with ERROR_SAVING and an
		// error broadcast, without creating a store.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(LoadStatus.SAVING);

		playlistStore = new Playlist.PlaylistStore(playlist);
		if (playlistStore != null) {
			try {
				// SAVED and its broadcast follow only a save that returns; an IOException leaves
				// ERROR_SAVING instead.
				playlistStore.save(this, filename);
				setStatus(LoadStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(LoadStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field feeds the status extra of broadcasts. The preference uses commit, which writes
	 * synchronously, so the static checks see the new value as soon as this returns.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;

		// The key "STATUS" is the one getStatus reads.
		putStatusPref("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatusPref(String key, LoadStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries the status from the last setStatus call, so each caller sets the
		// failure status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist() {
		return Audioplayer_1580672961_a863490f98_PlaylistManager.sharedPlaylist;
	}

	/**
	 * These checks read the persisted status, so they work from components holding no reference to
	 * this service.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		LoadStatus status = getStatus(wrapper);
		return status == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		LoadStatus status = getStatus(wrapper);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts here because an expand can end in a save when SAVE_AFTER_EXPANDING is
	 * set.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		LoadStatus status = getStatus(wrapper);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any onHandleIntent call, and every broadcast in this class goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store used by a save is left alone; otherwise a store still pending or running is
		// marked CANCELLED, and an active expander is cancelled in every case.
		if (status != LoadStatus.SAVING) {
			if (playlistStore != null &&
					(playlistStore.state == Playlist.PlaylistStore.StoreState.PENDING || playlistStore.state == Playlist.PlaylistStore.StoreState.RUNNING)) {
				playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (playlistExpander != null	&&
				(playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(Intent)}. This may be null if the
	 *            service is being restarted after its process has gone away; see
	 *            {@link android.app.Service#onStartCommand}
	 *            for details.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent is null when the system restarts the service, and then nothing is done.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is committed first, so isLoadingOrExpanding returns true for the whole
				// load.
				setStatus(LoadStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L); // default is 24 hours
				// A missing or empty filename fails without touching the store.
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of three flags counts: the service flag, a cancelled store, or a
					// cancelled expander left by an earlier expand on this instance.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						this.setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// that call getSharedPlaylist get the new one.
							sharedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);

				// An expand needs a playlist that is already loaded or expanded; without one, the
				// result is ERROR_EXPANDING with no playlist id.
				Playlist srcPlaylist = getSharedPlaylist();
				if (srcPlaylist != null) {
					String srcPlaylistId = srcPlaylist.id;
					Playlist playlist = null;

					// All four ids must be set: a missing one stays 0, which matches no resource,
					// so getStringArray throws Resources.NotFoundException.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty; a null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)	&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						this.setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
					} else if (srcPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so that a cancel from onStartCommand or
							// onDestroy can reach it while addTracks runs.
							playlistExpander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.items);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);

								Playlist.PlaylistExpander expander = playlistExpander;
								// The expander is given the source's id and items, and here also
								// its name, summary, image and type, before the four arrays are
								// added as tracks.
								expander.name = srcPlaylist.name;
								expander.summary = srcPlaylist.summary;
								expander.image = srcPlaylist.image;
								expander.type = srcPlaylist.type;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (status == LoadStatus.CANCELLED_EXPANDING) {
						// Cancelled before it began, and reported above.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						this.setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylistId);
					} else if (playlist != null) {
						setStatus(LoadStatus.EXPANDED);
						// AudioService is told first; then the shared playlist is replaced and
						// EXPANDED is broadcast.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and ends at SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, srcPlaylistId);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is committed before the shared playlist is read; savePlaylist sets SAVING
				// again, or ERROR_SAVING if the playlist or filename is missing.
				setStatus(LoadStatus.SAVING);

				Playlist srcPlaylist = getSharedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(srcPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread before the intent is queued, so it can stop work the
				// worker is already doing.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf with no id stops the service even when requests are still queued, which
				// leads to onDestroy; the cancel intent still goes to super, and onHandleIntent
				// does nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
