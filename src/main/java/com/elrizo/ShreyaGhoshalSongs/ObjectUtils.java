/*
 * Holds a null-safe equality test in which two nulls count as equal.
 */
package com.elrizo.ShreyaGhoshalSongs;

/**
 * Null-safe object helpers.
 */
final class ObjectUtils {

	private ObjectUtils() {
	}

	/** True when both are null or a equals b. */
	static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
