/*
 * Models a playlist as an ordered list of AudioItem tracks plus a current index, where -1 means no
 * track, and moves that index through next and previous in either list order or a stored shuffle
 * order. PlaylistStore turns a playlist into JSON and back in an app-private file, and
 * PlaylistExpander builds a new playlist from parallel track arrays, first replacing playlist
 * links with the stream they point to. Both nested classes expose a volatile state that another
 * thread can set to cancel their work.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * An ordered list of tracks with the current position and the shuffle and repeat modes. PlaylistStore
 * keeps it in an app-private JSON file; PlaylistExpander builds it from the track arrays.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum RefreshMode { AUTOMATIC }

	public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

	public String id, name, summary, image, type, source, folder;
	public List<AudioItem> items = new ArrayList<>();
	/**
	 * Indexes into items in play order; step rebuilds it when its size no longer matches items.
	 */
	public List<Integer> shuffleOrder = new ArrayList<>();
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistExpander.ExpanderState expandState;
	public long lastModified;
	public AudioService.State playerState = AudioService.State.Stopped;
	/**
	 * -1 means no current track; next then starts at the first track in play order and previous at
	 * the last.
	 */
	private int currentIndex = -1;

	Playlist() {
	}

	/** Builds the playlist a store has loaded. */
	public Playlist(PlaylistStore store, Context context) {
		// The new playlist shares the loaded one's item and shuffle lists instead of copying them,
		// so changes through either show in both.
		Playlist p = store.playlist;
		this.id = p.id;
		this.name = p.name;
		this.summary = p.summary;
		this.image = p.image;
		this.type = p.type;
		this.source = p.source;
		this.folder = p.folder;
		this.items = p.items;
		this.shuffleOrder = p.shuffleOrder;
		this.shuffleMode = p.shuffleMode;
		this.repeatMode = p.repeatMode;
		this.expandState = p.expandState;
		this.lastModified = p.lastModified;
		this.playerState = p.playerState;
		this.currentIndex = p.currentIndex;
	}

	/** True when the track types array holds a playlist link that expanding resolves. */
	public static boolean isExpandable(Context context) {
		// Scans the resource array for an entry equal to "playlist", ignoring case.
		for (String type : context.getResources().getStringArray(R.array.Audioplayer_1580672961_a863490f98_track_types)) {
			if ("playlist".equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	public static void checkInitialized() {
	}

	public int size() {
		return this.items == null ? 0 : this.items.size();
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < this.size();
	}

	public AudioItem getItem(int i) {
		return this.isValidIndex(i) ? this.items.get(i) : null;
	}

	public String getItemUri(int i) {
		AudioItem item = this.getItem(i);
		return item == null ? null : item.uri;
	}

	public int getCurrentIndex() {
		return this.currentIndex;
	}

	public void setCurrentIndex(int i) {
		this.currentIndex = i;
	}

	public boolean isCurrentIndex(int i) {
		// The i >= 0 test keeps -1 from matching when there is no current track.
		return i >= 0 && i == this.currentIndex;
	}

	public AudioItem getCurrentItem() {
		return this.getItem(this.currentIndex);
	}

	/** Same playlist (by id), whatever its contents. */
	public boolean isSameAs(Playlist other) {
		return other != null && Objects.equals(this.id, other.id);
	}

	public void shuffle() {
		// Builds a fresh random permutation of 0 to size()-1 and replaces the old order; the
		// current index is left as it is.
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < this.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		this.shuffleOrder = order;
	}

	/**
	 * Moves to the next track in play order. A completed track is repeated with ONE_TRACK; past
	 * the end it wraps only with ALL_TRACKS, else it returns false and stays.
	 */
	public boolean next(AdvanceReason reason) {
		if (this.size() == 0) {
			return false;
		}
		// With ONE_TRACK a completed track stays current, but a MANUAL next still moves on.
		if (reason == AdvanceReason.TRACK_COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK
				&& this.isValidIndex(this.currentIndex)) {
			return true;
		}
		return this.step(1);
	}

	/** Mirror of next: moves back in play order, wrapping only with ALL_TRACKS. */
	public boolean previous() {
		return this.size() != 0 && this.step(-1);
	}

	private boolean step(int direction) {
		// Sequential play uses the identity order 0, 1, 2, ... built here, so both modes go
		// through the same walk.
		List<Integer> order = new ArrayList<>();
		if (this.shuffleMode == ShuffleMode.SHUFFLE) {
			// A missing order, or one left over from a different track count, is replaced before
			// use so every item is reachable.
			if (this.shuffleOrder == null || this.shuffleOrder.size() != this.size()) {
				this.shuffle();
			}
			order = this.shuffleOrder;
		} else {
			for (int i = 0; i < this.size(); i++) {
				order.add(i);
			}
		}
		int n = order.size();
		int position = order.indexOf(this.currentIndex);
		if (position == -1) {
			// When the current track is not in the order, forward starts at the first entry and
			// backward at the last.
			position = direction > 0 ? 0 : n - 1;
		} else {
			position += direction;
			if (position < 0 || position >= n) {
				if (this.repeatMode != RepeatMode.ALL_TRACKS) {
					return false;
				}
				// Wraps around with ALL_TRACKS: with 4 tracks, next from position 3 gives (4 + 4)
				// % 4 = 0 and previous from 0 gives (-1 + 4) % 4 = 3.
				position = (position + n) % n;
			}
		}
		// The order entry, not the position, becomes the index, so in shuffle mode the next track
		// can be any item.
		this.currentIndex = order.get(position);
		return true;
	}

	/** Reads a stream to its end as UTF-8 text. */
	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Bytes are collected first and decoded once, so a multi-byte UTF-8 character split across
		// two reads still decodes correctly.
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Loads and saves a playlist as JSON in an app-private file. Another thread may set state to
	 * CANCELLED; a cancelled load keeps no data.
	 */
	public static class PlaylistStore {

		public enum StoreState { PENDING, RUNNING, CANCELLED, FAILED }

		/**
		 * volatile so that a CANCELLED set from another thread is seen by a running load or save.
		 */
		public volatile StoreState state = StoreState.PENDING;
		/** When the file was saved (ms since the epoch). */
		public long timestamp;
		private Playlist playlist;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return this.state == StoreState.CANCELLED;
		}

		/** @throws java.io.FileNotFoundException when there is no such file */
		public void load(Context context, String filename) throws IOException {
			// begin and fail never overwrite CANCELLED, so a cancel stays visible whatever happens
			// after it.
			this.begin();
			try (InputStream in = context.openFileInput(filename)) {
				JSONObject json = new JSONObject(read(in));
				Playlist p = fromJson(json);
				// A file without a timestamp fails the whole load with a JSONException wrapped in
				// IOException.
				this.timestamp = json.getLong("timestamp");
				// The file is still parsed after a cancel, but the result is dropped.
				this.playlist = this.isCancelled() ? null : p;
			} catch (IOException | JSONException | RuntimeException e) {
				throw this.fail(e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			this.begin();
			try {
				long now = System.currentTimeMillis();
				// The timestamp is written into the same JSON object as the playlist fields, which
				// is where load reads it back.
				byte[] data = toJson(this.playlist).put("timestamp", now).toString().getBytes(StandardCharsets.UTF_8);
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(data);
				}
				this.timestamp = now;
			} catch (IOException | JSONException e) {
				throw this.fail(e);
			}
		}

		private void begin() {
			if (!this.isCancelled()) {
				this.state = StoreState.RUNNING;
			}
		}

		private IOException fail(Exception e) {
			if (!this.isCancelled()) {
				this.state = StoreState.FAILED;
			}
			return e instanceof IOException ? (IOException) e : new IOException(e);
		}

		private static String name(Enum<?> e) {
			return e == null ? null : e.name();
		}

		private static <E extends Enum<E>> E valueOf(JSONObject o, String key, Class<E> cls, E fallback) throws JSONException {
			// A missing key gives the fallback; a present but unknown name throws.
			return o.has(key) ? Enum.valueOf(cls, o.getString(key)) : fallback;
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				items.put(new JSONObject().put("title", item.title).put("artist", item.artist).put("album", item.album)
						.put("year", item.year).put("uri", item.uri).put("description", item.description)
						.put("trackType", name(item.trackType)));
			}
			// org.json's put with a null value leaves the key out, so null fields and a null
			// shuffleOrder are simply absent from the file.
			return new JSONObject().put("id", p.id).put("name", p.name).put("summary", p.summary).put("image", p.image)
					.put("type", p.type).put("source", p.source).put("folder", p.folder).put("items", items)
					.put("shuffleOrder", p.shuffleOrder == null ? null : new JSONArray(p.shuffleOrder))
					.put("shuffleMode", name(p.shuffleMode)).put("repeatMode", name(p.repeatMode))
					.put("expandState", name(p.expandState)).put("playerState", name(p.playerState))
					.put("lastModified", p.lastModified).put("currentIndex", p.currentIndex);
		}

		private static Playlist fromJson(JSONObject o) throws JSONException {
			Playlist p = new Playlist();
			// optString with a null fallback turns those absent keys back into null.
			p.id = o.optString("id", null);
			p.name = o.optString("name", null);
			p.summary = o.optString("summary", null);
			p.image = o.optString("image", null);
			p.type = o.optString("type", null);
			p.source = o.optString("source", null);
			p.folder = o.optString("folder", null);
			// items, lastModified and currentIndex are required: without any of them fromJson
			// throws JSONException.
			JSONArray items = o.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject json = items.getJSONObject(i);
				AudioItem item = new AudioItem(json.optString("uri", null), json.optString("title", null),
						json.optString("description", null), valueOf(json, "trackType", AudioItem.TrackType.class, AudioItem.TrackType.AUDIO));
				item.artist = json.optString("artist", null);
				item.album = json.optString("album", null);
				item.year = json.optString("year", null);
				p.items.add(item);
			}
			JSONArray order = o.optJSONArray("shuffleOrder");
			// An absent shuffleOrder stays null rather than empty, and step builds a fresh order
			// when shuffling.
			p.shuffleOrder = order == null ? null : new ArrayList<>();
			for (int i = 0; order != null && i < order.length(); i++) {
				p.shuffleOrder.add(order.getInt(i));
			}
			p.shuffleMode = valueOf(o, "shuffleMode", ShuffleMode.class, ShuffleMode.SEQUENTIAL);
			p.repeatMode = valueOf(o, "repeatMode", RepeatMode.class, RepeatMode.OFF);
			p.expandState = valueOf(o, "expandState", PlaylistExpander.ExpanderState.class, null);
			p.playerState = valueOf(o, "playerState", AudioService.State.class, AudioService.State.Stopped);
			p.lastModified = o.getLong("lastModified");
			p.currentIndex = o.getInt("currentIndex");
			return p;
		}
	}

	/**
	 * Builds a playlist from track arrays. Unless built FROM_RESOURCES, each playlist link (.pls or
	 * .m3u over HTTP) is replaced by the stream it names.
	 */
	public static class PlaylistExpander {

		public enum ExpanderState { PENDING, RUNNING, CANCELLED, FROM_RESOURCES, EXPANDED }

		public String id, name, summary, image, type, ownerClassName;
		public RefreshMode refreshMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public volatile ExpanderState state = ExpanderState.PENDING;
		/**
		 * Read inside the loop of build; cancel may be called from another thread while it runs.
		 */
		private volatile boolean cancelled;
		private final List<AudioItem> items;

		public PlaylistExpander(Context context) {
			this.items = new ArrayList<>();
		}

		public PlaylistExpander(String id, List<AudioItem> items) {
			this.id = id;
			// Copies the list, so later changes to the caller's list do not affect the expander.
			this.items = new ArrayList<>(items);
		}

		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.items.clear();
			this.addTracks(files, titles, descriptions, types);
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// files sets the count: titles, descriptions and types must each have at least
			// files.length entries, since entry i of each is read.
			for (int i = 0; i < files.length; i++) {
				this.items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
			}
			return this;
		}

		public void cancel() {
			this.cancelled = true;
			this.state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return this.cancelled;
		}

		/** @return the playlist, or null when cancelled */
		public Playlist build() {
			// FROM_RESOURCES skips link resolving and builds straight from the tracks as given.
			if (this.state != ExpanderState.FROM_RESOURCES) {
				// Cancellation is checked before starting, before each track and after the loop,
				// so a cancel stops at the next track and build returns null.
				if (this.cancelled) {
					return null;
				}
				this.state = ExpanderState.RUNNING;
				for (AudioItem item : this.items) {
					if (this.cancelled) {
						return null;
					}
					if (item.trackType == AudioItem.TrackType.PLAYLIST) {
						resolve(item);
					}
				}
				if (!this.cancelled) {
					this.state = ExpanderState.EXPANDED;
				}
			}
			if (this.cancelled) {
				return null;
			}
			Playlist p = new Playlist();
			p.id = this.id;
			p.name = this.name;
			p.summary = this.summary;
			p.image = this.image;
			p.type = this.type;
			p.source = this.ownerClassName;
			p.folder = "audio";
			p.items = new ArrayList<>(this.items);
			p.lastModified = System.currentTimeMillis();
			p.shuffleMode = this.shuffleMode;
			p.repeatMode = this.repeatMode;
			// A shuffled playlist gets its order now, so step has one ready on the first move.
			if (p.shuffleMode == ShuffleMode.SHUFFLE) {
				p.shuffle();
			}
			// Records FROM_RESOURCES or EXPANDED, so a loaded playlist tells whether its links
			// were resolved.
			p.expandState = this.state;
			return p;
		}

		/** Points the item at the first entry of the .pls or .m3u it links to; leaves it as it was on failure. */
		private static void resolve(AudioItem item) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				String body;
				try (InputStream in = connection.getInputStream()) {
					body = read(in);
				} finally {
					connection.disconnect();
				}
				// Any body containing "[playlist]" is read as PLS, anything else as M3U.
				boolean pls = body.toLowerCase(Locale.ROOT).contains("[playlist]");
				for (String line : body.split("\\r?\\n")) {
					line = line.trim();
					String stream = null;
					// PLS takes the value of the first FileN= line; M3U takes the first line that
					// is neither blank nor a # comment, so "#EXTM3U", then "#EXTINF:...", then a
					// stream line resolves to that stream line.
					if (pls && line.matches("(?i)file\\d+=.+")) {
						stream = line.substring(line.indexOf('=') + 1).trim();
					} else if (!pls && line.length() > 0 && !line.startsWith("#")) {
						stream = line;
					}
					if (stream != null) {
						// Resolved items become STREAM tracks, so a second build does not fetch
						// them again.
						item.uri = stream;
						item.trackType = AudioItem.TrackType.STREAM;
						return;
					}
				}
			} catch (Exception e) {
				// An unreachable or unreadable link stays as it was.
			}
		}
	}
}
