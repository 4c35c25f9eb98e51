/*
 * Deletes the given files in the background, then hands one combined result to an optional
 * callback on the UI thread.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface Callback {
		void onDeleted(boolean deleted);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// The non-short-circuit &= tries every path even after a failure; the result is true
			// only if all deletions succeeded, and true for no paths.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (this.callback != null) {
			this.callback.onDeleted(deleted);
		}
	}
}
