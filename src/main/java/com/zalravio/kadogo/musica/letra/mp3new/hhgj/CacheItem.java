/*
 * Holds one track's cache record in volatile fields, so that a write on one thread is seen by
 * readers on another.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

/**
 * What the audio cache knows about one track: where its file is, whether it is kept, its state
 * and the position reached in it.
 */
public class CacheItem {
	public enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	public volatile boolean keep;
	public volatile String filePath;
	public volatile CacheState state = CacheState.NONE;
	public volatile int progress;

	/** A blank item, for a track the cache does not know. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
