/*
 * Handles one request per intent on the IntentService worker thread. It reads the item, folder and
 * type extras, inserts a MediaStore row flagged for that type, streams the track's bytes into the
 * row's file, then makes the row the system default. Any IOException or RuntimeException replaces
 * the reply with ERROR, so exactly one local broadcast goes out per intent.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: adds it to the MediaStore in
 * the public folder of that kind, copies its bytes there, and sets it as the default. Broadcasts
 * RINGTONE_SET, or ERROR when that fails.
 */
public class SetRingtoneService extends IntentService {
	static final String PREFIX = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without the type extra the track becomes the phone ringtone, and any type other than
		// alarm or notification also goes to the Ringtones folder.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent(PREFIX + "RINGTONE_SET");
		try {
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
					type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
					Environment.DIRECTORY_RINGTONES;
			String name = item.url.substring(item.url.lastIndexOf('/') + 1);
			String mime = URLConnection.guessContentTypeFromName(name);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			File target = null;
			// From Android 10 the MediaStore places the file from RELATIVE_PATH and the bytes go
			// through the content URI. On earlier versions the path is put in DATA and the file is
			// written directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			} else {
				target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				target.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
			}
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				throw new IOException("MediaStore refused " + name);
			}
			// The default is set only after copy has written every byte and closed both streams,
			// so a failed copy skips it.
			copy(open(item, folder), target != null ? new FileOutputStream(target) : getContentResolver().openOutputStream(uri));
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			result = new Intent(PREFIX + "ERROR");
		}
		// Both replies carry CATEGORY_DEFAULT, so a receiver's filter must list that category to
		// match either one.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** The track's bytes: a downloaded copy, an asset under the folder, or the remote file. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		AudioCacheMap cache = AudioCacheService.getCacheMap(AudioService.CACHE_FILENAME);
		// The cached copy is used only when the index knows the URL and its file still exists, so
		// a deleted file falls through to assets or the network.
		if (cache != null && cache.contains(item.url) && new File(cache.getPath(item.url)).exists()) {
			return new FileInputStream(cache.getPath(item.url));
		}
		if (item.isLocal()) {
			// Local items are asset paths relative to the folder extra, and an empty or missing
			// folder uses the URL itself as the asset path.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
		}
		return new URL(item.url).openStream();
	}

	/**
	 * Each close sits in its own finally, output before input, so both run even when reading,
	 * writing or the first close throws.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			try {
				byte[] buffer = new byte[16384];
				// The loop ends when read returns -1 at the end of the stream.
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
