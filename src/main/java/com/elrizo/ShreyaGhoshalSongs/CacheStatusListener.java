/*
 * Declares the callback that receives a cache item's key and its new status.
 */
package com.elrizo.ShreyaGhoshalSongs;

/**
 * Implemented by whatever follows cache item status changes.
 */
public interface CacheStatusListener {

    interface CacheStatusCallback {
        void onStatusChanged(String fileName, CacheItem.CacheItemStatus status);
    }
}
