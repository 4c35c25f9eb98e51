/*
 * Reads tags from one asset file descriptor off the main thread and hands the TrackInfo, or null
 * when the retriever rejects the file, to the InfoCallback on the main thread.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file packed in the app's assets.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final InfoCallback callback;

	public AssetMetadataTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first descriptor is used; its offset and length pick the asset's bytes out
			// of the packed file.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return StreamMetadataTask.readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The descriptor is closed here, so the caller must not reuse it after execute.
			try {
				retriever.release();
				files[0].close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		this.callback.onTrackInfo(info);
	}
}
