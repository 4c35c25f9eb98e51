/*
 * Runs in the background to fetch a stream's status page and parse its seven comma-separated
 * fields into ListenerStats. Then, on the UI thread, it calls onLoaded with the stats or onError
 * with the raw response and one of the negative error codes.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page (7.html on the stream's host). Its body is
 * "current,status,peak,max,unique,bitrate,song".
 */
public class MetadataTask extends TrackInfoTask<String, ListenerStats> {
	public interface TrackListener {
		void onLoaded(ListenerStats stats);

		void onError(String response, int errorCode);
	}

	/** The page is not a status page. */
	static final int ERROR_BAD_PAGE = -1;
	/** The page could not be fetched. */
	static final int ERROR_NETWORK = -2;
	/** The page's fields are not numbers. */
	static final int ERROR_BAD_FIELDS = -3;

	private final TrackListener listener;
	/**
	 * The raw page body, kept for onError; it stays null when the request itself failed.
	 */
	private String response;
	/**
	 * Zero while no error has been found; set to one of the negative codes before doInBackground
	 * returns null.
	 */
	private int errorCode;

	public MetadataTask(TrackListener listener) {
		this.listener = listener;
	}

	@Override
	protected ListenerStats doInBackground(String... urls) {
		try {
			URL stream = new URL(urls[0]);
			// Keeps the stream's protocol, host and port but replaces the path and drops any
			// query; a port of -1 means the protocol's default.
			HttpURLConnection connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(),
					stream.getPort(), "/7.html").openConnection();
			// Shoutcast answers only browsers with the status page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				// For codes of 400 and above the error body is read instead, so onError can still
				// show what the server sent; a missing error stream gives "".
				InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
						: connection.getErrorStream();
				this.response = in != null ? read(in) : "";
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			this.errorCode = ERROR_NETWORK;
			return null;
		}
		// Keeps only the text between the body tags, case-insensitively and across lines; without
		// body tags the whole response is kept.
		String body = this.response.replaceAll("(?is).*<body>(.*)</body>.*", "$1").trim();
		// The limit of 7 keeps commas in the song title: "5,1,20,100,300,128,Artist, Song" gives a
		// last field of "Artist, Song".
		String[] fields = body.split(",", 7);
		// A "<" left in the body means it was still HTML, not a status line.
		if (fields.length != 7 || body.contains("<")) {
			this.errorCode = ERROR_BAD_PAGE;
			return null;
		}
		try {
			ListenerStats stats = new ListenerStats();
			stats.currentListeners = Integer.parseInt(fields[0].trim());
			stats.online = Integer.parseInt(fields[1].trim());
			stats.peakListeners = Integer.parseInt(fields[2].trim());
			stats.maxListeners = Integer.parseInt(fields[3].trim());
			// The fifth field, unique listeners, fills totalListeners, and the second field fills
			// online.
			stats.totalListeners = Integer.parseInt(fields[4].trim());
			stats.bitrate = Integer.parseInt(fields[5].trim());
			stats.song = fields[6].trim();
			return stats;
		} catch (NumberFormatException e) {
			this.errorCode = ERROR_BAD_FIELDS;
			return null;
		}
	}

	/** The whole of a stream as UTF-8 text; the stream is closed. */
	static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads until read returns no bytes, in 4 KiB chunks.
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(ListenerStats stats) {
		// A network error reaches onError with a null response.
		if (stats != null) {
			this.listener.onLoaded(stats);
		} else {
			this.listener.onError(this.response, this.errorCode);
		}
	}
}
