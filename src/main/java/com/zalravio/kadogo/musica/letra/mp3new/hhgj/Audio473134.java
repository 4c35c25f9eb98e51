/*
 * Shows a list of audio tracks and drives a bound playback service and a bound cache service from
 * it. onCreate builds the playlist straight from resource arrays, or for an expandable playlist
 * asks a playlist manager service to load or expand it; the result comes back as a local
 * broadcast. onStart binds both services and registers three local receivers, and onStop saves,
 * unbinds and unregisters them again, so the two methods must stay paired. The playback service
 * reports its state, position and now-playing text by broadcast, and the activity mirrors these in
 * the seek bar, time labels, title and play/pause buttons. Context menu choices on a row set
 * ringtones (behind a chain of permission prompts), share text, show a track info dialog or manage
 * cached downloads, and the shuffle and repeat modes are kept in a named preferences file.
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
 * The activity listens to its own control buttons and to the list adapter's row clicks and context
 * menu requests, so one instance is the callback target for all three.
 */
public class Audio473134 extends AndromoActivity implements View.OnClickListener,
																AudioListAdapter.ItemClickListener,
																AudioListAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * One checker is shared by every instance of this activity and is consulted only by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	int appNameRes = -1;
	private int toolbarColor;
	/**
	 * The view inflated for the track info dialog (id 2); it is read when saving the scroll offset
	 * and when refilling the dialog, and stays null until that dialog is first created.
	 */
	private View trackInfoView;
	/**
	 * Started each time the cache service connects and cancelled in onStop, so at most one sync
	 * runs per start/stop cycle.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set to true when the system asks for a non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	private AudioService audioService;
	/**
	 * serviceStarting is true from bindService until onServiceConnected, and serviceBound after
	 * that; onStart binds only when both are false, and onStop unbinds when either is true, so a
	 * bind still in flight is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Set from the return value of bindService in onStart and again in onServiceConnected, and
	 * cleared in onStop or on an unexpected disconnect.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * True while the track info dialog is up; it survives recreation through the Bundle and makes
	 * onCreate reload an expandable playlist with a max age of 0 instead of one day.
	 */
	boolean showingTrackInfo;
	/**
	 * The dialog's text fields; showTrackInfo fills them, refreshTrackInfoViews shows them, and
	 * onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the dialog's scroll view, read only when the dialog is showing and
	 * restored by a posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * Compared by isNewHtml: a live stream whose url equals this value skips the metadata fetch.
	 * It is saved and restored under the key LastBad7Html, and volatile makes a write from any
	 * thread visible to the main thread.
	 */
	volatile String lastBadHtml;
	AudioItem pendingItem;			// item being used for pending task
	TrackInfoTask pendingTask;		// task to get metadata from track/live stream
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Remembers a request to start the refresh spinner made before the options menu exists;
	 * onCreateOptionsMenu replays it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;			// need to show the refresh action in the Toolbar?
	/**
	 * Null when the menu has not been created yet or when the refresh action was removed from it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the track resources describe a playlist that must be expanded by the playlist
	 * manager rather than built directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once the service connects or the adapter is refreshed; it is
	 * cleared after use.
	 */
	private boolean autoPlayPending;
	/**
	 * These switches gate which context menu entries are added and whether a chosen entry is acted
	 * on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Phase of the paused-time blink; each tick applies it and then flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; track info results
	 * are posted through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Index of a track to play as soon as the service and playlist are ready, read from the
	 * AutoPlayTrack extra; -1 means none, and it is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The last text handed to setTrackTitle, kept even when the title view is missing and saved in
	 * the Bundle so the title survives recreation.
	 */
	private String statusText;
	private int lastRotation = -1;
	/**
	 * The ringtone type (1 ringtone, 2 notification, 3 alarm) and row index chosen in the context
	 * menu, carried across the permission dialogs and the system settings screen; -1 in either
	 * means nothing is pending. The type also serves as the runtime permission request code.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	private PlaybackSource playbackSource = PlaybackSource.STREAM;		// playback source from the preferences
	/**
	 * One toast reused for every mode message, so a new message replaces the text of one still on
	 * screen instead of queuing behind it.
	 */
	private Toast trackToast = null;
	/**
	 * Both colors start at the same value and are replaced by applyThemeColors; the active one
	 * tints playback controls and labels, the inactive one the shuffle and repeat indicators when
	 * those modes are off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private Playlist playlist;			// current playlist
	private PlaybackLoader playbackLoader;
	/**
	 * View references found lazily with findViewById; onStop and playTrack null some of them so
	 * the next use looks them up again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Lowercases "Audio" and appends a suffix, giving "audio_event"; callers invoke it and discard
	 * the result.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to the user-facing label used in error toasts; any type other
	 * than ringtone, notification or alarm throws IllegalArgumentException, so callers pass only
	 * those three.
	 */
	private String getRingtoneTypeName(int type) {
		int message;
		switch (type) {
			case  RingtoneManager.TYPE_RINGTONE:
				message = R.string.ringtone;
				break;

			case  RingtoneManager.TYPE_NOTIFICATION:
				message = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				message = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(message);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set by the superclass before the views below can be found.
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio473134_activity_title);
		// The control bar lives in a ViewStub; NO_ID as the inflated id lets the inflated layout
		// keep the id it declares itself, and the stub is hidden when inflation yields nothing.
		ViewStub stub = this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// their visibility later; the other buttons only need this activity as their click
		// listener.
		if (this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton button = this.findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = this.findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = this.findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = this.findViewById(R.id.stop);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// The recycler is used without a null check here and in several handlers below, so the
		// layout has to contain it.
		this.recyclerView = this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);				// optimize performance
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// -1 marks the app name resource as not yet resolved.
		if (this.appNameRes == -1) {
			this.appNameRes = AppNames.getNameRes(this);
		}
		// restartUpdate becomes true when the restored state had the track info dialog open or a
		// metadata fetch pending, which makes an expandable playlist reload with a max age of 0
		// instead of a day.
		boolean restartUpdate = false;
		if (savedInstanceState != null) {
			restartUpdate = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restartUpdate;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A parcelled AudioItem whose info fetch was in progress; onPrepareDialog restarts the
			// fetch for it when the managed dialog is restored.
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				restartUpdate = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Restoring the title text goes through setTrackTitle so both the field and the view
			// are updated.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = this.getIntent();
		if (intent != null) {
			// -1 is the default when the launching intent did not ask for a track, matching the
			// field's meaning of none.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;

		// When the playlist manager is not busy, an expandable playlist is requested from it and
		// arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, while a fixed
		// playlist is built here at once from four parallel resource arrays. When the manager is
		// already loading, nothing new is requested; the playlist arrives through the receiver
		// registered in onStart.
		if (!Audio473134_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio473134_track_types, R.array.Audio473134_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// DateUtils.DAY_IN_MILLIS is 86,400,000 ms; 0 is passed instead when track info
				// must be restored.
				this.loadPlaylist((this.showingTrackInfo || restartUpdate) ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same key, source, order, repeat mode and id are used by expandPlaylist, so a
				// built and an expanded playlist describe the same list.
				builder.key = "Audio473134/playlist_903173_702461_473134";
				builder = builder.withResources(this,
												R.array.Audio473134_track_files,
												R.array.Audio473134_track_titles,
												R.array.Audio473134_track_descriptions,
												R.array.Audio473134_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Shuffle and repeat come from the stored preferences, not from any earlier
				// playlist.
				builder.order = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.id = this.getClass().getName();
				this.playlist = builder.build();
				this.refreshAdapter();
			}
		} else {
			// After recreation the flags were already restored from the Bundle; only a fresh start
			// has to compute them while the manager is busy.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
																R.array.Audio473134_track_types,
																R.array.Audio473134_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// If the manager is expanding, the refresh spinner is requested; it is deferred until
			// the menu item exists.
			if (Audio473134_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		// Volume keys then control the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ll = this.findViewById(R.id.contentAdLayout);
		AdHelper.load(this, ll);
		// The display rotation at creation is stored in lastRotation.
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take the text color from the toolbar theme.
		this.applyThemeColors(-1);
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio473134_activity_title);
	}

	/**
	 * A bgColor of -1 means no background swatch, and the control bar then keeps its current
	 * background.
	 */
	protected void onToolbarSwatchReady(int bgColor, int primaryText) {
		if (bgColor != -1) {
			this.toolbarColor = bgColor;
			LinearLayout ll = this.findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(primaryText);
	}

	/**
	 * A primaryText of -1 means no color was given and the color is read from the toolbar theme;
	 * because an opaque white color int is also -1, white cannot be passed in directly. If the
	 * theme has no toolbar theme either, activeColor keeps its previous value.
	 */
	private void applyThemeColors(int primaryText) {
		if (primaryText == -1) {
			// No color given: derive it from the toolbar theme
			int primaryTextResId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
			if (primaryTextResId != 0) {
				primaryText = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this,
																			primaryTextResId));
				this.activeColor = primaryText;
			}
		} else {
			this.activeColor = primaryText;
		}
		// The inactive color equals the active one unless the toolbar theme exists, in which case
		// ThemeUtils derives it from the theme and the active color.
		this.inactiveColor = this.activeColor;
		int primaryTextResId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
		if (primaryTextResId != 0) {
			this.inactiveColor = ThemeUtils.deriveInactiveColor(ThemeUtils.getTheme(this,
															primaryTextResId), this.activeColor);
		}
		// Play, pause, previous, next and the time and title labels take the active color; the
		// shuffle and repeat indicators take the inactive color until updateShuffleIcon and
		// updateRepeatIcon recolor them for the current mode.
		ImageView iv = this.findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		iv = this.findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView tv = this.findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.activeColor);
		}
		tv = this.findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.activeColor);
		}
		iv = this.findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		iv = this.findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		iv = this.findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		iv = this.findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		tv =this.findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(this.activeColor);
		}
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The "material" argument is passed to the shared checker, which decides whether the
		// parent activity can be navigated to.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise it only sets
	 * startProgressWhenReady so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears the deferred flag, even when there is no menu item, so a late menu creation
	 * does not restart a finished spinner.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the toolbar with its own icon when shareMenuVisible is set
		// and removed from the menu otherwise.
		if (this.shareMenuVisible) {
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
		// The refresh item reference is kept only when the refresh action is needed; otherwise it
		// is removed and the field nulled, so the spinner methods become no-ops.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs before each display of the menu, checking the shuffle and repeat submenu entries that
	 * match the modes stored in preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.PlaylistOrder order = this.getShuffleMode();
				int id = (order == Playlist.PlaylistOrder.SEQUENTIAL) ? R.id.shuffle_mode_off :
																R.id.shuffle_mode_on;
				MenuItem subItem = sub.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode mode = this.getRepeatMode();
				int id;
				// An unknown mode falls through to OFF, so exactly one repeat entry is checked.
				switch (mode) {
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem subItem = sub.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items handled here return true; unknown items, and the repeat entries when no playlist
	 * exists, go to the superclass. The two shuffle entries change the mode and then still pass
	 * the item to the superclass, whose result is returned.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.refresh:
				// The list's scroll position and playback state are written to preferences before
				// the playlist is rebuilt, so refreshAdapter can scroll back to the saved row
				// afterwards.
				this.savePlaybackState();
				this.expandPlaylist();
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				break;

			case R.id.stop:
				// Stopping goes through startService with the service's own stop action rather
				// than a direct call.
				if (this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
														this.audioService.getClass());
					this.startService(stopIntent);
				}
				break;

			// Share text is chosen in order: the playing track's title and, when shareable, its
			// url from the service; otherwise the playlist's current item as built by
			// formatTrackLabel; otherwise a listening_to text with the app name.
			case R.id.share: {
				String trackText = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String title = this.audioService.getTrackTitle();
					// An empty title or the no_track placeholder adds no listening_to text, though
					// a shareable url is still appended.
					if (title != null && title.length() > 0 &&
						!title.equals(this.getString(R.string.no_track))) {
						trackText = this.getString(R.string.listening_to, title);
					}
					AudioItem current = this.audioService.getCurrentItem();
					if (current != null && current.isShareable()) {
						if (trackText.length() > 0) {
							trackText = trackText + " ";
						}
						trackText = trackText + current.url;

					}
				} else if (this.playlist != null && this.playlist.currentIndex() != -1) {
					AudioItem currentItem = this.playlist.currentItem();
					trackText = this.formatTrackLabel(currentItem);
				}
				if (trackText.length() == 0) {
					// Don't allow empty text
					String appName = AppNames.getName(this, this.appNameRes);
					trackText = this.getString(R.string.listening_to, appName);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
				this.startActivity(shareIntent);
				break;
			}

				// Advanced options
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					processed = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					processed = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					processed = false;
				}
				break;

			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				processed = false;
				break;

			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
				processed = false;
				break;

			// Scrolls the current row to the top of the list; -1 or any other invalid index shows
			// a toast instead.
			case R.id.goto_current_track:
				if (this.playlist != null && this.playlist.isValidIndex(this.playlist.currentIndex())) {
					this.layoutManager.scrollToPositionWithOffset(this.playlist.currentIndex(), 0);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;

			default:
				processed = false;
				break;
		}
		if (processed) {
			return true;
		}
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	// Implements View.OnClickListener
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (this.audioService != null) {
						// The service gets this activity's playlist before the play action, so the
						// track index in the intent refers to this list; with no playlist, index 0
						// is sent.
						this.audioService.setPlaylist(this.playlist);
						this.audioService.startIndex = 0;
						Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
												this.audioService.getClass());
						int startIndex = (this.playlist != null) ? this.playlist.currentIndex() : 0;
						intent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.TRACK_INDEX", startIndex);
						intent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.PLAYER_TYPE", 0);			// default player type
						this.startService(intent);
						getAnalyticsEventName();
						this.getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (this.audioService != null) {
						Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
												this.audioService.getClass());
						this.startService(intent);
					}
					break;

				case R.id.stop:
					if (this.audioService != null) {
						Intent intent = new Intent(this.audioService.getStopAction(), null, this,
												this.audioService.getClass());
						this.startService(intent);
					}
					break;

				case R.id.next:
					// When the service is playing this playlist the step is done by the service;
					// otherwise only the local cursor moves and the rows are redrawn, so the
					// highlight follows without starting playback.
					if (this.isPlayingPlaylist()) {
						Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					} else if (this.playlist != null) {
						this.playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.prev:
					if (this.isPlayingPlaylist()) {
						Intent intent = new Intent(this.audioService.getPrevAction(), null, this,
								this.audioService.getClass());
						this.startService(intent);
					} else if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.indicator_shuffle:
					// The indicator toggles between the two orders and confirms the new one with a
					// toast.
					if (this.getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
						this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
										this.getString(R.string.audio_shuffle_is_on));
					} else {
						this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
								this.getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					// Each click moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS, back
					// to OFF, with a toast for the new mode.
					Playlist.RepeatMode mode = this.getRepeatMode();
					switch (mode) {
						case OFF:
							this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
											this.getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
												this.getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
							break;
					}
					break;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (this.pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is only refreshed when the dialog is showing; otherwise it is not
		// written and onCreate falls back to 0.
		if (this.showingTrackInfo &&
			this.trackInfoView != null) {
			View sv = this.trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				this.trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout ll = this.findViewById(R.id.contentAdLayout);
		AdHelper.load(this, ll);
	}

	/**
	 * Marks that the instance is being retained for a configuration change; onPause resets the
	 * flag.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Returning from the background rechecks the manager's status for an expandable playlist: an
	 * expanded one is expanded again, a saved one is loaded with a one-day max age, and other
	 * statuses leave it alone.
	 */
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.reload();
			PlaylistStatus status = Audio473134_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * List position and playback state are written on every pause so a restarted activity can
	 * scroll back to where it was.
	 */
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onStart() {
		super.onStart();
		// The playback source preference is reread at each start.
		this.playbackSource = PodcastPreferences.getPlaybackSource(this);
		// The START intent carries player type 0; BIND_AUTO_CREATE creates the service if it is
		// not running, and serviceStarting blocks a second bind until the connection arrives.
		if (!this.serviceBound && !this.serviceStarting) {
			this.serviceStarting = true;
			Intent bindIntent = new Intent("com.zalravio.kadogo.musica.letra.mp3new.hhgj.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.PLAYER_TYPE", 0);
			this.bindService(bindIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			// cacheBound takes the return value of bindService, so a failed bind is retried at the
			// next start.
			this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// The receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
		// this app's process reach them; each is created once per start and unregistered in
		// onStop.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalravio.kadogo.musica.letra.mp3new.hhgj.broadcast.STATE_CHANGED");
			filter.addAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalravio.kadogo.musica.letra.mp3new.hhgj.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		// Runs before the service connects, so the controls start disabled and are refreshed again
		// in onServiceConnected.
		this.updateControls();
	}

	protected void onStop() {
		super.onStop();
		// The expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (this.playlistExpandable) {
			if (!Audio473134_PlaylistManager.isSavingOrExpanding(this)) {
				this.savePlaylist();
			}
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinding also covers a bind still in flight, matching the flags set in onStart and
		// playTrack.
		if (this.serviceBound || this.serviceStarting) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// These view references are dropped so the next update looks them up again.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	protected void onUserLeaveHint() {
	}

	/**
	 * Connection to the cache service; it stores the service, points it at its data file,
	 * prefetches this activity's cache file and then starts a CacheSyncTask to reconcile row
	 * states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is expected to be a LocalBinder from the same process, whose
			// serviceReference yields the service object.
			LocalBinder binder = (LocalBinder)service;
			Audio473134.this.audioCacheService = (AudioCacheService)binder.serviceReference.get();
			Audio473134.this.cacheBound = true;
			Audio473134.this.audioCacheService.setCurrentFilename("audio_cache.dat");
			Audio473134.this.audioCacheService.prefetch("Audio473134_cache.dat");
			// With the cache known, the rows' cache states are brought up to date.
			Audio473134.this.cacheSyncTask = Audio473134.this.new CacheSyncTask();
			Audio473134.this.cacheSyncTask.activity = Audio473134.this;
			Audio473134.this.cacheSyncTask.execute();
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// An unexpected disconnect clears cacheBound, so onStop does not unbind it and the
			// next onStart binds again.
			Audio473134.this.cacheBound = false;
			// An unexpected disconnect also drops the playback loader.
			Audio473134.this.playbackLoader = null;
		}
	};

	/**
	 * Connection to the playback service; once connected, controls are refreshed, the service and
	 * activity agree on one playlist, and any pending autoplay is started.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder)service;
			Audio473134.this.audioService = (AudioService)binder.serviceReference.get();
			Audio473134.this.serviceBound = true;
			Audio473134.this.updateControls();
			// If this playlist is paused in the service, the current time starts blinking straight
			// away.
			if (Audio473134.this.audioService != null &&
				Audio473134.this.isPlayingPlaylist() &&
				Audio473134.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (Audio473134.this.blinkTicker != null) {
					Audio473134.this.blinkTicker.start();
				}
			}
			if (Audio473134.this.playlist != null && Audio473134.this.audioService != null) {
				Playlist currentPlaylist = Audio473134.this.audioService.getPlaylist();
				// A service with no playlist or an empty one receives this activity's playlist
				// without autoplay. A service already holding a matching playlist keeps it, and
				// the activity and adapter switch to the service's instance. A service with a
				// different playlist is left alone.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					Audio473134.this.audioService.setPlaylist(Audio473134.this.playlist);
					Audio473134.this.audioService.startIndex = 0;
					Audio473134.this.audioService.setAutoPlay(false);
				} else {
					if (Audio473134.this.playlist.matches(currentPlaylist)) {
						// Use the most up-to-date playlist
						Audio473134.this.playlist = currentPlaylist;
						Audio473134.this.audioService.startIndex = 0;
						Audio473134.this.audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) Audio473134.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				// An explicit track from the launching intent wins over a pending autoplay, which
				// plays track 0; both markers are cleared so autoplay happens once.
				if (Audio473134.this.autoPlayTrack >= 0) {
					Audio473134.this.playTrack(Audio473134.this.autoPlayTrack);
					Audio473134.this.autoPlayTrack = -1;
					Audio473134.this.autoPlayPending = false;
				} else if (Audio473134.this.autoPlayPending) {
					Audio473134.this.playTrack(0);
					Audio473134.this.autoPlayPending = false;
				}
			}
			// The indicators are redrawn from the stored modes after every connection.
			Audio473134.this.updateShuffleIcon(Audio473134.this.getShuffleMode());
			Audio473134.this.updateRepeatIcon(Audio473134.this.getRepeatMode());
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Audio473134.this.serviceBound = false;
		}
	};

	// Toggles the visibility of the current time while paused
	private BlinkTicker blinkTicker = new BlinkTicker(new Runnable() {
		@Override
		public void run() {
			if (Audio473134.this.currentTimeView != null) {
				if (Audio473134.this.blinkVisible) {
					Audio473134.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio473134.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio473134.this.blinkVisible = !Audio473134.this.blinkVisible;
			}
		}
	});
	/**
	 * Shows the service position on the seek bar and time label, then reposts itself one second
	 * later only while the service is playing, so the loop ends by itself after pause or stop;
	 * updateControls posts it first.
	 */
	private Runnable progressRunnable = new Runnable() {
		// progressRunnable runs on main thread Handler
		@Override
		public void run() {
			if (Audio473134.this.audioService != null) {
				if (Audio473134.this.seekBar != null) {
					int position = Audio473134.this.audioService.getPosition();
					// A position of -1 resets the label to 0:00.
					if (position != -1) {
						Audio473134.this.seekBar.setProgress(position);
						String currentTime = TimeFormat.format(position);
						Audio473134.this.setCurrentTime(currentTime);
					} else {
						Audio473134.this.seekBar.setProgress(position);
						Audio473134.this.setCurrentTime("0:00");
					}
					if (Audio473134.this.audioService.isPlaying()) {
						Audio473134.this.seekBar.postDelayed(Audio473134.this.progressRunnable, 1000L);
					}
				}
			}
		}
	};

	// Called by Adapter
	// Implements AudioListAdapter.ItemClickListener
	@Override
	public final void onItemSelected(int index) {
		// Negative indexes, such as an adapter position that is no longer valid, are ignored.
		if (index < 0) {
			return;
		}
		this.playTrack(index);
		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	// Implements AudioListAdapter.ContextMenuListener
	@Override
	public final void populateContextMenu(ContextMenu menu, int index) {
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(index)) {
				AudioItem item = this.playlist.itemAt(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6,
							index,
							Menu.NONE,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry is offered only on devices with telephony.
				if (this.ringtoneEnabled && hasTelephony()) {
					menu.add(1,
							index,
							Menu.NONE,
							R.string.audio_context_menu_ringtone);
				}
				if (this.notificationSoundEnabled) {
					menu.add(2,
							index,
							Menu.NONE,
							R.string.audio_context_menu_notification_sound);
				}
				if (this.alarmSoundEnabled) {
					menu.add(3,
							index,
							Menu.NONE,
							R.string.audio_context_menu_alarm_sound);
				}
				if (this.shareEnabled) {
					menu.add(4,
							index,
							Menu.NONE,
							R.string.audio_context_menu_share);
				}
				// AudioListAdapter appends the cache actions last; onContextItemSelected also
				// handles groups 11 to 19.
				AudioListAdapter.addCacheActions(menu, index, this.playlist, this.audioCacheService, this.audioService);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int groupId = item.getGroupId();
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent;
		switch (groupId) {
			default:
				return super.onContextItemSelected(item);

			// Groups 1 to 3 first ensure the app can write system settings, then the storage
			// permission, then set the sound. For example, choosing alarm sound on row 4 without
			// settings access stores type 3 and index 4, opens the settings screen, and
			// onActivityResult resumes with requestStoragePermission(3, 4).
			case 1:
				if (this.ringtoneEnabled) {
					if (!this.canWriteSettings()) {
						this.requestWriteSettingsPermission(1, index);
						break;
					}
					this.requestStoragePermission(1, index);
				}
				break;

			case 2:
				if (this.notificationSoundEnabled) {
					if (!this.canWriteSettings()) {
						this.requestWriteSettingsPermission(2, index);
						break;
					}
					this.requestStoragePermission(2, index);
				}
				break;

			case 3:
				if (this.alarmSoundEnabled) {
					if (!this.canWriteSettings()) {
						this.requestWriteSettingsPermission(3, index);
						break;
					}
					this.requestStoragePermission(3, index);
				}
				break;

			case 4:
				// Shares formatTrackLabel text for the chosen row; a missing item or playlist
				// shows a toast and nothing is shared.
				if (this.shareEnabled) {
					intent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.itemAt(index);
						if (audioItem != null) {
							String trackText = this.formatTrackLabel(audioItem);
							if (trackText.length() == 0) {
								// Don't allow empty text
								String appName = AppNames.getName(this, this.appNameRes);
								trackText = this.getString(R.string.listening_to, appName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;

			// Stores the row as pendingItem and shows the progress dialog; onPrepareDialog for id
			// 3 starts the metadata fetch for it.
			case 6: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.itemAt(index);
					if (audioItem != null) {
						audioItem.source.isLive();
						this.pendingItem = audioItem;
						this.showDialog(3);
					}
				}
				break;
			}

			// Download then play: applies only to downloadable, non-live items. A play intent for
			// this row is wrapped in an immutable PendingIntent and handed to the cache service
			// for after the download. The play intent also carries a pending load intent for the
			// playlist file, and each PendingIntent gets its own request code from
			// RequestCodes.next().
			case 11: {
				AudioItem audioItem;
				if (this.playlist != null) {
					audioItem = this.playlist.itemAt(index);
					if (audioItem != null && audioItem.isDownloadable() &&
						!audioItem.source.isLive()) {
						int requestCode = RequestCodes.next();
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.zalravio.kadogo.musica.letra.mp3new.hhgj.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.PLAYLIST_MANAGER_PREFIX",
											Audio473134_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.TITLE", title);
						}
						intent = Audio473134_PlaylistManager.createLoadIntent(this,
								"Audio473134_playlist.json");
						playIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, RequestCodes.next(),
																	intent, PendingIntent.FLAG_IMMUTABLE));
						PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (pending != null) {
							// If the cache service is bound it is called directly; otherwise it is
							// started with a DOWNLOAD intent carrying the same url and pending
							// play intent.
							if (this.audioCacheService != null) {
								this.audioCacheService.download(audioItem.url, false, true, pending);
							} else {
								intent = new Intent("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCache.action.DOWNLOAD",
													null,
													this.getApplicationContext(),
													AudioCacheService.class);
								intent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.AUTOPLAY", true);
								intent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.AUTOPLAY_INTENT", pending);
								this.startService(intent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						getAnalyticsEventName();
						this.getActivityTitleForAnalytics();
					}
				}
				break;
			}

			// Queues a download without playing afterwards, again only for downloadable, non-live
			// items.
			case 12: {
				AudioItem audioItem;
				if (this.playlist != null) {
					audioItem = this.playlist.itemAt(index);
					if (audioItem != null && audioItem.isDownloadable() &&
						!audioItem.source.isLive()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.queueDownload(audioItem.url);
						} else {
							intent = new Intent("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCache.action.DOWNLOAD",
												null,
												this.getApplicationContext(),
												AudioCacheService.class);
							intent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;
			}

			// Cancelling needs a bound cache service; without one nothing happens.
			case 13:
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem audioItem = this.playlist.itemAt(index);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.url);
						break;
					}
				}
				break;

			case 14:
			case 15:
				this.playTrack(index);
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the service holds a matching playlist and the row is
			// its current track, so these entries never affect a different list.
			case 16: {
				if (this.audioService != null && this.playlist != null &&
					this.playlist.matches(this.audioService.getPlaylist()) &&
					this.playlist.isCurrent(index)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					intent = new Intent(this.audioService.getPauseAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				}
				break;
			}

			case 17: {
				if (this.audioService != null && this.playlist != null &&
					this.playlist.matches(this.audioService.getPlaylist()) &&
					this.playlist.isCurrent(index)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					intent = new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				}
				break;
			}

			// Resets a row's listening position: the playing track is also rewound with seekTo(0),
			// while any other row only has its stored progress set to 0 in the cache under the
			// playlist's id for that row. Rows are redrawn when anything changed.
			case 18: {
				boolean handled = false;
				if (this.audioService != null && this.playlist != null) {
					if (this.playlist.matches(this.audioService.getPlaylist()) &&
						this.playlist.isCurrent(index)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							String id = this.playlist.idAt(index);
							this.audioCacheService.setProgress(id, 0);
						}
						handled = true;
					} else if (this.audioCacheService != null) {
						String id = this.playlist.idAt(index);
						this.audioCacheService.setProgress(id, 0);
						handled = true;
					}
					if (handled) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							break;
						}
					}
				}
				break;
			}

			// Deletes the row's cached file, through the bound cache service or through a DELETE
			// intent that starts it.
			case 19: {
				AudioItem audioItem;
				if (this.playlist != null) {
					audioItem = this.playlist.itemAt(index);
					if (audioItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(audioItem.url);
						} else {
							intent = new Intent("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCache.action.DELETE",
												null,
												this.getApplicationContext(),
												AudioCacheService.class);
							intent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.FROM_URI", audioItem.url);
							this.startService(intent);
						}
					}
				}
				break;
			}
		}
		// Every group handled above reports the item as consumed, even when its conditions were
		// not met.
		return true;
	}

	/**
	 * Builds the share text for one item. Example: title T, no album, artist A, year Y gives "T
	 * (A, Y)"; with album B it gives "T (B, A, Y)"; only a year gives "T (Y)". A shareable item
	 * then has a space and its url appended, an item without a title falls back to its url alone,
	 * and the result is always wrapped in the listening_to string.
	 */
	private String formatTrackLabel(AudioItem audioItem) {
		String trackText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = true;
				if (album == null || album.length() <= 0) {
					hasAlbum = false;
				}
				boolean hasArtist = true;
				if (artist == null || artist.length() <= 0) {
					hasArtist = false;
				}
				boolean hasYear = true;
				if (year == null || year.length() <= 0) {
					hasYear = false;
				}
				if (hasAlbum || hasArtist || hasYear) {
					String infoString = title;
					infoString += " (";
					if (hasAlbum) {
						infoString += album;
						if (hasArtist) {
							infoString += ", " + artist;
						}
						if (hasYear) {
							infoString += ", " + year;
						}
					} else {
						if (!hasArtist) {
							if (hasYear) {
								infoString += year;
							}
						} else {
							infoString += artist;
							if (hasYear) {
								infoString += ", " + year;
							}
						}
					}
					infoString += ")";
					title = infoString;
				}
				trackText = title;
				if (audioItem.isShareable()) {
					if (trackText.length() > 0) {
						trackText = trackText + " ";
					}
					trackText = trackText + audioItem.url;
				}
			} else
			if (audioItem.url != null && audioItem.url.length() > 0) {
				trackText = audioItem.url;
			}
		}
		return this.getString(R.string.listening_to, trackText);
	}

	/**
	 * Hands one row to SetRingtoneService as the given RingtoneManager type after checking that
	 * external storage is mounted, the row is valid and not a live stream, and, for the ringtone
	 * type, that the device has telephony; each failed check shows a toast instead.
	 */
	private void setAsRingtone(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this,
					this.getString(R.string.unable_to_set_no_external_storage,
									this.getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (this.playlist != null) {
			AudioItem item = null;
			if (this.playlist.isValidIndex(index)) {
				item = this.playlist.itemAt(index);
			}
			if (item != null) {
				boolean isLiveStream = item.source.isLive();
				if (isLiveStream) {
					Toast.makeText(this,
							this.getString(R.string.unable_to_set_live_stream,
									this.getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (hasTelephony() ||
					type != RingtoneManager.TYPE_RINGTONE) {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.SetRingtoneService.AUDIO_ITEM", item);
					// The playlist folder travels with the item so the service can locate the
					// track's file.
					intent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
				} else {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Dismissing or cancelling the info dialog clears
								// showingTrackInfo, so it is not reopened after recreation.
								Audio473134.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Audio473134.this.showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next showDialog(3) creates it anew and prepares a fresh fetch.
						if (Audio473134.this.pendingTask != null) {
							Audio473134.this.pendingTask.cancel(true);
							Audio473134.this.pendingTask = null;
							Audio473134.this.pendingItem = null;
							Audio473134.this.removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo) {
				this.refreshTrackInfoViews();
			}
		} else
		if (id == 3) {
			final AudioItem item = this.pendingItem;
			if (item != null) {
				boolean isLiveStream = item.source.isLive();
				if (isLiveStream) {
					// A live stream url equal to lastBadHtml skips the fetch and shows the dialog
					// with empty listener stats.
					if (this.isNewHtml(item.url)) {
						this.pendingItem = item;
						MetadataTask liveTask = new MetadataTask(new Audio473134_TrackLoadListener(this, item));
						this.pendingTask = liveTask;
						liveTask.execute(new String[] { item.url });
					} else {
						this.showTrackInfo(item, ListenerStats.empty());
					}
				} else {
					this.pendingItem = item;
					InfoCallback callback = new Audio473134_TrackInfoCallback(this, item);
					if (item.isLocal()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						this.pendingTask = task;
						try {
							// The asset path is prefixed with the playlist folder when one is set:
							// folder music and url a.mp3 give music/a.mp3.
							String assetPath = item.url;
							// The playlist is still loading when a restored dialog is prepared.
							String audioFolder = this.playlist != null ? this.playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								assetPath = audioFolder + "/" + assetPath;
							}
							task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
							return;
						} catch (IOException e) {
							e.printStackTrace();
							this.pendingTask = null;
							this.pendingItem = null;
							if (this.handler != null) {
								this.handler.post(new Audio473134_ShowTrackInfoRunnable(this, item));
							}
							return;
						}
					}
					StreamMetadataTask streamTask = new StreamMetadataTask(callback);
					this.pendingTask = streamTask;
					streamTask.execute(new String[] { item.url });
				}
			} else {
				// With no pending item the error runnable is posted instead, so the progress
				// dialog is not left without a task.
				if (this.handler != null) {
					this.handler.post(new Audio473134_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	// Fills the track info view from the trackInfo fields.
	void refreshTrackInfoViews() {
		// Each section (artist, album, year, stream stats, description) shows its heading, divider
		// and text only when its field is non-empty and hides all three otherwise; an empty title
		// shows the track_has_no_title text.
		if (this.trackInfoView != null) {
			TextView titleTextView = this.trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				String title = this.trackInfoTitle;
				if (title != null && title.length() > 0) {
					titleTextView.setText(title);
				} else {
					titleTextView.setText(this.getString(R.string.track_has_no_title));
				}
			}
			View heading = this.trackInfoView.findViewById(R.id.artist_heading);
			View line = this.trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(this.trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}
			heading = this.trackInfoView.findViewById(R.id.album_heading);
			line = this.trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(this.trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}
			heading = this.trackInfoView.findViewById(R.id.year_heading);
			line = this.trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(this.trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}
			heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			line = this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(this.trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}
			heading = this.trackInfoView.findViewById(R.id.description_heading);
			line = this.trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView =
					this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(this.trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					final ScrollView sv =
							this.trackInfoView.findViewById(R.id.scrollview);
					if (sv != null) {
						// The stored scroll offset is applied in a posted runnable so it runs
						// after the new description text has been handed to the view.
						sv.post(new Runnable() {
							public void run() {
								sv.scrollTo(0, Audio473134.this.trackInfoScrollY);
							}
						});
					}
				}
			}
		}
	}

	// Clears the pending track info fetch.
	void resetTrackInfo() {
		this.pendingTask = null;
		this.pendingItem = null;
	}

	// The track info dialog opens scrolled to the top.
	void prepareTrackInfo() {
		this.trackInfoScrollY = 0;
	}

	// Syncs the cache state of the playlist's tracks with the files and the player
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		Audio473134 activity;		// parent activity

		@Override
		protected final Boolean doInBackground(Object[] params) {
			boolean changed = false;
			if (this.activity.playlist == null || this.activity.audioCacheService == null) {
				return Boolean.valueOf(changed);
			}
			boolean isConnected = NetworkState.isConnected();
			// With the playback service bound, the playing item is known: it is the service's
			// current item when it plays this playlist, and AudioItem.empty() otherwise, which
			// each row is compared against.
			if (this.activity.audioService != null) {
				boolean isPlayingPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
				AudioItem currentItem;
				if (isPlayingPlaylist) {
					currentItem = this.activity.audioService.getCurrentItem();
				} else {
					currentItem = AudioItem.empty();
				}
				int size = this.activity.playlist.size();
				for (int i = 0; i < size; i++) {
					if (this.isCancelled()) {
						break;
					}
					AudioItem audioItem = this.activity.playlist.itemAt(i);
					if (audioItem != null) {
						String id = audioItem.url;
						boolean isCurrent = audioItem.isSameAs(currentItem);
						if (this.activity.audioCacheService.hasEntry(id)) {
							CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(id);
							// Pinned entries whose file is gone are unpinned. Unpinned entries in
							// DOWNLOADED state are marked cached when their file exists and reset
							// to NONE when it does not.
							if (cacheItem.keep) {
								// Unpin items whose file is gone
								boolean reallyExists = false;
								if (this.activity.audioCacheService != null) {
									if (cacheItem.filePath != null &&
										cacheItem.filePath.length() > 0) {
										String fullPath =
												this.activity.audioCacheService.getCachedPath(id);
										File file = new File(fullPath);
										reallyExists = file.exists();
									}
								}
								if (!reallyExists) {
									this.activity.audioCacheService.setCached(id, false);
									changed = true;
								}
							} else {
								CacheItem.CacheState cacheState = cacheItem.state;
								if (cacheState == CacheItem.CacheState.DOWNLOADED) {
									// Keep downloaded items whose file exists, reset the others
									boolean reallyExists = false;
									if (this.activity.audioCacheService != null) {
										if (cacheItem.filePath != null &&
											cacheItem.filePath.length() > 0) {
											String fullPath = this.activity.audioCacheService.getCachedPath(
													id);
											File file = new File(fullPath);
											reallyExists = file.exists();
										}
									}
									if (reallyExists) {
										this.activity.audioCacheService.setCached(id, true);
									} else {
										this.activity.audioCacheService.setState(id,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// When online, queued entries of downloadable, non-live items are
							// queued again; entries marked PLAYING or STREAMING that are not the
							// current track of this playlist become STOPPED.
							if (isConnected &&
								cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() &&
									!audioItem.source.isLive()) {
									this.activity.audioCacheService.queueDownload(audioItem.url);
								}
							} else
							if (cacheState == CacheItem.CacheState.PLAYING ||
								cacheState == CacheItem.CacheState.STREAMING) {
								if (!isPlayingPlaylist || !isCurrent) {
									this.activity.audioCacheService.setState(id,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current row takes its state from the service: STREAMING or PLAYING
						// while playing, PAUSED when paused; in any other state the row is skipped
						// and not marked changed.
						if (isPlayingPlaylist && isCurrent) {
							CacheItem.CacheState state;
							if (this.activity.audioService.isPlaying()) {
								if (this.activity.audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
							} else
							if (this.activity.audioService.isPaused()) {
								state = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							this.activity.audioCacheService.setState(id, state);
							changed = true;
						}
					}
				}
			} else {
				// Without the playback service only the file checks run; play states are left as
				// they are.
				int size = this.activity.playlist.size();
				for (int i = 0; i < size; i++) {
					if (this.isCancelled()) {
						break;
					}
					AudioItem audioItem = this.activity.playlist.itemAt(i);
					if (audioItem != null) {
						String id = audioItem.url;
						if (this.activity.audioCacheService.hasEntry(id)) {
							CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(id);
							if (cacheItem.keep) {
								// Unpin items whose file is gone
								boolean reallyExists = false;
								if (this.activity.audioCacheService != null) {
									if (cacheItem.filePath != null &&
										cacheItem.filePath.length() > 0) {
										String fullPath =
												this.activity.audioCacheService.getCachedPath(id);
										File file = new File(fullPath);
										reallyExists = file.exists();
									}
								}
								if (!reallyExists) {
									this.activity.audioCacheService.setCached(id, false);
									changed = true;
								}
							} else {
								CacheItem.CacheState cacheState = cacheItem.state;
								if (cacheState == CacheItem.CacheState.DOWNLOADED) {
									// Keep downloaded items whose file exists, reset the others
									boolean reallyExists = false;
									if (this.activity.audioCacheService != null) {
										if (cacheItem.filePath != null &&
											cacheItem.filePath.length() > 0) {
											String fullPath = this.activity.audioCacheService.getCachedPath(
													id);
											File file = new File(fullPath);
											reallyExists = file.exists();
										}
									}
									if (reallyExists) {
										this.activity.audioCacheService.setCached(id, true);
									} else {
										this.activity.audioCacheService.setState(id, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// Rows are redrawn only when the task was not cancelled and some cache state changed.
			if (!this.isCancelled() &&
				changed.booleanValue() &&
				this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {}
	}

	/**
	 * Receives fetched track info, possibly off the main thread, and clears the pending fetch at
	 * once. The posted runnable removes the progress dialog, fills the info fields and shows
	 * dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats info) {
		this.pendingTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Audio473134.this.removeDialog(3);
					String shoutcastInfo = "";
					// Listener stats are used only when they are not the ListenerStats.empty()
					// object itself (compared by identity); then the stream description is
					// appended to the title and the stats become five lines: online status,
					// current and total listeners, peak, maximum and bitrate.
					if (info != null &&
						info != ListenerStats.empty()) {
						String newline = System.getProperty("line.separator");
						Audio473134.this.trackInfoTitle = item.title;
						String description = info.getDescription();
						if (description.length() > 0) {
							Audio473134.this.trackInfoTitle += newline + newline + info.getDescription();
						}
						shoutcastInfo += Audio473134.this.getString(info.online != 0 ?
																		R.string.metadata_status_online :
																		R.string.metadata_status_offline);
						shoutcastInfo += newline;
						shoutcastInfo += Audio473134.this.getString(R.string.metadata_current_listeners,
								Integer.valueOf(info.currentListeners),
								Integer.valueOf(info.totalListeners));
						shoutcastInfo += newline;
						shoutcastInfo += Audio473134.this.getString(R.string.metadata_peak_listeners,
								Integer.valueOf(info.peakListeners));
						shoutcastInfo += newline;
						shoutcastInfo += Audio473134.this.getString(R.string.metadata_max_listeners,
								Integer.valueOf(info.maxListeners));
						shoutcastInfo += newline;
						shoutcastInfo += Audio473134.this.getString(R.string.metadata_bitrate,
								Integer.valueOf(info.bitrate));
					} else {
						Audio473134.this.trackInfoTitle = item.title;
					}
					Audio473134.this.trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are cleared, so those sections stay hidden in the
					// dialog.
					Audio473134.this.trackInfoArtist = "";
					Audio473134.this.trackInfoAlbum = "";
					Audio473134.this.trackInfoYear = "";
					Audio473134.this.trackInfoDescription = item.description;
					Audio473134.this.trackInfoScrollY = 0;
					Audio473134.this.showingTrackInfo = true;
					Audio473134.this.showDialog(2);
					Audio473134.this.isNewHtml(item.url);
				}
			});
		}
	}

	// Hands a loaded playlist to the service, keeping the service's current track
	private void updateServicePlaylist(Playlist playlist) {
		if (this.audioService != null && playlist != null) {
			Playlist currentPlaylist = this.audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.sync();
				// When they differ: a service playlist that does not match leaves the service
				// untouched, and a matching one has its current track located in the new list, by
				// item first and then by url, to become the new current index.
				if (!currentPlaylist.isEqualTo(this.playlist)) {
					if (!currentPlaylist.matches(playlist)) {
						// Service has a different playlist: leave it alone
						return;
					}
					int index = currentPlaylist.currentIndex();
					if (index == -1 ||
						!AudioItem.areSame(currentPlaylist.itemAt(index),
							this.audioService.getCurrentItem())) {
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOf(item.url);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state, which savePlaybackState
				// later writes out.
				playlist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(playlist);
			this.audioService.startIndex = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.zalravio.kadogo.musica.letra.mp3new.hhgj.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zalravio.kadogo.musica.letra.mp3new.hhgj.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
	 * playlist, put the stored repeat and shuffle modes back on it, sync it into the service and
	 * redraw; only LOADED saves it again and restarts the blink. NOT_LOADED triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playing is computed against the old playlist, before it is replaced: it is true
				// when the service exists and either has no playlist or has one matching this
				// activity's. Example: a bound service holding a different playlist gives false,
				// so the new list is not forced onto it.
				boolean playing = !(Audio473134.this.audioService == null ||
						Audio473134.this.audioService.getPlaylist() != null &&
						!Audio473134.this.audioService.getPlaylist().matches(Audio473134.this.playlist));
				Playlist.RepeatMode repeat = Audio473134.this.getRepeatMode();
				Playlist.PlaylistOrder order = Audio473134.this.getShuffleMode();
				Playlist playlist = Audio473134_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio473134.this.playlist = playlist;
					Audio473134.this.playlist.repeatMode = repeat;
					Audio473134.this.playlist.order = order;
					Audio473134.this.updateServicePlaylist(Audio473134.this.playlist);
					Audio473134.this.refreshAdapter();
					Audio473134.this.updateShuffleIcon(Audio473134.this.getShuffleMode());
					Audio473134.this.updateRepeatIcon(Audio473134.this.getRepeatMode());
					Audio473134.this.savePlaylist();
					if (playing) {
						Audio473134.this.audioService.setPlaylist(Audio473134.this.playlist);
						Audio473134.this.audioService.startIndex = 0;
					}
					Audio473134.this.updateControls();
					if (Audio473134.this.audioService != null &&
						Audio473134.this.isPlayingPlaylist() &&
						Audio473134.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (Audio473134.this.blinkTicker != null) {
							Audio473134.this.blinkTicker.start();
						}
					}
				}
				return;
			}
			if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist is not available, expand it
				Audio473134.this.expandPlaylist();
				return;
			}
			if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = !(Audio473134.this.audioService == null ||
						Audio473134.this.audioService.getPlaylist() != null &&
						!Audio473134.this.audioService.getPlaylist().matches(Audio473134.this.playlist));
				Playlist.RepeatMode repeat = Audio473134.this.getRepeatMode();
				Playlist.PlaylistOrder order = Audio473134.this.getShuffleMode();
				Playlist playlist = Audio473134_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio473134.this.playlist = playlist;
					Audio473134.this.playlist.repeatMode = repeat;
					Audio473134.this.playlist.order = order;
					Audio473134.this.updateServicePlaylist(Audio473134.this.playlist);
					Audio473134.this.refreshAdapter();
					Audio473134.this.updateShuffleIcon(Audio473134.this.getShuffleMode());
					Audio473134.this.updateRepeatIcon(Audio473134.this.getRepeatMode());
					if (playing) {
						Audio473134.this.audioService.setPlaylist(Audio473134.this.playlist);
						Audio473134.this.audioService.startIndex = 0;
					}
				}
				// The spinner stops after every EXPANDED broadcast, even when the manager has no
				// playlist.
				Audio473134.this.stopRefreshAnimation();
				return;
			}
			if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else
			if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is parsed with PlaylistStatus.valueOf, so it must be one of
				// that enum's names; only ERROR_EXPANDING stops the spinner, and the other
				// statuses are ignored.
				String statusString = intent.getStringExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						default:
							return;

						case ERROR_EXPANDING:
							Audio473134.this.stopRefreshAnimation();
							return;

						case ERROR_LOADING:
							return;

						case ERROR_SAVING:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors the playback service's broadcasts in the controls. Every broadcast is ignored unless
	 * the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio473134.this.isPlayingPlaylist()) {
				return;
			}
			if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.STATE");
				intent.getIntExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.PLAYER_TYPE", 0);
				// The state extra is parsed with PlaybackState.valueOf and must hold one of its
				// names. Paused shows play and starts the blink, Playing refreshes all controls
				// and shows pause, and Stopped and Preparing reset the bar and time; Preparing
				// also shows the service's title.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					default:
						break;

					case Paused:
						{
							Audio473134.this.updatePlayPauseButtons(false);
							if (Audio473134.this.blinkTicker != null) {
								Audio473134.this.blinkTicker.start();
							}
							break;
						}
					case Playing:
						{
							Audio473134.this.updateControls();
							Audio473134.this.updatePlayPauseButtons(true);
							Audio473134.this.resetBlink();
							break;
						}
					case Stopped:
						{
							if (Audio473134.this.seekBar == null) {
								Audio473134.this.seekBar = Audio473134.this.findViewById(R.id.seekbar);
							}
							if (Audio473134.this.seekBar != null) {
								Audio473134.this.seekBar.setProgress(0);
							}
							Audio473134.this.setCurrentTime("0:00");
							Audio473134.this.updatePlayPauseButtons(false);
							Audio473134.this.resetBlink();
							// On stop a real track title is blanked, while the no_track
							// placeholder is kept.
							if (Audio473134.this.statusText != null &&
								!Audio473134.this.statusText.equals(Audio473134.this.getString(R.string.no_track))) {
								Audio473134.this.setTrackTitle("");
							}
							break;
						}
					case  Preparing: {
							if (Audio473134.this.audioService != null) {
								Audio473134.this.setTrackTitle(Audio473134.this.audioService.getTrackTitle());
							}
							Audio473134.this.updatePlayPauseButtons(true);
							Audio473134.this.resetBlink();
							if (Audio473134.this.seekBar != null) {
								Audio473134.this.seekBar.setProgress(0);
							}
							Audio473134.this.setCurrentTime("0:00");
							break;
						}
				}
				// Rows are redrawn after every state change so their playing markers follow the
				// service.
				RecyclerView.Adapter adapter = Audio473134.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio473134.this.seekBar != null) {
					// The position is in the same unit as the seek bar's maximum, which
					// updateControls set from the service's duration; a missing extra reads as 0.
					int position = intent.getIntExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.SEEK_POSITION", 0);
					Audio473134.this.seekBar.setProgress(position);
					String currentTime = TimeFormat.format(position);
					Audio473134.this.setCurrentTime(currentTime);
				}
				return;
			}
			if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder; a new title arriving while
				// stopped with a real title shown is replaced by an empty string.
				if (trackTitle != null && trackTitle.length() != 0) {
					if (Audio473134.this.audioService != null &&
							Audio473134.this.audioService.getPlaybackState() ==
							AudioService.PlaybackState.Stopped &&
							Audio473134.this.statusText != null &&
							!Audio473134.this.statusText.equals(Audio473134.this.getString(R.string.no_track))) {
						trackTitle = "";
					}
				} else {
					trackTitle = Audio473134.this.getString(R.string.no_track);
				}
				Audio473134.this.setTrackTitle(trackTitle);
				return;
			}
			if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.broadcast.TRACK_CHANGED".equals(action)) {
			} else
			if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.broadcast.ERROR".equals(action)) {
				// An error message from the service replaces the track title; a missing message
				// changes nothing.
				String message = intent.getStringExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.ERROR_MESSAGE");
				if (message != null) {
					Audio473134.this.setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist; maxAge is in milliseconds, and
	 * the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent playlistIntent =
				new Intent("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager.action.LOAD",
						null, this, Audio473134_PlaylistManager.class);
		playlistIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.FILENAME",
								"Audio473134_playlist.json");
		playlistIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(playlistIntent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager.action.SAVE",
									null, this, Audio473134_PlaylistManager.class);
		intent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.FILENAME",
						"Audio473134_playlist.json");
		// The playlist is handed over through the manager's static setter before the service
		// starts, because the intent carries only the file name.
		Audio473134_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void savePlaybackState() {
		if (this.layoutManager != null) {
			// The first fully visible row is saved, with 0 when none is fully visible; commit
			// writes synchronously so the values are on disk before the activity stops.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// Playback state and current track are saved only when a playlist exists.
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the list adapter on first use and afterwards only swaps its playlist, then scrolls
	 * to the saved listIndex, 0 when none was saved.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this,
					this.playlist,
					R.layout.audio_list_row_audio473134);
			this.recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		// Autoplay waits for both a playlist and the service. A requested track, or track 0 for a
		// pending autoplay, plays when the service is preparing, or paused on a different
		// playlist. The requested index is cleared even when nothing played.
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean resetPlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isPreparing() ||
						this.audioService.isPaused() && !resetPlaylist) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else
			if (this.autoPlayPending) {
				boolean resetPlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isPreparing() ||
						this.audioService.isPaused() && !resetPlaylist) {
					this.playTrack(0);
				}
			} else {
				// Nothing was requested, so the pending flag is left unchanged.
				return;
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * Stops the blink and makes the time label visible, but only once the label has been looked
	 * up.
	 */
	private void resetBlink() {
		if (this.blinkTicker != null &&
			this.currentTimeView != null) {
			this.blinkTicker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing and the service holds this playlist; otherwise play shows,
		// so exactly one of the two buttons is visible.
		boolean showPause = playing && this.isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			this.pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateControls() {
		// The seek bar is looked up on every call because onStop nulls it.
		this.seekBar = this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// When the service plays this playlist, the bar is enabled, its maximum set to the
			// duration, the title set unless a real one is already shown, the position and total
			// time filled in and the progress loop started while playing; otherwise every control
			// is reset to its idle state.
			if (this.audioService != null && this.isPlayingPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.trackTitleView == null || this.statusText == null
							|| this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getTrackTitle());
					}
					int currentTimeInt = this.audioService.getPosition();
					if (currentTimeInt != -1) {
						this.seekBar.setProgress(currentTimeInt);
						String currentTime = TimeFormat.format(currentTimeInt);
						this.setCurrentTime(currentTime);
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
					int totalTimeInt = this.audioService.getDuration();
					String totalTime = (totalTimeInt != -1) ? TimeFormat.format(totalTimeInt) : "0:00";
					this.setTotalTime(totalTime);
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// A new listener is attached on each call. User drags seek the service only while
				// it plays this playlist, and the time label follows the thumb in either case.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// SeekBar.onSeekBarChange happens on main thread
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser &&
							Audio473134.this.audioService != null) {
							if (Audio473134.this.isPlayingPlaylist()) {
								Audio473134.this.audioService.seekTo(progress);
							}
							String currentTime = TimeFormat.format(progress);
							Audio473134.this.setCurrentTime(currentTime);
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.resetBlink();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a
		// device without a phone radio, returns false.
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		// Writing system settings needs a runtime grant only from API 23 (Build.VERSION_CODES.M);
		// older versions always return true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Second step of the ringtone flow. The choice is stored first so the permission result can
	 * finish it; when the permission is already granted the sound is set at once and the pending
	 * values are cleared.
	 */
	private void requestStoragePermission(final int type, final int index) {
		this.pendingRingtoneType = type;
		this.pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain first, then request the permission if the user agrees
				int messageToShow = R.string.file_save_permission_request;
				// The rationale dialog's positive button requests the permission with the stored
				// type as request code; negative, any other button and cancel clear the pending
				// choice.
				DialogInterface.OnClickListener clickListener =
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio473134.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Audio473134.this.pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio473134.this.pendingRingtoneType = -1;
								Audio473134.this.pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio473134.this.pendingRingtoneType = -1;
						Audio473134.this.pendingItemIndex = -1;
					}
				};
				this.showConfirmDialog(this.getString(messageToShow), clickListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				case 1:
					this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingRingtoneType = -1;
			this.pendingItemIndex = -1;
		}
	}

	/**
	 * First step of the ringtone flow: explains the need and, on OK, opens the system screen that
	 * grants this package permission to modify system settings, with request code 50 handled in
	 * onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		this.pendingRingtoneType = type;
		this.pendingItemIndex = index;
		// Permission has not been granted yet: show dialog to explain it
		DialogInterface.OnClickListener clickListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent =
										new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.zalravio.kadogo.musica.letra.mp3new.hhgj"));
								Audio473134.this.startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio473134.this.pendingRingtoneType = -1;
								Audio473134.this.pendingItemIndex = -1;
								break;
						}
					}
				};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio473134.this.pendingRingtoneType = -1;
						Audio473134.this.pendingItemIndex = -1;
					}
				};
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				clickListener, cancelListener);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener handles back presses and outside taps.
	 */
	private void showConfirmDialog(String message,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the settings screen, the flow continues to the storage permission only if the
		// grant was given and a choice is still pending; otherwise the choice is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRingtoneType != -1 &&
					this.pendingItemIndex != -1) {
					this.requestStoragePermission(this.pendingRingtoneType, this.pendingItemIndex);
				}
			} else {
				this.pendingRingtoneType = -1;
				this.pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults) {
		// Codes 1 to 3 match the ringtone, notification and alarm choices. An empty result array
		// means the request was cancelled and nothing is set.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingItemIndex,
										RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingItemIndex,
										RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingItemIndex,
										RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The pending choice is cleared after every result, including codes passed to the
		// superclass.
		this.pendingRingtoneType = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * Moves the playlist cursor to the index, then starts the service's play action for that index
	 * when the adapter has an item there and the service is bound; without a service only the
	 * cursor moves.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				this.audioService.setAutoPlay(false);
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
						this.audioService.getClass());
				intent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.TRACK_INDEX", index);
				this.startService(intent);

				// Dropping the title view makes the next setTrackTitle look it up again.
				this.trackTitleView = null;
				// If the connection was lost, the same play intent is used to bind again;
				// otherwise the controls are refreshed right away.
				if (!this.serviceBound) {
					this.serviceStarting = true;
					this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					this.updateControls();
				}
			}
		}
	}

	private String getRepeatKey() {
		return "REPEAT_MODE";
	}

	private String getPlaylistKey() {
		return "PLAYLIST_MODE";
	}

	/**
	 * Shuffle and repeat modes live in this named file, separate from the activity-private
	 * preferences that hold the scroll position and playback state.
	 */
	private SharedPreferences getAudioPreferences() {
		SharedPreferences prefs = this.getSharedPreferences("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioActivity",
																	Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other value use
	 * the plain shuffle icon tinted inactive.
	 */
	private void updateShuffleIcon(Playlist.PlaylistOrder order) {
		ImageButton iv = this.findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			int color;
			switch (order) {
				case SEQUENTIAL:
					iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.inactiveColor;
					break;

				case SHUFFLE:
					color = this.activeColor;
					break;

				default:
					iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain repeat icon tinted inactive, ONE_TRACK the single-repeat icon tinted
	 * active and ALL_TRACKS the plain icon tinted active.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView iv = this.findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int color;
			switch (mode) {
				case OFF:
					iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.inactiveColor;
					break;

				case ONE_TRACK:
					iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.activeColor;
					break;

				case ALL_TRACKS:
					iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = this.activeColor;
					break;

				default:
					iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the order on the local and the service playlist, shuffling each when shuffle is chosen;
	 * the service list is not shuffled again when it is sameAs the local one. The order is stored
	 * by enum name, and a non-empty message is shown as a toast.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
		if (this.playlist != null) {
			this.playlist.order =  order;
			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.order =  order;
			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				if (this.playlist == null ||
					!servicePlaylist.sameAs(this.playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		this.updateShuffleIcon(order);
		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String key = this.getPlaylistKey();
				editor.putString(key, order.name());
				editor.commit();
			}
		}
		if (message != null &&
			message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * The service is updated first, then the local playlist, the icon and the stored name, which
	 * getRepeatMode reads back; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode =  mode;
		}
		this.updateRepeatIcon(mode);
		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String key = this.getRepeatKey();
				editor.putString(key, mode.name());
				editor.commit();
			}
		}
		if (message != null &&
			message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Reads the stored name, with OFF as the default, and parses it with valueOf, which throws for
	 * any name that is not a RepeatMode constant. The fallback to the playlist, then the service,
	 * then OFF is used only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null) {
			String key = this.getRepeatKey();
			String modeName = prefs.getString(key, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for the playlist order, with SEQUENTIAL as the default.
	 */
	private Playlist.PlaylistOrder getShuffleMode() {
		Playlist.PlaylistOrder order = null;
		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null) {
			String key = this.getPlaylistKey();
			String modeName = prefs.getString(key, Playlist.PlaylistOrder.SEQUENTIAL.name());
			order = Playlist.PlaylistOrder.valueOf(modeName);
		}
		if (order == null) {
			if (this.playlist != null) {
				order = this.playlist.order;
			} else if (this.audioService != null) {
				order = this.audioService.getShuffleMode();
			} else {
				order = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Seeds the manager with an empty playlist carrying the key, modes and id, then sends the
	 * resource array ids and file name. The manager is asked to save after expanding, so the
	 * EXPANDED handler does not save again; the spinner runs until the EXPANDED or ERROR_EXPANDING
	 * broadcast.
	 */
	private void expandPlaylist() {
		Intent expandIntent =
				new Intent("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager.action.EXPAND",
							null, this.getApplicationContext(), Audio473134_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio473134/playlist_903173_702461_473134";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.order = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.id = this.getClass().getName();
		Audio473134_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.FILES_RES_ID",
								R.array.Audio473134_track_files);
		expandIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.TITLES_RES_ID",
								R.array.Audio473134_track_titles);
		expandIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								R.array.Audio473134_track_descriptions);
		expandIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								R.array.Audio473134_track_types);
		expandIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.FILENAME",
								"Audio473134_playlist.json");
		expandIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		this.startRefreshAnimation();
	}

	/**
	 * The toast is created once with empty text and reused; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.trackToast == null) {
				this.trackToast = Toast.makeText(Audio473134.this, "", Toast.LENGTH_SHORT);
			}
			if (this.trackToast != null) {
				this.trackToast.setText(message);
				this.trackToast.show();
			}
		}
	}

	private void setTrackTitle(String title) {
		// The text is recorded even when the view cannot be found, so it is still saved and
		// restored with the Bundle.
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}

	/**
	 * A null url is never new; otherwise any value different from lastBadHtml is, so with
	 * lastBadHtml null every non-null url counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * True only when the service and a playlist both exist and the service holds a playlist that
	 * matches this one; most control and broadcast logic is gated on this.
	 */
	private boolean isPlayingPlaylist() {
		return this.audioService != null &&
				this.playlist != null &&
				this.playlist.matches(this.audioService.getPlaylist());
	}
}
