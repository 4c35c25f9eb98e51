/*
 * Maps each track URI to a CacheItem holding its file path, keep flag, cache state and play
 * position. Setters create the entry on first use through entry, while readers fall back to
 * CacheItem.empty() for unknown or null URIs, so lookups never add entries. setState also notifies
 * the statusListener. The whole map is stored through save and load as one JSON object keyed by
 * URI in the app's private files.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache index: for each track URI, its CacheItem. It is read and written from the main
 * thread and from the screens' cache-sync tasks, so it is thread-safe.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDelete(String uri, String file, boolean deleted);
	}

	/**
	 * One shared instance with no delete listener.
	 */
	static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

	/**
	 * Volatile, so a listener set on one thread is seen by the thread that next changes the map.
	 */
	volatile StatusListener statusListener;
	volatile DeleteListener deleteListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Returns the item for uri, storing a blank CacheItem first when there is none; a null uri
	 * throws here, because ConcurrentHashMap rejects null keys.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = this.items.get(uri);
		if (item == null) {
			item = new CacheItem();
			this.items.put(uri, item);
		}
		return item;
	}

	public boolean hasEntry(String uri) {
		return uri != null && this.items.containsKey(uri);
	}

	/** True when the track's file is downloaded and kept. */
	public boolean contains(String uri) {
		return getItem(uri).keep;
	}

	public String getPath(String uri) {
		String path = getItem(uri).filePath;
		return path != null ? path : "";
	}

	public CacheItem getItem(String uri) {
		CacheItem item = uri != null ? this.items.get(uri) : null;
		// Unknown and null URIs get CacheItem.empty() instead of null, so callers can read fields
		// without a check.
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getState(String uri) {
		// Null means no entry at all, which differs from an entry whose state is set.
		return hasEntry(uri) ? getItem(uri).state : null;
	}

	public void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	public void setState(String uri, CacheItem.CacheState state) {
		entry(uri).state = state;
		// The listener is read once into a local, so another thread clearing statusListener cannot
		// make it null between the check and the call.
		StatusListener listener = this.statusListener;
		if (listener != null) {
			listener.onStateChanged(uri, state);
		}
	}

	public void setCached(String uri, boolean cached) {
		entry(uri).keep = cached;
	}

	public void setPath(String uri, String path) {
		entry(uri).filePath = path;
	}

	public String getDirectory() {
		// Android points java.io.tmpdir at the app's own cache folder.
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	public String generatePath(String uri) {
		String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// The hex hash of the whole uri goes in front, as in <hash>_a_b.mp3 inside audio_cache, so
		// equal file names under different paths get different files unless their hashes collide.
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
	}

	/** Adds the other map's entries that this one does not have. */
	public void mergeFrom(AudioCacheMap other) {
		// When both maps hold a uri, this map's item wins; items taken over are the same objects,
		// so later changes through either map show in both.
		for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
			if (!this.items.containsKey(e.getKey())) {
				this.items.put(e.getKey(), e.getValue());
			}
		}
	}

	/** Reads the map saved under this name in the app's private files. */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		try {
			// A missing file surfaces as FileNotFoundException from openFileInput, which callers
			// tell apart from other IOExceptions.
			return fromJson(MetadataTask.read(context.openFileInput(filename)));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Writes the map under this name in the app's private files. */
	void save(Context context, String filename) throws IOException {
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			// The stream is closed in finally, on success and on both failure paths.
			out.write(toJson().getBytes("UTF-8"));
		} catch (JSONException e) {
			throw new IOException(e);
		} finally {
			out.close();
		}
	}

	String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> e : this.items.entrySet()) {
			CacheItem item = e.getValue();
			// Each entry becomes an object with path, keep, state and progress; a null path is
			// written as an empty string, so it reads back as "" rather than null.
			json.put(e.getKey(), new JSONObject()
					.put("path", item.filePath != null ? item.filePath : "")
					.put("keep", item.keep)
					.put("state", item.state.name())
					.put("progress", item.progress));
		}
		return json.toString();
	}

	/**
	 * Builds a new map without a delete listener. Missing keys read as empty path, false, NONE and
	 * 0; an unknown state name makes valueOf throw IllegalArgumentException, which is not a
	 * JSONException.
	 */
	static AudioCacheMap fromJson(String text) throws JSONException {
		AudioCacheMap map = new AudioCacheMap(null);
		JSONObject json = new JSONObject(text);
		for (Iterator<String> it = json.keys(); it.hasNext(); ) {
			String uri = it.next();
			JSONObject o = json.getJSONObject(uri);
			CacheItem item = map.entry(uri);
			item.filePath = o.optString("path");
			item.keep = o.optBoolean("keep");
			item.state = CacheItem.CacheState.valueOf(o.optString("state", "NONE"));
			item.progress = o.optInt("progress");
		}
		return map;
	}
}
