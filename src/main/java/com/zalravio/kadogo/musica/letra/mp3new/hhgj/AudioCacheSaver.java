/*
 * Writes one cache map to its file on the service's worker thread. The map comes from
 * AudioCacheService.getCacheMap under the intent's filename; the outcome goes out as a local
 * broadcast whose action ends in SAVED, CANCELLED or ERROR and carries the filename. inForeground
 * is shared with AudioCacheUpdater, so both show the same download notification.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService put up under a filename, and reports SAVED, CANCELLED
 * (no map) or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		inForeground(this);
	}

	/** A service started with startForegroundService must go to the foreground at once. */
	static void inForeground(Service service) {
		// Uses AudioCacheService's channel, which on Android 8 and later must exist before the
		// notification is posted.
		service.startForeground(R.id.audio_download_notification,
				new NotificationCompat.Builder(service, AudioCacheService.AUDIO_MANAGER_NOTIFICATION_CHANNEL)
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
						.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// CANCELLED stays when no map is held under the filename; nothing is written then.
		String result = "CANCELLED";
		if (map != null) {
			try {
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
