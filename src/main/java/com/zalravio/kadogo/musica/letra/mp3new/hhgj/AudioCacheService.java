package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads and saves downloaded state when changed.
 * Also downloads audio files.
 */
public class AudioCacheService extends Service implements PlaybackLoader {

    /**
     * Forwards AudioCacheMap deletion results; on failure the message names the file while
     * EXTRA_FILE carries the URI.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String uri, String file, boolean deleted) {
            if (deleted) {
                sendDeletedBroadcast(uri, file);
            }
            else {
                sendErrorBroadcastFor(uri, getString(R.string.unable_to_delete_file, file));
            }
        }
    };

    // The current cache map.
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    // The filename (without path) of the cache file currently in use.
    private String currentFilename = "";

    // A filename queued to be loaded as soon as the cache saver is idle.
    private String pendingFilename = "";

    // The filename being loaded, so that we don't kick off loading a filename when
    // we're already loading the one we want.
    private String loadingFilename;

    // The filename being saved, so that we don't kick off saving a filename when
    // we're already saving the one we want.
    private String savingFilename;

    // When we last saved the cache map.
    private long lastSavedTime;

    // When the save in progress started.
    private long saveStartedTime;

    // When we last updated the cache map.
    private long lastChangedTime;

    LocalBroadcastManager broadcastManager;


    /** Called whenever a cache item changes state. */
    private void markChanged() {
        lastChangedTime = System.currentTimeMillis();
    }

    /** Called when the cache map is successfully saved to disk. */
    private void markSaved() {
        lastSavedTime = saveStartedTime;
    }

    /** @return true if the cache map changed after it was last saved. */
    private boolean hasChangedSinceSave() {
        // Strictly greater, so a change and a save in the same millisecond count as saved.
        // markSaved stamps the time saving started, so a change made while it ran counts.
        return lastChangedTime > lastSavedTime;
    }

    /**
     * These accessors fall back to a default, and the setters do nothing, when cacheMap is null,
     * which it is after onDestroy.
     */
    public final boolean hasEntry(String uri) {
        if (cacheMap != null)
            return cacheMap.hasEntry(uri);
        else
            return false;
    }

    /** @return true if the specified URI is completely downloaded. */
    public final boolean isCached(String uri) {
        if (cacheMap != null)
            return cacheMap.contains(uri);
        else
            return false;
    }

    /** @return the path of the cached copy of this URI (or empty string if unknown). */
    public final String getCachedPath(String uri) {
        if (cacheMap != null)
            return cacheMap.getPath(uri);
        else
            return "";
    }

