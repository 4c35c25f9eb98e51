/*
 * Handles one intent at a time on the IntentService worker thread: it reads the named index file,
 * publishes the parsed map through AudioCacheService.putCacheMap, and sends a local broadcast
 * whose action ends in the result and carries the filename.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache index file into AudioCacheService's maps and reports LOADED, FILE_NOT_FOUND or
 * ERROR for it.
 */
public class AudioCacheLoader extends IntentService {
	static final String EXTRA_MERGE_AND_DELETE = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;
		try {
			AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		// The merge-and-delete flag is passed through unchanged for the receiver, false when the
		// request had none.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
