/*
 * Shows a fixed track list with player controls and keeps it in step with a bound playback service
 * and a bound cache service. onCreate gets the list in one of three ways: it asks the playlist
 * manager service to load or expand it, with the results coming back as local broadcasts, or it
 * builds the list straight from resource arrays. onStart binds both services and registers three
 * receivers, and onStop undoes all of it. Control taps and list rows become action intents for
 * AudioService. Context menu items lead to ringtone setting behind permission steps, sharing, a
 * track info dialog, or cache work.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Click handler for the control buttons, row-tap listener through onItemSelected, and context-menu
 * builder through populateContextMenu. refreshPlaylistView passes this activity three times to the
 * AudioListAdapter constructor.
 */
public class Audio473146 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes under the next
     * two keys. The list scroll position and player state go to the activity's own getPreferences
     * file instead, so reading one from the other finds nothing.
     */
    private static final String AUDIO_SHARED_PREFS_NAME = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioActivity";
    private static final String PLAYLIST_SHUFFLE_PREFERENCE_NAME = "PLAYLIST_MODE";
    private static final String PLAYLIST_REPEAT_PREFERENCE_NAME = "REPEAT_MODE";
    /**
     * File name the playlist manager service is told to load from and save to. startPlaylistLoad,
     * startPlaylistExpand, savePlaylist and the cache play intent all pass this same name.
     */
    private static final String PLAYLIST_FILENAME = "Audio473146_playlist.json";
    /**
     * Key given to each PlaylistBuilder here, both when the list is built in onCreate and when an
     * empty list is seeded for expansion.
     */
    private static final String PLAYLIST_PATH = "Audio473146/playlist_903173_702461_473146";

    /**
     * Read from the launch intent in onCreate into autoPlayTrack. A value of 0 or more makes the
     * service connection or refreshPlaylistView start that track once.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Action and extra keys for intents sent to AudioService. Intents are matched on these exact
     * strings, so the receiving side has to read the same values.
     */
    private static final String ACTION_START = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.audio.action.START";
    private static final String ACTION_PLAY = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.audio.action.PLAY";
    private static final String EXTRA_TRACK_INDEX = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.PLAYLIST_LOAD_INTENT";
    private static final int PLAYER_TYPE_APP_AUDIO = 0;

    /**
     * Broadcast actions the playback service sends through LocalBroadcastManager. onStart
     * registers AudioServiceReceiver for all five, and the receiver tells them apart by action
     * string.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.ERROR_MESSAGE";

    /**
     * Actions, broadcasts and extras of the playlist manager service. PlaylistManagerReceiver
     * compares incoming actions against these values, so BROADCAST_STATUS is the action whose
     * intent carries a PlaylistStatus name in EXTRA_STATUS.
     */
    private static final String ACTION_LOAD = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473146.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473146.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473146.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473146.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473146.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473146.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_STATUS = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473146.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Ringtone broadcasts that SetRingtoneReceiver is registered for, and the extras that
     * setRingtone puts on its intent to SetRingtoneService.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Used when cacheService is not bound yet. Download and delete requests then go out as
     * startService intents that carry the source URI and the autoplay settings.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.AUTOPLAY_INTENT";

    /**
     * Codes 1 to 3 do double duty. They are the storage permission request codes, and once stored
     * in pendingRingtoneType they also pick the ringtone type later. 50 is the request code for
     * the write-settings screen, which onActivityResult checks.
     */
    private static final int REQUEST_WRITE_EXT_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXT_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXT_STORAGE_FOR_ALARM = 3;
    private static final int REQUEST_WRITE_TO_SETTINGS_PERMISSION = 50;

    /**
     * Ids for the managed dialogs that onCreateDialog creates and onPrepareDialog fills: the track
     * info popup, and the indeterminate progress shown while metadata loads.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_IN_PROGRESS = 3;

    /**
     * Context menu items carry the row position as item id and one of these values as group id,
     * and onContextItemSelected switches on the group id. The values all differ, so a single
     * switch can dispatch on them.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_ORDER_ADD_TO_CACHE = 11;
    private static final int MENU_ORDER_DOWNLOAD = 12;
    private static final int MENU_ORDER_CACHE_STOP = 13;
    private static final int MENU_ORDER_CACHE_PLAY = 14;
    private static final int MENU_ORDER_CACHE_STREAM = 15;
    private static final int MENU_ORDER_CACHE_PAUSE = 16;
    private static final int MENU_ORDER_CACHE_STOP_PLAYBACK = 17;
    private static final int MENU_ORDER_CACHE_GO_TO_START = 18;
    private static final int MENU_ORDER_CACHE_DELETE = 19;
    private static final int MENU_GROUP_INFO = 6;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Shared by every instance of this screen. isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean actionEnabled = true;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist can be expanded and
     * survives rotation through instance state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Set when showRefreshing runs before the options menu exists. onCreateOptionsMenu sees it and
     * expands the refresh item at that point. It is saved in instance state, so a running spinner
     * comes back after rotation.
     */
    private boolean startProgressWhenReady;
    private boolean showShareAction = true;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expansion by the
     * manager service. It decides between loading or expanding and building the list directly. It
     * also gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate. When set, refreshPlaylistView or the service connection start track 0.
     */
    private boolean pendingRefresh;
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;

    private int toolbarColor;
    /**
     * Tint colors for the controls, replaced by applyThemeColors in onCreate and again when the
     * toolbar swatch arrives. inactiveColor tints the shuffle and repeat icons while those modes
     * are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * View references that are found lazily by id. onStop sets trackTitleView and progressBar to
     * null, so they are looked up afresh after the next start.
     */
    private SeekBar progressBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The list shown in the RecyclerView. After the service connects it can become the very object
     * the service holds, so a change to its current index is then seen by both.
     */
    private Playlist playlist;

    /**
     * serviceBinding is set before bindService and serviceBound when the connection arrives.
     * onStart binds only when neither is set, which stops a second bind while the first is still
     * pending.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * cacheServiceBound takes the return value of bindService, so it is already true while a bind
     * is pending, not only once connected.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 means not yet resolved. onCreate fills it from AppNames.getNameRes.
     */
    int appNameRes = -1;
    private CacheSyncTask cacheSyncTask;

    /**
     * Set when the activity hands over a retained instance for a configuration change, and cleared
     * again in onPause.
     */
    private boolean retainedInstance;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The inflated content of the track info dialog, kept so refreshTrackInfoViews and
     * onSaveInstanceState can reach its views.
     */
    private View trackInfoView;
    /**
     * Shown state and texts of the dialog. They are written to instance state and read back in
     * onCreate, so an open dialog is rebuilt with the same content after rotation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * infoTask is the running metadata task, cancelled from the progress dialog and in onDestroy.
     * pendingItem is the item whose info is being fetched, saved as a parcelable so the fetch
     * restarts after rotation. lastBadHtml is compared with a track URL in isNewTrackInfo.
     */
    TrackInfoTask infoTask;
    volatile String lastBadHtml;
    AudioItem pendingItem;
    private PlaybackLoader playbackLoader;

    /**
     * -1 means there is no track to autoplay. It is set from the launch intent in onCreate.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;
    private boolean blinkVisible = false;
    private PlaybackSource playbackSource = PlaybackSource.STREAM;
    private String statusText;
    /**
     * Both fields are -1 when no ringtone request is waiting; requestRingtonePermission explains
     * what they hold.
     */
    private int pendingTrackIndex = -1;
    private int pendingRingtoneType = -1;
    /**
     * A single Toast reused by showToast, so a new message replaces the old one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Created together with the activity, so it posts to the thread that built it. showTrackInfo
     * and onPrepareDialog use it to move work onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the share text: the title, then whichever of album, artist and year exist,
     * comma-separated in brackets. For title Song, no album, artist Band and year 2001 the text is
     * Song (Band, 2001). With only a title, it is just Song.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";

                    if (hasAlbum) {
                        text += album;

                        if (hasArtist) {
                            text += ", " + artist;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;

                        if (hasYear) {
                            text +=  ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                } else {
                    text = title;
                }

                // Shareable items get their URL appended after a space, so Song (Band, 2001)
                // becomes that text, a space and the URL.
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.url;
                }
            } else {
                // Without a title the URL alone is used. With neither title nor URL the text stays
                // empty.
                String uri = item.url;

                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }

        // The assembled text is only the argument of the listening_to format string, so even a
        // null item returns a formatted string rather than an empty one.
        return getString(R.string.listening_to, text);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the playback service's broadcasts in the controls. A broadcast is dropped before any
     * branch unless the service is playing this screen's list, so playback started from another
     * list leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isServicePlayingPlaylist()) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_APP_AUDIO);
                // Enum.valueOf throws on a null or unknown name, so the service has to send one of
                // the PlaybackState constant names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Playing :
                        // Playing rebinds the controls, so the seek bar gets the track's duration
                        // and the once-a-second progress updates start.
                        bindPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // While paused, the timer blinks the current-time view. Playing, Preparing
                        // and Stopped stop it through stopBlinking.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    case Preparing:
                        // Preparing a new track shows its title at once and resets the position
                        // display to zero before any position broadcast arrives.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        {
                            // onStop clears progressBar, so a broadcast that arrives after a
                            // restart has to look the seek bar up again.
                            if (progressBar == null) {
                                progressBar = findViewById(R.id.seekbar);
                            }

                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // On stop the title is blanked, unless it already shows the no-track
                            // text.
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Each state broadcast that gets past the list check redraws the rows, so the
                // per-track state in the list follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (progressBar != null) {
                    // The position extra goes straight into the seek bar. bindPlayerControls set
                    // the bar's maximum from getDuration, so both values are in the service's
                    // units.
                    int newPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

                    progressBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormat.format(newPosition));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String playingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);

                // An empty text means nothing is loaded and shows the no-track string. A non-empty
                // text that arrives while the service is stopped is blanked, unless the title
                // currently shows no-track.
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                playingText = "";
                            }
                        }
                    }
                }

                setTrackTitleText(playingText);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                // nothing to update
            } else if (BROADCAST_ERROR.equals(action)) {
                String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                // The error message replaces the track title. A null message leaves the title as
                // it was.
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }

    /**
     * First step toward setting a sound: make sure external storage can be written. If access is
     * already granted, setRingtone runs right away. Otherwise the system asks, and
     * onRequestPermissionsResult finishes the job. Example: request code 2 for row 5 sets row 5 as
     * the notification sound.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        // From here on pendingRingtoneType holds the request code and pendingTrackIndex holds the
        // track position. onActivityResult and onRequestPermissionsResult read them back with
        // those meanings. -1 in either field means no request is waiting.
        pendingRingtoneType = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has refused before, an explanation dialog comes first, and its OK
            // button then makes the same request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialogForWrite();
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_WRITE_EXT_STORAGE_FOR_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXT_STORAGE_FOR_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXT_STORAGE_FOR_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clearing both fields marks the request as done, so a later onActivityResult does not
            // replay it.
            pendingTrackIndex = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Registered in onStart for the set and error broadcasts of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! BROADCAST_RINGTONE_SET.equals(action)) {
                BROADCAST_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum
     * usable age of that file. The outcome comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void startPlaylistLoad(long maxAgeMsecs) {
        Intent intent = new Intent(ACTION_LOAD, null, this, Audio473146_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMsecs);
        startService(intent);
    }

    /**
     * Handles the playlist manager's results. A loaded list and an expanded list both replace this
     * screen's playlist and take the saved modes. Only the loaded branch saves and rebinds the
     * controls. Only the expanded branch and an expansion error stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // This has to be worked out before playlist is replaced. It asks whether the
                // service was idle or playing the list shown until now, and that decides below
                // whether the service is handed the new list.
                boolean playlistsMatch = (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // The user's saved shuffle and repeat settings override whatever modes the loaded
                // list carried.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                Playlist.PlaylistOrder order = getSavedShuffleMode();

                // The manager hands the list over through a static field rather than in the
                // broadcast. Null leaves the current list in place.
                Playlist newPlaylist = Audio473146_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.order = order;

                    // Lets the new list inherit the service's current track and playback state
                    // before the adapter shows it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // Writes the list straight back through the manager service, now with the
                    // saved modes applied.
                    savePlaylist();

                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    bindPlayerControls();

                    // A paused track of this list restarts the blinking time display, as after a
                    // fresh bind.
                    if (audioService != null) {
                        if (isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)){
                // There is no usable saved file, so the list is rebuilt from the resource arrays.
                startPlaylistExpand();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean playlistsMatch = (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode mode = getSavedRepeatMode();
                Playlist.PlaylistOrder order = getSavedShuffleMode();

                Playlist newPlaylist = Audio473146_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.order = order;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager returned no list, so the spinner does not stay on.
                hideRefreshing();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // do nothing
            } else if (BROADCAST_STATUS.equals(action)) {
                String statusCode = intent.getStringExtra(EXTRA_STATUS);

                if (statusCode != null) {
                    // valueOf throws on an unknown status name. Only an expansion error needs
                    // handling here, to stop the spinner; save and load errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     * Hands the newly loaded playlist to the audio service, keeping the
     * current track position when the service was playing the same content.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.sync();

                // When the service already holds a list equal to the screen's current one, no
                // index is carried over. Otherwise, a service list with other content ends the
                // method early, and the service keeps that list.
                if (! servicePlaylist.isEqualTo(playlist)) {
                    if (! servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Keeps the service list's current index while it still points at the
                    // service's track. Otherwise the new list is searched for that track, first by
                    // item and then by URL. Example: the playing track is found at row 7 of the
                    // new list, so row 7 becomes the current row.
                    int index = servicePlaylist.currentIndex();

                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.itemAt(index),
                        audioService.getCurrentItem())) {
                        AudioItem servicePlaylistItem = audioService.getCurrentItem();

                        if (servicePlaylistItem != null) {
                            index = newPlaylist.indexOf(servicePlaylistItem);

                            if (index == -1) {
                                index = newPlaylist.indexOf(servicePlaylistItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A -1 or out-of-range index leaves the new list's current row as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The state is copied so the rows can show which track is playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no list, so an idle service gets this one.
            // startIndex is reset here, as at the other handovers in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Yields audio_event: the lowercased type name followed by _event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only for a non-null path that differs from lastBadHtml. onPrepareDialog uses it to
     * choose between fetching listener stats and showing the item without them.
     */
    private boolean isNewTrackInfo(String path) {
        boolean newTrack = false;

        if (path != null && (! path.equals(lastBadHtml))) {
            newTrack = true;
        }

        return newTrack;
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts. Any other value throws, and the
     * callers here pass only the three types handled.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Called when a metadata fetch ends, possibly off the UI thread, so the dialog work is posted
     * to the handler. Stats other than ListenerStats.empty() add an online flag, listener counts
     * and bitrate. Otherwise only the title and description are shown.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_IN_PROGRESS);

                    // Compared by identity with ListenerStats.empty(), the value onPrepareDialog
                    // passes when it skips the fetch.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String statusString;
                        String separator = System.getProperty("line.separator");

                        if (stats.getDescription().length() == 0) {
                            trackInfoTitle = item.title;
                        } else {
                            // A stats description goes under the title after a blank line: the
                            // title, two line separators, then the description.
                            trackInfoTitle = item.title + separator + separator + stats.getDescription();
                        }

                        if (stats.online != 0) {
                            statusString = getString(R.string.metadata_status_online);
                        } else {
                            statusString = getString(R.string.metadata_status_offline);
                        }

                        statusString += separator + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.totalListeners);
                        statusString += separator + getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        statusString += separator + getString(R.string.metadata_max_listeners, stats.maxListeners);
                        statusString += separator + getString(R.string.metadata_bitrate, stats.bitrate);

                        trackInfoShoutcast = statusString;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so refreshTrackInfoViews hides those
                    // rows in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which fills the views because
                    // showingTrackInfo was set just above.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.url);
                }
            });
        }
    }

    /**
     * Applies a new order to the screen's list and to the service's list, updates the icon, stores
     * the choice and shows the optional message. Switching to shuffle reshuffles the screen's list
     * each time.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
        if (playlist != null) {
            playlist.order = order;

            if (order == Playlist.PlaylistOrder.SHUFFLE){
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.order = order;

            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                // When the service's list is the same as the screen's, it is not shuffled a second
                // time. A different list gets its own shuffle.
                if (playlist != null && servicePlaylist.sameAs(playlist)) {
                    // keep shuffle list.
                } else {
                    // generate new shuffle list
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(order);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit writes synchronously, so a getSavedShuffleMode call right after this
                // already sees the new value. The toggle in onClick relies on that.
                editor.putString(PLAYLIST_SHUFFLE_PREFERENCE_NAME, order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Looks up the icon view on each call, so it does nothing before the controls are inflated.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder order) {
        ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color = -1;

            // Sequential resets the icon and tints it with the inactive color. Shuffle keeps the
            // current icon and uses the active color.
            switch (order) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;

                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as setShuffleMode, applied to the repeat mode: service first, then the screen's
     * list, the icon, the preferences and the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT_PREFERENCE_NAME, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView img = findViewById(R.id.indicator_repeat);

        if (img != null) {
            int color;

            switch (mode) {
                // OFF uses the plain repeat icon in the inactive color. ONE_TRACK and ALL_TRACKS end
                // up in the active color, with the repeat-one icon for ONE_TRACK.
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share yesListener, which tells them apart by its which argument. A back press
     * or a tap outside the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, yesListener)
            .setNegativeButton(android.R.string.cancel, yesListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Explanation shown before asking again for storage access. Cancel and back clear the waiting
     * request.
     */
    private void showPermissionDialogForWrite() {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The request code that requestRingtonePermission stored for the ringtone
                        // type is the permission request code too.
                        ActivityCompat.requestPermissions(Audio473146.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                        break;
                    default:
                        pendingTrackIndex = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingTrackIndex =  -1;
                pendingRingtoneType = -1;
            }
        });
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio473146_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent screen classes, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared checker, given the string material.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True when this screen's list matches the list the service holds, whether or not anything is
     * playing. False while either list is missing. Receivers and controls use it to ignore
     * playback that belongs to another list.
     */
    private boolean isServicePlayingPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            result = playlist.matches(audioService.getPlaylist());
        }

        return result;
    }

    @Override
    protected void onUserLeaveHint() {
        // do nothing
    }

    /*
     * To support Android 6.0 (Marshmallow) or later.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone. Devices reporting PHONE_TYPE_NONE don't get
     * the ringtone menu item, and setRingtone refuses ringtones on them.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean isPhone = true;

        if (manager != null) {
            isPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return isPhone;
    }

    /**
     * Asks the user to allow changes to system settings, which is needed before a sound can be set
     * where canWriteSettings is false. OK opens the system screen for this package. The return
     * lands in onActivityResult with code 50, where the saved request resumes.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.zalravio.kadogo.musica.letra.mp3new.hhgj"));
                        startActivityForResult(intent, REQUEST_WRITE_TO_SETTINGS_PERMISSION);
                        break;
                    default:
                        pendingTrackIndex = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingTrackIndex =  -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Back from the write-settings screen. If access was given, the stored request moves on to the
     * storage permission step; if not, it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_TO_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingTrackIndex = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons. Play hands the screen's list to the service and starts
     * its current row, or row 0 without a list. Pause and stop just send their action. Prev and
     * next go to the service only when it plays this list; otherwise they only move the list's
     * cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // The service's own action string and class are used, so the intent reaches
                    // the service that is bound.
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio473146.this, audioService.getClass());
                    serviceIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.currentIndex() : 0);
                    serviceIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_APP_AUDIO);
                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio473146.this, audioService.getClass());

                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio473146.this, audioService.getClass());

                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null, Audio473146.this, audioService.getClass());

                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        // Without the service on this list, only the highlighted row moves and
                        // nothing starts playing.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio473146.this, audioService.getClass());

                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode rather than the list, so the button follows
                // what was last saved.
                Playlist.PlaylistOrder order = getSavedShuffleMode();

                if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getSavedRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in populateContextMenu; -1 marks an item from elsewhere,
     * and that goes to the superclass. A known group that falls out of its case still reaches the
     * final return true. So only -1 and unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        // Info only records the item and shows the progress dialog; onPrepareDialog then starts
        // the fetch.
        if (groupId == MENU_GROUP_INFO) {
            if (playlist != null) {
                AudioItem item = playlist.itemAt(position);

                if (item != null) {
                    item.source.isLive();
                    pendingItem = item;
                    showDialog(DIALOG_IN_PROGRESS);
                }
            }

            return true;
        }

        Intent intent = null;

        switch (groupId) {
            case MENU_GROUP_SET_RINGTONE:
                if (showRingtoneMenu) {
                    // The steps run in order: settings write access, then storage permission, then
                    // setRingtone. Each step stores the request code and position so the next one
                    // can pick them up.
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_WRITE_EXT_STORAGE_FOR_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXT_STORAGE_FOR_RINGTONE, position);
                    }

                    return true;
                }

                break;
            case MENU_GROUP_SET_NOTIFICATION:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_WRITE_EXT_STORAGE_FOR_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXT_STORAGE_FOR_NOTIFICATION, position);
                    }

                    return true;
                }

                break;
            case MENU_GROUP_SET_ALARM:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_WRITE_EXT_STORAGE_FOR_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXT_STORAGE_FOR_ALARM, position);
                    }

                    return true;
                }

                break;
            case MENU_GROUP_SHARE:
                if (showShareMenu) {
                    if (playlist != null) {
                        AudioItem item = playlist.itemAt(position);

                        if (item != null) {
                            String text = buildNowPlayingText(item);

                            // Falls back to naming the app when the built text is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNames.getName(this, appNameRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);

                        return true;
                    }
                }

                break;
            case MENU_ORDER_ADD_TO_CACHE:
                if (playlist != null) {
                    AudioItem item = playlist.itemAt(position);

                    // Caches the track with autoplay. This builds an immutable PendingIntent that
                    // plays this row once the download ends. It goes to the cache service directly
                    // when bound, or through a DOWNLOAD intent otherwise. Live streams and items
                    // that can't be downloaded are skipped.
                    if (item != null && item.isDownloadable() && ! item.source.isLive()) {
                        // Android matches PendingIntents by intent and request code but ignores
                        // extras, and without FLAG_UPDATE_CURRENT an existing match comes back unchanged. The request
                        // code is what keeps this track's index and title from being replaced by
                        // an earlier intent's extras.
                        int requestCode = RequestCodes.next();
                        PendingIntent playbackIntent;
                        String title = item.title;
                        Intent serviceIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                        Intent loadPlaylistIntent;

                        // The play intent carries the row index, the player type, the list id, the
                        // manager's action prefix, the title if there is one, and a PendingIntent
                        // for loading this screen's playlist file.
                        serviceIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        serviceIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_APP_AUDIO);

                        if (playlist != null) {
                            serviceIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        }

                        serviceIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio473146_PlaylistManager.getActionPrefix());

                        if (title != null && (! title.isEmpty())) {
                            serviceIntent.putExtra(EXTRA_TITLE, title);
                        }

                        loadPlaylistIntent = Audio473146_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);
                        // The load intent gets its own fresh request code from RequestCodes.next,
                        // separate from the playback one.
                        serviceIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));
                        playbackIntent = PendingIntent.getService(this, requestCode, serviceIntent, PendingIntent.FLAG_IMMUTABLE);

                        // A null PendingIntent is reported as a failure to start the audio
                        // service.
                        if (playbackIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                            return true;
                        }

                        if (cacheService != null) {
                            cacheService.download(item.url, false, true, playbackIntent);
                        } else {
                            Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, item.url);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playbackIntent);

                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();

                        return true;
                    }
                }

                break;
            case MENU_ORDER_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.itemAt(position);

                    // Plain download without autoplay, with the same checks on downloadability and
                    // live streams as above.
                    if (item != null && item.isDownloadable() && ! item.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item.url);
                        } else {
                            intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, item.url);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }

                        return true;
                    }
                }

                break;
            case MENU_ORDER_CACHE_STOP:
                // Stopping a download needs the bound cache service. When unbound, there is no
                // intent fallback, and the case just breaks.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.itemAt(position);

                    if (item != null) {
                        cacheService.cancelDownload(item.url);

                        return true;
                    }
                }

                break;
            case MENU_ORDER_CACHE_PLAY:
            case MENU_ORDER_CACHE_STREAM:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                return true;
            case MENU_ORDER_CACHE_PAUSE:
                if (audioService != null && playlist != null) {
                    // Acts only on the row that is the current track of the list the service
                    // plays. Other rows fall through.
                    boolean relevant = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position));

                    if (relevant) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio473146.this, audioService.getClass());

                        startService(serviceIntent);

                        return true;
                    }
                }

                break;
            case MENU_ORDER_CACHE_STOP_PLAYBACK:
                if (audioService != null && playlist != null) {
                    boolean relevant = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position));

                    if (relevant) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio473146.this, audioService.getClass());

                        startService(serviceIntent);

                        return true;
                    }
                }

                break;
            case MENU_ORDER_CACHE_GO_TO_START:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // For the current track, the service seeks to 0 and the stored progress is
                    // reset. For other rows, only the cache service's stored progress is reset,
                    // and only when that service is bound.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.idAt(position), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.idAt(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();

                            return true;
                        }
                    }
                }

                break;
            case MENU_ORDER_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem item = playlist.itemAt(position);

                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.url);
                        } else {
                            intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, item.url);
                            startService(intent);
                        }

                        return true;
                    }
                }

                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Builds the long-press menu for one row. Each item carries the row position as its id and its
     * action as the group id, which onContextItemSelected reads back. An invalid position adds
     * nothing.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.itemAt(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone item is hidden on devices without telephony; the notification and
                // alarm items are not.
                if (showRingtoneMenu && isPhoneCapable()) {
                    menu.add(MENU_GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if (showNotificationMenu) {
                    menu.add(MENU_GROUP_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (showAlarmMenu) {
                    menu.add(MENU_GROUP_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (showShareMenu) {
                    menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
                }

                // Cache actions are added by the adapter, based on the row, the playlist and both
                // services.
                AudioListAdapter.addCacheActions(menu, position, playlist, cacheService, audioService);
            }
        }
    }

    @Override
    public void onItemSelected(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets up the views and listeners, restores the dialog state, then obtains the playlist. When
     * the manager is busy, the result arrives later by broadcast. An expandable list is loaded
     * from its saved file. Otherwise the list is built here from the four resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio473146_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate();

            // A stub that produced no view is hidden.
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        View stopButton = findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list view has to exist in the layout: it is used here and in many handlers without a
        // null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean foundInfo = false;

        if (appNameRes == -1) {
            appNameRes = AppNames.getNameRes(this);
        }

        // The keys read here have to match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was in flight counts as found info, which sets the load's maximum age
            // to 0 below.
            if (pendingItem != null) {
                foundInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        pendingRefresh = false;

        // If the manager is already loading or expanding, no new request is sent, and the running
        // one reports through the receiver registered in onStart. Only a fresh start computes
        // expandability here, since a restore has already brought the value back.
        if (Audio473146_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio473146_track_types,
                        R.array.Audio473146_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio473146_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio473146_track_types,
                R.array.Audio473146_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // One day. It becomes 0 while track info is shown or pending.
                long maxAge = showingTrackInfo || foundInfo ? 0 : DateUtils.DAY_IN_MILLIS;

                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = PLAYLIST_PATH;
                // The same four arrays that startPlaylistExpand passes to the manager: files,
                // titles, descriptions and track types.
                builder = builder.withResources(this, R.array.Audio473146_track_files, R.array.Audio473146_track_titles, R.array.Audio473146_track_descriptions, R.array.Audio473146_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.order = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                // The id is this class's name, so lists built here and lists built by expansion
                // share it.
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means there is no toolbar color yet, so the colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. Cancelling the progress dialog cancels a running fetch.
     * Closing the info dialog by OK or by cancel clears showingTrackInfo, so the dialog is not
     * reopened after rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_IN_PROGRESS:
                ProgressDialog popupDialog = new ProgressDialog(this);

                popupDialog.setMessage(getString(R.string.getting_track_info));
                popupDialog.setIndeterminate(true);
                popupDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A running task is cancelled with interruption and the dialog removed.
                        // With no task, the cancel only closes the dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_IN_PROGRESS);
                        }
                    }
                });
                dialog = popupDialog;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView for refreshTrackInfoViews
                // and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * When enabled, the share item is forced into the toolbar. The refresh item is kept only when
     * needRefreshAction is set. A spinner requested earlier through startProgressWhenReady is
     * started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction){
            refreshItem = menu.findItem(R.id.refresh);

            // A refresh that began before the menu was built shows its spinner here.
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata task with interruption and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handled items return true. Shuffle items, repeat items without a list, and unknown items go
     * to the superclass, and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean processed = true;

        switch (itemId) {
            case R.id.goto_current_track :
                if (playlist != null && playlist.isValidIndex(playlist.currentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.currentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh :
                // Refresh stores the scroll position first, then rebuilds the list through the
                // manager.
                savePlaylistState();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off : {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                processed = false;
                break;
            }
            case R.id.shuffle_mode_on : {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                processed = false;
                break;
            }

            case R.id.repeat_mode_off : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_all : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_single : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.share:
                String nowPlayingText = "";

                // The share text prefers the service's track: its title unless that is the
                // no-track text, then its URL if shareable. Without a service track, the screen's
                // current row is used. An empty result names the app instead.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();

                    if (title != null && title.length() > 0 && (! title.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();

                    if (item != null && item.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += item.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.currentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppNames.getName(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio473146.this, audioService.getClass());

                    startService(stopIntent);
                }

                break;
            default:
                processed = false;
        }

        if (! processed) {
            processed = super.onOptionsItemSelected(menuItem);

            if (processed) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Stores the scroll position and player state in the activity's preferences whenever the
     * screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Starts the right metadata fetch for pendingItem when the progress dialog appears. Live
     * streams fetch listener stats, unless isNewTrackInfo says no; then the info shows without
     * stats. Local items are read from the app's assets, and other items are read as streams.
     * Results come back through the listener objects.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO : {
                // Refills the info views only when the dialog is meant to be shown.
                if (showingTrackInfo) {
                    refreshTrackInfoViews();
                }
                break;
            }
            case DIALOG_IN_PROGRESS : {
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.source.isLive()) {
                        if (isNewTrackInfo(item.url)) {
                            pendingItem = item;

                            MetadataTask task = new MetadataTask(new Audio473146_TrackLoadListener(this, item));
                            infoTask = task;
                            task.execute(new String[] { item.url });
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }

                        return;
                    }

                    pendingItem = item;

                    InfoCallback listener = new Audio473146_TrackInfoCallback(this, item);

                    if (item.isLocal()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        infoTask = task;

                        try {
                            String path = item.url;
                            // The playlist is still loading when a restored dialog is prepared.
                            String folder = playlist != null ? playlist.folder : null;

                            // A non-empty folder is prefixed: folder music and file a.mp3 give the
                            // asset path music/a.mp3.
                            if (folder != null && (! "".equals(folder))) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor assetFD = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] { assetFD });
                        } catch (IOException e) {
                            // If the asset can't be opened, the fetch is dropped and the basic
                            // info is shown through a posted runnable.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio473146_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[] { item.url });
                    }
                } else {
                    // When there is no pending item, for example after a restore, the error
                    // runnable is posted.
                    if (handler != null) {
                        handler.post(new Audio473146_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    // Fills the track info view from the trackInfo fields.
    void refreshTrackInfoViews() {
        if (trackInfoView != null) {
            String text;
            TextView titleText = trackInfoView.findViewById(R.id.title_text);

            if (titleText != null) {
                // An empty or missing title shows the no-title string.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    text = trackInfoTitle;
                } else {
                    text = getString(R.string.track_has_no_title);
                }

                titleText.setText(text);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = trackInfoView.findViewById(R.id.artist_text);

            // Each section (artist, album, year, listener stats, description) shows its heading,
            // divider and text together when its value is non-empty, and hides all three
            // otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text is laid out.
                        // trackInfoScrollY holds the offset saved before rotation, or 0 for a
                        // fresh dialog.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

        }
    }

    // Clears the pending track info fetch.
    void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    // The track info dialog opens scrolled to the top.
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes, so the menu
     * reflects the last saved choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            subMenu = item.getSubMenu();

            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getSavedShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int itemID = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem modeItem = subMenu.findItem(itemID);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each request code maps to one ringtone type, and the track position comes from
     * pendingTrackIndex. An empty grantResults array counts as denied, so nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXT_STORAGE_FOR_RINGTONE :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case REQUEST_WRITE_EXT_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case REQUEST_WRITE_EXT_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared for every request code, whether granted or not.
        pendingTrackIndex = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only lists that need expansion are reloaded. Statuses other than EXPANDED and SAVED
        // start nothing.
        if (playlistExpandable) {
            AdHelper.reload();

            PlaylistStatus status = Audio473146_PlaylistManager.readStatus(this);

            // Coming back to the screen reloads the playlist. EXPANDED re-expands, SAVED loads a
            // file up to one day old.
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being handed over for a configuration change; onPause clears
        // the mark.
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog and menu state under the keys onCreate reads. The scroll offset is taken
     * from the live view only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services and registers the three local receivers, each only if
     * that is not done already. Then it draws the controls for the current state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getPlaybackSource(this);

        if (! (serviceBound || serviceBinding)) {
            serviceBinding = true;

            Intent startIntent = new Intent(ACTION_START, null, Audio473146.this, AudioService.class);

            startIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_APP_AUDIO);
            // BIND_AUTO_CREATE creates the service if needed, and the connection then fills
            // audioService.
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (! cacheServiceBound) {
            // The result of bindService is kept, so a failed bind leaves the flag false and is
            // tried again on the next start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(BROADCAST_STATE_CHANGED);

            audioFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            audioFilter.addAction(BROADCAST_POSITION_CHANGED);
            audioFilter.addAction(BROADCAST_TRACK_CHANGED);
            audioFilter.addAction(BROADCAST_ERROR);
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(BROADCAST_RINGTONE_SET);

            setRingtoneFilter.addAction(BROADCAST_RINGTONE_ERROR);
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);

            playlistManagerFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistManagerFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            playlistManagerFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistManagerFilter.addAction(BROADCAST_STATUS);
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // While audioService is still null, this puts the controls into their idle state until the
        // connection arrives.
        bindPlayerControls();
    }

    /**
     * Reverse of onStart. It saves an expandable list unless the manager is already saving or
     * expanding it, cancels the cache sync, unbinds both services, unregisters the receivers and
     * drops the view references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && (! Audio473146_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending is undone too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        progressBar = null;
        // hideRefreshing also clears startProgressWhenReady, so the next onCreateOptionsMenu does
        // not restart the spinner.
        hideRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int bkColor, int fgColor) {
        // -1 means there is no background color. The foreground color is passed on, and there -1
        // selects the theme colors.
        if (bkColor != -1) {
            toolbarColor = bkColor;

            LinearLayout controls = findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(fgColor);
    }

    /**
     * The active color goes to play, pause, prev, next and the title and time texts. The inactive
     * color goes to the shuffle and repeat icons until updateShuffleIcon and updateRepeatIcon
     * recolor them. Example: with fgColor -1 and a toolbar theme, the theme's primary color
     * becomes active.
     */
    private void applyThemeColors(int fgColor) {
        if (fgColor == -1) {
            int toolbarThemeRes = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);

            if (toolbarThemeRes != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarThemeRes));
            }
        } else {
            activeColor = fgColor;
        }

        // The inactive color starts equal to the active color and stays so when the toolbar theme
        // gives no separate one.
        inactiveColor = activeColor;

        int toolbarThemeRes = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);

        if (toolbarThemeRes != 0) {
            inactiveColor = ThemeUtils.deriveInactiveColor(ThemeUtils.getTheme(this, toolbarThemeRes), activeColor);
        }

        ImageView view = findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);

        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = findViewById(R.id.time_current);

        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        view = findViewById(R.id.prev);

        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);

        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_shuffle);

        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);

        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);

        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Starts the spinner on the refresh item if the menu is built. Otherwise it leaves
     * startProgressWhenReady set for onCreateOptionsMenu.
     */
    private void showRefreshing() {
        boolean wait = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            wait = false;
        }

        startProgressWhenReady = wait;
    }

    private void hideRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Shows pause only when playing is true and the service plays this list; every other case
     * shows play. So exactly one of the two buttons is visible when both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean servicePlayingPlaylist = false;

        if (playing && isServicePlayingPlaylist()) {
            servicePlayingPlaylist = true;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (servicePlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (servicePlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Last step of setting a ringtone, notification or alarm sound. Live streams are refused with
     * a toast, and so are ringtones on devices without telephony. Otherwise the item, the list
     * folder and the type go to SetRingtoneService.
     */
    private void setRingtone(int position, int ringtoneType) {
        // Without mounted external storage no ringtone is set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position)) ? playlist.itemAt(position) : null;

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (! isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra(EXTRA_AUDIO_ITEM, item);
                        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes the row current in the screen's list, then asks the service to play it. Without a
     * service only the current index changes. After a lost connection, the play intent is also
     * used to bind again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The row's item is taken from the adapter, which refreshPlaylistView created for this
        // list.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio473146.this, audioService.getClass());

                playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                startService(playIntent);
                // Cleared so the title view is looked up again on the next title update.
                trackTitleView = null;

                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    bindPlayerControls();
                }
            }
        }
    }

    /**
     * Reconciles the cache entries with the files on disk and with what the service plays, off the
     * UI thread; activity has to be set before execute. A kept row whose file is gone is uncached.
     * A downloaded row is marked cached or reset depending on its file. Queued downloads are
     * requeued when online. With a service, other playing or streaming rows become stopped.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio473146 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean isNetworkAvailable = NetworkState.isConnected();
                AudioItem servicePlaylistItem;
                boolean servicePlaylistMatches = false;

                if (activity.audioService != null) {
                    servicePlaylistMatches = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Without a matching list, each row is compared with AudioItem.empty() rather
                    // than with the service's current item.
                    servicePlaylistItem = servicePlaylistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++){
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.itemAt(i);

                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.isSameAs(servicePlaylistItem);

                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.keep) {
                                    boolean stillThere = (activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(activity.cacheService.getCachedPath(uri)).exists());

                                    if (! stillThere) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean stillThere = (activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(activity.cacheService.getCachedPath(uri)).exists());

                                    if (stillThere) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // state comes from cacheItem as it was read before this row's
                                // setCached or setState calls.
                                CacheItem.CacheState state = cacheItem.state;

                                if (isNetworkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && (! item.source.isLive())) {
                                        activity.cacheService.queueDownload(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (! servicePlaylistMatches || ! isCurrent) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current row takes its live state: streaming, playing
                            // or paused. When the service is neither playing nor paused, continue
                            // skips marking a change.
                            if (servicePlaylistMatches && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run, and no row's playing
                    // state changes.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++){
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.itemAt(i);

                        if (item != null) {
                            String uri = item.url;

                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.keep) {
                                    boolean stillThere = (activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(activity.cacheService.getCachedPath(uri)).exists());

                                    if (stillThere) {
                                        continue;
                                    }

                                    activity.cacheService.setCached(uri, false);
                                    changed = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean stillThere = (activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(activity.cacheService.getCachedPath(uri)).exists());

                                    if (stillThere) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because the raw AsyncTask passes Object values.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread. A cancelled task does not touch the list.
            boolean changed = ((Boolean)result).booleanValue();

            if (! isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Seeds the manager with an empty list that has this screen's key, modes and id. It then asks
     * the manager to fill that list from the four resource arrays and save it to PLAYLIST_FILENAME
     * afterwards. The result arrives as PLAYLIST_EXPANDED, and the spinner runs until then.
     */
    private void startPlaylistExpand() {
        Intent serviceIntent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Audio473146_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.key = PLAYLIST_PATH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();

        // The seed is handed over through the manager's static current playlist, so it has to be
        // set before the service starts.
        Audio473146_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio473146_track_files);
        serviceIntent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio473146_track_titles);
        serviceIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio473146_track_descriptions);
        serviceIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio473146_track_types);
        serviceIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        serviceIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(serviceIntent);
        showRefreshing();
    }

    /**
     * Shows the list in the adapter, creating the adapter once and later only swapping its list.
     * It then scrolls to the row saved by savePlaylistState. With the service connected, it also
     * runs a pending autoplay or the pending refresh.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(Audio473146.this, Audio473146.this, Audio473146.this, playlist, R.layout.audio_list_row_audio473146));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // Autoplay starts only when the service is preparing or is paused on another list.
                // autoPlayTrack is cleared either way, so this path tries it once.
                if (autoPlayTrack >= 0) {
                    boolean playing = playlist.matches(audioService.getPlaylist());

                    if (audioService.isPreparing() || (audioService.isPaused() && (! playing))) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (pendingRefresh) {
                    boolean playing = playlist.matches(audioService.getPlaylist());

                    if (audioService.isPreparing() || (audioService.isPaused() && (! playing))) {
                        playTrack(0);
                    }
                } else {
                    // With nothing pending, the method returns before pendingRefresh is touched.
                    return;
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Returns the stored mode, defaulting to OFF when nothing is saved. valueOf throws on an
     * unknown stored name. The fallbacks below apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String value = prefs.getString(PLAYLIST_REPEAT_PREFERENCE_NAME, Playlist.RepeatMode.OFF.name());

            result = Playlist.RepeatMode.valueOf(value);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same as getSavedRepeatMode, applied to the order, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getSavedShuffleMode() {
        Playlist.PlaylistOrder result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String value = prefs.getString(PLAYLIST_SHUFFLE_PREFERENCE_NAME, Playlist.PlaylistOrder.SEQUENTIAL.name());

            result = Playlist.PlaylistOrder.valueOf(value);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.order;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return result;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Passes the list to the manager through its static current playlist, then starts a save into
     * PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent(ACTION_SAVE, null, Audio473146.this, Audio473146_PlaylistManager.class);
        savePlaylistIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);

        Audio473146_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * A -1 from findFirstCompletelyVisibleItemPosition, meaning no row is fully visible, is stored
     * as 0. The player state and the current row are stored only when a list exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstCompletelyVisibleItem == -1){
                firstCompletelyVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItem);

                    if (playlist != null) {
                        editor.putString("playerState",  playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText follows each title change. It is saved across rotation and compared with the
     * no-track string in several places.
     */
    private void setTrackTitleText(String titleText) {
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Acts only once both the timer and the time view exist, and forces the time visible so it is
     * not left hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. When the service plays this
     * list, the maximum is the duration and a -1 position or duration shows 0:00. Progress polling
     * starts if it is playing, and user drags seek the service. Otherwise all controls reset to
     * the idle no-track state.
     */
    private void bindPlayerControls() {
        progressBar = findViewById(R.id.seekbar);

        if (progressBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                progressBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());

                    // The service's title is used only when no title is set yet or the title shows
                    // the no-track text, so an error or other text stays.
                    if ( trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }

                    int currentPosition = audioService.getPosition();
                    String currentTimeString;
                    String totalTimeString;

                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        currentTimeString = TimeFormat.format(currentPosition);
                    } else {
                        progressBar.setProgress(0);
                        currentTimeString = "0:00";
                    }

                    setCurrentTimeText(currentTimeString);

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        totalTimeString = TimeFormat.format(duration);
                    } else {
                        totalTimeString = "0:00";
                    }

                    setTotalTimeText(totalTimeString);

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressRunnable loop, which reposts itself
                        // while the service plays.
                        progressBar.postDelayed(progressRunnable, 1000L);
                    }

                } else {
                    progressBar.setProgress(0);
                }

                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list, so
                        // setProgress calls made in code don't loop back into seekTo.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * On connect, stores the service, draws the controls and restarts the blink if playback is
     * paused. It then settles which list the service and the screen share, and starts any pending
     * autoplay or refresh.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            bindPlayerControls();

            if (audioService != null && isServicePlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty matching service list replaces the screen's own, so both share one
                // object. An empty or missing service list is given the screen's list. A non-empty
                // list that does not match is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service and names its cache files before the sync task starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.prefetch("Audio473146_cache.dat");
            // With the cache known, the rows' cache states are brought up to date.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio473146.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache service reference stays set after a disconnect. Only the bound flag and
            // playbackLoader are reset.
            cacheServiceBound = false;
            playbackLoader = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible. The timer starts on pause and
     * is stopped by stopBlinking.
     */
    private BlinkTicker blinkTimer = new BlinkTicker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and stops reposting once the service no longer
     * plays. A -1 position shows 0:00.
     */
    private Runnable progressRunnable  = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
}
