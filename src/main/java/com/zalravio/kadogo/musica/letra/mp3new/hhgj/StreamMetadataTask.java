/*
 * An AsyncTask whose background step opens the URL with a MediaMetadataRetriever and reads artist,
 * album and year. The result, which is null on failure, reaches the callback on the main thread.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL.
 */
public class StreamMetadataTask extends TrackInfoTask<String, TrackInfo> {
	private final InfoCallback callback;

	public StreamMetadataTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Needs only a retriever that already has a data source, and a field stays null when the file
	 * lacks that tag.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		this.callback.onTrackInfo(info);
	}
}
