/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each stage as a status name in private SharedPreferences and reports results through
 * in-process local broadcasts. onHandleIntent dispatches on the action: LOAD goes through
 * loadPlaylist, EXPAND rebuilds the static current playlist from four string-array resources and
 * may chain into savePlaylist, and SAVE writes the current playlist. A CANCEL request is handled
 * at once on the main thread in onStartCommand; the worker checks the flag and the cancelled
 * loader or builder after its work returns. The static currentPlaylist carries the last loaded or
 * expanded playlist between requests and to callers of getCurrentPlaylist.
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

public class Audio473441_PlaylistManager extends IntentService {

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing shown resets it, so it stays true for the rest of this service instance's life.
     */
    private volatile boolean cancelRequested;

    /**
     * Loader for the load or save in progress. Each call replaces it, so CANCEL and onDestroy
     * reach whichever operation started last.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Builder for the expand in progress, kept so CANCEL and onDestroy can call cancel() on it.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * In-memory copy of the last value written by setStatus; broadcasts put its name in
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance within the process, but it is never written
     * to storage.
     */
    private static Playlist currentPlaylist;

    private static final String PREFERENCES_NAME = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473441.PlaylistManager";

    private static final String PLAYLIST_STATUS_PREFERENCES_KEY = "STATUS";

    /**
     * Each action is matched by equals() in onStartCommand or onHandleIntent; any other action is
     * ignored.
     */
    private static final String ACTION_LOAD = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473441.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473441.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473441.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473441.PlaylistManager.action.CANCEL";

    /**
     * Unlike the actions and broadcasts, the extra keys lack the Audio473441 segment, so getPrefix
     * does not match them.
     */
    private static final String EXTRA_FILENAME = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent only through LocalBroadcastManager, so only receivers registered in this process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473441.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473441.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473441.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473441.PlaylistManager.broadcast.ERROR";

    /**
     * Assigned in onCreate; every broadcast path depends on that having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio473441_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super(Audio473441_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
     * limit is above zero. Without this extra, onHandleIntent falls back to one day.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio473441_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status so any component can poll progress, returning UNKNOWN when no key
     * is stored. Enum valueOf throws IllegalArgumentException for a name that is not a constant;
     * setStatus only ever writes name().
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PLAYLIST_STATUS_PREFERENCES_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_PREFERENCES_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = Audio473441_PlaylistManager.getStatus(cw);
        // EXPANDING counts as loading here and as saving in isSaving, so both report true during
        // an expand.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = Audio473441_PlaylistManager.getStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = Audio473441_PlaylistManager.getStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A plain static field with no synchronization, shared by the worker thread and callers.
     */
    static Playlist getCurrentPlaylist() {
        return Audio473441_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio473441_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Matches PREFERENCES_NAME plus a dot, and starts every action and broadcast name, so
     * receivers can filter on it.
     */
    public static String getPrefix() {
        return "com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473441.PlaylistManager.";
    }

    /**
     * Takes the stage from the status field, so callers must call setStatus with the failing
     * status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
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
     * Returns null on a stale, cancelled, failed, missing or unreadable file, and the caller tells
     * these apart through the status. Age is measured from the moment the load starts. For
     * example, with a one-day limit of 86,400,000 ms and a file stamped two days earlier, the age
     * is 172,800,000 ms, which exceeds the limit, so the status becomes STALE and nothing is
     * built.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if ((!loader.isCancelled()) && (!loader.isFailed())) {
                    long ageMillis = (currentTime - loader.timestamp);
                    // A negative age, meaning a timestamp after the start time, also counts as
                    // stale when a limit is set.
                    if ((maxAgeMilliSecs > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent stores the playlist
                        // as current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a fresh loader, writes it, and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing the shared loader lets CANCEL reach the save. onDestroy skips the loader while
        // the status is SAVING, so a save is not cancelled by teardown.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a getStatus call from another component right after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor spe = prefs.edit();
            if (spe != null) {
                spe.putString(PLAYLIST_STATUS_PREFERENCES_KEY, status.name()).commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, while the builder
                    // exposes cancel().
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader still loading or saving is cancelled unless the status is SAVING, and a pending
        // or running builder is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted before the filename is checked, so isLoading is already
                // true while validation runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked only after loadPlaylist returns, and it takes precedence
                // even over a playlist that was built. A builder left cancelled by an earlier
                // expand in the same instance also lands here.
                if ((cancelRequested) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending so receivers calling getCurrentPlaylist see the
                        // new playlist.
                        Audio473441_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // EXTRA_STATUS tells receivers why nothing was loaded, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist that keeps the current playlist's id, title, type,
                // description and track type, with entries taken from four string-array resources.
                // The resource ids default to 0 when missing, and getStringArray throws
                // Resources.NotFoundException for an id that is not a valid array.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio473441_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist newPlaylist = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING. An empty filename skips the save.
                    boolean broadcastPlaylistExpandedIntent = ((!("".equals(filename))) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                    // A cancel already received stops the expand before any resources are read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {

                                // The four arrays go to setEntries together; how they are paired
                                // is up to the builder.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.type = playlist.type;
                                expander.title = playlist.title;
                                expander.description = playlist.description;
                                expander.trackType = playlist.trackType;

                                newPlaylist = expander.setEntries(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during build takes precedence over any result it
                    // returned.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Listeners see the steps in order: AudioService first, then the current
                        // playlist is replaced, PLAYLIST_EXPANDED is broadcast, and an optional
                        // save follows. A save therefore moves the status from EXPANDED through
                        // SAVING to SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio473441_PlaylistManager.currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (broadcastPlaylistExpandedIntent) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when this intent is reached; if none is set,
                // savePlaylist records ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio473441_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand()
            }
        }
    }

}
