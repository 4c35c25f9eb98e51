/*
 * Owns one MediaPlayer at a time and the playlist it plays. Commands come as start intents (PLAY,
 * PAUSE, STOP, NEXT, PREV) or as calls from bound screens; each track goes through release, a new
 * player, its data source and prepareAsync, after which onPrepared starts it and onCompletion
 * advances the playlist. Every state change is copied into the playlist, sent as a local
 * broadcast, and moves the service into or out of the foreground. A track kept in the audio cache
 * plays from its file and resumes at the position the cache map stores for it.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the screens' playlists with MediaPlayer: asset tracks, remote files, live streams and
 * downloaded copies from the audio cache. It tells the screens what it does through local
 * broadcasts and runs in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Stopped always means no player, since stop and fail release it first; Preparing lasts from
	 * prepareAsync to onPrepared.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	static final String PREFIX = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String CACHE_FILENAME = "audio_cache.dat";
	static final String CHANNEL = "audio_playback";

	/**
	 * Set in onCreate and cleared in onDestroy, it lets the static playlist callbacks reach the
	 * running service from any thread.
	 */
	private static volatile AudioService instance;

	/**
	 * Track played when a PLAY intent names no index or an invalid one, and by setAutoPlay.
	 */
	public int startIndex;
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private int playerType;
	/**
	 * True only between onPrepared and release or completion; getPosition, getDuration, seekTo and
	 * release's position saving check it because MediaPlayer rejects those calls before it is
	 * prepared.
	 */
	private boolean prepared;
	private String cachedUrl;		// the track playing from its downloaded file, whose position the cache keeps
	private String pendingPlaylistId;	// a PLAY for this playlist waits for its manager to load it
	/**
	 * Index to play once the parked playlist arrives in takePlaylist.
	 */
	private int pendingIndex;
	/**
	 * Bound to the main looper, so takePlaylist runs on the main thread whatever thread a manager
	 * calls from.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist from Android 8; IMPORTANCE_LOW shows the playback
		// notification without sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL, getString(R.string.audio_playback_notification_channel),
							NotificationManager.IMPORTANCE_LOW));
		}
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Clears the reference only when no newer instance has replaced it.
		if (instance == this) {
			instance = null;
		}
		// release stores a cached track's position before its player goes.
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, this.startIndex);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// A different playlist with a load intent is not played at once: its id and index are
			// parked and the PendingIntent asks a screen to load it, and takePlaylist later plays
			// it. The same id, or no load intent, plays from the current playlist.
			if (playlistId != null && load != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
				this.pendingPlaylistId = playlistId;
				this.pendingIndex = index;
				try {
					load.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent drops the request, and nothing plays.
					this.pendingPlaylistId = null;
				}
			} else {
				// Example: with five tracks, index 7 falls back to startIndex; with no playlist at
				// all play returns without doing anything.
				play(this.playlist != null && !this.playlist.isValidIndex(index) ? this.startIndex : index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// Only when advance returns true is its new current index played; otherwise nothing
			// changes.
			if (this.playlist != null && this.playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				play(this.playlist.currentIndex());
			}
		} else if (ACTION_PREV.equals(action)) {
			if (this.playlist != null && this.playlist.previous()) {
				play(this.playlist.currentIndex());
			}
		}
		// The system does not restart a killed service with a null intent.
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public Playlist getPlaylist() {
		return this.playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** With true, starts playing the playlist from startIndex at once. */
	public void setAutoPlay(boolean autoPlay) {
		// Ignored while a track plays, prepares or is paused, so a second call does not restart
		// playback.
		if (autoPlay && this.playlist != null && this.state == PlaybackState.Stopped) {
			play(this.startIndex);
		}
	}

	public PlaybackState getPlaybackState() {
		return this.state;
	}

	public boolean isPlaying() {
		return this.state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return this.state == PlaybackState.Paused;
	}

	public boolean isPreparing() {
		return this.state == PlaybackState.Preparing;
	}

	/** Playing from the network rather than from the app or the cache. */
	public boolean isStreaming() {
		// A remote track counts as streaming unless getCachedFile finds its downloaded file on
		// disk.
		return this.currentItem != null && this.state != PlaybackState.Stopped &&
				!this.currentItem.isLocal() && getCachedFile(this.currentItem) == null;
	}

	public boolean hasTrack() {
		return this.currentItem != null && this.state != PlaybackState.Stopped;
	}

	public AudioItem getCurrentItem() {
		return this.currentItem;
	}

	public String getTrackTitle() {
		return this.currentItem != null ? this.currentItem.title : getString(R.string.no_track);
	}

	/** In ms; -1 when unknown. */
	public int getPosition() {
		return this.prepared ? this.player.getCurrentPosition() : -1;
	}

	/** In ms; -1 when unknown, as for a live stream. */
	public int getDuration() {
		// A live stream reports -1 even when prepared, as does a player that returns 0 or a
		// negative duration.
		if (!this.prepared || (this.currentItem != null && this.currentItem.source.isLive())) {
			return -1;
		}
		int duration = this.player.getDuration();
		return duration > 0 ? duration : -1;
	}

	public void seekTo(int ms) {
		if (this.prepared) {
			// The new position in ms goes out with POSITION_CHANGED so screens can follow it.
			this.player.seekTo(ms);
			Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
			intent.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
			send(intent);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist, OFF and SEQUENTIAL are reported and setRepeatMode does nothing.
		return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
	}

	public Playlist.PlaylistOrder getShuffleMode() {
		return this.playlist != null ? this.playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
	}

	/** A manager loaded a saved playlist; the one played here is replaced by it, keeping its track. */
	public static void onPlaylistLoaded(final Playlist loaded) {
		// The instance is read once; the work is posted to the main handler so takePlaylist runs
		// on the main looper.
		final AudioService service = instance;
		if (service != null && loaded != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.takePlaylist(loaded);
				}
			});
		}
	}

	/** A manager expanded a playlist; the service takes the expanded one as it takes a loaded one. */
	public static void onPlaylistExpanded(final Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	private void takePlaylist(Playlist loaded) {
		// The playlist a PLAY intent was waiting for has arrived: it replaces the current one and
		// the parked index plays.
		if (loaded.id != null && loaded.id.equals(this.pendingPlaylistId)) {
			this.pendingPlaylistId = null;
			this.playlist = loaded;
			play(this.pendingIndex);
		} else if (loaded.matches(this.playlist)) {
			int index = this.currentItem != null ? loaded.indexOf(this.currentItem) : -1;
			loaded.repeatMode = this.playlist.repeatMode;
			loaded.order = this.playlist.order;
			loaded.playbackState = this.state;
			if (index != -1) {
				loaded.setCurrentIndex(index);
			}
			this.playlist = loaded;
		}
	}

	private static File getCachedFile(AudioItem item) {
		AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
		// A track counts as cached only when the map marks it kept and its file still exists; a
		// deleted file falls back to the url.
		if (map != null && item.url != null && map.contains(item.url)) {
			File file = new File(map.getPath(item.url));
			if (file.exists()) {
				return file;
			}
		}
		return null;
	}

	private void play(int index) {
		if (this.playlist == null || !this.playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = this.playlist.itemAt(index);
		// Resuming the paused track restarts the existing player, which still holds its position.
		if (this.state == PlaybackState.Paused && item == this.currentItem && index == this.playlist.currentIndex()) {
			this.player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// Everything else starts over: release stores the old cached track's position and frees
		// its player before the new one is made.
		release();
		this.playlist.setCurrentIndex(index);
		this.currentItem = item;
		// TRACK_CHANGED goes out before preparation, while the broadcast state is still the old
		// one.
		send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		this.player = new MediaPlayer();
		this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
		try {
			File cached = getCachedFile(item);
			if (item.isLocal()) {
				String folder = this.playlist.folder;
				// Asset urls are relative to the playlist's folder: folder music and url a.mp3
				// open music/a.mp3; with no folder the url is used as it is.
				AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
				this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The player no longer needs the descriptor once setDataSource returns, so it is
				// closed at once.
				fd.close();
			} else if (cached != null) {
				this.player.setDataSource(cached.getPath());
				// Only a cached file sets cachedUrl, so only such tracks have their position
				// stored and restored; an asset track takes the first branch even when cached.
				this.cachedUrl = item.url;
			} else {
				this.player.setDataSource(item.url);
			}
			setState(PlaybackState.Preparing);
			this.player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A bad asset path or url ends in fail, which stops playback and broadcasts ERROR with
			// the exception's message.
			fail(e.getMessage());
		}
	}

	private void pause() {
		if (this.state == PlaybackState.Playing) {
			this.player.pause();
			// The position is stored on pause, so a cached track can start there again after its
			// player is released.
			keepPosition(this.player.getCurrentPosition());
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
	}

	private void release() {
		// The position is read only from a prepared player, since getCurrentPosition needs one.
		if (this.prepared) {
			keepPosition(this.player.getCurrentPosition());
		}
		this.prepared = false;
		this.cachedUrl = null;
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
	}

	/** A downloaded track goes on from the position the cache kept for it. */
	private void keepPosition(int ms) {
		// Does nothing for tracks not played from the cache, or while no cache map is held.
		AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
		if (map != null && this.cachedUrl != null) {
			map.setProgress(this.cachedUrl, ms);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		this.prepared = true;
		AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
		// A cached track starts at its stored position; 0, or no map, starts from the beginning.
		// onCompletion stores 0, so a finished track starts over next time.
		int kept = map != null && this.cachedUrl != null ? map.getItem(this.cachedUrl).progress : 0;
		if (kept > 0) {
			mp.seekTo(kept);
		}
		mp.start();
		setState(PlaybackState.Playing);
		Intent text = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", this.currentItem.title);
		send(text);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// prepared is cleared first, so the release inside stop or play does not overwrite the
		// stored 0 with the end position.
		this.prepared = false;
		keepPosition(0);
		if (this.playlist != null && this.playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			int index = this.playlist.currentIndex();
			this.currentItem = null;
			play(index);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.error_playing_track, this.currentItem != null ? this.currentItem.title : ""));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void fail(String message) {
		release();
		setState(PlaybackState.Stopped);
		Intent error = new Intent(PREFIX + "broadcast.ERROR");
		error.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		send(error);
	}

	private void setState(PlaybackState state) {
		this.state = state;
		if (this.playlist != null) {
			// The playlist keeps its own copy of the state, which takePlaylist carries over to a
			// replacing playlist.
			this.playlist.playbackState = state;
		}
		if (state == PlaybackState.Playing) {
			// Foreground only starts at Playing and only ends at Stopped; Preparing and Paused
			// keep whatever status the service has.
			startForeground(R.id.audio_playback_notification, buildNotification());
		} else if (state == PlaybackState.Stopped) {
			stopForeground(true);
		}
		Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
		send(intent);
	}

	private android.app.Notification buildNotification() {
		Intent open = new Intent();
		if (this.playlist != null && this.playlist.id != null) {
			// The playlist id serves as the class name of the screen the notification opens; with
			// no id the intent names no screen.
			open.setClassName(this, this.playlist.id);
		}
		open.putExtra("fromNotification", true);
		// SINGLE_TOP reuses that screen when it is already on top, handing it the intent with the
		// fromNotification extra.
		open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getTrackTitle())
				.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
				.setOngoing(true)
				.build();
	}

	private void send(Intent intent) {
		// Every broadcast gets CATEGORY_DEFAULT, so a receiver's filter must include that category
		// to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		this.broadcastManager.sendBroadcast(intent);
	}
}
