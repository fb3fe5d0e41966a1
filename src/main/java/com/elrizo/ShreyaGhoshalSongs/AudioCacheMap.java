/*
 * Tracks the download state of remote tracks keyed by URI. Setters create missing items through
 * item(), so writing to an item also counts as a use of it. The access-ordered LinkedHashMap keeps
 * LRU order, and removeEldestEntry enforces the cap after each insertion. Public methods lock on
 * the instance. merge locks the other map and then this one, never both at once. EMPTY has
 * capacity zero, so anything written into it is evicted immediately.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.net.Uri;
import android.os.Environment;

import com.elrizo.ShreyaGhoshalSongs.CacheItem.CacheItemStatus;
import com.elrizo.ShreyaGhoshalSongs.CacheStatusListener.CacheStatusCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache items keyed by track URI, kept in least-recently-used order. It holds at most maxItems:
 * adding one more evicts the least recently used item, deletes its file and reports that through
 * deleteCallback. Status changes are reported through statusCallback. Saved and loaded as JSON.
 */
public class AudioCacheMap {

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface CacheDeleteCallback {
        void onItemDeleted(String fileName, String path, boolean deleted);
    }

    public CacheStatusCallback statusCallback;
    public CacheDeleteCallback deleteCallback;
    private final int maxItems;
    /**
     * With accessOrder set to true, every get or put moves the key to the end, so iteration runs
     * least recently used first and the eldest entry is the least recently used.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each insertion. For example, with maxItems 2 and keys a and b present,
            // putting c makes the size 3, so a is removed.
            if (size() <= maxItems)
                return false;
            // Only an item whose file exists is reported; its file goes with it.
            String path = eldest.getValue().path;
            File file = path != null && path.length() > 0 ? new File(path) : null;
            if (file != null && file.exists()) {
                boolean deleted = file.delete();
                if (deleteCallback != null)
                    deleteCallback.onItemDeleted(eldest.getKey(), path, deleted);
            }
            return true;
        }
    };

    public AudioCacheMap(int maxItems, CacheDeleteCallback deleteCallback) {
        this.maxItems = maxItems;
        this.deleteCallback = deleteCallback;
    }

    // Returns the item for key, adding a new one when it is missing.
    private CacheItem item(String key) {
        // get counts as an access, so even a read through item() moves the key to the most recent
        // end. A newly added key may evict the eldest item.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * containsKey does not change the access order, unlike the getters below, which use get.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** True when the item's file is downloaded. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // The downloaded flag is kept in the pinned field, which setDownloaded writes.
        return item != null && item.pinned;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** The name of the item's local file, "" when it has none. */
    public String getName(String key) {
        // Not synchronized itself; it takes the path under the lock through getPath.
        return new File(getPath(key)).getName();
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.path != null ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /** A path in the cache directory, unique to the URI, ending in the URI's file name. */
    public String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // Characters other than letters, digits, underscore, dot and hyphen become underscores,
        // and a leading underscore separates the name from the hash. For example, a last segment
        // "my song.mp3" becomes "_my_song.mp3".
        name = name == null ? "" : "_" + name.replaceAll("[^\\w.-]", "_");
        // The hex hash of the whole URI keeps apart different URIs that share a last segment, such
        // as two "a.mp3" files on different hosts.
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + name;
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.elrizo.ShreyaGhoshalSongs/cache/audio";
    }

    public synchronized CacheItemStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItemStatus.NONE;
    }

    public synchronized void setStatus(String key, CacheItemStatus status) {
        // The callback runs while this map's lock is held, so it must not wait on another thread
        // that needs this map.
        item(key).status = status;
        if (statusCallback != null)
            statusCallback.onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItemStatus status) {
        item(key).progress = progress;
        // Progress is written before the status callback fires, so a listener that reads getItem
        // sees the new progress.
        setStatus(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).pinned = downloaded;
    }

    /**
     * Adds the other map's items that this one lacks, and takes the other's item where this one's
     * is not downloaded but the other's is.
     */
    public void merge(AudioCacheMap other) {
        // Copies are taken under the other map's lock and inserted under this one's, so the two
        // locks are never held together.
        List<CacheItem> others = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values())
                others.add(item.copy());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                CacheItem mine = items.get(item.fileName);
                // An item that is downloaded here is never overwritten. Insertions go through
                // removeEldestEntry, so a merge can evict this map's least recently used items and
                // delete their files.
                if (mine == null || (!mine.pinned && item.pinned))
                    items.put(item.fileName, item);
            }
        }
    }

    /** The items as a JSON array, least recently used first. */
    public synchronized String toJSON() throws JSONException {
        JSONArray array = new JSONArray();
        // Iterating over values does not change the access order, so saving leaves the LRU order
        // intact.
        for (CacheItem item : items.values())
            array.put(new JSONObject()
                    .put("fileName", item.fileName)
                    .put("path", item.path)
                    .put("status", item.status.name())
                    .put("pinned", item.pinned)
                    .put("progress", item.progress));
        return array.toString();
    }

    /** Adds the items of a JSON array written by toJSON. */
    public synchronized void fromJSON(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // Going through item() means repeated fileName entries update one item, with the last
            // entry winning. A file with more entries than maxItems keeps only the most recent
            // ones.
            CacheItem item = item(object.getString("fileName"));
            item.path = object.optString("path");
            // A missing status becomes NONE, but an unknown name throws IllegalArgumentException,
            // leaving the earlier entries already added.
            item.status = CacheItemStatus.valueOf(object.optString("status", "NONE"));
            item.pinned = object.optBoolean("pinned");
            item.progress = object.optInt("progress");
        }
    }
}
