/*
 * Handles one queued request at a time on the IntentService worker thread, after going foreground
 * through AudioCacheSaver.showNotification. It reads the cache with AudioCacheLoader.read and
 * rewrites it with AudioCacheSaver.write, so the file format matches the loader and saver. Other
 * actions are ignored without a broadcast.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks KEY
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered map, else the file's), saves
 * it and broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.elrizo.ShreyaGhoshalSongs.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showNotification(this, 0x0B7A);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and unknown actions return before any work, so they produce no broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra(FileDownloader.EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(FileDownloader.EXTRA + "KEY");
        String action = AudioCacheService.AudioCacheUpdaterReceiver.SAVED;
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            // If a map is registered under the name, it is changed in memory as well as on disk.
            // Otherwise the file is loaded, and a missing file starts a new map with the default
            // size.
            if (map == null)
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            // Path, downloaded flag and status are all set before saving. setStatus also calls the
            // map's status callback when one is set.
            map.setPath(key, intent.getStringExtra(FileDownloader.EXTRA + "PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException | JSONException | RuntimeException e) {
            action = AudioCacheService.AudioCacheUpdaterReceiver.ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied into the result, so receivers get KEY, PATH, the autoplay
        // extras and the file name back unchanged.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
