/*
 * Reads a remote track's tags on a worker thread and passes them to the listener on the main
 * thread. doInBackground opens the address with MediaMetadataRetriever. onPostExecute hands on its
 * result through deliver, and after a failed read that result is an array of four nulls.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a remote address. A source that cannot be read gives no tags, so
 * the listener is still called.
 */
public class RemoteTagTask extends MetadataTask<String, String[]> {
	private final TagListener listener;

	public RemoteTagTask(TagListener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return new String[4];
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		deliver(this, this.listener, tags);
	}
}
