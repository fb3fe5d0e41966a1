/*
 * Runs file downloads as a queued background service: onStartCommand records each request's source
 * URI in pending, or marks it in cancelled for a cancel request, and then queues the intent;
 * onHandleIntent takes intents one at a time on a worker thread and hands downloads to download.
 * Every outcome goes out as a local broadcast that repeats all of the request's extras, so a
 * receiver can tell which request it belongs to. The two sets are the state shared between the
 * main thread and the worker, which is why they are synchronized.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts that echo the request's extras. A CANCEL
 * action stops the queued or running download of its FROM_URI and deletes the partial file.
 */
public class FileDownloader extends IntentService {

    /**
     * Prefix of every extra name read from requests and written to broadcasts, such as EXTRA +
     * "FROM_URI".
     */
    static final String EXTRA = "com.elrizo.ShreyaGhoshalSongs.extra.";
    public static final String ACTION_CANCEL = "com.elrizo.ShreyaGhoshalSongs.FileDownloader.action.CANCEL";

    // URIs queued or downloading, and those of them that are cancelled.
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel mark is set at once,
        // even while the worker is inside the read loop for the same URI.
        String fromURI = intent != null ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
        if (fromURI != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // A cancel for a URI that is neither queued nor downloading is dropped, so it
                // cannot block a later request for that URI.
                if (pending.contains(fromURI))
                    cancelled.add(fromURI);
            } else {
                pending.add(fromURI);
            }
        }
        // A cancel request goes through the queue too, so the service stops once the queue is done.
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromURI = intent.getStringExtra(EXTRA + "FROM_URI");
        if (fromURI == null)
            return;
        try {
            download(intent, fromURI, intent.getStringExtra(EXTRA + "TO_PATH"));
        } finally {
            // Clearing both marks whatever the outcome lets a later request for the same URI start
            // fresh.
            pending.remove(fromURI);
            cancelled.remove(fromURI);
        }
    }

    private void download(Intent request, String fromURI, String toPath) {
        File file = new File(toPath);
        // A download cancelled while still queued ends here with CANCELLED and never opens a
        // connection.
        if (cancelled.contains(fromURI)) {
            broadcast(request, AudioCacheService.FileDownloaderReceiver.CANCELLED, null);
            return;
        }
        // Without OVERWRITE an existing file counts as done and is reported DOWNLOADED with no
        // network access.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            broadcast(request, AudioCacheService.FileDownloaderReceiver.DOWNLOADED, null);
            return;
        }
        broadcast(request, AudioCacheService.FileDownloaderReceiver.DOWNLOADING, null);
        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                fail(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Matching is a case-insensitive prefix test, so an entry "text/html" also rejects
            // "text/html; charset=utf-8".
            if (type != null && unacceptable != null)
                for (String mime : unacceptable)
                    if (type.toLowerCase().startsWith(mime.toLowerCase())) {
                        fail(request, "Unacceptable content type: " + type);
                        return;
                    }
            // total is -1 when the server sends no length, and receivers get that value as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong(), done = 0, lastReport = 0;
            InputStream in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            // The cancel mark is checked before each buffer is written, so a cancel is noticed at
            // the next read of up to 8192 bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (cancelled.contains(fromURI)) {
                    out.close();
                    file.delete();
                    broadcast(request, AudioCacheService.FileDownloaderReceiver.CANCELLED, null);
                    return;
                }
                out.write(buffer, 0, n);
                done += n;
                long now = System.nanoTime() / 1000000;
                // Progress goes out at most once per 250 ms, which keeps the broadcast rate low on
                // fast connections.
                if (now - lastReport >= 250) {
                    lastReport = now;
                    progress(request, done, total);
                }
            }
            out.close();
            // A last report after the loop makes the final byte count reach receivers even when
            // the throttle skipped it.
            progress(request, done, total);
            broadcast(request, AudioCacheService.FileDownloaderReceiver.DOWNLOADED, null);
        } catch (IOException | RuntimeException e) {
            try {
                // Closing first releases the file before fail deletes it.
                if (out != null)
                    out.close();
            } catch (IOException ignored) {
            }
            fail(request, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void fail(Intent request, String message) {
        // Any failure removes whatever was written at TO_PATH, so no partial file is left for the
        // OVERWRITE check to take as complete.
        new File(request.getStringExtra(EXTRA + "TO_PATH")).delete();
        broadcast(request, AudioCacheService.FileDownloaderReceiver.ERROR, message);
    }

    private void progress(Intent request, long done, long total) {
        Intent intent = result(request, AudioCacheService.FileDownloaderReceiver.PROGRESS_CHANGED);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent request, String action, String errorMessage) {
        Intent intent = result(request, action);
        if (errorMessage != null)
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // A broadcast carrying the request's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY...
    private static Intent result(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }
}
