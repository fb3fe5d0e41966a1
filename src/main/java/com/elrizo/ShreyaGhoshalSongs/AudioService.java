/*
 * Runs playback as a started service. onStartCommand maps each action to play, pause, stop or a
 * playlist step. The MediaPlayer callbacks onPrepared, onCompletion and onError move the state
 * through Stopped, Preparing, Playing and Paused. Every change goes through setState, which
 * mirrors the state into the playlist, broadcasts it and starts or stops the foreground
 * notification. A PLAY for a playlist not yet held waits in pendingPlaylistId until
 * onPlaylistReady reaches the service through the static instance. Bound clients call the getters
 * and seekTo directly.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a single MediaPlayer. Commands arrive as started intents,
 * and every change is reported as a local broadcast that the player screen's AudioServiceReceiver
 * reads. A foreground notification is shown while a track plays. START only creates the service.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State { Preparing, Playing, Paused, Stopped }

	private static final String BASE = "com.elrizo.ShreyaGhoshalSongs.";
	private static final String ACTION_PLAY = BASE + "audio.action.PLAY";
	private static final String ACTION_PAUSE = BASE + "audio.action.PAUSE";
	private static final String ACTION_STOP = BASE + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = BASE + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = BASE + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = BASE + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = BASE + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = BASE + "extra.PLAYLIST_LOAD_INTENT";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/** The live instance, set in onCreate and cleared in onDestroy, for the static callbacks. */
	private static volatile AudioService instance;

	/** Where a freshly prepared track starts when auto-resume is on (ms). */
	public int resumePosition;
	private boolean autoResume;
	private MediaPlayer player;
	private Playlist playlist;
	/** The item handed to the player; kept after a stop. */
	private AudioItem currentItem;
	private State state = State.Stopped;
	/**
	 * True only between onPrepared and the next reset. Position, duration and seeking check it
	 * because the MediaPlayer cannot be queried before preparation.
	 */
	private boolean prepared;
	/**
	 * Set in play when the source is neither an asset nor a downloaded file.
	 */
	private boolean streaming;
	/** A PLAY waiting for this playlist id to be loaded, and its track index. */
	private String pendingPlaylistId;
	/**
	 * Read only when the playlist matching pendingPlaylistId arrives.
	 */
	private int pendingTrackIndex;
	private Handler handler;
	private LocalBroadcastManager broadcaster;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
		// onPlaylistReady posts to this main-thread handler, so its work runs on the same thread
		// as onStartCommand and the player callbacks set up here.
		this.handler = new Handler(Looper.getMainLooper());
		this.player = new MediaPlayer();
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
		// Notification channels exist only from Android O, so older versions skip creating one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, this.getString(R.string.audio_player_notification_channel),
							NotificationManager.IMPORTANCE_LOW));
		}
		// Published last, after the player and the handler exist, so onPlaylistReady never sees a
		// partly built service.
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Cleared first, so playlist callbacks arriving from now on find no service.
		instance = null;
		this.player.release();
		this.stopForeground(true);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY means the system does not restart the service with a null intent.
		// Unknown actions, including START, fall through and do nothing.
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			// -1 means no explicit track, so play uses the playlist's current index.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// A missing or different playlist, together with a load intent, defers playback. If
			// the held playlist already has this id, or no load intent is given, play runs at once
			// on whatever playlist is held.
			if (playlistId != null && loadIntent != null
					&& (this.playlist == null || !playlistId.equals(this.playlist.id))) {
				// Played once the playlist manager reports this playlist through onPlaylistLoaded.
				this.pendingPlaylistId = playlistId;
				this.pendingTrackIndex = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// If the load intent was cancelled, the pending request is dropped and nothing
					// plays.
					this.pendingPlaylistId = null;
				}
			} else {
				this.play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// PAUSE in any other state is ignored, including during Preparing.
			if (this.state == State.Playing) {
				this.player.pause();
				this.setState(State.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			this.stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// When previous or next reports no move, playback is left as it is.
			if (this.playlist != null && this.playlist.previous()) {
				this.play(this.playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (this.playlist != null && this.playlist.next(Playlist.AdvanceReason.MANUAL)) {
				this.play(this.playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	/** Called by the playlist manager (on its worker thread) after it loaded a playlist. */
	public static void onPlaylistLoaded(Playlist playlist) {
		onPlaylistReady(playlist);
	}

	/** Called by the playlist manager (on its worker thread) after it expanded a playlist. */
	public static void onPlaylistExpanded(Playlist playlist) {
		onPlaylistReady(playlist);
	}

	/** A PLAY that waited on this playlist goes on, on the main thread. */
	private static void onPlaylistReady(final Playlist loaded) {
		// The volatile instance is read once, so the posted runnable works on a single service
		// object.
		final AudioService service = instance;
		if (service != null && loaded != null) {
			service.handler.post(new Runnable() {

				@Override
				public void run() {
					// A playlist with another id, or any load when nothing is pending, is ignored,
					// so unrelated loads and expansions never start playback.
					if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
						service.pendingPlaylistId = null;
						service.setPlaylist(loaded);
						service.play(service.pendingTrackIndex);
					}
				}
			});
		}
	}

	/**
	 * Plays the track at index (-1: the playlist's current one, else the first). A paused player
	 * asked for the track it holds resumes where it paused.
	 */
	private void play(int index) {
		// For example, index -1 with current index 3 plays track 3; -1 with a negative current
		// index falls through to 0.
		if (index < 0 && this.playlist != null) {
			index = this.playlist.getCurrentIndex();
		}
		if (index < 0) {
			index = 0;
		}
		AudioItem item = this.playlist != null ? this.playlist.getItem(index) : null;
		// With no playlist, or when getItem returns null, nothing changes and nothing is
		// broadcast.
		if (item == null) {
			return;
		}
		this.playlist.setCurrentIndex(index);
		// Only the paused track resumes; any other item, or the same item in another state, is
		// reloaded from the start.
		if (this.state == State.Paused && AudioItem.isSameTrack(item, this.currentItem)) {
			this.player.start();
			this.setState(State.Playing);
			return;
		}
		this.currentItem = item;
		// reset returns the MediaPlayer to its idle state, the only state in which setDataSource
		// is accepted, and clears prepared and streaming.
		this.reset();
		try {
			if (item.isAsset()) {
				// Asset tracks are named relative to the playlist's asset folder.
				AssetFileDescriptor afd = this.getAssets().openFd(this.playlist.folder + "/" + item.uri);
				this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				// A copy downloaded into the audio_cache.dat cache is played from disk; otherwise
				// the uri is streamed.
				String path = getDownloadedPath(item.uri);
				this.streaming = path == null;
				this.player.setDataSource(path != null ? path : item.uri);
			}
			// State and track broadcasts go out before prepareAsync, so the screen shows the new
			// track while it prepares. Preparing leaves the notification as it is.
			this.setState(State.Preparing);
			this.broadcast(new Intent(BASE + "broadcast.TRACK_CHANGED"));
			this.broadcast(new Intent(BASE + "broadcast.NOW_PLAYING_TEXT_CHANGED")
					.putExtra(BASE + "extra.NOW_PLAYING_TEXT", this.getNowPlayingText()));
			this.player.prepareAsync();
		} catch (IOException e) {
			this.fail();
		}
	}

	/** The file of a track the cache service has downloaded, or null. */
	private static String getDownloadedPath(String uri) {
		// Only the cache registered under this file name is consulted, and an item counts only if
		// it is marked downloaded and its file still exists.
		AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
		if (map != null && map.isCached(uri) && new File(map.getPath(uri)).exists()) {
			return map.getPath(uri);
		}
		return null;
	}

	private void reset() {
		this.player.reset();
		this.prepared = false;
		this.streaming = false;
	}

	private void stop() {
		this.reset();
		this.setState(State.Stopped);
	}

	/**
	 * play sets currentItem before any step that can fail, so its title is available for the
	 * message.
	 */
	private void fail() {
		this.stop();
		this.broadcast(new Intent(BASE + "broadcast.ERROR").putExtra(BASE + "extra.ERROR_MESSAGE",
				this.getString(R.string.error_playing_track, this.currentItem.title)));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		this.prepared = true;
		// Seeks only when auto-resume is on and the position is positive. For example,
		// resumePosition 30000 starts 30 s in.
		if (this.autoResume && this.resumePosition > 0) {
			mp.seekTo(this.resumePosition);
		}
		mp.start();
		this.setState(State.Playing);
	}

	/** Advances by the playlist's repeat and shuffle modes; stops after the last track. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (this.playlist != null && this.playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
			this.play(this.playlist.getCurrentIndex());
		} else {
			// stop goes through setState, which also removes the foreground notification.
			this.stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so the MediaPlayer does not also call
		// onCompletion.
		this.fail();
		return true;
	}

	/** Sets the state, keeps the playlist's copy in step, broadcasts it and updates the notification. */
	private void setState(State newState) {
		this.state = newState;
		if (this.playlist != null) {
			this.playlist.playerState = newState;
		}
		this.broadcast(new Intent(BASE + "broadcast.STATE_CHANGED")
				.putExtra(BASE + "extra.STATE", newState.name()).putExtra(BASE + "extra.PLAYER_TYPE", 0));
		if (newState == State.Playing) {
			// Tapping the notification opens that player activity. FLAG_UPDATE_CURRENT refreshes
			// an existing matching PendingIntent instead of adding a new one.
			Intent intent = new Intent(this, Audioplayer_1580672961_a863490f98.class);
			// startForeground runs on every transition into Playing, which replaces the
			// notification so its title follows the current track.
			this.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
					.setSmallIcon(android.R.drawable.ic_media_play)
					.setContentTitle(this.getNowPlayingText())
					.setContentIntent(PendingIntent.getActivity(this, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
					.setOngoing(true)
					.build());
		} else if (newState != State.Preparing) {
			this.stopForeground(true);
		}
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, so receivers match only if their filters
		// include that category.
		this.broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** Current position in ms, -1 when no prepared track. */
	public int getCurrentPosition() {
		return this.prepared ? this.player.getCurrentPosition() : -1;
	}

	/** Duration in ms, -1 when unknown. */
	public int getDuration() {
		return this.prepared ? this.player.getDuration() : -1;
	}

	public void seekTo(int position) {
		// An unprepared seek is not applied, but POSITION_CHANGED is still broadcast with the
		// requested position.
		if (this.prepared) {
			this.player.seekTo(position);
		}
		this.broadcast(new Intent(BASE + "broadcast.POSITION_CHANGED")
				.putExtra(BASE + "extra.SEEK_POSITION", position));
	}

	/** "Title (Artist)" of the loaded track, or the no_track text. */
	public String getNowPlayingText() {
		if (!this.isTrackLoaded()) {
			return this.getString(R.string.no_track);
		}
		String artist = this.currentItem.artist;
		// For example, title "Song" with artist "A" gives "Song (A)", and a null or empty artist
		// gives just "Song".
		return artist != null && artist.length() > 0
				? this.currentItem.title + " (" + artist + ")" : this.currentItem.title;
	}

	public AudioItem getCurrentItem() {
		return this.currentItem;
	}

	public Playlist getPlaylist() {
		return this.playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playerState = this.state;
		}
	}

	public State getState() {
		return this.state;
	}

	public boolean isPlaying() {
		return this.state == State.Playing;
	}

	public boolean isPaused() {
		return this.state == State.Paused;
	}

	public boolean isStopped() {
		return this.state == State.Stopped;
	}

	/** True while the track comes from the network rather than an asset or a downloaded file. */
	public boolean isStreaming() {
		// streaming stays set while paused, so a paused network track still reports true.
		return this.streaming && this.state != State.Stopped;
	}

	/** A track is handed to the player and not stopped (preparing, playing or paused). */
	public boolean isTrackLoaded() {
		return this.currentItem != null && this.state != State.Stopped;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// Without a playlist the mode is not stored, and the getters report OFF and SEQUENTIAL.
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * These getters let other classes build command intents without access to the private action
	 * constants.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
