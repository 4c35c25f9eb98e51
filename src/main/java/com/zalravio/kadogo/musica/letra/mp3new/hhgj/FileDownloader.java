/*
 * Queues each start request on a single worker thread, so downloads run one at a time in arrival
 * order. A cancel request only marks its URI in a concurrent set, which the worker checks between
 * reads. Bytes go to a ".part" file that is renamed to the target only once complete. Every
 * outcome goes out as a local broadcast whose action is BROADCAST plus the event name, carrying
 * the request's extras back. The pending count lets the service stop itself once the last queued
 * download ends.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. A CANCEL intent for the same URI stops its download.
 */
public class FileDownloader extends Service {
	static final String ACTION_CANCEL = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.FileDownloader.action.CANCEL";
	static final String BROADCAST = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.FileDownloader.broadcast.";
	static final String EXTRA_ACCEPT_HEADER = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.ACCEPT_HEADER";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.AUDIO_CACHE_FILENAME";

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Written on the main thread by onStartCommand and read on the worker, hence a concurrent set.
	 */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
	/**
	 * Incremented per queued request and decremented as each finishes; zero means nothing is left
	 * to run.
	 */
	private int pending;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// A cancel for a URI with nothing running leaves the mark in place until a new request
			// for that URI clears it.
			this.cancelled.add(uri);
			return START_NOT_STICKY;
		}
		// Clears a stale mark, so an earlier cancel does not stop this new download at its first
		// read.
		this.cancelled.remove(uri);
		++this.pending;
		this.executor.execute(new Runnable() {
			@Override
			public void run() {
				download(intent);
				finished(startId);
			}
		});
		return START_NOT_STICKY;
	}

	private synchronized void finished(int startId) {
		// stopSelf(startId) stops the service only when startId is the latest start it received,
		// so a request arriving meanwhile keeps it alive.
		if (--this.pending == 0) {
			stopSelf(startId);
		}
	}

	@Override
	public void onDestroy() {
		// shutdownNow interrupts the worker and drops any downloads still queued.
		this.executor.shutdownNow();
		super.onDestroy();
	}

	private void download(Intent request) {
		String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		File target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// The target name appears only after a complete download; readers never see a half-written
		// file under it.
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(uri).openConnection();
			String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status other than 200 becomes an ERROR broadcast whose message holds the code
			// and reason.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (type != null && refused != null) {
				for (String mime : refused) {
					// Only the server's type is lowercased, so each refused entry must already be
					// lowercase; "text/" refuses "text/html; charset=utf-8".
					if (type.toLowerCase().startsWith(mime)) {
						throw new IOException("Unacceptable content type: " + type);
					}
				}
			}
			// getContentLength gives -1 when the server sends no length, and TOTAL_BYTES then
			// carries -1.
			long total = connection.getContentLength();
			// Sent only after the status and type checks pass, so refused responses report ERROR
			// without a DOWNLOADING first.
			report("DOWNLOADING", request, null);
			target.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[16384];
				long done = 0;
				for (int n; (n = in.read(buffer)) > 0; ) {
					// remove consumes the mark; it is checked after every read, so a cancel takes
					// effect within one 16 KiB buffer and the partial file is deleted.
					if (this.cancelled.remove(uri)) {
						out.close();
						part.delete();
						report("CANCELLED", request, null);
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					// One PROGRESS broadcast per buffer, with the running total; after three full
					// reads PROGRESS_BYTES is 49152.
					Intent progress = new Intent();
					progress.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.PROGRESS_BYTES", done);
					progress.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.TOTAL_BYTES", total);
					report("PROGRESS", request, progress);
				}
			} finally {
				out.close();
				in.close();
			}
			// A failed rename goes to the ERROR path below, which also deletes the part file.
			if (!part.renameTo(target)) {
				throw new IOException("Cannot write " + target);
			}
			report("DOWNLOADED", request, null);
		} catch (IOException e) {
			part.delete();
			Intent error = new Intent();
			error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
			report("ERROR", request, error);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Reuses the given extras intent so PROGRESS and ERROR data ride along. It also copies the
	 * request's URI, path, cache filename, autoplay flag and autoplay PendingIntent, so a receiver
	 * can match each broadcast to its request; LocalBroadcastManager delivers only within this
	 * process.
	 */
	private void report(String what, Intent request, Intent extras) {
		Intent broadcast = extras != null ? extras : new Intent();
		broadcast.setAction(BROADCAST + what);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		PendingIntent autoplay = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
		if (autoplay != null) {
			broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
