/*
 * Runs as a MetadataTask. doInBackground reads tags from the asset's byte range through
 * MediaMetadataRetriever, and onPostExecute passes the resulting array, together with the
 * listener, to deliver.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a packaged asset opened with AssetManager.openFd and closes the descriptor.
 * A file that cannot be read gives no tags, so the listener is still called.
 */
public class AssetTagTask extends MetadataTask<AssetFileDescriptor, String[]> {
	private final TagListener listener;

	public AssetTagTask(TagListener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The descriptor may cover more than this asset, so the start offset and length limit
			// reading to the asset's own bytes.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// When setting the source or reading fails, a four-element array of nulls is returned,
			// so onPostExecute still runs with a result.
			return new String[4];
		} finally {
			// The retriever and the descriptor are released on every path, including failure.
			release(retriever);
			try {
				file.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		deliver(this, this.listener, tags);
	}
}
