/*
 * Keeps an in-memory AudioCacheMap of audio items, downloads items into it through a separate
 * downloader service, and has saver, loader and updater services write or read that map under
 * named cache files. Requests come in as start-command intents or as direct calls through the
 * binder. Results come back as local broadcasts, caught by four inner receivers that are
 * registered in onCreate and unregistered in onDestroy. Those receivers update item status, the
 * pending-download set and the active download count, then re-broadcast the outcome under this
 * service's own actions. A static name-to-map registry lets the other services reach a map by
 * cache file name. Each status change stamps lastChangeTime, and a save starts when that stamp is
 * newer than the last finished save, for example when the last active download ends or on destroy.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.elrizo.ShreyaGhoshalSongs.CacheItem.CacheItemStatus;
import com.elrizo.ShreyaGhoshalSongs.CacheStatusListener.CacheStatusCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * Cache file name the service treats as current. It is the fallback name for SAVE_CACHE and
     * LOAD_CACHE requests without FILENAME, and it is stamped on download intents as
     * AUDIO_CACHE_FILENAME. Incoming download broadcasts are compared against it to tell whether
     * they belong to this cache; switchCache is the shown code that changes it.
     */
    String currentFileName = "";
    /**
     * Names of the save and the load in flight, empty when none. startSaver and startLoad refuse a
     * second job for the same name, and the receivers ignore results whose name does not match.
     * queuedFileName names a load to start once the running save ends. Only queuedFileName has an
     * initializer here; the other two start null until onCreate sets them to empty.
     */
    private String savingFileName,
            loadingFileName,
            queuedFileName = "";
    /**
     * All are wall-clock milliseconds. The order of the first two alone decides hasPendingChanges;
     * a save counts from when it was started, so changes made while it runs stay pending.
     */
    private long lastChangeTime,
            lastSaveTime,
            saveStartTime;
    /**
     * Raised once per started download in showForegroundNotification and lowered by the
     * download-ending broadcasts the service is tracking. It is clamped at 0, and reaching 0
     * triggers saveIfChanged and leaves the foreground.
     */
    private int activeDownloadCount = 0;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs with a download queued or running. The set is created on first add and set back to null
     * as soon as it empties, so null means no pending downloads; isPendingDownload treats null as
     * empty.
     */
    private Set<String> pendingDownloads;
    /**
     * When non-null, statusCallback forwards each status change to this listener after sending its
     * own broadcast.
     */
    private CacheStatusCallback statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static, so it is shared across service instances and read by other components through
     * getCache. It is created on the first registerCache call with a non-empty name, and until
     * then getCache returns null for every name.
     */
    private static Map<String,AudioCacheMap> cachesByName;

    /**
     * Declared above cacheMap so it is already assigned when cacheMap's initializer runs, because
     * field initializers run in declaration order. It turns a map's delete result into a DELETED
     * broadcast or an ERROR broadcast whose message holds the path.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback =
            new AudioCacheMap.CacheDeleteCallback() {
                @Override
                public final void onItemDeleted(String fileName, String path, boolean deleted) {
                    if (deleted) {
                        broadcastDeleted(fileName, path);
                    } else {
                        broadcastErrorMessage(fileName,
                                getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * The map this service works on. It is replaced by switchCache and mergeCache and set to null
     * in onDestroy. Its statusCallback is attached in onCreate, not here, so changes made before
     * onCreate do not stamp lastChangeTime.
     */
    AudioCacheMap cacheMap =
            new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Attached as the statusCallback of the current map. Stamping lastChangeTime here is what
     * makes hasPendingChanges report unsaved work, and the STATUS_CHANGE broadcast carries the
     * status as its enum name.
     */
    private CacheStatusCallback statusCallback =
            new CacheStatusCallback(){
                @Override
                public final void onStatusChanged(String fileName, CacheItemStatus status) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastStatusChange(fileName, status);
                    if (statusListener != null)
                        statusListener.onStatusChanged(fileName, status);
                }
            };

    /**
     * Assigned in onCreate. All receiver registrations and broadcasts in this service go through
     * it, so they stay inside the app's process.
     */
    LocalBroadcastManager broadcaster;

    /* Begin the Service lifecycle */

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance, through which clients
        // call the public methods directly.
        return serviceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers below are registered and before any broadcast is sent.
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Initialised here, ahead of the isConnected checks that startDownload and deleteItem
        // make.
        NetworkChecker.init(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The "audio_cache" id must match the one
        // getNotificationBuilder passes, or download notifications would have no channel on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null map, or the AudioCacheMap.EMPTY instance, with a new default-size map
        // before the status callback is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(
                    getDefaultCacheSize(),
                    deleteCallback
            );
        }
        // From here on, item status changes stamp lastChangeTime, broadcast STATUS_CHANGE and
        // reach statusListener.
        cacheMap.statusCallback = statusCallback;
        // Each receiver is created and registered only while its field is null; onDestroy nulls
        // the fields after unregistering, which keeps registration to one per receiver. This one
        // listens for the five downloader actions.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(FileDownloaderReceiver.DOWNLOADED);
            filter.addAction(FileDownloaderReceiver.DOWNLOADING);
            filter.addAction(FileDownloaderReceiver.PROGRESS_CHANGED);
            filter.addAction(FileDownloaderReceiver.CANCELLED);
            filter.addAction(FileDownloaderReceiver.ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Saver results (saved, cancelled, error) are matched against savingFileName by the
        // receiver.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheSaverReceiver.SAVED);
            filter.addAction(AudioCacheSaverReceiver.CANCELLED);
            filter.addAction(AudioCacheSaverReceiver.ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        // Loader results, including FILE_NOT_FOUND, are matched against loadingFileName unless
        // they carry MERGE_AND_DELETE.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheLoaderReceiver.LOADED);
            filter.addAction(AudioCacheLoaderReceiver.FILE_NOT_FOUND);
            filter.addAction(AudioCacheLoaderReceiver.CANCELLED);
            filter.addAction(AudioCacheLoaderReceiver.ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        // Updater results report downloads that belong to another cache file and were written into
        // that file's map.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheUpdaterReceiver.SAVED);
            filter.addAction(AudioCacheUpdaterReceiver.CANCELLED);
            filter.addAction(AudioCacheUpdaterReceiver.ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late broadcast reaches the map after it is
        // dropped below.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cacheMap is still set. startSaver registers the map under currentFileName, so
        // the saver can still fetch it by name after this service lets go of it.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay reachable through the static registry, so its callbacks are
            // detached and it cannot call back into a destroyed service.
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; an action not listed falls through to the return unchanged.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.elrizo.ShreyaGhoshalSongs.AudioCache.action.START")) {
            // Starting the service needs no further work.
        } else if (action.equals("com.elrizo.ShreyaGhoshalSongs.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFileName. If both are empty, the
            // name stays empty and startSaver ignores it.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // With ONLY_IF_CHANGED set, the save runs only when hasPendingChanges is true. For
            // example, lastChangeTime 5000 and lastSaveTime 4000 saves, while lastChangeTime 3000
            // skips the save.
            if (!intent.getBooleanExtra("com.elrizo.ShreyaGhoshalSongs.extra.ONLY_IF_CHANGED", false) || hasPendingChanges())
                saveCache(fileName);
        } else if (action.equals("com.elrizo.ShreyaGhoshalSongs.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // startLoad ignores an empty name and a name whose load is already in flight.
            startLoad(fileName);
        } else if (action.equals("com.elrizo.ShreyaGhoshalSongs.AudioCache.action.SET_ITEM")) {
            // This action is accepted but not handled here.
        } else if (action.equals("com.elrizo.ShreyaGhoshalSongs.AudioCache.action.DOWNLOAD")) {
            // overwrite, autoplay and the optional autoplay PendingIntent are handed to
            // startDownload unchanged; the item key is the source URI.
            boolean overwrite = intent.getBooleanExtra("com.elrizo.ShreyaGhoshalSongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elrizo.ShreyaGhoshalSongs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.ShreyaGhoshalSongs.extra.AUTOPLAY_INTENT");
            String fromURI = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.FROM_URI");
            startDownload(fromURI, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.elrizo.ShreyaGhoshalSongs.AudioCache.action.DELETE")) {
            // The item to delete is keyed by its source URI, the same key the download path uses.
            deleteItem(intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    /* Begin static methods to manage AudioCacheMaps by filename */

    // Enable external object to access a cache by filename.
    public static void registerCache(String fileName, AudioCacheMap map) {
        // Empty or null names are ignored. A null map removes the entry for that name, and a
        // non-null map replaces any map already stored under it.
        if (fileName != null && fileName.length() > 0) {
            if (cachesByName == null)
                cachesByName = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cachesByName != null)
            if (map != null)
                cachesByName.put(fileName, map);
            else
                cachesByName.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name, when the registry has not been created yet, or when no map
     * is stored under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cachesByName != null)
            return cachesByName.get(fileName);
        return null;
    }

    /**
     * Handles a LOADED broadcast that carries MERGE_AND_DELETE. The map loaded under fileName is
     * taken from the registry, given this service's callbacks, merged with the current map via
     * newCache.merge(cacheMap) and adopted as current under the unchanged currentFileName. Then
     * the fileName file is deleted asynchronously, marked not found and dropped from the registry.
     * For example, with current "a" and loaded "b", b's map becomes current and is registered as
     * "a", file b is removed, and "notfound_b" is set. Returns true only when that adoption
     * happened.
     */
    private boolean mergeCache(String fileName) {
        // If our new cache is null or current, do nothing.
        if (fileName == null || fileName.length() == 0 || fileName.equals(currentFileName))
            return false;
        // If our new cache does not exist, do nothing.
        AudioCacheMap newCache = getCache(fileName);
        // Nothing was registered under that name, so the current map is kept and no file is
        // touched.
        if (newCache == null)
            return false;
        // If our new cache is non-null, merge into it.
        if (newCache != null) {
            // Set the callbacks.
            newCache.deleteCallback = deleteCallback;
            newCache.statusCallback = statusCallback;
            // If the new cache is not already our current cache, merge our current into it.
            if (newCache != cacheMap && cacheMap != null)
                newCache.merge(cacheMap);
            cacheMap = newCache;
            // Re-registers the adopted map under the current name, so a later save of
            // currentFileName writes the merged contents. An empty currentFileName is ignored by
            // registerCache.
            registerCache(currentFileName, cacheMap);
        }
        // Delete the merged cache file on an async task.
        File file = getFileStreamPath(fileName);
        final String path = file.getAbsolutePath();
        if (file.exists()) {
            FileDeleteTask.FileDeleteCallback deleteCallback =
                new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onFileDeleted(boolean result) { }
            };
            FileDeleteTask deleteTask = new FileDeleteTask(deleteCallback);
            deleteTask.execute(path);
        }
        // Sets the "notfound_" flag for the merged file name so it is recorded as gone.
        markNotFound(this, fileName);
        if (fileName != null && fileName.length() > 0 && cachesByName != null)
            cachesByName.remove(fileName);
        return true;
    }

    /**
     * Saves the current map under the given name. startSaver skips an empty name, a null map and a
     * name whose save is still running.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * If no map is registered under fileName, a fresh empty map of default size becomes current,
     * is registered under that name and is filled by an asynchronous load. Otherwise the
     * registered map is adopted, with the old map merged into it when merge is true and the two
     * differ. currentFileName is updated in both cases.
     */
    final void switchCache(String fileName, boolean merge) {
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cacheMap.statusCallback = statusCallback;
            registerCache(fileName, cacheMap);
            startLoad(fileName);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusCallback = statusCallback;
            if (merge && cacheMap != null && newCache != cacheMap)
                newCache.merge(cacheMap);
            cacheMap = newCache;
        }
        currentFileName = fileName;
    }

    /**
     * Saves under currentFileName only when there are changes newer than the last finished save.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Both stamps start at 0, so this is false until the first status change. Because lastSaveTime
     * takes the save's start time, a save started at 1000 and finished at 2000 leaves a change
     * made at 1500 pending, since 1000 < 1500.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }


    /* Begin notification methods */

    private void showForegroundNotification(Notification notification) {
        // Every download that startDownload starts raises this count. Download-ending broadcasts
        // lower it.
        activeDownloadCount++;
        // Uses the same notification id that PROGRESS_CHANGED updates with notify, so progress
        // replaces this notification instead of adding a new one.
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and then reused. Later calls change the content text or progress on this same
        // builder, so a progress bar set by an earlier PROGRESS_CHANGED stays on it until another
        // call changes it.
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Writes the boolean "notfound_" plus the file name into the private "AudioCacheService"
     * preferences; apply() commits in the background. Null or empty names write nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }


    /* Begin download methods */

    public boolean download(String fromURI) {
        // Plain download: no overwrite, no autoplay and no autoplay PendingIntent.
        return startDownload(fromURI, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists, or when
     * a download was started. Returns false when there is no map, the URI is empty or the device
     * is offline. The pending check comes first, so repeating a request neither starts a second
     * download nor raises activeDownloadCount again.
     */
    public boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromURI))
            return true;
        if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
            // overwrite skips the cached check entirely. A cached entry whose file is gone from
            // disk falls through to a fresh download.
            if (!overwrite && cacheMap.isCached(fromURI)) {
                String toPath = cacheMap.getPath(fromURI);
                if (new File(toPath).exists()) {
                    // An existing cached file only resets the item to READY and sends
                    // ALREADY_IN_CACHE; no service is started and the count is unchanged.
                    cacheMap.setStatus(fromURI, CacheItemStatus.READY);
                    broadcastAlreadyInCache(fromURI, toPath);
                    return true;
                }
            }
            if (NetworkChecker.isConnected()) {
                // The item is QUEUED until the downloader reports DOWNLOADING.
                cacheMap.setStatus(fromURI, CacheItemStatus.QUEUED);
                String toPath;
                // Creates the cache directory before a path inside it is assigned; the result is
                // ignored when the directory already exists.
                new File(cacheMap.getDirectory()).mkdirs();
                toPath = cacheMap.createPath(fromURI);
                cacheMap.setPath(fromURI, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.FROM_URI", fromURI);
                intent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.TO_PATH", cacheMap.getPath(fromURI));
                intent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is current now, so the receiver can
                // still recognise it after a cache switch and route it to the updater if needed.
                intent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.elrizo.ShreyaGhoshalSongs.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // The foreground notification and the count increment happen before the downloader
                // starts, so the count is already raised when that download's end broadcast lowers
                // it.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(intent);
                // The DOWNLOADING broadcast adds the same URI again; the set ignores the
                // duplicate.
                addPendingDownload(fromURI);
                return true;
            }
        }
        return false;
    }

    /* Begin Binder. */

    private ServiceBinder<AudioCacheService> serviceBinder() {
        // Creates a new binder for each bind; no binder is stored.
        return new ServiceBinder<>(this);
    }


    /* Begin methods to send and receive broadcasts */

    // Return if there is a download in progress or queued for the given URI.
    final boolean isPendingDownload(String fromURI) {
        // A null set counts as no pending downloads.
        return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
    }

    /**
     * Creates the set on first use; receivers null it again once it empties.
     */
    final void addPendingDownload(String fromURI) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromURI);
    }

    /**
     * Sends the status as its enum name and the item key under the FILE extra.
     */
    final void broadcastStatusChange(String key, CacheItemStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.ShreyaGhoshalSongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.STATUS", status.name());
        intent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Listeners learn the named cache file has been read in, whether it was adopted via
     * switchCache or merged via mergeCache.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.ShreyaGhoshalSongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.ShreyaGhoshalSongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage but with an empty FILE and no
     * ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.ShreyaGhoshalSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.ShreyaGhoshalSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.FILE", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent when a download request finds the file already cached on disk; listeners get the
     * existing path instead of a DOWNLOADED broadcast.
     */
    final void broadcastAlreadyInCache(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.ShreyaGhoshalSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.FROM_URI", fromURI);
        intent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.ShreyaGhoshalSongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.FROM_URI", fromURI);
        intent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.ShreyaGhoshalSongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.FROM_URI", fromURI);
        intent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /* Begin action methods */

    public void setItemStatus(String fileName, CacheItemStatus status) {
        // These setters delegate to the current map and do nothing once onDestroy has set it to
        // null.
        if (cacheMap != null)
            cacheMap.setStatus(fileName, status);
    }

    public void setItemProgress(String fileName, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(fileName, progress);
    }

    public void setItemProgressStatus(String fileName, int progress, CacheItemStatus status) {
        if (cacheMap != null)
            cacheMap.setProgressAndStatus(fileName, progress, status);
    }

    /**
     * Pinning maps to the map's downloaded flag, the same flag set true when a download completes
     * and false when a file is deleted.
     */
    public void setItemPinned(String fileName, boolean pinned) {
        if (cacheMap != null)
            cacheMap.setDownloaded(fileName, pinned);
    }

    /* Begin service wrapper actions */

    static int getDefaultCacheSize() {
        // Size passed to each AudioCacheMap this service constructs.
        return 1024;
    }

    public boolean isItemCached(String fileName) {
        if (cacheMap != null)
            return cacheMap.isCached(fileName);
        return false;
    }

    /**
     * Goes through contains, which the receivers also use to accept broadcasts, not through
     * isCached.
     */
    public boolean isItemAvailable(String fileName) {
        if (cacheMap != null)
            return cacheMap.contains(fileName);
        return false;
    }

    /**
     * With no map, callers get CacheItem.empty() instead of null.
     */
    public CacheItem getItem(String fileName) {
        if (cacheMap != null)
            return cacheMap.getItem(fileName);
        return CacheItem.empty();
    }

    public String getCacheDirectory() {
        if (cacheMap != null)
            return cacheMap.getDirectory();
        return "";
    }

    public String getItemName(String fileName) {
        if (cacheMap != null)
            return cacheMap.getName(fileName);
        return "";
    }

    public String getItemPath(String fileName) {
        if (cacheMap != null)
            return cacheMap.getPath(fileName);
        return "";
    }

    /**
     * Returns false when there is no map, the key is empty, the device is offline or the item is
     * not cached; otherwise it returns true before an asynchronous deletion finishes. An empty
     * stored path still returns true but changes nothing.
     */
    public boolean deleteItem(final String fileName) {
        if (cacheMap != null && fileName != null && fileName.length() > 0
                && NetworkChecker.isConnected() && cacheMap.isCached(fileName)) {
            final String path = cacheMap.getPath(fileName);
            // Captures the map the item belongs to now, so the asynchronous callback updates that
            // map even if cacheMap has been replaced meanwhile.
            final AudioCacheMap map = cacheMap;
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask.FileDeleteCallback fileDeleteCallback =
                        new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onFileDeleted(boolean result) {
                                // This runs on the FileDeleteTask callback after the file is
                                // removed, possibly after onDestroy has dropped cacheMap. On
                                // success the item is kept in its map but marked not downloaded.
                                if (result) {
                                    map.setDownloaded(fileName, false);
                                    map.setStatus(fileName, CacheItemStatus.READY);
                                    broadcastDeleted(fileName, path);
                                } else {
                                    broadcastErrorMessage(
                                        fileName, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                    };
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(fileDeleteCallback);
                    fileDeleteTask.execute(path);
                } else {
                    // The file is already gone from disk, so the item is marked not downloaded and
                    // READY at once, with no DELETED broadcast.
                    cacheMap.setDownloaded(fileName, false);
                    cacheMap.setStatus(fileName, CacheItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Records the name as in flight before starting the loader, so a repeated request for it is
     * ignored until a loader result clears loadingFileName. Starting the queued name also clears
     * the queue.
     */
    final void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * Registers the map under the name before starting the saver, so the saver can fetch it via
     * getCache. saveStartTime becomes lastSaveTime when SAVED arrives. startForegroundService on
     * newer platforms expects the started service to enter the foreground soon after.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, map);
            saverIntent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /* Begin broadcast receivers */

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Action strings broadcast by the downloader; the filter in onCreate registers all five.
         */
        public static final String DOWNLOADED = "com.elrizo.ShreyaGhoshalSongs.FileDownloader.broadcast.DOWNLOADED";
        public static final String DOWNLOADING = "com.elrizo.ShreyaGhoshalSongs.FileDownloader.broadcast.DOWNLOADING";
        public static final String PROGRESS_CHANGED = "com.elrizo.ShreyaGhoshalSongs.FileDownloader.broadcast.PROGRESS";
        public static final String CANCELLED = "com.elrizo.ShreyaGhoshalSongs.FileDownloader.broadcast.CANCELLED";
        public static final String ERROR = "com.elrizo.ShreyaGhoshalSongs.FileDownloader.broadcast.ERROR";

        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.AUDIO_CACHE_FILENAME");
            // A broadcast counts for this cache when its AUDIO_CACHE_FILENAME matches
            // currentFileName, or otherwise when the current map contains the URI.
            boolean currentCache =
                (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));
            if (DOWNLOADING.equals(action)) {
                String fromURI = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.FROM_URI");
                // Broadcasts for URIs unknown to this cache are dropped. Adding the URI to pending
                // lets a download started elsewhere be tracked here too.
                if (fromURI == null || fromURI.length() == 0 || !(currentCache || cacheMap.contains(fromURI)))
                    return;
                String toPath = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.TO_PATH");
                cacheMap.setStatus(fromURI, CacheItemStatus.DOWNLOADING);
                addPendingDownload(fromURI);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.elrizo.ShreyaGhoshalSongs.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.FROM_URI", fromURI);
                downloadingIntent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.TO_PATH", toPath);
                broadcaster.sendBroadcast(downloadingIntent);
            }
            // DOWNLOADED can take both paths below. If the current map contains the URI but the
            // broadcast names another cache file, the item is updated here and the updater is also
            // asked to update that other file.
            if (DOWNLOADED.equals(action)) {
                String fromURI = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.FROM_URI");
                if (fromURI == null || fromURI.length() == 0)
                    return;
                if (currentCache || cacheMap.contains(fromURI)) {
                    String toPath = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.TO_PATH");
                    cacheMap.setDownloaded(fromURI, true);
                    cacheMap.setStatus(fromURI, CacheItemStatus.DOWNLOADED);
                    if (intent.getBooleanExtra("com.elrizo.ShreyaGhoshalSongs.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.ShreyaGhoshalSongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                    }
                    // Read before the URI is removed from the set, because the removal changes
                    // isPendingDownload.
                    boolean pendingDownload = currentCache || isPendingDownload(fromURI);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(fromURI, toPath);
                    // The count is lowered only for downloads this service is tracking. At 0 it
                    // saves any pending changes and stopForeground(true) removes the notification.
                    if (pendingDownload) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if (!currentCache) {
                    // The download belongs to another cache file, so update that file instead.
                    String toPath = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.TO_PATH");
                    if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                        fromURI != null && !fromURI.isEmpty() &&
                        toPath != null && !toPath.isEmpty()) {
                        // The updater receives the downloader's extras plus the cache file name,
                        // KEY and PATH, and reports back to AudioCacheUpdaterReceiver.
                        Intent updaterIntent = new Intent(
                                "com.elrizo.ShreyaGhoshalSongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class
                        );
                        if (intent != null)
                            updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                        updaterIntent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.KEY", fromURI);
                        updaterIntent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            if (PROGRESS_CHANGED.equals(action)) {
                String fromURI = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.FROM_URI");
                if (fromURI == null || fromURI.length() == 0 || !(currentCache || cacheMap.contains(fromURI)))
                    return;
                // Missing extras read as 0. The byte counts are cast to int for the progress bar,
                // so values beyond 2,147,483,647 wrap.
                long progress = intent.getLongExtra(
                        "com.elrizo.ShreyaGhoshalSongs.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra(
                        "com.elrizo.ShreyaGhoshalSongs.extra.TOTAL_BYTES", 0);
                String filePath = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.TO_PATH");
                // Shows only the last path segment; for example "/x/y/song.mp3" becomes
                // "song.mp3".
                String fileName = filePath != null ? getFileName(filePath) : "";
                Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) total, (int) progress, false)
                        .build();
                // Same id as startForeground, so the foreground notification is updated in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            if (CANCELLED.equals(action)) {
                String fromURI = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.FROM_URI");
                if (fromURI == null || fromURI.length() == 0 || !(currentCache || cacheMap.contains(fromURI)))
                    return;
                // Marks the item CANCELLED, then does the same pending and count bookkeeping as a
                // completed download, without a broadcast of its own.
                cacheMap.setStatus(fromURI, CacheItemStatus.CANCELLED);
                if (currentCache || isPendingDownload(fromURI)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if (ERROR.equals(action)) {
                String fromURI = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.FROM_URI");
                if (fromURI == null || fromURI.length() == 0 || !(currentCache || cacheMap.contains(fromURI)))
                    return;
                // The item is marked ERROR before the error broadcast goes out.
                cacheMap.setStatus(fromURI, CacheItemStatus.ERROR);
                String errorMessage = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.elrizo.ShreyaGhoshalSongs.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The downloader's message is forwarded with the URI when present; otherwise
                    // the generic error with an empty FILE is sent.
                    errorIntent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.ERROR_MESSAGE", errorMessage);
                    errorIntent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.FILE", fromURI);
                    broadcaster.sendBroadcast(errorIntent);
                } else
                    broadcastError();
                if (currentCache || isPendingDownload(fromURI)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's outcome for the save named by savingFileName. Each outcome clears the
     * in-flight name and starts a queued load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public static final String SAVED = "com.elrizo.ShreyaGhoshalSongs.AudioCacheSaver.broadcast.SAVED";
        public static final String CANCELLED = "com.elrizo.ShreyaGhoshalSongs.AudioCacheSaver.broadcast.CANCELLED";
        public static final String ERROR = "com.elrizo.ShreyaGhoshalSongs.AudioCacheSaver.broadcast.ERROR";

        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVED.equals(action)) {
                String fileName = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime; cancelled or failed saves leave
                    // changes pending.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if (CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if (ERROR.equals(action)) {
                String fileName = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }

        final void broadcastSaved(String fileName) {
            Intent intent = new Intent();
            intent.setAction("com.elrizo.ShreyaGhoshalSongs.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elrizo.ShreyaGhoshalSongs.extra.FILENAME", fileName);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Handles the loader's outcome. Results carrying MERGE_AND_DELETE are merged into the current
     * cache instead of replacing it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public static final String LOADED = "com.elrizo.ShreyaGhoshalSongs.AudioCacheLoader.broadcast.LOADED";
        public static final String FILE_NOT_FOUND = "com.elrizo.ShreyaGhoshalSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        public static final String CANCELLED = "com.elrizo.ShreyaGhoshalSongs.AudioCacheLoader.broadcast.CANCELLED";
        public static final String ERROR = "com.elrizo.ShreyaGhoshalSongs.AudioCacheLoader.broadcast.ERROR";

        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADED.equals(action)) {
                String fileName = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // A merge stamps lastChangeTime only when mergeCache adopted a map, so the
                    // merged result counts as unsaved.
                    if (intent.getBooleanExtra("com.elrizo.ShreyaGhoshalSongs.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFileName))
                            queuedFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                    // Clears the in-flight load name whichever branch ran, so the same file can be
                    // loaded again.
                    if (fileName.equals(loadingFileName))
                        loadingFileName = "";
                }
            } else if (CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if (FILE_NOT_FOUND.equals(action)) {
                String fileName = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.FILENAME");
                // A missing merge source is only recorded in preferences, with no error broadcast.
                if (intent.getBooleanExtra("com.elrizo.ShreyaGhoshalSongs.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if (ERROR.equals(action)) {
                String fileName = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.FILENAME");
                // Errors from merge loads are ignored; only the in-flight plain load reports an
                // error.
                if (!intent.getBooleanExtra("com.elrizo.ShreyaGhoshalSongs.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results for downloads whose item belonged to another cache file and was updated
     * there by the updater; the item key arrives as KEY.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public static final String SAVED = "com.elrizo.ShreyaGhoshalSongs.AudioCacheUpdater.broadcast.SAVED";
        public static final String CANCELLED = "com.elrizo.ShreyaGhoshalSongs.AudioCacheUpdater.broadcast.CANCELLED";
        public static final String ERROR = "com.elrizo.ShreyaGhoshalSongs.AudioCacheUpdater.broadcast.ERROR";

        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Mirrors the downloader's DOWNLOADED path, but only URIs in the pending set lower
            // activeDownloadCount; AUDIO_CACHE_FILENAME is not consulted.
            if (SAVED.equals(action)) {
                final String fileName = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.KEY");
                if (fileName == null || fileName.length() == 0)
                    return;
                final String toPath = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.PATH");
                if (intent.getBooleanExtra("com.elrizo.ShreyaGhoshalSongs.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.ShreyaGhoshalSongs.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null)
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                }
                boolean pendingDownload = isPendingDownload(fileName);
                if (pendingDownload && pendingDownloads != null) {
                    pendingDownloads.remove(fileName);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                broadcastDownloaded(fileName, toPath);
                if (pendingDownload) {
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if (CANCELLED.equals(action)) {
                // Cancelled and failed updates only clear pending bookkeeping; no broadcast is
                // sent.
                String fileName = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.KEY");
                if (fileName == null || fileName.length() == 0)
                    return;
                if (isPendingDownload(fileName) ) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileName);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if (ERROR.equals(action)) {
                String fileName = intent.getStringExtra("com.elrizo.ShreyaGhoshalSongs.extra.KEY");
                if (fileName == null || fileName.length() == 0)
                    return;
                if (isPendingDownload(fileName)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileName);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /* Begin private utility methods */

    private static String getFileName(String fileName) {
        // Keeps the text after the last '/', or after the last '\' when there is no '/'. For
        // example, "a/b/c.mp3" gives "c.mp3", "C:\x\y.mp3" gives "y.mp3", and "song" is returned
        // unchanged.
        if (fileName == null)
            return "";
        int index = fileName.lastIndexOf('/');
        if (index < 0)
            index = fileName.lastIndexOf('\\');
        if (index >= 0)
            fileName = fileName.substring(index + 1);
        return fileName;
    }

}
