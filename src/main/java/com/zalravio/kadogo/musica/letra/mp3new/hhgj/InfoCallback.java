/*
 * A one-method listener through which a tag lookup hands back its TrackInfo.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

/**
 * Receives a track's tags on the UI thread; info is null when none could be read.
 */
public interface InfoCallback {
	void onTrackInfo(TrackInfo info);
}
