/*
 * Holds a screen's tracks, the current index and the play order. indexAt maps a play position to a
 * track index, either one-to-one or through a shuffled permutation, and advance and previous step
 * through positions and store the resulting index. PlaylistBuilder makes playlists from string
 * arrays, fetching RSS feeds when asked. PlaylistLoader writes a playlist as JSON to a private
 * file and reads it back. Both build under the Playlist class lock that sync takes.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, the current track, and how playback moves through them (order and
 * repeat mode).
 */
public class Playlist {
	public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why playback moves on: the user asked, or the track came to its end. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public enum PlaylistSource { AUTOMATIC }

	/** Track types of the screens' track arrays. */
	static final String TYPE_LIVE = "live";
	static final String TYPE_FEED = "feed";

	public String id;			// the owning screen's class name
	public String key;
	public String folder;		// asset folder of the local tracks
	public String title;
	public String description;
	public String sourceDir;
	public String sourceUri;
	public String sourceLabel;
	public String extra;
	public String imageUrl;
	public String author;
	public String category;
	public String type;
	public String trackType;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public volatile PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
	public volatile RepeatMode repeatMode = RepeatMode.OFF;
	public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * Stored as given, with no copy, so the builder's or loader's list becomes the playlist's.
	 */
	private final List<AudioItem> items;
	/**
	 * -1 means no current track; every setter keeps it either -1 or a valid index.
	 */
	private volatile int current = -1;
	/**
	 * A permutation of 0..size-1; it is rebuilt whenever its length no longer matches size.
	 */
	private int[] shuffled;		// play order while shuffling: position -> index

	Playlist(List<AudioItem> items) {
		this.items = items;
	}

	/** True when a track of the arrays is a feed that must be fetched to give its episodes. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		String[] types = context.getResources().getStringArray(typesRes);
		String[] files = context.getResources().getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; ++i) {
			if (TYPE_FEED.equals(types[i]) && files[i].contains("://")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Playlists are built on the managers' worker threads. Taking the class lock that their
	 * builders and loaders release makes that work visible before a playlist is handed on.
	 */
	public static synchronized void sync() {
	}

	public int size() {
		return this.items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < this.items.size();
	}

	public AudioItem itemAt(int index) {
		// Out-of-range indices, including -1, give null instead of throwing.
		return isValidIndex(index) ? this.items.get(index) : null;
	}

	public String idAt(int index) {
		AudioItem item = itemAt(index);
		// A track's URL serves as its id.
		return item != null ? item.url : null;
	}

	public int currentIndex() {
		return this.current;
	}

	public AudioItem currentItem() {
		return itemAt(this.current);
	}

