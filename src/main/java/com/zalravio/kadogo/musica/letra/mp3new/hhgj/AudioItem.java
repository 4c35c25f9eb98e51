/*
 * Describes one playlist entry by url, display texts and Source, and classifies the url: http or
 * https counts as downloadable and shareable, and a url without :// as an asset path. Items move
 * between components as Parcelables, written and read in one fixed field order. EMPTY stands for
 * no track: isSameAs is always false for it, and areSame matches it only with itself by identity.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an audio file in the app's assets, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
	/** What kind of track the url leads to. */
	public enum Source {
		FILE,
		LIVE;

		public boolean isLive() {
			return this == LIVE;
		}
	}

	/**
	 * Its null url makes it neither downloadable nor local.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.FILE);

	public String url;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Source source;

	public AudioItem(String url, String title, String description, Source source) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** A placeholder that is the same as no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Identity comes first, so two nulls or the same object count as the same; otherwise
		// isSameAs decides.
		return a == b || (a != null && a.isSameAs(b));
	}

	public boolean isSameAs(AudioItem other) {
		// Items match on url and title only; description, tags and source are ignored, and two
		// null titles count as equal.
		return other != null && this.url != null && this != EMPTY && other != EMPTY &&
				this.url.equals(other.url) && TextUtils.equals(this.title, other.title);
	}

	/** An HTTP(S) track, which can be fetched and cached. */
	public boolean isDownloadable() {
		return this.url != null && (this.url.startsWith("http://") || this.url.startsWith("https://"));
	}

	/** A file in the app's assets, under the playlist's folder. */
	public boolean isLocal() {
		return this.url != null && !this.url.contains("://");
	}

	/** A track whose url others can open. */
	public boolean isShareable() {
		return isDownloadable();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.url);
		out.writeString(this.title);
		out.writeString(this.description);
		out.writeString(this.artist);
		out.writeString(this.album);
		out.writeString(this.year);
		// source must not be null here, or name() throws; the Creator below reads the same seven
		// strings in this order.
		out.writeString(this.source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so the first three reads fill url, title
			// and description in the order written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			// valueOf needs a name written by writeToParcel; any other name throws.
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
