/*
 * Lists the phases and outcomes of loading, expanding and saving a playlist.
 */
package com.elrizo.ShreyaGhoshalSongs;

/**
 * Status of the playlist manager's last load, expand or save request.
 */
public enum LoadStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
