/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, and reports each
 * outcome as a local broadcast whose action starts with packagePrefix. onHandleIntent dispatches
 * on the intent action. LOAD reads a file through Playlist.PlaylistLoader. EXPAND rebuilds the
 * shared currentPlaylist from four string-array resources through Playlist.PlaylistBuilder and may
 * then save it, and SAVE writes currentPlaylist to a file. Each step records its status through
 * updateStatus, which keeps it both in a field and in private SharedPreferences, so the static
 * readStatus helpers can answer from any ContextWrapper, while CANCEL is acted on in
 * onStartCommand on the main thread by marking the current loader and expander cancelled.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio473146_PlaylistManager extends IntentService {
  /**
   * Prefix of the action and broadcast names, exposed by getActionPrefix so receivers can match
   * the broadcasts; extras use extraPrefix instead, which lacks the Audio473146 segment, so the
   * two are not interchangeable.
   */
  private static final String packagePrefix =
      "com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473146.PlaylistManager.";

  private static final String extraPrefix =
      "com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.";

  /**
   * Name of the private preferences file whose PREF_STATUS key holds the status name last written
   * by updateStatus.
   */
  private static final String PREFS_NAME =
      "com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473146.PlaylistManager";

  private static final String PREF_STATUS = "STATUS";

  private static final String ACTION_LOAD = packagePrefix +
      "action.LOAD";

  private static final String ACTION_EXPAND = packagePrefix +
      "action.EXPAND";

  private static final String EXTRA_FILENAME = extraPrefix +
      "extra.FILENAME";

  private static final String EXTRA_STATUS = extraPrefix +
      "extra.STATUS";

  private static final String EXTRA_PLAYLIST_ID = extraPrefix +
      "extra.PLAYLIST_ID";

  private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix +
      "extra.MAX_AGE_MILLISECS";

  private static final String EXTRA_FILES_RES_ID = extraPrefix +
      "extra.FILES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID = extraPrefix +
      "extra.TITLES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix +
      "extra.DESCRIPTIONS_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix +
      "extra.TRACK_TYPES_RES_ID";

  private static final String ACTION_SAVE = packagePrefix +
      "action.SAVE";

  private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix +
      "extra.SAVE_AFTER_EXPANDING";

  private static final String ACTION_CANCEL = packagePrefix +
      "action.CANCEL";

  private static final String ACTION_PLAYLIST_LOADED = packagePrefix +
      "broadcast.PLAYLIST_LOADED";

  static final String ACTION_PLAYLIST_NOT_LOADED = packagePrefix +
      "broadcast.PLAYLIST_NOT_LOADED";

  private static final String ACTION_PLAYLIST_EXPANDED = packagePrefix +
      "broadcast.PLAYLIST_EXPANDED";

  static final String ACTION_PLAYLIST_SAVED = packagePrefix +
      "broadcast.PLAYLIST_SAVED";

  private static final String ACTION_ERROR = packagePrefix +
      "broadcast.ERROR";

  /**
   * Static, so the playlist last loaded or expanded stays reachable through getCurrentPlaylist
   * after a service instance is destroyed; EXPAND and SAVE both read it and fail with
   * ERROR_EXPANDING or ERROR_SAVING when it is null.
   */
  private static Playlist currentPlaylist = null;

  /**
   * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast send its
   * name, so it must be updated before either is sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
   * cancelled while onHandleIntent uses it on the worker thread; savePlaylist reuses the field, so
   * a save can be reached the same way.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistBuilder expander;

  /**
   * Set only by a CANCEL intent, and checked by the LOAD and EXPAND paths.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  /**
   * Reads the status from preferences, so callers outside the service see the value last committed
   * by updateStatus; the result is UNKNOWN when the preferences are missing or hold no status yet.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences pref = context.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);
    if (pref != null && pref.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(
          pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())
      );
    }
    return status;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = Audio473146_PlaylistManager.readStatus(context);
    return status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(final ContextWrapper context) {
    return Audio473146_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPAND counts here because an expand ends with a save when SAVE_AFTER_EXPANDING is set.
   */
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = Audio473146_PlaylistManager.readStatus(context);
    return status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
    return Audio473146_PlaylistManager.currentPlaylist;
  }

  static void setCurrentPlaylist(final Playlist currentPlaylist) {
    Audio473146_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  public Audio473146_PlaylistManager() {
    super("Audio473146_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast goes through this manager, so it must exist before any intent is handled,
    // which the service lifecycle ensures by calling onCreate first.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Returns null when the load is cancelled or fails, or when the file is stale, missing or
   * unreadable. Every case except cancel also sets a matching status.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    Playlist playlist = null;
    // create a new PlaylistLoader
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // record the time
        final long timestamp = System.currentTimeMillis();
        // open the playlist file
        loader.load(this, filename);
        // A failed open gives ERROR_LOADING; a cancelled one leaves the status to the caller.
        if (loader.isCancelled() || loader.isFailed()) {
          if (loader.isFailed()) {
            updateStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }
        // Worked example: with the default one-day limit of 86,400,000 ms, a file stamped
        // 172,800,000 ms before now is over the limit and is STALE; a stamp later than now gives a
        // negative age, also STALE. A maxAgeMillis of 0 or less skips the check.
        final long age = timestamp - loader.timestamp;
        if (maxAgeMillis > 0 &&
            (age < 0 || age > maxAgeMillis)) {
          updateStatus(PlaylistStatus.STALE);
          return null;
        } else {
          playlist = loader.build(this);
          updateStatus(PlaylistStatus.FRESH);
          // AudioService is told here, before onHandleIntent stores the playlist as
          // currentPlaylist and broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      catch (FileNotFoundException x) {
        updateStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException x) {
        x.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
    // broadcast, without creating a loader.
    if (playlist == null || filename == null || "".equals(filename)) {
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    updateStatus(PlaylistStatus.SAVING);
    // The playlist is wrapped in a PlaylistLoader to write it, and the loader field is reused so
    // cancel handling can reach the save.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      updateStatus(PlaylistStatus.SAVED);
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
      // Returning here skips the failure path below, which runs only when save throws IOException.
      return;
    }
    catch (IOException x) {
      x.printStackTrace();
    }
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  @Override
  public void onDestroy() {
    // A loader in the middle of a load or save is marked cancelled, except while the status is
    // SAVING, so a running save is left to finish when the service is destroyed.
    if ((status != PlaylistStatus.SAVING) && loader != null &&
        (loader.isLoading() || loader.isSaving())) {
      loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }

    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags,
                            final int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes effect
    // while an earlier request is still being handled; the intent is still passed on and later
    // ignored by onHandleIntent.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // stopSelf ends the service, after which onDestroy runs its own checks on the loader and
      // expander.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      updateStatus(PlaylistStatus.LOADING);
      Playlist playlist = null;
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Without the extra the limit is one day. createLoadIntent passes 0 instead, which disables
      // the age check.
      final long maxAge = intent
          .getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
      if (filename == null || "".equals(filename)) {
        updateStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      } else {
        playlist = loadPlaylist(filename, maxAge);
      }
      // The cancel test comes after loadPlaylist returns, so a cancel reports CANCELLED_LOADING
      // even when a playlist was built, and currentPlaylist is left unchanged.
      if (cancelled || (loader != null && loader.isCancelled()) ||
          (expander != null && expander.isCancelled())) {
        updateStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      } else if (playlist != null) {
        if (playlist != null) {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        return;
      } else {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries STALE, NOT_FOUND or ERROR_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
    } else if (ACTION_EXPAND.equals(action)) {
      updateStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = null;
      final Playlist currentPlaylist = Audio473146_PlaylistManager.currentPlaylist;
      if (currentPlaylist == null) {
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      final String playlistId = currentPlaylist.id;
      // Each resource id defaults to 0 when its extra is missing; the four arrays are read
      // together and handed as one set to setEntries.
      final int filesResourceId = intent.getIntExtra(
          EXTRA_FILES_RES_ID, 0);
      final int titlesResourceId = intent.getIntExtra(
          EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResourceId = intent.getIntExtra(
          EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResourceId = intent.getIntExtra(
          EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Saving needs both the flag and a filename other than the empty string; a null filename
      // passes this test, and savePlaylist then reports ERROR_SAVING.
      final boolean save = !"".equals(filename) && intent
          .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      // Checked before any resources are read, so a CANCEL that arrived earlier stops the expand
      // with CANCELLED_EXPANDING.
      if (cancelled) {
        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, currentPlaylist.id);
        return;
      } else if (currentPlaylist != null) {
        final Resources resources = getResources();
        if (resources != null) {
          // The builder starts from the current playlist's id and title and copies its
          // description, image URL, author and category, so only the entries differ in the result.
          expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
              currentPlaylist.title);
          if (expander != null) {
            final String[] files = resources
                .getStringArray(filesResourceId);
            final String[] titles = resources
                .getStringArray(titlesResourceId);
            final String[] descriptions = resources
                .getStringArray(descriptionsResourceId);
            final String[] trackTypes = resources
                .getStringArray(trackTypesResourceId);
            expander.description = currentPlaylist.description;
            expander.imageUrl =
                currentPlaylist.imageUrl;
            expander.author =
                currentPlaylist.author;
            expander.category =
                currentPlaylist.category;
            playlist = expander.setEntries(files, titles, descriptions, trackTypes)
                .build();
          }
        }
      }
      // Checked after build, so a cancel during the build wins over a built playlist and
      // currentPlaylist is left as it was.
      if (expander != null && expander.isCancelled()) {
        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      } else if (playlist != null) {
        updateStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
        if (playlist != null) {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          Audio473146_PlaylistManager.currentPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        // The save runs only after the expanded playlist is stored as currentPlaylist and
        // broadcast, and it moves the status from EXPANDED to SAVING and then to SAVED or
        // ERROR_SAVING.
        if (save) {
          savePlaylist(playlist, filename);
        }
      } else {
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // SAVE always writes the shared currentPlaylist; the intent only chooses the file.
      updateStatus(PlaylistStatus.SAVING);
      savePlaylist(Audio473146_PlaylistManager.currentPlaylist,
          intent.getStringExtra(EXTRA_FILENAME));
    } else if (ACTION_CANCEL.equals(action)) {
      // handled in onStartCommand
    }
  }

  /**
   * Sets the field, then writes the name to preferences with commit, which writes synchronously,
   * so readStatus in another component sees the new value once this returns.
   */
  private void updateStatus(final PlaylistStatus status) {
    this.status = status;
    final Context context = this;
    final SharedPreferences pref = context.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);
    if (pref == null) {
      return;
    }
    final SharedPreferences.Editor prefEditor = pref.edit();
    if (prefEditor == null) {
      return;
    }
    prefEditor.putString(PREF_STATUS, status.name());
    prefEditor.commit();
  }

  /**
   * Sends ACTION_ERROR with the current status name, plus the filename and playlist id only when
   * they are not null; callers set the failure status first so the broadcast carries it.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Builds a LOAD intent for the given file with a maximum age of 0, so the loaded file is never
   * rejected as stale.
   */
  static Intent createLoadIntent(final Context context,
                                 final String filename) {
    final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
        Audio473146_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }

  public static String getActionPrefix() {
    return packagePrefix;
  }
}
