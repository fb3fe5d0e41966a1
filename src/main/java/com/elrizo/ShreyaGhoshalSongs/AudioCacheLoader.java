/*
 * Loads a saved audio cache on the IntentService worker thread. The named file is parsed through
 * read, and the map is registered only when parsing succeeds. The outcome goes out as a local
 * broadcast. read is static and is also called directly by AudioCacheUpdater.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache file FILENAME into a new map, registers it with
 * AudioCacheService.registerCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME,
 * echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(FileDownloader.EXTRA + "FILENAME");
        String action;
        // registerCache is reached only after a complete read, so nothing is registered for a
        // missing or unparsable file.
        try {
            AudioCacheService.registerCache(fileName, read(this, fileName));
            action = AudioCacheService.AudioCacheLoaderReceiver.LOADED;
        } catch (FileNotFoundException e) {
            action = AudioCacheService.AudioCacheLoaderReceiver.FILE_NOT_FOUND;
        } catch (IOException | JSONException | RuntimeException e) {
            action = AudioCacheService.AudioCacheLoaderReceiver.ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(FileDownloader.EXTRA + "FILENAME", fileName);
        result.putExtra(FileDownloader.EXTRA + "MERGE_AND_DELETE",
                intent.getBooleanExtra(FileDownloader.EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Reads a map written by AudioCacheSaver.write; FileNotFoundException when the file is absent. */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        String json;
        try (InputStream in = context.openFileInput(fileName)) {
            json = Playlist.read(in);
        }
        // The map gets the default capacity and no delete callback. If a file holds more entries
        // than getDefaultCacheSize, the earliest entries are evicted while loading, and their
        // files are deleted without a report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.fromJSON(json);
        return map;
    }
}
