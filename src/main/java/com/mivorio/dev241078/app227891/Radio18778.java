/*
 * Drives a radio playlist screen. It shows a Playlist in a RecyclerView, hands that playlist to a
 * bound AudioService for playback, and mirrors the service's state, position and status text from
 * local broadcasts. The playlist is built straight from string-array resources, or, when those
 * resources are expandable, it comes from Radio18778_PlaylistManager. That manager service is
 * started with LOAD, EXPAND or SAVE intents, gets the playlist through a static setter, and
 * answers with broadcasts that PlaylistManagerReceiver handles. onStart binds the audio service
 * and registers the receivers, and onStop unbinds and unregisters them, so playback broadcasts
 * only reach this screen between those calls. Context-menu group ids pick per-track actions
 * (share, track info, cache downloads, ringtones), and the ringtone flow is carried across
 * permission steps in pendingRequestCode and pendingTrackIndex.
 */
package com.mivorio.dev241078.app227891;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

import android.support.v4.content.ContextCompat;
import unnamed.LocalBroadcaster;
import unnamed.MenuItemHelper;
import unnamed.ShareTextHelper;
import unnamed.AdBannerHelper;
import unnamed.AssetInfoTask;
import unnamed.PlaylistAdapter;
import unnamed.CacheBindingHolder;
import unnamed.BlinkController;
import unnamed.BackgroundTask;
import unnamed.CachePrefs;
import unnamed.LocalBinder;
import unnamed.TimeFormatter;
import unnamed.TrackLoadTask;
import unnamed.PlaybackMode;
import unnamed.PlaylistStatus;
import unnamed.IdGenerator;
import unnamed.ItemInfo;
import unnamed.MediaSource;
import unnamed.ThemeAttrs;

/**
 * The adapter reports row taps through onItemClick and builds row context menus through
 * onCreateItemContextMenu; the transport buttons report to onClick.
 */
