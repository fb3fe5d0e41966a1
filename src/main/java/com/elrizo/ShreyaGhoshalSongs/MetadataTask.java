/*
 * Shared helpers for track-info tasks: readTags pulls four tags from a MediaMetadataRetriever in a
 * fixed order, deliver passes them to a TagListener only while the task is not cancelled, and
 * release frees the retriever.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's info for the track info dialog, so that one field can
 * hold and cancel whichever is running.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	public interface TagListener {
		void onTagsLoaded(String title, String album, String artist, String year);
	}

	/** Title, album, artist and year of the retriever's source, null where a tag is missing. */
	static String[] readTags(MediaMetadataRetriever retriever) {
		// The array order (title, album, artist, year) is the order in which deliver reads indexes
		// 0 to 3.
		return new String[] { retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// Any exception from release is printed and swallowed, so cleanup cannot fail the
			// task.
			retriever.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Hands the tags to the listener unless the task was cancelled. */
	static void deliver(MetadataTask<?, ?> task, TagListener listener, String[] tags) {
		if (!task.isCancelled() && listener != null) {
			listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
		}
	}
}
