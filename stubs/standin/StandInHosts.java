/*
 * Stand-in for the internet hosts of the app's remote tracks, which these machines cannot reach:
 * one small HTTP server on localhost that serves the audio files of its www/ folder, a live stream
 * with its Shoutcast-style status page /7.html, and a podcast RSS feed of the served files. What
 * it does not have gets a plain HTTP error page. The port comes from the setting standin.port
 * (8765, as in the track arrays).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves everything from one localhost HTTP server whose handler picks a response by path, and the
 * stream and status page exist only when live is true. Unlike a Shoutcast server, the status page
 * here always reports the stream as up (the fixed 1), counts every connection as a unique listener
 * rather than distinct clients, and names the first audio file as the song. The stream repeats
 * that whole file, header included, paced by the nominal bitrate, and plain files are throttled to
 * 1 KB per 20 ms.
 */
public final class StandInHosts {
	public static final int PORT = Integer.getInteger("standin.port", 8765);
	static final File WWW = new File("stubs/standin/www");
	static final int BITRATE = 64;
	static final int MAX_LISTENERS = 32;

	private final HttpServer server;
	private final boolean live;
	final AtomicInteger listeners = new AtomicInteger();
	final AtomicInteger peak = new AtomicInteger();
	final AtomicInteger unique = new AtomicInteger();
	public final AtomicInteger feedRequests = new AtomicInteger();

	/** A host on this port; with live false it has no stream and no status page. */
	public StandInHosts(int port, boolean live) throws IOException {
		this.live = live;
		this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		this.server.setExecutor(Executors.newCachedThreadPool());
		this.server.createContext("/", this::handle);
	}

	public static StandInHosts start() throws IOException {
		StandInHosts hosts = new StandInHosts(PORT, true);
		hosts.server.start();
		return hosts;
	}

	public StandInHosts begin() {
		this.server.start();
		return this;
	}

	public void stop() {
		this.server.stop(0);
	}

	public String url(String path) {
		return "http://localhost:" + this.server.getAddress().getPort() + path;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (this.live && path.equals("/stream")) {
				stream(exchange);
			} else if (this.live && path.equals("/7.html")) {
				send(exchange, 200, "text/html", ("<html><body>" + this.listeners.get() + ",1," + this.peak.get() + "," +
						MAX_LISTENERS + "," + this.unique.get() + "," + BITRATE + "," + nowPlaying() +
						"</body></html>").getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/podcast.rss")) {
				this.feedRequests.incrementAndGet();
				send(exchange, 200, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/audio/") && !path.contains("..") && new File(WWW, path).isFile()) {
				byte[] audio = Files.readAllBytes(new File(WWW, path).toPath());
				exchange.getResponseHeaders().set("Content-Type", "audio/" + path.substring(path.lastIndexOf('.') + 1));
				exchange.sendResponseHeaders(200, audio.length);
				// At the pace of a slow host, 1 KB each 20 ms, so that a download can be cancelled.
				for (int at = 0; at < audio.length; at += 1024) {
					exchange.getResponseBody().write(audio, at, Math.min(1024, audio.length - at));
					exchange.getResponseBody().flush();
					sleep(20);
				}
			} else {
				send(exchange, 404, "text/html", ("<html><head><title>404 Not Found</title></head><body><h1>Not Found</h1>" +
						"<p>The requested URL " + path + " was not found on this server.</p></body></html>").getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			exchange.close();
		}
	}

	private static File[] audioFiles() {
		File[] files = new File(WWW, "audio").listFiles();
		Arrays.sort(files);
		return files;
	}

	private static String nowPlaying() {
		String name = audioFiles()[0].getName();
		return name.substring(0, name.lastIndexOf('.'));
	}

	private String feed() {
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>" +
				"<title>Stand-in podcast</title><description>The files served by the stand-in host</description>" +
				"<author>Stand-in</author><category>Music</category>");
		for (File file : audioFiles()) {
			String name = file.getName();
			rss.append("<item><title>").append(name.substring(0, name.lastIndexOf('.'))).append("</title><description>")
					.append(file.length()).append(" bytes</description><enclosure url=\"").append(url("/audio/" + name))
					.append("\" length=\"").append(file.length()).append("\" type=\"audio/")
					.append(name.substring(name.lastIndexOf('.') + 1)).append("\"/></item>");
		}
		return rss.append("</channel></rss>").toString();
	}

	/** Sends the first audio file over and over while the listener stays connected. */
	private void stream(HttpExchange exchange) throws IOException {
		int now = this.listeners.incrementAndGet();
		this.unique.incrementAndGet();
		this.peak.accumulateAndGet(now, Math::max);
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.getResponseHeaders().set("icy-name", "Stand-in radio");
			exchange.sendResponseHeaders(200, 0);
			byte[] audio = Files.readAllBytes(audioFiles()[0].toPath());
			OutputStream out = exchange.getResponseBody();
			while (true) {
				out.write(audio);
				out.flush();
				sleep(1000L * audio.length / (BITRATE * 128));
			}
		} catch (IOException e) {
			// the listener went away
		} finally {
			this.listeners.decrementAndGet();
		}
	}

	private static void sleep(long ms) throws IOException {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}
}
