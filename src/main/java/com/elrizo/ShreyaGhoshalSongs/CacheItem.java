/*
 * Holds the cache state of one track: its key, local path, status, pinned flag and progress, all
 * public and mutable; copy() gives a separate snapshot of these fields and empty() an item with an
 * empty key.
 */
package com.elrizo.ShreyaGhoshalSongs;

/**
 * One entry of an AudioCacheMap: the track URI it is keyed by, the local file path, its status,
 * whether the file is downloaded (pinned) and a stored progress.
 */
public class CacheItem {

    public String fileName = "", path = "";
    public CacheItemStatus status = CacheItemStatus.NONE;
    public boolean pinned;
    public int progress;

    public enum CacheItemStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Later changes to the copy leave this item untouched, and the reverse.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem(fileName);
        item.path = path;
        item.status = status;
        item.pinned = pinned;
        item.progress = progress;
        return item;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
