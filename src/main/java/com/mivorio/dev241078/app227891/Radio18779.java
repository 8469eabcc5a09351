/*
 * Runs a radio screen that lists a playlist in a RecyclerView and drives a bound AudioService to
 * play it. On creation the playlist is either requested from the Radio18779_PlaylistManager
 * service, which answers through PlaylistManagerReceiver broadcasts and a static current-playlist
 * slot, or built straight from four resource arrays; refreshPlaylist then feeds the list, and the
 * service connection hands the same playlist to the player. AudioServiceReceiver keeps the play
 * controls, status line, time text and blink effect in step with the player, but only while the
 * service holds a playlist that isSameAs this one. onStart binds the service and registers the
 * three receivers, and onStop undoes both, so everything that touches audioService must allow it
 * to be null. Menus add sharing, repeat and shuffle modes kept in shared preferences, ringtone
 * setting behind a two-step permission flow, cache downloads, and a track info dialog filled by
 * background tasks.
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
import android.content.res.Resources;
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
import unnamed.MediaSource;
import unnamed.MenuItemHelper;
import unnamed.PlaybackMode;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.ShareTextHelper;
import unnamed.ThemeAttrs;
import unnamed.TimeFormatter;
import unnamed.TrackLoadTask;
import android.support.v4.content.ContextCompat;
import unnamed.LocalBroadcaster;

/**
 * Acts as its own click listener for the toolbar buttons and as the adapter's row-click and
 * context-menu listener; refreshPlaylist passes this three times to the PlaylistAdapter
 * constructor.
 */
