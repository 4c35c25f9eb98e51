/*
 * Reads the stored playback source by its enum name, and falls back to STREAM when nothing is
 * stored.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {
	static final String PLAYBACK_SOURCE = "PLAYBACK_SOURCE";

	private PodcastPreferences() {
	}

	public static PlaybackSource getPlaybackSource(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYBACK_SOURCE, PlaybackSource.STREAM.name());
		// valueOf throws IllegalArgumentException if the stored string names no constant.
		return PlaybackSource.valueOf(name);
	}
}
