/*
 * Runs on the IntentService worker. It takes the map held for the filename, or loads it from disk,
 * or starts an empty one when the file is missing, then marks the key as kept and DOWNLOADED at
 * the given path and writes the map back. A local broadcast ending in SAVED or ERROR always
 * carries the key; SAVED also echoes the path, the autoplay flag and the autoplay intent for its
 * receiver.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a downloaded track in a cache index file that is not the current one, saves that file,
 * and reports SAVED (with the track's path and autoplay extras) or ERROR. It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	static final String EXTRA_KEY = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.KEY";
	static final String EXTRA_PATH = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.inForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		Intent broadcast;
		try {
			// A map already held in memory is changed in place, so screens sharing it see the
			// change without a reload.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setPath(key, path);
			map.setCached(key, true);
			// setState goes last, so a status listener on a held map sees path and keep already
			// set.
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, filename);
			broadcast = new Intent("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCacheUpdater.broadcast.SAVED");
			broadcast.putExtra(EXTRA_PATH, path);
			broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
			broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, (android.os.Parcelable)intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
		} catch (IOException e) {
			broadcast = new Intent("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCacheUpdater.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_KEY, key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
