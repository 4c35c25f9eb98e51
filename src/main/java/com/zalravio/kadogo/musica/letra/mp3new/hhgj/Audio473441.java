/*
 * Shows one audio playlist as a scrolling list and controls its playback through a bound audio
 * service, while a second bound service keeps track of downloaded copies of the tracks. The list
 * is either built directly from array resources or, when those resources can be expanded,
 * requested from a playlist manager service; the manager answers with local broadcasts that
 * PlaylistManagerReceiver handles. Playback news comes back the same way: AudioServiceReceiver
 * updates the seek bar, the times, the title and the play or pause buttons, but only while the
 * service's list matches this screen's. Shuffle and repeat choices are stored in a private
 * preferences file and applied both to this screen's list and to the service. The service bindings
 * and the three receivers are set up in onStart and released in onStop.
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
 * Serves as the click listener for every player control and as the adapter's row click and context
 * menu listener, so the handlers below tell their sources apart by view id or menu group.
 */
public class Audio473441 extends AndromoActivity
      implements
         View.OnClickListener,
         AudioListAdapter.ItemClickListener,
         AudioListAdapter.ContextMenuListener
{
   /**
    * Checks the parent activities to see if they are reachable and have the right metadata.
    */
   private static AndromoActivity.ParentChecker parentChecker;
   /**
    * Created once for the class, so every instance of this screen shares the same checker.
    */
   static
   {
      parentChecker = new AndromoActivity.ParentChecker();
   }
   
   /**
    * True while the track info dialog is showing.
    */
   boolean showingTrackInfo;
   
   /** The view shown in the track info dialog. */
   private View trackInfoView;
   
   /** This is the requested track info to be shown once we get the data. */
   AudioItem pendingItem;
   /** The task that is getting the track info. */
   TrackInfoTask pendingTask;
   /**
    * Compared against a stream URL before its info is fetched again.
    */
   volatile String lastBadHtml;

   /**
    * Request code and track index waiting on a permission.
    */
   private int pendingRequestCode = -1;
   /**
    * Both values stay -1 while nothing is waiting. setRingtoneWithStoragePermission and
    * requestWriteSettingsPermission set them together, and they are reset together once the
    * permission outcome is known. onActivityResult resumes only when neither is -1.
    */
   private int pendingTrackIndex = -1;

   /**
    * Checked after the service connects and after the list is refreshed; when true and no explicit
    * autoplay row is waiting, row 0 is started. The flag is cleared once it has been acted on.
    */
   private boolean autoPlayPending;
   
   /**
    * True if the playlist can be expanded by the playlist manager.
    */
   private boolean playlistExpandable;

   /**
    * track info data.
    */
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   /**
    * For a stream this holds the multi-line listener statistics built by setStreamTrackInfo; it is
    * empty when no statistics exist, and refreshTrackInfoViews then hides that section.
    */
   String trackShoutcast;
   String trackDescription;
   /** The current scroll position of the track info. */
   int trackInfoScrollY;

   /**
    * Read again from the podcast preferences on every onStart; until then it holds STREAM.
    */
   private PlaybackSource playbackSource = PlaybackSource.STREAM;

   /** A reusable toast. */
   private Toast toast = null;
   
   /** Caches the string resource of the app name. */
   int appNameRes = -1;

   /** These are the colors used for enabled and disabled player controls. */
   private int activeColor = -536870913;
   /**
    * Both colors start with the same value and are replaced by applyThemeColors. onCreate calls it
    * with -1, so the toolbar theme decides them before any icon is tinted.
    */
   private int inactiveColor = -536870913;

   /** The background color of the player controls. */
   private int toolbarColor;

   /**
    * Background task that syncs the cache states with the playlist.
    */
   private CacheSyncTask cacheSyncTask;
   
   /**
    * The list this screen shows. It can be swapped for the service's own copy when the service
    * already plays a matching list, or for the manager's list after a load or expand broadcast;
    * each time the adapter must be handed the new object, as refreshPlaylistView and
    * onServiceConnected do.
    */
   private Playlist playlist;
   private PlaybackLoader playbackLoader;
   private boolean serviceBound = false;
   /**
    * serviceBindPending covers the gap between bindService and onServiceConnected. onStop unbinds
    * when either flag is set, so a bind that has not connected yet is still released.
    */
   private boolean serviceBindPending = false;
   private AudioService audioService;
   /**
    * Unlike the player binding, this flag takes bindService's return value, so it becomes true as
    * soon as the bind request is accepted, before the connection callback runs.
    */
   private boolean cacheBound;
   private AudioCacheService cacheService;
   /**
    * Runs once the player service is bound. It first refreshes the controls, then settles which
    * list object both sides use, and only then starts any autoplay that was waiting for the
    * service.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         // The service comes out of the local binder's reference; the checks below still allow for
         // it being null.
         Audio473441.this.audioService = (AudioService)((LocalBinder)binder).serviceReference.get();
         Audio473441.this.serviceBound = true;
         Audio473441.this.updatePlaybackUi();
         // A list that the service left paused shows a blinking current time as soon as the screen
         // reconnects.
         if ((Audio473441.this.audioService != null) && Audio473441.this.isPlayingThisPlaylist()
             && (Audio473441.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
         {
            if (Audio473441.this.blinkTimer != null)
            {
               Audio473441.this.blinkTimer.start();
            }
         }
         if ((Audio473441.this.playlist != null) && (Audio473441.this.audioService != null))
         {
            Playlist servicePlaylist = Audio473441.this.audioService.getPlaylist();
            // A missing or empty service list means the service has nothing of its own to keep, so
            // it is handed this screen's list instead.
            if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
            {
               // When the lists do not match, neither side changes: the service keeps its own list
               // and this screen keeps showing its own.
               if (Audio473441.this.playlist.matches(servicePlaylist))
               {
                  // The service already plays this playlist, so use its copy.
                  Audio473441.this.playlist = servicePlaylist;
                  // Each hand-over here resets startIndex to 0 and turns autoplay off, leaving
                  // playback to start only from an explicit play request such as the one just
                  // below.
                  Audio473441.this.audioService.startIndex = 0;
                  Audio473441.this.audioService.setAutoPlay(false);
                  AudioListAdapter adapter = (AudioListAdapter)Audio473441.this.recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else
            {
               Audio473441.this.audioService.setPlaylist(Audio473441.this.playlist);
               Audio473441.this.audioService.startIndex = 0;
               Audio473441.this.audioService.setAutoPlay(false);
            }
            // An explicit row from the launching intent wins over the general autoplay flag. Both
            // are cleared after one play, so a later reconnect does not start playback again.
            // Example: AutoPlayTrack 3 in the intent plays row 3 and sets the field back to -1.
            if (Audio473441.this.pendingAutoPlayTrack >= 0)
            {
               Audio473441.this.playTrack(Audio473441.this.pendingAutoPlayTrack);
               Audio473441.this.pendingAutoPlayTrack = -1;
               Audio473441.this.autoPlayPending = false;
            }
            else if (Audio473441.this.autoPlayPending)
            {
               Audio473441.this.playTrack(0);
               Audio473441.this.autoPlayPending = false;
            }
         }
         // The icons follow the saved preferences, not the mode fields of whichever list object
         // was kept above.
         Audio473441.this.updateShuffleIcon(Audio473441.this.getShuffleMode());
         Audio473441.this.updateRepeatIcon(Audio473441.this.getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Only the flag is cleared here; audioService itself is cleared in onDestroy.
         Audio473441.this.serviceBound = false;
      }
   };
   /**
    * Once the cache service is bound, it is given its data file names and a background pass
    * compares every row's cache entry with the files on disk.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         Audio473441.this.cacheService = (AudioCacheService)((LocalBinder)binder).serviceReference.get();
         Audio473441.this.cacheBound = true;
         Audio473441.this.cacheService.setCurrentFilename("audio_cache.dat");
         Audio473441.this.cacheService.prefetch("Audio473441_cache.dat");
         // With the cache known, the rows' cache states are brought up to date.
         Audio473441.this.cacheSyncTask = Audio473441.this.new CacheSyncTask();
         // doInBackground reads the activity through this field rather than through the outer
         // instance, so it has to be set before execute.
         Audio473441.this.cacheSyncTask.activity = Audio473441.this;
         Audio473441.this.cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         Audio473441.this.cacheBound = false;
         Audio473441.this.playbackLoader = null;
      }
   };
   /**
    * Each receiver is created and registered in onStart only when its field is null, then
    * unregistered and set to null in onStop, so at most one of each is registered at a time.
    */
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   /** The seek bar showing the playback progress. */
   private SeekBar seekBar;
   /** The current playback time. */
   private TextView currentTimeView;
   /** The total time of the current track. */
   private TextView totalTimeView;
   /** Contains text describing the currently playing or highlighted track. */
   private TextView titleView;
   /**
    * Holds whatever setTrackTitle last wrote, even when no title view was found. It is saved
    * across recreation and compared with the no_track string to decide whether a title may be
    * replaced.
    */
   private String statusText;
   /**
    * These switches are read by populateContextMenu and onContextItemSelected, which add or act on
    * an entry only while its switch is true; the ringtone entry also needs phone service.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareInContextMenu = true;
   /**
    * Read only in onCreateOptionsMenu, to keep the share action in the toolbar or remove it.
    */
   private boolean shareItemVisible = true;
   /**
    * Set in onCreate from R.id.recycler; its adapter is created on the first refreshPlaylistView
    * call and later only given new lists.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /** Blinks the current time while playback is paused. */
   private BlinkTicker blinkTimer = new BlinkTicker(new Runnable()
   {
      @Override
      public final void run()
      {
         // Starting with blinkVisible false, the first tick hides the time, the second shows it,
         // and so on, because the flag is flipped after each use. The field is declared after this
         // initializer but is read only when a tick runs.
         if (Audio473441.this.currentTimeView != null)
         {
            if (Audio473441.this.blinkVisible)
            {
               Audio473441.this.currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               Audio473441.this.currentTimeView.setVisibility(View.INVISIBLE);
            }
            Audio473441.this.blinkVisible = !Audio473441.this.blinkVisible;
         }
      }
   });
   /** Flips between the value and an invisible one at an interval. */
   private boolean blinkVisible = false;
   /**
    * Created while the activity is constructed, on the main thread, so runnables posted to it from
    * task callbacks run where views may be touched.
    */
   private final Handler handler = new Handler();

   /** Play and pause buttons. */
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Set when the activity is retained for a configuration change.
    */
   private boolean retainedForConfig;

   /** startProgressWhenReady is true if we need to start progress when the menu button becomes available. */
   private boolean startProgressWhenReady;
   /**
    * If true, the menu contains the refresh button.
    */
   private boolean refreshNeeded;
   /** refreshItem holds the refresh action menu item during refresh. */
   private MenuItem refreshItem;
   /** This is the last rotation we saw so we can tell if it changed. */
   private int lastRotation = -1;
   /** This is set to the track we will play as soon as we have a playlist. */
   private int pendingAutoPlayTrack = -1;

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return this.getString(R.string.Audio473441_activity_title);
   }
   
   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // The parent activity class names come from a string array resource.
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      return Audio473441.parentChecker.isParentReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Request code 50 is the one requestWriteSettingsPermission uses to open the system
      // write-settings screen. The result code is ignored; only whether settings can be written
      // now matters, so backing out after granting still continues.
      if (requestCode == 50)
      {
         if (this.canWriteSettings())
         {
            // The pending pair is not cleared on this path; setRingtoneWithStoragePermission
            // overwrites it and clears it after acting, or leaves it for the storage permission
            // callback.
            if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1))
            {
               this.setRingtoneWithStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
         }
         else
         {
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
         }
      }
      // The base class still receives every result, including code 50.
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view)
   {
      int id;
      if (view != null)
      {
         id = view.getId();
         if (id == R.id.play)
         {
            // Play hands this screen's list to the service before sending the request, so the play
            // button moves the service onto this list even if it was playing another one.
            if (this.audioService != null)
            {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               // The intent is addressed to the service's own class with the action it reports.
               // The track index is the list's current index, which prev and next move while
               // nothing is playing, or 0 with no list. PLAYER_TYPE 0 matches the value onStart
               // binds with.
               Intent intent_play = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               int trackIndex = this.playlist != null ? this.playlist.currentIndex() : 0;
               intent_play.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.TRACK_INDEX", trackIndex);
               intent_play.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.PLAYER_TYPE", 0);
               this.startService(intent_play);
               Audio473441.getAnalyticsEventName();
               this.getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            // Pause and stop go only to the service; the list cursor stays where it is.
            if (this.audioService != null)
            {
               this.startService(
                     new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         }
         else if (id == R.id.stop)
         {
            if (this.audioService != null)
            {
               this.startService(
                     new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         }
         else if (id == R.id.prev)
         {
            // If the service is playing this playlist, let it move to the previous track.
            if (this.isPlayingThisPlaylist())
            {
               Intent intent_prev = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
               this.startService(intent_prev);
            }
            else
            {
               // It's not playing this playlist, so explicitly move the current track index.
               if (this.playlist != null)
               {
                  // Without service playback on this list, prev and next only move the list cursor
                  // and redraw every row; nothing is played.
                  this.playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
               }
            }
         }
         else if (id == R.id.next)
         {
            // If the service is playing this playlist, let it move to the next track.
            if (this.isPlayingThisPlaylist())
            {
               Intent intent_next = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
               this.startService(intent_next);
            }
            else
            {
               // It's not playing this playlist, so explicitly move the current track index.
               if (this.playlist != null)
               {
                  this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
               }
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Any order other than SEQUENTIAL counts as on, so one click from SHUFFLE turns
            // shuffle off and one click from SEQUENTIAL turns it on.
            if (this.getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
            {
               this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
                                   this.getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
                                   this.getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step;
            // for example, two clicks from OFF reach ALL_TRACKS.
            Playlist.RepeatMode mode = this.getRepeatMode();
            switch (mode)
            {
               case OFF:
                  this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                     this.getString(R.string.repeating_current_song));
               break;

               case ONE_TRACK:
                  this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                     this.getString(R.string.repeating_all_songs));
               break;

               case ALL_TRACKS:
                  this.setRepeatMode(Playlist.RepeatMode.OFF,
                                     this.getString(R.string.repeat_is_off));
               break;

               default:
               break;
            }
         }
      }
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      // Dialog 2 shows the track info and dialog 3 is the progress dialog shown while that info is
      // fetched. The fetch itself is started by onPrepareDialog for dialog 3.
      switch (id)
      {
         case 2:
         {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept so refreshTrackInfoViews and onSaveInstanceState can reach
            // its fields and its scroll position. Each time the dialog is recreated, the field
            // points at the new view.
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            // Closing by OK and cancelling both clear showingTrackInfo, so a later recreation does
            // not bring the dialog back.
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok,
                  new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface dialog, int which)
                     {
                        Audio473441.this.showingTrackInfo = false;
                     }
                  }).setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     public void onCancel(DialogInterface dialog)
                     {
                        Audio473441.this.showingTrackInfo = false;
                     }
                  }).create();
         }
         break;
         
         case 3:
         {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(this.getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling the progress dialog abandons the running fetch and removes the dialog, so
            // the next request builds a fresh one. With no task running, the cancel leaves the
            // pending item in place.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               public void onCancel(DialogInterface dialog)
               {
                  if (Audio473441.this.pendingTask != null)
                  {
                     Audio473441.this.pendingTask.cancel(true);
                     Audio473441.this.pendingTask = null;
                     Audio473441.this.pendingItem = null;
                     Audio473441.this.removeDialog(3);
                  }
               }
            });
            dialog = pd;
         }
         break;
         
         default:
            dialog = super.onCreateDialog(id);
         break;
      }
      return dialog;
   }
   
   @Override
   public void onCreate(Bundle savedState)
   {
      super.onCreate(savedState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      
      // Set when saved state shows that a track info fetch was under way. The playlist load below
      // is then requested with a maximum age of 0 instead of one day.
      boolean fastLoadScheduled = false;

      this.setToolbarTitle(R.string.Audio473441_activity_title);

      // The player controls live in a view stub that is inflated once here. NO_ID leaves the
      // inflated root with the id from its own layout, and the stub is hidden if inflation yields
      // no view.
      ViewStub stub = this.findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null)
         {
            stub.setVisibility(View.GONE);
         }
      }
      // The buttons are looked up only if they are not cached yet; updatePlayPauseButtons repeats
      // the same lazy lookup.
      if (this.playButton == null)
      {
         this.playButton = this.findViewById(R.id.play);
      }
      if (this.playButton != null)
      {
         this.playButton.setOnClickListener(this);
      }
      if (this.pauseButton == null)
      {
         this.pauseButton = this.findViewById(R.id.pause);
      }
      if (this.pauseButton != null)
      {
         this.pauseButton.setOnClickListener(this);
      }
      // Every control shares this activity as its click listener, and onClick tells them apart by
      // view id. A control missing from the layout is simply left unwired.
      ImageButton prevButton = this.findViewById(R.id.prev);
      if (prevButton != null)
      {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = this.findViewById(R.id.next);
      if (nextButton != null)
      {
         nextButton.setOnClickListener(this);
      }
      ImageButton shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null)
      {
         shuffleIndicator.setOnClickListener(this);
      }
      ImageButton repeatIndicator = this.findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null)
      {
         repeatIndicator.setOnClickListener(this);
      }
      View stopButton = this.findViewById(R.id.stop);
      if (stopButton != null)
      {
         stopButton.setOnClickListener(this);
      }
      // Unlike the optional controls, the list view is expected in the layout and is used
      // directly.
      this.recyclerView = findViewById(R.id.recycler);
      // use this setting to improve performance if you know that changes in content do not change the layout size of
      // the RecyclerView
      this.recyclerView.setHasFixedSize(true);
      // use a linear layout manager
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      
      if (this.appNameRes == -1)
      {
         // The app name resource is resolved once and cached for the share text.
         this.appNameRes = AppNames.getNameRes(this);
      }

      // Restore the track info state after a configuration change.
      if (savedState != null)
      {
         // These keys must match the ones onSaveInstanceState writes, character for character, or
         // the values come back as null, false or 0.
         this.showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = savedState.getString("LastBad7Html");
         // A non-null item means the fetch was still running. When the managed progress dialog is
         // restored, onPrepareDialog starts the fetch again from this item.
         this.pendingItem = savedState.getParcelable("GettingTrackInfo");
         if (this.pendingItem != null)
         {
            fastLoadScheduled = true;
         }
         
         this.trackTitle = savedState.getString("TrackInfoTitle");
         this.trackAlbum = savedState.getString("TrackInfoAlbum");
         this.trackArtist = savedState.getString("TrackInfoArtist");
         this.trackYear = savedState.getString("TrackInfoYear");
         this.trackShoutcast = savedState.getString("TrackInfoShoutcast");
         this.trackDescription = savedState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedState.getString("StatusText");

         // The restored title is shown at once, before the service reconnects and may replace it.
         if (this.statusText != null)
         {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
         this.refreshNeeded = savedState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
      }
      
      // An AutoPlayTrack extra names a row to start once both the service and the list are ready;
      // the default of -1 means none.
      Intent startup = this.getIntent();
      if (startup != null)
      {
         this.pendingAutoPlayTrack = startup.getIntExtra("AutoPlayTrack", -1);
         startup.getBooleanExtra("fromNotification", false);
      }
      this.autoPlayPending = false;
      
      // If the manager is still loading from an earlier start, this screen waits for its broadcast
      // instead of starting another load. Otherwise it either asks the manager or builds the list
      // itself.
      if (!Audio473441_PlaylistManager.isLoading(this))
      {
         // Sees if we can expand the playlist or not.
         this.playlistExpandable = Playlist.isExpandable(this,
                     R.array.Audio473441_track_types,
                     R.array.Audio473441_track_files);
         // An expandable list is always loaded through the manager, so the refresh action is kept
         // in the menu.
         if (this.playlistExpandable)
         {
            this.refreshNeeded = true;
            if (this.showingTrackInfo || fastLoadScheduled)
            {
               this.loadPlaylist(0L);
            }
            else
            {
               // A maximum age of one day. The result arrives through PlaylistManagerReceiver,
               // which is registered in onStart.
               this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
         }
         else
         {
            // Just build a playlist from the resources.
            Playlist.PlaylistBuilder bld = new Playlist.PlaylistBuilder(this);
            // expandPlaylist sets the same key, source and id, so a list built here and one built
            // through the manager carry the same identity.
            bld.key = "Audio473441/playlist_903173_702461_473441";
            bld = bld.withResources(this,
                                    R.array.Audio473441_track_files,
                                    R.array.Audio473441_track_titles,
                                    R.array.Audio473441_track_descriptions,
                                    R.array.Audio473441_track_types);
            bld.source = Playlist.PlaylistSource.AUTOMATIC;
            // Order and repeat mode come from the saved preferences, so a rebuilt list keeps the
            // user's last choice.
            bld.order = this.getShuffleMode();
            bld.repeatMode = this.getRepeatMode();
            bld.id = this.getClass()
                  .getName();
            this.playlist = bld.build();
            // This first refresh creates the adapter. Autoplay can happen here only if the service
            // is already connected.
            this.refreshPlaylistView();
         }
      }
      else
      {
         // Only a fresh start works out expandability here; after recreation the restored
         // PlaylistIsExpandable and NeedRefreshAction values already hold it.
         if (savedState == null)
         {
            this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio473441_track_types,
                        R.array.Audio473441_track_files);
            this.refreshNeeded = this.playlistExpandable;
         }

         // See if a playlist is already being updated.
         if (Audio473441_PlaylistManager.isExpanding(this))
         {
            this.showRefreshing();
         }
      }
      
      // Sets the volume buttons to affect music during playback.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adRoot = this.findViewById(R.id.contentAdLayout);
      AdHelper.load(this, adRoot);
      Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         this.lastRotation = display.getRotation();
      }
      // -1 tells applyThemeColors to take the primary color from the toolbar theme;
      // onToolbarSwatchReady later passes a concrete color.
      this.applyThemeColors(-1);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // When sharing is on, the share item is forced into the toolbar with its icon; otherwise it
      // is removed from the menu.
      if (this.shareItemVisible)
      {
         MenuItem share = menu.findItem(R.id.share);
         if (share != null)
         {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (share != null)
            {
               share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               share.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      // If we are currently refreshing, find the refresh action item.
      if (this.refreshNeeded)
      {
         // The item is kept so showRefreshing and hideRefreshing can expand or collapse it later.
         // When the menu has no refresh action, the field is null and those calls only record
         // startProgressWhenReady.
         this.refreshItem = menu.findItem(R.id.refresh);
         // Restore the refresh animation if it was running before.
         if (this.startProgressWhenReady)
         {
            this.showRefreshing();
         }
      }
      else
      {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad()
   {
      // Ads are loaded again into the same container that onCreate used.
      super.onDelayedAdLoad();
      LinearLayout adRoot = this.findViewById(R.id.contentAdLayout);
      AdHelper.load(this, adRoot);
   }

   @Override
   protected void onDestroy()
   {
      // Clean up the track info task.
      if (this.pendingTask != null)
      {
         // The fetch is cancelled and the item cleared, so nothing here still refers to it once
         // the activity is gone.
         this.pendingTask.cancel(true);
         this.pendingTask = null;
      }
      this.pendingItem = null;
      
      // This is the only place the service reference is dropped; onStop unbinds but keeps it.
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;
      switch (item.getItemId())
      {
         case R.id.goto_current_track:
         {
            // The current track becomes the first row on screen, with offset 0. With no valid
            // current index, a toast explains instead.
            if ((this.playlist != null) && this.playlist.isValidIndex(this.playlist.currentIndex()))
            {
               this.layoutManager.scrollToPositionWithOffset(this.playlist.currentIndex(), 0);
            }
            else
            {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                     .show();
            }
            handled = true;
         }
         break;
         
         case R.id.refresh:
         {
            // The list position and playback state are saved before the refresh, so
            // refreshPlaylistView can scroll back to the same row when the expanded list arrives.
            this.savePlaybackState();
            this.expandPlaylist();
            Audio473441.getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
         }
         break;

         case R.id.repeat_mode_all:
            // These three items count as handled only when a list exists; without one they fall
            // through to the base class.
            handled = (this.playlist != null);
            if (handled)
            {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
         break;

         case R.id.repeat_mode_off:
            handled = (this.playlist != null);
            if (handled)
            {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
         break;

         case R.id.repeat_mode_single:
            handled = (this.playlist != null);
            if (handled)
            {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
         break;

         case R.id.share:
         {
            // The share text comes from the first source that yields any text: the service's
            // current title and shareable URL, then this list's current track, then the app name.
            // Example: a title Song with a shareable URL gives the listening_to text for Song,
            // then a space, then the URL.
            String shareText = "";
            if ((this.audioService != null) && this.audioService.hasTrack())
            {
               String title = this.audioService.getTrackTitle();
               // A title equal to the no_track string counts as no title.
               if ((title != null) && (title.length() > 0)
                   && !title.equals(this.getString(R.string.no_track)))
               {
                  shareText = this.getString(R.string.listening_to, title);
               }
               // Adding the current track to the end of the message if it has a shareable URL.
               AudioItem current = this.audioService.getCurrentItem();
               if ((current != null) && current.isShareable())
               {
                  if (shareText.length() > 0)
                  {
                     shareText += ' ';
                  }
                  shareText += current.url;
               }
            }
            else
            {
               // Only when the service has no track does the list cursor supply the text, through
               // buildTrackLabel, which already wraps it in listening_to.
               if ((this.playlist != null) && (this.playlist.currentIndex() != -1))
               {
                  // Nothing yet playing so show the current track.
                  shareText = this.buildTrackLabel(this.playlist.currentItem());
               }
            }
            // Using default text if there was no song info.
            if (shareText.length() == 0)
            {
               String name = AppNames.getName(this, appNameRes);
               shareText = this.getString(R.string.listening_to, name);
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            this.startActivity(sendIntent);
            handled = true;
         }
         break;

         // The shuffle items leave handled false, so after the mode is switched they are passed on
         // to the base class too.
         case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
         break;

         case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
         break;

         // The stop menu item shares its id with the stop button and sends the same request.
         case R.id.stop:
            if (this.audioService != null)
            {
               this.startService(
                     new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
         break;
         
         default:
         break;
      }
      if (!handled)
      {
         handled = super.onOptionsItemSelected(item);
      }
      return handled;
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // Saving on every pause keeps the scroll row and the current track for refreshPlaylistView
      // when the screen comes back.
      this.savePlaybackState();
      // Cleared on every pause and set again by onRetainCustomNonConfigurationInstance when a
      // configuration change follows.
      this.retainedForConfig = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      switch (id)
      {
         case 2:
         {
            // Runs each time dialog 2 is shown, so track fields changed since the last showing
            // reach the view.
            if (this.showingTrackInfo)
            {
               this.refreshTrackInfoViews();
            }
         }
         break;
         
         case 3:
         {
            // The progress dialog starts the actual fetch, which takes one of three paths: live
            // stream status, a file packed in the app's assets, or a remote file.
            final AudioItem item = this.pendingItem;
            if (item != null)
            {
               // Live stream info is fetched only when the URL differs from lastBadHtml; the same
               // URL again goes straight to the dialog with empty statistics.
               if (item.source.isLive())
               {
                  // Get the live stream info.
                  if (this.isNewBadHtml(item.url))
                  {
                     this.pendingItem = item;
                     // TrackLoadListener receives the result for this item. The task is kept so
                     // that cancelling the progress dialog, or onDestroy, can stop it.
                     MetadataTask m = new MetadataTask(new TrackLoadListener(this, item));
                     this.pendingTask = m;
                     m.execute(new String[]{item.url});
                  }
                  else
                  {
                     // The status page of this stream could not be read before, so show the basic info only.
                     this.showTrackInfo(item, ListenerStats.empty());
                  }
               }
               else
               {
                  this.pendingItem = item;
                  // Get the basic file info.
                  InfoCallback cb = new TrackInfoCallback(this, item);
                  // Local items are read from the assets. The descriptor is opened here, on the
                  // calling thread, and handed to the task.
                  if (item.isLocal())
                  {
                     AssetMetadataTask m = new AssetMetadataTask(cb);
                     this.pendingTask = m;
                     try
                     {
                        String uri = item.url;
                        // The playlist is still loading when a restored dialog is prepared.
                        String folder = (this.playlist != null) ? this.playlist.folder : null;
                        // The path is the list's folder, a slash and the URL; for example, folder
                        // music and URL a.mp3 give music/a.mp3. With no list or an empty folder,
                        // the URL is used alone.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                        m.execute(new AssetFileDescriptor[]{this.getAssets()
                              .openFd(path)});
                     }
                     catch (IOException ioe)
                     {
                        // When the asset cannot be opened, the fetch is dropped and the dialog is
                        // shown with what the item itself holds. This is posted so it runs after
                        // this prepare call returns.
                        ioe.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (handler != null)
                        {
                           handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                     }
                  }
                  else
                  {
                     // Anything neither live nor local is fetched by URL in the background.
                     StreamMetadataTask m = new StreamMetadataTask(cb);
                     this.pendingTask = m;
                     m.execute(new String[]{item.url});
                  }
               }
            }
            else
            {
               // With no pending item there is nothing to fetch, so an error runnable is posted
               // instead.
               if (handler != null)
               {
                  handler.post(new TrackInfoErrorRunnable(this));
               }
            }
         }
         break;
         
         default:
         break;
      }
   }
   
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null)
      {
         SubMenu sub = item.getSubMenu();
         if (sub != null)
         {
            // The submenus' checked items follow the saved modes each time the menu is shown, so
            // changes made with the toolbar buttons appear here too.
            Playlist.PlaylistOrder order = this.getShuffleMode();
            int id = (order == Playlist.PlaylistOrder.SEQUENTIAL)
                  ? R.id.shuffle_mode_off
                  : R.id.shuffle_mode_on;
            item = sub.findItem(id);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }
      item = menu.findItem(R.id.repeat_mode);
      if (item != null)
      {
         SubMenu sub = item.getSubMenu();
         if (sub != null)
         {
            Playlist.RepeatMode mode = this.getRepeatMode();
            int id;
            switch (mode)
            {
               case OFF:
                  id = R.id.repeat_mode_off;
               break;

               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
               break;

               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
               break;

               // Any mode not listed checks the off item.
               default:
                  id = R.id.repeat_mode_off;
               break;
            }
            item = sub.findItem(id);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // Codes 1, 2 and 3 are the sound types chosen in the context menu. A grant goes straight to
      // setTrackAsSound with the remembered row; a denial does nothing.
      switch (requestCode)
      {
         case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
         break;

         case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
         break;

         case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
         break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }
      // The pending pair is cleared for every code, including those passed to the base class, so
      // any answer ends a waiting sound request.
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Coming back to a stopped screen checks the manager again: an EXPANDED status starts a new
      // expansion, a SAVED one reloads with a one-day age, and any other status changes nothing.
      if (this.playlistExpandable)
      {
         AdHelper.reload();
         PlaylistStatus status = Audio473441_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            this.expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }
   
   @Override
   protected void onRestoreInstanceState(Bundle inState)
   {
      super.onRestoreInstanceState(inState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      this.retainedForConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      
      // Saving this so we can finish getting the track info when the activity is recreated.
      if (this.pendingItem != null)
      {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }
      outState.putString("LastBad7Html", this.lastBadHtml);
      
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll position is read from the live dialog only while it is showing; otherwise the
      // key is left out and onCreate falls back to 0.
      if (this.showingTrackInfo && (this.trackInfoView != null))
      {
         final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }
      // Track info text is saved whether or not the dialog is open, so a restored dialog 2 can be
      // filled without fetching again.
      outState.putString("TrackInfoTitle", this.trackTitle);
      outState.putString("TrackInfoAlbum", this.trackAlbum);
      outState.putString("TrackInfoArtist", this.trackArtist);
      outState.putString("TrackInfoYear", this.trackYear);
      outState.putString("TrackInfoShoutcast", this.trackShoutcast);
      outState.putString("TrackInfoDescription", this.trackDescription);
      
      // Putting this in here so we can start the refresh animation when the action bar is ready.
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      
      outState.putString("StatusText", this.statusText);
   }
   
   @Override
   protected void onStart()
   {
      super.onStart();
      
      this.playbackSource = PodcastPreferences.getPlaybackSource(this);
      
      // Bind the service if not already bound.
      if (!this.serviceBound && !this.serviceBindPending)
      {
         // The pending flag is raised before bindService, so a second onStart does not bind again
         // before onServiceConnected sets serviceBound.
         this.serviceBindPending = true;
         // The bind intent carries the service's start action and PLAYER_TYPE 0, the same player
         // type the play button sends.
         Intent bindIntent = new Intent("com.zalravio.kadogo.musica.letra.mp3new.hhgj.audio.action.START", null, this,
                                       AudioService.class);
         bindIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.PLAYER_TYPE", 0);
         this.bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      if (!this.cacheBound)
      {
         // bindService returns false when the service cannot be bound; cacheBound then stays false
         // and the next onStart tries again.
         this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }
      // Create broadcast receivers and attach them to the data sources.
      if (this.audioReceiver == null)
      {
         // The audio receiver listens for the service's state, text, position, track and error
         // broadcasts; its handler ignores all of them while the service plays another list.
         IntentFilter filter = new IntentFilter("com.zalravio.kadogo.musica.letra.mp3new.hhgj.broadcast.STATE_CHANGED");
         filter.addAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.broadcast.POSITION_CHANGED");
         filter.addAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.broadcast.TRACK_CHANGED");
         filter.addAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioReceiver = new AudioServiceReceiver();
         if (this.audioReceiver != null)
         {
            this.broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }
      
      if (this.ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter(
               "com.zalravio.kadogo.musica.letra.mp3new.hhgj.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if (this.ringtoneReceiver != null)
         {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if (this.playlistReceiver == null)
      {
         // The manager's loaded, not loaded, saved, expanded and error results all arrive through
         // this registration; loadPlaylist and expandPlaylist depend on it to see their answers.
         IntentFilter filter = new IntentFilter(
               "com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473441.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction(
               "com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction(
               "com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473441.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction(
               "com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473441.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistReceiver = new PlaylistManagerReceiver();
         if (this.playlistReceiver != null)
         {
            this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
         }
      }
      // Refreshing last lets the controls show whatever the service state is by now, even before
      // the connection callback runs.
      this.updatePlaybackUi();
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      
      // Save the expanded playlist if the manager has not saved it yet.
      if (this.playlistExpandable && !Audio473441_PlaylistManager.isSaving(this))
      {
         this.savePlaylist();
      }
      // Cancelling stops the sync loop at its next row check, and onCancelled runs instead of
      // onPostExecute, so no redraw follows.
      if (this.cacheSyncTask != null)
      {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }
      // A bind that is still pending is undone too.
      if (this.serviceBound || this.serviceBindPending)
      {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.serviceBindPending = false;
      }
      if (this.cacheBound)
      {
         this.unbindService(this.cacheConnection);
         this.cacheBound = false;
      }
      if (this.audioReceiver != null)
      {
         this.broadcastManager.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }
      if (this.ringtoneReceiver != null)
      {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }
      if (this.playlistReceiver != null)
      {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }
      // Clear the interface references.
      this.titleView = null;
      // Both views are looked up again when needed: setTrackTitle finds the title, and
      // updatePlaybackUi the seek bar.
      this.seekBar = null;
      // Stops the refresh animation and any request to start it later; manager broadcasts that
      // arrive while stopped are no longer received.
      this.hideRefreshing();
   }
   
   /**
    * This is called when the toolbar's theme has been determined.
    * 
    * @param bgColor is the color for the player controls background, or -1 to keep it.
    * @param primaryColor is the highly visible version of the app's color for use in skinning sub-components of the
    *           activity.
    */
   @Override
   protected void onToolbarSwatchReady(int bgColor, int primaryColor)
   {
      if (bgColor != -1)
      {
         this.toolbarColor = bgColor;
         LinearLayout controls = this.findViewById(R.id.music_controls);
         if (controls != null)
         {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }
      
      // The primary color is passed through unchanged; applyThemeColors treats -1 as a request to
      // read the theme itself.
      this.applyThemeColors(primaryColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      // Supplies audio_main, which must contain the views onCreate looks up by id, the list above
      // all.
      this.setContentView(R.layout.audio_main);
   }
   
   /**
    * Clears the current shuffle mode and uses the new one. Saves the new shuffle mode to preferences.
    * 
    * @param newMode is the new playlist order.
    */
   private void setShuffleMode(Playlist.PlaylistOrder newMode, String rawMessage)
   {
      if (this.playlist != null)
      {
         // This screen's list is shuffled again every time shuffle is turned on; turning it off
         // only changes the order field.
         this.playlist.order = newMode;
         if (newMode == Playlist.PlaylistOrder.SHUFFLE)
         {
            this.playlist.shuffle();
         }
      }
      // The service's list gets the new order too, even when it is a different list from this
      // screen's.
      Playlist outsidePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
      if (outsidePlaylist != null)
      {
         outsidePlaylist.order = newMode;
         if (newMode == Playlist.PlaylistOrder.SHUFFLE)
         {
            // Only re-shuffle if the playlist has a different set of tracks.
            if (this.playlist != null ? !outsidePlaylist.sameAs(this.playlist) : true)
            {
               outsidePlaylist.shuffle();
            }
         }
      }
      this.updateShuffleIcon(newMode);
      SharedPreferences prefs = this.getAudioPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            // The enum name is stored, and getShuffleMode reads it back with valueOf. commit
            // writes synchronously, so a read right after sees the new value.
            editor.putString("PLAYLIST_MODE", newMode.name());
            editor.commit();
         }
      }
      // Menu choices pass null and change the mode silently; toolbar clicks pass text and get a
      // toast.
      if ((rawMessage != null) && (rawMessage.length() > 0))
      {
         this.showToast(rawMessage);
      }
   }
   
   @SuppressWarnings("deprecation")
   private void updateShuffleIcon(Playlist.PlaylistOrder newMode)
   {
      ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         switch (newMode)
         {
            // SHUFFLE only recolors the current drawable with the active color; the other cases
            // also reset the drawable and use the inactive color.
            case SHUFFLE:
               shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;

            case SEQUENTIAL:
               shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;

            default:
               shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }
   
   /**
    * Clears the current repeat mode and uses the new one. Saves the new repeat mode to preferences.
    * 
    * @param newMode is the new repeat mode.
    */
   private void setRepeatMode(Playlist.RepeatMode newMode, String rawMessage)
   {
      // The service is told through its own setter first, then this list; unlike shuffle, the
      // service's list is not touched directly.
      if (this.audioService != null)
      {
         this.audioService.setRepeatMode(newMode);
      }
      
      if (this.playlist != null)
      {
         this.playlist.repeatMode = newMode;
      }
      this.updateRepeatIcon(newMode);
      SharedPreferences prefs = this.getAudioPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", newMode.name());
            editor.commit();
         }
      }
      if ((rawMessage != null) && (rawMessage.length() > 0))
      {
         this.showToast(rawMessage);
      }
   }
   
   @SuppressWarnings("deprecation")
   private void updateRepeatIcon(Playlist.RepeatMode newMode)
   {
      ImageView repeatIndicator = this.findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null)
      {
         switch (newMode)
         {
            case OFF:
               repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;

            // ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS share the plain
            // drawable and differ only in color.
            case ONE_TRACK:
               repeatIndicator
                     .setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }
   
   private SharedPreferences getAudioPreferences()
   {
      // Shuffle and repeat modes live in this named private file, apart from getPreferences, which
      // holds the list position and current track.
      return this.getSharedPreferences("com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioActivity",
                                       Context.MODE_PRIVATE);
   }

   /**
    * Reads the saved repeat mode, falling back to the playlist's or the service's.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      SharedPreferences prefs = this.getAudioPreferences();
      Playlist.RepeatMode mode;
      if (prefs != null)
      {
         // A missing key reads back the default name OFF, so once a preferences object exists the
         // fallbacks below are reached only if prefs is null.
         mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      else
      {
         mode = null;
      }
      if (mode == null)
      {
         // The fallback order is this list's mode, then the service's, then OFF.
         if (this.playlist != null)
         {
            return this.playlist.repeatMode;
         }
         if (this.audioService != null)
         {
            return this.audioService.getRepeatMode();
         }
         mode = Playlist.RepeatMode.OFF;
      }
      return mode;
   }

   /**
    * Reads the saved shuffle mode, falling back to the playlist's or the service's.
    */
   private Playlist.PlaylistOrder getShuffleMode()
   {
      SharedPreferences prefs = this.getAudioPreferences();
      Playlist.PlaylistOrder order;
      if (prefs != null)
      {
         // As with repeat, the SEQUENTIAL default means the list and service fallbacks apply only
         // when no preferences object is returned.
         order = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE",
                                                                Playlist.PlaylistOrder.SEQUENTIAL.name()));
      }
      else
      {
         order = null;
      }
      if (order == null)
      {
         if (this.playlist != null)
         {
            return this.playlist.order;
         }
         if (this.audioService != null)
         {
            return this.audioService.getShuffleMode();
         }
         order = Playlist.PlaylistOrder.SEQUENTIAL;
      }
      return order;
   }

   /**
    * Saves the list position and the playlist's state.
    */
   private void savePlaybackState()
   {
      if (this.layoutManager != null)
      {
         // The first fully visible row is saved as the scroll target. -1, meaning no row is fully
         // visible, is stored as 0.
         int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == -1)
         {
            position = 0;
         }
         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", position);
               // Playback state and current track are written only when a list exists; listIndex
               // is written regardless.
               if (this.playlist != null)
               {
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.currentIndex());
               }
               editor.commit();
            }
         }
      }
   }
   
   private void updatePlayPauseButtons(boolean showPause)
   {
      // A request to show pause counts only while the service plays this list. For example,
      // showPause true while another list plays still shows the play button.
      showPause = showPause && this.isPlayingThisPlaylist();
      if (this.playButton == null)
      {
         this.playButton = this.findViewById(R.id.play);
      }
      if (this.playButton != null)
      {
         // Shows the play button if the app is not playing or if it is playing a different playlist.
         if (!showPause)
         {
            this.playButton.setVisibility(View.VISIBLE);
         }
         else
         {
            this.playButton.setVisibility(View.GONE);
         }
      }
      if (this.pauseButton == null)
      {
         this.pauseButton = this.findViewById(R.id.pause);
      }
      if (this.pauseButton != null)
      {
         // Shows the pause button if the app is playing this playlist.
         if (showPause)
         {
            this.pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      public AudioCacheServiceReceiver()
      {
         
      }
      
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }
   
   /**
    * Updates the player controls from the audio service broadcasts.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      public AudioServiceReceiver()
      {
         
      }
      
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Every broadcast is dropped unless the service's list matches this screen's, so another
         // screen's playback never moves these controls.
         String action = intent.getAction();
         if (!Audio473441.this.isPlayingThisPlaylist())
         {
            // Not my data, so don't care.
         }
         else if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.broadcast.STATE_CHANGED".equals(action))
         {
            String stateText = intent.getStringExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.STATE");
            intent.getIntExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.PLAYER_TYPE", 0);

            // The state extra must hold a PlaybackState name; valueOf turns it back into the enum.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
            switch (state)
            {
               case Stopped:
                  // Stopped resets progress to zero, shows play instead of pause and stops the
                  // blink. The seek bar is looked up first because onStop may have cleared it.
                  if (Audio473441.this.seekBar == null)
                  {
                     Audio473441.this.seekBar = Audio473441.this.findViewById(R.id.seekbar);
                  }
                  if (Audio473441.this.seekBar != null)
                  {
                     Audio473441.this.seekBar.setProgress(0);
                  }
                  Audio473441.this.setCurrentTimeText("0:00");
                  Audio473441.this.updatePlayPauseButtons(false);
                  Audio473441.this.stopBlinking();

                  // The title is cleared only when it shows something other than no_track, so a
                  // no_track message stays.
                  if ((Audio473441.this.statusText != null)
                      && !Audio473441.this.statusText.equals(Audio473441.this.getString(R.string.no_track)))
                  {
                     Audio473441.this.setTrackTitle("");     // Clears the title (STOPPED not paused).
                  }
               break;
               
               // Playing rereads everything from the service through updatePlaybackUi, which also
               // restarts the one-second progress updates.
               case Playing:
                  Audio473441.this.updatePlaybackUi();
                  Audio473441.this.updatePlayPauseButtons(true);
                  Audio473441.this.stopBlinking();
               break;

               // Paused starts blinking but leaves the seek bar where it is.
               case Paused:
                  Audio473441.this.updatePlayPauseButtons(false);
                  // start the blink timer
                  if (Audio473441.this.blinkTimer != null)
                  {
                     Audio473441.this.blinkTimer.start();
                  }
                  
               break;
               
               case Preparing:
                  // Preparing shows the new title at once and resets the time to 0:00 while the
                  // track loads.
                  if (audioService != null)
                  {
                     Audio473441.this.setTrackTitle(audioService.getTrackTitle());
                  }
                  Audio473441.this.updatePlayPauseButtons(true);
                  Audio473441.this.stopBlinking();
                  if (Audio473441.this.seekBar != null)
                  {
                     Audio473441.this.seekBar.setProgress(0);
                  }
                  Audio473441.this.setCurrentTimeText("0:00");
               break;
               default:
               break;
            }
            
            // Changing the state affects all tracks.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.broadcast.POSITION_CHANGED".equals(action))
         {
            // The position extra sets both the bar and the time text; it is ignored while the seek
            // bar reference is null, as after onStop.
            if (Audio473441.this.seekBar != null)
            {
               int position = intent.getIntExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.SEEK_POSITION", 0);
               Audio473441.this.seekBar.setProgress(position);
               String text = getTimeText(position);
               Audio473441.this.setCurrentTimeText(text);
            }
         }
         else if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlayingText = intent.getStringExtra(
                  "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track. Non-empty text is blanked while the service is stopped,
            // unless the title already shows no_track, so a stopped player shows no stale title.
            if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
            {
               nowPlayingText = Audio473441.this.getString(R.string.no_track);
            }
            else
            {
               // We're not playing so there's no title.
               if ((Audio473441.this.audioService != null)
                   && (Audio473441.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                   && (Audio473441.this.statusText != null)
                   && !Audio473441.this.statusText.equals(Audio473441.this.getString(R.string.no_track)))
               {
                  nowPlayingText = "";
               }
            }
            Audio473441.this.setTrackTitle(nowPlayingText);
         }
         else if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.broadcast.ERROR".equals(action))
         {
            // An error message replaces the title; an error broadcast without a message changes
            // nothing.
            String message = intent.getStringExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.ERROR_MESSAGE");
            if (message != null)
            {
               Audio473441.this.setTrackTitle(message);
            }
         }
      }
   }
   
   /**
    * Off the main thread, checks every row's cache entry against the files on disk and against the
    * service's current track, then redraws the list if any entry changed.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Audio473441 activity;
      
      /**
       * Updates the cache states of the playlist's tracks in a background thread.
       */
      @Override
      protected final Object doInBackground(Object[] _params)
      {
         // Set whenever an entry is changed, so onPostExecute redraws only when something actually
         // happened.
         boolean needUpdate = false;
         
         // With no list or no bound cache service, nothing is checked and the result is false.
         if ((this.activity.playlist != null) && (this.activity.cacheService != null))
         {
            // Run through all the files and update their states.
            boolean allowDownloads = NetworkState.isConnected();
            // Downloads may be restarted only while the network is connected. With a service,
            // playback states are also reconciled; without one, only kept and downloaded entries
            // are checked.
            if (this.activity.audioService != null)
            {
               // If the service plays another list, current is the empty item and myPlaylist is
               // false, so every row marked PLAYING or STREAMING is moved to STOPPED below.
               boolean myPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
               AudioItem current = myPlaylist
                     ? this.activity.audioService.getCurrentItem()
                     : AudioItem.empty();
               int num = this.activity.playlist.size();
               for (int i = 0; (i < num) && !this.isCancelled(); ++i)
               {
                  AudioItem item = this.activity.playlist.itemAt(i);
                  if (item != null)
                  {
                     String uri = item.url;
                     boolean currentItem = item.isSameAs(current);
                     if (this.activity.cacheService.hasEntry(uri))
                     {
                        CacheItem cached = this.activity.cacheService.getCacheItem(uri);
                        if (cached.keep)
                        {
                           // A kept entry loses its keep flag when its file path is empty or the
                           // file is no longer on disk.
                           if ((this.activity.cacheService == null) || (cached.filePath == null)
                               || (cached.filePath.length() == 0)
                               || !new File(this.activity.cacheService.getCachedPath(uri)).exists())
                           {
                              this.activity.cacheService.setCached(uri, false);
                              needUpdate = true;
                           }
                        }
                        else if (cached.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           // A downloaded entry becomes kept only if its file still exists;
                           // otherwise it goes back to NONE. Either way the list needs redrawing.
                           if ((this.activity.cacheService != null) && (cached.filePath != null)
                               && (cached.filePath.length() > 0)
                               && new File(this.activity.cacheService.getCachedPath(uri)).exists())
                           {
                              this.activity.cacheService.setCached(uri, true);
                           }
                           else
                           {
                              this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                           }
                           needUpdate = true;
                        }
                        // A QUEUED entry goes back to the download queue only when downloads are
                        // allowed and the item is downloadable and not live.
                        CacheItem.CacheState state = cached.state;
                        if (allowDownloads && (state == CacheItem.CacheState.QUEUED))
                        {
                           if (item.isDownloadable() && !item.source.isLive())
                           {
                              this.activity.cacheService.queueDownload(item.url);
                           }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                        {
                           // A PLAYING or STREAMING mark stays only on the row the service is
                           // actually on. Example: row 2 marked PLAYING while the service plays
                           // row 5 of this list becomes STOPPED.
                           if (!myPlaylist || !currentItem)
                           {
                              this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                              needUpdate = true;
                           }
                        }
                     }
                     // Runs for the current row even when it has no cache entry, so the row's
                     // state is written from the service: playing gives STREAMING or PLAYING, and
                     // paused gives PAUSED.
                     if (myPlaylist && currentItem)
                     {
                        // Stores the current track's playback state in the cache.
                        CacheItem.CacheState cs;
                        if (this.activity.audioService.isPlaying())
                        {
                           cs = this.activity.audioService.isStreaming()
                                 ? CacheItem.CacheState.STREAMING
                                 : CacheItem.CacheState.PLAYING;
                        }
                        else if (this.activity.audioService.isPaused())
                        {
                           cs = CacheItem.CacheState.PAUSED;
                        }
                        else
                        {
                           // Neither playing nor paused leaves the entry untouched and moves on to
                           // the next row.
                           continue;
                        }
                        this.activity.cacheService.setState(uri, cs);
                        needUpdate = true;
                     }
                  }
               }
            }
            else
            {
               // Without the audio service only the kept and downloaded states are checked.
               int num = this.activity.playlist.size();
               for (int i = 0; (i < num) && !this.isCancelled(); ++i)
               {
                  AudioItem item = this.activity.playlist.itemAt(i);
                  if (item != null)
                  {
                     String uri = item.url;
                     if (this.activity.cacheService.hasEntry(uri))
                     {
                        CacheItem cached = this.activity.cacheService.getCacheItem(uri);
                        if (cached.keep)
                        {
                           if ((this.activity.cacheService == null) || (cached.filePath == null)
                               || (cached.filePath.length() == 0)
                               || !new File(this.activity.cacheService.getCachedPath(uri)).exists())
                           {
                              this.activity.cacheService.setCached(uri, false);
                              needUpdate = true;
                           }
                        }
                        else if (cached.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           // The same check as in the branch above, split so a downloaded entry
                           // with no path goes back to NONE without touching the file system.
                           if ((this.activity.cacheService != null) && (cached.filePath != null)
                               && (cached.filePath.length() > 0))
                           {
                              File file = new File(this.activity.cacheService.getCachedPath(uri));
                              if (file.exists())
                              {
                                 this.activity.cacheService.setCached(uri, true);
                              }
                              else
                              {
                                 this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                              }
                           }
                           else
                           {
                              this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                           }
                           needUpdate = true;
                        }
                     }
                  }
               }
            }
         }
         // The flag is boxed because the task's result type is Object.
         return new Boolean(needUpdate);
      }
      
      
      @Override
      protected final void onCancelled()
      {
      }

      
      @Override
      protected final void onPostExecute(Object state)
      {
         Boolean arg = (Boolean)state;
         // A cancelled task redraws nothing, even if it finished its loop.
         if (!this.isCancelled() && arg.booleanValue())
         {
            RecyclerView view = this.activity.recyclerView;
            if (view != null)
            {
               RecyclerView.Adapter adapter = view.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }
   
   /**
    * Used when we try to set a ringtone and want to know the data was actually set.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            
         }
         else if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.SetRingtoneService.ERROR".equals(action))
         {
            
         }
      }
   }
   
   /**
    * Handles the playlist manager broadcasts.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473441.PlaylistManager.broadcast.PLAYLIST_LOADED"
               .equals(action))
         {
            // Decided before this screen's list is replaced: the service is switched to the new
            // list only if it has no list or is playing the list this screen showed until now.
            boolean shouldSwitch =
               (Audio473441.this.audioService != null)
               && ((Audio473441.this.audioService.getPlaylist() == null)
                   || Audio473441.this.audioService.getPlaylist().matches(Audio473441.this.playlist));
            Playlist.RepeatMode repeat = Audio473441.this.getRepeatMode();
            Playlist.PlaylistOrder order = Audio473441.this.getShuffleMode();
            // The manager hands the list over through a static slot rather than the intent; a null
            // there leaves everything as it was.
            Playlist newPlaylist = Audio473441_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               Audio473441.this.playlist = newPlaylist;
               // The loaded list takes the saved repeat mode and order, so the preferences win
               // over whatever the saved file held.
               Audio473441.this.playlist.repeatMode = repeat;
               Audio473441.this.playlist.order = order;
               
               // mergePlaylists may already give the list to the service, carrying over the
               // service's current track and playback state.
               Audio473441.mergePlaylists(Audio473441.this.playlist, Audio473441.this.audioService);
               // Refresh the list no matter what happens.
               Audio473441.this.refreshPlaylistView();
               Audio473441.this.updateShuffleIcon(Audio473441.this.getShuffleMode());
               Audio473441.this.updateRepeatIcon(Audio473441.this.getRepeatMode());
               // Saving straight after the load also places this list in the manager's static
               // slot, since savePlaylist puts it there.
               Audio473441.this.savePlaylist();
               if (shouldSwitch)
               {
                  Audio473441.this.audioService.setPlaylist(Audio473441.this.playlist);
                  Audio473441.this.audioService.startIndex = 0;
               }
               Audio473441.this.updatePlaybackUi();
               // Blink the current time if this playlist is paused.
               if ((Audio473441.this.audioService != null) && Audio473441.this.isPlayingThisPlaylist() && (Audio473441.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
               {
                  if (Audio473441.this.blinkTimer != null)
                  {
                     Audio473441.this.blinkTimer.start();
                  }
               }
            }
         }
         else if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
               .equals(action))
         {
            // When nothing could be loaded, the list is built again from the resources through an
            // expansion.
            Audio473441.this.expandPlaylist();
         }
         else if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473441.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
               .equals(action))
         {
            // Handled like a load, except the list is not saved here, since the expand request
            // already asked the manager to save after expanding.
            boolean shouldSwitch =
               (Audio473441.this.audioService != null)
               && ((Audio473441.this.audioService.getPlaylist() == null)
                   || Audio473441.this.audioService.getPlaylist().matches(Audio473441.this.playlist));
            Playlist.RepeatMode repeat = Audio473441.this.getRepeatMode();
            Playlist.PlaylistOrder order = Audio473441.this.getShuffleMode();
            Playlist newPlaylist = Audio473441_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               Audio473441.this.playlist = newPlaylist;
               Audio473441.this.playlist.repeatMode = repeat;
               Audio473441.this.playlist.order = order;
               
               Audio473441.mergePlaylists(Audio473441.this.playlist, Audio473441.this.audioService);
               Audio473441.this.refreshPlaylistView();
               Audio473441.this.updateShuffleIcon(Audio473441.this.getShuffleMode());
               Audio473441.this.updateRepeatIcon(Audio473441.this.getRepeatMode());
               if (shouldSwitch)
               {
                  Audio473441.this.audioService.setPlaylist(Audio473441.this.playlist);
                  Audio473441.this.audioService.startIndex = 0;
               }
            }
            // Stops the refresh animation.
            Audio473441.this.hideRefreshing();
         }
         else if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473441.PlaylistManager.broadcast.PLAYLIST_SAVED"
               .equals(action))
         {
            
         }
         else if ("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473441.PlaylistManager.broadcast.ERROR"
               .equals(action))
         {
            String statusText = intent.getStringExtra(
                  "com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.STATUS");
            if (statusText != null)
            {
               // The status extra must hold a PlaylistStatus name; only an expansion error needs
               // handling, to stop the refresh animation.
               PlaylistStatus status = PlaylistStatus.valueOf(statusText);
               switch (status)
               {
                  case ERROR_SAVING:
                  break;

                  case ERROR_LOADING:
                  break;

                  case ERROR_EXPANDING:
                     // Stops the refresh animation.
                     Audio473441.this.hideRefreshing();
                  break;
                  
                  default:
                  break;
               }
            }
         }
      }
   }

   /**
    * Applies the dynamic colors to controls in a reusable manner.
    */
   @SuppressWarnings("deprecation")
   private void applyThemeColors(int primaryColor)
   {
      // With -1 the color comes from the toolbar theme. If the theme attribute is not set, the
      // active color keeps its previous value.
      if (primaryColor == -1)
      {
         int resId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
         if (resId != 0)
         {
            primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, resId));
            this.activeColor = primaryColor;
         }
      }
      else
      {
         this.activeColor = primaryColor;
      }
      // The inactive color starts equal to the active one and is derived from it only when the
      // toolbar theme is available, so without a theme both colors are the same.
      this.inactiveColor = this.activeColor;
      int resId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
      if (resId != 0)
      {
         this.inactiveColor = ThemeUtils.deriveInactiveColor(ThemeUtils.getTheme(this, resId), this.activeColor);
      }
      // Play, pause, prev, next, the title and both times take the active color. Shuffle and
      // repeat start inactive, and updateShuffleIcon and updateRepeatIcon recolor them later.
      ImageView play = this.findViewById(R.id.play);
      if (play != null)
      {
         play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pause = this.findViewById(R.id.pause);
      if (pause != null)
      {
         pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView title = this.findViewById(R.id.track_title);
      if (title != null)
      {
         title.setTextColor(this.activeColor);
      }
      TextView time = this.findViewById(R.id.time_current);
      if (time != null)
      {
         time.setTextColor(this.activeColor);
      }
      ImageView image = this.findViewById(R.id.prev);
      if (image != null)
      {
         image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
      image = this.findViewById(R.id.next);
      if (image != null)
      {
         image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
      image = this.findViewById(R.id.indicator_shuffle);
      if (image != null)
      {
         image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      image = this.findViewById(R.id.indicator_repeat);
      if (image != null)
      {
         image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      time = this.findViewById(R.id.time_total);
      if (time != null)
      {
         time.setTextColor(this.activeColor);
      }
   }

   /**
    * Stops blinking and shows the current time again.
    */
   private void stopBlinking()
   {
      // Nothing happens while the current time view has not been looked up yet; the timer is
      // stopped only together with making the view visible.
      if ((this.blinkTimer != null) && (this.currentTimeView != null))
      {
         // stop the timer
         this.blinkTimer.stop();
         // make sure the current time is visible again
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Asks for the storage permission if needed, then sets the track as a sound.
    * 
    * @param requestCode is 1 for ringtone, 2 for notification sound or 3 for alarm sound.
    * @param trackIndex is the index of the track in the playlist.
    */
   private void setRingtoneWithStoragePermission(int requestCode, int trackIndex)
   {
      // The request is stored first, because the permission callback gets only the request code
      // and needs the row from these fields.
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = trackIndex;
      
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED)
      {
         String rationale = null;
         // When the system says a rationale is due, the user first sees the explanation. OK then
         // asks with the same request code; cancel or dismissal drops the request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            rationale = this.getString(R.string.file_save_permission_request);
         }
         if (rationale != null)
         {
            this.showConfirmDialog(rationale,
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface _dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_NEGATIVE:
                           // Cancel
                           Audio473441.this.pendingRequestCode = -1;
                           Audio473441.this.pendingTrackIndex = -1;
                        break;

                        case DialogInterface.BUTTON_POSITIVE:
                           // OK
                           ActivityCompat.requestPermissions(Audio473441.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio473441.this.pendingRequestCode);
                        break;

                        default:
                           // Treat it like a cancel
                           Audio473441.this.pendingRequestCode = -1;
                           Audio473441.this.pendingTrackIndex = -1;
                        break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface _dialog)
                  {
                     Audio473441.this.pendingRequestCode = -1;
                     Audio473441.this.pendingTrackIndex = -1;
                  }
               });
         }
         else
         {
            // Otherwise the system prompt appears at once, and onRequestPermissionsResult finishes
            // the job.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      }
      else
      {
         // With the permission already held, the sound is set at once and the pending pair
         // cleared; codes other than 1 to 3 do nothing.
         switch (requestCode)
         {
            case 1:
               this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
            
            case 2:
               this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
            
            case 3:
               this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;

            default:
            break;
         }
         this.pendingRequestCode = -1;
         this.pendingTrackIndex = -1;
      }
   }

   /**
    * Shows a confirmation dialog with the given message.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener)
   {
      // One listener serves both buttons, so it must switch on which; dismissing by back or an
      // outside touch goes to the cancel listener.
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Plays an audio track.
    */
   private void playTrack(int row)
   {
      // Update the playlist cursor first.
      if (this.playlist != null)
      {
         // The cursor moves first, even without a service, so a later play button press starts
         // from this row.
         this.playlist.setCurrentIndex(row);
      }
      
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      // The row is read through the adapter; with no adapter, or a row it cannot return, nothing
      // is played.
      AudioItem item = adapter != null ? adapter.getItem(row) : null;
      if (item != null)
      {
         if (this.audioService != null)
         {
            // The service gets this screen's list and a play request naming the row, so a track
            // from another list is replaced by this one.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(),
                                       null,
                                       this,
                                       this.audioService.getClass());
            intent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.TRACK_INDEX", row);
            this.startService(intent);
            // Clearing titleView makes updatePlaybackUi take the new track's title from the
            // service instead of keeping the old text.
            this.titleView = null;
            // If the connection has dropped while a service reference remains, the same intent is
            // used to bind again; otherwise the controls are refreshed at once.
            if (!this.serviceBound)
            {
               this.serviceBindPending = true;
               this.bindService(intent,
                                this.playerConnection,
                                Context.BIND_AUTO_CREATE);
            }
            else
            {
               this.updatePlaybackUi();
            }
         }
      }
   }

   private void refreshPlaylistView()
   {
      if (this.recyclerView == null)
      {
         return;
      }
      // The adapter is created once, with this screen as its click and context menu listener;
      // later calls only give it the new list.
      if (this.recyclerView.getAdapter() == null)
      {
         RecyclerView.Adapter adapter = new AudioListAdapter(this,
                                                             this,
                                                             this,
                                                             this.playlist,
                                                             R.layout.audio_list_row_audio473441);
         this.recyclerView.setAdapter(adapter);
      }
      else
      {
         AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(this.playlist);
         }
      }
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
         // Use this offset to scroll the list after you set the adapter.
         int listIndex = prefs.getInt("listIndex", 0);
         if (this.layoutManager != null)
         {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }
      if (this.playlist != null)
      {
         // Without a service, any waiting autoplay request is kept for onServiceConnected.
         if (this.audioService != null)
         {
            // A waiting row is played only if the service is preparing, or is paused on another
            // list; either way the request is used up. Example: a request for row 4 while the
            // service already plays this list is dropped.
            if (this.pendingAutoPlayTrack >= 0)
            {
               boolean inPlaylist = this.playlist.matches(this.audioService.getPlaylist());
               if (this.audioService.isPreparing() || (this.audioService.isPaused() && !inPlaylist))
               {
                  this.playTrack(this.pendingAutoPlayTrack);
               }
               this.pendingAutoPlayTrack = -1;
               this.autoPlayPending = false;
            }
            else if (this.autoPlayPending)
            {
               boolean inPlaylist = this.playlist.matches(this.audioService.getPlaylist());
               if (this.audioService.isPreparing() || (this.audioService.isPaused() && !inPlaylist))
               {
                  this.playTrack(0);
               }
               this.autoPlayPending = false;
            }
         }
      }
   }

   /**
    * Sets an audio track as the phone's ringtone, notification sound or alarm sound.
    */
   private void setTrackAsSound(int row, int type)
   {
      // External storage must be mounted before anything else is checked. The service that does
      // the work is given the item, the list's folder and the sound type.
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state))
      {
         if (this.playlist == null)
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
            return;
         }
         // Get the Item object for this row.
         AudioItem item = this.playlist.isValidIndex(row)
               ? this.playlist.itemAt(row)
               : null;
         if (item != null)
         {
            if (item.source.isLive())
            {
               Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                     .show();
               return;
            }
            // A device without telephony cannot take a ringtone, but notification and alarm sounds
            // are still allowed.
            if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
            {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                     .show();
               return;
            }
            
            // Success or failure is reported later through the SetRingtoneService broadcasts that
            // SetRingtoneReceiver listens for.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
            intent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.SetRingtoneService.RINGTONE_TYPE", type);
            this.startService(intent);
         }
         else
         {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
         }
      }
      else
      {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
               .show();
      }
   }

   /**
    * Builds the "listening to" text for a track.
    */
   private String buildTrackLabel(AudioItem item)
   {
      String trackInfo = "";
      if (item != null)
      {
         String title = item.title;
         if ((title != null) && (title.length() > 0))
         {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean showAlbum = (album != null) && (album.length() > 0);
            boolean showArtist = (artist != null) && (artist.length() > 0);
            boolean showYear = (year != null) && (year.length() > 0);
            // Whichever fields are present are joined inside parentheses in the order album,
            // artist, year. Example: title T, artist A, year Y and no album give T (A, Y).
            if (showAlbum || showArtist || showYear)
            {
               trackInfo = title + " (";
               if (showAlbum)
               {
                  trackInfo += album;
                  if (showArtist)
                  {
                     trackInfo += ", " + artist;
                  }
                  if (showYear)
                  {
                     trackInfo += ", " + year;
                  }
               }
               else if (showArtist)
               {
                  trackInfo += artist;
                  if (showYear)
                  {
                     trackInfo += ", " + year;
                  }
               }
               else if (showYear)
               {
                  trackInfo += year;
               }
               trackInfo += ")";
            }
            else
            {
               trackInfo = title;
            }
            // Append the URL if the track can be shared.
            if (item.isShareable())
            {
               if (trackInfo.length() > 0)
               {
                  trackInfo += ' ';
               }
               trackInfo += item.url;
            }
         }
         else
         {
            // Could not get the title so showing the URL instead.
            String url = item.url;
            if ((url != null) && (url.length() > 0))
            {
               trackInfo = item.url;
            }
         }
      }
      // The result is always wrapped in listening_to, even when trackInfo is empty.
      return this.getString(R.string.listening_to, trackInfo);
   }

   /**
    * Fills the track info fields for a stream from its listener statistics.
    */
   private void setStreamTrackInfo(AudioItem item, ListenerStats stats)
   {
      String shoutcast;
      // Statistics count as present only if they are not the shared empty instance, compared by
      // reference.
      if ((stats != null) && (stats != ListenerStats.empty()))
      {
         String lineSeparator = System.getProperty("line.separator");
         // A non-empty stats description follows the item title after a blank line.
         this.trackTitle = stats.getDescription().length() > 0
               ? item.title + lineSeparator + lineSeparator + stats.getDescription()
               : item.title;
         // The statistics block has five lines: online or offline, current and total listeners,
         // peak listeners, maximum listeners and bitrate, separated by the platform line
         // separator.
         shoutcast = new StringBuilder()
               .append(this.getString(stats.online != 0
                     ? R.string.metadata_status_online
                     : R.string.metadata_status_offline)).append(lineSeparator)
               .append(this.getString(R.string.metadata_current_listeners,
                     Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.totalListeners))).append(lineSeparator)
               .append(this.getString(R.string.metadata_peak_listeners,
                     Integer.valueOf(stats.peakListeners))).append(lineSeparator)
               .append(this.getString(R.string.metadata_max_listeners,
                     Integer.valueOf(stats.maxListeners))).append(lineSeparator)
               .append(this.getString(R.string.metadata_bitrate,
                     Integer.valueOf(stats.bitrate))).toString();
      }
      else
      {
         this.trackTitle = item.title;
         shoutcast = "";
      }
      this.trackShoutcast = shoutcast;
      // Streams show no artist, album or year, so those fields are emptied and
      // refreshTrackInfoViews hides their rows.
      this.trackArtist = "";
      this.trackAlbum = "";
      this.trackYear = "";
      this.trackDescription = item.description;
   }

   /**
    * Fills the track info view from the track fields.
    */
   void refreshTrackInfoViews()
   {
      if (this.trackInfoView != null)
      {
            TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null)
            {
               // A missing or empty title shows the track_has_no_title text instead.
               String title = ((this.trackTitle != null) && (this.trackTitle.length() > 0))
                     ? this.trackTitle
                     : this.getString(R.string.track_has_no_title);
               titleView.setText(title);
            }
            
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView dataView = this.trackInfoView.findViewById(R.id.artist_text);
            // Each optional field shows its heading, rule and text together or hides all three, so
            // an empty artist leaves no orphan heading.
            if ((this.trackArtist != null) && (this.trackArtist.length() > 0))
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null)
               {
                  line.setVisibility(View.VISIBLE);
               }
               if (dataView != null)
               {
                  dataView.setText(this.trackArtist);
                  dataView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }
               if (line != null)
               {
                  line.setVisibility(View.GONE);
               }
               if (dataView != null)
               {
                  dataView.setVisibility(View.GONE);
               }
            }
            
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            dataView = this.trackInfoView.findViewById(R.id.album_text);
            if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0))
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null)
               {
                  line.setVisibility(View.VISIBLE);
               }
               if (dataView != null)
               {
                  dataView.setText(this.trackAlbum);
                  dataView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }
               if (line != null)
               {
                  line.setVisibility(View.GONE);
               }
               if (dataView != null)
               {
                  dataView.setVisibility(View.GONE);
               }
            }
            
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            dataView = this.trackInfoView.findViewById(R.id.year_text);
            if ((this.trackYear != null) && (this.trackYear.length() > 0))
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null)
               {
                  line.setVisibility(View.VISIBLE);
               }
               if (dataView != null)
               {
                  dataView.setText(this.trackYear);
                  dataView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }
               if (line != null)
               {
                  line.setVisibility(View.GONE);
               }
               if (dataView != null)
               {
                  dataView.setVisibility(View.GONE);
               }
            }
            
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            dataView = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0))
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null)
               {
                  line.setVisibility(View.VISIBLE);
               }
               if (dataView != null)
               {
                  dataView.setText(this.trackShoutcast);
                  dataView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }
               if (line != null)
               {
                  line.setVisibility(View.GONE);
               }
               if (dataView != null)
               {
                  dataView.setVisibility(View.GONE);
               }
            }
            
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            dataView = this.trackInfoView.findViewById(R.id.description_text);
            if ((this.trackDescription != null) && (this.trackDescription.length() > 0))
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null)
               {
                  line.setVisibility(View.VISIBLE);
               }
               if (dataView != null)
               {
                  dataView.setText(this.trackDescription);
                  dataView.setVisibility(View.VISIBLE);
                  
                  // Restore the scroll Y in case we just rotated the device.
                  final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // Scroll once the layout has been measured.
                     scrollView.post(new Runnable()
                     {
                        public void run()
                        {
                           // The field is read when the posted runnable runs, so the value
                           // restored in onCreate is used once layout is done.
                           scrollView.scrollTo(0, Audio473441.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }
               if (line != null)
               {
                  line.setVisibility(View.GONE);
               }
               if (dataView != null)
               {
                  dataView.setVisibility(View.GONE);
               }
            }
      }
   }

   /**
    * Clears the pending track info fetch.
    */
   void resetTrackInfo()
   {
      // Only the bookkeeping is cleared; a task that is still running is not cancelled here.
      this.pendingTask = null;
      this.pendingItem = null;
   }

   /**
    * The track info dialog opens scrolled to the top.
    */
   void prepareTrackInfo()
   {
      this.trackInfoScrollY = 0;
   }

   /**
    * Shows the track info dialog for a stream.
    */
   void showTrackInfo(final AudioItem item, final ListenerStats stats)
   {
      // The pending fetch is cleared at once, but the dialog work is posted to the handler so it
      // runs on the main thread even when called from a task callback.
      this.pendingTask = null;
      this.pendingItem = null;
      if (this.handler != null)
      {
         this.handler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               // Removing dialog 3, rather than only dismissing it, also stops it from being
               // restored after recreation.
               Audio473441.this.removeDialog(3);
               Audio473441.this.setStreamTrackInfo(item, stats);
               Audio473441.this.trackInfoScrollY = 0;
               Audio473441.this.showingTrackInfo = true;
               Audio473441.this.showDialog(2);
               Audio473441.this.isNewBadHtml(item.url);
            }
         });
      }
   }

   private static String getTimeText(int time)
   {
      return TimeFormat.format(time);
   }

   /**
    * Name of the analytics event for this activity type.
    */
   private static String getAnalyticsEventName()
   {
      // Yields audio_event, built from the activity type.
      return "Audio".toLowerCase() + "_event";
   }
   
   /**
    * Hands the playlist to the audio service, keeping the current track if the service plays the same playlist.
    */
   private static void mergePlaylists(Playlist source, AudioService taker)
   {
      if ((taker != null) && (source != null))
      {
         Playlist oldPlaylist = taker.getPlaylist();
         if (oldPlaylist != null)
         {
            Playlist.sync();
            // Equal lists need no index work. A list that does not even match leaves the service
            // on its own list and returns without handing over.
            if (!oldPlaylist.isEqualTo(source))
            {
               if (!oldPlaylist.matches(source))
               {
                  return;
               }
               // The service's current track is located for the new list. The old cursor is kept
               // when it still points at that track; otherwise the track is searched for by item,
               // then by URL. Example: the old cursor says 3, but the service plays an item found
               // at 5 in the new list, so the new cursor becomes 5.
               int index = oldPlaylist.currentIndex();
               if ((index == -1) || !AudioItem.areSame(oldPlaylist.itemAt(index), taker.getCurrentItem()))
               {
                  AudioItem item = taker.getCurrentItem();
                  if (item != null)
                  {
                     index = source.indexOf(item);
                     if (index == -1)
                     {
                        index = source.indexOf(item.url);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }
               // An index that is not valid in the new list, such as -1, leaves its cursor alone.
               if (source.isValidIndex(index))
               {
                  source.setCurrentIndex(index);
               }
            }
            // The service's playback state is copied onto the new list before it replaces the old
            // one.
            source.playbackState = taker.getPlaybackState();
         }
         taker.setPlaylist(source);
         taker.startIndex = 0;
      }
   }
   
   private String getSoundTypeName(int soundType)
   {
      int resId;
      switch (soundType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
         break;
         
         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
         break;
         
         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
         break;
         
         default:
            // Only the three RingtoneManager types are accepted; any other value throws.
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }
      return this.getString(resId);
   }
   
   private boolean isPlayingThisPlaylist()
   {
      // True only when a service is known, this screen has a list, and the two lists match. Every
      // service broadcast and most playback controls depend on this.
      return (this.audioService != null)
         && (this.playlist != null)
         && this.playlist.matches(this.audioService.getPlaylist());
   }

   private boolean isNewBadHtml(String url)
   {
      // True for any non-null URL other than the one last recorded in lastBadHtml; a null URL is
      // never fetched.
      return (url != null) && !url.equals(this.lastBadHtml);
   }

   /**
    * Tells the application to ask the user to give it permission to modify system settings.
    */
   private void requestWriteSettingsPermission(int requestCode, int trackIndex)
   {
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = trackIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            @Override
            public final void onClick(DialogInterface _dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_NEGATIVE:
                     // Cancel
                     Audio473441.this.pendingRequestCode = -1;
                     Audio473441.this.pendingTrackIndex = -1;
                  break;
                  
                  case DialogInterface.BUTTON_POSITIVE:
                     // OK
                     Intent goToSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     goToSettingsIntent.setData(Uri.parse("package:com.zalravio.kadogo.musica.letra.mp3new.hhgj"));
                     // The answer from the system write-settings screen comes back to
                     // onActivityResult under request code 50, with the pending pair still set.
                     Audio473441.this.startActivityForResult(goToSettingsIntent, 50);
                  break;
                  
                  default:
                     // Treat it like a cancel
                     Audio473441.this.pendingRequestCode = -1;
                     Audio473441.this.pendingTrackIndex = -1;
                  break;
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public final void onCancel(DialogInterface _dialog)
            {
               Audio473441.this.pendingRequestCode = -1;
               Audio473441.this.pendingTrackIndex = -1;
            }
         });
   }

   private boolean canWriteSettings()
   {
      // Below API level M, writing settings needs no runtime grant, so true is returned.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * Shows a reusable toast.
    * 
    * @param newText is the text to display in the toast.
    */
   private void showToast(String newText)
   {
      if ((newText != null) && (newText.length() > 0))
      {
         // One toast is reused, so a quick second mode change replaces the text instead of
         // queueing another toast.
         if (this.toast == null)
         {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (this.toast != null)
         {
            this.toast.setText(newText);
            this.toast.show();
         }
      }
   }

   private void loadPlaylist(long maxAge)
   {
      Intent mgr = new Intent("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473441.PlaylistManager.action.LOAD",
                              null,
                              this,
                              Audio473441_PlaylistManager.class);
      mgr.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.FILENAME",
                   "Audio473441_playlist.json");
      // maxAge is passed to the manager as given: onCreate and onRestart use one day, and onCreate
      // uses 0 after recreation while track info was in progress.
      mgr.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(mgr);
   }

   /**
    * Asks the playlist manager to expand the playlist from the track resources.
    */
   private void expandPlaylist()
   {
      Intent mgr = new Intent("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473441.PlaylistManager.action.EXPAND",
                              null,
                              this.getApplicationContext(),
                              Audio473441_PlaylistManager.class);
      // A list with this screen's key, id and modes, but no resources added, is placed in the
      // manager's static slot before the request; the four resource arrays tell the manager what
      // to expand it from.
      Playlist.PlaylistBuilder bld = new Playlist.PlaylistBuilder(this);
      bld.key = "Audio473441/playlist_903173_702461_473441";
      bld.source = Playlist.PlaylistSource.AUTOMATIC;
      bld.order = this.getShuffleMode();
      bld.repeatMode = this.getRepeatMode();
      bld.id = this.getClass()
            .getName();
      Audio473441_PlaylistManager.setCurrentPlaylist(bld.build());
      mgr.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.FILES_RES_ID",
                   R.array.Audio473441_track_files);
      mgr.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.TITLES_RES_ID",
                   R.array.Audio473441_track_titles);
      mgr.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                   R.array.Audio473441_track_descriptions);
      mgr.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                   R.array.Audio473441_track_types);
      mgr.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.FILENAME",
                   "Audio473441_playlist.json");
      mgr.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(mgr);
      // The animation runs until the expanded or error broadcast arrives, or until onStop hides
      // it.
      this.showRefreshing();
   }

   private void savePlaylist()
   {
      Intent mgr = new Intent("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473441.PlaylistManager.action.SAVE",
                              null,
                              this,
                              Audio473441_PlaylistManager.class);
      mgr.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.PlaylistManager.extra.FILENAME",
                   "Audio473441_playlist.json");
      // The playlist is handed to the manager directly, not through the intent.
      Audio473441_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(mgr);
   }

   private boolean hasPhoneService()
   {
      TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      // A missing telephony service is treated as having phone service; only an explicit
      // PHONE_TYPE_NONE counts as none.
      return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * Starts the refresh animation, or remembers to start it once the menu item is available.
    */
   private void showRefreshing()
   {
      if (this.refreshItem != null)
      {
         // Expanding the refresh item's action view shows the progress; the flag is cleared
         // because the animation is now running.
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
         this.startProgressWhenReady = false;
      }
      else
      {
         // Start it when the options menu is created.
         this.startProgressWhenReady = true;
      }
   }

   /**
    * Stops the refresh button and hides the refresh state.
    */
   private void hideRefreshing()
   {
      if (this.refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
      }
      this.startProgressWhenReady = false;
   }

   /**
    * Updates the seek bar, the times, the title and the play buttons from the audio service.
    */
   private void updatePlaybackUi()
   {
      // The seek bar is found again on every call, which also restores it after onStop cleared the
      // field.
      this.seekBar = this.findViewById(R.id.seekbar);
      if (this.seekBar != null)
      {
         if ((this.audioService != null) && this.isPlayingThisPlaylist())
         {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack())
            {
               // The bar's maximum is the track duration, and positions from the service use the
               // same scale.
               this.seekBar.setMax(this.audioService.getDuration());
               {
                  // The service title is used only when no title view is cached, nothing has been
                  // written, or the text is no_track, so other messages such as errors stay until
                  // replaced.
                  if ((this.titleView == null) || (this.statusText == null)
                      || this.statusText.equals(this.getString(R.string.no_track)))
                  {
                     this.setTrackTitle(this.audioService.getTrackTitle());
                  }
               }
               int currentTime = this.audioService.getPosition();
               String text;
               // -1 from the service means no position; the bar then shows 0 and the text 0:00.
               if (currentTime != -1)
               {
                  this.seekBar.setProgress(currentTime);
                  text = getTimeText(currentTime);
               }
               else
               {
                  this.seekBar.setProgress(0);
                  text = "0:00";
               }
               this.setCurrentTimeText(text);
               int totalTime = this.audioService.getDuration();
               text = (totalTime != -1) ? getTimeText(totalTime) : "0:00";
               this.setTotalTimeText(text);
               // Polling starts only while the track plays; progressUpdater then reposts itself
               // every second.
               if (this.audioService.isPlaying())
               {
                  this.seekBar.postDelayed(this.progressUpdater, 1000);
               }
            }
            else
            {
               this.seekBar.setProgress(0);
            }
            
            // This is a user controller, so we should handle the events.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  // Only drags by the user seek the service, and only on this list; the time text
                  // follows the thumb either way.
                  if (fromUser && (Audio473441.this.audioService != null))
                  {
                     // Only seek if we're on this playlist.
                     if (Audio473441.this.isPlayingThisPlaylist())
                     {
                        Audio473441.this.audioService.seekTo(progress);
                     }
                     // Update the text while the user is dragging the thumb.
                     String text = getTimeText(progress);
                     Audio473441.this.setCurrentTimeText(text);
                  }
               }

               public void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               public void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });
            
            // Shows the correct play button.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         }
         else
         {
            // No data so we can't allow seeking and such.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            
            // Changing the state affects all tracks.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
   
   /**
    * Update the progress bar.
    */
   private Runnable progressUpdater = new Runnable()
   {
      public void run()
      {
         // Don't bother to update if there's no service.
         if (Audio473441.this.audioService != null)
         {
            if (Audio473441.this.seekBar != null)
            {
               String text;
               // Each run reads the service position and reschedules itself one second later while
               // the service still plays; once playback stops, polling ends until updatePlaybackUi
               // starts it again.
               int currentTime = Audio473441.this.audioService.getPosition();
               if (currentTime != -1)
               {
                  Audio473441.this.seekBar.setProgress(currentTime);
                  text = getTimeText(currentTime);
               }
               else
               {
                  Audio473441.this.seekBar.setProgress(currentTime);
                  text = "0:00";
               }
               Audio473441.this.setCurrentTimeText(text);
               if (Audio473441.this.audioService.isPlaying())
               {
                  Audio473441.this.seekBar.postDelayed(Audio473441.this.progressUpdater, 1000);
               }
            }
         }
      }
   };
   
   /**
    * Changes the total time text.
    */
   private void setTotalTimeText(String value)
   {
      if (this.totalTimeView == null)
      {
         this.totalTimeView = this.findViewById(R.id.time_total);
      }
      if (this.totalTimeView != null)
      {
         this.totalTimeView.setText(value);
      }
   }
   
   /**
    * Changes the current time text.
    */
   private void setCurrentTimeText(String value)
   {
      if (this.currentTimeView == null)
      {
         // The current time view is cached after the first lookup; the blink timer and
         // stopBlinking use the same field.
         this.currentTimeView = this.findViewById(R.id.time_current);
      }
      if (this.currentTimeView != null)
      {
         this.currentTimeView.setText(value);
      }
   }

   /**
    * Changes the bottom view title, which might be a message about a track or a status message.
    */
   private void setTrackTitle(String value)
   {
      // statusText is updated even when no title view exists, so saved state still holds the last
      // title.
      this.statusText = value;
      if (this.titleView == null)
      {
         this.titleView = this.findViewById(R.id.track_title);
      }
      if (this.titleView != null)
      {
         this.titleView.setText(value);
      }
   }

   /**
    * Plays the clicked track.
    */
   @Override
   public void onItemSelected(int trackNumber)
   {
      // Negative row numbers from the adapter are ignored.
      if (trackNumber < 0)
      {
         return;
      }
      this.playTrack(trackNumber);
      Audio473441.getAnalyticsEventName();
      this.getActivityTitleForAnalytics();
   }

   @Override
   public void populateContextMenu(ContextMenu menu, int trackNumber)
   {
      // Each entry's group id names the action and its item id carries the row, and
      // onContextItemSelected reads both back: group 6 is track info, 1 to 3 the sound types and 4
      // share, while the cache actions come from the adapter.
      if ((this.playlist != null) && this.playlist.isValidIndex(trackNumber))
      {
         AudioItem item = this.playlist.itemAt(trackNumber);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item; otherwise the header falls back
            // to a generic title.
            menu.add(6, trackNumber, Menu.NONE, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle( R.string.audio_context_menu_title);
         }
         if (this.ringtoneEnabled && this.hasPhoneService())
         {
            menu.add(1, trackNumber, Menu.NONE, R.string.audio_context_menu_ringtone);
         }
         if (this.notificationEnabled)
         {
            menu.add(2, trackNumber, Menu.NONE, R.string.audio_context_menu_notification_sound);
         }
         if (this.alarmEnabled)
         {
            menu.add(3, trackNumber, Menu.NONE, R.string.audio_context_menu_alarm_sound);
         }
         if (this.shareInContextMenu)
         {
            menu.add(4, trackNumber, Menu.NONE, R.string.audio_context_menu_share);
         }
         AudioListAdapter.addCacheActions(menu, trackNumber, this.playlist, this.cacheService, this.audioService);
      }
   }
   
   /**
    * Handles the track context menu.
    * 
    * @param menuItem is the menu item being clicked.
    * @return true if the click was handled.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      // handled starts true, so every known group counts as handled even when it does nothing,
      // such as a sound type that is switched off.
      boolean handled = true;
      int selection = menuItem.getItemId();
      // An item id of -1 carries no row and goes to the base class.
      if (selection != -1)
      {
         int group = menuItem.getGroupId();
         // Live and non-live items start the same way: the item is remembered and the progress
         // dialog is shown, and its prepare step starts the fetch.
         if (group == 6)
         {
            if (this.playlist != null)
            {
               AudioItem trackItem = this.playlist.itemAt(selection);
               if (trackItem != null)
               {
                  if (!trackItem.source.isLive())
                  {
                     this.pendingItem = trackItem;
                     Audio473441.this.showDialog(3);
                  }
                  else
                  {
                     this.pendingItem = trackItem;
                     Audio473441.this.showDialog(3);
                  }
               }
            }
         }
         else
         {
            switch (group)
            {
               case 1:
                  // Each sound type first needs the write-settings permission. Without it the user
                  // is sent to the system screen, and onActivityResult resumes with the same code
                  // and row.
                  if (this.ringtoneEnabled)
                  {
                     if (this.canWriteSettings())
                     {
                        this.setRingtoneWithStoragePermission(1, selection);
                     }
                     else
                     {
                        this.requestWriteSettingsPermission(1, selection);
                     }
                  }
               break;
               
               case 2:
                  if (this.notificationEnabled)
                  {
                     if (this.canWriteSettings())
                     {
                        this.setRingtoneWithStoragePermission(2, selection);
                     }
                     else
                     {
                        this.requestWriteSettingsPermission(2, selection);
                     }
                  }
               break;
               
               case 3:
                  if (this.alarmEnabled)
                  {
                     if (this.canWriteSettings())
                     {
                        this.setRingtoneWithStoragePermission(3, selection);
                     }
                     else
                     {
                        this.requestWriteSettingsPermission(3, selection);
                     }
                  }
               break;

               case 4:
               {
                  if (this.shareInContextMenu)
                  {
                     // Open the share dialog here.
                     String shareText = "";
                     Intent sendIntent = null;
                     if (this.playlist != null)
                     {
                        AudioItem item = this.playlist.itemAt(selection);
                        if (item != null)
                        {
                           shareText = this.buildTrackLabel(item);
                           if (shareText.length() == 0)
                           {
                              String name = AppNames.getName(this, appNameRes);
                              shareText = this.getString(R.string.listening_to, name);
                           }
                           sendIntent = new Intent();
                           sendIntent.setAction(Intent.ACTION_SEND);
                           sendIntent.setType("text/plain");
                           sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                           Toast.makeText(this,
                                          R.string.error_could_not_get_selected_item,
                                          Toast.LENGTH_LONG)
                                 .show();
                        }
                     }
                     else
                     {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG)
                              .show();
                     }
                     if (sendIntent != null)
                     {
                        this.startActivity(sendIntent);
                     }
                  }
               }
               break;
               
               // Group 11 downloads the track and asks for it to be played when the download ends.
               // The play request is packed into a PendingIntent that is handed to the cache
               // service.
               case 11:
                  if (this.playlist != null)
                  {
                     AudioItem item = this.playlist.itemAt(selection);
                     if ((item != null) && item.isDownloadable() && !item.source.isLive())
                     {
                        // Download the track and play it once the download has finished.
                        int pendingCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent autoPlayIntent = new Intent("com.zalravio.kadogo.musica.letra.mp3new.hhgj.audio.action.PLAY",
                                                           null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.TRACK_INDEX",
                                                selection);
                        autoPlayIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                           // The play request carries the row, this list's id, the manager prefix,
                           // the title when present, and a PendingIntent that loads
                           // Audio473441_playlist.json through the manager.
                           autoPlayIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.PLAYLIST_ID",
                                                   currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra(
                              "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.PLAYLIST_MANAGER_PREFIX",
                              Audio473441_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                           autoPlayIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.TITLE", title);
                        }
                        Intent loadPlaylist = Audio473441_PlaylistManager.loadIntent(this, "Audio473441_playlist.json");
                        autoPlayIntent.putExtra(
                              "com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.PLAYLIST_LOAD_INTENT",
                              PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, PendingIntent.FLAG_IMMUTABLE));
                        // Each PendingIntent takes its own request code from RequestCodes, so
                        // requests for different tracks do not replace one another.
                        PendingIntent cacheEndedPending = PendingIntent.getService(this, pendingCode, autoPlayIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (cacheEndedPending != null)
                        {
                           // With the cache service bound, the download starts directly. Otherwise
                           // a DOWNLOAD intent with AUTOPLAY true and the same PendingIntent is
                           // sent to it.
                           if (this.cacheService != null)
                           {
                              this.cacheService.download(item.url, false, true, cacheEndedPending);
                           }
                           else
                           {
                              Intent downloadIntent = new Intent(
                                    "com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                              downloadIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.FROM_URI", item.url);
                              downloadIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.AUTOPLAY", true);
                              downloadIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.AUTOPLAY_INTENT",
                                                 cacheEndedPending);
                              this.startService(downloadIntent);
                           }
                           Audio473441.getAnalyticsEventName();
                           this.getActivityTitleForAnalytics();
                        }
                        else
                        {
                           Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                 .show();
                        }
                     }
                  }
               break;
               
               // Group 12 downloads for later. A bound cache service queues the download;
               // otherwise a DOWNLOAD intent without an autoplay intent is sent.
               case 12:
                  if (this.playlist != null)
                  {
                     AudioItem item = this.playlist.itemAt(selection);
                     if ((item != null) && item.isDownloadable() && !item.source.isLive())
                     {
                        if (this.cacheService != null)
                        {
                           this.cacheService.queueDownload(item.url);
                        }
                        else
                        {
                           // Download without autoplay.
                           Intent downloadIntent = new Intent(
                                 "com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCache.action.DOWNLOAD",
                                 null,
                                 this.getApplicationContext(),
                                 AudioCacheService.class);
                           downloadIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.FROM_URI", item.url);
                           downloadIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.AUTOPLAY", false);
                           this.startService(downloadIntent);
                        }
                     }
                  }
               break;
               
               case 13:
                  // Cancelling needs the bound cache service; without it this selection does
                  // nothing.
                  if ((this.playlist != null) && (this.cacheService != null))
                  {
                     AudioItem item = this.playlist.itemAt(selection);
                     if (item != null)
                     {
                        this.cacheService.cancelDownload(item.url);
                     }
                  }
               break;

               // Groups 14 and 15 both start the row through playTrack.
               case 14:
               case 15:
                  this.playTrack(selection);
                  Audio473441.getAnalyticsEventName();
                  this.getActivityTitleForAnalytics();
               break;
               
               case 16:
                  // Pause and stop act only on the row the service is currently playing in this
                  // list; on any other row they do nothing.
                  if ((this.audioService != null) && this.isPlayingThisPlaylist() && this.playlist.isCurrent(selection))
                  {
                     this.audioService.startIndex = 0;
                     this.audioService.setAutoPlay(false);
                     Intent pauseIntent = new Intent(
                           this.audioService.getPauseAction(),
                           null,
                           this,
                           this.audioService.getClass());
                     this.startService(pauseIntent);
                  }
               break;

               case 17:
                  if ((this.audioService != null) && this.isPlayingThisPlaylist() && this.playlist.isCurrent(selection))
                  {
                     this.audioService.startIndex = 0;
                     this.audioService.setAutoPlay(false);
                     Intent stopIntent = new Intent(
                           this.audioService.getStopAction(),
                           null,
                           this,
                           this.audioService.getClass());
                     this.startService(stopIntent);
                  }
               break;

               // Group 18 rewinds: the playing row seeks to 0, and the stored progress for the
               // row's id is set to 0 when the cache service is bound. The list is redrawn only if
               // something changed.
               case 18:
                  if ((this.audioService != null) && (this.playlist != null))
                  {
                     boolean changed = false;
                     if (this.isPlayingThisPlaylist() && this.playlist.isCurrent(selection))
                     {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null)
                        {
                           this.cacheService.setProgress(this.playlist.idAt(selection), 0);
                        }
                        changed = true;
                     }
                     else if (this.cacheService != null)
                     {
                        this.cacheService.setProgress(this.playlist.idAt(selection), 0);
                        changed = true;
                     }
                     if (changed)
                     {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                           adapter.notifyDataSetChanged();
                        }
                     }
                  }
               break;

               // Group 19 deletes the cached copy, either directly or, when the cache service is
               // not bound, through a DELETE intent.
               case 19:
                  if (this.playlist != null)
                  {
                     AudioItem item = this.playlist.itemAt(selection);
                     if (item != null)
                     {
                        if (this.cacheService != null)
                        {
                           this.cacheService.deleteCachedFile(item.url);
                        }
                        else
                        {
                           Intent deleteIntent = new Intent(
                                 "com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioCache.action.DELETE",
                                 null,
                                 this.getApplicationContext(),
                                 AudioCacheService.class);
                           deleteIntent.putExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.FROM_URI", item.url);
                           this.startService(deleteIntent);
                        }
                     }
                  }
               break;

               default:
                  handled = super.onContextItemSelected(menuItem);
               break;
            }
         }
         
      }
      else
      {
         handled = super.onContextItemSelected(menuItem);
      }
      return handled;
   }
}
