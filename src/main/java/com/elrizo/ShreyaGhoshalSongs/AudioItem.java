/*
 * A Parcelable value for one playlist track, holding string tags, a uri and a TrackType. The uri
 * decides how the track is played. A uri without a scheme is an asset name, and an http(s) uri is
 * shareable; an http(s) uri on an AUDIO item can also be cached. equals and hashCode compare every
 * field, while isSameTrack compares only the normalized uri.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One playlist track: an asset file name, a remote file or a stream address, with its tags.
 */
public class AudioItem implements Parcelable {

	/**
	 * The fields start as empty strings, but the four-argument constructor and createFromParcel
	 * can still set them to null.
	 */
	public String title = "", artist = "", album = "", year = "", uri = "", description = "";
	public TrackType trackType = TrackType.AUDIO;

	/** Kind of track, as named in the track types array. */
	public enum TrackType {
		AUDIO, STREAM, PLAYLIST;

		/**
		 * STREAM and PLAYLIST both count as live, so only AUDIO items pass isCacheable.
		 */
		public boolean isLiveStream() {
			return this != AUDIO;
		}

		/** "audio", "stream" or "playlist"; anything else is AUDIO. */
		public static TrackType parse(String s) {
			for (TrackType type : values()) {
				// equalsIgnoreCase returns false for null, so a null name falls through to AUDIO.
				if (type.name().equalsIgnoreCase(s)) {
					return type;
				}
			}
			return AUDIO;
		}
	}

	public AudioItem() {
	}

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = type;
	}

	public static AudioItem empty() {
		return new AudioItem();
	}

	public static String normalizeUri(String uri) {
		return uri == null ? "" : uri.trim();
	}

	/** Both present and naming the same address (ignoring case and surrounding blanks). */
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	public boolean hasShareableUri() {
		String u = normalizeUri(this.uri).toLowerCase();
		return u.startsWith("http://") || u.startsWith("https://");
	}

	public boolean isAsset() {
		// Any uri without "://" is treated as a file name inside the playlist's asset folder, such
		// as "track1.mp3".
		return this.uri != null && this.uri.length() > 0 && !this.uri.contains("://");
	}

	/** A remote file that can be downloaded, not a live stream. */
	public boolean isCacheable() {
		return this.hasShareableUri() && !this.trackType.isLiveStream();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return Objects.equals(this.title, other.title) && Objects.equals(this.artist, other.artist)
				&& Objects.equals(this.album, other.album) && Objects.equals(this.year, other.year)
				&& Objects.equals(this.uri, other.uri) && Objects.equals(this.description, other.description)
				&& this.trackType == other.trackType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.title, this.artist, this.album, this.year, this.uri, this.description, this.trackType);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.title);
		dest.writeString(this.artist);
		dest.writeString(this.album);
		dest.writeString(this.year);
		dest.writeString(this.uri);
		dest.writeString(this.description);
		dest.writeString(this.trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.title = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.uri = in.readString();
			item.description = in.readString();
			// valueOf needs the exact name written by writeToParcel; an unknown or null name
			// throws.
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