    /** @return state information for the specified URI, or a blank item if none. */
    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null)
            return cacheMap.getItem(uri);
        else
            return CacheItem.empty();
    }

    public final void setProgress(String uri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(uri, progress);
    }

    public final void setState(String uri, CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setState(uri, state);
    }

    public final void setCached(String uri, boolean cached) {
        if (cacheMap != null)
            cacheMap.setCached(uri, cached);
    }

    /**
     * Splits on the last '/', falling back to '\\' only when there is no '/'. "a/b/c.mp3" gives
     * "c.mp3", "a\\b.mp3" gives "b.mp3", and null gives "".
     */
    private static String baseName(String path) {
        if (path == null)
            return "";
        int index = path.lastIndexOf('/');
        if (index < 0)
            index = path.lastIndexOf('\\');
        if (index >= 0)
            path = path.substring(index + 1);
        return path;
    }

    final boolean isQueued(String uri) {
        return (queuedUrls != null && uri != null && queuedUrls.contains(uri));
    }

    private Set<String> queuedUrls;

    private void addQueued(String uri) {
        if (queuedUrls == null)
            queuedUrls = new android.support.v4.util.ArraySet<>();
        queuedUrls.add(uri);
    }

    private void removeQueued(String uri) {
        if (queuedUrls != null) {
            queuedUrls.remove(uri);
            // The set is released when empty; isQueued treats null as empty and addQueued
            // recreates it on demand.
            if (queuedUrls.isEmpty())
                queuedUrls = null;
        }
    }

    /** Tells the service to download the passed-in URI and save it in the cache. */
    public final boolean queueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Tells the service to download the passed-in URI and save it in the cache.
     * @param uri The URI to download.
     * @param overwrite If true, overwrite the existing file.
     * @param autoplayWhenDone If true, start playing this file when download completes.
     * @param autoplayIntent An intent to send if the file is to be auto-played.
     */
    public final boolean download(String uri,
                         boolean overwrite,
                         boolean autoplayWhenDone,
                         PendingIntent autoplayIntent) {
        // A URI already queued returns before activeDownloads is incremented, so a repeated
        // request never counts one download twice.
        if (isQueued(uri))
            return true;
        // A null cacheMap or an empty or null URI returns false; so does being offline.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // A cached URI is reused only if its file still exists on disk; a missing file falls
            // through to a fresh download.
            if (!overwrite && cacheMap.contains(uri)) {
                String path = cacheMap.getPath(uri);
                if (new File(path).exists()) {
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return true;
                }
            }
            if (NetworkState.isConnected()) {
                NotificationCompat.Builder builder = getNotificationBuilder();
                Notification notification = builder.setContentText("").build();
                // The count rises and the ongoing notification is shown only for a download that
                // is queued; decrementActiveDownloads lowers it when it finishes, is cancelled or
                // fails.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
                // Creates the cache directory for the downloader; the result is ignored, since
                // mkdirs also returns false when the directory exists.
                new File(cacheMap.getDirectory()).mkdirs();
                // The path is generated and stored in the map before the intent is built, so the
                // downloader writes where the map says the file is.
                String cachedPath = cacheMap.generatePath(uri);
                cacheMap.setPath(uri, cachedPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, uri);
                downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(uri));
                downloadIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplayWhenDone);
                // Records which cache file was current at request time; FileDownloaderReceiver
                // compares it with currentFilename to decide where the result belongs.
                downloadIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Don't accept HTML responses.
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // The URI stays queued until a DOWNLOADED, CANCELLED or ERROR result removes it.
                addQueued(uri);
                // Return true if the download was queued, otherwise false.
                return true;
            }
        }
        return false;
    }

    /** Tells the service to cancel a download in the queue or in progress, if possible. */
    public final void cancelDownload(String uri) {
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                CacheItem.CacheState state = cacheMap.getState(uri);
                // Only queued or running downloads can be cancelled. queuedUrls and
                // activeDownloads are updated when the CANCELLED result arrives, not here.
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.zalravio.kadogo.musica.letra.mp3new.hhgj.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra(EXTRA_FROM_URI, uri);
                    cancelIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(cancelIntent);
                    // queuedUrls will be cleared when we get broadcast back.
                }
            }
        }
    }

    /** Tells the service to delete a cached file, if possible. */
    public final boolean deleteCachedFile(final String uri) {
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                // Returns false when offline or when the URI is not cached, even if a file exists.
                if (NetworkState.isConnected() && cacheMap.contains(uri)) {
                    final String path = cacheMap.getPath(uri);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            // The result may come after onDestroy has let go of cacheMap.
                            final AudioCacheMap map = cacheMap;
                            new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public void onDeleted(boolean deleted) {
                                    if (deleted) {
                                        map.setCached(uri, false);
                                        map.setState(uri, CacheItem.CacheState.READY);
                                        sendDeletedBroadcast(uri, path);
                                    } else {
                                        sendErrorBroadcastFor(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            })
                                    .execute(path);
                            // True means the delete was started; its outcome arrives later through
                            // the callback as a DELETED or error broadcast.
                            return true;
                        } else {
                            // The file is already gone, so the map is corrected at once and no
                            // broadcast is sent.
                            cacheMap.setCached(uri, false);
                            cacheMap.setState(uri, CacheItem.CacheState.READY);
                        }
                        return true;
                    } else {
                        // An empty stored path changes nothing but still returns true.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    final void sendLoadedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void sendErrorBroadcast() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void sendCancelledBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    final void sendDownloadedBroadcast(String uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    final void sendErrorBroadcastFor(String file, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastIntent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void sendDeletedBroadcast(String uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /** Tells the service to save the current cache map under the given filename (unless it's already doing so). */
    private void saveToCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Makes the given file current: stores and saves the current map, then switches to the
     * map of the given file.
     */
    public final void setCurrentFilename(String filename) {
        // filename must not be null; an empty filename is ignored. When cacheMap is null, the
        // switch happens without saving anything.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename))
                    return;
                // First file chosen: entries recorded before any file was current are merged into
                // that file's map instead of being saved under an empty name.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchTo(filename, true);
                    return;
                }
                // Stores and saves the outgoing map under its own name before switching, without
                // merging it into the new file's map.
                putCacheMap(currentFilename, cacheMap);
                saveToCache(currentFilename);
            }
            switchTo(filename, false);
        }
    }

    /** Tells the service to load the cache for a file. */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            // A load already running for the same filename is not started twice; loadingFilename
            // is cleared when the loader reports back.
            if (!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(loadIntent);
                // It's no longer pending.
                if (filename.equals(pendingFilename))
                    pendingFilename = "";
            }
        }
    }

    /** Switches to another filename; uses its cache map if available, or starts loading it. */
    private void switchTo(String filename, boolean merge) {
        AudioCacheMap map;
        map = getCacheMap(filename);
        // No stored map yet: an empty placeholder becomes current at once and is registered under
        // filename, and the load result later replaces it through switchTo(filename, true).
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        else {
            // Stored maps outlive a service instance, so the listeners are reattached to point at
            // this instance.
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // Merges only when the stored map is a different object from the current one; when the
            // placeholder created below is still the stored map, nothing is merged.
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /** An external listener that is notified about state changes. */
    private StatusListener externalListener;
    /** Internal listener that notifies external listener and notifies other services. */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStateChanged(String uri, CacheItem.CacheState state) {
            // Every state change marks the map dirty so persistIfChanged will save it. The
            // broadcast carries the URI in EXTRA_FILE and the state as its enum name.
            markChanged();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, state.name());
            broadcastIntent.putExtra(EXTRA_FILE, uri);
            broadcastManager.sendBroadcast(broadcastIntent);
            if (externalListener != null)
                externalListener.onStateChanged(uri, state);
        }

    };


    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private int activeDownloads;

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // A single builder is reused so progress updates change the same notification, and
            // setOnlyAlertOnce keeps those updates from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_MANAGER_NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    static final String AUDIO_MANAGER_NOTIFICATION_CHANNEL = "audio_cache";

    @Override
    public IBinder onBind(Intent intent) {
        // Clients receive direct access to this instance through the binder.
        return new LocalBinder<AudioCacheService>(this);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android O and later require a channel before notifications on it can be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(AUDIO_MANAGER_NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The shared EMPTY_MAP is replaced, never given this service's listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = statusListener;
        // Each receiver is registered only once; resetting savingFilename and loadingFilename
        // clears stale guards that would otherwise block a save or load.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.zalravio.kadogo.musica.letra.mp3new.hhgj.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(
                        downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(
                        saverReceiver,
                        saverFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(
                        loaderReceiver,
                        loaderFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cacheMap is set to null; startSaving has already placed the map in cacheMaps
        // for the saver.
        persistIfChanged();
        if (cacheMap != null) {
            // The map stays reachable through the static cacheMaps, so its listeners are detached
            // to stop it calling into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action must not be null. START_NOT_STICKY below means the system does not restart
        // the service after a kill unless intents are pending.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0)
                filename = currentFilename;
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // save. An empty filename falls back to the current file.
            if (!intent.getBooleanExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave())
                saveToCache(filename);
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0)
                filename = currentFilename;
            loadFile(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(uri);
        }
        return Service.START_NOT_STICKY;
    }

    // Cache maps by filename, kept in a static so that they outlive a single service instance.
    private static Map<String, AudioCacheMap> cacheMaps;

    /** Stores the cache map for a filename, or removes it if the map is null. */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        // Null or empty filenames are ignored, and a null map removes the entry; ConcurrentHashMap
        // rejects null keys and values, so these checks must come first.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (map != null) {
                cacheMaps.put(filename, map);
                return;
            }
            cacheMaps.remove(filename);
        }
    }

    /** @return the stored cache map for a filename, or null if none. */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }

    /** Intent action that starts the service. */
    public static final String ACTION_START = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCache.action.START";

    /** Intent action that causes the service to save its cache. */
    public static final String ACTION_SAVE_CACHE = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCache.action.SAVE_CACHE";

    /** Intent action that causes the service to load the current cache. */
    public static final String ACTION_LOAD_CACHE = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCache.action.LOAD_CACHE";

    /** Intent action that causes the service to delete a file. */
    public static final String ACTION_DELETE = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCache.action.DELETE";

    /** Intent action that causes the service to set an item. */
    public static final String ACTION_SET_ITEM = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCache.action.SET_ITEM";

    /** Intent action that causes the service to download an audio file. */
    public static final String ACTION_DOWNLOAD = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCache.action.DOWNLOAD";

    /** Broadcast action sending download status events. */
    public static final String ACTION_STATUS_CHANGE = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCache.broadcast.STATUS_CHANGE";

    /** Broadcast action sent on errors. */
    public static final String ACTION_ERROR = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCache.broadcast.ERROR";

    /** Intent extra value: Download status. */
    public static final String EXTRA_STATUS = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.STATUS";

    /** Intent extra value: Error message to display. */
    public static final String EXTRA_ERROR_MESSAGE = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.ERROR_MESSAGE";

    /** Intent extra value: File associated with error message to display. */
    public static final String EXTRA_FILE = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.FILE";

    /** Intent extra value: URI to download. */
    public static final String EXTRA_FROM_URI = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.FROM_URI";

    /** Intent extra value: Local path to save the downloaded file. */
    public static final String EXTRA_TO_PATH = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.TO_PATH";

    /** Intent extra value: name of the cache file. */
    public static final String EXTRA_FILENAME = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.FILENAME";

    /** Intent extra value indicating whether to overwrite an existing cached file. */
    public static final String EXTRA_OVERWRITE = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.OVERWRITE";

    /** Intent extra value indicating whether to autoplay after a file is downloaded. */
    public static final String EXTRA_AUTOPLAY = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.AUTOPLAY";

    /** Intent extra value for a pending intent to fire to play a track after it downloads. */
    public static final String EXTRA_AUTOPLAY_INTENT = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.AUTOPLAY_INTENT";


    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    // apply() writes asynchronously; the flag makes prefetch skip this filename
                    // from then on.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaving(String newFilename, AudioCacheMap map) {
        if (newFilename != null && newFilename.length() > 0) {
            if (map != null) {
                // Only one save per filename runs at a time, and a second request for the same
                // file while it runs is dropped, not queued. Starting a save for another filename
                // replaces savingFilename, so AudioCacheSaverReceiver then ignores the earlier
                // save's result.
                if (!newFilename.equals(savingFilename)) {
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);

                    // Put this map up, so that the AudioCacheSaver can access it.
                    AudioCacheService.putCacheMap(newFilename, map);

                    saverIntent.putExtra(EXTRA_FILENAME, newFilename);
                    savingFilename = newFilename;
                    saveStartedTime = System.currentTimeMillis();
                    // On Android O and later this uses startForegroundService, which requires the
                    // started service to call startForeground soon after it starts.
                    ContextCompat.startForegroundService(this, saverIntent);
                }
            }
        }
    }


    /** Processes the results of the AudioCacheSaver. */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    // Results for a filename other than the one being saved are ignored.
                    if (filename.equals(savingFilename)) {
                        markSaved();
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCache.broadcast.SAVED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        savingFilename = "";
                        // A save holds back loading, so a pending load starts only after the save
                        // ends, whether it succeeded, was cancelled or failed.
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            // We have a filename pending to be loaded, so go ahead and load it now
                            // that we're done saving the cache for this one.
                            loadFile(pendingFilename);
                            // Don't need this anymore, since we're loading the file.
                            pendingFilename = "";
                        }
                    }
                }
            }
            else if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        sendCancelledBroadcast(filename);
                        savingFilename = "";
                        // We have a filename pending to be loaded, so go ahead and load it now
                        // that we're done saving the cache for this one.
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            loadFile(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            }
            else if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        sendErrorBroadcast();
                        savingFilename = "";
                        // We have a filename pending to be loaded, so go ahead and load it now
                        // that we're done saving the cache for this one.
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            loadFile(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /** Processes the results of the AudioCacheLoader. */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Set only for loads started by prefetch.
                    if (intent.getBooleanExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(filename)) {
                            markChanged();
                            sendLoadedBroadcast(filename);
                        }
                    }
                    else {
                        // If this is still the current file, use the loaded map.
                        if (filename.equals(currentFilename)) {
                            switchTo(filename, true);
                            // It's no longer pending.
                            if (filename.equals(pendingFilename))
                                pendingFilename = "";
                            // The adopted map may hold merged entries, so it is marked changed to
                            // be saved later.
                            markChanged();
                            sendLoadedBroadcast(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    sendCancelledBroadcast(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If we're merging the file, mark it not found.
                if (intent.getBooleanExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, filename);
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendErrorBroadcast();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors while merging are ignored.
                if (!intent.getBooleanExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendErrorBroadcast();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /** Processes the results of the AudioCacheUpdater. */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.PATH");
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = (PendingIntent)
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                                // Do nothing.
                            }
                        }
                    }
                    // The decrement happens only for a URI this service queued, to balance the
                    // increment in download; the DOWNLOADED broadcast is sent either way.
                    if (isQueued(key)) {
                        removeQueued(key);
                        sendDownloadedBroadcast(key, path);
                        decrementActiveDownloads();
                    }
                    else {
                        sendDownloadedBroadcast(key, path);
                    }
                }
            }
            else if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        removeQueued(key);
                        decrementActiveDownloads();
                    }
                }
            }
            else if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        removeQueued(key);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    /** Processes the results of the FileDownloader. */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.AUDIO_CACHE_FILENAME");
            // Compares the cache file that was current when the download was requested with the
            // current one; results for other files are applied here only if the current map
            // already has an entry for the URI.
            boolean isCurrent = (filename != null && filename.equals(currentFilename));
            if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                        // Keeps the URI marked busy so download() will not queue it again while
                        // the downloader works on it.
                        addQueued(key);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FROM_URI, key);
                        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setCached(key, true);
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = (PendingIntent)
                                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {
                                    // Do nothing.
                                }
                            }
                        }
                        // Decrement activeDownloads if we were the one who incremented it,
                        // or this belongs to the current cache file.
                        boolean doDecrementActiveDownloads = isCurrent || isQueued(key);
                        removeQueued(key);
                        sendDownloadedBroadcast(key, path);

                        if (doDecrementActiveDownloads) {
                            decrementActiveDownloads();
                        }
                    }

                    // If this wasn't for the current cache file, let the AudioCacheUpdater update the item.
                    if (!isCurrent) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(filename, key, path, intent);
                    }

                }
            }
            else if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(key)) {
                        // Values are cast to int for the notification, so sizes beyond
                        // Integer.MAX_VALUE bytes wrap.
                        long progress = intent.getLongExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Split out the filename from any path.
                        String filenameFormat = path != null ? baseName(path) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(filenameFormat)
                                .setProgress((int) total, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(key)) {
                        cacheMap.setState(key, CacheItem.CacheState.CANCELLED);

                        // Decrement activeDownloads if we were the one who incremented it,
                        // or this belongs to the current cache file.
                        if (isCurrent || isQueued(key)) {
                            removeQueued(key);
                            decrementActiveDownloads();
                        }
                    }
                }
            }
            else if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(key)) {
                        cacheMap.setState(key, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            broadcastIntent.putExtra(EXTRA_FILE, key);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            sendErrorBroadcast();
                        }

                        // Decrement activeDownloads if we were the one who incremented it,
                        // or this belongs to the current cache file.
                        if (isCurrent || isQueued(key)) {
                            removeQueued(key);
                            decrementActiveDownloads();
                        }
                    }
                }
            }
        }
    }

    /**
     * Clamped at zero so an extra result cannot drive the count negative. With two downloads
     * queued the count is 2; the first result leaves 1 and keeps the notification, the second
     * reaches 0, saves changes and removes it.
     */
    private void decrementActiveDownloads() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            persistIfChanged();
            // Remove the notification since we're done downloading.
            stopForeground(true);
        }
    }

    private void persistIfChanged() {
        boolean changed = hasChangedSinceSave();
        if (changed) {
            final long checkTime = System.currentTimeMillis();
            // Saves under currentFilename; startSaving ignores an empty name.
            saveToCache(currentFilename);
        }
    }


    /** Starts the AudioCacheUpdater to mark the key as downloaded in the cache map of another file. */
    private void startUpdater(String newFilename,
                                String key,
                                String path,
                                Intent intentToCopy) {

        // Nothing is started unless filename, key and path are all non-empty.
        if (newFilename != null && newFilename.length() > 0) {
            if (key != null && key.length() > 0) {
                if (path != null && path.length() > 0) {

                    Intent updaterIntent = new Intent("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null,
                            getApplicationContext(),
                            AudioCacheUpdater.class);
                    // Copy all extras that we were told to send along with our request.
                    if (intentToCopy != null) {
                        // Extras are copied first, so the three keys put below overwrite any
                        // copied values with the same names.
                        updaterIntent.putExtras(intentToCopy.getExtras());
                    }
                    // Tell the AudioCacheUpdater which cache file to open,
                    // and what key and value to set.
                    updaterIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.AUDIO_CACHE_FILENAME", newFilename);
                    updaterIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.KEY", key);
                    updaterIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.PATH", path);
                    ContextCompat.startForegroundService(this, updaterIntent);
                }
            }
        }
    }

    /**
     * Adopts the cache map loaded for another file as the current one, merging the current
     * entries into it, then deletes that file's saved cache and marks it as not found.
     */
    private boolean mergeAndDelete(String filename) {
        // Refuses the current file. Returns false when no map is stored for filename.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap map = getCacheMap(filename);
            if (map != null) {
                map.deleteListener = deleteListener;
                map.statusListener = statusListener;
                if (map != cacheMap && cacheMap != null) {
                    map.mergeFrom(cacheMap);
                }
                // The other file's loaded map becomes current and is stored under currentFilename,
                // so its entries now belong to the current file.
                cacheMap = map;
                putCacheMap(currentFilename, cacheMap);
                // Resolves filename inside the app's private files directory; the deletion runs
                // asynchronously and its result is not used.
                File savedFile = getFileStreamPath(filename);
                String absolutePath = savedFile.getAbsolutePath();
                if (savedFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onDeleted(boolean deleted) {
                        }
                    }).execute(absolutePath);
                }
                // Marked not found so prefetch never loads this file again; removing it from
                // cacheMaps leaves its map reachable only under currentFilename.
                markNotFound(this, filename);
                if (cacheMaps != null)
                    cacheMaps.remove(filename);
                return true;
            }
        }
        return false;
    }

    /**
     * Pre-load the cache of a different filename and merge it into the current one, unless
     * that file was already found missing.
     */
    public final void prefetch(String filename) {
        // filename must not be null. Files already marked not found and the current file are
        // skipped.
        if (filename.length() > 0) {
            boolean isNotFound;
            if (filename.length() <= 0) {
                isNotFound = false;
            } else {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                isNotFound = (sharedPreferences != null && sharedPreferences.getBoolean("notfound_" + filename, false));
            }
            if (!isNotFound) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    // The loader's results come back with this flag, so AudioCacheLoaderReceiver
                    // merges via mergeAndDelete instead of switching files. loadingFilename is not
                    // set here, so a prefetch never blocks loadFile.
                    intent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

}
