/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, chosen
 * by intent action, and reports each outcome as a local broadcast. Progress is recorded in a
 * status that is held in a field and also written to private shared preferences, so static helpers
 * such as getStatus and isLoading can read it from any context. A successfully loaded or expanded
 * playlist becomes the static current playlist, which EXPAND and SAVE then work from, so a LOAD
 * must succeed before those do anything useful. CANCEL is caught in onStartCommand on the main
 * thread, where it flags the loader and expander the worker is using.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio473134_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name used here starts with this prefix, followed by action. or
     * broadcast. and the name; the extra keys use a different prefix.
     */
    public static String getActionPrefix()
    {
        return "com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager.";
    }

    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * nothing in this class resets it.
     */
    private volatile boolean cancelled;
    /**
     * The builder and loader of the job in progress are kept in fields so that onStartCommand and
     * onDestroy can cancel them from another thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    public Audio473134_PlaylistManager()
    {
        // The name given to IntentService labels its worker thread.
        super("Audio473134_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager.action.LOAD", null, context, Audio473134_PlaylistManager.class);
        intent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, cancelled, failed or unreadable. A loader that
     * fails without throwing gives ERROR_LOADING; a cancelled one leaves the status to the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // The new loader replaces any earlier one in the field, making it the one a CANCEL
        // reaches.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(playlistLoader != null)
        {
            PlaylistStatus failStatus;
            try
            {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if(!playlistLoader.isCancelled() && !playlistLoader.isFailed())
                {
                    // The clock is read before loading, so age counts from the start of the load.
                    // Example: a max age of one day (86,400,000 ms) and a timestamp two days old
                    // give an age of 172,800,000, which is stale.
                    long age = now - playlistLoader.timestamp;
                    // A positive max age rejects playlists that are too old or dated in the future
                    if(maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        updateStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Only on this path does the status become FRESH and AudioService learn of the
                    // new playlist; currentPlaylist itself is set later by onHandleIntent.
                    playlist = playlistLoader.build(this);
                    updateStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A cancelled loader reaches this point with no status change, leaving LOADING for
                // onHandleIntent to replace with CANCELLED_LOADING.
                if(playlistLoader.isFailed())
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch(FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND rather than ERROR_LOADING.
                failStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                failStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Both exception paths end here and return a null result.
            updateStatus(failStatus);
        }
        return playlist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Expanding also counts as loading, so callers waiting for a playlist see both phases as busy.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted value rather than the field, so it works without a service instance. A
     * stored name that matches no constant would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager", MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Saves through a loader that wraps the playlist, then broadcasts PLAYLIST_SAVED with the
     * filename, or an error. A null playlist or a null or empty filename fails with ERROR_SAVING;
     * a null filename then sends the error without a FILENAME extra.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else
        {
            updateStatus(PlaylistStatus.SAVING);
            // The saving loader replaces playlistLoader, so a CANCEL during the save reaches it,
            // while onDestroy skips cancelling it as long as the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field feeds the STATUS extra of broadcasts. commit writes synchronously, so a getStatus
     * call made after this returns sees the new value.
     */
    private void updateStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Created in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent,
     * so every broadcast path can use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a service instance and is shared with the static accessors; LOAD and
     * EXPAND replace it, and SAVE reads it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * An in-memory copy of the last status written by updateStatus; it starts as UNKNOWN.
     */
    private volatile PlaylistStatus status;

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is persisted first so that isLoading reports the job while the file is
                // read.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.FILENAME");
                // When the extra is absent, max age defaults to one day.
                long maxAge = intent.getLongExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if(filename == null || "".equals(filename))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result: the flag, the loader or a leftover
                    // expander marked as cancelled each turn the outcome into CANCELLED_LOADING,
                    // even if a playlist was built.
                    if(cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else
                    if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the source for later EXPAND and SAVE
                            // intents, and the broadcast carries its filename and ID.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else
                    {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
                        notLoadedIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else
            if("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager.action.EXPAND".equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on the playlist already held as current; with none, it fails
                // with ERROR_EXPANDING and sends no filename or ID.
                Playlist sourcePlaylist = getCurrentPlaylist();
                if(sourcePlaylist != null)
                {
                    String playlistId = sourcePlaylist.id;
                    int saveAfterExpanding = 0;
                    // Each of these four extras must name a string-array resource; an absent one
                    // defaults to 0, which is not a valid resource ID for getStringArray.
                    int filesResId = intent.getIntExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.FILENAME");
                    // Saving after expanding needs the flag and a non-empty filename. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    if(!"".equals(filename) && intent.getBooleanExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    {
                        saveAfterExpanding = 1;
                    }
                    Playlist expanded = null;
                    // A CANCEL that arrived before this point stops the job before any resources
                    // are read.
                    if(cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else
                    if(sourcePlaylist != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // The new builder keeps the source playlist's ID and title and copies
                            // its source directory, URI, label and extra, so only the entries come
                            // from the resource arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if(playlistExpander != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                playlistExpander.sourceDir = sourcePlaylist.sourceDir;
                                playlistExpander.sourceUri = sourcePlaylist.sourceUri;
                                playlistExpander.sourceLabel = sourcePlaylist.sourceLabel;
                                playlistExpander.extra = sourcePlaylist.extra;
                                expanded = playlistExpander.setEntries(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder may be cancelled from the main thread during build, so this
                    // check comes before the result is used.
                    if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else
                    if(expanded != null)
                    {
                        // The expanded playlist is handed to AudioService, replaces the current
                        // playlist and is announced before the optional save starts.
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if(expanded != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            expandedIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if(saveAfterExpanding != 0)
                        {
                            savePlaylist(expanded, filename);
                        }
                    } else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        // The error keeps the source playlist's ID so receivers can tell which
                        // playlist failed.
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.FILENAME"));
            } else
            if("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, before the intent is
            // queued for the worker, so a CANCEL takes effect while an earlier job is still
            // running in onHandleIntent.
            if("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if(playlistLoader != null)
                {
                    // The loader is cancelled by setting its state field directly, while the
                    // builder has its own cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if(playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends the ERROR broadcast with the current status name as the reason; the filename and
     * playlist ID extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
            intent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
            intent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
        return;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // An in-flight load is cancelled on destroy, but not while the status is SAVING, so a save
        // is left to finish.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // Pending builders are cancelled as well as running ones.
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


}