public class Radio18778 extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean enabled = true;
  /**
   * Shared by all instances of this activity; isParentReachable queries it with the "material"
   * key.
   */
  private static MivorioActivity.ParentChecker themeChecker =
      new MivorioActivity.ParentChecker();

  // P R O T E C T E D  F I E L D S

  protected RecyclerView playlistView;
  /**
   * Used by saveScrollPosition and restoreScrollPosition to persist the first fully visible row.
   */
  protected LinearLayoutManager layoutManager;

  // F I E L D S

  int defaultArtId = -1;
  /**
   * Holds the ringtone, alarm or notification request while the user is on the settings screen or
   * a permission prompt; -1 means none, and every decline, cancel or finished result resets it.
   */
  private int pendingRequestCode = -1;
  /**
   * Track index of that same pending request, reset to -1 together with pendingRequestCode.
   */
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlaybackMode playbackMode = PlaybackMode.STREAM;
  /**
   * One Toast reused by showToast, so repeated messages replace its text.
   */
  private Toast toast = null;
  /**
   * Overwritten by applyThemeColors, which onCreate calls, so these initial values only show
   * before that.
   */
  private int accentColor = 0xdfffffff;
  private int secondaryColor = 0xdfffffff;
  /**
   * True once onServiceConnected has run, false again after onStop or an unexpected disconnect.
   */
  private boolean serviceBound = false;
  private boolean cacheBound = false;
  /**
   * Set before bindService so a second onStart or playTrack before the connection arrives does not
   * bind again; onStop unbinds when either this or serviceBound is set.
   */
  private boolean bindRequested = false;
  /**
   * Decides whether onRestart re-checks the manager and whether onStop saves the playlist; kept
   * across recreation in the saved state.
   */
  private boolean playlistExpandable = false;
  /**
   * These flags gate both the context-menu entries and the matching handlers in
   * onContextItemSelected.
   */
  private boolean canSetRingtone = false;
  private boolean canSetAlarm = false;
  private boolean canSetNotification = false;
  private boolean canShare = true;
  private boolean showShareAction = true;
  /**
   * Request to play track 0 once both service and playlist exist; onServiceConnected or
   * refreshPlaylistView consumes it and clears it.
   */
  private boolean autoPlayFirst = false;
  /**
   * True while the info dialog is meant to be shown; onPrepareDialog fills it only when set, and
   * OK or cancel clears it.
   */
  boolean showingTrackInfo = false;
  /**
   * Phase of the time blink, flipped on every blinker run.
   */
  private boolean blinkVisible = false;
  /**
   * Marks that this instance is being retained across a configuration change; onPause resets it.
   */
  private boolean configChanging = false;

  /**
   * The no-argument Handler binds to the creating thread's looper, so task callbacks post their
   * dialog work back onto that thread.
   */
  private final Handler handler = new Handler();
  /**
   * Obtained in onCreate; all receiver registration and removal in onStart and onStop go through
   * it.
   */
  private LocalBroadcaster broadcastManager;

  private int lastRotation = -1;
  /**
   * Track index from the AutoPlayTrack extra, -1 when none; consumed once by onServiceConnected or
   * refreshPlaylistView.
   */
  private int autoPlayTrack = -1;

  // P A C K A G E  F I E L D S

  private View infoView;
  /**
   * Scroll offset of the info dialog, restored by a posted scrollTo in onPrepareDialog and reset
   * to 0 for fresh info.
   */
  int infoScrollY;
  /**
   * The track* fields are written by showTrackInfo, read by onPrepareDialog for dialog 2, and
   * round-trip through the saved instance state.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Item whose info is being looked up; non-null from the context-menu choice until showTrackInfo
   * or a cancel clears it, and parcelled on save.
   */
  AudioItem trackInfoItem;
  /**
   * The running info lookup, cancelled when the loading dialog is cancelled and in onDestroy.
   */
  BackgroundTask pendingTask;
  /**
   * Uri of the last stream whose probe returned no info, so hasNewBadHtml can skip probing it
   * again; volatile because task callbacks write it.
   */
  volatile String lastBadHtml;

  // S E R V I C E  C O N N E C T I O N S

  private ServiceConnection audioServiceConnection =
      new ServiceConnection() {

        // Runs once a bind from onStart or playTrack succeeds. It stores the service, refreshes
        // the controls and reconciles playlists: a non-empty service playlist that isSameAs ours
        // replaces our instance, so both sides share one object. A missing or empty one is given
        // ours, and a different non-empty one is not replaced here. Pending auto-play is handled
        // last, because playTrack needs the service.
        @Override
        public final void onServiceConnected(ComponentName className,
                                         IBinder service) {
          // This is called when the connection with the service has been
          // established, giving us the service object we can use to
          // interact with the service.  Because we have bound to a explicit
          // service that we know is running in our own process, we can
          // cast its IBinder to a concrete class and directly access it.
          LocalBinder binder = (LocalBinder) service;

          // The service comes from the binder's serviceRef; the checks below treat a null result
          // as no service, which skips the playlist syncing.
          audioService = (AudioService) binder.serviceRef.get();
          serviceBound = true;

          updatePlaybackUi();
          // A service already paused on this playlist starts the time blinking at once, the same
          // display a Paused broadcast would set.
          if (audioService != null && isPlaybackOfPlaylist() &&
              audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
          if (playlist != null && audioService != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null && svcPlaylist.size() != 0) {
              // Adopting the service's instance keeps its current index and player state, and the
              // adapter is re-pointed so the rows reflect it.
              if (playlist.isSameAs(svcPlaylist)) {
                playlist = svcPlaylist;
                // playerType is set to 3 wherever this activity hands the service a playlist;
                // setAutoStart(false) accompanies it here and in playTrack.
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                PlaylistAdapter adapter =
                    (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                  adapter.setPlaylist(svcPlaylist);
                }
              }
            } else {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
              audioService.setAutoStart(false);
            }
            // A specific track from the AutoPlayTrack extra wins over autoPlayFirst, and both are
            // cleared so the request fires once. This runs only when the playlist already exists;
            // otherwise refreshPlaylistView consumes the requests later.
            if (autoPlayTrack >= 0) {
              playTrack(autoPlayTrack);
              autoPlayTrack = -1;
              autoPlayFirst = false;
            } else if (autoPlayFirst) {
              playTrack(0);
              autoPlayFirst = false;
            }
          }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
          // This is called when the connection with the service has been
          // unexpectedly disconnected -- that is, its process crashed.
          serviceBound = false;
        }
      };

  /**
   * Cache-service connection; once connected, audioCacheService is used directly by the
   * context-menu handlers and CacheSyncTask instead of DOWNLOAD or DELETE intents.
   */
  private ServiceConnection cacheServiceConnection =
      new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                         IBinder service) {
          // This is called when the connection with the service has been
          // established, giving us the service object we can use to
          // interact with the service.  Because we have bound to a explicit
          // service that we know is running in our own process, we can
          // cast its IBinder to a concrete class and directly access it.
          LocalBinder binder = (LocalBinder) service;

          audioCacheService = (AudioCacheService) binder.serviceRef.get();
          cacheBound = true;
          // The service's current file is set before loadAndMerge is handed this activity's own
          // cache file.
          audioCacheService.setCurrentFile("audio_cache.dat");

          audioCacheService.loadAndMerge("Radio18778_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
          // This is called when the connection with the service has been
          // unexpectedly disconnected -- that is, its process crashed.
          cacheBound = false;
          // The session holder is dropped with the binding, while audioCacheService itself is left
          // as it was.
          cacheSession = null;
        }
      };

  /**
   * Each receiver field is non-null exactly while that receiver is registered: onStart creates and
   * registers it, onStop unregisters and nulls it, so a repeated onStart never registers twice.
   */
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Each run toggles timeView between visible and invisible to make the paused-time blink.
   * Stopping can leave the view on its invisible phase, so every place that stops the blinker also
   * forces an existing timeView back to VISIBLE.
   */
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public final void run() {
            if (timeView != null) {
              timeView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
              blinkVisible = !blinkVisible;
            }
          }
        });
  private CacheBindingHolder cacheSession;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Cancelled in onStop; its result only reaches the list in onPostExecute when it was not
   * cancelled.
   */
  private CacheSyncTask cacheTask;
  /**
   * Records a refresh-spinner request made before the options menu existed; onCreateOptionsMenu
   * replays it once refreshMenuItem is found, and it survives recreation.
   */
  private boolean progressPending;
  /**
   * Whether the refresh action stays in the options menu; set when the playlist resources are
   * expandable and kept across recreation.
   */
  private boolean needRefreshAction;

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Null when the menu is not built yet or the refresh item was removed; the spinner helpers test
   * it before touching the item.
   */
  private MenuItem refreshMenuItem;

  @Override
  protected boolean isParentReachable() {
    return themeChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.title_radio_18778);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /**
   * Builds the event name from the activity type: "Radio" lowercased plus "_event" gives
   * "radio_event".
   */
  private static String getEventName() {
    String rv = "Radio";
    rv = rv.toLowerCase() + "_event";
    return rv;
  }

  /**
   * Turns AudioService playback broadcasts into updates of the status text, time, seek bar,
   * transport buttons and list rows.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Every action is ignored unless the service is playing this activity's playlist, so
      // playback started elsewhere does not change this screen.
      if (!isPlaybackOfPlaylist()) {
        return;
      }

      if ("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED".equals(action)) {
        String stateName =
            intent.getStringExtra("com.mivorio.dev241078.app227891.extra.STATE");
        int playerType =
            intent.getIntExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 0);
        // valueOf needs the STATE extra to be the exact name of a PlayerState constant; a missing
        // extra or unknown name throws rather than being skipped.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
        switch (state) {
          // Preparing: a new track is loading, so the status comes from the service, the controls
          // show the playing layout, blinking stops and time and seek bar restart at zero.
          case Preparing: {
            if (audioService != null) {
              setNowPlayingText(audioService.getNowPlayingText());
            }
            updateTransportButtons(true);
            if (blinker != null && timeView != null) {
              blinker.stop();
              timeView.setVisibility(View.VISIBLE);
            }
            if (progressBar != null) {
              progressBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          }

          case Playing: {
            updatePlaybackUi();
            updateTransportButtons(true);
            if (blinker != null && timeView != null) {
              blinker.stop();
              timeView.setVisibility(View.VISIBLE);
            }
            break;
          }

          // Paused keeps the last position on screen and blinks the time text instead of resetting
          // it.
          case Paused: {
            updateTransportButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          }

          case Stopped: {
            // onStop nulls progressBar, so it is looked up again before being reset.
            if (progressBar == null) {
              progressBar = (SeekBar) findViewById(R.id.seek_bar);
            }
            if (progressBar != null) {
              progressBar.setProgress(0);
            }
            setTimeText("0:00");
            updateTransportButtons(false);
            if (blinker != null && timeView != null) {
              blinker.stop();
              timeView.setVisibility(View.VISIBLE);
            }
            // The status line is blanked unless it already shows the not-playing string, which is
            // left in place.
            if (statusText != null &&
                !statusText.equals(getString(R.string.not_playing))) {
              setNowPlayingText("");
            }
            break;
          }

          default:
            break;
        }
        // The whole list is rebound after any state change so rows drawn from the playlist pick up
        // the new state.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED".equals(action)) {
        // Both branches format the same SEEK_POSITION extra, 0 when absent; the seek bar moves
        // only when it exists, since onStop nulls it.
        if (progressBar != null) {
          int seekPosition =
              intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
          progressBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        } else {
          int seekPosition =
              intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
          action)) {
        String text =
            intent.getStringExtra("com.mivorio.dev241078.app227891.extra.NOW_PLAYING_TEXT");
        // A missing or empty text becomes the not-playing string. A non-empty text is blanked
        // while the service is stopped and the status line shows something other than not-playing;
        // for example, a title arriving after Stop clears the line instead of showing the title.
        if (text != null && text.length() != 0) {
          if (audioService != null &&
              audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
              statusText != null &&
              !statusText.equals(getString(R.string.not_playing))) {
            text = "";
          }
        } else {
          text = getString(R.string.not_playing);
        }
        setNowPlayingText(text);
      } else if ("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev241078.app227891.broadcast.ERROR".equals(action)) {
        // Errors replace the status line; a broadcast without a message leaves it unchanged.
        String message =
            intent.getStringExtra("com.mivorio.dev241078.app227891.extra.ERROR_MESSAGE");
        if (message != null) {
          setNowPlayingText(message);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Handles Radio18778_PlaylistManager results. The loaded or expanded playlist is not in the
   * intent; it is read from the manager's static getCurrentPlaylist().
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev241078.app227891.Radio18778.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // oldMatch must be computed before playlist is replaced. It is true when the service has
        // no playlist, or plays one that isSameAs the current one, and only then is the service
        // moved onto the new instance below.
        boolean oldMatch = false;
        if (audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameAs(playlist))) {
          oldMatch = true;
        }
        // Repeat comes from the REPEAT_MODE preference, OFF when unset. Shuffle comes from
        // getPlaylistMode.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
            getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        // A null result leaves the current playlist and the service untouched.
        Playlist loaded = Radio18778_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Order matters: syncServicePlaylist carries the service's current track into the new
          // playlist before the adapter shows it and before savePlaylist writes it.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          savePlaylist();
          // oldMatch can only be true with a non-null audioService, so no further check is needed.
          if (oldMatch) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          if (audioService != null && isPlaybackOfPlaylist() &&
              audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev241078.app227891.Radio18778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // We need to expand the playlist.
        expandPlaylist();
      } else if ("com.mivorio.dev241078.app227891.Radio18778.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Handled like PLAYLIST_LOADED except that nothing is saved here, since expandPlaylist
        // asked the manager to save after expanding. The refresh spinner is hidden even when no
        // playlist came back.
        boolean oldMatch = false;
        if (audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameAs(playlist))) {
          oldMatch = true;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
            getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loaded = Radio18778_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (oldMatch) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshAction();
      } else if ("com.mivorio.dev241078.app227891.Radio18778.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Do nothing.
      } else if ("com.mivorio.dev241078.app227891.Radio18778.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
        // ERROR_EXPANDING has an effect, stopping the refresh spinner.
        String message = intent.getStringExtra(
            "com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS");
        if (message != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(message);
          switch (status) {
            case ERROR_EXPANDING: {
              hideRefreshAction();
              break;
            }
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
   * manager counts as telephony being present.
   */
  private boolean hasTelephony() {
    TelephonyManager mgr = (TelephonyManager)
      getSystemService(Context.TELEPHONY_SERVICE);
    if (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      return true;
    }
    return false;
  }

  /**
   * True only for MEDIA_MOUNTED; read-only and every other storage state count as not mounted.
   */
  private static boolean isStorageMounted() {
    // Determine whether external storage is mounted.
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  // P U B L I C  M E T H O D S

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(
        R.array.parent_class_names);
  }

  /**
   * A negative index means no row and is ignored; any other index is played through playTrack.
   */
  @Override
  public final void onItemClick(int index) {
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Built per long-pressed row: every entry's item id is the track index and its group id names
   * the action that onContextItemSelected switches on. Nothing is added for an invalid index, the
   * info entry needs a non-null item, and the ringtone entry also needs telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem audioItem = playlist.getItem(index);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, index, 0, R.string.menu_show_info);
      } else {
        menu.setHeaderTitle(R.string.context_menu_title);
      }
      if (canSetRingtone && hasTelephony()) {
        menu.add(1, index, 0, R.string.menu_set_ringtone);
      }
      if (canSetAlarm) {
        menu.add(2, index, 0, R.string.menu_set_notification);
      }
      if (canSetNotification) {
        menu.add(3, index, 0, R.string.menu_set_alarm);
      }
      if (canShare) {
        menu.add(4, index, 0, R.string.menu_share_track);
      }
    }
  }

 /**
  * Before the menu exists the request is parked in progressPending, so a spinner asked for during
  * onCreate still appears once the menu is built.
  */
 private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemHelper.showProgress(refreshMenuItem);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemHelper.hideProgress(refreshMenuItem);
    }
    progressPending = false;
  }

  /**
   * Resolves the shuffle mode in order: the PLAYLIST_MODE preference, then the current playlist's
   * mode, then the service's, then SEQUENTIAL. For example, with nothing saved, no playlist and a
   * service in SHUFFLE, SHUFFLE is returned. A stored name that is not a ShuffleMode constant
   * makes valueOf throw.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Playback preferences (PLAYLIST_MODE, REPEAT_MODE) live in this named file, separate from the
   * per-activity getPreferences file that holds the scroll position.
   */
  private SharedPreferences getPrefs() {
    SharedPreferences prefs = getSharedPreferences(
        "com.mivorio.dev241078.app227891.AudioActivity", Context.MODE_PRIVATE);
    return prefs;
  }

  /**
   * Reads the row saved by saveScrollPosition, defaulting to 0, and applies it only when the
   * layout manager exists.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Stores the first fully visible row, with -1 (no row fully visible) stored as 0. With a
   * playlist it also records the player state and current track. Without a layout manager nothing
   * is written. commit writes synchronously, so the values are stored before the caller continues.
   */
  private void saveScrollPosition() {
    int index = 0;
    if (layoutManager != null) {
      index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
    } else {
      return;
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex",index);
        if (playlist != null) {
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * True only when both exist and our playlist isSameAs the service's; broadcasts, transport
   * buttons and UI refreshes are gated on it.
   */
  private boolean isPlaybackOfPlaylist() {
    // If we have a playlist...
    if (audioService != null && playlist != null) {
      // ...and it matches the service's playlist, then it's a playlist.
      if (playlist.isSameAs(audioService.getPlaylist())) {
        return(true);
      }
    }
    return(false);
  }

  /**
   * Pulls state from the service instead of waiting for broadcasts; called after binding, in
   * onStart, after playTrack and on a Playing broadcast. The status text is reloaded only while
   * nowPlayingView is null, which onStop and playTrack arrange.
   */
  private void updatePlaybackUi() {
    if (audioService == null) return;
    if (isPlaybackOfPlaylist()) {
      if (audioService.hasTrack()) {
        if (nowPlayingView == null) {
          setNowPlayingText(audioService.getNowPlayingText());
        }
        int seekPosition = audioService.getPosition();
        // A position of -1 means none is known and shows as 0:00.
        if (seekPosition != -1) {
          setTimeText(TimeFormatter.format(seekPosition));
        } else {
          setTimeText("0:00");
        }
        // Removing before posting keeps a single progressUpdater chain pending even when this runs
        // repeatedly.
        if (audioService.isPlaying() && timeView != null) {
          timeView.removeCallbacks(progressUpdater);
          timeView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setTimeText("0:00");
      }
      updateTransportButtons(audioService.isPlaying());
    }
  }

  /**
   * Ticks once a second while the service plays: each run shows the service position and reposts
   * itself only while still playing, so the chain ends by itself on pause or stop. It reposts on
   * the seek bar when one exists and on timeView otherwise.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
	  public final void run() {
			  if (audioService != null) {
        if (progressBar != null) {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            progressBar.setProgress(seekPosition);
            setTimeText(TimeFormatter.format(seekPosition));
          } else {
            progressBar.setProgress(seekPosition);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            progressBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            setTimeText(TimeFormatter.format(seekPosition));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
   }
  };

  /**
   * The playlist travels through the manager's static setCurrentPlaylist rather than the intent,
   * so it must be set before startService.
   */
  private void savePlaylist() {
    // We need the service to save the playlist.
    Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio18778.PlaylistManager.action.SAVE", null,
      this, Radio18778_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio18778_playlist.json");
    Radio18778_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Hands targetPlaylist to the service while keeping its place. If the service's playlist is not
   * isEqualTo the current field and not isSameAs the target, it returns and the service keeps its
   * own. Otherwise the service's index is reused unless it is -1 or holds another item than the
   * service's current one; then that item is looked up in the target by item, then by uri.
   * Example: index -1 with current item X at position 6 of the target sets the target to 6; if X
   * is found neither way, the target index is left alone.
   */
  private void syncServicePlaylist(Playlist targetPlaylist) {
    if (audioService != null && targetPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isEqualTo((Object) playlist)) {
          if (!servicePlaylist.isSameAs(targetPlaylist)) {
            return;
          }
          // Carry the service's current track over to the new playlist.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
              audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = targetPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = targetPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (targetPlaylist.isValidIndex(index)) {
            targetPlaylist.setCurrentIndex(index);
          }
        }
        // The player state is copied whenever the service had a playlist, even when the index was
        // not carried over.
        targetPlaylist.playerState = audioService.getPlayerState();
      }
      // Also reached when the service had no playlist, which simply hands the target over.
      audioService.setPlaylist(targetPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Starts an asynchronous expansion. A skeleton playlist with the path, the current shuffle mode
   * and repeat OFF goes into the manager's static slot, and the intent names the four string-array
   * resources and asks for a save afterwards. The answer comes back as PLAYLIST_EXPANDED, or as
   * ERROR with ERROR_EXPANDING, and both hide the refresh spinner shown here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio18778.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Radio18778_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.path = "Radio18778/radio_playlist_227891_241078_18778";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    // ownerClassName records this activity's class name in the built playlist.
    builder.ownerClassName = getClass().getName();
    Radio18778_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID",
        R.array.radio_18778_files);
    intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID",
        R.array.radio_18778_titles);
    intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.radio_18778_descriptions);
    intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.radio_18778_track_types);
    intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio18778_playlist.json");
    intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Creates the adapter on first use, otherwise re-points it at the current playlist, then
   * restores the saved scroll row. Pending auto-play runs only when the service is stopped, or
   * paused on another playlist, so a playing service is not interrupted. autoPlayTrack is cleared
   * whether or not it played; without a service both requests stay pending for onServiceConnected.
   */
  private void refreshPlaylistView() {
    if (playlistView == null) {
      return;
    }
    if (playlistView.getAdapter() == null) {
      playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
        R.layout.audio_item_18778));
    } else {
      PlaylistAdapter adapter =
          (PlaylistAdapter) playlistView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreScrollPosition();
    if (playlist != null && audioService != null) {
      // Check for a pending track index to play, such as one specified
      // by the calling Intent's "AutoPlayTrack" extra.
      if (autoPlayTrack >= 0) {
        boolean matchesPlaylist =
            playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() &&
            !matchesPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayFirst) {
        boolean matchesPlaylist =
            playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() &&
            !matchesPlaylist)) {
          playTrack(0);
        }
      } else {
        return;
      }
      autoPlayFirst = false;
    }
	}

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Sets up the toolbar, buttons and list, restores saved state, then obtains the playlist;
   * playlistView and layoutManager must exist before that, because the resource path calls
   * refreshPlaylistView.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // *** Perform any additional setup below. ****************************
    broadcastManager = LocalBroadcaster.getInstance(this);

    setToolbarTitle(R.string.title_radio_18778);

    // Inflate and display the toolbar.
    ViewStub toolbarStub =
        (ViewStub) findViewById(R.id.toolbar_layout);
    if (toolbarStub != null) {
      // -1 is View.NO_ID, so the inflated toolbar keeps the id from its own layout instead of
      // taking one from the stub.
      toolbarStub.setLayoutResource(R.layout.audio_toolbar);
      toolbarStub.setInflatedId(-1);
      View toolbarView = toolbarStub.inflate();
      if (toolbarView == null) {
        toolbarStub.setVisibility(View.GONE);
      }
    }

    // Each button field is looked up only if still null, and gets this activity as click listener
    // when found.
    if (playButton == null) {
      playButton =
          (ImageButton) findViewById(R.id.play_button);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (skipBackButton == null) {
      skipBackButton =
          (ImageButton) findViewById(R.id.rewind_button);
    }
    if (skipBackButton != null) {
      skipBackButton.setOnClickListener(this);
    }
    if (skipForwardButton == null) {
      skipForwardButton =
          (ImageButton) findViewById(R.id.forward_button);
    }
    if (skipForwardButton != null) {
      skipForwardButton.setOnClickListener(this);
    }

    // The layout must contain recycler_view: playlistView is used without a null check here, in
    // playTrack and in the receivers.
    playlistView =
            (RecyclerView) findViewById(R.id.recycler_view);
    playlistView.setHasFixedSize(true);

    // Set the list's layout manager.
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    // defaultArtId is later passed to ShareTextHelper.getShareText to build fallback share text.
    if (defaultArtId == -1) {
      defaultArtId = ShareTextHelper.getDefaultColor(this);
    }

    // Custom initialization after this point!

    boolean gettingTrackInfo;
    // Restores what onSaveInstanceState wrote, under the same keys. A parcelled trackInfoItem
    // means an info lookup was in progress, which also counts as getting track info.
    if (savedInstanceState != null) {
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = gettingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        gettingTrackInfo = true;
      }
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setNowPlayingText(statusText);
      }
      progressPending = savedInstanceState.getBoolean(
          "StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
          savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      gettingTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack is honoured only on a fresh create, so recreation after rotation does not
      // play the track again.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = false;

    // With the manager idle, expandable resources trigger a load of the saved playlist; otherwise
    // the playlist is built from resources at once. With the manager busy, its result arrives by
    // broadcast, so only the menu flags are set and the spinner is shown again during an
    // expansion.
    if (!Radio18778_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(this,
                                R.array.radio_18778_track_types,
                                R.array.radio_18778_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Wait at least 24 hours before refreshing the playlist again.
        final long REFRESH_MILLISECS = 24 * 60 * 60 * 1000;
        // REFRESH_MILLISECS is 24 × 60 × 60 × 1000 = 86,400,000 ms and becomes the
        // MAX_AGE_MILLISECS extra; 0 is passed instead while track info is involved.
        long ageInMillisecs = REFRESH_MILLISECS;
        if (showingTrackInfo || gettingTrackInfo) {
          // If we're showing or fetching the song info, the playlist has
          // been loaded before so it doesn't need to be refreshed.
          ageInMillisecs = 0;
        }
        loadPlaylist(ageInMillisecs);
      } else {
        // Non-expandable resources are turned into a playlist synchronously, so the list shows
        // immediately without waiting for a broadcast.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Radio18778/radio_playlist_227891_241078_18778";
        builder = builder.withResources(this, R.array.radio_18778_files,
                              R.array.radio_18778_titles,
                              R.array.radio_18778_descriptions,
                              R.array.radio_18778_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(this,
                                  R.array.radio_18778_track_types,
                                  R.array.radio_18778_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio18778_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Allow the user to change the volume using the hardware volume keys.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adContainer =
        (LinearLayout) findViewById(R.id.ad_container);
    AdBannerHelper.loadBanner(this, adContainer);

    Display display =
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 makes applyThemeColors use the theme's accent; onToolbarSwatchReady later passes the
    // swatch foreground.
    applyThemeColors(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adContainer =
            (LinearLayout) findViewById(R.id.ad_container);
    AdBannerHelper.loadBanner(this, adContainer);
  }

  // M E N U

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Share is pinned to the toolbar, or removed when showShareAction is false. The refresh item
    // is kept only with needRefreshAction, and a spinner requested earlier through progressPending
    // starts now that the item exists; otherwise refreshMenuItem is nulled so the spinner helpers
    // do nothing.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_options, menu);

    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.action_share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_white_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.action_share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.action_refresh);
      if (progressPending) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.action_refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Returns true for handled items; shuffle, sequential and the repeat items without a playlist
   * leave handled false, so the superclass sees them as well.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.action_help:
        Toast.makeText(this, R.string.feature_unavailable, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.forward_button:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getNextAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      case R.id.action_shuffle:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.action_sequential:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.action_repeat_one:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.action_repeat_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.action_repeat_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      // Share text prefers the service: its now-playing text wrapped in share_track, then the
      // item's uri for streams. Without a loaded track the playlist's current item is described by
      // trackDisplayText, and if both give nothing a share_track text from ShareTextHelper is
      // used. For example, now-playing "Song A" on a stream gives the share_track text for "Song
      // A", a space, then the stream uri.
      case R.id.action_share: {
        String shareText = "";
        if (audioService != null && audioService.hasTrack()) {
          String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null && nowPlayingText.length() > 0 &&
              !nowPlayingText.equals(getString(R.string.not_playing))) {
            shareText = getString(R.string.share_track, nowPlayingText);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isStream()) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText += currentItem.uri;
          }
        } else if (playlist != null &&
                   playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          shareText = trackDisplayText(currentItem);
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.share_track, ShareTextHelper.getShareText(this,
              defaultArtId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      }

      case R.id.action_refresh:
        // The row is saved first so the restoreScrollPosition that runs when the expanded playlist
        // arrives returns the list to the same place.
        saveScrollPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      default:
        break;
    }

    return(handled || super.onOptionsItemSelected(item));
  }

  /**
   * Dialog 2 shows track info and dialog 3 is the indeterminate loading dialog; onPrepareDialog
   * fills or starts them each time they are shown.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case 2: {
        LayoutInflater factory = LayoutInflater.from(this);
        // infoView is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
        // scroll offset.
        infoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
              .setTitle(R.string.track_info_title)
              .setView(infoView)
              .setPositiveButton(android.R.string.ok,
                  new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                      // Both OK and cancel clear showingTrackInfo, so saved state records the
                      // dialog as closed.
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
      }

      case 3: {
        ProgressDialog progDialog = new ProgressDialog(this);
        dialog = progDialog;
        progDialog.setMessage(getString(R.string.loading_track_info));
        progDialog.setIndeterminate(true);
        progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the loading dialog stops the task and forgets the item; removeDialog
            // discards the managed dialog so a later showDialog(3) builds a fresh one. With no
            // task pending, nothing happens.
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return(dialog);
  }

  /**
   * For dialog 2, while showingTrackInfo, the title shows with an untitled fallback, and each of
   * the artist, album, year, stream and description sections shows only when its text is
   * non-empty, otherwise hidden with its header and line. For dialog 3, showing the dialog is what
   * starts the lookup for trackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 2: {
        if (showingTrackInfo && infoView != null) {
          TextView view = (TextView) infoView.findViewById(R.id.track_info_title);
          if (view != null) {
            String value =
                trackTitle != null && trackTitle.length() > 0 ?
                    trackTitle : getString(R.string.untitled);
            view.setText(value);
          }
          View dividerView = infoView.findViewById(R.id.artist_header);
          View labelView = infoView.findViewById(R.id.artist_line);
          view = (TextView) infoView.findViewById(R.id.artist_text);
          if (trackArtist != null && trackArtist.length() > 0) {
            if (dividerView != null) {
              dividerView.setVisibility(View.VISIBLE);
            }
            if (labelView != null) {
              labelView.setVisibility(View.VISIBLE);
            }
            if (view != null) {
              view.setText(trackArtist);
              view.setVisibility(View.VISIBLE);
            }
          } else {
            if (dividerView != null) {
              dividerView.setVisibility(View.GONE);
            }
            if (labelView != null) {
              labelView.setVisibility(View.GONE);
            }
            if (view != null) {
              view.setVisibility(View.GONE);
            }
          }
          dividerView = infoView.findViewById(R.id.album_header);
          labelView = infoView.findViewById(R.id.album_line);
          view = (TextView) infoView.findViewById(R.id.album_text);
          if (trackAlbum != null && trackAlbum.length() > 0) {
            if (dividerView != null) {
              dividerView.setVisibility(View.VISIBLE);
            }
            if (labelView != null) {
              labelView.setVisibility(View.VISIBLE);
            }
            if (view != null) {
              view.setText(trackAlbum);
              view.setVisibility(View.VISIBLE);
            }
          } else {
            if (dividerView != null) {
              dividerView.setVisibility(View.GONE);
            }
            if (labelView != null) {
              labelView.setVisibility(View.GONE);
            }
            if (view != null) {
              view.setVisibility(View.GONE);
            }
          }
          dividerView = infoView.findViewById(R.id.year_header);
          labelView = infoView.findViewById(R.id.year_line);
          view = (TextView) infoView.findViewById(R.id.year_text);
          if (trackYear != null && trackYear.length() > 0) {
            if (dividerView != null) {
              dividerView.setVisibility(View.VISIBLE);
            }
            if (labelView != null) {
              labelView.setVisibility(View.VISIBLE);
            }
            if (view != null) {
              view.setText(trackYear);
              view.setVisibility(View.VISIBLE);
            }
          } else {
            if (dividerView != null) {
              dividerView.setVisibility(View.GONE);
            }
            if (labelView != null) {
              labelView.setVisibility(View.GONE);
            }
            if (view != null) {
              view.setVisibility(View.GONE);
            }
          }
          dividerView = infoView.findViewById(R.id.shoutcast_header);
          labelView = infoView.findViewById(R.id.shoutcast_line);
          view = (TextView) infoView.findViewById(R.id.shoutcast_text);
          if (trackShoutcast != null && trackShoutcast.length() > 0) {
            if (dividerView != null) {
              dividerView.setVisibility(View.VISIBLE);
            }
            if (labelView != null) {
              labelView.setVisibility(View.VISIBLE);
            }
            if (view != null) {
              view.setText(trackShoutcast);
              view.setVisibility(View.VISIBLE);
            }
          } else {
            if (dividerView != null) {
              dividerView.setVisibility(View.GONE);
            }
            if (labelView != null) {
              labelView.setVisibility(View.GONE);
            }
            if (view != null) {
              view.setVisibility(View.GONE);
            }
          }
          dividerView = infoView.findViewById(R.id.description_header);
          labelView = infoView.findViewById(R.id.description_line);
          view = (TextView) infoView.findViewById(R.id.description_text);
          if (trackDescription != null && trackDescription.length() > 0) {
            if (dividerView != null) {
              dividerView.setVisibility(View.VISIBLE);
            }
            if (labelView != null) {
              labelView.setVisibility(View.VISIBLE);
            }
            if (view != null) {
              view.setText(trackDescription);
              view.setVisibility(View.VISIBLE);
              final ScrollView scrollView =
                (ScrollView) infoView.findViewById(R.id.track_info_scroller);
              if (scrollView != null) {
                // Posted so the scroll runs after the dialog lays out the description; infoScrollY
                // is the saved offset or 0 for fresh info.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, infoScrollY);
                  }
                });
              }
            }
          } else {
            if (dividerView != null) {
              dividerView.setVisibility(View.GONE);
            }
            if (labelView != null) {
              labelView.setVisibility(View.GONE);
            }
            if (view != null) {
              view.setVisibility(View.GONE);
            }
          }
        }
        break;
      }

      case 3: {
        AudioItem item = trackInfoItem;
        if (item != null) {
          // Streams are probed with MediaSource unless this uri is the last one that gave no info,
          // in which case empty info is shown at once.
          if (item.source.isStream()) {
            boolean isNewBadHtml = hasNewBadHtml(item.uri);
            if (isNewBadHtml) {
              final AudioItem itm = item;
              this.trackInfoItem = item;
              BackgroundTask.Listener listener = new BackgroundTask.Listener() {
                @Override
                public void onInfoLoaded(ItemInfo result) {
                  pendingTask = null;
                  // A null or empty result marks the uri in lastBadHtml so the next request skips
                  // the probe; the loading dialog is removed inside showTrackInfo.
                  if (result == null || result == ItemInfo.empty()) {
                    lastBadHtml = itm.uri;
                  }
                  showTrackInfo(itm, (ItemInfo) result);
                }
              };
              MediaSource task = new MediaSource(listener);
              pendingTask = task;
              task.execute(new String[] {item.uri});
            } else {
              showTrackInfo(item, ItemInfo.empty());
            }
          } else {
            final AudioItem itm = item;
            this.trackInfoItem = item;
            BackgroundTask.Listener listener = new BackgroundTask.Listener() {
              @Override
              public void onInfoLoaded(ItemInfo result) {
                pendingTask = null;
                // Local lookups remove the loading dialog here as well as in showTrackInfo.
                removeDialog(3);
                showTrackInfo(itm, (ItemInfo) result);
              }
            };
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(listener);
              pendingTask = task;
              try {
                String uri = item.uri;
                // Assets open relative to the playlist folder when it is set: folder "radio" and
                // uri "a.mp3" open "radio/a.mp3"; an empty or missing folder uses the uri alone.
                String assetFolder = playlist != null ? playlist.folder : null;
                if (assetFolder != null && !"".equals(assetFolder)) {
                  uri = assetFolder + "/" + uri;
                }
                AssetFileDescriptor afd = getAssets()
                    .openFd(uri);
                task.execute(new AssetFileDescriptor[] {afd});
              } catch (IOException iox) {
                // If the asset cannot be opened, the lookup state is cleared and empty info is
                // shown through the handler, after this dialog preparation has returned.
                iox.printStackTrace();
                pendingTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  final AudioItem audioItem = item;
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(3);
                      showTrackInfo(audioItem, ItemInfo.empty());
                    }
                  });
                }
              }
            } else {
              // Other local items are read by TrackLoadTask from their uri.
              TrackLoadTask task = new TrackLoadTask(listener);
              pendingTask = task;
              task.execute(new String[] {item.uri});
            }
          }
        } else {
          // With no item to look up, the loading dialog is removed on a later handler turn rather
          // than from inside its own preparation.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public final void run() {
                removeDialog(3);
              }
            });
          }
        }
        break;
      }
    }
    return;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean result = super.onPrepareOptionsMenu(menu);
    return(result);
}

  // A C T I V I T Y  L I F E C Y C L E

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
    return;
  }

  @Override
  public void onSaveInstanceState(Bundle clue) {
    super.onSaveInstanceState(clue);
    if (trackInfoItem != null) {
      clue.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    clue.putString("LastBad7Html", lastBadHtml);
    clue.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && infoView != null) {
      View scrollView = infoView.findViewById(R.id.track_info_scroller);
      if (scrollView != null) {
        infoScrollY = scrollView.getScrollY();
        clue.putInt("TrackInfoScrollY", infoScrollY);
      }
    }
    clue.putString("TrackInfoTitle", trackTitle);
    clue.putString("TrackInfoAlbum", trackAlbum);
    clue.putString("TrackInfoArtist", trackArtist);
    clue.putString("TrackInfoYear", trackYear);
    clue.putString("TrackInfoShoutcast", trackShoutcast);
    clue.putString("TrackInfoDescription", trackDescription);
    clue.putBoolean("StartProgressWhenActionReady", progressPending);
    clue.putBoolean("NeedRefreshAction", needRefreshAction);
    clue.putBoolean("PlaylistIsExpandable", playlistExpandable);
    clue.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdBannerHelper.refresh();
      PlaylistStatus status = Radio18778_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Binds the service and registers the three receivers, each guarded so a repeated onStart does
   * nothing twice, then pulls the current playback state.
   */
  @Override
  public void onStart() {
    super.onStart();
    playbackMode = PodcastPreferences.getPlaybackMode(this);
    if (!serviceBound && !bindRequested) {
      // Connect to the audio service.
      bindRequested = true;
      // The START intent carries PLAYER_TYPE 3; BIND_AUTO_CREATE creates the service if it is not
      // already running.
      Intent audioIntent = new Intent("com.mivorio.dev241078.app227891.audio.action.START", null,
          this, AudioService.class);
      audioIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE",
                           3);
      bindService(audioIntent, audioServiceConnection,
          Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = // Filter for audioServiceReceiver
        new IntentFilter("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev241078.app227891.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.register(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = // Filter for ringtoneReceiver
        new IntentFilter(
            "com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.register(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter playlistFilter = // Filter for playlistReceiver
        new IntentFilter("com.mivorio.dev241078.app227891.Radio18778.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev241078.app227891.Radio18778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev241078.app227891.Radio18778.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev241078.app227891.Radio18778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev241078.app227891.Radio18778.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.register(playlistReceiver, playlistFilter);
      }
    }

    updatePlaybackUi();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The scroll row is persisted on every pause so restoreScrollPosition finds it on any return.
    saveScrollPosition();
    configChanging = false;
  }

  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable &&
        !Radio18778_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound || bindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregister(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregister(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregister(playlistReceiver);
      playlistReceiver = null;
    }

    if (timeView != null) {
      timeView.removeCallbacks(progressUpdater);
    }
    if (blinker != null) {
      blinker.stop();
      if (timeView != null) {
        timeView.setVisibility(View.VISIBLE);
      }
    }

    // Let go of our status text and seek bar references.
    nowPlayingView = null;
    progressBar = null;

    hideRefreshAction();
  }

  @Override
  public void onDestroy() {
    // Cancel any pending task.
    if (pendingTask != null) {
      // Cancels any info lookup still running and drops the service reference; the binding itself
      // is released in onStop.
      pendingTask.cancel(true);
      pendingTask = null;
    }
    trackInfoItem = null;

    // Release any references this activity may have to
    // services.
    audioService = null;

    super.onDestroy();
    return;
  }

  // C L I C K S

  @Override
  public void onClick(View view) {
    // Play hands the playlist to the service and asks it to play the playlist's current index, or
    // 0 without a playlist. Next and previous go to the service when it plays this playlist;
    // otherwise they only move the playlist's own cursor and redraw the list.
    if (view != null) {
     int viewId = view.getId();
     if (viewId == R.id.play_button) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
          int index = 0;
          if (playlist != null) {
            index = playlist.getCurrentIndex();
          }
          intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", index);
          intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE",
                          3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.rewind_button) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPreviousAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.forward_button) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getNextAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.next_track_button) {
        if (isPlaybackOfPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null,
              this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.PlaylistAddMode.MANUAL);
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.previous_track_button) {
        if (isPlaybackOfPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null,
              this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.shuffle_button) {
        // Toggle shuffle mode.
        Playlist.ShuffleMode newMode = null;
        // Any mode other than SEQUENTIAL, including SHUFFLE or a null result, toggles to
        // SEQUENTIAL.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          newMode = Playlist.ShuffleMode.SHUFFLE;
          setPlaylistMode(newMode, getString(R.string.shuffle_on));
        } else {
          newMode = Playlist.ShuffleMode.SEQUENTIAL;
          setPlaylistMode(newMode, getString(R.string.shuffle_off));
        }
      } else if (viewId == R.id.repeat_button) {
        // Toggle repeat mode.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the mode
        // counts as OFF, so the first press gives ONE_TRACK.
        switch (repeatMode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_one_track));
            break;
          }

          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_all_tracks));
            break;
          }

          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_off));
            break;
          }

          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent intent = null;
    final int itemId = item.getItemId();
    if (itemId != -1) {

      int groupId = item.getGroupId();
      boolean changed = false;
      switch (groupId) {
      // Ringtone, alarm and notification share one path: without permission to write system
      // settings the user is first sent to the settings screen and the request resumes in
      // onActivityResult; with it, the storage permission step follows.
      case 1: // Ringtone
        if (canSetRingtone) {
          if (canWriteSettings()) {
            requestRingtonePermission(1, itemId);
          } else {
            requestWriteSettingsPermission(1, itemId);
          }

        }
        break;

      case 2: // Alarm
        if (canSetAlarm) {
          if (canWriteSettings()) {
            requestRingtonePermission(2, itemId);
          } else {
            requestWriteSettingsPermission(2, itemId);
          }
        }
        break;

      case 3: // Notification
        if (canSetNotification) {
          if (canWriteSettings()) {
            requestRingtonePermission(3, itemId);
          } else {
            requestWriteSettingsPermission(3, itemId);
          }
        }
        break;

      case 4: // Share
        if (canShare) {
          intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              String shareText = trackDisplayText(audioItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.share_track,
                    ShareTextHelper.getShareText(this, defaultArtId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.no_track, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;

      // Only records the item and shows dialog 3; onPrepareDialog starts the lookup and
      // showTrackInfo later opens dialog 2.
      case 6: // Track info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            trackInfoItem = audioItem;
            showDialog(3);
          }
        }
        break;

      // Download that plays when finished, for downloadable non-stream items. A PLAY intent for
      // AudioService is built with the track index, playlist id, manager prefix and a
      // PendingIntent that reloads the playlist file. It is wrapped in a PendingIntent and handed
      // to the cache service, directly when bound or through a DOWNLOAD intent.
      case 11: // Download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            if (audioItem.isDownloadable() &&
                !audioItem.source.isStream()) {
              // Fresh request codes from IdGenerator keep these PendingIntents apart, since
              // PendingIntents with the same request code and equivalent intents are treated as
              // one.
              int requestCode = IdGenerator.next();
              Playlist srvcPlaylist = playlist;
              String titleString = audioItem.title;
              intent = new Intent("com.mivorio.dev241078.app227891.audio.action.PLAY", null,
                  this, AudioService.class);
              intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", itemId);
              intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
              if (srvcPlaylist != null) {
                intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_ID",
                    srvcPlaylist.id);
              }
              intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_MANAGER_PREFIX",
                  Radio18778_PlaylistManager.getActionPrefix());
              if (titleString != null &&
                  !titleString.isEmpty()) {
                intent.putExtra("com.mivorio.dev241078.app227891.extra.TITLE",
                           titleString);
              }
              Intent managerIntent =
                  Radio18778_PlaylistManager.createLoadIntent(this,
                  "Radio18778_playlist.json");
              intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_LOAD_INTENT",
                         PendingIntent.getService(this,
                             IdGenerator.next(), managerIntent, 0));
              PendingIntent pendingIntent = PendingIntent.getService(this,
                  requestCode, intent, 0);
              if (pendingIntent != null) {
                if (audioCacheService != null) {
                  audioCacheService.startDownload(
                                         audioItem.uri, false, true,
                                         pendingIntent);
                } else {
                  intent = new Intent(
                      "com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  intent.putExtra(
                      "com.mivorio.dev241078.app227891.extra.FROM_URI", audioItem.uri);
                  intent.putExtra(
                      "com.mivorio.dev241078.app227891.extra.AUTOPLAY", true);
                  intent.putExtra(
                      "com.mivorio.dev241078.app227891.extra.AUTOPLAY_INTENT",
                      pendingIntent);
                  startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this,
                               R.string.cache_pending_intent_failed,
                               Toast.LENGTH_LONG)
                    .show();
              }
            }
          }
        }
        break;

      // Download without auto-play, directly when the cache service is bound and through a
      // DOWNLOAD intent with AUTOPLAY false otherwise.
      case 12: // Do Download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            if (audioItem.isDownloadable() &&
                !audioItem.source.isStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri);
              } else {
                intent = new Intent(
                    "com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra(
                    "com.mivorio.dev241078.app227891.extra.FROM_URI", audioItem.uri);
                intent.putExtra(
                    "com.mivorio.dev241078.app227891.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        }
        break;

      // Cancelling needs the bound cache service; without it the download is left alone.
      case 13: // Cancel Download
        if (playlist != null) {
          if (audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
        }
        break;

      case 14: // Start Streaming
      case 15: // Start Playing
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      // Previous and next from a row act only when that row is the current track of this playlist
      // in the service.
      case 16: { // Play Previous
        if (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          Intent control = new Intent(
              audioService.getPreviousAction(), null,
              this, audioService.getClass());
          startService(control);
        }
        break;
      }

      case 17: { // Play Next
        if (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          Intent control = new Intent(
              audioService.getNextAction(), null,
              this, audioService.getClass());
          startService(control);
        }
        break;
      }

      // Playback stops only when the row is the service's current track of this playlist. With a
      // bound cache service the item's size is reset to 0 in both cases, and the list is redrawn
      // if anything happened.
      case 18: // Stop Playing
        if (audioService != null && playlist != null) {
          boolean playlistMatches = false;
          boolean playlistIsPlayable = false;
          Playlist servicePlaylist = audioService.getPlaylist();
          if (playlist.isSameAs(servicePlaylist)) {
            playlistMatches = true;
            playlistIsPlayable = playlist.isCurrentIndex(itemId);
          }
          if (playlistMatches && playlistIsPlayable) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getUri(itemId), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      // Deleting uses the bound cache service, or a DELETE intent when it is not bound.
      case 19: // Delete Download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteItem(audioItem.uri);
            } else {
              intent = new Intent(
                  "com.mivorio.dev241078.app227891.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra(
                  "com.mivorio.dev241078.app227891.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
      }

      return(true);
    }

    return(super.onContextItemSelected(item));
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Request code 50 is the settings screen opened by requestWriteSettingsPermission. If the
    // permission is now granted and a request is pending, the storage step continues with the
    // saved code and index; otherwise the pending request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // We can write settings! Now request any previously-blocked request
        // for external storage access.
        if (pendingRequestCode != -1 &&
            pendingTrackIndex != -1) {
          requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    // Codes 1, 2 and 3 come from requestRingtonePermission and map to TYPE_RINGTONE,
    // TYPE_NOTIFICATION and TYPE_ALARM; the track comes from pendingTrackIndex. A denial does
    // nothing, and the pending request is cleared after every code.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case 2: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case 3: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onToolbarSwatchReady(int background, int foreground) {
    // -1 means no background swatch, so the toolbar keeps its colour; the foreground is always
    // passed on, where -1 again selects the theme accent.
    if (background != -1) {
      toolbarColor = background;
      LinearLayout myBar =
          (LinearLayout) findViewById(R.id.toolbar_layout);
      if (myBar != null) {
        myBar.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(foreground);
  }

  /**
   * Asks the manager to load the saved playlist file, passing maxAgeMillis as the
   * MAX_AGE_MILLISECS extra; PlaylistManagerReceiver handles the outcome, and PLAYLIST_NOT_LOADED
   * starts an expansion.
   */
  private void loadPlaylist(long maxAgeMillis) {
    // We need the service to load the playlist.
    Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio18778.PlaylistManager.action.LOAD", null,
      this, Radio18778_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio18778_playlist.json");
    intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAgeMillis);
    startService(intent);
  }

  /**
   * With -1 the accent comes from the theme's colorAccent when it resolves, otherwise accentColor
   * keeps its previous value; any other value is used directly. secondaryColor blends the theme
   * accent with it. The accent tints the play, rewind and forward buttons and colours the status
   * and time text. The local timeView shadows the field, so this lookup does not set it.
   */
  private void applyThemeColors(int targetColor) {
    if (targetColor == -1) {
      int accentResId = ThemeAttrs.resolveAttribute(this, R.attr.colorAccent);
      if (accentResId != 0) {
        targetColor = ThemeAttrs.toColor(ThemeAttrs.getColor(this, accentResId));
        accentColor = targetColor;
      }
    } else {
      accentColor = targetColor;
    }
    secondaryColor = accentColor;
    int accentResId = ThemeAttrs.resolveAttribute(this, R.attr.colorAccent);
    if (accentResId != 0) {
      secondaryColor = ThemeAttrs.blend(ThemeAttrs.getColor(this, accentResId),
          accentColor);
    }
    ImageView playButtonView =
        (ImageView) findViewById(R.id.play_button);
    if (playButtonView != null) {
      playButtonView.setColorFilter(accentColor,
          PorterDuff.Mode.SRC_IN);
    }
    ImageView skipBackButtonView =
        (ImageView) findViewById(R.id.rewind_button);
    if (skipBackButtonView != null) {
      skipBackButtonView.setColorFilter(accentColor,
          PorterDuff.Mode.SRC_IN);
    }
    TextView playlistNameView =
        (TextView) findViewById(R.id.status_text);
    if (playlistNameView != null) {
      playlistNameView.setTextColor(accentColor);
    }
    TextView timeView =
        (TextView) findViewById(R.id.time_text);
    if (timeView != null) {
      timeView.setTextColor(accentColor);
    }
    ImageView skipForwardButtonView =
        (ImageView) findViewById(R.id.forward_button);
    if (skipForwardButtonView != null) {
      skipForwardButtonView.setColorFilter(accentColor,
          PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Reconciles the cache service's records with files on disk and with playback for every playlist
   * item, off the main thread; onPostExecute redraws the list only when something changed and the
   * task was not cancelled. activity must be assigned before execute, as every step reads through
   * it.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    Radio18778 activity;

    @Override
    protected final void onPostExecute(Object flag) {
      Boolean changed = (Boolean) flag;
      if (!isCancelled() && changed && activity.playlistView != null) {
        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] paths) {
      Playlist playlist = activity.playlist;
      boolean changed = false;

      // Without a playlist or a bound cache service there is nothing to compare, so false is
      // returned and nothing is redrawn.
      if (playlist == null ||
          activity.audioCacheService == null) {
        return(Boolean.valueOf(changed));
      }

      // With caching disabled fileExists is always false, so cached entries lose their flag and
      // DOWNLOADED entries fall back to NONE.
      boolean pinCaches = CachePrefs.isCacheEnabled();
      boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

      if (activity.audioService != null) {
        boolean playlistMatches =
            activity.playlist.isSameAs(activity.audioService.getPlaylist());
        // When the service plays another playlist, currentItem is the empty item, and the checks
        // below also gate on playlistMatches.
        AudioItem currentItem = playlistMatches ?
            activity.audioService.getCurrentItem() : AudioItem.empty();
        int count = activity.playlist.size();
        // isCancelled is checked per item so a cancel from onStop ends the scan early.
        for (int i = 0; i < count && !isCancelled(); i++) {
          AudioItem item = activity.playlist.getItem(i);
          if (item != null) {
            String uri = item.uri;
            boolean itemIsCurrent =
                item.isSameAs(currentItem);
            if (activity.audioCacheService.containsItem(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(uri);
              // A cached entry whose file is gone loses its flag; a DOWNLOADED entry gets the flag
              // if its file exists and drops to NONE otherwise, which counts as a change either
              // way.
              if (cacheItem.cached) {
                boolean fileExists = pinCaches &&
                    activity.cachedFileExists(cacheItem.fileName);
                if (!fileExists) {
                  activity.audioCacheService.setItemFlag(uri, false);
                  changed = true;
                }
              } else if (cacheItem.state ==
                  CacheItem.CacheState.DOWNLOADED) {
                boolean fileExists = pinCaches &&
                    activity.cachedFileExists(cacheItem.fileName);
                if (fileExists) {
                  activity.audioCacheService.setItemFlag(uri, true);
                } else {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              // state is taken from the cacheItem fetched at the top of this iteration.
              CacheItem.CacheState state = cacheItem.state;
              // Queued items start downloading when auto-download is on; PLAYING or STREAMING
              // entries that are not the service's current item of this playlist are reset to
              // STOPPED.
              if (autoDownload &&
                  state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() &&
                    !item.source.isStream()) {
                  activity.audioCacheService.download(item.uri);
                }
              } else if ((state == CacheItem.CacheState.PLAYING ||
                          state == CacheItem.CacheState.STREAMING) &&
                         (!playlistMatches || !itemIsCurrent)) {
                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // The current item's cache state follows the service: STREAMING or PLAYING while
            // playing, PAUSED while paused, unchanged otherwise.
            if (playlistMatches && itemIsCurrent) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setItemStatus(
                     uri, CacheItem.CacheState.STREAMING);
                } else {
                  activity.audioCacheService.setItemStatus(
                     uri, CacheItem.CacheState.PLAYING);
                }
                changed = true;
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setItemStatus(
                   uri, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
      } else {
        // Without the audio service only the file checks run; playback states are left as stored.
        int count = activity.playlist.size();
        for (int i = 0; i < count && !isCancelled(); i++) {
          AudioItem item = activity.playlist.getItem(i);
          if (item != null) {
            String uri = item.uri;
            if (activity.audioCacheService.containsItem(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(uri);
              if (cacheItem.cached) {
                boolean fileExists = pinCaches &&
                    activity.cachedFileExists(cacheItem.fileName);
                if (!fileExists) {
                  activity.audioCacheService.setItemFlag(uri, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean fileExists = pinCaches &&
                    activity.cachedFileExists(cacheItem.fileName);
                if (fileExists) {
                  activity.audioCacheService.setItemFlag(uri, true);
                } else {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      return(Boolean.valueOf(changed));
    }
  }

  private boolean cachedFileExists(String storedName) {
    // Null or empty names count as missing; the full path comes from the cache service.
    return audioCacheService != null && storedName != null &&
        storedName.length() > 0 &&
        new File(audioCacheService.getFilePath(storedName)).exists();
  }

  /**
   * Builds the share text from the title plus whichever of artist, album and year are present. For
   * example, "Song", "A" and "1999" give "Song (A, 1999)". The uri is appended when the item is
   * available. With no title the uri alone is used, and with neither an empty string is returned.
   */
  private String trackDisplayText(AudioItem audioItem) {
    String artist;
    String album;
    String year;
    boolean hasArtist;
    boolean hasAlbum;
    boolean hasYear;
    StringBuilder s = null;
    String tracks = "";
    if (audioItem != null &&
        audioItem.title != null &&
        audioItem.title.length() > 0) {
      artist = audioItem.artist;
      album = audioItem.album;
      year = audioItem.year;

      hasArtist = artist != null && artist.length() > 0;
      hasAlbum = album != null && album.length() > 0;
      hasYear = year != null && year.length() > 0;

      tracks = audioItem.title;

      if (hasArtist || hasAlbum || hasYear) {
        s = new StringBuilder(tracks);
        s.append(" (");
        if (hasArtist) {
          s.append(artist);
          if (hasAlbum) {
            s.append(", ");
            s.append(album);
          }
          if (hasYear) {
            s.append(", ");
            s.append(year);
          }
        } else {
          if (hasAlbum) {
            s.append(album);
            if (hasYear) {
              s.append(", ");
              s.append(year);
            }
          } else {
            if (hasYear) {
              s.append(year);
            }
          }
        }
        s.append(")");
        tracks = s.toString();
      }

      if (audioItem.isStream()) {
        if (tracks.length() > 0) {
          tracks = tracks + " ";
        }
        tracks += audioItem.uri;
      }
    } else {
      if (audioItem != null &&
          audioItem.uri != null &&
          audioItem.uri.length() > 0) {
        tracks = audioItem.uri;
      }
    }

    // The text is wrapped in share_track, while an empty result stays empty so callers can
    // substitute their fallback share text.
    return(tracks.length() > 0 ? getString(R.string.share_track, tracks) : "");
  }

  /**
   * True when the uri is non-null and differs from lastBadHtml, so a null uri skips the probe and
   * a null lastBadHtml lets every non-null uri through.
   */
  private boolean hasNewBadHtml(String uri) {
    String uriPoint = uri;
    boolean newBadHtml =
        uriPoint != null &&
        !uriPoint.equals(lastBadHtml);
    return(newBadHtml);
  }

  /**
   * Last step of an info lookup: clears the pending state at once, then on the handler removes the
   * loading dialog, fills the fields onPrepareDialog reads and shows dialog 2. Artist, album and
   * year are blanked so those sections stay hidden, and empty info yields only the item title with
   * no stream details.
   */
  void showTrackInfo(final AudioItem item, final ItemInfo info) {
    pendingTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          String titleText;
          String details = "";
          if (info == null || info == ItemInfo.empty()) {
            titleText = item.title;
          } else {
            String separator = System.getProperty("line.separator");
            // A non-empty summary follows a blank line: title "Jazz" and summary "Live" give
            // "Jazz", two line separators, then "Live".
            titleText = (info.getSummary().length() > 0) ? item.title + separator + separator + info.getSummary() : item.title;
            String live = getString(info.live != 0 ? R.string.stream_info_on_air : R.string.stream_info_off_air);
            String rank = getString(R.string.stream_info_bitrate_sample_rate,
                                    Integer.valueOf(info.bitrate), Integer.valueOf(info.sampleRate));
            String bitrate = getString(R.string.stream_info_listeners, Integer.valueOf(info.listenersOrChannels));
            String channels = getString(R.string.stream_info_peak_listeners, Integer.valueOf(info.peakListenersOrSeconds));
            String listeners = getString(R.string.stream_info_max_listeners,
                                         Integer.valueOf(info.maxListenersOrBytes));
            // Details are five lines joined by the line separator: the on-air or off-air text,
            // then four strings formatted from the numeric fields of info.
            details = live + separator + rank + separator + bitrate + separator + channels + separator + listeners;
          }
          trackTitle = titleText;
          trackShoutcast = details;
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;
          infoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Sets the mode on our playlist and on the service's, which may be the same object, persists it
   * under PLAYLIST_MODE for getPlaylistMode, and toasts only when a message is given; the menu
   * items pass null.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist = audioService != null?
        audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences shared = getPrefs();
    if (shared != null) {
      SharedPreferences.Editor editor = shared.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE",
          shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Repeat mode goes to the service through setRepeatMode and to our playlist directly, then
   * persists under REPEAT_MODE, which PlaylistManagerReceiver reads when a new playlist arrives.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences shared = getPrefs();
    if (shared != null) {
      SharedPreferences.Editor editor = shared.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE",
          repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The single Toast is created on first use and reused, so each new message replaces the text of
   * that one toast.
   */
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

  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share listener, which tells them apart by whichButton; dismissing with back
    // goes to cancelListener.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  private void requestWriteSettingsPermission(final int requestCode,
      final int pinIndex) {
    // Stored first so onActivityResult can resume after the settings screen; declining or
    // cancelling clears them. The settings intent targets this app's own package and returns with
    // request code 50.
    pendingRequestCode = requestCode;
    pendingTrackIndex = pinIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_rationale),
      new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev241078.app227891"));
                startActivityForResult(intent, 50);
                break;
              }

              default: {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  private void requestRingtonePermission(int code, final int index) {
    pendingRequestCode = code;
    pendingTrackIndex = index;
    // Without WRITE_EXTERNAL_STORAGE the system prompt is shown, after a rationale dialog when the
    // platform suggests one, with code as request code so onRequestPermissionsResult can map it to
    // the ringtone type. With the permission already held, setRingtone runs at once and the
    // pending values are cleared.
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.write_external_storage_permission_rationale),
          new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    String[] permissions = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                      };
                    // pendingRequestCode is read when the user confirms and still holds the code
                    // stored above.
                    ActivityCompat.requestPermissions(Radio18778.this,
                        permissions, pendingRequestCode);
                    break;
                  }

                  default: {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                  }
                }
              }
            }, new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            code);
      }
    } else {
      switch (code) {
        case 1: {
          setRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        }

        case 2: {
          setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }

        case 3: {
          setRingtone(index,
              RingtoneManager.TYPE_ALARM);
          break;
        }

        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid index with an item, a local
   * non-stream item, and telephony when a ringtone is requested; each failure shows a toast. On
   * success the item, the playlist folder and the type go to SetRingtoneService.
   */
  private void setRingtone(int audioIndex, int type) {
    if (isStorageMounted()) {
      AudioItem audioItem = null;
      if (playlist != null) {
        if (playlist.isValidIndex(audioIndex)) {
          audioItem = playlist.getItem(audioIndex);
        }
        if (audioItem != null) {
          if (audioItem.source.isStream()) {
            Toast.makeText(this,
              getString(R.string.ringtone_not_local,
              getRingtoneTypeName(type)),
              Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.phone_unavailable,
                           Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this,
              SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_ITEM",
                          audioItem);
          intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_FOLDER",
                          playlist.folder);
          intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_TYPE",
                          type);
          startService(intent);
        } else {
          Toast.makeText(this,
            R.string.no_track,
            Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG)
            .show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.storage_not_mounted,
          getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types used in this activity are named; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    int typeNameResId = 0;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        typeNameResId = R.string.type_ringtone;
        break;
      }

      case RingtoneManager.TYPE_NOTIFICATION: {
        typeNameResId = R.string.type_notification;
        break;
      }

      case RingtoneManager.TYPE_ALARM: {
        typeNameResId = R.string.type_alarm;
        break;
      }

      default: {
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }
    }
    String rv = getString(typeNameResId);
    return(rv);
  }

  private void setTimeText(String text) {
    // timeView is looked up on first use; later calls reuse it.
    if (timeView == null) {
      timeView =
          (TextView) findViewById(R.id.time_text);
    }
    if (timeView != null) {
      timeView.setText(text);
    }
  }

  /**
   * Marks the index current, then takes the item from the adapter; with no adapter or no item
   * nothing is sent. Otherwise the playlist goes to the service with auto-start off and a play
   * intent names the index. When not yet bound, the same intent is used to bind, and
   * onServiceConnected completes the UI update.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter =
          (PlaylistAdapter) playlistView.getAdapter();
    AudioItem currentItem = null;
    if (adapter != null) {
      currentItem = (AudioItem) adapter.getItem(index);
    }
    if (currentItem == null) {
      return;
    }
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      Intent intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", index);
      startService(intent);

      // Nulling the view makes the next updatePlaybackUi reload the status text from the service.
      nowPlayingView = null;

      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * statusText is stored even when the view is missing, so it is saved in the instance state and
   * re-applied in onCreate.
   */
  private void setNowPlayingText(String text) {
    statusText = text;
    if (nowPlayingView == null) {
      nowPlayingView =
          (TextView) findViewById(R.id.status_text);
    }
    if (nowPlayingView != null) {
      nowPlayingView.setText(text);
    }
  }

  /**
   * Play is hidden and rewind shown only while playing this playlist; in every other case play
   * shows and rewind hides. The forward button is not touched.
   */
  private void updateTransportButtons(boolean isPlaying) {
    boolean isPlaying1 = isPlaying &&
        isPlaybackOfPlaylist();
    if (playButton == null) {
      playButton =
          (ImageButton) findViewById(R.id.play_button);
    }
    if (playButton != null) {
      if (isPlaying1) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (skipBackButton == null) {
      skipBackButton =
          (ImageButton) findViewById(R.id.rewind_button);
    }
    if (skipBackButton != null) {
      if (isPlaying1) {
        skipBackButton.setVisibility(View.VISIBLE);
      } else {
        skipBackButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean canWriteSettings() {
    // Before Android M no runtime grant is needed to write system settings, so this returns true
    // there; from M on Settings.System.canWrite decides.
    boolean rv = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
        Settings.System.canWrite(this) : true;
    return(rv);
  }

  // P R I V A T E  A T T R I B U T E S
  private AudioService audioService;
  /**
   * Set by cacheServiceConnection; while null, download and delete fall back to intents for
   * AudioCacheService, and cancel and size updates are skipped.
   */
  private AudioCacheService audioCacheService;
  /**
   * The playlist shown by the adapter; after binding it may be the very instance the service
   * plays.
   */
  private Playlist playlist;
  /**
   * Nulled in onStop and looked up again on a Stopped broadcast.
   */
  private SeekBar progressBar;
  private ImageButton playButton;
  private ImageButton skipBackButton;
  private ImageButton skipForwardButton;
  /**
   * Nulled in onStop and playTrack; a null value tells updatePlaybackUi to reload the status text.
   */
  private TextView nowPlayingView;
  private TextView timeView;
  private int toolbarColor;
  /**
   * Last status text, kept even without a view and written to the saved instance state.
   */
  private String statusText;
}