public class Radio18779 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Receives the playlist manager's replies. LOADED and EXPANDED both take the playlist from the
     * manager's static slot and apply the saved repeat and shuffle modes. NOT_LOADED falls back to
     * expanding from resources, SAVED is ignored, and ERROR only matters for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app227891.Radio18779.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced below. The service is switched to the
                // arriving playlist only when it holds none, or holds one that isSameAs the
                // activity's previous playlist, so a different playlist playing in the service is
                // left alone. Stays false while the service is unbound.
                boolean setPlaylist = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    setPlaylist = (oldPlaylist == null || oldPlaylist.isSameAs(playlist));
                }
                // Every playlist that arrives from the manager gets the saved REPEAT_MODE choice,
                // OFF when none was saved.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                // A saved PLAYLIST_MODE wins; without one, the mode of the playlist being replaced
                // is kept (see getPlaylistMode).
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Reads the same static slot that expandPlaylist and savePlaylist fill; when it is
                // null the broadcast changes nothing.
                final Playlist loadedPlaylist = Radio18779_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the playlist to the service first, carrying over the track being
                    // played, so the adapter and the saved file below see the updated current
                    // index and player state.
                    syncServicePlaylist(playlist);
                    refreshPlaylist();
                    // Writes the playlist back with the modes just applied. The EXPANDED branch
                    // does not, because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (setPlaylist) {
                        // audioService is non-null here, since setPlaylist can only be true when
                        // the service was bound.
                        audioService.setPlaylist(playlist);
                        // Every hand-over to the service in this class pairs setPlaylist with
                        // playerType = 3, and the bind and play intents send the same value as
                        // PLAYER_TYPE.
                        audioService.playerType = 3;
                    }
                    // Only updates the UI when the service now holds this playlist; otherwise
                    // updatePlayback does nothing.
                    updatePlayback();
                    if (audioService != null && isPlaylistPlaying()) {
                        // If the audio player is paused, start blinking the ticker
                        final AudioService.PlayerState playerState =
                                audioService.getPlayerState();
                        if (playerState == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app227891.Radio18779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the playlist is rebuilt from the resource
                // arrays; expandPlaylist also turns on the refresh progress indicator.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app227891.Radio18779.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as PLAYLIST_LOADED, but it neither saves the playlist nor
                // refreshes the playback UI.
                boolean setPlaylist = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    setPlaylist = (oldPlaylist == null || oldPlaylist.isSameAs(playlist));
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio18779_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylist();
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the slot was empty, so the indicator started by expandPlaylist is
                // turned off once expansion finishes.
                stopProgress();
            } else if ("com.mivorio.dev241078.app227891.Radio18779.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing here
            } else if ("com.mivorio.dev241078.app227891.Radio18779.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra(
                        "com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS");
                // Without a STATUS extra the error is ignored. PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name outside the enum.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only an expansion failure stops the progress indicator; other statuses
                        // leave it as it is.
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static boolean enabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    /**
     * -1 until onCreate asks ShareTextHelper.getDefaultColor; the value is later passed to
     * ShareTextHelper.getShareText for the fallback share text.
     */
    int themeIndex = -1;
    /**
     * Remembers which ringtone action (1 ringtone, 2 notification, 3 alarm, as mapped in
     * ringtoneWithPermission) is waiting on a permission dialog or the write-settings screen; -1
     * means nothing is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * List position of the track waiting for that permission; -1 means none. It is always set and
     * cleared together with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;

    // Audio player
    private PlaybackMode streamMode = PlaybackMode.STREAM;

    /**
     * One Toast is kept and its text replaced, so a new message replaces the one on screen instead
     * of queuing behind it.
     */
    private Toast toast = null;

    /**
     * toolbarColor is set from the swatch in onToolbarSwatchReady; accentColor and textColor start
     * as translucent white and are recomputed by applyColors.
     */
    private int toolbarColor,
            accentColor = 0xdfffffff,
            textColor = 0xdfffffff;
    /**
     * Set when playerConnection connects and not cleared on disconnect. It is null until the first
     * bind completes, so every use checks it.
     */
    private AudioService audioService;
    private CacheBindingHolder cacheAdapter;
    /**
     * Set when cacheConnection connects; the cache menu actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * serviceBound turns true in onServiceConnected, and bindStarted as soon as bindService is
     * called. onStart binds only when both are false, so a bind already under way is not repeated,
     * and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindStarted = false;
    /**
     * Tracks the cache service connection; set and cleared by cacheConnection.
     */
    private boolean cacheBound = false;
    /**
     * Gate the three ringtone entries of the row context menu and their handlers in
     * onContextItemSelected; while false, those entries are neither shown nor acted on.
     */
    private boolean canSetRingtone = false,
            canSetAlarm = false,
            canSetNotification = false;
    /**
     * Gates the per-row share entry in the context menu and its handler.
     */
    private boolean shareTextEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the toolbar share action always visible or removes
     * it.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blinker tick, so the time text alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkState = false;
    /**
     * Looked up lazily in the Stopped branch of AudioServiceReceiver and dropped in onStop;
     * progressTicker and the position broadcast skip it while it is null.
     */
    private SeekBar progressBar;
    private TextView nowPlayingView;
    /**
     * Last text sent to setStatusText. It is kept even when the view is absent, so
     * onSaveInstanceState can store it and the receiver can compare it with the not-playing
     * string.
     */
    private String statusText;
    private TextView titleView;
    /**
     * Created with the activity on the main thread; background task callbacks post through it, so
     * dialogs and toasts are touched on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Obtained in onCreate; onStart registers the three receivers with it and onStop unregisters
     * them.
     */
    private LocalBroadcaster broadcastManager;

    private ImageButton playButton;
    private ImageButton rewindButton;
    private ImageButton forwardButton;

    /**
     * Display rotation, read once in onCreate.
     */
    private int rotation = -1;
    /**
     * Track to play once both the playlist and the service are ready. It comes from the
     * AutoPlayTrack extra only on a fresh start and is reset to -1 after the first attempt.
     */
    private int autoPlayTrack = -1;

    private Playlist playlist;
    /**
     * Each run shows or hides the time text according to blinkState and then flips it. The blinker
     * is started for a paused player and stopped when playback resumes, stops or prepares, or when
     * the activity stops.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        public void run() {
            if (nowPlayingView != null) {
                nowPlayingView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Called back after bindService from onStart or playTrack. On connection the UI is brought up
     * to date, then the activity's playlist and the service's playlist are reconciled before any
     * pending autoplay runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // The binder holds a reference to the service. If it yields null, the checks below
            // leave the playlist untouched, although serviceBound still becomes true.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayback();
            if (audioService != null && isPlaylistPlaying()) {
                // If the audio player is paused, start blinking the ticker
                final AudioService.PlayerState playerState = audioService.getPlayerState();
                if (playerState == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // Three cases. If the service has no tracks, it takes this playlist. If it holds an
            // equivalent playlist, the activity adopts the service's instance so both share its
            // current index and state. If it plays some other playlist, that playlist keeps
            // running.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    // Points the list at the adopted instance, so the rows and the service read
                    // the same playlist object.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Autoplay runs after reconciliation, so playTrack hands the service the right
                // playlist. A specific track wins over autoPlayPending, and both are cleared so
                // the request is used once. Here it plays unconditionally, unlike refreshPlaylist,
                // which only plays when the player is stopped or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at its working file, and this screen's own cache
     * file is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio18779_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheAdapter = null;
        }
    };

    /**
     * Lower-cases the fixed prefix and appends "_event", giving "radio_event".
     */
    private static String analyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Refresh toolbar item, held only while needRefreshAction keeps it in the menu; startProgress
     * and stopProgress drive its progress look through MenuItemHelper.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startProgress runs before the menu exists, so onCreateOptionsMenu can show the
     * progress once the refresh item is created; saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the refresh action belongs in the menu; set true when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Request to play the first track once the service and playlist are ready; consumed by
     * playerConnection or refreshPlaylist.
     */
    private boolean autoPlayPending;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Start generating expanded playlist
     */
    private void expandPlaylist() {
        // Asks the playlist manager to build the playlist from four parallel resource arrays
        // (files, titles, descriptions, track types) and then save it to the JSON file. The answer
        // comes back to PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
        final Intent expandIntent = new Intent(
                "com.mivorio.dev241078.app227891.Radio18779.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio18779_PlaylistManager.class);
        // Placeholder with only path, modes and owner set; the tracks themselves come from the
        // resource arrays named in the intent.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path =
                "Radio18779" + '/' +
                        "radio_playlist_227891_241078_18779";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        // Repeat is set to OFF here, but PlaylistManagerReceiver reapplies the saved REPEAT_MODE
        // when the expanded playlist arrives.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = Radio18779.this.getClass().getName();
        // Placed in the manager's static slot before the service starts; this is the same slot the
        // receiver reads with getCurrentPlaylist.
        Radio18779_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID", R.array.radio_18779_files);
        expandIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID", R.array.radio_18779_titles);
        expandIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio_18779_descriptions);
        expandIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio_18779_track_types);
        expandIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME",
                "Radio18779_playlist.json");
        expandIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shows progress now, or defers it until the menu exists; the EXPANDED or ERROR_EXPANDING
        // broadcast turns it off.
        startProgress();
    }

    /**
     * Reload playlist into adapter and restore the list position
     */
    private void refreshPlaylist() {
        // recyclerView is set in onCreate; before that there is nothing to fill.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap the playlist in.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_item_18779));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the index stored by saveListPosition, so a reload or refresh keeps the user's
        // place.
        restoreListPosition();
        // Autoplay only starts when the player is stopped, or paused on a different playlist; a
        // player that is playing anything, or paused on this playlist, is not interrupted. The
        // request is cleared either way. Example: autoPlayTrack 2 with the service paused on an
        // equivalent playlist plays nothing and resets autoPlayTrack to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !same)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Computed in onCreate by Playlist.isExpandable from the track types and files, and restored
     * from saved state. It decides whether the playlist goes through the manager (load, expand,
     * save on stop, reload on restart) or is built directly.
     */
    private boolean playlistExpandable;

    /**
     * Preferences file under the AudioActivity name that holds REPEAT_MODE and PLAYLIST_MODE; it
     * is separate from getPreferences, the activity's own file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app227891.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: the saved PLAYLIST_MODE, then the current playlist's mode, then the
     * service's, then SEQUENTIAL. Example: nothing saved, no playlist yet and a bound service in
     * SHUFFLE gives SHUFFLE. A saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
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
     * Defaults to position 0 when nothing was saved, and does nothing before layoutManager exists.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Does nothing until onCreate has created layoutManager.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for instance with an empty
            // list; position 0 is stored instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Also records the playlist's player state and current track in the same file.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
     * paused or stopped. The receivers and controls use it to ignore playback of other playlists.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask infoLoadTask;

    /**
     * Registered and unregistered together with the other receivers in onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // not being used
            } else if ("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR".equals(action)) {
                // not being used
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // View for displaying track info
    private View trackInfoView;
    // Scroll position
    int trackInfoScrollY;
    // Title
    String trackInfoTitle;
    // Album
    String trackInfoAlbum;
    // Artist
    String trackInfoArtist;
    // Year
    String trackInfoYear;
    // Shoutcast
    String trackInfoShoutcast;
    // Description
    String trackInfoDescription;
    // Last bad entry
    volatile String lastBadHtml;
    // Audio item for which we're getting track info
    AudioItem pendingAudioItem;
    // Whether the track info dialog is showing
    boolean showingTrackInfo;
    // Currently executing background task (for reading track info)
    BackgroundTask currentTask;

    /**
     * Treats an unavailable TelephonyManager as having telephony; only a phone type of
     * PHONE_TYPE_NONE returns false. The result hides and refuses the ringtone option.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 writing system settings needs no special grant, so the check passes; from API
     * 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Remembers the request and explains why. On OK it opens the system write-settings screen for
     * this package with request code 50, which onActivityResult picks up to continue. Cancel, any
     * other button, or dismissing the dialog clears the pending request.
     */
    private void requestSettingsPermission(int ringtoneType, int index) {
        this.pendingRequestCode = ringtoneType;
        this.pendingTrackIndex = index;
        showAlertDialog(getString(R.string.write_settings_permission_rationale), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent settingsIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev241078.app227891"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio18779.this.pendingRequestCode = -1;
                        Radio18779.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio18779.this.pendingRequestCode = -1;
                Radio18779.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Setting a ringtone requires external storage in the mounted state.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Second step after write-settings: makes sure WRITE_EXTERNAL_STORAGE is granted, then sets
     * the tone. The request code doubles as the permission request code, so
     * onRequestPermissionsResult maps 1, 2 and 3 the same way. Example: requestCode 3 for position
     * 5, with permission already granted, calls setRingtone(5, TYPE_ALARM) and clears the pending
     * pair.
     */
    private void ringtoneWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showAlertDialog(getString(R.string.write_external_storage_permission_rationale),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Uses the pending code stored above as the permission
                                        // request code.
                                        ActivityCompat.requestPermissions(Radio18779.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Codes outside 1 to 3 set nothing but still clear the pending pair.
            switch (requestCode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Ask the playlist manager to load the saved playlist
     */
    private void loadPlaylist(long maxAgeMsecs) {
        final Intent loadIntent = new Intent(
                "com.mivorio.dev241078.app227891.Radio18779.PlaylistManager.action.LOAD", null,
                this, Radio18779_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME",
                "Radio18779_playlist.json");
        loadIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMsecs);
        startService(loadIntent);
    }

    /**
     * Puts the current playlist in the manager's static slot, then asks the manager to write it to
     * the JSON file. The slot has to be filled first, because the intent carries only the file
     * name.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent(
                "com.mivorio.dev241078.app227891.Radio18779.PlaylistManager.action.SAVE", null,
                this, Radio18779_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME",
                "Radio18779_playlist.json");
        Radio18779_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Example: title "Song", album "A", year "1999" gives "Song (A, 1999)". Artist alone gives
     * "Song (B)". A shareable URI is appended after a space. With no title, the URI alone is used.
     * A non-empty result is wrapped in a formatted string resource. An empty one is returned as "".
     */
    private String formatTrackTitle(AudioItem item) {
        String showTitle = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            final String album = item.album;
            final String artist = item.artist;
            final String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            showTitle = item.title;
            // Parentheses are added only when at least one of album, artist or year is present.
            // The parts keep that order and are joined by ", ", so all three give "Song (A, B,
            // 1999)".
            if (hasAlbum || hasArtist || hasYear) {
                showTitle += " (";
                if (hasAlbum) {
                    showTitle += album;
                    if (hasArtist) {
                        showTitle += ", ";
                        showTitle += artist;
                        if (hasYear) {
                            showTitle += ", ";
                            showTitle += year;
                        }
                    } else if (hasYear) {
                        showTitle += ", ";
                        showTitle += year;
                    }
                } else if (hasArtist) {
                    showTitle += artist;
                    if (hasYear) {
                        showTitle += ", ";
                        showTitle += year;
                    }
                } else if (hasYear) {
                    showTitle += year;
                }
                showTitle += ")";
            }
            // Streams also get their URI, after a space when a title was built.
            if (item.isStream()) {
                if (showTitle.length() > 0) {
                    showTitle += " ";
                }
                showTitle += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            showTitle = item.uri;
        }
        return showTitle.length() > 0 ? getString(R.string.share_track, showTitle) : "";
    }


    /**
     * Refreshes the seek bar and time text once, then reposts itself every 1000 ms while the
     * service reports playing, so the chain ends by itself on pause or stop. A position of -1
     * shows "0:00".
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setNowPlayingText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setNowPlayingText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setNowPlayingText(TimeFormatter.format(position));
                    } else {
                        setNowPlayingText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        nowPlayingView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Before onCreateOptionsMenu has created the refresh item, the request is only remembered in
     * progressPending.
     */
    private void startProgress() {
        if (refreshMenuItem != null) {
            MenuItemHelper.showProgress(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also drops any deferred request, so a later menu creation shows no progress.
     */
    private void stopProgress() {
        if (refreshMenuItem != null) {
            MenuItemHelper.hideProgress(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Looks the time view up lazily; nothing happens when the layout lacks it.
     */
    private void setNowPlayingText(String time) {
        if (nowPlayingView == null) {
            nowPlayingView = (TextView) findViewById(R.id.time_text);
        }
        if (nowPlayingView != null) {
            nowPlayingView.setText(time);
        }
    }

    /**
     * Stores the text first, so it is kept even when the status view cannot be found.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.status_text);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Only acts when the service holds this playlist. The status line is filled from the service
     * only when titleView has been cleared, which playTrack and onStop do.
     */
    private void updatePlayback() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    if (titleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setNowPlayingText(TimeFormatter.format(position));
                    } else {
                        setNowPlayingText("0:00");
                    }
                    // Removing before posting keeps a single progressTicker chain running, however
                    // often this is called.
                    if (audioService.isPlaying() && nowPlayingView != null) {
                        nowPlayingView.removeCallbacks(progressTicker);
                        nowPlayingView.postDelayed(progressTicker, 1000);
                    }
                } else {
                    // With no track loaded in the service, the time reads "0:00".
                    setNowPlayingText("0:00");
                }
                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Playing only counts when the service holds this playlist. The play button and the rewind
     * button, which sends the pause action, swap: one is visible while the other is gone.
     */
    private void updatePlayControls(boolean playing) {
        playing = (playing && isPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play_button);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (rewindButton == null) {
            rewindButton = (ImageButton) findViewById(R.id.rewind_button);
        }
        if (rewindButton != null) {
            if (playing) {
                rewindButton.setVisibility(View.VISIBLE);
            } else {
                rewindButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the playlist's current index before anything else, so the selection has moved even when
     * the method returns early below.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem clickedItem = null;
        if (adapter != null) {
            clickedItem = (AudioItem) adapter.getItem(position);
        }
        // Needs both an adapter row at that position and a bound service; otherwise nothing is
        // played.
        if (clickedItem == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);

        // Starts the service with its play action and the track index, so playback does not depend
        // on the binding alone.
        final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", position);
        startService(playIntent);
        // Clearing titleView makes the next updatePlayback refresh the status line from the
        // service.
        titleView = null;
        // If not yet bound, binds now; playerConnection then calls updatePlayback on connection.
        if (!serviceBound) {
            bindStarted = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayback();
        }
    }


    /**
     * Maps the three RingtoneManager types to their labels. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_ALARM or
     * TYPE_NOTIFICATION.
     */
    private String ringtoneTypeLabel(int type) {
        int label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.type_ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                label = R.string.type_alarm;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.type_notification;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(label);
    }

    /**
     * Checks in this order: storage mounted, a playlist, a valid index, a local (not streamed)
     * item, and telephony when the type is a ringtone. Each failure shows its own toast. When all
     * pass, SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        if (isStorageMounted()) {
            // We can write to external storage
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.ringtone_not_local,
                                        ringtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.phone_unavailable, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.no_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.storage_not_mounted,
                            ringtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request codes 1, 2 and 3 are the ones ringtoneWithPermission uses; when granted, the tone is
     * set for pendingTrackIndex. The pending pair is cleared afterwards in every case, including
     * codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing without a button goes to the cancel listener.
     */
    private void showAlertDialog(String message,
                                 DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * False for null, or for the address that last failed to give stream info, so onPrepareDialog
     * skips fetching it again.
     */
    private boolean isDifferentHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    // Whether the cache service has a local file for the given path
    private boolean cachedFileExists(String path) {
        // Needs a bound cache service and a non-empty path; getFilePath turns the path into a file
        // location before its existence is checked.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Hands the given playlist to the audio service, keeping the current track if possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing while the service is unbound or the new playlist is null.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            // With no playlist in the service, the new one is handed over as it is.
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist differs from the activity's playlist field, the
                // track position has to be carried over. If it is not even the same playlist as
                // the new one, the service keeps what it plays and nothing is handed over.
                if (!oldPlaylist.isEqualTo((Object) playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old current index is trusted only if its item still matches what the
                    // service plays; otherwise the playing item is looked up in the new playlist,
                    // first as an item and then by URI. Example: a track at index 4 of the old
                    // list and index 6 of the new one gives indexOf 6, so the new playlist is set
                    // to 6.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            index = newPlaylist.indexOf(currentAudioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Adds entries only for a valid position. Each entry's item id is the list position and its
     * group id is the action (6 info, 1 to 3 ringtone types, 4 share), which onContextItemSelected
     * reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem contextMenuItem = playlist.getItem(position);
            if (contextMenuItem != null) {
                contextMenu.setHeaderTitle(contextMenuItem.title);
                contextMenu.add(
                        6,
                        position, 0,
                        R.string.menu_show_info);
            } else {
                // A null item still gets the ringtone and share entries, under a generic header.
                contextMenu.setHeaderTitle(R.string.context_menu_title);
            }
            if (canSetRingtone) {
                if (hasTelephony()) {
                    contextMenu.add(
                            1,
                            position, 0,
                            R.string.menu_set_ringtone);
                }
            }
            if (canSetAlarm) {
                contextMenu.add(
                        2,
                        position, 0,
                        R.string.menu_set_notification);
            }
            if (canSetNotification) {
                contextMenu.add(
                        3,
                        position, 0,
                        R.string.menu_set_alarm);
            }
            if (shareTextEnabled) {
                contextMenu.add(
                        4,
                        position, 0,
                        R.string.menu_share_track);
            }
        }
    }

    /**
     * Applies the mode to the service and to the activity's playlist, then saves it as
     * REPEAT_MODE, which PlaylistManagerReceiver reapplies to every playlist it receives. A
     * non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates both the activity's playlist and the service's playlist, which may be separate
     * objects, then saves PLAYLIST_MODE, the first source getPlaylistMode consults.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Null and empty messages show nothing.
     */
    private void showToast(String toastMessage) {
        // Show toast
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    private void applyColors(int color) {
        // A color of -1 means no swatch color: the accent is read from a theme attribute, and when
        // resolveAttribute gives 0 the previous accentColor is kept. The play, rewind and forward
        // buttons and the status and time texts below are tinted with accentColor.
        if (color == -1) {
            // Use the theme's accent color, if the theme defines one
            int use_the_accent_color = ThemeAttrs.resolveAttribute(this,
                    2130969113);
            if (use_the_accent_color != 0) {
                accentColor = ThemeAttrs.toColor(
                        ThemeAttrs.getColor(this, use_the_accent_color)
                );
            }
        } else {
            accentColor = color;
        }
        // textColor starts equal to the accent and is blended with a theme color below when that
        // attribute resolves.
        textColor = accentColor;

        int invert_text_color = ThemeAttrs.resolveAttribute(this,
                2130969113);
        if (invert_text_color != 0) {
            textColor = ThemeAttrs.blend(
                    ThemeAttrs.getColor(this, invert_text_color),
                    accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play_button);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.rewind_button);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.forward_button);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBg, int
            accentColor) {
        // A background of -1 leaves the toolbar color unchanged; an accent of -1 makes applyColors
        // fall back to the theme.
        if (toolbarBg != -1) {
            toolbarColor = toolbarBg;
            LinearLayout playbar = (LinearLayout) findViewById(
                    R.id.toolbar_layout);
            if (playbar != null) {
                playbar.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(accentColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track info dialog state and the flags that onCreate reads back under the same
        // keys, so renaming a key here needs the same change there. The scroll offset is read from
        // the dialog only while it is showing.
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.track_info_scroller);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Keeps a deferred progress request and the refresh action across recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Receives stream info for a streamed item from MediaSource; an empty result is treated as an
     * error.
     */
    private class SoundCloudTrackCallback implements
            BackgroundTask.Listener {

        private AudioItem item;

        SoundCloudTrackCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onInfoLoaded(final ItemInfo info) {
            if (info == ItemInfo.empty()) {
                onMediaSourceError(null);
                return;
            }
            showTrackInfo(item, info);
        }

        /**
         * Stores the failed URI in lastBadHtml so isDifferentHtml blocks another fetch, then still
         * shows the dialog with title and description only.
         */
        public final void onMediaSourceError(String errorString) {
            // Remember the failed address so it isn't read again
            lastBadHtml = item.uri;
            showTrackInfo(item, ItemInfo.empty());
        }
    }

    /**
     * Receives info for a local or asset track; a null or empty result ends in onTrackError
     * instead of the dialog.
     */
    private class AudioTrackCallback implements BackgroundTask.Listener {

        private AudioItem item;

        AudioTrackCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onInfoLoaded(final ItemInfo info) {
            if (info != null && info != ItemInfo.empty()) {
                showTrackInfo(item, info);
            } else {
                // The string passed is not shown, because onTrackError always shows the same
                // failure toast.
                onTrackError("404 Not Found");
            }
        }

        /**
         * Clears the task and pending item at once, then closes the progress dialog and shows the
         * toast on the UI thread through the handler.
         */
        public final void onTrackError(String errorString) {
            currentTask = null;
            pendingAudioItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Radio18779.this,
                                R.string.track_info_load_failed, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and keeps its inflated view in trackInfoView for
        // onPrepareDialog and onSaveInstanceState; dialog 3 is the loading spinner.
        switch (id) {
            case 2:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dlog, int whichButton) {
                                        // Closing the info dialog by button or by cancel clears
                                        // showingTrackInfo, so onSaveInstanceState records it as
                                        // closed.
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
            case 3:
                ProgressDialog dlog = new ProgressDialog(this);
                dlog.setMessage(
                        getString(R.string.loading_track_info));
                dlog.setIndeterminate(true);
                // Cancelling the spinner cancels the running task and removes the dialog, so the
                // next showDialog(3) builds it again and onPrepareDialog starts a fresh load.
                dlog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields; preparing dialog 3 is what starts loading
        // info for pendingAudioItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Fills nothing unless showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView infoView = (TextView) trackInfoView.findViewById(
                            R.id.track_info_title);
                    if (infoView != null) {
                        // An empty or null title shows the untitled string.
                        infoView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.untitled));
                    }
                    View titleView = trackInfoView.findViewById(R.id.artist_header);
                    View dividerView = trackInfoView.findViewById(R.id.artist_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, stream info, description) shows
                    // its header, divider and text together when its value is non-empty, and hides
                    // all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoArtist);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                    titleView = trackInfoView.findViewById(R.id.album_header);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoAlbum);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                    titleView = trackInfoView.findViewById(R.id.year_header);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoYear);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                    titleView = trackInfoView.findViewById(R.id.shoutcast_header);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoShoutcast);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                    titleView = trackInfoView.findViewById(R.id.description_header);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoDescription);
                            infoView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.track_info_scroller);
                            if (scrollView != null) {
                                // Posted so the saved scroll offset is applied after the text has
                                // been laid out.
                                scrollView.post(new
                                        Runnable() {
                                            @Override
                                            public final void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3:
                // A null pending item closes the spinner with a no-track toast.
                if (pendingAudioItem != null) {
                    AudioItem item = pendingAudioItem;
                    // Streams are queried with MediaSource unless their URI last failed, in which
                    // case the dialog opens at once without stream info.
                    if (item.source.isStream()) {
                        if (isDifferentHtml(item.uri)) {
                            pendingAudioItem = item;
                            MediaSource mediaSource = new MediaSource(
                                    new SoundCloudTrackCallback(item));
                            currentTask = mediaSource;
                            mediaSource.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ItemInfo.empty());
                        }
                    } else {
                        pendingAudioItem = item;
                        AudioTrackCallback cb =
                                new AudioTrackCallback(item);
                        // Assets are opened from the playlist folder; every other non-streamed
                        // item goes to TrackLoadTask by URI.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(cb);
                            currentTask = assetTask;
                            try {
                                String trackName = item.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                String resolvedName;
                                // Example: folder "radio" and track "a.mp3" give "radio/a.mp3"; a
                                // null or empty folder uses "a.mp3" alone.
                                if (folderName == null || "".equals(folderName)) {
                                    resolvedName = trackName;
                                } else {
                                    resolvedName = folderName + "/" + trackName;
                                }
                                AssetFileDescriptor assetFileDescriptor =
                                        getAssets().openFd(resolvedName);
                                assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio18779.this,
                                                    R.string.track_info_load_failed, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            TrackLoadTask trackTask = new TrackLoadTask(cb);
                            currentTask = trackTask;
                            trackTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio18779.this,
                                        R.string.no_track, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Called from task callbacks on any thread. The task and pending item are cleared immediately,
     * and the dialog work is posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final ItemInfo info) {
        currentTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String infoText = "";
                    // With real info, the title gets the summary after a blank line, and the
                    // stream lines (on or off air, bitrate and sample rate, listeners, peak,
                    // maximum) are joined by the platform line separator. Empty info leaves only
                    // the title and description.
                    if (info != null && info != ItemInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getSummary().length() > 0) {
                            trackInfoTitle += eol + eol + info.getSummary();
                        }
                        infoText = getString(info.live != 0 ? R.string.stream_info_on_air : R.string.stream_info_off_air);
                        infoText += eol + getString(R.string.stream_info_bitrate_sample_rate, info.bitrate, info.sampleRate);
                        infoText += eol + getString(R.string.stream_info_listeners, info.listenersOrChannels);
                        infoText += eol + getString(R.string.stream_info_peak_listeners, info.peakListenersOrSeconds);
                        infoText += eol + getString(R.string.stream_info_max_listeners, info.maxListenersOrBytes);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = infoText;
                    // Artist, album and year are blanked so their sections are hidden in
                    // onPrepareDialog, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo is set before showDialog so onPrepareDialog fills the view.
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    @Override
    public final void onItemClick(int toPos) {
        // Negative positions are ignored; any other position goes straight to playTrack.
        if (toPos < 0) {
            return;
        }
        playTrack(toPos);
        analyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Background pass that reconciles the cache service's entry for each track with the files on
     * disk and with what the player is doing. It returns true when it changed any entry, and
     * onPostExecute then refreshes the list. The activity field must be set before execute, and
     * the task reads the activity's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio18779 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean done = false;
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                // With keeping disabled, every cached entry counts as having no file.
                boolean keepFiles = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                // With a bound player the pass also tracks playback state; without one, the else
                // branch only checks files.
                if (activity.audioService != null) {
                    AudioItem currentTrack = null;
                    boolean isCurrentPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current track is
                    // AudioItem.empty(), and any PLAYING or STREAMING entries below are stopped.
                    if (isCurrentPlaylist) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int playlistSize = activity.playlist.size();
                    for (int pos = 0; pos < playlistSize; pos++) {
                        // Checked on each item, so cancel(true) from onStop ends the pass early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentTrack);
                        if (activity.audioCacheService.containsItem(filename)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getItem(filename);
                            // A cached entry whose file is gone, or whose keeping is disabled,
                            // loses its cached flag.
                            if (cacheItem.cached) {
                                boolean present = (keepFiles && activity.cachedFileExists(cacheItem.fileName));
                                if (!present) {
                                    activity.audioCacheService.setItemFlag(filename, false);
                                    done = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean present = (keepFiles && activity.cachedFileExists(cacheItem.fileName));
                                if (present) {
                                    activity.audioCacheService.setItemFlag(filename, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            filename, CacheItem.CacheState.NONE);
                                }
                                done = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries are downloaded when auto-download is on, but only for
                            // downloadable, non-streamed items.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() &&
                                        !item.source.isStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentPlaylist || !isCurrentTrack) {
                                    activity.audioCacheService.setItemStatus(
                                            filename, CacheItem.CacheState.STOPPED);
                                    done = true;
                                }
                            }
                        }
                        // The current track's entry mirrors the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and unchanged when stopped.
                        if (isCurrentTrack && isCurrentPlaylist) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(
                                            filename, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            filename, CacheItem.CacheState.PLAYING);
                                }
                                done = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(
                                        filename, CacheItem.CacheState.PAUSED);
                                done = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; items without a cache entry, and
                    // entries already consistent, are skipped without counting as changes.
                    int playlistSize = activity.playlist.size();
                    for (int pos = 0; pos < playlistSize; pos++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.uri;
                        if (!activity.audioCacheService.containsItem(filename)) {
                            continue;
                        }
                        CacheItem cacheItem =
                                activity.audioCacheService.getItem(filename);
                        if (cacheItem.cached) {
                            boolean present = (keepFiles && activity.cachedFileExists(cacheItem.fileName));
                            if (!present) {
                                activity.audioCacheService.setItemFlag(filename, false);
                            } else {
                                continue;
                            }
                        } else {
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                boolean present = (keepFiles && activity.cachedFileExists(cacheItem.fileName));
                                if (present) {
                                    activity.audioCacheService.setItemFlag(filename, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            filename, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                        }
                        done = true;
                    }
                }
            } else {
                if (activity.playlist != null) {
                    final AudioCacheService acs =
                            activity.audioCacheService;
                }
            }
            return done;
        }

        @Override
        protected final void onPostExecute(Object object) {
            // Notifies the adapter only when the task was not cancelled, something changed, and
            // the list still exists.
            Boolean done = (Boolean) object;
            if (!isCancelled() && done && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, returning to the screen refreshes the banner and reloads
        // according to the manager's saved status. EXPANDED expands again, SAVED loads if no older
        // than one day (86,400,000 ms), and any other status reloads nothing.
        if (playlistExpandable) {
            AdBannerHelper.refresh();
            PlaylistStatus status = Radio18779_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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
    public void onPause() {
        super.onPause();
        // Saves the scroll position and current track each time the activity leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Set retaining instance state
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the banner into the ad container once the superclass signals the delayed load.
        LinearLayout bannerLayout =
                (LinearLayout) findViewById(R.id.ad_container);
        AdBannerHelper.loadBanner(this, bannerLayout);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Tears down what onStart set up. The playlist is saved unless the manager is already
        // saving or expanding.
        if (playlistExpandable) {
            if (!Radio18779_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancel info load task
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        // Also unbinds when a bind is still under way, and clears both flags so onStart binds
        // again.
        if (serviceBound || bindStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            bindStarted = false;
        }
        // Receivers are unregistered and set to null, which is what lets onStart register fresh
        // ones.
        if (audioReceiver != null) {
            broadcastManager.unregister(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregister(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregister(playlistReceiver);
            playlistReceiver = null;
        }
        if (nowPlayingView != null) {
            nowPlayingView.removeCallbacks(progressTicker);
        }
        // The blinker may have left the time text hidden, so it is made visible again.
        if (blinker != null) {
            blinker.stop();
            if (nowPlayingView != null) {
                nowPlayingView.setVisibility(View.VISIBLE);
            }
        }
        // Cached views are dropped so they are looked up again; stopProgress also cancels any
        // deferred progress request.
        titleView = null;
        progressBar = null;
        stopProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Update player type
        streamMode = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !bindStarted) {
            bindStarted = true;
            // Bind to Service
            final Intent playIntent = new Intent("com.mivorio.dev241078.app227891.audio.action.START", null,
                    this, AudioService.class);
            // PLAYER_TYPE 3 matches the playerType this class gives the service elsewhere.
            playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter bcIntentFilter = new IntentFilter("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED");
            bcIntentFilter.addAction("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED");
            bcIntentFilter.addAction("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED");
            bcIntentFilter.addAction("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED");
            bcIntentFilter.addAction("com.mivorio.dev241078.app227891.broadcast.ERROR");
            bcIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.register(audioReceiver, bcIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter bcIntentFilter = new IntentFilter(
                    "com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET");
            bcIntentFilter.addAction("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR");
            bcIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.register(
                        ringtoneReceiver, bcIntentFilter);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter bcIntentFilter = new IntentFilter(
                    "com.mivorio.dev241078.app227891.Radio18779.PlaylistManager.broadcast.PLAYLIST_LOADED");
            bcIntentFilter.addAction(
                    "com.mivorio.dev241078.app227891.Radio18779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            bcIntentFilter.addAction(
                    "com.mivorio.dev241078.app227891.Radio18779.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bcIntentFilter.addAction(
                    "com.mivorio.dev241078.app227891.Radio18779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            bcIntentFilter.addAction(
                    "com.mivorio.dev241078.app227891.Radio18779.PlaylistManager.broadcast.ERROR");
            bcIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.register(playlistReceiver, bcIntentFilter);
            }
        }
        // updatePlayback does nothing while audioService is null; playerConnection calls it again
        // on connection.
        updatePlayback();
    }

    /**
     * Follows the player's broadcasts, ignoring all of them while the service holds a different
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 0);
                // The STATE extra holds a PlayerState constant name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing is shown as playing: status from the service, pause control
                    // visible, blinking stopped, progress back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if (blinker != null && nowPlayingView != null) {
                            blinker.stop();
                            nowPlayingView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setNowPlayingText("0:00");
                        break;
                    // Stopped resets progress and time, shows the play control, and clears the
                    // status line unless it reads the not-playing string.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seek_bar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setNowPlayingText("0:00");
                        updatePlayControls(false);
                        if (blinker != null && nowPlayingView != null) {
                            blinker.stop();
                            nowPlayingView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(
                                getString(R.string.not_playing))) {
                            setStatusText("");
                        }
                        break;
                    case Playing: {
                        // updatePlayback restarts the progress ticker for the new playback.
                        updatePlayback();
                        updatePlayControls(true);
                        if (blinker != null && nowPlayingView != null) {
                            blinker.stop();
                            nowPlayingView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    case Paused:
                        // Paused shows the play control and starts the time text blinking.
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Update list items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Each state change redraws all rows, so their per-item state follows the player.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // A missing SEEK_POSITION reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setNowPlayingText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                    setNowPlayingText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev241078.app227891.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the not-playing string. A non-empty text arriving while
                // the player is stopped becomes "" when the current status is anything else;
                // example: status "Song A", player Stopped, new text "Song B" gives "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(
                            R.string.not_playing);
                } else if (audioService != null) {
                    final AudioService.PlayerState mplayerState =
                            audioService.getPlayerState();
                    if (mplayerState == AudioService.PlayerState.Stopped) {
                        boolean clearText = false;
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(R.string.not_playing))) {
                            clearText = true;
                        }
                        if (clearText) {
                            nowPlayingText = "";
                        }
                    }
                }
                setStatusText(nowPlayingText);
            } else if ("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing here
            } else if ("com.mivorio.dev241078.app227891.broadcast.ERROR".equals(action)) {
                final String errorMessage =
                        intent.getStringExtra("com.mivorio.dev241078.app227891.extra.ERROR_MESSAGE");
                // Only a non-null error message replaces the status line.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views and the list, restores saved state, then obtains the playlist. It goes
        // through the manager when the manager is idle and the playlist is expandable, builds it
        // from resources when it is not expandable, or waits for the manager's broadcast when the
        // manager is already busy.
        super.onCreate(savedInstanceState);

        // Created before anything else, since onStart registers the receivers with it.
        broadcastManager = LocalBroadcaster.getInstance(this);
        setToolbarTitle(R.string.title_radio_18779);

        // Inflate the main layout resource.
        ViewStub viewStub = (ViewStub) findViewById(R.id.toolbar_layout);
        // Specify the layout to inflate
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.audio_toolbar);
            // Inflate the view stub
            viewStub.setInflatedId(-1);
            // The stub is replaced by the audio toolbar; if inflation gives no view, the stub is
            // hidden.
            View inflatedLayout = viewStub.inflate();
            if (inflatedLayout == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(
                    R.id.play_button);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (rewindButton == null) {
            rewindButton = (ImageButton) findViewById(
                    R.id.rewind_button);
        }
        if (rewindButton != null) {
            rewindButton.setOnClickListener(this);
        }
        if (forwardButton == null) {
            forwardButton = (ImageButton) findViewById(
                    R.id.forward_button);
        }
        if (forwardButton != null) {
            forwardButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Tells the RecyclerView that its own size does not change with adapter contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ShareTextHelper.getDefaultColor(this);
        }

        // canResume becomes true when a track info load was interrupted by recreation.
        boolean canResume = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            canResume = (pendingAudioItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restored status text goes back on screen straight away.
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start; after recreation the same
            // intent would otherwise start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is neither loading nor expanding, this activity starts its own load or
        // builds the playlist itself.
        if (!Radio18779_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.radio_18779_track_types, R.array.radio_18779_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An open or loading track info dialog switches the maximum age from one day (1000
                // * 60 * 60 * 24 = 86,400,000 ms, well inside int range) to 0.
                long maxAge = ((showingTrackInfo || canResume) ?
                        0 : (1000 * 60 * 60 * 24));
                loadPlaylist(maxAge);
            } else {
                // Playlist cannot be expanded
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Radio18779" + '/' + "radio_playlist_227891_241078_18779";
                // Builds the tracks directly from the four resource arrays, with the same path and
                // modes expandPlaylist uses, and shows them at once.
                builder = builder.withResources(this,
                        R.array.radio_18779_files,
                        R.array.radio_18779_titles,
                        R.array.radio_18779_descriptions,
                        R.array.radio_18779_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = Radio18779.this.getClass().getName();
                playlist = builder.build();
                refreshPlaylist();
            }
        } else {
            // The manager is already busy, and its result arrives through PlaylistManagerReceiver
            // once onStart registers it. Expandability is recomputed only on a fresh start, since
            // saved state already carries it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.radio_18779_track_types, R.array.radio_18779_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio18779_PlaylistManager.isExpanding(this)) {
                // Shown now, or deferred until the menu exists.
                startProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout =
                (LinearLayout) findViewById(R.id.ad_container);
        AdBannerHelper.loadBanner(this, bannerLayout);

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyColors use the theme's accent until onToolbarSwatchReady supplies one.
        applyColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the share action always visible when enabled, and keeps the refresh action only
        // when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_options, menu);
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.action_share);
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
        if (needRefreshAction) {
            // refreshMenuItem is set only here, so a progress request made before the menu existed
            // is replayed now.
            refreshMenuItem = menu.findItem(R.id.action_refresh);
            if (progressPending) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.action_refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            // Play resumes this playlist at its current index, or at 0 without a playlist, through
            // the service's play action.
            if (viewId == R.id.play_button) {
                // Resume playback
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    // Send audio play event to analytics
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.rewind_button) {
                if (audioService != null) {
                    final Intent rewindIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(rewindIntent);
                }
            } else if (viewId == R.id.forward_button) {
                if (audioService != null) {
                    final Intent fastForwardIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(fastForwardIntent);
                }
            } else if (viewId == R.id.next_track_button) {
                // When the service holds this playlist, the step goes to the service; otherwise
                // only the list's selection moves and the rows are redrawn.
                if (isPlaylistPlaying()) {
                    final Intent pauseIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                } else if (playlist != null) {
                    playlist.next();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.previous_track_button) {
                if (isPlaylistPlaying()) {
                    final Intent stopIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                } else if (playlist != null) {
                    playlist.previous(Playlist.PlaylistAddMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.shuffle_button) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.shuffle_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.shuffle_off));
                }
            } else if (viewId == R.id.repeat_button) {

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the cycle
                // starts from OFF.
                final Playlist.RepeatMode repeatMode =
                        playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeat_one_track));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_all_tracks));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Handled items return true; the rest are passed on to the superclass.
        boolean processed = true;
        switch (itemId) {
            case R.id.action_help:
                Toast.makeText(this, R.string.feature_unavailable, Toast.LENGTH_LONG).show();
                break;
            case R.id.action_refresh:
                // The scroll position is saved before expanding, so refreshPlaylist can restore it
                // when the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.action_repeat_off:
                // Repeat items need a playlist; without one they report not handled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.action_repeat_one:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.action_repeat_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.action_sequential:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items set the mode but still report not handled, so the superclass
                // also sees them.
                processed = false;
                break;
            case R.id.action_shuffle:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.forward_button:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.action_share:
                // Share text comes from the service's now-playing text when it has a track, with a
                // stream URI appended; otherwise from the playlist's current item through
                // formatTrackTitle; with neither, from the default share text.
                String emailText = "";
                String shareTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    shareTitle = audioService.getNowPlayingText();
                    if (shareTitle != null && shareTitle.length() > 0 &&
                            !shareTitle.equals(
                                    getString(
                                            R.string.not_playing))) {
                        emailText = getString(
                                R.string.share_track, shareTitle);
                    }

                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isStream()) {
                        // Example: a stream whose now-playing text is the not-playing string gives
                        // only its URI.
                        if (emailText.length() > 0) {
                            emailText += " ";
                        }
                        emailText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    emailText = formatTrackTitle(playlist.getCurrentItem());
                }
                if (emailText.length() == 0) {
                    emailText = getString(
                            R.string.share_track,
                            ShareTextHelper.getShareText(this, themeIndex));
                }
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, emailText);
                startActivity(sendIntent);
                break;
            default:
                processed = false;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Row context items carry the list position as item id and the action as group id; an item
        // id of -1 goes straight to the superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            boolean refresh = false;
            final int index = itemId;
            itemId = item.getGroupId();
            switch (itemId) {
                // Stores the row's item and opens the spinner, whose onPrepareDialog starts the
                // info load.
                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem trackInfoItem =
                                playlist.getItem(index);
                        if (trackInfoItem != null) {
                            pendingAudioItem = trackInfoItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the track at that position.
                case 14:
                case 15:
                    playTrack(index);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Each ringtone type first needs write-settings permission, then storage
                // permission through ringtoneWithPermission.
                case 1:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            ringtoneWithPermission(1, index);
                        } else {
                            requestSettingsPermission(
                                    1, index);
                        }
                    }
                    break;
                case 2:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            ringtoneWithPermission(2, index);
                        } else {
                            requestSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            ringtoneWithPermission(3, index);
                        } else {
                            requestSettingsPermission(3, index);
                        }
                    }
                    break;
                // Shares the row's formatted title, falling back to the default share text when
                // that is empty; a missing playlist or item shows a toast instead.
                case 4: {
                    Intent shareIntent = null;
                    if (shareTextEnabled) {
                        if (playlist != null) {
                            final AudioItem currentAudioItem =
                                    playlist.getItem(index);
                            if (currentAudioItem != null) {
                                String shareText = formatTrackTitle(currentAudioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(
                                            R.string.share_track,
                                            ShareTextHelper.getShareText(this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.no_track, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Cancels the row's download; needs a bound cache service.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheItem =
                                playlist.getItem(index);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                // Downloads a downloadable, non-streamed item, either through the bound cache
                // service or, when unbound, by starting AudioCacheService with a DOWNLOAD intent
                // that does not autoplay.
                case 12:
                    if (playlist != null) {
                        AudioItem playItem =
                                playlist.getItem(index);
                        if (playItem != null && playItem.isDownloadable() &&
                                !playItem.source.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(playItem.uri);
                            } else {
                                Intent intent =
                                        new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI",
                                        playItem.uri);
                                intent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Download-then-play: builds a PendingIntent for the service's PLAY action with
                // the track index, playlist id, manager prefix, title, and a nested PendingIntent
                // that reloads the saved playlist, then hands it to the download with autoplay
                // requested.
                case 11:
                    if (playlist != null) {
                        AudioItem playItem =
                                playlist.getItem(index);
                        if (playItem != null && playItem.isDownloadable() &&
                                !playItem.source.isStream()) {
                            // Request codes from IdGenerator keep each PendingIntent separate
                            // instead of matching an earlier one for an equal intent.
                            final int downloadId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String contentTitle = playItem.title;
                            final Intent playIntent = new Intent("com.mivorio.dev241078.app227891.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio18779_PlaylistManager.getPrefix());
                            if (contentTitle != null && !contentTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev241078.app227891.extra.TITLE", contentTitle);
                            }
                            Intent loadPlaylistIntent = Radio18779_PlaylistManager.createLoadIntent(this,
                                    "Radio18779_playlist.json");
                            playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            loadPlaylistIntent,
                                            0));
                            PendingIntent p = PendingIntent.getService(this,
                                    downloadId,
                                    playIntent,
                                    0);
                            // A null PendingIntent gives a failure toast and starts nothing.
                            if (p != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(playItem.uri,
                                            false, true, p);
                                } else {
                                    final Intent intent =
                                            new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI",
                                            playItem.uri);
                                    intent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY_INTENT", p);
                                    startService(intent);
                                }
                                analyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.cache_pending_intent_failed, Toast.LENGTH_LONG).show();

                            }
                        }
                    }
                    break;
                // Pauses only when the row is the current track of the playlist the service holds.
                case 16:
                    if (audioService != null && playlist != null) {
                        final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        final boolean isCurrentItem = isSamePlaylist && playlist.isCurrentIndex(index);
                        if (isCurrentItem) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            final Intent playIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                // Stops under the same condition as the pause entry.
                case 17:
                    if (audioService != null && playlist != null) {
                        final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        final boolean isCurrentItem = isSamePlaylist && playlist.isCurrentIndex(index);
                        if (isCurrentItem) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            final Intent playIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                // For the current track of the service's playlist, playback stops and the cache
                // size is reset to 0; for any other row only the size is reset, and only with a
                // bound cache service. The list is redrawn when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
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
                // Deletes the row's cached copy, through the bound service or a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem delItem =
                                playlist.getItem(index);
                        if (delItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(delItem.uri);
                            } else {
                                Intent intent =
                                        new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI",
                                        delItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Groups not listed go to the superclass; every listed group reports handled even
                // when its checks stop it from doing anything.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from the parent_class_names resource array.
        Resources res = getResources();
        return res.getStringArray(R.array.parent_class_names);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.title_radio_18779);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 50 returns from the write-settings screen opened by
        // requestSettingsPermission. If writing is now allowed and a request is pending, it goes
        // on to the storage-permission step; otherwise the pending pair is cleared.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        ringtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        // Every request code, including 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }


}
