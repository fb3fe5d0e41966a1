/*
 * Persists a registered cache map. onStartCommand first puts the service in the foreground.
 * IntentService then queues each intent for onHandleIntent on a worker thread, which looks up the
 * map, writes it and reports by local broadcast. AudioCacheUpdater calls the static write and
 * showNotification directly, so both services share the file format and the notification.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that app-private file
 * and broadcasts SAVED, CANCELLED (no map registered) or ERROR with FILENAME. It is started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the work is queued, so the foreground
        // requirement of startForegroundService is met promptly. Repeated starts reuse the same id
        // and replace the notification.
        showNotification(this, 0x5A7E);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(FileDownloader.EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // CANCELLED is the default. It is kept when no map is registered under the name, in which
        // case nothing is written.
        String action = AudioCacheService.AudioCacheSaverReceiver.CANCELLED;
        if (map != null)
            try {
                write(this, fileName, map);
                action = AudioCacheService.AudioCacheSaverReceiver.SAVED;
            } catch (IOException | JSONException e) {
                action = AudioCacheService.AudioCacheSaverReceiver.ERROR;
            }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(FileDownloader.EXTRA + "FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Writes the map as JSON to the app-private file. */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // The JSON is built and encoded before the file is opened. A JSONException therefore
        // leaves the existing file untouched, while openFileOutput truncates the file as soon as
        // it opens it.
        byte[] json = map.toJSON().getBytes("UTF-8");
        try (OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE)) {
            out.write(json);
        }
    }

    /**
     * Puts the service in the foreground with a small notification on the "audio_cache" channel,
     * which AudioCacheService creates.
     */
    static void showNotification(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build());
    }
}
