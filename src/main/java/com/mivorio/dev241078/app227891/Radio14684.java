/*
 * Shows a fixed radio playlist in a RecyclerView and controls an AudioService that is bound in
 * onStart and unbound in onStop. The playlist is either built directly from resource arrays or,
 * when Playlist.isExpandable says so, loaded from or expanded into a JSON file by
 * Radio14684_PlaylistManager, whose broadcasts return the result through PlaylistManagerReceiver.
 * Player state comes back from the service as broadcasts to AudioServiceReceiver, which updates
 * the status text, the time view, the play/pause buttons and the list rows. Context menu entries
 * cache tracks, load track info into a dialog, share text, or run a write-settings then storage
 * permission chain before starting SetRingtoneService. Shuffle and repeat choices are written to
 * shared preferences and copied onto both the local playlist and the service's playlist.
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

import unnamed.AdBannerHelper;
import unnamed.AssetInfoTask;
import unnamed.BackgroundTask;
import unnamed.BlinkController;
import unnamed.CacheBindingHolder;
import unnamed.CachePrefs;
import unnamed.IdGenerator;
import unnamed.ItemInfo;
import unnamed.LocalBinder;
import unnamed.MenuItemHelper;
import unnamed.PlaybackMode;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.ShareTextHelper;
import unnamed.MediaSource;
import unnamed.ThemeAttrs;
import unnamed.TimeFormatter;
import unnamed.TrackLoadTask;
import android.support.v4.content.ContextCompat;
import unnamed.LocalBroadcaster;

public class Radio14684 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean enabled = true;

  /**
   * Shared by all instances; isParentReachable asks it, with the string "material", whether a
   * parent screen can be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Set in onCreate. After that, playTrack, the context menu handlers and the receivers call
   * getAdapter on it without checking for null, so onCreate must run first.
   */
  protected RecyclerView recyclerView;

  protected LinearLayoutManager layoutManager;

  /**
   * The three receivers are registered in onStart and unregistered and nulled in onStop. A null
   * value is what tells onStart to register again, so each start registers each receiver once.
   */
  private AudioServiceReceiver audioServiceReceiver;

  private SetRingtoneReceiver ringtoneReceiver;

  private PlaylistManagerReceiver playlistReceiver;

  /** Registry used to register the local broadcast receivers. */
  private LocalBroadcaster receiverRegistry;

  /**
   * Set to true when a non-configuration instance is handed to the next activity, and cleared
   * again in onPause.
   */
  private boolean retainedInstance;

  /**
   * True when the playlist is produced by the playlist manager service rather than built directly
   * from resources. It survives recreation through the saved state and decides whether onStop
   * saves the file and onRestart reloads or expands it.
   */
  private boolean playlistExpandable;

  /**
   * The list shown here. onServiceConnected can replace it with the service's own instance when
   * both are the same list, so from then on index and state changes are shared with the service.
   */
  private Playlist playlist;

  /**
   * Looked up lazily by setNowPlayingText. onStop and playTrack null it, and updatePlaybackUi
   * pulls fresh text from the service only while it is null.
   */
  private TextView nowPlayingView;

  /**
   * Looked up lazily by setPositionText. progressRunnable is posted to this view and the blinker
   * toggles its visibility, so both do nothing until it has been found.
   */
  private TextView positionView;

  /**
   * Only the Stopped branch of AudioServiceReceiver looks this up. While it is null,
   * progressRunnable and position broadcasts update only the time text.
   */
  private SeekBar seekBar;

  /**
   * Created on first use by showToast and then reused, so a new message replaces the one on screen
   * instead of queuing behind it.
   */
  private Toast toast = null;

  /**
   * When true, the options menu keeps the refresh action. It is set for expandable playlists and
   * kept in the saved instance state.
   */
  private boolean needRefreshAction;

  /**
   * Refresh action from the most recent menu inflation, or null when it was removed. The progress
   * indicator is shown on this item.
   */
  private MenuItem refreshMenuItem;

  /**
   * Records that progress should be shown while the refresh item does not exist yet.
   * onCreateOptionsMenu starts the indicator once the item exists.
   */
  private boolean progressPending;

  /**
   * getEventName lower-cases this to build the analytics event name.
   */
  private static final String RADIO_EVENT_NAME = "Radio";

  /** Request code used when asking for permission to modify system settings. */
  private static final int RINGTONE_PERMISSION = 50;

  /** Request code for the storage permission before setting a phone ringtone. */
  private static final int STORAGE_PERMISSION_ALL = 1;

  /** Request code for the storage permission before setting a notification sound. */
  private static final int STORAGE_PERMISSION_RINGTONE = 2;

  /** Request code for the storage permission before setting an alarm sound. */
  private static final int STORAGE_PERMISSION_NOTIFICATION = 3;

  /**
   * Id of the managed dialog that shows the gathered track info fields. onCreateDialog builds it
   * and onPrepareDialog fills it.
   */
  private static final int DIALOG_TRACK_INFO = 2;

  /** A progress dialog to show while getting channel info. */
  private static final int DIALOG_UNICAST_GET_INFO = 3;

  private static final String EXTRA_NOTIFICATION = "fromNotification";

  /**
   * Intent extra carrying a track index to play once the service and playlist are ready. It is
   * read only on a fresh start, not after recreation.
   */
  private static final String EXTRA_TRACK_INDEX = "AutoPlayTrack";

  /**
   * These keys, down to PREF_INFO_SCROLL_Y, are keys in the saved instance state Bundle, written
   * in onSaveInstanceState and read in onCreate. PREF_PLAYLIST_LIST_INDEX is the exception.
   */
  private static final String PREF_STATUS_TEXT = "StatusText";

  /**
   * Key in the activity's own preferences (getPreferences) holding the first fully visible list
   * row.
   */
  private static final String PREF_PLAYLIST_LIST_INDEX = "listIndex";

  private static final String PREF_NEED_PROGRESS_ACTION = "StartProgressWhenActionReady";

  private static final String PREF_NEED_REFRESH_ACTION = "NeedRefreshAction";

  private static final String PREF_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

  private static final String PREF_SHOWING_TRACK_INFO = "ShowingTrackInfo";

  private static final String PREF_LAST_BAD_HTML = "LastBad7Html";

  private static final String PREF_UNICAST_ITEM = "GettingTrackInfo";

  private static final String PREF_INFO_TITLE = "TrackInfoTitle";

  private static final String PREF_INFO_ALBUM = "TrackInfoAlbum";

  private static final String PREF_INFO_ARTIST = "TrackInfoArtist";

  private static final String PREF_INFO_YEAR = "TrackInfoYear";

  private static final String PREF_INFO_SHOUTCAST = "TrackInfoShoutcast";

  private static final String PREF_INFO_DESCRIPTION = "TrackInfoDescription";

  private static final String PREF_INFO_SCROLL_Y = "TrackInfoScrollY";

  /**
   * One day in seconds: 24 * 60 * 60 = 86400. Callers multiply it by 1000 to get the 86,400,000 ms
   * max age passed with the load action.
   */
  private static final long PLAYLIST_REFRESH_SECS = 24 * 60 * 60;

  // HTML info box

  int infoScrollY;

  /**
   * The info fields are filled by showTrackInfo and displayed by onPrepareDialog. A null or empty
   * field hides that section's header, divider and text.
   */
  String infoTitle;

  String infoAlbum;

  String infoArtist;

  String infoYear;

  String infoShoutcast;

  String infoDescription;

  /** An audio item whose info we are in the process of retrieving. */
  AudioItem infoItem;

  /**
   * The running info task. The progress dialog's cancel listener acts only while this is set, and
   * showTrackInfo clears it when a result arrives.
   */
  BackgroundTask infoLoader;

  /** Stream address whose info page could not be read. */
  volatile String lastBadHtml;

  /** The track info dialog is showing. */
  boolean showingTrackInfo;

  /** View used for track info. */
  private View trackInfoView;

  /** Type of pending ringtone request. */
  private int pendingRequestType = -1;

  /** Index of pending ringtone request. */
  private int pendingItemIndex = -1;

  /**
   * Stays -1 until onCreate takes the default color index from ShareTextHelper. The same index is
   * used later to get the generic share text.
   */
  int themeIndex = -1;

  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlaybackMode streamMode = PlaybackMode.STREAM;

  /**
   * Both colors start as 0xdfffffff and are overwritten by applyThemeColors once the theme color
   * or the toolbar swatch color is known.
   */
  private int primaryColor = 0xdfffffff;
  private int primaryColorDark = 0xdfffffff;

  /** Toolbar color. */
  private int toolbarColor;

  /** Pending auto-play track index. */
  private int autoPlayIndex = -1;
  /**
   * serviceBinding is set when bindService is called and serviceBound once the connection arrives.
   * onStart binds only when neither flag is set, and onStop unbinds when either is, so each bind
   * is matched by one unbind.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean cacheBound;

  /** Track status text. */
  private String statusText;

  /**
   * These flags decide which optional context menu entries are added and whether their handlers
   * act. With these starting values, share is the only optional entry that appears.
   */
  private boolean showRingtoneItems = false;
  private boolean showCacheItems = false;
  private boolean showUncacheItems = false;
  private boolean showShareItem = true;
  private boolean showShareMenu = true;

  /**
   * Set from the binder in audioConnection and nulled in onDestroy. Binding is asynchronous, so
   * nearly every method checks it for null first.
   */
  private AudioService audioService;
  /**
   * Set only by cacheConnection. While it is null, the cache actions start AudioCacheService with
   * intents instead of calling it directly.
   */
  private AudioCacheService cacheService;

  private CacheBindingHolder cacheCallback;

  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * The play and pause buttons swap visibility in updateButtonVisibility. pauseButton is the view
   * with id rewind_button.
   */
  private ImageButton playButton;

  private ImageButton pauseButton;

  private ImageButton nextButton;

  /** Start playing the first track once the playlist is ready. */
  private boolean autoPlayPending;

  /**
   * Receives the bound AudioService. On connect it reconciles the service's playlist with the one
   * shown here and then performs any pending auto-play, which cannot run earlier because playTrack
   * needs the service.
   */
  private ServiceConnection audioConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
          LocalBinder binder = (LocalBinder) service;

          audioService = (AudioService) binder.serviceRef.get();

          serviceBound = true;

          // Refreshes the status and time now, because AudioServiceReceiver ignores every
          // broadcast while audioService is still null.
          updatePlaybackUi();

          // When the service is already paused on this playlist, the position display blinks on
          // the paused time.
          if (audioService != null
              && isPlayingThisPlaylist()
              && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }

          if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no list, or an empty one, is given this playlist with autostart off,
            // so later play commands work on it.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
              audioService.setAutoStart(false);
            } else if (playlist.isSameAs(servicePlaylist)) {
              playlist = servicePlaylist;
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }

            // An index from the launching intent takes priority over the plain pending flag. Both
            // are cleared after one use, so a later reconnect does not play the track again.
            if (autoPlayIndex >= 0) {
              playTrack(autoPlayIndex);
              autoPlayIndex = -1;
              autoPlayPending = false;
            } else if (autoPlayPending) {
              playTrack(0);
              autoPlayPending = false;
            }
          }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
          // Only the flag is reset here; audioService keeps its reference until onDestroy clears
          // it.
          serviceBound = false;
        }
      };

  /**
   * Receives the cache service. On connect it sets the current cache file and merges in this
   * screen's own cache file.
   */
  private ServiceConnection cacheConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
          LocalBinder binder = (LocalBinder) service;

          cacheService = (AudioCacheService) binder.serviceRef.get();

          cacheBound = true;

          // The current file is set before the merge, so the merged entries go into
          // audio_cache.dat.
          cacheService.setCurrentFile("audio_cache.dat");
          cacheService.loadAndMerge("Radio14684_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
          cacheBound = false;
          cacheCallback = null;
        }
      };

  /**
   * Toggles the time view each time the controller runs the task, which makes the paused time
   * blink. blinkVisible holds the visibility to apply next, and because it starts false, the first
   * run hides the view.
   */
  private BlinkController blinker =
      new BlinkController(
          new Runnable() {
            @Override
            public final void run() {
              if (positionView != null) {
                positionView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
              }
            }
          });

  /** True if time view is visible. */
  private boolean blinkVisible = false;

  /**
   * Created by the thread that constructs the activity, which is normally the main thread, so
   * runnables posted to it can safely touch views.
   */
  private final Handler handler = new Handler();

  /** Screen rotation when the activity was created. */
  private int lastRotation = -1;

  /**
   * The runnable only reschedules itself while the service reports playing. Pausing therefore ends
   * the loop; onStop removes it explicitly.
   */
  private Runnable progressRunnable =
      new Runnable() {
        @Override
        public final void run() {
          if (audioService == null) {
            return;
          }

          if (seekBar != null) {
            final int SECOND = 1000;
            int position = audioService.getPosition();
            // getPosition returns -1 when there is no position. That -1 still goes to the seek
            // bar, but the text shows 0:00 instead of formatting it.
            if (position != -1) {
              seekBar.setProgress(position);
              setPositionText(TimeFormatter.format(position));
            } else {
              seekBar.setProgress(position);
              setPositionText("0:00");
            }

            if (audioService.isPlaying()) {
              // The next tick is scheduled one second (1000 ms) later, and only while the service
              // reports that it is playing.
              seekBar.postDelayed(this, SECOND);
            }
          } else {
            // Without a seek bar the loop runs on the time view, which is also where onStop
            // removes the runnable.
            int position = audioService.getPosition();
            if (position != -1) {
              setPositionText(TimeFormatter.format(position));
            } else {
              setPositionText("0:00");
            }

            if (audioService.isPlaying()) {
              positionView.postDelayed(this, 1000);
            }
          }
        }
      };

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.title_radio_14684);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * The parent class names come from a string array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.parent_class_names);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /** Sets the playlist mode in both the service and app. */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
    // The local list and the service's list can be separate objects, so each one is given the
    // mode.
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }

    Playlist servicePlaylist = null;

    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }

    // Stored under PLAYLIST_MODE as the enum constant's name. getPlaylistMode reads it back with
    // valueOf, so renaming a constant makes an old saved value throw.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // Save immediately when needed
        editor.commit();
      }
    }

    // Menu callers pass null and show nothing; the toggle buttons pass text that names the new
    // mode.
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /** Sets the repeat mode in both the service and app. */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    // Unlike the shuffle mode, the repeat mode reaches the service through its setter rather than
    // by writing to the service's playlist.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored as the enum name under REPEAT_MODE. The playlist receivers read it back with
        // RepeatMode.valueOf, defaulting to OFF.
        editor.putString("REPEAT_MODE", mode.name());
        // Save immediately when needed
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * True when the service holds a list that isSameAs this one, whatever the player state. Most
   * updates driven by the service are gated on this check.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
  }

  /** Creates an event name to use for logging analytics. */
  private static String getEventName() {
    // "Radio" lower-cased with the suffix added gives "radio_event".
    return RADIO_EVENT_NAME.toLowerCase() + "_event";
  }

  private void showToast(String toastText) {
    if (toastText != null && toastText.length() > 0) {
      // The toast is created with empty text and then given the real text, so the same object can
      // be reused for every later message.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(toastText);
        toast.show();
      }
    }
  }

  /** Checks whether the given cached file exists on disk. */
  private boolean isCachedFilePresent(String filePath) {
    // The cache file name is resolved to a full path by the cache service. The result is false
    // when that service is not bound, or when the name is null or empty.
    return cacheService != null
        && filePath != null
        && filePath.length() > 0
        && new File(cacheService.getFilePath(filePath)).exists();
  }

  /** Hands the new playlist to the service, keeping the track that is playing. */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();

        // If the service's list is equal to the current local list, no index is transferred. If it
        // is neither equal to that list nor the same as the new one, the method returns and the
        // service keeps playing its own list.
        if (!servicePlaylist.isEqualTo((Object) playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }

          // Transfer current track position.
          int playlistIndex = servicePlaylist.getCurrentIndex();

          // The service's stored index is trusted only when its item is the item actually playing.
          // Otherwise the playing item is looked up in the new list, first by item and then by
          // URI. Example: the service index is 4, but the playing item sits at 2 in the new list,
          // so 2 is used.
          if (playlistIndex == -1
              || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              playlistIndex = newPlaylist.indexOf(currentItem);

              if (playlistIndex == -1) {
                playlistIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              // Nothing is playing, so no index is carried over.
              playlistIndex = -1;
            }
          }

          // An index of -1, or one outside the new list, is ignored, and the new list keeps its
          // own current index.
          if (newPlaylist.isValidIndex(playlistIndex)) {
            newPlaylist.setCurrentIndex(playlistIndex);
          }
        }

        // This is also reached when the lists are equal, so the new list always takes the
        // service's player state before it is handed over.
        newPlaylist.playerState = audioService.getPlayerState();
      }

      // A service with no list gets the new one directly; no index is transferred in that case.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Back from the system write-settings screen. If access was granted, the request parked by
      // requestWriteSettingsPermission continues with the storage step; otherwise it is dropped.
      case RINGTONE_PERMISSION:
        // Returning from the request to modify system settings.

        if (canWriteSettings()) {
          if (pendingRequestType != -1 && pendingItemIndex != -1) {
            requestStoragePermissionAndSetRingtone(pendingRequestType, pendingItemIndex);
          }
        } else {
          pendingRequestType = -1;
          pendingItemIndex = -1;
        }
        break;

      default:
        // Do nothing
        break;
    }

    // The base class still receives every result, including this one.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private boolean canWriteSettings() {
    // Settings.System.canWrite exists from API 23 (M). Earlier releases need no runtime check, so
    // true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Each context item carries the adapter index as its item id and the action code as its group
   * id, as onCreateItemContextMenu adds them. An id of -1 is passed to the base class untouched.
   */
  @Override
  public boolean onContextItemSelected(MenuItem aItem) {
    // Return true when done processing menu item

    int adapterIndex = aItem.getItemId();
    if (adapterIndex == -1) {
      return super.onContextItemSelected(aItem);
    }

    boolean adapterChanged = false;
    Intent intent = null;

    switch (aItem.getGroupId()) {
      // Stores the item and opens the progress dialog. onPrepareDialog for that dialog starts the
      // matching info loader.
      case 6:
        // Track info
        if (playlist != null) {
          AudioItem item = playlist.getItem(adapterIndex);
          if (item != null) {
            infoItem = item;
            showDialog(DIALOG_UNICAST_GET_INFO);
          }
        }
        break;

      // Cache, then play: for downloadable, non-stream items it builds a PendingIntent that sends
      // PLAY with this index and playlist to AudioService, and hands it to the download request as
      // the auto-play intent.
      case 11:
        // Cache the track and play it when done
        if (playlist != null) {
          AudioItem item = playlist.getItem(adapterIndex);
          if (item != null && item.isDownloadable() && !item.source.isStream()) {
            // Each PendingIntent gets a fresh request code from IdGenerator, so it is not merged
            // with an earlier PendingIntent built from an equal intent.
            int pendingIntentId = IdGenerator.next();
            PendingIntent autoPlayIntent = null;
            Playlist tempPlaylist = playlist;
            String itemTitle = item.title;

            {
              Intent serviceIntent =
                  new Intent(
                      "com.mivorio.dev241078.app227891.audio.action.PLAY",
                      null,
                      this,
                      AudioService.class);

              int position = adapterIndex;
              serviceIntent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", position);
              serviceIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
              if (tempPlaylist != null) {
                serviceIntent.putExtra(
                    "com.mivorio.dev241078.app227891.extra.PLAYLIST_ID", tempPlaylist.id);
              }
              serviceIntent.putExtra(
                  "com.mivorio.dev241078.app227891.extra.PLAYLIST_MANAGER_PREFIX",
                  Radio14684_PlaylistManager.getIntentPrefix());

              if (itemTitle != null && !itemTitle.isEmpty()) {
                serviceIntent.putExtra("com.mivorio.dev241078.app227891.extra.TITLE", itemTitle);
              }

              // A nested PendingIntent for the playlist load action travels inside the play
              // intent, under its own fresh request code.
              Intent loadIntent =
                  Radio14684_PlaylistManager.createLoadIntent(this, "Radio14684_playlist.json");
              serviceIntent.putExtra(
                  "com.mivorio.dev241078.app227891.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

              autoPlayIntent =
                  PendingIntent.getService(this, pendingIntentId, serviceIntent, 0);
            }

            // With the cache service bound, the download goes through it directly. Otherwise the
            // same request, with the auto-play flag and intent, is sent as a DOWNLOAD intent to
            // AudioCacheService.
            if (autoPlayIntent != null) {
              if (cacheService != null) {
                cacheService.startDownload(item.uri, false, true, autoPlayIntent);
              } else {
                Intent service =
                    new Intent(
                        "com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                service.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", item.uri);
                service.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", true);
                service.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY_INTENT", autoPlayIntent);

                startService(service);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.cache_pending_intent_failed, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      // Plain caching without auto-play. Streams and items that are not downloadable are skipped,
      // as in the cache-then-play case.
      case 12:
        // Cache the track
        if (playlist != null) {
          AudioItem item = playlist.getItem(adapterIndex);
          if (item != null && item.isDownloadable() && !item.source.isStream()) {
            if (cacheService != null) {
              cacheService.download(item.uri);
            } else {
              Intent service =
                  new Intent(
                      "com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);

              service.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", item.uri);
              service.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", false);

              startService(service);
            }
          }
        }
        break;

      // Cancelling needs the bound cache service; this case has no intent path.
      case 13:
        // Cancel caching
        if (playlist != null) {
          if (cacheService != null) {
            AudioItem item = playlist.getItem(adapterIndex);
            if (item != null) {
              cacheService.cancelDownload(item.uri);
            }
          }
        }
        break;

      // Deleting has the same split as downloading: a direct call when the cache service is bound,
      // otherwise a DELETE intent.
      case 19:
        // Delete from cache
        if (playlist != null) {
          AudioItem item = playlist.getItem(adapterIndex);
          if (item != null) {
            if (cacheService != null) {
              cacheService.deleteItem(item.uri);
            } else {
              Intent service =
                  new Intent(
                      "com.mivorio.dev241078.app227891.AudioCache.action.DELETE",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);

              service.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", item.uri);

              startService(service);
            }
          }
        }
        break;

      // Pause and next act only when this row is the current track of the service's list, and they
      // are sent as service intents.
      case 16:
        if (audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(adapterIndex)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case 17:
        if (audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(adapterIndex)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      // Both group codes just play the row.
      case 14:
      case 15:
        playTrack(adapterIndex);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      // Ringtone, notification and alarm entries each need WRITE_SETTINGS first. Without it the
      // request is parked and the system settings screen is offered; onActivityResult then resumes
      // the request.
      case 1:
        if (showRingtoneItems) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSetRingtone(STORAGE_PERMISSION_ALL, adapterIndex);
          } else {
            // Will open settings activity for WRITE_SETTINGS permission
            requestWriteSettingsPermission(STORAGE_PERMISSION_ALL, adapterIndex);
          }
        }
        break;

      case 2:
        if (showCacheItems) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSetRingtone(STORAGE_PERMISSION_RINGTONE, adapterIndex);
          } else {
            // Will open settings activity for WRITE_SETTINGS permission
            requestWriteSettingsPermission(STORAGE_PERMISSION_RINGTONE, adapterIndex);
          }
        }
        break;

      case 3:
        if (showUncacheItems) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSetRingtone(STORAGE_PERMISSION_NOTIFICATION, adapterIndex);
          } else {
            // Will open settings activity for WRITE_SETTINGS permission
            requestWriteSettingsPermission(STORAGE_PERMISSION_NOTIFICATION, adapterIndex);
          }
        }
        break;

      // Playback stops only if this row is the current track in the service's list. If the cache
      // service is bound, the cached size is reset to 0 in either branch, and the rows are redrawn
      // whenever something changed.
      case 18:
        // Stops the item if it is current and resets its cached size
        if (audioService != null && playlist != null) {
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterIndex)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            audioService.stopPlayback();

            if (cacheService != null) {
              cacheService.setItemSize(playlist.getUri(adapterIndex), 0);
            }

            adapterChanged = true;
          } else if (cacheService != null) {
            cacheService.setItemSize(playlist.getUri(adapterIndex), 0);

            adapterChanged = true;
          }

          if (adapterChanged) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      // Share text comes from formatTrackText. If that is empty, the generic share text is wrapped
      // in share_track instead; with no item or no playlist a toast is shown and nothing is sent.
      case 4:
        if (showShareItem) {
          String text = "";
          if (playlist != null) {
            AudioItem item = playlist.getItem(adapterIndex);
            if (item != null) {
              text = formatTrackText(item);
              if (text.length() == 0) {
                text = ShareTextHelper.getShareText(this, themeIndex);
                text = getString(R.string.share_track, text);
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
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

      default:
        return super.onContextItemSelected(aItem);
    }

    // Every handled group reports the item as consumed, even when its flag or checks made it do
    // nothing.
    return true;
  }

  /**
   * Builds share text from the item's tags. Example: title "Song", artist "A", no album, year
   * "1999" gives "Song (A, 1999)". A stream item then gets a space and its URI appended. Without a
   * title, the URI alone is used.
   */
  private String formatTrackText(AudioItem item) {
    String text = "";

    if (item != null) {
      final String title = item.title;
      if (title != null && title.length() > 0) {
        String trackArtist = item.artist;
        String trackAlbum = item.album;
        String trackYear = item.year;

        boolean useArtist = trackArtist != null && trackArtist.length() > 0;
        boolean useAlbum = trackAlbum != null && trackAlbum.length() > 0;
        boolean useYear = trackYear != null && trackYear.length() > 0;

        // The parentheses are added only when at least one of artist, album or year has text;
        // otherwise the bare title is used.
        if (useArtist || useAlbum || useYear) {
          StringBuilder sb = new StringBuilder();

          boolean addSeparator = false;

          sb.append(title);
          sb.append(" (");

          if (useArtist) {
            sb.append(trackArtist);
            addSeparator = true;
          }

          if (useAlbum) {
            if (addSeparator) {
              sb.append(", ");
            }
            sb.append(trackAlbum);
            addSeparator = true;
          }

          if (useYear) {
            if (addSeparator) {
              sb.append(", ");
            }
            sb.append(trackYear);
          }

          sb.append(')');

          text = sb.toString();
        } else {
          text = title;
        }

        // The URI is appended for stream items even when the text already came from the tags.
        if (item.isStream()) {
          StringBuilder sb = new StringBuilder();

          if (text.length() > 0) {
            sb.append(text);
            sb.append(' ');
          }
          sb.append(item.uri);

          text = sb.toString();
        }
      } else {
        // With no title, the URI is used instead; a null or empty URI leaves the text empty, so
        // nothing is wrapped.
        final String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }

    // A non-empty result is wrapped in the format_listening_to string. An empty one is returned as
    // is.
    return text.length() > 0 ? getString(R.string.share_track, text) : text;
  }

  /**
   * Builds the toolbar and views and restores the info-dialog and status state after recreation.
   * Then it either builds the playlist directly from resources or asks the playlist manager to
   * load or expand it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    receiverRegistry = LocalBroadcaster.getInstance(this);

    setToolbarTitle(R.string.title_radio_14684);

    // Show info from previous orientation?
    boolean showingInfo = false;

    // The toolbar stub is replaced by the audio toolbar layout. If inflation returns nothing, the
    // stub is hidden.
    ViewStub stub = findViewById(R.id.toolbar_layout);
    if (stub != null) {
      stub.setLayoutResource(R.layout.audio_toolbar);

      stub.setInflatedId(View.NO_ID);

      View inflated = stub.inflate();

      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Get widget references

    if (playButton == null) {
      playButton = findViewById(R.id.play_button);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      // The pause control is the view with id rewind_button.
      pauseButton = findViewById(R.id.rewind_button);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (nextButton == null) {
      nextButton = findViewById(R.id.forward_button);
    }
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    recyclerView = findViewById(R.id.recycler_view);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeIndex == -1) {
      themeIndex = ShareTextHelper.getDefaultColor(this);
    }

    // Runs only after recreation. It restores the info dialog contents, the failed address, the
    // status text and the menu flags, so dialogs and menus are rebuilt the same way.
    if (savedInstanceState != null) {
      // Read the saved state

      showingInfo = savedInstanceState.getBoolean(PREF_SHOWING_TRACK_INFO);
      showingTrackInfo = showingInfo;
      lastBadHtml = savedInstanceState.getString(PREF_LAST_BAD_HTML);

      infoItem = savedInstanceState.getParcelable(PREF_UNICAST_ITEM);

      // A pending info request also counts as showing info. That makes the playlist load below
      // pass a max age of 0 instead of one day.
      if (infoItem != null) {
        showingInfo = true;
      }

      infoTitle = savedInstanceState.getString(PREF_INFO_TITLE);
      infoAlbum = savedInstanceState.getString(PREF_INFO_ALBUM);
      infoArtist = savedInstanceState.getString(PREF_INFO_ARTIST);
      infoYear = savedInstanceState.getString(PREF_INFO_YEAR);
      infoShoutcast = savedInstanceState.getString(PREF_INFO_SHOUTCAST);
      infoDescription = savedInstanceState.getString(PREF_INFO_DESCRIPTION);

      infoScrollY = savedInstanceState.getInt(PREF_INFO_SCROLL_Y, 0);

      statusText = savedInstanceState.getString(PREF_STATUS_TEXT);
      if (statusText != null) {
        setNowPlayingText(statusText);
      }

      progressPending = savedInstanceState.getBoolean(PREF_NEED_PROGRESS_ACTION);
      needRefreshAction = savedInstanceState.getBoolean(PREF_NEED_REFRESH_ACTION);

      playlistExpandable = savedInstanceState.getBoolean(PREF_PLAYLIST_IS_EXPANDABLE);
    }

    Intent intent = getIntent();

    if (intent != null) {
      // The auto-play index is used only on a fresh start, so a rotation does not start the track
      // again.
      autoPlayIndex = savedInstanceState == null ? intent.getIntExtra(EXTRA_TRACK_INDEX, -1) : -1;
      intent.getBooleanExtra(EXTRA_NOTIFICATION, false);
    }

    autoPlayPending = false;

    // If the manager is already loading or expanding, no new request is made;
    // PlaylistManagerReceiver handles the result when it arrives.
    if (!Radio14684_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.radio_14684_track_types, R.array.radio_14684_files);

      if (playlistExpandable) {
        needRefreshAction = true;

        // Example: a fresh start with no info showing gives 86400 * 1000 = 86,400,000 ms;
        // recreating with the info dialog up gives 0.
        long maxAge = !showingTrackInfo && !showingInfo ? PLAYLIST_REFRESH_SECS * 1000 : 0L;

        loadPlaylist(maxAge);
      } else {
        // A list that is not expandable is built here from the four resource arrays, using the
        // saved shuffle mode and repeat off, and shown at once.
        Playlist.Builder builder = new Playlist.Builder(this);

        builder.path = "Radio14684/radio_playlist_227891_241078_14684";

        builder = builder.withResources(
                this,
                R.array.radio_14684_files,
                R.array.radio_14684_titles,
                R.array.radio_14684_descriptions,
                R.array.radio_14684_track_types);

        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;

        builder.ownerClassName = this.getClass().getName();
        playlist = builder.build();

        refreshPlaylistAdapter();
      }
    } else {
      // On a fresh start no saved state supplied the flag, so it is computed here, and the refresh
      // action follows it.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.radio_14684_track_types, R.array.radio_14684_files);
      }

      // Only expanding shows progress; a plain load does not.
      if (Radio14684_PlaylistManager.isExpanding(this)) {
        startProgressIndicator();
      }
    }

    // Specify that the audio stream is to be controlled by the volume keys.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The banner is loaded here and again in onDelayedAdLoad.
    LinearLayout adLayout = findViewById(R.id.ad_container);
    AdBannerHelper.loadBanner(this, adLayout);

    // The rotation at creation is kept in lastRotation.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Passing -1 makes applyThemeColors read colorPrimary from the theme.
    applyThemeColors(-1);
  }

  /**
   * Sets primaryColor from the argument, or from the theme's colorPrimary when the argument is -1.
   * It derives primaryColorDark by blending, then tints the play, pause and forward buttons and
   * the status and time texts with primaryColor.
   */
  private void applyThemeColors(int newPrimaryColor) {
    if (newPrimaryColor == -1) {
      int primary = ThemeAttrs.resolveAttribute(this, R.attr.colorPrimary);
      // A resolved resource id of 0 means the attribute was not found, and primaryColor keeps its
      // previous value.
      if (primary != 0) {
        newPrimaryColor = ThemeAttrs.getColor(this, primary);
        primary = ThemeAttrs.toColor(newPrimaryColor);
        primaryColor = primary;
      }
    } else {
      primaryColor = newPrimaryColor;
    }

    // If no theme color resolves below, the dark color stays equal to the primary color.
    primaryColorDark = primaryColor;

    // Blend the theme's primary color with the chosen color
    int primaryDark = ThemeAttrs.resolveAttribute(this, R.attr.colorPrimary);

    if (primaryDark != 0) {
      primaryDark = ThemeAttrs.getColor(this, primaryDark);
      primaryColorDark = ThemeAttrs.blend(primaryDark, primaryColor);
    }

    {
      ImageView backImage = findViewById(R.id.play_button);

      if (backImage != null) {
        backImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
    }

    {
      ImageView backImage = findViewById(R.id.rewind_button);

      if (backImage != null) {
        backImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
    }

    {
      TextView tv = findViewById(R.id.status_text);
      if (tv != null) {
        tv.setTextColor(primaryColor);
      }
    }

    {
      TextView tv = findViewById(R.id.time_text);
      if (tv != null) {
        tv.setTextColor(primaryColor);
      }
    }

    {
      ImageView backImage = findViewById(R.id.forward_button);

      if (backImage != null) {
        backImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Both dialogs are managed. The info dialog is built once around trackInfoView and filled in
   * onPrepareDialog; cancelling the progress dialog stops the running loader.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    AlertDialog.Builder builder;

    switch (id) {
      case DIALOG_TRACK_INFO:
        // trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach its
        // child views.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        builder =
            new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_title)
                .setView(trackInfoView)
                .setPositiveButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so a later recreation does not count
                        // the dialog as showing.
                        showingTrackInfo = false;
                      }
                    })
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                      @Override
                      public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                      }
                    });
        dialog = builder.create();
        break;

      case DIALOG_UNICAST_GET_INFO:
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.loading_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                // Acts only while a loader is running: it cancels the loader, drops the pending
                // item and removes the dialog, so the next showDialog builds it fresh.
                if (infoLoader != null) {
                  infoLoader.cancel(true);
                  infoLoader = null;
                  infoItem = null;

                  removeDialog(DIALOG_UNICAST_GET_INFO);
                }
              }
            });

        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.radio_options, menu);

    if (showShareMenu) {
      MenuItem shareItem = menu.findItem(R.id.action_share);

      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

          shareItem.setIcon(R.drawable.ic_share_white_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.action_share);
    }

    // The refresh action exists only when needRefreshAction is set. Its reference is kept so
    // progress can be shown on it, and a pending progress request is applied now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.action_refresh);
      if (progressPending) {
        startProgressIndicator();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.action_refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout adLayout = findViewById(R.id.ad_container);
    AdBannerHelper.loadBanner(this, adLayout);
  }

  /**
   * Cancels any info loader and drops the service reference; unbinding has already happened in
   * onStop.
   */
  @Override
  public void onDestroy() {

    if (infoLoader != null) {
      infoLoader.cancel(true);
      infoLoader = null;
    }

    infoItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = false;

    switch (item.getItemId()) {
      case R.id.action_help:
        Toast.makeText(this, R.string.feature_unavailable, Toast.LENGTH_LONG).show();
        consumed = true;
        break;

      // Saves the list scroll position and the track state before asking the manager to rebuild
      // the playlist from resources.
      case R.id.action_refresh:
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        consumed = true;
        break;

      // The repeat items count as consumed only when a playlist exists; otherwise they go on to
      // the base class.
      case R.id.action_repeat_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          consumed = true;
        }
        break;

      case R.id.action_repeat_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          consumed = true;
        }
        break;

      case R.id.action_repeat_one:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          consumed = true;
        }
        break;

      // Prefers the service's now-playing text unless it is the not_playing placeholder, and adds
      // the URI for stream items. Without a service track, the local current item is formatted
      // instead. Any empty result becomes the wrapped generic share text.
      case R.id.action_share:
        {
          String text = "";
          if (audioService != null && audioService.hasTrack()) {
            text = audioService.getNowPlayingText();
            if (text != null && text.length() > 0 && !text.equals(getString(R.string.not_playing))) {
              text = getString(R.string.share_track, text);
            } else {
              text = "";
            }

            final AudioItem item1 = audioService.getCurrentItem();
            if (item1 != null && item1.isStream()) {
              StringBuilder sb = new StringBuilder();

              if (text.length() > 0) {
                sb.append(text);
                sb.append(' ');
              }
              sb.append(item1.uri);

              text = sb.toString();
            }
          } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item1 = playlist.getCurrentItem();
            text = formatTrackText(item1);
          }

          if (text.length() == 0) {
            text = ShareTextHelper.getShareText(this, themeIndex);
            text = getString(R.string.share_track, text);
          }

          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, text);
          startActivity(intent);
          consumed = true;
          break;
        }

      // The shuffle choices are not marked consumed, so the base class also receives them.
      case R.id.action_sequential:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.action_shuffle:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.forward_button:
        if (audioService != null) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        consumed = true;
        break;

      default:
        break;
    }

    return consumed || super.onOptionsItemSelected(item);
  }

  /**
   * True when the device reports a phone type, and also when no TelephonyManager is available. It
   * gates the set-ringtone entry and the ringtone type.
   */
  private boolean isPhoneDevice() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    switch (v.getId()) {
      case R.id.play_button:
        // Play first hands the current list to the service, then sends PLAY with the list's
        // current index and player type 3. Without a playlist, index 0 is sent.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent =
                  new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

          int currentTrack = 0;
          if (playlist != null) {
            currentTrack = playlist.getCurrentIndex();
          }

          intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", currentTrack);
          intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;

      // The rewind_button view acts as pause.
      case R.id.rewind_button:
        if (audioService != null) {
          startService(
                  new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;

      case R.id.forward_button:
        if (audioService != null) {
          startService(
                  new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        break;

      case R.id.previous_track_button:
        // When the service owns this playlist, previous and next go through the service so its copy
        // stays authoritative. Otherwise only the local list changes.
        if (isPlayingThisPlaylist()) {
          startService(
                  new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.previous();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      // When the service owns this list, next goes through the service's add action. Otherwise the
      // local list advances in MANUAL mode and the rows are redrawn.
      case R.id.next_track_button:
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getAddAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.next(Playlist.PlaylistAddMode.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      case R.id.shuffle_button:
        // Toggles between sequential and shuffle, with a toast naming the new state.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(
                  Playlist.ShuffleMode.SHUFFLE,
                  getString(R.string.shuffle_on));
        } else {
          setPlaylistMode(
                  Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.shuffle_off));
        }
        break;

      case R.id.repeat_button:
        // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the cycle starts from OFF,
        // so the first press selects ONE_TRACK.
        Playlist.RepeatMode repeatMode =
                playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

        switch (repeatMode) {
          case OFF:
            setRepeatMode(
                    Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeat_one_track));
            break;

          case ONE_TRACK:
            setRepeatMode(
                    Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeat_all_tracks));
            break;

          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_off));
            break;

          default:
            break;
        }
        break;

      default:
        break;
    }
  }

  /**
   * Called from the loader listeners. It clears the loader state at once and posts the rest to the
   * handler, so the dialog work runs on the handler's thread.
   */
  void showTrackInfo(final AudioItem item, final ItemInfo info) {
    infoLoader = null;
    infoItem = null;

    if (handler != null) {
      handler.post(
          new Runnable() {
                @Override
                public final void run() {
                  removeDialog(DIALOG_UNICAST_GET_INFO);

                  // With no info, or the empty info, only the title is shown and the stream
                  // statistics text is emptied, which hides that section.
                  if (info == null || info == ItemInfo.empty()) {
                    infoTitle = item.title;
                    infoShoutcast = "";
                  } else {
                    StringBuilder sb = new StringBuilder();

                    String eol = System.getProperty("line.separator");

                    String title = info.getSummary();

                    // A non-empty summary goes below the title, after a blank line made of two
                    // line separators.
                    if (title.length() > 0) {
                      sb.append(item.title);
                      sb.append(eol);
                      sb.append(eol);
                      sb.append(info.getSummary());
                    } else {
                      sb.append(item.title);
                    }

                    infoTitle = sb.toString();

                    sb = new StringBuilder();

                    // A live value of 0 is shown as off air and any other value as on air. The
                    // following lines format bitrate, sample rate and the three listener figures
                    // from the info.
                    if (info.live == 0) {
                      sb.append(getString(R.string.stream_info_off_air));
                    } else {
                      sb.append(getString(R.string.stream_info_on_air));
                    }
                    sb.append(eol);
                    sb.append(getString(R.string.stream_info_bitrate_sample_rate, info.bitrate, info.sampleRate));
                    sb.append(eol);
                    sb.append(getString(R.string.stream_info_listeners, info.listenersOrChannels));
                    sb.append(eol);
                    sb.append(getString(R.string.stream_info_peak_listeners, info.peakListenersOrSeconds));
                    sb.append(eol);
                    sb.append(getString(R.string.stream_info_max_listeners, info.maxListenersOrBytes));

                    infoShoutcast = sb.toString();
                  }

                  // The tag fields are blanked, so only the title, the stream statistics and the
                  // item's description can appear.
                  infoArtist = "";
                  infoAlbum = "";
                  infoYear = "";

                  infoDescription = item.description;

                  infoScrollY = 0;

                  // Set before showDialog because onPrepareDialog fills the view only while the
                  // flag is true.
                  showingTrackInfo = true;

                  showDialog(DIALOG_TRACK_INFO);

                  isNewHtml(item.uri);
                }
              });
    }
  }

  /** Returns true unless the address is the one whose info page last failed. */
  private boolean isNewHtml(String html) {
    boolean isNew = html != null && !html.equals(lastBadHtml);
    return isNew;
  }

  @Override
  public void onPause() {
    super.onPause();

    savePlaylistState();

    retainedInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO:
        // Fills the info view from the info fields. Each section's header, divider and text are
        // shown together when its field has text, and hidden together otherwise.
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView;
          View imageView;
          View viewDivider;

          textView = (TextView) trackInfoView.findViewById(R.id.track_info_title);
          if (textView != null) {
            if (infoTitle != null && infoTitle.length() > 0) {
              textView.setText(infoTitle);
            } else {
              textView.setText(getString(R.string.untitled));
            }
          }

          imageView = trackInfoView.findViewById(R.id.artist_header);
          viewDivider = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (infoArtist != null && infoArtist.length() > 0) {
            if (imageView != null) {
              imageView.setVisibility(View.VISIBLE);
            }
            if (viewDivider != null) {
              viewDivider.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(infoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (imageView != null) {
              imageView.setVisibility(View.GONE);
            }
            if (viewDivider != null) {
              viewDivider.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          imageView = trackInfoView.findViewById(R.id.album_header);
          viewDivider = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (infoAlbum != null && infoAlbum.length() > 0) {
            if (imageView != null) {
              imageView.setVisibility(View.VISIBLE);
            }
            if (viewDivider != null) {
              viewDivider.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(infoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (imageView != null) {
              imageView.setVisibility(View.GONE);
            }
            if (viewDivider != null) {
              viewDivider.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          imageView = trackInfoView.findViewById(R.id.year_header);
          viewDivider = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (infoYear != null && infoYear.length() > 0) {
            if (imageView != null) {
              imageView.setVisibility(View.VISIBLE);
            }
            if (viewDivider != null) {
              viewDivider.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(infoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (imageView != null) {
              imageView.setVisibility(View.GONE);
            }
            if (viewDivider != null) {
              viewDivider.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          imageView = trackInfoView.findViewById(R.id.shoutcast_header);
          viewDivider = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (infoShoutcast != null && infoShoutcast.length() > 0) {
            if (imageView != null) {
              imageView.setVisibility(View.VISIBLE);
            }
            if (viewDivider != null) {
              viewDivider.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(infoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (imageView != null) {
              imageView.setVisibility(View.GONE);
            }
            if (viewDivider != null) {
              viewDivider.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          imageView = trackInfoView.findViewById(R.id.description_header);
          viewDivider = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (infoDescription != null && infoDescription.length() > 0) {
            if (imageView != null) {
              imageView.setVisibility(View.VISIBLE);
            }
            if (viewDivider != null) {
              viewDivider.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(infoDescription);
              textView.setVisibility(View.VISIBLE);

              // The saved scroll offset is applied in a runnable posted to the scroll view, so it
              // runs after the new text has been laid out.
              final ScrollView scrollView =
                  (ScrollView) trackInfoView.findViewById(R.id.track_info_scroller);

              if (scrollView != null) {
                scrollView.post(
                    new Runnable() {
                      @Override
                      public final void run() {
                        scrollView.scrollTo(0, infoScrollY);
                      }
                    });
              }
            }
          } else {
            if (imageView != null) {
              imageView.setVisibility(View.GONE);
            }
            if (viewDivider != null) {
              viewDivider.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;

      // Starts the loader that fits the item: a stream loader unless the address failed last time,
      // an asset loader for packaged files, or a track loader for anything else. Each loader calls
      // showTrackInfo with its result.
      case DIALOG_UNICAST_GET_INFO:
        if (infoItem != null) {
          final AudioItem item = infoItem;

          if (item.source.isStream()) {
            // An address equal to lastBadHtml skips the request and shows the empty info at once.
            if (isNewHtml(item.uri)) {
              infoItem = item;

              BackgroundTask.Listener listener =
                  new BackgroundTask.Listener() {
                    @Override
                    public void onInfoLoaded(ItemInfo info) {
                      // Remember the address so its info page is not requested again
                      if (info == null || info == ItemInfo.empty()) {
                        lastBadHtml = item.uri;
                      }
                      showTrackInfo(item, info);
                    }
                  };

              MediaSource streamTask = new MediaSource(listener);

              infoLoader = streamTask;

              streamTask.execute(new String[] {item.uri});
            } else {
              showTrackInfo(item, ItemInfo.empty());
            }
          } else {
            infoItem = item;

            BackgroundTask.Listener listener =
                new BackgroundTask.Listener() {
                  @Override
                  public void onInfoLoaded(ItemInfo info) {
                    showTrackInfo(item, info);
                  }
                };

            if (item.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(listener);

              infoLoader = assetTask;

              // The asset path is the playlist folder joined to the item URI, or the URI alone
              // when there is no folder. Example: folder "radio" and uri "a.mp3" give
              // "radio/a.mp3".
              try {
                String uri = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
              } catch (IOException e) {
                e.printStackTrace();
                infoLoader = null;
                infoItem = null;

                if (handler != null) {
                  handler.post(
                      new Runnable() {
                        @Override
                        public final void run() {
                          showTrackInfo(item, ItemInfo.empty());
                        }
                      });
                }
              }
            } else {
              TrackLoadTask trackTask = new TrackLoadTask(listener);

              infoLoader = trackTask;

              trackTask.execute(new String[] {item.uri});
            }
          }
        } else {
          // With no pending item there is nothing to load, so the dialog is removed, posted so it
          // is not removed while it is still being prepared.
          if (handler != null) {
            handler.post(
                new Runnable() {
                      @Override
                      public final void run() {
                        removeDialog(DIALOG_UNICAST_GET_INFO);
                      }
                    });
          }
        }
        break;

      default:
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code records which sound type was chosen: 1 sets a ringtone, 2 a notification
   * sound and 3 an alarm sound, each for the parked item index. The parked request is cleared
   * whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case STORAGE_PERMISSION_ALL:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case STORAGE_PERMISSION_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case STORAGE_PERMISSION_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestType = -1;
    pendingItemIndex = -1;
  }

  /**
   * Only for playlists built by the manager: refreshes the banner, then, depending on the
   * manager's saved status, either expands again or reloads with the one-day max age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdBannerHelper.refresh();

      PlaylistStatus status = Radio14684_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(PLAYLIST_REFRESH_SECS * 1000);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that state is being handed to the next instance; onPause clears the mark.
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The pending info item is saved so the recreated activity knows a request was under way.
    if (infoItem != null) {
      outState.putParcelable(PREF_UNICAST_ITEM, infoItem);
    }

    outState.putString(PREF_LAST_BAD_HTML, lastBadHtml);
    outState.putBoolean(PREF_SHOWING_TRACK_INFO, showingTrackInfo);

    // The live scroll offset is captured only while the info dialog is up; otherwise no scroll key
    // is written and onCreate reads 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.track_info_scroller);
      if (scrollView != null) {
        infoScrollY = scrollView.getScrollY();
        outState.putInt(PREF_INFO_SCROLL_Y, infoScrollY);
      }
    }

    outState.putString(PREF_INFO_TITLE, infoTitle);
    outState.putString(PREF_INFO_ALBUM, infoAlbum);
    outState.putString(PREF_INFO_ARTIST, infoArtist);
    outState.putString(PREF_INFO_YEAR, infoYear);
    outState.putString(PREF_INFO_SHOUTCAST, infoShoutcast);
    outState.putString(PREF_INFO_DESCRIPTION, infoDescription);

    outState.putBoolean(PREF_NEED_PROGRESS_ACTION, progressPending);
    outState.putBoolean(PREF_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(PREF_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

    outState.putString(PREF_STATUS_TEXT, statusText);
  }

  @Override
  public void onStart() {
    super.onStart();

    // The playback mode is re-read on every start.
    streamMode = PodcastPreferences.getPlaybackMode(this);

    // Binds once per start. serviceBinding stops a second bind while the first one is still
    // connecting.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      Intent intent =
          new Intent(
              "com.mivorio.dev241078.app227891.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);

      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // A receiver is registered only when onStop did not leave one behind, and each filter lists
    // the exact actions its receiver switches on.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev241078.app227891.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        receiverRegistry.register(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        receiverRegistry.register(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter =
          new IntentFilter(
              "com.mivorio.dev241078.app227891.Radio14684.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
          "com.mivorio.dev241078.app227891.Radio14684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "com.mivorio.dev241078.app227891.Radio14684.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "com.mivorio.dev241078.app227891.Radio14684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev241078.app227891.Radio14684.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        receiverRegistry.register(playlistReceiver, filter);
      }
    }

    // Updates the UI from a service that may already be bound.
    updatePlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Saves the list to file unless the manager is already saving or expanding it.
    if (playlistExpandable && !Radio14684_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistToFile();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds whether or not the connection completed, matching the bind made in onStart or
    // playTrack.
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioServiceReceiver != null) {
      receiverRegistry.unregister(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      receiverRegistry.unregister(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      receiverRegistry.unregister(playlistReceiver);
      playlistReceiver = null;
    }

    // Stops the progress loop and any blinking, and leaves the time view visible for the next
    // start.
    if (positionView != null) {
      positionView.removeCallbacks(progressRunnable);
    }

    if (blinker != null) {
      blinker.stop();
      if (positionView != null) {
        positionView.setVisibility(View.VISIBLE);
      }
    }

    // The views are dropped so they are looked up again after a restart.
    nowPlayingView = null;
    seekBar = null;

    stopProgressIndicator();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    // A swatch color of -1 leaves the toolbar background as it is, but the buttons and texts are
    // recolored with titleColor either way.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;

      LinearLayout layout = findViewById(R.id.toolbar_layout);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(titleColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Parks the request, then asks for the external storage write permission, using the request type
   * as the permission request code so onRequestPermissionsResult knows which sound to set. If the
   * permission is already held, the sound is set at once.
   */
  private void requestStoragePermissionAndSetRingtone(final int requestType, final int itemIndex) {
    pendingRequestType = requestType;

    pendingItemIndex = itemIndex;

    // Check for write permission
    int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permission != PackageManager.PERMISSION_GRANTED) {
      // When a rationale is due, a dialog explains first. Only OK asks for the permission; any
      // other button, or cancelling, drops the parked request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.write_external_storage_permission_rationale);

        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(
                        Radio14684.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingRequestType);

                    break;

                  default:
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                    break;
                }
              }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
              }
            };

        showMessageDialog(message, listener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(
            this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestType);
      }
    } else {
      // Permission granted
      switch (requestType) {
        case STORAGE_PERMISSION_ALL:
          setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case STORAGE_PERMISSION_RINGTONE:
          setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case STORAGE_PERMISSION_NOTIFICATION:
          setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      pendingRequestType = -1;
      pendingItemIndex = -1;
    }
  }

  /** Asks the user to allow modifying system settings before setting a ringtone. */
  private void requestWriteSettingsPermission(int requestType, int itemIndex) {
    pendingRequestType = requestType;

    pendingItemIndex = itemIndex;

    DialogInterface.OnClickListener listener =
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Opens the system screen for this package's write-settings access; the result
                // comes back through onActivityResult with RINGTONE_PERMISSION.
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.mivorio.dev241078.app227891"));
                startActivityForResult(intent, RINGTONE_PERMISSION);
                break;

              default:
                pendingRequestType = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        };

    DialogInterface.OnCancelListener cancelListener =
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingItemIndex = -1;
          }
        };

    showMessageDialog(getString(R.string.write_settings_permission_rationale), listener, cancelListener);
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument.
   */
  private void showMessageDialog(
      String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    AlertDialog alertDialog =
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();

    alertDialog.show();
  }

  /**
   * statusText keeps the text even when the view is missing, so it can be saved with the instance
   * state and restored.
   */
  private void setNowPlayingText(String text) {
    statusText = text;

    if (nowPlayingView == null) {
      nowPlayingView = findViewById(R.id.status_text);
    }
    if (nowPlayingView != null) {
      nowPlayingView.setText(text);
    }
  }

  /**
   * This shared preferences file holds the shuffle and repeat modes. It is separate from
   * getPreferences, which holds the list scroll index.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(
        "com.mivorio.dev241078.app227891.AudioActivity", MODE_PRIVATE);
  }

  /**
   * A saved mode wins. Without one, the mode comes from the local playlist, then from the service,
   * and otherwise defaults to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Scrolls to the saved first row, or to row 0 when nothing was saved.
   */
  private void restoreListScroll() {
    int index = 0;

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    if (prefs != null) {
      index = prefs.getInt(PREF_PLAYLIST_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Stores the first fully visible row (0 when no row is fully visible), plus the playlist's
   * player state and current index. Nothing is saved before the layout manager exists.
   */
  private void savePlaylistState() {

    if (layoutManager != null) {
      // Scroll position
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (index == -1) {
        index = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
          editor.putInt(PREF_PLAYLIST_LIST_INDEX, index);

          // Current state of playlist
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());

            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();

    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Checks storage, playlist, index and item in that order, and shows a toast for the first one
   * that fails. A stream cannot become a sound, and a ringtone also needs a phone device, while
   * notification and alarm sounds do not. Otherwise SetRingtoneService receives the item, the
   * folder and the type.
   */
  private void setRingtone(int adapterIndex, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;

        if (playlist.isValidIndex(adapterIndex)) {
          item = playlist.getItem(adapterIndex);
        }

        if (item != null) {
          if (item.source.isStream()) {
            String ringtoneTypeStr = ringtoneTypeName(ringtoneType);

            Toast.makeText(
                    this,
                        getString(R.string.ringtone_not_local, ringtoneTypeStr),
                    Toast.LENGTH_LONG)
                .show();
          } else {
            if (isPhoneDevice()
                || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
              Intent service =
                  new Intent(
                      this,
                      SetRingtoneService.class);

              service.putExtra(
                  "com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_ITEM", item);

              service.putExtra(
                  "com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

              service.putExtra(
                  "com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

              startService(service);
            } else {
              Toast.makeText(this, R.string.phone_unavailable, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(this, R.string.no_track, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String ringtoneTypeStr = ringtoneTypeName(ringtoneType);

      Toast.makeText(
              this,
                  getString(R.string.storage_not_mounted, ringtoneTypeStr),
              Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * Maps the three RingtoneManager types to their labels. Any other type throws
   * IllegalArgumentException, so callers must pass one of the three.
   */
  private String ringtoneTypeName(int ringtoneType) {
    int type;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        type = R.string.type_ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        type = R.string.type_notification;
        break;

      case RingtoneManager.TYPE_ALARM:
        type = R.string.type_alarm;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
    }
    return getString(type);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public final void onItemClick(int adapterIndex) {
    // Negative indexes are ignored.
    if (adapterIndex < 0) {
      return;
    }

    playTrack(adapterIndex);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Sets the local current index. Then, if the adapter has an item at that index and the service
   * is bound, it hands the list to the service and sends PLAY with the index.
   */
  private void playTrack(int adapterIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(adapterIndex);
    }

    PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();

    AudioItem track = null;

    if (listAdapter != null) {
      track = (AudioItem) listAdapter.getItem(adapterIndex);
    }

    if (track != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      Intent intent =
          new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

      intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", adapterIndex);

      startService(intent);

      // Forces a fresh view lookup, so updatePlaybackUi pulls the new status text.
      nowPlayingView = null;

      // When the service is not bound, the play intent is also used as the bind intent; otherwise
      // the UI is refreshed at once.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Each entry uses the row index as its item id and an action code as its group id, which
   * onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
   * invalid index adds nothing.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int adapterIndex) {

    if (playlist != null && playlist.isValidIndex(adapterIndex)) {
      AudioItem item = playlist.getItem(adapterIndex);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, adapterIndex, Menu.NONE, R.string.menu_show_info);
      } else {
        menu.setHeaderTitle(R.string.context_menu_title);
      }

      if (showRingtoneItems && isPhoneDevice()) {
        menu.add(1, adapterIndex, Menu.NONE, R.string.menu_set_ringtone);
      }

      if (showCacheItems) {
        menu.add(2, adapterIndex, Menu.NONE, R.string.menu_set_notification);
      }

      if (showUncacheItems) {
        menu.add(3, adapterIndex, Menu.NONE, R.string.menu_set_alarm);
      }

      if (showShareItem) {
        menu.add(4, adapterIndex, Menu.NONE, R.string.menu_share_track);
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev241078.app227891.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the manager's results. A loaded list replaces the local one, is synced to the service,
   * shown and saved back. A failed load triggers an expand. An expanded list replaces the local
   * one and ends the progress indicator, and an expand error ends it too.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev241078.app227891.Radio14684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean syncPlaylist = true;

        // The list is handed over directly only when the service is bound and either has no list
        // or holds one that is the same as the old local list.
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          syncPlaylist = false;
        }

        // A loaded playlist always starts with the saved repeat mode and the current shuffle mode,
        // whatever the file held.
        Playlist.RepeatMode repeatMode =
            Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist newPlaylist = Radio14684_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistAdapter();

          // The loaded list is written back to the file right away.
          savePlaylistToFile();

          if (syncPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();

          if (audioService != null
              && isPlayingThisPlaylist()
              && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev241078.app227891.Radio14684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A failed load falls back to rebuilding the list from resources.
        expandPlaylist();
      } else if ("com.mivorio.dev241078.app227891.Radio14684.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean syncPlaylist = true;

        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          syncPlaylist = false;
        }

        Playlist.RepeatMode repeatMode =
            Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist newPlaylist = Radio14684_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistAdapter();

          if (syncPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        stopProgressIndicator();
      } else if ("com.mivorio.dev241078.app227891.Radio14684.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString =
            intent.getStringExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws if the status string names no PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              stopProgressIndicator();
              break;

            default:
              break;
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
   * Mirrors the service's broadcasts into the UI, but only while the service holds this screen's
   * list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingThisPlaylist()) {
        // Only react to the playlist shown here
        return;
      }

      if ("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED".equals(action)) {
        String playerState = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.STATE");

        intent.getIntExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 0);

        // A null or unknown state string makes valueOf throw, so every state broadcast must carry
        // a valid name.
        switch (AudioService.PlayerState.valueOf(playerState)) {
          // Preparing shows the service's text and the pause button, stops the blinking and resets
          // the position to 0:00.
          case Preparing:
            if (audioService != null) {
              setNowPlayingText(audioService.getNowPlayingText());
            }

            updateButtonVisibility(true);

            if (blinker != null && positionView != null) {
              blinker.stop();
              positionView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setPositionText("0:00");

            break;

          // Stopped is the only state that looks up the seek bar. Any status text other than
          // not_playing is cleared.
          case Stopped:
            if (seekBar == null) {
              seekBar = findViewById(R.id.seek_bar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setPositionText("0:00");

            updateButtonVisibility(false);

            if (blinker != null && positionView != null) {
              blinker.stop();
              positionView.setVisibility(View.VISIBLE);
            }
            if (statusText != null
                && !statusText.equals(getString(R.string.not_playing))) {
              setNowPlayingText("");
            }
            break;

          case Playing:
            updatePlaybackUi();

            updateButtonVisibility(true);

            if (blinker != null && positionView != null) {
              blinker.stop();
              positionView.setVisibility(View.VISIBLE);
            }
            break;

          // Paused shows the play button and starts the blinking time.
          case Paused:
            updateButtonVisibility(false);

            if (blinker != null) {
              blinker.start();
            }
            break;

          default:
            break;
        }

        // Update the backing adapter.
        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
        if (listAdapter != null) {
          listAdapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);

          seekBar.setProgress(position);

          setPositionText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);

          setPositionText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.NOW_PLAYING_TEXT");

        // Empty text becomes not_playing. While the player is stopped, new text is blanked when a
        // real status is still showing.
        if (text == null || text.length() == 0) {
          text = getString(R.string.not_playing);
        } else {
          if (audioService != null
              && audioService.getPlayerState() == AudioService.PlayerState.Stopped
              && statusText != null
              && !statusText.equals(getString(R.string.not_playing))) {
            text = "";
          }
        }

        setNowPlayingText(text);
      } else if ("com.mivorio.dev241078.app227891.broadcast.ERROR".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.ERROR_MESSAGE");

        if (text != null) {
          setNowPlayingText(text);
        }
      }
    }
  }

  /**
   * Creates the adapter on first use; otherwise it swaps the playlist into the existing adapter.
   * It then restores the scroll position and runs any pending auto-play.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      RecyclerView.Adapter newAdapter =
              new PlaylistAdapter(
                      this,
                      this,
                      this,
                      playlist,
                      R.layout.audio_item_14684);

      recyclerView.setAdapter(newAdapter);
    } else {
      PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();

      if (listAdapter != null) {
        listAdapter.setPlaylist(playlist);
      }
    }

    restoreListScroll();

    if (playlist == null || audioService == null) {
      return;
    }

    if (autoPlayIndex >= 0) {
      boolean isSame = playlist.isSameAs(audioService.getPlaylist());

      // Auto-play starts only when the service is stopped, or paused on a different list, so a
      // track playing or paused on this list is not interrupted. The pending request is cleared
      // either way.
      if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
        playTrack(autoPlayIndex);
      }
      autoPlayIndex = -1;
      autoPlayPending = false;
    } else if (autoPlayPending) {
      boolean isSame = playlist.isSameAs(audioService.getPlaylist());

      if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
        playTrack(0);
      }

      autoPlayPending = false;
    }
  }

  /**
   * Asks the manager to load the JSON file with the given max age. PlaylistManagerReceiver handles
   * the LOADED and NOT_LOADED broadcasts.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent service =
        new Intent(
            "com.mivorio.dev241078.app227891.Radio14684.PlaylistManager.action.LOAD",
            null,
            this,
            Radio14684_PlaylistManager.class);

    service.putExtra(
        "com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio14684_playlist.json");

    service.putExtra(
        "com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

    startService(service);
  }

  /** Expand playlist in background service. */
  private void expandPlaylist() {
    // An empty list shell with the same path and modes as in onCreate is placed in the manager
    // first. The resource array ids travel in the intent, and saving after expanding is requested.
    Intent expandIntent =
        new Intent(
            "com.mivorio.dev241078.app227891.Radio14684.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio14684_PlaylistManager.class);

    Playlist.Builder builder = new Playlist.Builder(this);

    builder.path = "Radio14684/radio_playlist_227891_241078_14684";

    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;

    builder.ownerClassName = this.getClass().getName();

    Radio14684_PlaylistManager.setCurrentPlaylist(builder.build());

    Intent intent = expandIntent;

    intent.putExtra(
            "com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID",
                        R.array.radio_14684_files);
    intent.putExtra(
            "com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.radio_14684_titles);
    intent.putExtra(
            "com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.radio_14684_descriptions);
    intent.putExtra(
            "com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.radio_14684_track_types);
    intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME",
            "Radio14684_playlist.json");

    intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    // Progress starts now, or stays pending until the refresh item exists; the EXPANDED or ERROR
    // broadcast stops it.
    startProgressIndicator();
  }

  private void savePlaylistToFile() {
    Intent service =
        new Intent(
            "com.mivorio.dev241078.app227891.Radio14684.PlaylistManager.action.SAVE",
            null,
            this,
            Radio14684_PlaylistManager.class);

    service.putExtra(
        "com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio14684_playlist.json");

    // The current list is handed to the manager through its static setter before the save is
    // started.
    Radio14684_PlaylistManager.setCurrentPlaylist(playlist);

    startService(service);
  }

  /** Shows a progress animation on the refresh action, or remembers to once it exists. */
  private void startProgressIndicator() {
    if (refreshMenuItem != null) {
      MenuItemHelper.showProgress(refreshMenuItem);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  /** Stops the progress indicator. */
  private void stopProgressIndicator() {
    if (refreshMenuItem != null) {
      MenuItemHelper.hideProgress(refreshMenuItem);
    }
    // Clearing the flag stops a later menu build from restarting the indicator.
    progressPending = false;
  }

  /** Brings the cache state of the playlist items in line with the files and the player. */
  final class CacheSyncTask extends AsyncTask {

    /**
     * The activity whose fields the background thread reads.
     */
    Radio14684 activity;

    /**
     * For every row known to the cache: a cached flag is kept only if caching is enabled and the
     * file exists; a DOWNLOADED item becomes cached or is reset to NONE; with auto-download on,
     * QUEUED items are downloaded; stale PLAYING or STREAMING marks become STOPPED. The playing
     * row is then marked STREAMING, PLAYING or PAUSED. The result says whether any row changed.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean adapterChanged = false;

      if (playlist != null && activity.cacheService != null) {
        boolean keepDownloads = CachePrefs.isCacheEnabled();

        boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean isPlaylistSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service holds a different list, the empty item is used, so no row matches as
          // playing.
          AudioItem playingItem =
              isPlaylistSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();

          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;

              boolean isPlayingItem = item.isSameAs(playingItem);

              if (activity.cacheService.containsItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);

                if (cacheItem.cached) {
                  if (!(keepDownloads && activity.isCachedFilePresent(cacheItem.fileName))) {
                    activity.cacheService.setItemFlag(uri, false);
                    adapterChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (keepDownloads && activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }

                  adapterChanged = true;
                }

                CacheItem.CacheState state = cacheItem.state;

                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.source.isStream()) {
                    activity.cacheService.download(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING
                        || state == CacheItem.CacheState.STREAMING)
                    && (!isPlaylistSame || !isPlayingItem)) {
                  // Reset an item marked as playing that no longer plays
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  adapterChanged = true;
                }
              }

              if (isPlaylistSame && isPlayingItem) {
                CacheItem.CacheState cacheState;

                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    cacheState = CacheItem.CacheState.STREAMING;
                  } else {
                    cacheState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  // A playing row whose player is neither playing nor paused keeps its state.
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  cacheState = CacheItem.CacheState.PAUSED;
                }

                activity.cacheService.setItemStatus(uri, cacheState);
                adapterChanged = true;
              }
            }
          }
        } else {
          // Without a service, only the cached flags and the DOWNLOADED states are reconciled.
          int size = activity.playlist.size();

          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;

              if (activity.cacheService.containsItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);

                if (cacheItem.cached) {
                  if (keepDownloads && activity.isCachedFilePresent(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setItemFlag(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }

                  if (keepDownloads && activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }

                adapterChanged = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }

      return adapterChanged;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      Boolean adapterChanged = (Boolean) result;
      // The rows are redrawn only if the task was not cancelled and something changed.
      if (!isCancelled() && adapterChanged && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /** Updates the now playing text and position when this playlist is playing. */
  private void updatePlaybackUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        // Status text is pulled from the service only while the view has not been looked up; after
        // that, broadcasts keep it current.
        if (nowPlayingView == null) {
          setNowPlayingText(audioService.getNowPlayingText());
        }

        int position = audioService.getPosition();
        if (position != -1) {
          setPositionText(TimeFormatter.format(position));
        } else {
          setPositionText("0:00");
        }
        // This (re)starts the progress loop. progressRunnable keeps it going while playing.
        if (audioService.isPlaying() && positionView != null) {
          positionView.removeCallbacks(progressRunnable);
          positionView.postDelayed(progressRunnable, 1000);
        }
      } else {
        // Show zeros when stopped
        setPositionText("0:00");
      }

      // The button state follows isPlaying even when there is no track.
      updateButtonVisibility(audioService.isPlaying());
    }
  }

  private void setPositionText(String text) {
    if (positionView == null) {
      positionView = findViewById(R.id.time_text);
    }
    if (positionView != null) {
      positionView.setText(text);
    }
  }

  /**
   * Play is shown and pause hidden unless isPlaying is true and the service holds this list.
   * Example: updateButtonVisibility(true) while the service plays another list still shows play.
   */
  private void updateButtonVisibility(boolean isPlaying) {
    boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = findViewById(R.id.play_button);
    }
    if (playButton != null) {
      playButton.setVisibility(
          isPlayingThisPlaylist ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.rewind_button);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(
          isPlayingThisPlaylist ? View.VISIBLE : View.GONE);
    }
  }
}
