/*
 * Callback given a track's URI string and its new cache state.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

/**
 * Told when the cache state of a track changes.
 */
public interface StatusListener {
	void onStateChanged(String uri, CacheItem.CacheState state);
}
