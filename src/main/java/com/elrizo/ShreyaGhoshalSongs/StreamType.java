package com.elrizo.ShreyaGhoshalSongs;

/**
 * How remote tracks are played: streamed directly, or downloaded first.
 */
public enum StreamType {
	STREAM, DOWNLOAD
}