	public void setCurrentIndex(int index) {
		// An index outside the list clears the current track: 5 in a 3-track list gives -1.
		this.current = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrent(int index) {
		// -1 never counts as current, even when no track is current.
		return index != -1 && index == this.current;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < this.items.size(); ++i) {
			if (AudioItem.areSame(this.items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String url) {
		for (int i = 0; i < this.items.size(); ++i) {
			// TextUtils.equals treats two nulls as equal, so a null url finds the first track
			// without one.
			if (TextUtils.equals(this.items.get(i).url, url)) {
				return i;
			}
		}
		return -1;
	}

	/** The same screen's playlist, maybe in another version. */
	public boolean matches(Playlist other) {
		return other != null && TextUtils.equals(this.id, other.id);
	}

	/** The very same playlist object. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/** The same tracks in the same order. */
	public boolean sameAs(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); ++i) {
			if (!TextUtils.equals(idAt(i), other.idAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** A new shuffle order that starts with the current track. */
	public synchronized void shuffle() {
		// Example with current 2 of 4 tracks: [0, 1, 3] is shuffled, say to [3, 0, 1], then 2 goes
		// in front, giving [2, 3, 0, 1]. With no current track all indices are shuffled.
		List<Integer> rest = new ArrayList<>();
		for (int i = 0; i < size(); ++i) {
			if (i != this.current) {
				rest.add(i);
			}
		}
		Collections.shuffle(rest);
		if (isValidIndex(this.current)) {
			rest.add(0, this.current);
		}
		int[] order = new int[rest.size()];
		for (int i = 0; i < order.length; ++i) {
			order[i] = rest.get(i);
		}
		this.shuffled = order;
	}

	private synchronized int indexAt(int position) {
		if (this.order != PlaylistOrder.SHUFFLE) {
			return position;
		}
		// Builds a permutation on first use, and a new one when the list size has changed.
		if (this.shuffled == null || this.shuffled.length != size()) {
			shuffle();
		}
		return this.shuffled[position];
	}

	/**
	 * A linear search through play order; it gives -1 for an index that is not in the list.
	 */
	private int positionOf(int index) {
		for (int p = 0; p < size(); ++p) {
			if (indexAt(p) == index) {
				return p;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. At the end of a track, repeat one stays on it, and
	 * with repeat off the last track ends the list (false). Repeat all, and a manual move, wrap
	 * to the first track.
	 */
	public boolean advance(AdvanceReason reason) {
		int n = size();
		if (n == 0) {
			return false;
		}
		// With no current track, playback starts at the first track in play order.
		if (!isValidIndex(this.current)) {
			this.current = indexAt(0);
			return true;
		}
		if (reason == AdvanceReason.COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		// Example with 3 tracks in order and current 2: p becomes 3, so COMPLETED with repeat off
		// returns false and leaves current at 2, while any other case wraps to 0.
		int p = positionOf(this.current) + 1;
		if (p >= n) {
			if (reason == AdvanceReason.COMPLETED && this.repeatMode == RepeatMode.OFF) {
				return false;
			}
			p = 0;
		}
		this.current = indexAt(p);
		return true;
	}

	/** Moves to the previous track in play order; before the first, only repeat all wraps. */
	public boolean previous() {
		int n = size();
		if (n == 0) {
			return false;
		}
		// Without a current track this goes to position 0.
		int p = isValidIndex(this.current) ? positionOf(this.current) - 1 : 0;
		if (p < 0) {
			// On the first track, repeat all jumps to the last, and otherwise playback stays on
			// the first.
			p = this.repeatMode == RepeatMode.ALL_TRACKS ? n - 1 : 0;
		}
		this.current = indexAt(p);
		return true;
	}

	private static String folderOf(String id) {
		// Keeps the text after the last dot: "a.b.MainScreen" gives "MainScreen", and an id
		// without a dot is kept whole.
		return id != null ? id.substring(id.lastIndexOf('.') + 1) : null;
	}

	/**
	 * Builds a playlist from the four track arrays of a screen. Entries given through setEntries
	 * have their feeds fetched by build, so that each feed gives its episodes.
	 */
	public static class PlaylistBuilder {
		public String key;
		public String id;
		public String title;
		public String description;
		public String sourceDir;
		public String sourceUri;
		public String sourceLabel;
		public String extra;
		public String imageUrl;
		public String author;
		public String category;
		public String type;
		public String trackType;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		/**
		 * Empty by default, so a build without entries gives an empty playlist.
		 */
		private String[] files = new String[0];
		private String[] titles = new String[0];
		private String[] descriptions = new String[0];
		private String[] types = new String[0];
		/**
		 * Only setEntries turns feed fetching on, and withResources turns it off; whichever of the
		 * two is called last decides.
		 */
		private boolean expandFeeds;
		/**
		 * Volatile, because other threads poll these flags while build runs.
		 */
		private volatile boolean running;
		private volatile boolean finished;
		private volatile boolean cancelled;

		/**
		 * The context is not used.
		 */
		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			this.files = context.getResources().getStringArray(filesRes);
			this.titles = context.getResources().getStringArray(titlesRes);
			this.descriptions = context.getResources().getStringArray(descriptionsRes);
			this.types = context.getResources().getStringArray(typesRes);
			this.expandFeeds = false;
			return this;
		}

		public PlaylistBuilder setEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			this.expandFeeds = true;
			return this;
		}

		public boolean isPending() {
			return !this.running && !this.finished && !this.cancelled;
		}

		public boolean isRunning() {
			return this.running;
		}

		public boolean isFinished() {
			return this.finished;
		}

		public boolean isCancelled() {
			return this.cancelled;
		}

		public void cancel() {
			// Checked between entries and between parser events; a cancelled build returns null.
			this.cancelled = true;
		}

		/** The playlist, or null when a feed cannot be fetched or the build is cancelled. */
		public Playlist build() {
			this.running = true;
			try {
				// Holding the class lock while the playlist is filled lets sync make this work
				// visible to other threads.
				synchronized (Playlist.class) {
					List<AudioItem> items = new ArrayList<>();
					for (int i = 0; i < this.files.length && !this.cancelled; ++i) {
						// An entry without a type is treated as a plain file track.
						String type = i < this.types.length ? this.types[i] : "";
						if (this.expandFeeds && TYPE_FEED.equals(type)) {
							// A failed fetch throws out of the loop, so one bad feed makes the
							// whole build return null.
							items.addAll(fetchFeed(this.files[i]));
						} else {
							items.add(new AudioItem(this.files[i], i < this.titles.length ? this.titles[i] : "",
									i < this.descriptions.length ? this.descriptions[i] : "",
									TYPE_LIVE.equals(type) ? AudioItem.Source.LIVE : AudioItem.Source.FILE));
						}
					}
					if (this.cancelled) {
						return null;
					}
					Playlist playlist = new Playlist(items);
					playlist.id = this.id;
					playlist.key = this.key;
					playlist.folder = folderOf(this.id);
					playlist.title = this.title;
					playlist.description = this.description;
					playlist.sourceDir = this.sourceDir;
					playlist.sourceUri = this.sourceUri;
					playlist.sourceLabel = this.sourceLabel;
					playlist.extra = this.extra;
					playlist.imageUrl = this.imageUrl;
					playlist.author = this.author;
					playlist.category = this.category;
					playlist.type = this.type;
					playlist.trackType = this.trackType;
					playlist.source = this.source;
					playlist.order = this.order;
					playlist.repeatMode = this.repeatMode;
					return playlist;
				}
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				return null;
			} finally {
				// finished is set even when the build fails or is cancelled, so isPending and
				// isRunning both become false.
				this.running = false;
				this.finished = true;
			}
		}

		/** The episodes of an RSS feed; its channel fills the header fields still empty. */
		private List<AudioItem> fetchFeed(String url) throws IOException, XmlPullParserException {
			List<AudioItem> episodes = new ArrayList<>();
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			try {
				// Anything other than 200 throws, and the build then gives null.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take it from the XML itself.
				parser.setInput(connection.getInputStream(), null);
				AudioItem episode = null;
				String channelImage = null;
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !this.cancelled; event = parser.next()) {
					// An episode is kept only if an enclosure gave it a URL; items without one are
					// dropped.
					if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
						if (episode != null && episode.url != null) {
							episodes.add(episode);
						}
						episode = null;
					}
					if (event != XmlPullParser.START_TAG) {
						continue;
					}
					String tag = parser.getName();
					if ("item".equals(tag)) {
						episode = new AudioItem(null, "", "", AudioItem.Source.FILE);
					} else if ("enclosure".equals(tag) && episode != null) {
						episode.url = parser.getAttributeValue(null, "url");
					} else if ("url".equals(tag) && episode == null) {
						// A url tag outside any item, such as the channel image's, is taken as the
						// channel image; the last one seen wins.
						channelImage = parser.nextText();
					} else if ("title".equals(tag) || "description".equals(tag) || "author".equals(tag) || "category".equals(tag)) {
						String text = parser.nextText().trim();
						// Inside an item only title and description are kept; an item's author and
						// category are ignored.
						if (episode != null) {
							if ("title".equals(tag)) {
								episode.title = text;
							} else if ("description".equals(tag)) {
								episode.description = text;
							}
						} else if ("title".equals(tag) && TextUtils.isEmpty(this.title)) {
							this.title = text;
						} else if ("description".equals(tag) && TextUtils.isEmpty(this.description)) {
							this.description = text;
						} else if ("author".equals(tag) && TextUtils.isEmpty(this.author)) {
							this.author = text;
						} else if ("category".equals(tag) && TextUtils.isEmpty(this.category)) {
							this.category = text;
						}
					}
				}
				if (TextUtils.isEmpty(this.imageUrl)) {
					this.imageUrl = channelImage;
				}
			} finally {
				connection.disconnect();
			}
			return episodes;
		}
	}

	/**
	 * Saves a playlist to a file in the app's private files, with the time of the save, and loads
	 * it back.
	 */
	public static class PlaylistLoader {
		/**
		 * CANCELLED is sticky: finish never overwrites it.
		 */
		public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		public volatile State state = State.IDLE;
		public long timestamp;
		private Playlist playlist;
		/**
		 * Set by load and read by build, so build needs a successful load first.
		 */
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return this.state == State.LOADING;
		}

		public boolean isSaving() {
			return this.state == State.SAVING;
		}

		public boolean isCancelled() {
			return this.state == State.CANCELLED;
		}

		public boolean isFailed() {
			return this.state == State.FAILED;
		}

		private void finish(State state) {
			if (this.state != State.CANCELLED) {
				this.state = state;
			}
		}

		/** Reads the file; a FileNotFoundException means there is none. */
		public void load(Context context, String filename) throws IOException {
			this.state = State.LOADING;
			try {
				InputStream in = context.openFileInput(filename);
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					// The read stops early once the state is CANCELLED.
					for (int n; (n = in.read(buffer)) > 0 && this.state != State.CANCELLED; ) {
						bytes.write(buffer, 0, n);
					}
					this.json = new JSONObject(bytes.toString("UTF-8"));
					// A file without a timestamp fails as a JSONException, which is turned into an
					// IOException below.
					this.timestamp = this.json.getLong("timestamp");
				} finally {
					in.close();
				}
				finish(State.DONE);
			} catch (JSONException e) {
				finish(State.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				finish(State.FAILED);
				throw e;
			}
		}

		/** The playlist that load read. */
		public Playlist build(Context context) throws IOException {
			try {
				synchronized (Playlist.class) {
					JSONArray array = this.json.getJSONArray("items");
					List<AudioItem> items = new ArrayList<>();
					for (int i = 0; i < array.length(); ++i) {
						JSONObject o = array.getJSONObject(i);
						// url and source are required, while a missing title or description gives
						// "".
						items.add(new AudioItem(o.getString("url"), o.optString("title"), o.optString("description"),
								AudioItem.Source.valueOf(o.getString("source"))));
					}
					Playlist playlist = new Playlist(items);
					// The null fallback matches save, which leaves out null fields.
					playlist.id = this.json.optString("id", null);
					playlist.key = this.json.optString("key", null);
					playlist.folder = folderOf(playlist.id);
					playlist.title = this.json.optString("title", null);
					playlist.description = this.json.optString("description", null);
					playlist.sourceDir = this.json.optString("sourceDir", null);
					playlist.sourceUri = this.json.optString("sourceUri", null);
					playlist.sourceLabel = this.json.optString("sourceLabel", null);
					playlist.extra = this.json.optString("extra", null);
					playlist.imageUrl = this.json.optString("imageUrl", null);
					playlist.author = this.json.optString("author", null);
					playlist.category = this.json.optString("category", null);
					playlist.type = this.json.optString("type", null);
					playlist.trackType = this.json.optString("trackType", null);
					// An unknown enum name throws IllegalArgumentException, which is reported as
					// an IOException.
					playlist.order = PlaylistOrder.valueOf(this.json.getString("order"));
					playlist.repeatMode = RepeatMode.valueOf(this.json.getString("repeatMode"));
					// A stored index that no longer fits the items gives -1.
					playlist.setCurrentIndex(this.json.getInt("current"));
					return playlist;
				}
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException(e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			this.state = State.SAVING;
			try {
				Playlist p = this.playlist;
				JSONArray items = new JSONArray();
				for (AudioItem item : p.items) {
					items.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("source", item.source.name()));
				}
				// The timestamp records the time of this save and is what load reads back.
				this.timestamp = System.currentTimeMillis();
				// org.json drops a key that is put with a null value, so null header fields are
				// absent from the file and come back as null on load.
				JSONObject json = new JSONObject().put("timestamp", this.timestamp).put("items", items)
						.put("id", p.id).put("key", p.key).put("title", p.title).put("description", p.description)
						.put("sourceDir", p.sourceDir).put("sourceUri", p.sourceUri).put("sourceLabel", p.sourceLabel)
						.put("extra", p.extra).put("imageUrl", p.imageUrl).put("author", p.author)
						.put("category", p.category).put("type", p.type).put("trackType", p.trackType)
						.put("order", p.order.name()).put("repeatMode", p.repeatMode.name()).put("current", p.current);
				// MODE_PRIVATE replaces any earlier file of the same name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				finish(State.DONE);
			} catch (JSONException e) {
				finish(State.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				finish(State.FAILED);
				throw e;
			}
		}
	}
}
