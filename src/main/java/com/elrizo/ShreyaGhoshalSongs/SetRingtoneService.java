/*
 * Runs one ringtone job per intent on the IntentService worker thread. onHandleIntent takes the
 * folder and the media-store flag column from the type extra and opens the track from assets or
 * from its URL. copy() then writes it through the media store from API 29 on, or to a file that is
 * registered afterwards. Every run ends in exactly one local broadcast.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, registers it with the
 * media store and makes it the default sound of that type (RingtoneManager TYPE_RINGTONE 1,
 * TYPE_NOTIFICATION 2, TYPE_ALARM 4). Broadcasts RINGTONE_SET (extra URI) or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.elrizo.ShreyaGhoshalSongs.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra means ringtone, and any type other than notification or alarm also
		// keeps the ringtone folder and column.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String directory = Environment.DIRECTORY_RINGTONES, column = MediaStore.Audio.Media.IS_RINGTONE;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			column = MediaStore.Audio.Media.IS_NOTIFICATION;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
			column = MediaStore.Audio.Media.IS_ALARM;
		}
		Intent result;
		ContentResolver resolver = this.getContentResolver();
		// For asset items, item.uri is a path under the folder extra. try-with-resources closes
		// the input on every outcome.
		try (InputStream in = item.isAsset() ? this.getAssets().open(folder + "/" + item.uri)
				: new URL(item.uri).openStream()) {
			String name = Uri.parse(item.uri).getLastPathSegment();
			String mimeType = URLConnection.guessContentTypeFromName(name);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			values.put(column, true);
			Uri uri;
			if (Build.VERSION.SDK_INT >= 29) {
				// Scoped storage: the media store places the file in the public folder and the copy
				// goes through it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(in, resolver.openOutputStream(uri));
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				// If the store refuses the row, the default sound points at the file itself.
				if (uri == null) {
					uri = Uri.fromFile(file);
				}
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "URI", uri.toString());
		} catch (Exception e) {
			e.printStackTrace();
			result = new Intent(PREFIX + "ERROR");
		}
		// An intent matches a filter only if the filter lists all of the intent's categories, so
		// receivers' filters must include CATEGORY_DEFAULT.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try (OutputStream target = out) {
			byte[] buffer = new byte[8192];
			// read returns -1 at the end, so a 20,000-byte source is written as 8192, 8192 and
			// 3616 bytes. Only out is closed here; the caller owns in.
			for (int n; (n = in.read(buffer)) > 0;) {
				target.write(buffer, 0, n);
			}
		}
	}
}
