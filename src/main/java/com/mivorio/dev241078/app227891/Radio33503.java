/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with an AudioCacheService holding downloaded copies of tracks. The playlist is either built
 * straight from resource arrays or requested from Radio33503_PlaylistManager through load, expand
 * and save intents, and the results come back as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio service and registers three receivers, and
 * onStop unbinds and unregisters them, so service state only reaches the screen between those two
 * calls. Buttons, menu items and row context menus mostly send action intents to the services.
 * Track info is fetched by background tasks behind managed dialogs. Setting a ringtone asks for
 * write-settings access first, then storage permission, then starts SetRingtoneService.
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
 * Implements the adapter's click and context-menu listener interfaces so refreshPlaylistView can
 * pass the activity itself to PlaylistAdapter as both callbacks. Row clicks then arrive in
 * onItemClick, and row menus are built in onCreateItemContextMenu.
 */
public class Radio33503 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The load and save names are equal, so a playlist written by savePlaylist or by an expand
     * with saving enabled is the same file that loadPlaylist asks the manager to read back.
     */
    private static final String DEFAULT_LOAD_PLAYLIST_FILENAME = "Radio33503_playlist.json";
    private static final String DEFAULT_SAVE_PLAYLIST_FILENAME = "Radio33503_playlist.json";
    /**
     * When the cache service connects, this name is set as its current file and the unmerged file
     * below is merged into it. Renaming either breaks the link to data written under the old name.
     */
    private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";
    private static final String DEFAULT_UNMERGED_FILENAME = "Radio33503_cache.dat";
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate. The key strings are what
     * is stored, so changing one drops that value on the next restore.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_TRACK_HTML = "LastBad7Html";
    /**
     * Despite the wording, this key holds the AudioItem parcelable whose info was being fetched.
     * Its presence on restore makes onCreate ask for a fresh playlist load (max age 0).
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Ids for the deprecated managed-dialog API: showDialog with one of these routes through
     * onCreateDialog once and onPrepareDialog on every show.
     */
    private static final int TRACK_INFO_ENHANCED_DIALOG = 2;
    private static final int ENHANCED_INFO_DIALOG = 3;
    /**
     * These codes are used both as context-menu group ids (1 to 3) and as permission request
     * codes. requestStoragePermission and onRequestPermissionsResult map them to setRingtone types
     * 1, 2 and 4.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    private static final int SET_ALARM_REQUEST_CODE = 2;
    private static final int SET_NOTIFICATION_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume the
     * pending ringtone action.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST = 50;
    private static boolean showLegacyUi = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * consults it.
     */
    private static MivorioActivity.ParentChecker sharedState = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Null until onServiceConnected runs and set back to null in onDestroy. Nearly every use is
     * guarded by a null check because buttons and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection. audioCacheService itself is not cleared on disconnect,
     * so code here tests that reference instead.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcaster broadcastManager;
    /**
     * Cancelled and cleared in onStop so a running sync cannot post to a stopped activity.
     */
    private Radio33503.CacheSyncTask syncTask;
    private View trackInfoView;
    /**
     * The track-info fields below are filled by showTrackInfo, saved and restored across
     * recreation, and read by onPrepareDialog to fill the info dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set from the context menu before the progress
     * dialog is shown and cleared when the info arrives, the load is cancelled, or the activity is
     * destroyed.
     */
    AudioItem pendingTrackItem;
    BackgroundTask infoTask;
    /**
     * Holds the uri of the last stream whose info lookup returned nothing, so isNewTrackInfo can
     * skip querying it again. Volatile because it is written from a task listener and read by the
     * main thread.
     */
    volatile String lastTrackHtml;
    /**
     * True when the playlist comes from the manager service (load or expand) rather than straight
     * from resources. It controls saving in onStop and re-reading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to play track 0 once both the list and the service exist.
     * onServiceConnected and refreshPlaylistView consume it and reset it.
     */
    private boolean playFromStart;
    /**
     * Set while the activity is being recreated for a configuration change and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu has not been built or the item was removed.
     * Spinner requests made while it is null are remembered in startProgressPending.
     */
    private MenuItem progressMenuItem;
    /**
     * Records that the spinner should show but the menu did not exist yet. onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh action. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. It gates filling the dialog and
     * reading its scroll position on save.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBindingHolder cacheBinding;
    private SeekBar progressBar;
    private TextView statusView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton previousButton;
    private ImageButton nextButton;
    /**
     * -1 means not yet computed. onCreate fills it once from ShareTextHelper and it is then used
     * for fallback share text.
     */
    int fallbackColor = -1;
    /**
     * Remember which ringtone action and row are waiting on a permission step. -1 in either means
     * nothing is pending, and every refusal or cancel resets both.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * A single Toast is reused so a quick series of mode changes replaces the text instead of
     * queueing several toasts.
     */
    private Toast statusToast = null;
    /**
     * Replaced by applyThemeColors; accentColor starts from the same value and is blended when the
     * theme attribute resolves.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceStarting is set as soon as bindService is called. It stops onStart from binding twice
     * before the connection callback arrives and lets onStop unbind a connection that is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * All three start false and are not changed in the shown code, so the ringtone, alarm and
     * notification menu entries and their handlers stay inactive until they are set.
     */
    private boolean canSetRingtone = false;
    private boolean canSetAlarm = false;
    private boolean canSetNotification = false;
    /**
     * canShare gates the row share entry; showShareAction decides whether the toolbar keeps the
     * share item.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Toggled on every blink tick to alternate the time text between visible and invisible.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity, so posted runnables run on that thread's looper; the dialog code
     * uses it to defer work until after the current callback.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. -1 means none, and it is
     * cleared after one use so reconnects do not replay it.
     */
    private int autoPlayTrack = -1;
    /**
     * Handles binding to AudioService and reconciles the activity's playlist with whatever the
     * service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Unwraps the service instance the binder holds, which gives direct access to its
            // methods and fields instead of sending intents.
            Radio33503.this.audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            Radio33503.this.serviceBound = true;

            // Refreshes title, time and buttons straight away in case the service is already
            // playing this playlist.
            Radio33503.this.updateNowPlayingUi();

            // If the service is paused on this same playlist, the time text starts blinking to
            // show the paused state after a fresh bind.
            if (Radio33503.this.audioService != null && Radio33503.this.isPlaylistPlaying() &&
                    Radio33503.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                Radio33503.this.startBlinking();
            }

            // Three cases: the service has no list, so it is handed ours without auto-start; it
            // holds the same list, so the service's instance is adopted because it carries the
            // live selection and state; or it holds a different list, which is left alone.
            if (Radio33503.this.playlist != null && Radio33503.this.audioService != null) {
                Playlist serviceList = Radio33503.this.audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    Radio33503.this.audioService.setPlaylist(Radio33503.this.playlist);
                    Radio33503.this.audioService.playerType = 3;
                    Radio33503.this.audioService.setAutoStart(false);
                } else if (Radio33503.this.playlist.isSameAs(serviceList)) {
                    Radio33503.this.playlist = serviceList;
                    Radio33503.this.audioService.playerType = 3;
                    Radio33503.this.audioService.setAutoStart(false);
                    // The adapter still points at the old instance, so it is switched to the
                    // service's copy to show the live selection.
                    PlaylistAdapter adapter = (PlaylistAdapter) Radio33503.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A pending AutoPlayTrack wins over playFromStart. Both are cleared once used so a
                // later rebind does not restart playback.
                if (Radio33503.this.autoPlayTrack >= 0) {
                    Radio33503.this.playTrack(Radio33503.this.autoPlayTrack);
                    Radio33503.this.autoPlayTrack = -1;
                    Radio33503.this.playFromStart = false;
                } else if (Radio33503.this.playFromStart) {
                    Radio33503.this.playTrack(0);
                    Radio33503.this.playFromStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so calls
            // can still reach the old instance.
            Radio33503.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; on connect it points the service at the cache file and
     * merges the separate file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio33503.this.audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            Radio33503.this.cacheBound = true;
            // Sets the target file before loadAndMerge so the merged entries land in the intended
            // cache file.
            Radio33503.this.audioCacheService.setCurrentFile(DEFAULT_CACHE_FILENAME);
            Radio33503.this.audioCacheService.loadAndMerge(DEFAULT_UNMERGED_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Radio33503.this.cacheBound = false;
            // Dropping cacheBinding along with the flag makes any later use look the binding up
            // again.
            Radio33503.this.cacheBinding = null;
        }
    };
    /**
     * The runnable toggles the time text (statusView), not the title view. Starting from
     * titleVisible false, the first tick hides the text and the next shows it, alternating at
     * whatever interval BlinkController uses.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Radio33503.this.statusView != null) {
                Radio33503.this.statusView.setVisibility(Radio33503.this.titleVisible ? View.VISIBLE : View.INVISIBLE);
                Radio33503.this.titleVisible = !Radio33503.this.titleVisible;
            }
        }
    });
    /**
     * Refreshes the position once, then reposts itself every 1000 ms only while the service
     * reports playing. A pause therefore ends the loop; onStop removes it explicitly. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio33503.this.audioService != null) {
                // Both branches compute the same text; they differ only in which view's message
                // queue the next tick is posted to, depending on whether a seek bar is present.
                if (Radio33503.this.progressBar != null) {
                    int seekPosition = Radio33503.this.audioService.getPosition();
                    if (seekPosition != -1) {
                        Radio33503.this.progressBar.setProgress(seekPosition);
                        Radio33503.this.setStatusText(TimeFormatter.format(seekPosition));
                    } else {
                        Radio33503.this.progressBar.setProgress(seekPosition);
                        Radio33503.this.setStatusText("0:00");
                    }
                    if (Radio33503.this.audioService.isPlaying()) {
                        Radio33503.this.progressBar.postDelayed(Radio33503.this.progressUpdater, 1000L);
                    }
                } else {
                    int seekPosition = Radio33503.this.audioService.getPosition();
                    if (seekPosition != -1) {
                        Radio33503.this.setStatusText(TimeFormatter.format(seekPosition));
                    } else {
                        Radio33503.this.setStatusText("0:00");
                    }
                    if (Radio33503.this.audioService.isPlaying()) {
                        Radio33503.this.statusView.postDelayed(Radio33503.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives AudioService state, position, now-playing text and error broadcasts and mirrors
     * them onto the transport controls, title and time text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored entirely when the service holds another playlist, so playback
            // started from a different screen does not change this one.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact constant name of a PlayerState; a missing extra or an
                // unknown name throws instead of falling to the default branch.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state) {
                    // Preparing: shows the new title, shows the playing controls, stops any blink
                    // and zeroes the progress.
                    case Preparing:
                        if (Radio33503.this.audioService != null) {
                            Radio33503.this.setTitleText(Radio33503.this.audioService.getNowPlayingText());
                        }
                        Radio33503.this.updateTransportButtons(true);
                        Radio33503.this.stopBlinking();

                        if (Radio33503.this.progressBar != null) {
                            Radio33503.this.progressBar.setProgress(0);
                        }
                        Radio33503.this.setStatusText("0:00");
                        break;
                    case Stopped:
                        // Stopped: zeroes progress and clears the title unless it already reads
                        // the not-playing text; for example, a title of the track name is blanked,
                        // while "not playing" is kept.
                        Radio33503.this.resetProgress();

                        Radio33503.this.updateTransportButtons(false);
                        Radio33503.this.stopBlinking();
                        if (Radio33503.this.statusText != null && !Radio33503.this.statusText.equals(getString(R.string.not_playing))) {
                            Radio33503.this.setTitleText("");
                        }
                        break;
                    case Playing:
                        Radio33503.this.updateNowPlayingUi();

                        Radio33503.this.updateTransportButtons(true);
                        Radio33503.this.stopBlinking();
                        break;
                    // Paused: restores the play button and starts blinking the time text until the
                    // next Playing or Preparing state.
                    case Paused:
                        Radio33503.this.updateTransportButtons(false);
                        Radio33503.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change refreshes all rows so the current-track highlight and state
                // icons follow the service.
                RecyclerView.Adapter adapter = Radio33503.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio33503.this.progressBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                    Radio33503.this.progressBar.setProgress(seekPosition);
                    Radio33503.this.setStatusText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                    Radio33503.this.setStatusText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String newText = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.NOW_PLAYING_TEXT");

                String displayText;
                if (newText != null && newText.length() != 0) {
                    displayText = newText;
                    if (Radio33503.this.audioService != null && Radio33503.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            Radio33503.this.statusText != null && !Radio33503.this.statusText.equals(getString(R.string.not_playing))) {
                        displayText = "";
                    }
                } else {
                    displayText = getString(R.string.not_playing);
                }

                Radio33503.this.setTitleText(displayText);
            } else if ("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are reflected through the state broadcasts
            } else if ("com.mivorio.dev241078.app227891.broadcast.ERROR".equals(action)) {
                // Errors without a message are ignored, leaving the current title unchanged.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio33503.this.setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results of the load, expand, save and error requests sent to
     * Radio33503_PlaylistManager and installs the resulting playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev241078.app227891.Radio33503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Make sure bound audio service is in sync with playlist
                boolean syncAudioService = true;
                // Decides before the list is replaced whether the service should receive the new
                // one. With no service the answer is no; with a service whose list is null or the
                // same as ours it is yes; with a service on another list it is no.
                if (Radio33503.this.audioService == null || Radio33503.this.audioService.getPlaylist() != null && !Radio33503.this.audioService.getPlaylist().isSameAs(Radio33503.this.playlist)) {
                    syncAudioService = false;
                }

                // Get playlist and update its properties
                final Playlist.RepeatMode origMode = Playlist.RepeatMode.valueOf(Radio33503.this.getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode shuffleMode = Radio33503.this.getPlaylistMode();

                // The manager exposes its result through a static getter, so the broadcast only
                // signals that a list is ready and carries no playlist itself.
                final Playlist loadedPlaylist = Radio33503_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio33503.this.playlist = loadedPlaylist;
                    Radio33503.this.playlist.repeatMode = origMode;
                    Radio33503.this.playlist.shuffleMode = shuffleMode;
                    // Carries the service's current selection and player state over to the new
                    // instance before the view shows it.
                    Radio33503.this.syncServicePlaylist(Radio33503.this.playlist);

                    // Update list view, save new state to disk and
                    // sync audio service to new content and settings
                    Radio33503.this.refreshPlaylistView();
                    // Writes the just-loaded list straight back through the manager, so the saved
                    // file carries the preference-based modes just applied.
                    Radio33503.this.savePlaylist();
                    if (syncAudioService) {
                        Radio33503.this.audioService.setPlaylist(Radio33503.this.playlist);
                        Radio33503.this.audioService.playerType = 3;
                    }

                    // Update playing track display
                    Radio33503.this.updateNowPlayingUi();

                    if (Radio33503.this.audioService != null && Radio33503.this.isPlaylistPlaying() &&
                            Radio33503.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Radio33503.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev241078.app227891.Radio33503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or stale load falls back to rebuilding the playlist from resources,
                // which also shows the spinner.
                Radio33503.this.expandPlaylist();
            } else if ("com.mivorio.dev241078.app227891.Radio33503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Make sure bound audio service is in sync with playlist
                boolean syncAudioService = true;
                // Same sync test as after a load. No explicit save here, since expandPlaylist
                // already asks the manager to save after expanding.
                if (Radio33503.this.audioService == null || Radio33503.this.audioService.getPlaylist() != null && !Radio33503.this.audioService.getPlaylist().isSameAs(Radio33503.this.playlist)) {
                    syncAudioService = false;
                }

                // Get playlist and update its properties
                final Playlist.RepeatMode origMode = Playlist.RepeatMode.valueOf(Radio33503.this.getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode shuffleMode = Radio33503.this.getPlaylistMode();

                final Playlist expandedPlaylist = Radio33503_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio33503.this.playlist = expandedPlaylist;
                    Radio33503.this.playlist.repeatMode = origMode;
                    Radio33503.this.playlist.shuffleMode = shuffleMode;
                    Radio33503.this.syncServicePlaylist(Radio33503.this.playlist);

                    // Update list view and sync audio service
                    Radio33503.this.refreshPlaylistView();
                    if (syncAudioService) {
                        Radio33503.this.audioService.setPlaylist(Radio33503.this.playlist);
                        Radio33503.this.audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when no expanded list was available, so it cannot
                // stay on after a finished request.
                Radio33503.this.hideProgressAction();
            } else if ("com.mivorio.dev241078.app227891.Radio33503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev241078.app227891.Radio33503.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; a missing one ends
                // handling quietly, while an unknown name makes valueOf throw.
                final String statusString = intent.getStringExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS");
                if (statusString == null) {
                    return;
                }

                final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    // Only an expand failure needs a reaction here, because that is the only
                    // request that shows the spinner.
                    case ERROR_EXPANDING:
                        Radio33503.this.hideProgressAction();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Must have activity set before execute. It reads the activity's fields from the background
     * thread, and onStop cancels it through syncTask.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio33503 activity;

        /**
         * Brings the cache state of every playlist item in line with the
         * files on storage and the current playback state.
         */
        @Override
        protected final Object doInBackground(Object[] pParams) {
            Playlist playlist = this.activity.playlist;
            boolean loaded = false;

            // Both a playlist and a bound cache service are needed; without either the task
            // changes nothing and reports false.
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    // isPlaying here means the service holds this playlist, not that audio is
                    // running; when it does not, an empty item stands in so no row matches as
                    // current.
                    boolean isPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentTrack = (isPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = this.activity.playlist.size();
                    // The cancel check runs before every item, so a cancelled task stops between
                    // items instead of finishing the list.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentTrack);
                            if (this.activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
                                // For a cached entry whose file is gone or caching is disabled,
                                // the cached flag is cleared. A DOWNLOADED entry is flagged cached
                                // if its file exists and otherwise reset to NONE. Either change
                                // sets loaded so the list refreshes.
                                if (cacheItem.cached) {
                                    boolean shouldKeep = cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!shouldKeep) {
                                        this.activity.audioCacheService.setItemFlag(key, false);
                                        loaded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean shouldKeep = cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (shouldKeep) {
                                        this.activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    loaded = true;
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Unless auto-download is on and the entry is QUEUED, stale
                                // PLAYING or STREAMING states on rows other than the live current
                                // one are set to STOPPED. A QUEUED entry with auto-download on
                                // starts downloading if it is downloadable and not a stream.
                                if (!autoDownload || cacheStatus != CacheItem.CacheState.QUEUED) {
                                    if (((cacheStatus == CacheItem.CacheState.PLAYING)
                                            || (cacheStatus == CacheItem.CacheState.STREAMING)) &&
                                            (!isPlaying || !isCurrentItem)) {
                                        this.activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        loaded = true;
                                    }
                                } else if (item.isDownloadable() && !item.source.isStream()) {
                                    this.activity.audioCacheService.download(item.uri);
                                }
                            }

                            // Runs after the checks above, so the live current item always ends
                            // with STREAMING, PLAYING or PAUSED from the service, overriding any
                            // STOPPED just written.
                            if (isPlaying && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                        loaded = true;
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                        loaded = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    loaded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the file-presence reconciliation runs; no
                    // play states are touched because none can be known.
                    int count = this.activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (this.activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    boolean shouldKeep = cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!shouldKeep) {
                                        this.activity.audioCacheService.setItemFlag(key, false);
                                        loaded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean shouldKeep = cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (shouldKeep) {
                                        this.activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    loaded = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            // True when at least one cache entry was changed; onPostExecute only refreshes the
            // list in that case.
            return loaded;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread to refresh the list view.
         *
         * @param pResult whether any cache state was changed
         */
        @Override
        protected final void onPostExecute(Object pResult) {
            final boolean loaded = (Boolean) pResult;
            // A cancelled task or one that changed nothing leaves the list untouched, avoiding a
            // needless redraw.
            if (!this.isCancelled() && loaded && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Dispatches transport and mode buttons by view id. The rewind button sends the pause action
     * and the forward button sends the stop action.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();
        // Play hands the playlist to the service first, then sends the play action with the
        // current index (0 if there is no list), so the service starts the track the list has
        // selected.
        if (id == R.id.play_button) {
            if (this.audioService != null) {
                // Send play action through service to handle all states cleanly
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        Radio33503.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.rewind_button) {
            if (this.audioService != null) {
                final Intent intent = new Intent(this.audioService.getPauseAction(), null,
                        this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.forward_button) {
            if (this.audioService != null) {
                final Intent intent = new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.previous_track_button) {
            if (this.isPlaylistPlaying()) {
                final Intent intent = new Intent(this.audioService.getPreviousAction(), null,
                        this, this.audioService.getClass());
                this.startService(intent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next_track_button) {
            if (this.isPlaylistPlaying()) {
                final Intent intent = new Intent(this.audioService.getNextAction(), null,
                        this, this.audioService.getClass());
                this.startService(intent);
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.PlaylistAddMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.shuffle_button) {
            // Toggles shuffle from the stored mode: SEQUENTIAL becomes SHUFFLE and any other value
            // becomes SEQUENTIAL.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.shuffle_on));
            } else {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.shuffle_off));
            }
        } else if (id == R.id.repeat_button) {
            // Cycles repeat OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode
            // counts as OFF, so the first press gives ONE_TRACK.
            final Playlist.RepeatMode mode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_one_track));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_all_tracks));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcaster.getInstance(this);

        this.setToolbarTitle(R.string.title_radio_33503);
        // Inflates the audio toolbar into the stub. setInflatedId(-1), which is View.NO_ID, lets
        // the inflated layout keep its own root id.
        ViewStub stub = (ViewStub) findViewById(R.id.toolbar_layout);
        if (stub != null) {
            stub.setLayoutResource(R.layout.audio_toolbar);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play_button);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.previousButton == null) {
            this.previousButton = (ImageButton) this.findViewById(R.id.rewind_button);
        }

        if (this.previousButton != null) {
            this.previousButton.setOnClickListener(this);
        }

        if (this.nextButton == null) {
            this.nextButton = (ImageButton) this.findViewById(R.id.forward_button);
        }

        if (this.nextButton != null) {
            this.nextButton.setOnClickListener(this);
        }

        // Assumes the layout contains the recycler view; the following calls would throw if it
        // were missing.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler_view);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.fallbackColor == -1) {
            this.fallbackColor = ShareTextHelper.getDefaultColor(this);
        }

        boolean needTrackInfo = false;
        // Restores track-info and menu state. A restored status text is shown at once so the title
        // does not flash empty.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastTrackHtml = savedInstanceState.getString(STATE_LAST_TRACK_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A pending item means an info fetch was under way, which later forces a fresh
            // playlist load with max age 0.
            if (pendingTrackItem != null) {
                needTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch, so recreation after rotation does
            // not restart the chosen track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        playFromStart = false;

        // If playlist is being loaded or expanded, show progress indicator
        // and don't take further action
        if (Radio33503_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.radio_33503_track_types, R.array.radio_33503_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio33503_PlaylistManager.isExpanding(this)) {
                showProgressAction();
            }
        } else {
            // Otherwise check if playlist needs to be expanded and if so,
            // load the saved one first
            playlistExpandable = Playlist.isExpandable(this, R.array.radio_33503_track_types, R.array.radio_33503_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 when the info dialog was showing or pending, and otherwise 86400000
                // ms, which is one day; the value goes to the manager as MAX_AGE_MILLISECS.
                final long maxAge = (showingTrackInfo || needTrackInfo ? 0L : 86400000L);
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built synchronously from the resource arrays, so no
                // manager round trip or broadcast is involved.
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Radio33503/radio_playlist_227891_241078_33503";
                final Playlist.Builder resourceBuilder = builder.withResources(this, R.array.radio_33503_files, R.array.radio_33503_titles, R.array.radio_33503_descriptions, R.array.radio_33503_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adViewContainer = (LinearLayout) this.findViewById(R.id.ad_container);
        AdBannerHelper.loadBanner(this, adViewContainer);

        // Records the rotation the activity was created in.
        final Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take its color from the current theme until the
        // toolbar swatch callback supplies one.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_ENHANCED_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Radio33503.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio33503.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case ENHANCED_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.loading_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling also removes the dialog, so it is not kept or restored, and
                        // clears the pending item so a recreated activity does not restart the
                        // fetch.
                        if (Radio33503.this.infoTask != null) {
                            Radio33503.this.infoTask.cancel(true);
                            Radio33503.this.infoTask = null;
                            Radio33503.this.pendingTrackItem = null;
                            Radio33503.this.removeDialog(ENHANCED_INFO_DIALOG);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_ENHANCED_DIALOG) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.track_info_title);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.untitled));
                }
                updateInfoRow(R.id.artist_header, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                updateInfoRow(R.id.album_header, R.id.album_line, R.id.album_text, trackInfoAlbum);
                updateInfoRow(R.id.year_header, R.id.year_line, R.id.year_text, trackInfoYear);
                updateInfoRow(R.id.shoutcast_header, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                // The description row is the only one whose visibility triggers scroll
                // restoration, since it is the part long enough to scroll.
                if (updateInfoRow(R.id.description_header, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                    // Restore the scroll position the dialog had before
                    final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.track_info_scroller);
                    if (scroller != null) {
                        // Posted so the scroll runs after the dialog has laid out its content; an
                        // immediate scrollTo would be clamped to a zero-height view.
                        scroller.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroller.scrollTo(0, Radio33503.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == ENHANCED_INFO_DIALOG) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // For a stream, a uri equal to the last one that returned nothing skips the
                // network task and shows the dialog with empty info straight away.
                if (item.source.isStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        this.pendingTrackItem = item;
                        BackgroundTask.Listener streamListener = new BackgroundTask.Listener() {
                            @Override
                            public void onInfoLoaded(ItemInfo info) {
                                // An empty result records the stream uri, so the next request for
                                // it takes the fast empty path.
                                if (info == null || info == ItemInfo.empty()) {
                                    Radio33503.this.lastTrackHtml = item.uri;
                                }
                                Radio33503.this.showTrackInfo(item, info);
                            }
                        };
                        MediaSource streamTask = new MediaSource(streamListener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ItemInfo.empty());
                    return;
                }

                this.pendingTrackItem = item;
                BackgroundTask.Listener fileListener = new BackgroundTask.Listener() {
                    @Override
                    public void onInfoLoaded(ItemInfo info) {
                        Radio33503.this.showTrackInfo(item, info);
                    }
                };
                // Asset items are opened inside the playlist's folder. For example, folder "radio"
                // and uri "a.mp3" give "radio/a.mp3", while an empty or null folder uses the uri
                // alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    infoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio33503.this.showTrackInfo(item, ItemInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither streams nor assets are read by TrackLoadTask using their
                // uri.
                TrackLoadTask loadTask = new TrackLoadTask(fileListener);
                infoTask = loadTask;
                loadTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for example after recreation following a cancel, the progress
            // dialog is removed, posted so it happens after this prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio33503.this.removeDialog(ENHANCED_INFO_DIALOG);
                    }
                });
            }
        }
    }

    // Shows or hides one labelled row of the track info dialog; true if its value was shown
    private boolean updateInfoRow(int headerId, int separatorId, int valueId, String text) {
        View headerView = trackInfoView.findViewById(headerId);
        View separatorView = trackInfoView.findViewById(separatorId);
        TextView valueView = (TextView) trackInfoView.findViewById(valueId);
        // Null or empty text hides header, separator and value together. A visible row reports
        // true only when its value view exists.
        if (text != null && text.length() > 0) {
            if (headerView != null) {
                headerView.setVisibility(View.VISIBLE);
            }
            if (separatorView != null) {
                separatorView.setVisibility(View.VISIBLE);
            }
            if (valueView != null) {
                valueView.setText(text);
                valueView.setVisibility(View.VISIBLE);
                return true;
            }
        } else {
            if (headerView != null) {
                headerView.setVisibility(View.GONE);
            }
            if (separatorView != null) {
                separatorView.setVisibility(View.GONE);
            }
            if (valueView != null) {
                valueView.setVisibility(View.GONE);
            }
        }
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.title_radio_33503);
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarBackgroundColor, final int controlsColor) {
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;

            LinearLayout toolbarContainer = (LinearLayout) findViewById(R.id.toolbar_layout);
            if (toolbarContainer != null) {
                toolbarContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(controlsColor);
    }

    /**
     * -1 asks for the color of a theme attribute. If that attribute does not resolve (0),
     * themeColor keeps its previous value.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            // Use current theme color
            int defaultStyle = ThemeAttrs.resolveAttribute(this, 2130969113);
            if (defaultStyle != 0) {
                themeColor = ThemeAttrs.toColor(ThemeAttrs.getColor(this, defaultStyle));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }

        // The accent starts equal to the theme color and is blended with the attribute's color
        // when it resolves.
        this.accentColor = this.themeColor;
        int defaultStyle = ThemeAttrs.resolveAttribute(this, 2130969113);
        if (defaultStyle != 0) {
            accentColor = ThemeAttrs.blend(ThemeAttrs.getColor(this, defaultStyle), this.themeColor);
        }

        // Use themeColor for transport buttons by setting filter
        ImageView playButton = (ImageView) this.findViewById(R.id.play_button);
        if (playButton != null) {
            playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView prevButton = (ImageView) this.findViewById(R.id.rewind_button);
        if (prevButton != null) {
            prevButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Use themeColor for text
        TextView titleText = (TextView) this.findViewById(R.id.status_text);
        if (titleText != null) {
            titleText.setTextColor(this.themeColor);
        }
        TextView statusText = (TextView) this.findViewById(R.id.time_text);
        if (statusText != null) {
            statusText.setTextColor(this.themeColor);
        }

        ImageView stopButton = (ImageView) this.findViewById(R.id.forward_button);
        if (stopButton != null) {
            stopButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_options, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.action_share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_white_24dp);
            }
        } else {
            menu.removeItem(R.id.action_share);
        }

        if (needRefreshAction) {
            this.progressMenuItem = menu.findItem(R.id.action_refresh);
            if (startProgressPending) {
                showProgressAction();
            }
        } else {
            this.progressMenuItem = null;
            menu.removeItem(R.id.action_refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean isHandled;
        switch (item.getItemId()) {
            case R.id.action_help:
                Toast.makeText(this, R.string.feature_unavailable, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            case R.id.action_refresh:
                // Saves the scroll position before expanding so the rebuilt list can return to the
                // same row.
                this.saveListScroll();
                this.expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            case R.id.action_repeat_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                } else {
                    isHandled = false;
                }
                break;
            case R.id.action_repeat_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                } else {
                    isHandled = false;
                }
                break;
            case R.id.action_repeat_one:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                } else {
                    isHandled = false;
                }
                break;
            // Share text prefers the service's now-playing title plus the stream uri, then a label
            // for the list's current item, then a generic fallback. For example, title "Song" on a
            // stream at uri U gives the share_track text for "Song" followed by " U".
            case R.id.action_share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Check if we have a title to tag
                    String string = audioService.getNowPlayingText();
                    if (string != null && string.length() > 0 &&
                            !string.equals(getString(R.string.not_playing))) {
                        shareText = getString(R.string.share_track, string);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = formatTrackLabel(audioItem);
                }

                if (shareText.length() == 0) {
                    String label = ShareTextHelper.getShareText(this, this.fallbackColor);
                    shareText = this.getString(R.string.share_track, label);
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                isHandled = true;
                break;
            case R.id.action_sequential:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            case R.id.action_shuffle:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            case R.id.forward_button:
                if (this.audioService != null) {
                    final Intent intent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    this.startService(intent);
                }
                isHandled = true;
                break;
            default:
                isHandled = false;
                break;
        }
        // Anything not handled here, including the shuffle cases, goes on to the base class.
        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isParentReachable() {
        return Radio33503.sharedState.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.parent_class_names);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(STATE_LAST_TRACK_HTML, lastTrackHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.track_info_scroller);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS, startProgressPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adViewContainer = (LinearLayout) this.findViewById(R.id.ad_container);
        AdBannerHelper.loadBanner(this, adViewContainer);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveListScroll();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBannerHelper.refresh();
            final PlaylistStatus status = Radio33503_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlaybackMode(this);

        // Bind to local audio service instance if not already
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            // The bind intent names the START action, but bindService only connects to the
            // service; it does not deliver the action.
            Intent intent = new Intent("com.mivorio.dev241078.app227891.audio.action.START", null,
                    Radio33503.this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register receiver for audio service broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app227891.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = Radio33503.this.new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.register(audioServiceReceiver, filter);
            }
        }

        // Create and register receiver for set ringtone broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = Radio33503.this.new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.register(setRingtoneReceiver, filter);
            }
        }

        // Create and register receiver for playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app227891.Radio33503.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio33503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio33503.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio33503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio33503.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = Radio33503.this.new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.register(playlistManagerReceiver, filter);
            }
        }

        // Covers the case where the service was already bound and playing when the activity came
        // back.
        this.updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save playlist if it was expandable and is not already saved or saving
        if (playlistExpandable && !Radio33503_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // Unbinds even while the connection is still pending, which keeps binds and unbinds
        // paired.
        if (serviceBound || serviceStarting) {
            // Unbind from local audio service instance if bound or binding
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (this.audioServiceReceiver != null) {
            broadcastManager.unregister(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregister(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregister(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops the position loop, since a posted tick could otherwise run after the receivers are
        // gone.
        if (this.statusView != null) {
            this.statusView.removeCallbacks(this.progressUpdater);
        }
        this.stopBlinking();

        // Dropping the cached title view matters beyond memory: updateNowPlayingUi only writes the
        // title when this field is null, so the next update sets it from the service.
        this.titleView = null;
        this.progressBar = null;

        this.hideProgressAction();
    }

    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Seeds the manager with an empty playlist shell carrying the path and modes, then passes the
     * resource array ids so the service fills it, saves it, and replies with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio33503.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio33503_PlaylistManager.class);

        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Radio33503/radio_playlist_227891_241078_33503";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio33503_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID", R.array.radio_33503_files);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID", R.array.radio_33503_titles);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio_33503_descriptions);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio_33503_track_types);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", DEFAULT_SAVE_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        this.showProgressAction();
    }

    /**
     * Asks the manager to read the saved file. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter triggers an expand.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio33503.PlaylistManager.action.LOAD", null,
                this, Radio33503_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", DEFAULT_LOAD_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        String eventName = getAnalyticsEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    /**
     * Selects the row, then hands the whole playlist to the service with auto-start off and sends
     * an explicit play action for that index.
     */
    private void playTrack(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        // Set selected track and ensure that playlist is synced to audio
        // service and that it starts playing the indicated track
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item is taken from the adapter; with no adapter or no service nothing plays, though
        // the selection change above still happens.
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null,
                    Radio33503.this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", position);

            this.startService(intent);
            // Clearing the cached title view makes the next updateNowPlayingUi write the new
            // track's title.
            this.titleView = null;
            // If not yet bound, binds with the same intent and returns; onServiceConnected will
            // then refresh the UI.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.updateNowPlayingUi();
        }
    }

    /**
     * Builds a label from the title and any album, artist and year, then the uri when shareable.
     * For example, title "Song", album "A", year "1999" gives "Song (A, 1999)". Without a title,
     * the uri alone is used. A non-empty result is passed through a format resource.
     */
    private String formatTrackLabel(AudioItem item) {
        String extraText = "";

        if (item != null) {
            String text = item.title;
            // Without a title the uri alone is the label; with neither, the result is empty and
            // callers supply the generic fallback.
            if (text == null || text.length() <= 0) {
                text = item.uri;
                if (text != null && text.length() > 0) {
                    extraText = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            String commaYear = ", " + year;
                            text += commaYear;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            String commaYear = ", " + year;
                            text += commaYear;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // Only streams append their uri, since for them the uri is what the recipient can
                // open.
                if (item.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }

                extraText = text;
            }
        }

        return extraText.length() > 0 ? getString(R.string.share_track, extraText) : "";
    }

    /**
     * Writes the time text, looking the view up once and caching it.
     */
    private void setStatusText(final String text) {
        if (this.statusView == null) {
            this.statusView = (TextView) findViewById(R.id.time_text);
        }
        if (this.statusView != null) {
            this.statusView.setText(text);
        }
    }

    /**
     * The text is stored before display; it is saved across recreation and compared with the
     * not-playing string elsewhere.
     */
    private void setTitleText(final String text) {
        statusText = text;

        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.status_text);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Shows the play button when not playing and the pause (rewind) button when playing. The
     * selected flag counts only while the service holds this playlist, so a playing service on
     * another list still shows play here.
     */
    private void updateTransportButtons(boolean selected) {
        boolean isPlaying = selected && this.isPlaylistPlaying();

        if (this.playButton == null) {
            this.playButton = (ImageButton) Radio33503.this.findViewById(R.id.play_button);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.previousButton == null) {
            this.previousButton = (ImageButton) Radio33503.this.findViewById(R.id.rewind_button);
        }
        if (this.previousButton != null) {
            if (isPlaying) {
                this.previousButton.setVisibility(View.VISIBLE);
            } else {
                this.previousButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service holds this playlist. The time comes from the service's
     * position, and -1 is shown as 0:00.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && isPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                if (this.titleView == null) {
                    this.setTitleText(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                this.setStatusText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // The old tick is removed before a new one is posted so repeated calls do not run
                // two loops at once.
                if (this.audioService.isPlaying() && this.statusView != null) {
                    this.statusView.removeCallbacks(this.progressUpdater);
                    this.statusView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setStatusText("0:00");
            }
            // Buttons follow whether audio is actually running, not just whether a track is
            // loaded.
            this.updateTransportButtons(this.audioService.isPlaying());
        }
    }

    private void stopBlinking() {
        // The view is made visible after stopping, because blinking may have left it hidden.
        // Without a cached status view nothing is done.
        if (this.titleBlinker != null && this.statusView != null) {
            this.titleBlinker.stop();
            this.statusView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    /**
     * Zeroes the seek bar, looking it up if needed, and the time text.
     */
    private void resetProgress() {
        if (this.progressBar == null) {
            this.progressBar = (SeekBar) this.findViewById(R.id.seek_bar);
        }
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }
        this.setStatusText("0:00");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        AudioItem audioItem;
        switch (item.getGroupId()) {
            case 1: // set ringtone
                if (!this.canSetRingtone) {
                    break;
                }

                // Ringtone-type actions first need write-settings access where the platform
                // requires it, then storage permission, before setRingtone runs.
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(1, position);
                } else {
                    this.requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (!this.canSetAlarm) {
                    break;
                }

                if (this.canWriteSettings()) {
                    this.requestStoragePermission(2, position);
                } else {
                    this.requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (!this.canSetNotification) {
                    break;
                }

                if (this.canWriteSettings()) {
                    this.requestStoragePermission(3, position);
                } else {
                    this.requestWriteSettingsPermission(3, position);
                }
                break;
            // Shares a label for the chosen row, falling back to the generic text when the item
            // has neither title nor uri.
            case 4: // share
                if (!this.canShare) {
                    break;
                }

                intent = null;
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        String content = formatTrackLabel(audioItem);

                        if (content.length() == 0) {
                            String label = ShareTextHelper.getShareText(this, this.fallbackColor);
                            content = this.getString(R.string.share_track, label);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, content);
                    } else {
                        Toast.makeText(this, R.string.no_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                }
                break;
            // Stores the row's item and shows the progress dialog; onPrepareDialog then starts the
            // fetch for that item.
            case 6: // show track info
                if (this.playlist == null) {
                    break;
                }

                audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    this.pendingTrackItem = audioItem;
                    this.showDialog(Radio33503.ENHANCED_INFO_DIALOG);
                }
                break;
            // Streams and non-downloadable items are skipped. Otherwise a PendingIntent for
            // playing this row is built and passed to the cache service as the autoplay intent for
            // the download.
            case 11: // play now with caching
                if (this.playlist == null) {
                    break;
                }

                audioItem = this.playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isStream()) {
                    break;
                }

                // Separate ids from IdGenerator give the play and load PendingIntents distinct
                // request codes, so they are not merged with each other or with earlier ones that
                // differ only in extras.
                int requestId = IdGenerator.next();
                String name = audioItem.title;
                intent = new Intent("com.mivorio.dev241078.app227891.audio.action.PLAY", null,
                        this, AudioService.class);
                intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", position);
                intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
                if (this.playlist != null) {
                    intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_ID", this.playlist.id);
                }
                intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_MANAGER_PREFIX", Radio33503_PlaylistManager.getActionPrefix());
                if (name != null && !name.isEmpty()) {
                    intent.putExtra("com.mivorio.dev241078.app227891.extra.TITLE", name);
                }
                Intent loadIntent = Radio33503_PlaylistManager.createLoadIntent(this, DEFAULT_LOAD_PLAYLIST_FILENAME);
                intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                PendingIntent playIntent = PendingIntent.getService(this, requestId, intent, 0);
                if (playIntent != null) {
                    // With a bound cache service the download starts directly; otherwise the same
                    // request is sent as a DOWNLOAD intent that starts the service.
                    if (this.audioCacheService != null) {
                        this.audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY_INTENT", playIntent);
                        this.startService(downloadIntent);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.cache_pending_intent_failed, Toast.LENGTH_LONG).show();
                }
                break;
            // Cache-only download, with autoplay false, for local downloadable items; it uses the
            // bound service if available, else an intent.
            case 12: // cache now
                if (this.playlist == null) {
                    break;
                }

                audioItem = this.playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isStream()) {
                    break;
                }

                if (this.audioCacheService == null) {
                    intent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", false);
                    startService(intent);
                } else {
                    this.audioCacheService.download(audioItem.uri);
                }
                break;
            // Cancelling needs the bound cache service; without it the request is dropped.
            case 13: // cancel caching
                if (this.playlist == null || this.audioCacheService == null) {
                    break;
                }

                audioItem = this.playlist.getItem(position);
                if (audioItem == null) {
                    break;
                }

                this.audioCacheService.cancelDownload(audioItem.uri);
                break;
            case 14:
            case 15:
                this.playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the row is the service's current track in this same
            // playlist; other rows are ignored.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);

                    intent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);

                    intent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            // Stops playback only when the row is the current live track. The cached size is
            // zeroed whenever the cache service is bound, and the list redraws if anything
            // changed.
            case 18: // stop playing and reset cached size
                if (this.audioService != null && this.playlist != null) {
                    boolean refresh = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();

                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getUri(position), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached copy, through the bound service or by a DELETE intent that
            // starts it.
            case 19: // clear cache
                if (this.playlist == null) {
                    break;
                }

                audioItem = this.playlist.getItem(position);
                if (audioItem == null) {
                    break;
                }

                if (this.audioCacheService == null) {
                    intent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DELETE", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", audioItem.uri);
                    this.startService(intent);
                } else {
                    this.audioCacheService.deleteItem(audioItem.uri);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when a guard skipped the action, so the event
        // does not reach the base class.
        return true;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu pMenu, int pPosition) {
        if (this.playlist != null && this.playlist.isValidIndex(pPosition)) {
            AudioItem item = this.playlist.getItem(pPosition);
            if (item != null) {
                pMenu.setHeaderTitle(item.title);
                pMenu.add(6, pPosition, 0, R.string.menu_show_info);
            } else {
                pMenu.setHeaderTitle(R.string.context_menu_title);
            }
            // The ringtone entry also requires telephony; isPhoneCapable treats a missing
            // TelephonyManager as capable.
            if (this.canSetRingtone && this.isPhoneCapable()) {
                pMenu.add(1, pPosition, 0, R.string.menu_set_ringtone);
            }
            if (this.canSetAlarm) {
                pMenu.add(2, pPosition, 0, R.string.menu_set_notification);
            }
            if (this.canSetNotification) {
                pMenu.add(3, pPosition, 0, R.string.menu_set_alarm);
            }
            if (this.canShare) {
                pMenu.add(4, pPosition, 0, R.string.menu_share_track);
            }
        }
    }

    // Keeps the selection of the service's playlist when a newly loaded one replaces it
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list differs from ours: if it is not the same list as the new
                // one, the new list is not handed over at all. Otherwise its index is kept if it
                // still points at the now-playing item, else found by item and then by uri.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = this.audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            index = newPlaylist.indexOf(nowPlayingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 from the lookups fails isValidIndex, leaving the new list's
                    // own selection unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player state so rows show play, pause or stop correctly before the
                // next state broadcast.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Clears the task state at once and builds the dialog content in a posted runnable, so it can
     * be called from task listeners.
     */
    void showTrackInfo(final AudioItem item, final ItemInfo trackInfo) {
        this.infoTask = null;
        this.pendingTrackItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ENHANCED_INFO_DIALOG);

                    if (trackInfo != null && trackInfo != ItemInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // The dialog heading is the item title, followed by two line breaks and
                        // the summary when the summary is not empty.
                        String infoHeader = trackInfo.getSummary().length() > 0 ? item.title +
                                separator + separator + trackInfo.getSummary() : item.title;
                        trackInfoTitle = infoHeader;
                        // A nonzero live flag selects the on-air text. The bitrate, sample rate
                        // and three listener counts are formatted one per line from their resource
                        // strings.
                        String infoText = getString(trackInfo.live != 0 ? R.string.stream_info_on_air : R.string.stream_info_off_air);
                        infoText += separator + getString(R.string.stream_info_bitrate_sample_rate, trackInfo.bitrate, trackInfo.sampleRate);
                        infoText += separator + getString(R.string.stream_info_listeners, trackInfo.listenersOrChannels);
                        infoText += separator + getString(R.string.stream_info_peak_listeners, trackInfo.peakListenersOrSeconds);
                        infoText += separator + getString(R.string.stream_info_max_listeners, trackInfo.maxListenersOrBytes);

                        trackInfoShoutcast = infoText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so only the title, the
                    // stream block and the description rows can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_ENHANCED_DIALOG);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * A null path counts as not new, so no fetch is started for it.
     */
    private boolean isNewTrackInfo(String path) {
        return path != null && !path.equals(this.lastTrackHtml);
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service resolves.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Always returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Applies shuffle to both the activity's list and the service's list, then stores it
     * synchronously with commit so getPlaylistMode reads the new value at once.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stored preference first, then the activity's list, then the service, else SEQUENTIAL. A
     * stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAppPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Repeat mode goes to the service, the local list and the preferences that the playlist
     * receiver reads back after each load.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty messages are ignored; otherwise the shared toast is reused with the new text.
     */
    private void showToast(String pMessage) {
        if (pMessage == null || pMessage.length() <= 0) {
            return;
        }

        if (this.statusToast == null) {
            this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.statusToast != null) {
            this.statusToast.setText(pMessage);
            this.statusToast.show();
        }
    }

    /**
     * Scrolls to the row index stored by saveListScroll, or to 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, along with the
     * list's player state and current index.
     */
    private void saveListScroll() {
        if (this.layoutManager != null) {
            int firstPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or swaps in the current list, restores the scroll, then
     * handles any pending AutoPlayTrack or playFromStart.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_item_33503));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListScroll();

        if (this.playlist == null || this.audioService == null) {
            return;
        }

        boolean isPlayingTrack;
        if (this.autoPlayTrack >= 0) {
            isPlayingTrack = this.playlist.isSameAs(this.audioService.getPlaylist());
            // Plays when the service is stopped, or paused on a different list; by operator
            // precedence a service paused on this same list or playing anything is left alone.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingTrack) {
                this.playTrack(this.autoPlayTrack);
            }
            // The AutoPlayTrack request is dropped even when the check did not play it, so it is
            // used at most once.
            this.autoPlayTrack = -1;
        } else {
            if (!this.playFromStart) {
                return;
            }
            isPlayingTrack = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingTrack) {
                this.playTrack(0);
            }
        }

        this.playFromStart = false;
    }

    /**
     * True when the service holds this playlist, whether or not audio is running.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * This preference file is shared under a fixed name, so shuffle and repeat modes stored here
     * are visible to any code using the same name.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app227891.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The playlist travels to the manager through its static setter; the intent carries only the
     * file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio33503.PlaylistManager.action.SAVE", null,
                Radio33503.this, Radio33503_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", DEFAULT_SAVE_PLAYLIST_FILENAME);
        Radio33503_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Shows the spinner now if the refresh item exists, or records the request for
     * onCreateOptionsMenu.
     */
    private void showProgressAction() {
        if (this.progressMenuItem != null) {
            MenuItemHelper.showProgress(this.progressMenuItem);
            this.startProgressPending = false;
        } else {
            this.startProgressPending = true;
        }
    }

    private void hideProgressAction() {
        if (this.progressMenuItem != null) {
            MenuItemHelper.hideProgress(this.progressMenuItem);
        }
        this.startProgressPending = false;
    }

    /**
     * Returns false only when a TelephonyManager reports no phone type.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telMgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 apps could write system settings without this grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Remembers the action and row, then explains the need. OK opens the system write-settings
     * screen for this package, and the result comes back in onActivityResult; any other choice or
     * a cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        this.pendingType = type;
        this.pendingTrackIndex = position;

        String message = this.getString(R.string.write_settings_permission_rationale);
        this.showMessageDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        requestIntent.setData(Uri.parse("package:com.mivorio.dev241078.app227891"));
                        startActivityForResult(requestIntent, MANAGE_WRITE_SETTINGS_REQUEST);
                        break;
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }},
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks storage, list, row, local source and phone support in that order, showing a toast at
     * the first failure, then hands the item, folder and type to SetRingtoneService.
     */
    private void setRingtone(int position, int type) {
        boolean hasStorage = isStorageMounted();
        if (!hasStorage) {
            String typeText = this.getRingtoneTypeName(type);
            String message = this.getString(R.string.storage_not_mounted, typeText);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        Playlist playlist;
        AudioItem item;
        if ((playlist = this.playlist) != null) {
            item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.source.isStream()) {
                    String typeText = this.getRingtoneTypeName(type);
                    String message = this.getString(R.string.ringtone_not_local, typeText);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                final boolean isPhone = this.isPhoneCapable();
                // Type 1 needs telephony; the other types do not.
                if (!isPhone && type == 1) {
                    String message = this.getString(R.string.phone_unavailable);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(intent);
            } else {
                String message = this.getString(R.string.no_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = this.getString(R.string.no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only 1, 2 and 4; any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int typeRes;
        switch (type) {
            case 1:
                typeRes = R.string.type_ringtone;
                break;
            case 2:
                typeRes = R.string.type_notification;
                break;
            case 4:
                typeRes = R.string.type_alarm;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        return this.getString(typeRes);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showMessageDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Check if external storage is mounted
     *
     * @return true if mounted, false otherwise
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen access is checked again: if granted, the pending
        // action continues to the storage permission step, otherwise it is dropped.
        switch (requestCode) {
            case MANAGE_WRITE_SETTINGS_REQUEST:
                if (this.canWriteSettings()) {
                    if (this.pendingType != -1 && this.pendingTrackIndex != -1) {
                        this.requestStoragePermission(this.pendingType, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingType = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The action type doubles as the permission request code, so onRequestPermissionsResult can
     * map it back. Types 1, 2 and 3 become setRingtone types 1, 2 and 4.
     */
    private void requestStoragePermission(int type, int position) {
        this.pendingType = type;
        this.pendingTrackIndex = position;

        final int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the dialog is shown first and the request is
            // made from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.write_external_storage_permission_rationale);

                this.showMessageDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio33503.this, new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, type);
            }
        } else {
            // With permission already held, the action runs at once and the pending pair is
            // cleared.
            switch (type) {
                case SET_RINGTONE_REQUEST_CODE:
                    setRingtone(position, 1);
                    break;
                case SET_ALARM_REQUEST_CODE:
                    setRingtone(position, 2);
                    break;
                case SET_NOTIFICATION_REQUEST_CODE:
                    setRingtone(position, 4);
                    break;
                default:
                    break;
            }

            this.pendingType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case SET_ALARM_REQUEST_CODE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case SET_NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingType = -1;
        this.pendingTrackIndex = -1;
    }
}
