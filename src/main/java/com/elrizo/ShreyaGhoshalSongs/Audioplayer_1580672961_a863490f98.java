/*
 * Runs the audio playlist screen. It builds or requests a playlist, shows it in a RecyclerView,
 * and drives playback by binding to AudioService and sending it play, pause, stop, next and
 * previous intents. In onCreate the playlist either comes straight from string-array resources or,
 * when expandable, from the playlist manager service, whose LOADED, NOT_LOADED and EXPANDED
 * broadcasts hand it back through a shared static slot. onStart binds the playback and cache
 * services and registers local broadcast receivers, and onStop saves, cancels the cache sync,
 * unbinds and unregisters, so the two must stay paired. Service broadcasts keep the seek bar, time
 * labels, title and buttons in step, while shuffle and repeat modes live in shared preferences and
 * are pushed to both the screen's and the service's playlist.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Handles its own control clicks and the PlaylistAdapter row-click and context-menu callbacks,
 * which is why refreshPlaylistView passes this activity to the adapter.
 */
public class Audioplayer_1580672961_a863490f98 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission,
	 * and onActivityResult matches on it. It is kept apart from the runtime permission request
	 * codes 1 to 3 used by checkPermissionThenSet.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	private int toolbarColor;
	/**
	 * Last text passed to setTitleText, kept even when the title view is missing. updateSeekBar
	 * and the service receiver compare it with the no_track string to decide whether to replace or
	 * clear the title, and it survives recreation through the saved instance state.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private AudioCacheService cacheService;
	/**
	 * Set by the cache service connection callback and cleared in onStop or on disconnect.
	 * startCacheSync does nothing while it is false, so a sync is only started with a bound cache
	 * service.
	 */
	private boolean cacheBound;
	private AudioCacheServiceReceiver cacheServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The running cache sync, or null. startCacheSync creates one only when this is null, and
	 * onStop and the cache-loaded receiver cancel it and set it back to null so that a later call
	 * can start a fresh one.
	 */
	private CacheSyncTask cacheSyncTask;

	private View trackInfoView;
	/**
	 * Text for the track info dialog (id 2). showTrackInfo or the tag listener fills these fields,
	 * onPrepareDialog copies them into the dialog, and onSaveInstanceState and onCreate carry them
	 * across recreation. trackInfoScrollY keeps the dialog's scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info is being looked up while progress dialog 3 is up. onPrepareDialog(3) reads
	 * it to choose the lookup. It is cleared when results arrive, on cancel and in onDestroy, and
	 * it is saved as a parcelable so a recreated screen knows a lookup was under way.
	 */
	AudioItem pendingTrack = null;
	/**
	 * The lookup task for the track info dialog. Cancelling the progress dialog or destroying the
	 * activity cancels it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * URI that isNewHtml compares against: a live stream whose URI equals it gets empty Shoutcast
	 * info and no lookup. It is declared volatile so a write made on another thread is seen by the
	 * main thread, and it is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * When true, the playlist is loaded, expanded and saved through the playlist manager service.
	 * When false, onCreate builds it directly from the track resource arrays. onRestart and the
	 * save in onStop act only when it is true.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played as soon as both the playlist and the playback service are
	 * available, in onServiceConnected or refreshPlaylistView, and both clear it afterwards.
	 * onCreate starts it as false.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	/**
	 * Position of this class's name in R.array.activity_000_classes, looked up once in onCreate;
	 * it stays -1 if the name is not found. Share texts pass it to ActivityTitles.get as the
	 * fallback when no track text is available.
	 */
	int activityIndex = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Remembers that refresh progress was requested before the options menu existed, so
	 * onCreateOptionsMenu can expand the refresh action then. It is saved across recreation
	 * together with needRefreshAction, which decides whether the refresh item is kept in the menu
	 * at all.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog should show content, and the dialog's OK and cancel
	 * handlers clear it. In onCreate, a true value also shortens the playlist load's maximum age
	 * to 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Permission flow in progress: the request type (1 ringtone, 2 notification sound, 3 alarm)
	 * and the playlist index of the track. A value of -1 in both means nothing is pending. The
	 * dialogs' cancel paths, a refused write-settings grant and onRequestPermissionsResult reset
	 * them.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private StreamType streamType = StreamType.STREAM;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheStatusListener pendingLoader;
	/**
	 * One Toast is created lazily and reused, so each new message replaces the text of the same
	 * toast instead of creating another.
	 */
	private Toast toast = null;

	private Playlist playlist;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private TextView totalTimeView;
	/**
	 * activeColor tints the play, pause, previous and next buttons, the title and the time labels,
	 * and the shuffle and repeat indicators while their mode is on. accentColor tints those
	 * indicators while their mode is off. Both keep these initial values until applyThemeColors
	 * runs, first from onCreate and again from onToolbarSwatchReady.
	 */
	private int activeColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * serviceBound follows the connection callbacks. serviceBinding is set when bindService is
	 * called and cleared only in onStop, so onStart does not bind a second time and onStop still
	 * unbinds a bind whose connection has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Each flag gates both the matching context menu entry and its handler in
	 * onContextItemSelected, and all of them start enabled. shareActionEnabled decides whether the
	 * toolbar share item is kept.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean shareActionEnabled = true;

	/**
	 * Blink phase of the elapsed-time label: the blink task shows the label when this is true,
	 * hides it otherwise, and then flips it.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created when the activity is constructed, so posted runnables run on that thread's looper,
	 * which is the main thread for an activity. showTrackInfo and the track info code post UI work
	 * here from task callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation, read in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is handled
	 * once, by onServiceConnected or refreshPlaylistView, whichever first has both the playlist
	 * and the service, and then reset to -1.
	 */
	private int pendingAutoPlayTrack = -1;

	private ServiceConnection serviceConnection;

	private ServiceConnection cacheServiceConnection;

	private BlinkTimer blinkTimer;

	private Runnable progressRunnable;

	private static boolean enabled = true;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * The service connections, the blink task and the progress task are built here as inner
	 * objects. Each of them captures this activity and reads its fields whenever the framework or
	 * a handler calls it.
	 */
	public Audioplayer_1580672961_a863490f98() {
		super();
		this.serviceConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder carries a reference to the service object itself. Later uses check
				// audioService for null before calling it, and updateSeekBar does the same check
				// internally.
				audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
				serviceBound = true;
				// Refreshes at once. While none of this screen's playlists is in the service,
				// updateSeekBar disables the bar and shows no_track.
				updateSeekBar();
				// A paused service on this screen's playlist makes the elapsed time blink, as a
				// Paused broadcast would.
				if (audioService != null && isCurrentPlaylistActive()
						&& audioService.getState() == AudioService.State.Paused) {
					startBlinking();
				}
				// Reconciles the two playlists. If the service holds a non-empty playlist that
				// isSameAs this one, the screen adopts the service's object so both share the
				// current index and player state, and the adapter is switched to it. If the
				// service has no playlist or an empty one, it gets this screen's playlist. A
				// different non-empty playlist in the service is left alone, so playback of
				// another list is not touched.
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
					}
					// An explicit track from the launch intent takes precedence over plain
					// auto-play of track 0. Both happen here only when the playlist is already
					// present; otherwise refreshPlaylistView handles them once it arrives.
					if (pendingAutoPlayTrack >= 0) {
						playTrackAt(pendingAutoPlayTrack);
						pendingAutoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
				// The indicators follow the modes stored in preferences.
				updateModeIndicators();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				serviceBound = false;
			}
		};
		this.cacheServiceConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				// The cache service keeps one cache map under a current file name, and below it is
				// pointed at audio_cache.dat. With no map loaded, it just switches. With a map
				// under another name, that map is first registered and saved under its old name
				// and then the switch happens. With a map but no name yet, it switches with true
				// as the second argument.
				cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
				cacheBound = true;
				AudioCacheService service = cacheService;
				String cacheFileName = "audio_cache.dat";
				if (cacheFileName.length() > 0) {
					if (service.cacheMap != null) {
						if (!cacheFileName.equals(service.currentFileName)) {
							if (service.currentFileName == null || service.currentFileName.length() <= 0) {
								service.switchCache(cacheFileName, true);
							} else {
								AudioCacheService.registerCache(service.currentFileName, service.cacheMap);
								service.saveCache(service.currentFileName);
								service.switchCache(cacheFileName, false);
							}
						}
					} else {
						service.switchCache(cacheFileName, false);
					}
				}
				// Merge this player's own cache file into the shared cache unless it was already found missing
				AudioCacheService mergeService = cacheService;
				String mergeFileName = "Audioplayer_1580672961_a863490f98_cache.dat";
				boolean notFound = false;
				if (mergeFileName.length() > 0) {
					// The merge is skipped once the preferences hold notfound_ plus the file name
					// as true, and also when that file is already the current cache file.
					// Otherwise AudioCacheLoader gets the file name with MERGE_AND_DELETE set.
					SharedPreferences preferences = mergeService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
					if (preferences != null) {
						notFound = preferences.getBoolean("notfound_" + mergeFileName, false);
					}
					if (!notFound && !mergeFileName.equals(mergeService.currentFileName)) {
						Intent intent = new Intent(mergeService, AudioCacheLoader.class);
						intent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.FILENAME", mergeFileName);
						intent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.MERGE_AND_DELETE", true);
						mergeService.startService(intent);
					}
				}
				// cacheBound is true from here on, so a sync starts if the playlist is already
				// present; otherwise refreshPlaylistView starts it later.
				startCacheSync();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				pendingLoader = null;
			}
		};
		// Each tick flips the elapsed-time label between VISIBLE and INVISIBLE. INVISIBLE
		// keeps its layout space, so the controls row does not shift while blinking. startBlinking
		// and stopBlinking start and end the timer.
		this.blinkTimer = new BlinkTimer(new Runnable() {

			@Override
			public final void run() {
				if (currentTimeView != null) {
					if (timeBlinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}

					timeBlinkVisible = !timeBlinkVisible;
				}
			}
		});
		// Keeps the seek bar and the elapsed time in step once a second. It re-posts itself only
		// while the service reports playing, so pausing or stopping ends the loop on its own, and
		// updateSeekBar starts it again.
		this.progressRunnable = new Runnable() {

			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getCurrentPosition();
						// The service reports -1 when it has no position, and the label then shows
						// 0:00.
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormat.format(position));
						} else {
							seekBar.setProgress(position);
							setCurrentTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressRunnable, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds the share text for one track. The title gets artist, album and year in brackets,
	 * comma-separated and skipping empty parts, then a space and the URI if the item has a
	 * shareable one. For example, title Song, artist A, no album, year 2001 and shareable URI U
	 * give "Song (A, 2001) U". With no title the URI alone is used, and a null item gives empty
	 * text. The result is always wrapped in the listening_to string.
	 */
	private String getListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", ";
							title += album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasAlbum) {
							title += album;
							if (hasYear) {
								title += ", " + year;
							}
						} else if (hasYear) {
							title += year;
						}
					}

					title += ")";
				}

				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.uri;
				}

				text = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, text);
	}

	/**
	 * Storage step of setting a ringtone, notification or alarm sound, ensuring
	 * WRITE_EXTERNAL_STORAGE is granted. The request is stored as pending first, because a grant
	 * arrives later in onRequestPermissionsResult, which reads the stored track. requestType also
	 * serves as the permission request code, so only 1 to 3 are acted on there.
	 */
	private void checkPermissionThenSet(int requestType, int trackIndex) {
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		this.pendingPermissionRequest = requestType;
		this.pendingPermissionTrack = trackIndex;
		// When a rationale should be shown, a confirm dialog comes first and its OK button makes
		// the request; otherwise the system request is made directly.
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(
										Audioplayer_1580672961_a863490f98.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionRequest);
								break;
							}
							default: {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), clickListener,
						cancelListener);
				return;
			}

			ActivityCompat.requestPermissions(this, new String[] { permission }, requestType);
		} else {
			// Already granted: each request type maps to a ringtone type that getSetTypeName
			// knows, so 1 (ringtone) gives 1, 2 (notification) gives 2 and 3 (alarm) gives 4. For
			// example, the alarm menu entry passes 3 here and setTrackAsRingtone receives type 4.
			switch (requestType) {
				case 1: {
					this.setTrackAsRingtone(trackIndex, 1);
					break;
				}
				case 2: {
					this.setTrackAsRingtone(trackIndex, 2);
					break;
				}
				case 3: {
					this.setTrackAsRingtone(trackIndex, 4);
					break;
				}
			}

			this.pendingPermissionRequest = -1;
			this.pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file. The outcome arrives as a
	 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast handled by PlaylistManagerReceiver.
	 * Callers pass a day (DateUtils.DAY_IN_MILLIS) or 0 as the maximum age.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.elrizo.ShreyaGhoshalSongs.Audioplayer_1580672961_a863490f98.PlaylistManager.action.LOAD",
				null, this, Audioplayer_1580672961_a863490f98_PlaylistManager.class);
		// savePlaylist, expandPlaylist and the auto-play load intent all name this same playlist
		// file.
		intent.putExtra(
				"com.elrizo.ShreyaGhoshalSongs.PlaylistManager.extra.FILENAME",
				"Audioplayer_1580672961_a863490f98_playlist.json");
		intent.putExtra(
				"com.elrizo.ShreyaGhoshalSongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Fills the track info fields and swaps the progress dialog for the info dialog. The task and
	 * the pending track are cleared at once. The dialog work is posted to handler so it runs on
	 * the main thread whichever thread calls this. With null or ShoutcastInfo.empty() as info,
	 * only the title and description are shown.
	 */
	private void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
		this.trackInfoTask = null;
		this.pendingTrack = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {

				@Override
				public final void run() {
					String shoutcastText;
					removeDialog(3);
					// empty() is compared by reference, so besides null only that exact object
					// skips the Shoutcast section.
					if ((info != null) && (info != ShoutcastInfo.empty())) {
						String separator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// With a song title, the dialog title becomes the track title, two
							// platform line separators and then the song title, for example Radio,
							// a blank line, and Song.
							trackInfoTitle = track.title + separator + separator + info.getSongTitle();
						} else {
							trackInfoTitle = track.title;
						}

						// Five lines: online or offline status, current and unique listeners, peak
						// listeners, maximum listeners and bitrate.
						shoutcastText = (getString(info.online != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline))
								+ separator
								+ getString(
										R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)
								+ separator
								+ getString(
										R.string.metadata_peak_listeners,
										info.peakListeners)
								+ separator
								+ getString(
										R.string.metadata_max_listeners,
										info.maxListeners)
								+ separator
								+ getString(
										R.string.metadata_bitrate,
										info.bitrate);
					} else {
						trackInfoTitle = track.title;
						shoutcastText = "";
					}

					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for this kind of info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and any other mode show the shuffle icon in accentColor. SHUFFLE keeps the
	 * current drawable and tints it with activeColor. A missing indicator view makes this a no-op.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		int color;
		ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL: {
					button.setImageDrawable(this.getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					color = this.accentColor;
					break;
				}
				case SHUFFLE: {
					color = this.activeColor;
					break;
				}
				default: {
					button.setImageDrawable(this.getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the screen's playlist and to the service's, which may be the same
	 * object or a separate one. It then updates the indicator, stores the mode under
	 * PLAYLIST_MODE, and shows message only when it is non-empty; the menu callers pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean copied = false;
				// When turning shuffle on, the service playlist copies the screen's freshly
				// shuffled order if the item counts match or the service list is empty, so both
				// walk the tracks in the same order. For example, 10 items on both sides copies
				// the order, while 10 against 8 makes the service shuffle on its own.
				if (this.playlist != null && this.playlist.shuffleOrder != null
						&& (servicePlaylist.items == null || servicePlaylist.items.size() == 0
								|| this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
					servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
					copied = true;
				}

				if (!copied) {
					servicePlaylist.shuffle();
				}
			}
		}

		this.updateShuffleIndicator(mode);
		SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null) {
			if (message.length() > 0) {
				this.showToast(message);
			}
		}
	}

	/**
	 * OFF shows the plain repeat icon in accentColor, ONE_TRACK the repeat-one icon in
	 * activeColor, and ALL_TRACKS the plain icon in activeColor. An unknown mode falls back to the
	 * plain icon in accentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		int color;
		ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF: {
					view.setImageDrawable(this.getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					color = this.accentColor;
					break;
				}
				case ONE_TRACK: {
					view.setImageDrawable(this.getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					color = this.activeColor;
					break;
				}
				case ALL_TRACKS: {
					view.setImageDrawable(this.getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					color = this.activeColor;
					break;
				}
				default: {
					view.setImageDrawable(this.getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets repeat on the service first and then on the screen's playlist, updates the indicator,
	 * stores REPEAT_MODE and shows a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		this.updateRepeatIndicator(mode);
		SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null) {
			if (message.length() > 0) {
				this.showToast(message);
			}
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 * Cancelling the dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Pause is shown only while playing and while this activity's playlist is the one in the
	 * service; otherwise play is shown. The other button is GONE, so only one of the two takes
	 * space.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && this.isCurrentPlaylistActive();

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false for a null URI or one equal to lastBadHtml. In that case onPrepareDialog shows
	 * empty Shoutcast info instead of starting a lookup.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * Write-settings step, reached only on API 23 and later because canWriteSettings is true below
	 * that. It explains in a dialog, and OK opens the system write-settings screen for this
	 * package. onActivityResult continues from there with the stored request and track.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		this.pendingPermissionRequest = requestType;
		this.pendingPermissionTrack = trackIndex;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri
								.parse("package:com.elrizo.ShreyaGhoshalSongs"));
						startActivityForResult(
								intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					}
					default: {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		};
		this.showConfirmDialog(this
				.getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * The view is looked up once and cached. Unlike titleView and seekBar, onStop does not clear
	 * this one.
	 */
	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * A color of -1 means take the primary text color of the toolbar theme; any other value is
	 * used as is. If that theme attribute does not resolve, activeColor keeps its previous value
	 * and accentColor equals it. Otherwise accentColor becomes the theme's secondary text color
	 * derived from activeColor. The controls row is tinted right away.
	 */
	private void applyThemeColors(int color) {
		int themeAttr = R.attr.toolbar_theme;
		if (color == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, themeAttr);
			if (themeResId != 0) {
				this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
			}
		} else {
			this.activeColor = color;
		}

		this.accentColor = this.activeColor;
		int themeResId = ThemeUtils.getThemeResId(this, themeAttr);
		if (themeResId != 0) {
			this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId),
					this.activeColor);
		}

		ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}

		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}

		imageView = (ImageView) this.findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) this.findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
	}

	/**
	 * Checks run in order, and each failure shows a toast and stops: external storage mounted,
	 * playlist present, valid index, not a live stream, and a phone when the type is ringtone. The
	 * work itself goes to SetRingtoneService, which gets the track, the playlist folder and the
	 * type, and whose RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
	 */
	private void setTrackAsRingtone(int trackIndex, int ringtoneType) {
		if (!Audioplayer_1580672961_a863490f98.isExternalStorageMounted()) {
			Toast
					.makeText(
							this,
							this.getString(
									R.string.unable_to_set_no_external_storage,
									this.getSetTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (this.playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// isValidIndex guards getItem, so an out-of-range index, such as -1, gives the
		// could-not-get-item toast.
		AudioItem track = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex)
				: null;
		if (track == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (track.trackType.isLiveStream()) {
			Toast
					.makeText(
							this,
							this.getString(
									R.string.unable_to_set_live_stream,
									this.getSetTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
			return;
		}

		if ((!this.hasTelephony()) && (ringtoneType == 1)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
					.show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra(
				"com.elrizo.ShreyaGhoshalSongs.SetRingtoneService.AUDIO_ITEM",
				track);
		intent.putExtra(
				"com.elrizo.ShreyaGhoshalSongs.SetRingtoneService.AUDIO_FOLDER",
				this.playlist.folder);
		intent.putExtra(
				"com.elrizo.ShreyaGhoshalSongs.SetRingtoneService.RINGTONE_TYPE",
				ringtoneType);
		this.startService(intent);
	}

	/**
	 * Looked up once and cached, like the total time view. stopBlinking also relies on this cached
	 * view.
	 */
	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this
					.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Plays one track of this screen's playlist: marks it current, hands the whole playlist to the
	 * service and starts the play action with the index. The track is read from the adapter, so
	 * nothing plays before the adapter exists or for an index it cannot resolve. titleView is
	 * dropped so the next title update looks it up again.
	 */
	private void playTrackAt(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
		if (track != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.resumePosition = 0;
			this.audioService.setAutoResume(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
					this.audioService.getClass());
			intent.putExtra(
					"com.elrizo.ShreyaGhoshalSongs.extra.TRACK_INDEX",
					trackIndex);
			this.startService(intent);
			this.titleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				// The seek bar is refreshed in onServiceConnected once the bind completes.
				this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.updateSeekBar();
		}
	}

	/**
	 * Maps ringtone types 1, 2 and 4 to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSetTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case 1: {
				resId = R.string.ringtone;
				break;
			}
			case 2: {
				resId = R.string.notification_sound;
				break;
			}
			case 4: {
				resId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException(
						"Invalid type: " + ringtoneType);
			}
		}

		return this.getString(resId);
	}

	/**
	 * statusText is recorded even when the title view cannot be found, so the text still survives
	 * recreation.
	 */
	private void setTitleText(String text) {
		this.statusText = text;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.titleView != null) {
			this.titleView.setText(text);
		}
	}

	/**
	 * Rebuilds the playlist from the track resource arrays through the playlist manager. An empty
	 * expander with the fixed id and the current modes is stored as the manager's shared playlist
	 * before the EXPAND intent is sent. The intent names the four string arrays and the file and
	 * asks for a save afterwards. Refresh progress shows until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.elrizo.ShreyaGhoshalSongs.Audioplayer_1580672961_a863490f98.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Audioplayer_1580672961_a863490f98_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audioplayer_1580672961_a863490f98/playlist_0";
		expander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audioplayer_1580672961_a863490f98_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra(
				"com.elrizo.ShreyaGhoshalSongs.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1580672961_a863490f98_track_files);
		intent.putExtra(
				"com.elrizo.ShreyaGhoshalSongs.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1580672961_a863490f98_track_titles);
		intent.putExtra(
				"com.elrizo.ShreyaGhoshalSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1580672961_a863490f98_track_descriptions);
		intent.putExtra(
				"com.elrizo.ShreyaGhoshalSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1580672961_a863490f98_track_types);
		intent.putExtra(
				"com.elrizo.ShreyaGhoshalSongs.PlaylistManager.extra.FILENAME",
				"Audioplayer_1580672961_a863490f98_playlist.json");
		intent.putExtra(
				"com.elrizo.ShreyaGhoshalSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		this.startService(intent);
		this.showRefreshAction();
	}

	/**
	 * Puts the current playlist into the list: the first call creates the adapter, and later calls
	 * swap its playlist. It then restores the scroll position, starts the cache sync and handles
	 * auto-play.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		this.restoreListPosition();
		this.startCacheSync();
		if (this.playlist != null && this.audioService != null) {
			// Auto-play starts only when the service is stopped, or paused on another playlist; a
			// service playing anything, or paused on this same playlist, is left alone. For
			// example, AutoPlayTrack 3 while the service plays another list plays nothing, and the
			// request is still dropped.
			if (this.pendingAutoPlayTrack >= 0) {
				boolean isActive = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || ((this.audioService.isPaused()) && !isActive)) {
					this.playTrackAt(this.pendingAutoPlayTrack);
				}

				this.pendingAutoPlayTrack = -1;
			} else {
				if (!this.autoPlayPending) {
					return;
				}

				boolean isActive = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || ((this.audioService.isPaused()) && !isActive)) {
					this.playTrackAt(0);
				}
			}

			this.autoPlayPending = false;
		}
	}

	/**
	 * Starts one CacheSyncTask per start of the screen, once the cache service is bound and the
	 * playlist is there, and again once the current cache file is loaded; onStop cancels it.
	 */
	private void startCacheSync() {
		if (this.cacheBound && this.playlist != null && this.cacheSyncTask == null) {
			this.cacheSyncTask = new CacheSyncTask();
			this.cacheSyncTask.activity = this;
			this.cacheSyncTask.execute();
		}
	}

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE in a file with a fixed name, separate from the
	 * activity's own getPreferences file used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences(
				"com.elrizo.ShreyaGhoshalSongs.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode returns null only when no preferences object is available, because a missing
	 * key yields OFF. The playlist and service fallbacks below therefore apply only in that case.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = this.loadRepeatMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * As with repeat, a missing key yields SEQUENTIAL, so the fallbacks apply only without a
	 * preferences object.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = this.loadShuffleMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
			// setRepeatMode stores name(), which matches.
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return mode;
	}

	/**
	 * getPreferences is the activity's private file. listIndex defaults to 0, the top of the list.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Records the first fully visible row, plus the playlist's player state and current index, in
	 * the activity's own preferences. onPause and the refresh menu item call it.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int position = this.layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// No row is fully visible, for example in an empty list: stored as 0.
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Looks the seek bar up again if onStop dropped it, then zeroes the bar and the elapsed label.
	 */
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	/**
	 * False whenever the service is not bound yet or there is no playlist. It decides whether
	 * service-level controls and service broadcasts apply to this screen.
	 */
	private boolean isCurrentPlaylistActive() {
		return this.audioService != null && this.playlist != null
				&& this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no write-settings grant to check, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager counts as having telephony, while PHONE_TYPE_NONE does not. The
	 * ringtone menu entry and ringtone setting depend on this.
	 */
	private boolean hasTelephony() {
		boolean hasPhone = false;
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			hasPhone = true;
		} else {
			if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = true;
			}
		}

		return hasPhone;
	}

	/**
	 * The first tick is posted after one interval, and the running flag keeps a second call from
	 * posting it again.
	 */
	private void startBlinking() {
		if (this.blinkTimer != null) {
			BlinkTimer timer = this.blinkTimer;
			if (!timer.running) {
				timer.handler.postDelayed(timer.task, timer.interval);
				timer.running = true;
			}
		}
	}

	/**
	 * Only MEDIA_MOUNTED counts here. A read-only card does not, unlike the readable check in
	 * CacheSyncTask.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh action view at once if the menu item exists; otherwise the request is
	 * kept in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean startLater = true;
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			startLater = false;
		}

		this.startProgressWhenReady = startLater;
	}

	/**
	 * Collapses the action view and drops any remembered request, so a later onCreateOptionsMenu
	 * does not show the progress again.
	 */
	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.startProgressWhenReady = false;
	}

	/**
	 * Recomputes the whole controls row. The seek bar is looked up again on every call because
	 * onStop drops it. The bar is enabled only when this screen's playlist is the service's;
	 * otherwise everything resets to the no-track state.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) this
				.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			int position;
			if ((this.audioService != null) && (this.isCurrentPlaylistActive())) {
				this.seekBar.setEnabled(true);
				// With a track loaded, the bar's range becomes the duration, both time labels are
				// set, and the one-second progress loop starts if playing. Without one, only the
				// progress is reset.
				if (this.audioService.isTrackLoaded()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The service's now-playing text replaces the title when no title view is
					// cached yet or when the title still shows no_track; otherwise the existing
					// title is kept.
					if ((this.titleView != null) && (this.statusText != null)) {
						if (this.statusText.equals(this
								.getString(R.string.no_track))) {
							this.setTitleText(this.audioService.getNowPlayingText());
						}
					} else {
						this.setTitleText(this.audioService.getNowPlayingText());
					}

					position = this.audioService.getCurrentPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormat.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}

					position = this.audioService.getDuration();
					if (position != -1) {
						this.setTotalTimeText(TimeFormat.format(position));
					} else {
						this.setTotalTimeText("0:00");
					}

					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// The listener is attached again on each call. It reacts only to user drags, so
				// the setProgress calls made in code do not seek. A drag seeks only while this
				// playlist is active, yet it still moves the elapsed label.
				this.seekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

							@Override
							public final void onProgressChanged(
									SeekBar bar, int progress,
									boolean fromUser) {
								if (fromUser) {
									if (audioService != null) {
										if (isCurrentPlaylistActive()) {
											audioService.seekTo(progress);
										}

										setCurrentTimeText(TimeFormat.format(progress));
									}
								}
							}

							@Override
							public final void onStartTrackingTouch(
									SeekBar bar) {
							}

							@Override
							public final void onStopTrackingTouch(SeekBar bar) {
							}
						});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTitleText(this.getString(R.string.no_track));
				this.stopBlinking();
				RecyclerView.Adapter adapter = this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist is stored as the manager's shared playlist before the SAVE intent is sent. The
	 * resulting PLAYLIST_SAVED broadcast has no effect on this screen.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.elrizo.ShreyaGhoshalSongs.Audioplayer_1580672961_a863490f98.PlaylistManager.action.SAVE",
				null, this, Audioplayer_1580672961_a863490f98_PlaylistManager.class);
		intent.putExtra(
				"com.elrizo.ShreyaGhoshalSongs.PlaylistManager.extra.FILENAME",
				"Audioplayer_1580672961_a863490f98_playlist.json");
		Audioplayer_1580672961_a863490f98_PlaylistManager.setSharedPlaylist(this.playlist);
		this.startService(intent);
	}

	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	/**
	 * Leaves the label VISIBLE, so stopping in the middle of a blink does not leave it hidden.
	 * Does nothing until currentTimeView has been looked up.
	 */
	private void stopBlinking() {
		if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The path comes from the cache service's getItemPath. Returns false when the service is
	 * unbound or the name is null or empty.
	 */
	private boolean cacheFileExists(String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.cacheService.getItemPath(fileName)).exists();
	}

	// Hands the loaded playlist to the service, keeping the track that is currently playing selected
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (this.audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkInitialized();
				Playlist current = this.playlist;
				// same stays true when the screen still holds the service's own object, or when
				// all ten compared fields are equal.
				boolean same = true;
				if (current != servicePlaylist) {
					if (current instanceof Playlist) {
						if (!ObjectUtils.equal(servicePlaylist.name, current.name)
								|| !ObjectUtils.equal(servicePlaylist.id, current.id)
								|| !ObjectUtils.equal(servicePlaylist.source, current.source)
								|| !ObjectUtils.equal(servicePlaylist.folder, current.folder)
								|| !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
								|| !ObjectUtils.equal(servicePlaylist.expandState, current.expandState)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
								|| !ObjectUtils.equal(servicePlaylist.lastModified, current.lastModified)
								|| !ObjectUtils.equal(servicePlaylist.items, current.items)
								|| !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							same = false;
						}
					} else {
						same = false;
					}
				}
				if (!same) {
					// For different lists, the service playlist is replaced only when it isSameAs
					// the loaded one; otherwise the method returns and the service keeps its
					// playlist.
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// Chooses the index to select. It keeps the service's current index if that
					// item is the service's current track. Otherwise it searches the loaded list,
					// first with equals on the current item and then by URI ignoring case. For
					// example, if the service plays a URI ending in a.mp3 that the loaded list
					// stores as A.MP3 at position 4, the second pass picks 4.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
							this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							if (loadedPlaylist.items != null) {
								int size = loadedPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (currentItem.equals(loadedPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								String uri = currentItem.uri;
								if (loadedPlaylist.items != null && uri != null) {
									int size = loadedPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (uri.equalsIgnoreCase(loadedPlaylist.items.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index outside the loaded list, including -1, leaves the loaded list's
					// current index as it was.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// In every case the loaded list takes over the service's player state.
				loadedPlaylist.playerState = this.audioService.getState();
			}
			// If the service had no playlist at all, it gets the loaded one directly, with none of
			// the matching above.
			this.audioService.setPlaylist(loadedPlaylist);
			this.audioService.resumePosition = 0;
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		this.playTrackAt(position);
	}

	/**
	 * The group id names the action and the item id carries the track position;
	 * onContextItemSelected decodes both. Groups are 6 for track info, 1 for ringtone (only on
	 * devices with telephony), 2 for notification sound, 3 for alarm sound and 4 for share. An
	 * invalid position adds nothing, not even a header.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(position)) {
				AudioItem track = this.playlist.getItem(position);
				if (track != null) {
					menu.setHeaderTitle(track.title);
					menu.add(6, position, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (this.ringtoneMenuEnabled) {
					if (this.hasTelephony()) {
						menu.add(1, position, 0,
								R.string.audio_context_menu_ringtone);
					}
				}
				if (this.notificationMenuEnabled) {
					menu.add(2, position, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (this.alarmMenuEnabled) {
					menu.add(3, position, 0,
							R.string.audio_context_menu_alarm_sound);
				}

				if (this.shareMenuEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}

	}

	/**
	 * These overrides give fixed answers to AndromoActivity: the analytics title and type, the
	 * parent class names, and the toolbar, window and detail options.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audioplayer_1580672961_a863490f98_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// parentChecker is static, so one checker serves every instance of this screen.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Runs after the write-settings screen returns. If writing is now allowed and a request is
	 * pending, the flow moves on to the storage permission step; if not, the pending request is
	 * dropped. Every result still goes to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionRequest != -1) {
					if (this.pendingPermissionTrack != -1) {
						this.checkPermissionThenSet(
								this.pendingPermissionRequest,
								this.pendingPermissionTrack);
					}
				}
			} else {
				this.pendingPermissionRequest = -1;
				this.pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		switch (view.getId()) {
			case R.id.play: {
				// Play hands this screen's playlist to the service and plays its current index, or
				// 0 without a playlist, even if the service was on another list.
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.resumePosition = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
							this.audioService.getClass());
					int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex()
							: 0;
					intent.putExtra(
							"com.elrizo.ShreyaGhoshalSongs.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra(
							"com.elrizo.ShreyaGhoshalSongs.extra.PLAYER_TYPE", 0);
					this.startService(intent);
				}
				break;
			}
			case R.id.pause: {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				}
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				}
				break;
			}
			case R.id.prev: {
				// When this screen's playlist is active, previous and next are handled by the
				// service. Otherwise only the selection in the local playlist moves and the list
				// is redrawn, without starting playback. With no playlist a toast explains.
				if (this.isCurrentPlaylistActive()) {
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
					break;
				}

				if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

					break;
				}

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.next: {
				if (this.isCurrentPlaylistActive()) {
					Intent intent = new Intent(this.audioService.getNextAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
					break;
				}

				if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

					break;
				}

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.indicator_shuffle: {
				// Toggles between SEQUENTIAL and SHUFFLE, and any mode other than SEQUENTIAL
				// counts as on.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							this.getString(R.string.audio_shuffle_is_on));
					break;
				}

				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						this.getString(R.string.audio_shuffle_is_off));
				break;
			}
			case R.id.indicator_repeat: {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, two taps
				// starting from OFF leave ALL_TRACKS.
				switch (this.getRepeatMode()) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF,
								this.getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
				break;
			}
		}

	}

	/**
	 * Decodes the entries built by populateContextMenu: the group id picks the action and the item
	 * id is the track position. An item id of -1 carries no track and goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info parks the track in pendingTrack and shows progress dialog 3, and that
		// dialog's onPrepareDialog starts the lookup.
		if (groupId == 6) {
			if (this.playlist != null) {
				AudioItem track = this.playlist.getItem(itemId);
				if (track != null) {
					this.pendingTrack = track;
					this.showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
			case 1: {
				if (!this.ringtoneMenuEnabled) {
					return true;
				}

				// The three sound types need two grants: write-settings first when it is missing,
				// then storage through checkPermissionThenSet.
				if (this.canWriteSettings()) {
					this.checkPermissionThenSet(1, itemId);
				} else {
					this.requestWriteSettingsPermission(1, itemId);
				}
				break;
			}
			case 2: {
				if (!this.notificationMenuEnabled) {
					return true;
				}

				if (this.canWriteSettings()) {
					this.checkPermissionThenSet(2, itemId);
				} else {
					this.requestWriteSettingsPermission(2, itemId);
				}
				break;
			}
			case 3: {
				if (!this.alarmMenuEnabled) {
					return true;
				}

				if (this.canWriteSettings()) {
					this.checkPermissionThenSet(3, itemId);
				} else {
					this.requestWriteSettingsPermission(3, itemId);
				}
				break;
			}
			case 4: {
				if (!this.shareMenuEnabled) {
					return true;
				}

				Intent shareIntent = null;
				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(itemId);
					if (track != null) {
						String text = this.getListeningText(track);
						// The activity title in listening_to is the fallback text when the track
						// gives nothing.
						if (text.length() == 0) {
							text = this.getString(R.string.listening_to,
									ActivityTitles.get(this, this.activityIndex));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast
								.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}

				if (shareIntent != null) {
					this.startActivity(shareIntent);
				}
				break;
			}
			// Downloads the track into the cache and plays it afterwards. A play PendingIntent
			// carries the track index, playlist id, manager action prefix and title, plus a nested
			// PendingIntent that reloads the playlist file. Each PendingIntent gets its own
			// request code from RequestCodes.next, so the two stay distinct. The download goes
			// through the bound cache service, or through a DOWNLOAD intent when it is not bound.
			case 11: {
				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(itemId);
					if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String title = track.title;
						Intent playIntent = new Intent(
								"com.elrizo.ShreyaGhoshalSongs.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra(
								"com.elrizo.ShreyaGhoshalSongs.extra.TRACK_INDEX",
								itemId);
						playIntent.putExtra(
								"com.elrizo.ShreyaGhoshalSongs.extra.PLAYER_TYPE",
								0);
						if (currentPlaylist != null) {
							playIntent.putExtra(
									"com.elrizo.ShreyaGhoshalSongs.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}

						playIntent.putExtra(
								"com.elrizo.ShreyaGhoshalSongs.extra.PLAYLIST_MANAGER_PREFIX",
								Audioplayer_1580672961_a863490f98_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra(
									"com.elrizo.ShreyaGhoshalSongs.extra.TITLE",
									title);
						}

						Intent loadIntent = Audioplayer_1580672961_a863490f98_PlaylistManager.createLoadIntent(this,
								"Audioplayer_1580672961_a863490f98_playlist.json");
						playIntent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							if (this.cacheService != null) {
								this.cacheService.startDownload(track.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.elrizo.ShreyaGhoshalSongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.AUTOPLAY_INTENT", autoplayIntent);
								this.startService(downloadIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Download only, with no playback, by the same two routes.
			case 12: {
				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(itemId);
					if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
						if (this.cacheService == null) {
							Intent downloadIntent = new Intent(
									"com.elrizo.ShreyaGhoshalSongs.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.elrizo.ShreyaGhoshalSongs.extra.FROM_URI",
									track.uri);
							downloadIntent.putExtra(
									"com.elrizo.ShreyaGhoshalSongs.extra.AUTOPLAY",
									false);
							this.startService(downloadIntent);
						} else {
							this.cacheService.download(track.uri);
						}
					}
				}
				break;
			}
			// A cancel is sent only with a bound cache service and only while its map shows the
			// URI as QUEUED or DOWNLOADING. The current cache file name and a timestamp go with
			// it.
			case 13: {
				if ((this.playlist != null) && (this.cacheService != null)) {
					AudioItem track = this.playlist.getItem(itemId);
					if (track != null) {
						AudioCacheService service = this.cacheService;
						String uri = track.uri;
						if (service.cacheMap != null && uri != null && uri.length() > 0) {
							CacheItem.CacheItemStatus status = service.cacheMap.getStatus(uri);
							if ((status == CacheItem.CacheItemStatus.QUEUED) || (status == CacheItem.CacheItemStatus.DOWNLOADING)) {
								Intent cancelIntent = new Intent("com.elrizo.ShreyaGhoshalSongs.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.FROM_URI", uri);
								cancelIntent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
								service.startService(cancelIntent);
							}
						}
					}
				}
				break;
			}
			case 14:
			case 15: {
				this.playTrackAt(itemId);
				break;
			}
			// Pause and stop apply only when the chosen row is the current track of this screen's
			// active playlist; other rows are ignored.
			case 16: {
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(itemId)) {
					this.audioService.resumePosition = 0;
					this.audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(pauseIntent);
				}
				break;
			}
			case 17: {
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(itemId)) {
					this.audioService.resumePosition = 0;
					this.audioService.setAutoResume(false);
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(stopIntent);
				}
				break;
			}
			// Starts over from the beginning. For the current track of the active playlist it
			// seeks to 0 and clears the saved cache progress. For any other row it only clears the
			// saved progress, which needs the cache service. The list redraws when anything
			// changed.
			case 18: {
				if (this.audioService != null && this.playlist != null) {
					boolean changed = false;
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.resumePosition = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
						}
						changed = true;
					} else if (this.cacheService != null) {
						this.cacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached copy, through the bound service or through a DELETE intent.
			case 19: {
				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(itemId);
					if (track != null) {
						if (this.cacheService == null) {
							Intent deleteIntent = new Intent("com.elrizo.ShreyaGhoshalSongs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.FROM_URI", track.uri);
							this.startService(deleteIntent);
						} else {
							this.cacheService.deleteItem(track.uri);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Setup order matters: the controls are inflated before their buttons are looked up, and the
	 * activity index and saved state are read before the playlist is chosen, because the load's
	 * maximum age depends on the restored track info flags.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audioplayer_1580672961_a863490f98_activity_title);
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With no inflated id, the inflated layout keeps the ids defined inside it.
			// onToolbarSwatchReady later looks up R.id.music_controls as a LinearLayout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton modeButton = (ImageButton) this
				.findViewById(R.id.indicator_shuffle);
		if (modeButton != null) {
			modeButton.setOnClickListener(this);
		}

		modeButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (modeButton != null) {
			modeButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this
				.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// The class name is matched against the package name, a dot and each array entry; for
		// example, entry X in package p matches p.X.
		if (this.activityIndex == -1) {
			String[] classNames = this.getResources().getStringArray(
					R.array.activity_000_classes);
			String className = this.getClass().getName();
			String packagePrefix = this.getPackageName() + ".";
			int index = -1;
			for (int i = 0; i < classNames.length; i++) {
				if (className.equals(packagePrefix + classNames[i])) {
					index = i;
					break;
				}
			}
			this.activityIndex = index;
		}

		boolean restoringTrackInfo;
		// The keys mirror onSaveInstanceState. A saved pendingTrack means a lookup was
		// interrupted, so it also counts as restoring track info.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrack != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTitleText(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		this.autoPlayPending = false;
		// When the manager is idle, an expandable playlist is requested from it and arrives later
		// by broadcast, while a fixed one is built from the four resource arrays here and shown at
		// once. When the manager is already busy nothing new is requested: the refresh flags are
		// set only on a fresh start, and the progress shows if it is expanding.
		if (!Audioplayer_1580672961_a863490f98_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this);

			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// A day, or 0 while track info is shown or being restored.
				long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				this.loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audioplayer_1580672961_a863490f98/playlist_0";
				expander.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
				Resources resources = this.getResources();
				expander.setTracks(resources.getStringArray(R.array.Audioplayer_1580672961_a863490f98_track_files),
						resources.getStringArray(R.array.Audioplayer_1580672961_a863490f98_track_titles),
						resources.getStringArray(R.array.Audioplayer_1580672961_a863490f98_track_descriptions),
						resources.getStringArray(R.array.Audioplayer_1580672961_a863490f98_track_types));
				expander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				boolean expandable = Playlist.isExpandable(this);
				this.playlistExpandable = expandable;
				this.needRefreshAction = expandable;
			}

			if (Audioplayer_1580672961_a863490f98_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		// The hardware volume keys change media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

		// Colors come from the theme for now; onToolbarSwatchReady applies the toolbar's colors
		// later.
		this.applyThemeColors(-1);
	}

	/**
	 * Managed dialogs. Id 2 is the track info dialog, built around trackInfoView and filled by
	 * onPrepareDialog each time it is shown, and its OK and cancel clear showingTrackInfo. Id 3 is
	 * the indeterminate progress dialog shown while a lookup runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(
						android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialogInterface,
													  int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress stops the lookup and removes the dialog, so the
						// next track info request builds a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * The refresh item is kept only while
	 * needRefreshAction is set, and a progress request made before the menu existed is replayed
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is either pinned to the toolbar with its icon or removed.
		if (this.shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running lookup and drops the pending track and the service reference before the
	 * framework tears down.
	 */
	@Override
	public void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrack = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before the rebuild, so restoreListPosition can
				// return to it when the expanded list arrives.
				this.saveListPosition();
				this.expandPlaylist();
				handled = true;
				break;
			}
			// The repeat items count as handled only when there is a playlist; otherwise super
			// sees them.
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.share: {
				// With a track loaded, the text is the service's now-playing text in listening_to
				// plus the shareable URI. Without one, it is the playlist's current item through
				// getListeningText, and with neither, the activity title. For example, now playing
				// Song with shareable URI U gives listening_to(Song), a space, and U.
				String text = "";
				if (this.audioService != null && this.audioService.isTrackLoaded()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.hasShareableUri())) {
						if (text.length() > 0) {
							text += " ";
						}

						text += currentItem.uri;
					}
				} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
					text = this.getListeningText(this.playlist.getCurrentItem());
				}

				String shareText = text.length() == 0
						? this.getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex))
						: text;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				this.startActivity(shareIntent);
				handled = true;
				break;
			}
			// The shuffle items return false after setting the mode, so
			// super.onOptionsItemSelected also receives them.
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(stopIntent);
				}
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position on every pause and clears the configuration-change flag.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveListPosition();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the info dialog from the trackInfo fields. Artist, album, year, Shoutcast and
		// description each show their heading, divider and text only when that text is non-empty,
		// and are GONE otherwise.
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
							? this.trackInfoTitle
							: this.getString(R.string.track_has_no_title));
				}

				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied through post, so it runs after this
						// call rather than during it.
						final ScrollView scrollView = (ScrollView) this.trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Starts the lookup for pendingTrack. Live streams query Shoutcast info from the URI
			// unless isNewHtml rejects it. Assets are read by an AssetTagTask from the asset file,
			// and anything else goes to a RemoteTagTask with the URI. Results come back through
			// listeners that swap the progress dialog for the info dialog.
			final AudioItem track = this.pendingTrack;
			if (track != null) {
				if (track.trackType.isLiveStream()) {
					if (this.isNewHtml(track.uri)) {
						this.pendingTrack = track;
						ShoutcastInfoTask.Listener infoListener = new ShoutcastInfoTask.Listener() {

							@Override
							public void onShoutcastInfoLoaded(ShoutcastInfo info) {
								showTrackInfo(track, info);
							}
						};
						ShoutcastInfoTask infoTask = new ShoutcastInfoTask(infoListener);
						this.trackInfoTask = infoTask;
						infoTask.execute(track.uri);
						return;
					}
					this.showTrackInfo(track, ShoutcastInfo.empty());
					return;
				}

				this.pendingTrack = track;
				MetadataTask.TagListener tagListener = new MetadataTask.TagListener() {

					@Override
					public void onTagsLoaded(String title, String album, String artist, String year) {
						// An empty tag title falls back to the playlist title, and the description
						// always comes from the playlist item.
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(3);
						trackInfoTitle = title != null && title.length() > 0
								? title : track.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = track.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				if (track.isAsset()) {
					AssetTagTask assetTask = new AssetTagTask(tagListener);
					this.trackInfoTask = assetTask;
					try {
						String uri = track.uri;
						String folder = this.playlist.folder;
						// The asset path is the playlist folder, a slash and the URI: folder audio
						// and URI a.mp3 give audio/a.mp3. A null or empty folder leaves the URI
						// alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(this.getAssets().openFd(path));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.trackInfoTask = null;
						this.pendingTrack = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {

								@Override
								public final void run() {
									showTrackInfo(track, null);
								}
							});
						}
						return;
					}
				}
				RemoteTagTask remoteTask = new RemoteTagTask(tagListener);
				this.trackInfoTask = remoteTask;
				remoteTask.execute(track.uri);
				return;
			}
			// With no track to look up, the progress dialog is removed in a posted runnable, after
			// this prepare call has returned.
			if (this.handler != null) {
				this.handler.post(new Runnable() {

					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu item matching the current mode. Any shuffle mode other than
		// SEQUENTIAL checks the on item, and any repeat mode other than ONE_TRACK or ALL_TRACKS
		// checks off.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				int itemId = R.id.shuffle_mode_off;
				if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_on;
				}

				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}

				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the request types from checkPermissionThenSet. An empty result
	 * array means the request was interrupted. The pending pair is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
					break;
				}
				this.setTrackAsRingtone(this.pendingPermissionTrack, 1);
				break;
			}
			case 2: {
				if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
					break;
				}
				this.setTrackAsRingtone(this.pendingPermissionTrack, 2);
				break;
			}
			case 3: {
				if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
					break;
				}
				// Request type 3, the alarm entry, maps to ringtone type 4.
				this.setTrackAsRingtone(this.pendingPermissionTrack, 4);
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		this.pendingPermissionRequest = -1;
		this.pendingPermissionTrack = -1;
	}

	/**
	 * On return from the background, an expandable playlist is refreshed according to the
	 * manager's status: EXPANDED expands again, SAVED reloads with a one-day maximum age, and any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.onActivityRestart();
			LoadStatus loadStatus = Audioplayer_1580672961_a863490f98_PlaylistManager.getStatus(this);
			if (loadStatus == LoadStatus.EXPANDED) {
				this.expandPlaylist();
			} else {
				if (loadStatus == LoadStatus.SAVED) {
					this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The flag marks a configuration change in progress, and onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The scroll position is read live from the dialog, and only while it is showing;
		// otherwise the key is not written and onCreate falls back to 0.
		if (this.pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrack);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
			View scrollView = this.trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds playback with START and PLAYER_TYPE 0 unless already bound or binding, and binds the
	 * cache service if it is not bound. It registers the four receivers with the local broadcast
	 * manager, each only if not already registered. updateSeekBar runs last and shows the disabled
	 * no-track state until the connection arrives.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.streamType = PodcastPreferences.getStreamType(this);
		if ((!this.serviceBound) && (!this.serviceBinding)) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.elrizo.ShreyaGhoshalSongs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elrizo.ShreyaGhoshalSongs.broadcast.STATE_CHANGED");
			filter.addAction("com.elrizo.ShreyaGhoshalSongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elrizo.ShreyaGhoshalSongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.elrizo.ShreyaGhoshalSongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.elrizo.ShreyaGhoshalSongs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elrizo.ShreyaGhoshalSongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elrizo.ShreyaGhoshalSongs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elrizo.ShreyaGhoshalSongs.Audioplayer_1580672961_a863490f98.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elrizo.ShreyaGhoshalSongs.Audioplayer_1580672961_a863490f98.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elrizo.ShreyaGhoshalSongs.Audioplayer_1580672961_a863490f98.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elrizo.ShreyaGhoshalSongs.Audioplayer_1580672961_a863490f98.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elrizo.ShreyaGhoshalSongs.Audioplayer_1580672961_a863490f98.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		if (this.cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elrizo.ShreyaGhoshalSongs.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheServiceReceiver = new AudioCacheServiceReceiver();
			this.broadcastManager.registerReceiver(this.cacheServiceReceiver, filter);
		}

		this.updateSeekBar();
	}

	/**
	 * Reverses onStart. It saves the playlist when expandable and the manager is not already
	 * saving or expanding, cancels the sync, unbinds, and unregisters every receiver. It also
	 * drops the cached title view and seek bar so that later calls look them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if ((this.playlistExpandable) && (!Audioplayer_1580672961_a863490f98_PlaylistManager.isSavingOrExpanding(this))) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// A bind still waiting for its connection is released too.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		// onStart binds the cache service every time, so every stop unbinds it.
		this.unbindService(this.cacheServiceConnection);
		this.cacheBound = false;

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		if (this.cacheServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.cacheServiceReceiver);
			this.cacheServiceReceiver = null;
		}

		this.titleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 means no color was found, and the controls row keeps its own
		// background.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		// A foreground of -1 makes applyThemeColors derive the colors from the toolbar theme
		// instead.
		this.applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The screen shows nothing for RINGTONE_SET or ERROR.
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Whether to hand the new playlist to the service is decided against the playlist held
		 * before this broadcast. It is not handed over when there is no service or when the
		 * service holds a different list, and it is when the service holds none or the same one.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean mustUpdateService = true;
			if ("com.elrizo.ShreyaGhoshalSongs.Audioplayer_1580672961_a863490f98.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					mustUpdateService = false;
				}
				// The modes from preferences override those stored in the loaded file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audioplayer_1580672961_a863490f98_PlaylistManager.getSharedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// The loaded list is written back at once, with the modes just applied.
					savePlaylist();
					if (mustUpdateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isCurrentPlaylistActive()
							&& audioService.getState() == AudioService.State.Paused) {
						startBlinking();
					}
				}
				return;
			}
			// When nothing was loaded, the playlist is rebuilt from the resource arrays.
			if ("com.elrizo.ShreyaGhoshalSongs.Audioplayer_1580672961_a863490f98.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.elrizo.ShreyaGhoshalSongs.Audioplayer_1580672961_a863490f98.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					mustUpdateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audioplayer_1580672961_a863490f98_PlaylistManager.getSharedPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (mustUpdateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				hideRefreshAction();
				return;
			}
			// This condition holds exactly for ERROR; PLAYLIST_SAVED and any other action change
			// nothing.
			if (!"com.elrizo.ShreyaGhoshalSongs.Audioplayer_1580672961_a863490f98.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.elrizo.ShreyaGhoshalSongs.Audioplayer_1580672961_a863490f98.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				String status = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status string that is not a LoadStatus name. Only
					// ERROR_EXPANDING changes the screen, by hiding the refresh progress.
					switch (LoadStatus.valueOf(status)) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * A cache file loaded after the sync ran was not part of it: once the current cache is
	 * loaded, the sync runs again.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			AudioCacheService service = cacheService;
			String fileName = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.FILENAME");
			// Only a LOADED broadcast for the service's current cache file restarts the sync.
			if (service != null && fileName != null && fileName.equals(service.currentFileName)) {
				if (cacheSyncTask != null) {
					cacheSyncTask.cancel(true);
					cacheSyncTask = null;
				}
				startCacheSync();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Broadcasts are dropped while another playlist is active in the service, so this screen
		 * never shows another list's playback.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistActive()) {
				return;
			}
			if ("com.elrizo.ShreyaGhoshalSongs.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.STATE");
				// The STATE extra must be a State name. Preparing shows pause and resets progress.
				// Stopped resets progress and clears the title unless it shows no_track. Playing
				// refreshes through updateSeekBar, which restarts the progress loop. Paused shows
				// play and starts blinking.
				switch (AudioService.State.valueOf(state)) {
					case Preparing: {
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					}
					case Playing: {
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default: {
						break;
					}
				}
				// The list redraws after every state change, so rows can follow the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.elrizo.ShreyaGhoshalSongs.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.elrizo.ShreyaGhoshalSongs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.elrizo.ShreyaGhoshalSongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows no_track. A non-empty one is blanked while the
				// service is stopped and the title is not already no_track.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}

				setTitleText(nowPlaying);
			} else if ("com.elrizo.ShreyaGhoshalSongs.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles each playlist track's cache entry with the files on storage and with current
	 * playback. doInBackground runs on a worker thread and reads the activity's fields directly.
	 * onPostExecute runs on the main thread and redraws the list only when something changed and
	 * the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audioplayer_1580672961_a863490f98 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist currentPlaylist = this.activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && this.activity.cacheService != null) {
				String storageState = Environment.getExternalStorageState();
				boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				// NetworkUtils decides whether queued downloads may start now.
				boolean autoDownload = NetworkUtils.isAutoDownloadAllowed();
				if (this.activity.audioService != null) {
					boolean isActive = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					AudioItem currentItem;
					// With the service holding this playlist, its current item marks the track
					// being played; otherwise AudioItem.empty() is compared instead.
					if (isActive) {
						currentItem = this.activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int count = this.activity.playlist.size();
					changed = false;
					// Cancellation is checked before every track, so onStop or a cache reload ends
					// the loop early.
					for (int index = 0; index < count && !this.isCancelled(); index++) {
						AudioItem track = this.activity.playlist.getItem(index);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent;
							if (currentItem != null && track.uri != null && currentItem.uri != null) {
								isCurrent = AudioItem.normalizeUri(track.uri)
										.equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
							} else {
								isCurrent = false;
							}
							if (this.activity.cacheService.isItemAvailable(uri)) {
								CacheItem entry = this.activity.cacheService.getItem(uri);
								// Pinned entries are unpinned when their file is missing or
								// storage is unreadable. Unpinned DOWNLOADED entries are pinned if
								// the file exists and reset to NONE if not. For example, a
								// downloaded track whose file was removed becomes NONE and the
								// list redraws.
								if (entry.pinned) {
									if (!(storageReadable && this.activity.cacheFileExists(entry.fileName))) {
										this.activity.cacheService.setItemPinned(uri, false);
										changed = true;
									}
								} else if (entry.status == CacheItem.CacheItemStatus.DOWNLOADED) {
									if (storageReadable && this.activity.cacheFileExists(entry.fileName)) {
										this.activity.cacheService.setItemPinned(uri, true);
									} else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheItemStatus status = entry.status;
								// Queued entries start downloading when auto download is allowed
								// and the track is cacheable and not live. PLAYING or STREAMING
								// entries of any track other than the active current one become
								// STOPPED.
								if (autoDownload && status == CacheItem.CacheItemStatus.QUEUED) {
									if (track.isCacheable() && !track.trackType.isLiveStream()) {
										this.activity.cacheService.download(track.uri);
									}
								} else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
										&& (!isActive || !isCurrent)) {
									this.activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
									changed = true;
								}
							}
							// The current track of the active playlist gets STREAMING, PLAYING or
							// PAUSED from the service, and a stopped service leaves its status
							// untouched.
							if (isActive && isCurrent) {
								CacheItem.CacheItemStatus playbackStatus;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										playbackStatus = CacheItem.CacheItemStatus.STREAMING;
									} else {
										playbackStatus = CacheItem.CacheItemStatus.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									playbackStatus = CacheItem.CacheItemStatus.PAUSED;
								}
								this.activity.cacheService.setItemStatus(uri, playbackStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service, only pinning and the downloaded status are
					// reconciled.
					int count = this.activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !this.isCancelled(); index++) {
						AudioItem track = this.activity.playlist.getItem(index);
						if (track != null) {
							String uri = track.uri;
							if (this.activity.cacheService.isItemAvailable(uri)) {
								CacheItem entry = this.activity.cacheService.getItem(uri);
								if (entry.pinned) {
									if (storageReadable && this.activity.cacheFileExists(entry.fileName)) {
										continue;
									}
									this.activity.cacheService.setItemPinned(uri, false);
								} else {
									if (entry.status != CacheItem.CacheItemStatus.DOWNLOADED) {
										continue;
									}
									if (storageReadable && this.activity.cacheFileExists(entry.fileName)) {
										this.activity.cacheService.setItemPinned(uri, true);
									} else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// A cancelled task never redraws, even if it changed entries before it stopped.
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
