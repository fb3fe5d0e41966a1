/*
 * Lists the ways to play a remote track; STREAM is the only one.
 */
package com.elrizo.ShreyaGhoshalSongs;

/**
 * How remote tracks are played.
 */
public enum StreamType {
	STREAM
}
