/*
 * Shows a radio playlist in a RecyclerView, binds to a local audio playback service, and turns
 * taps, buttons, option items and per-track context menu items into calls or started intents for
 * that service and for a cache service when one is connected. The playlist is either built
 * directly from resource arrays or loaded, expanded and saved in the background by
 * Radio59600_PlaylistManager, whose results come back as local broadcasts handled by
 * PlaylistManagerReceiver. Player state, position and now-playing text come back through
 * AudioServiceReceiver and a one-second polling runnable, and are applied only while the service
 * is playing this activity's own playlist. onStart binds the service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them. Track-info, ringtone and
 * permission flows keep their in-flight state in fields that survive recreation through the saved
 * instance state.
 */
package com.mivorio.dev241078.app227891;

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
 * The activity is its own click listener and its own adapter callback target; refreshList passes
 * this for all three roles when it creates the PlaylistAdapter.
 */
public class Radio59600 extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {

// Constant data

private static final String AUDIO_ACTION_START = "com.mivorio.dev241078.app227891.audio.action.START";
/**
 * Action of the service intent wrapped in a PendingIntent for download-and-play, so the cache can
 * start playback of the downloaded track later.
 */
private static final String AUDIO_ACTION_PLAY  = "com.mivorio.dev241078.app227891.audio.action.PLAY";

/**
 * Used only when cacheService is not connected: the request is sent as a started-service intent
 * instead of a direct method call.
 */
private static final String AUDIO_CACHE_ACTION_DOWNLOAD = "com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD";
private static final String AUDIO_CACHE_ACTION_DELETE = "com.mivorio.dev241078.app227891.AudioCache.action.DELETE";

/**
 * Extra keys shared with AudioService and AudioCacheService; sender and receiver must use the same
 * strings for the values to be found.
 */
private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev241078.app227891.extra.PLAYLIST_MANAGER_PREFIX";
private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app227891.extra.PLAYLIST_ID";
/**
 * Carries a PendingIntent wrapping the manager's load intent for PLAYLIST_FILENAME, nested inside
 * the play intent.
 */
private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev241078.app227891.extra.PLAYLIST_LOAD_INTENT";
private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev241078.app227891.extra.TRACK_INDEX";
private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev241078.app227891.extra.PLAYER_TYPE";
private static final String EXTRA_FROM_URI = "com.mivorio.dev241078.app227891.extra.FROM_URI";
/**
 * With EXTRA_AUTOPLAY_INTENT, tells the cache service whether to fire the wrapped play intent once
 * the download is done.
 */
private static final String EXTRA_AUTOPLAY = "com.mivorio.dev241078.app227891.extra.AUTOPLAY";
private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev241078.app227891.extra.AUTOPLAY_INTENT";
private static final String EXTRA_TITLE = "com.mivorio.dev241078.app227891.extra.TITLE";
private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev241078.app227891.extra.ERROR_MESSAGE";

/**
 * The five broadcast actions that make up the filter AudioServiceReceiver is registered with in
 * onStart.
 */
private static final String AUDIO_BROADCAST_STATE = "com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED";
private static final String AUDIO_BROADCAST_TEXT = "com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED";
private static final String AUDIO_BROADCAST_POSITION = "com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED";
private static final String AUDIO_BROADCAST_TRACK = "com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED";
private static final String AUDIO_BROADCAST_ERROR = "com.mivorio.dev241078.app227891.broadcast.ERROR";

/**
 * Extras read from the service broadcasts; EXTRA_STATE must hold the name of an
 * AudioService.PlayerState constant because it is parsed with valueOf.
 */
private static final String EXTRA_STATE = "com.mivorio.dev241078.app227891.extra.STATE";
private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev241078.app227891.extra.SEEK_POSITION";
private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev241078.app227891.extra.NOW_PLAYING_TEXT";

    /**
     * Both keys store enum names in the SHARED_PREFERENCES_NAME file and are read back with
     * valueOf, so a stored value must match a current constant name.
     */
    private final static String PREF_PLAYLIST = "PLAYLIST_MODE";
    private final static String PREF_REPEAT = "REPEAT_MODE";

// Context menu groups
private static final int GROUP_RINGTONE = 1;
/**
 * Group ids choose the action in onContextItemSelected, while the menu item id carries the
 * playlist index of the track the menu was opened on.
 */
private static final int GROUP_NOTIFICATION = 2;
private static final int GROUP_ALARM = 3;
private static final int GROUP_SHARE = 4;
private static final int GROUP_TRACK_INFO = 6;

    /**
     * Cache and playback groups, dispatched in onContextItemSelected with the item id taken as the
     * playlist index.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PREPARE = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_REQUEST_STOP = 16;
    private static final int GROUP_REQUEST_SKIP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Private preferences file for shuffle and repeat modes; the list position is kept separately
     * in the activity's own getPreferences file.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev241078.app227891.AudioActivity";

/**
 * Ids for the managed showDialog dialogs: the progress dialog is shown first, onPrepareDialog
 * starts the lookup, and showTrackInfo replaces it with the info dialog.
 */
private static final int DIALOG_TRACK_INFO = 2;

private static final int DIALOG_TRACK_INFO_IN_PROGRESS = 3;

/**
 * Codes 1 to 3 serve as pendingRequestCode values and as runtime permission request codes, so
 * onRequestPermissionsResult can map them back to a ringtone type.
 */
private static final int REQUEST_RINGTONE = 1;
private static final int REQUEST_NOTIFICATION = 2;
private static final int REQUEST_ALARM = 3;
/**
 * Result code for the system write-settings screen, checked in onActivityResult.
 */
private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * File name handed to the playlist manager for every load, save and expand request.
     */
    private static final String PLAYLIST_FILENAME = "Radio59600_playlist.json";
    /**
     * Path set on every Playlist.Builder this activity creates, both for resource-built and
     * expanded lists.
     */
    private static final String PLAYLIST_NAME = "Radio59600/radio_playlist_227891_241078_59600";
    private static final String ANALYTICS_ACTIVITY_NAME = "Radio";
// /Constant data

protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;
/**
 * Local broadcast registry used to register the receivers in onStart and unregister them in
 * onStop; it must exist before onStart runs.
 */
private LocalBroadcaster receiverManager;
private static boolean debugEnabled = true;
private AudioServiceReceiver audioReceiver;
private SetRingtoneReceiver ringtoneReceiver;
private PlaylistManagerReceiver playlistReceiver;

/**
 * Shared by all instances; isParentReachable asks it about the "material" theme.
 */
private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
private int toolbarColor;
    private View infoView;
    /**
     * Cancelled and cleared in onStop so it does not outlive the visible activity.
     */
    private CacheSyncTask loadTask;

    // Track info is filled in by the background tasks.
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    BackgroundTask pendingTask;
    /**
     * Uri of the last stream whose lookup returned no info; isNewHtml compares against it so that
     * stream is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * Text for the rows of the info dialog; onPrepareDialog hides any row whose value is null or
     * empty.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * True while the info dialog is up; cleared by its OK button and cancel listener so a restart
     * does not reopen it.
     */
    boolean showingTrackInfo;

/**
 * -1 means not fetched yet; onCreate fills it from ShareTextHelper and the share fallback text
 * passes it back.
 */
int defaultColor = -1;

    /**
     * Mirror of the now-playing text, saved as "StatusText" and compared against the idle string
     * by the broadcast handlers.
     */
    private String statusText;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBindingHolder pendingDownload;
    /**
     * Decides whether the playlist goes through the manager (load, expand, save) or is built
     * directly from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 once both the service and the playlist are ready; consumed
     * by the connection callback or refreshList.
     */
    private boolean resumePlayback;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;
    private MenuItem refreshMenuItem;
    /**
     * Set when an expansion starts before the refresh menu item exists, so onCreateOptionsMenu can
     * start the spinner later.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; it is saved and restored with the instance
     * state.
     */
    private boolean refreshAction;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeView;
    /**
     * Cached lookups of the status and time views; onStop and playTrack set some to null so the
     * next access calls findViewById again.
     */
    private TextView nowPlayingView;
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton skipButton;
    /**
     * -1 means no pending request; these survive the detour through the settings screen or the
     * permission dialog.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * One Toast reused by showToast so quick repeated toggles replace the text instead of queuing
     * new toasts.
     */
    private Toast toast = null;
    /**
     * Start values are replaced by applyColorScheme, which onCreate calls.
     */
    private int textColor = -536870913;
    private int highlightColor = -536870913;
    /**
     * serviceStarting is true from bindService until onStop, so onStart does not bind a second
     * time before onServiceConnected arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every blink tick to alternate the time view between visible and invisible.
     */
    private boolean blinkState = false;
    /**
     * Bound to the looper of the thread that constructs the activity; lookup callbacks post their
     * UI work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh start; -1 means none, and
     * it is reset to -1 once played.
     */
    private int autoPlayTrack = -1;

@Override
protected void onToolbarSwatchReady(final int foreground, final int background) {
    // -1 means no foreground color was found, so the toolbar background is left as is; the
    // background value still goes to applyColorScheme, which treats -1 as use the theme.
    if (foreground != -1) {
        this.toolbarColor = foreground;
        final LinearLayout toolbarLayout = (LinearLayout)findViewById(R.id.toolbar_layout);
        if (toolbarLayout != null)
            toolbarLayout.setBackgroundColor(this.toolbarColor);
    }

    applyColorScheme(background);
}

@Override
protected void setContentView() {
    setContentView(R.layout.audio_main);
}

    @Override
    protected void onUserLeaveHint() {}

/**
 * On connect it caches the service, refreshes the controls, restarts the blink when the service is
 * paused on this playlist, then reconciles playlists and runs any pending auto-play.
 */
private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The null checks below cover a null result from serviceRef.get().
        audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
        serviceBound = true;
        updatePlaybackUi();
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkRunner != null)
                        blinkRunner.start();
                }
            }
        }

        if (playlist != null && audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null && serviceList.size() != 0) {
                // An equivalent list is adopted as the same object, so index changes made by
                // either side are seen by both; a different non-empty list in the service is left
                // alone.
                if (playlist.isSameAs(serviceList)) {
                    // The service's list is equivalent to the current one, so adopt it.
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }
            }
            else {
                // The service has no list or an empty one, so it receives this activity's list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            }

            // A pending auto-play track wins over resumePlayback, and both are one-shot flags
            // cleared after use.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                resumePlayback = false;
            }
            else if (resumePlayback) {
                playTrack(0);
                resumePlayback = false;
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        serviceBound = false;
    }
};

private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        cacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
        cacheBound = true;
        // The current file is set before loadAndMerge merges in this activity's own cache file.
        cacheService.setCurrentFile("audio_cache.dat");
        cacheService.loadAndMerge("Radio59600_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        cacheBound = false;
        // A pending download record is dropped along with the connection.
        pendingDownload = null;
    }
};

// Toggles the time display on and off while blinking.
private BlinkController blinkRunner = new BlinkController(new Runnable() {
    @Override
    public final void run() {
        // blinkState starts false, so the first tick hides the time view and sets the flag; the
        // next shows it again.
        if (timeView != null) {
            timeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
            blinkState = !blinkState;
        }
    }
});

/**
 * Polls the service once a second while it plays and stops rescheduling itself as soon as
 * isPlaying is false; updatePlaybackUi removes it before re-posting so only one loop runs.
 */
private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
        if (audioService != null) {
            if (seekBar != null) {
                // Position in the units TimeFormatter.format expects; the same value drives the
                // seek bar progress.
                int seekPos = audioService.getPosition();
                // -1 means no known position, which is shown as "0:00".
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else {
                    seekBar.setProgress(seekPos);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                    timeView.postDelayed(progressUpdater, 1000);
            }
        }
    }
};

//----------------------------------------------------------------------
//                             Menus
//----------------------------------------------------------------------
@Override
public boolean onCreateOptionsMenu(final Menu menu) {
    // The share item is pinned to the action bar, and the refresh item is kept only when
    // refreshAction is set.
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_options, menu);
    if (showShareAction) {
        MenuItem shareItem = menu.findItem(R.id.action_share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_white_24dp);
            }
        }
    }
        else {
        menu.removeItem(R.id.action_share);
        }

        if (refreshAction) {
        refreshMenuItem = menu.findItem(R.id.action_refresh);
            // An expansion that started before the menu existed gets its spinner now.
            if (refreshPending)
            startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.action_refresh);
        }

    // Calls the superclass's three-argument overload rather than the framework method.
    return super.onCreateOptionsMenu(inflater, menu, false);
}

@Override
public boolean onPrepareOptionsMenu(final Menu menu) {
    return super.onPrepareOptionsMenu(menu);
}

@Override
public boolean onContextItemSelected(MenuItem item) {
    // An item id of -1 carries no playlist index, so such items go straight to the superclass.
    int menuItemId = item.getItemId();
    if (menuItemId != -1) {
        int menuGroupId = item.getGroupId();
        switch (menuGroupId) {
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the
            // lookup for pendingItem.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_IN_PROGRESS);
                    }
                }
            break;
            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem sendItem = playlist.getItem(menuItemId);
                        if (sendItem != null) {
                            // buildTrackLabel returns an empty string for a null item or one with
                            // no title and no uri, in which case the generic share text is used.
                            String itemText = buildTrackLabel(sendItem);
                            if (itemText.length() == 0)
                                itemText = getString(R.string.share_track, ShareTextHelper.getShareText(this, defaultColor));

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                        }
                        else
                            Toast.makeText(this, R.string.no_track, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
            break;
            case GROUP_RINGTONE:
                // Where system settings can be written, the flow goes straight to the storage
                // permission step; otherwise it first routes through the write-settings screen.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestWriteAndSave(REQUEST_RINGTONE, menuItemId);
                    else
                        requestSettingsPermission(REQUEST_RINGTONE, menuItemId);
                }
            break;
            case GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestWriteAndSave(REQUEST_NOTIFICATION, menuItemId);
                    else
                        requestSettingsPermission(REQUEST_NOTIFICATION, menuItemId);
                }
            break;
            case GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestWriteAndSave(REQUEST_ALARM, menuItemId);
                    else
                        requestSettingsPermission(REQUEST_ALARM, menuItemId);
                }
            break;
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    // Only downloadable, non-stream tracks can be cached.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream()) {
                        // A fresh id from IdGenerator is the PendingIntent request code;
                        // PendingIntents with equal intents and the same request code are matched
                        // as one, so distinct codes keep each download's play intent separate.
                        int operationId = IdGenerator.next();
                        Playlist currentList = playlist;
                        String trackTitle = audioItem.title;

                        // Play intent fired later: it names the track index, player type 3, the
                        // playlist id, the manager's action prefix and, when present, the title.
                        Intent listIntent =
                        new Intent(AUDIO_ACTION_PLAY, null, this, AudioService.class);
                        listIntent.putExtra(EXTRA_TRACK_INDEX, menuItemId);
                        listIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                        if (currentList != null)
                            listIntent.putExtra(EXTRA_PLAYLIST_ID, currentList.id);
                        listIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                            Radio59600_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty())
                            listIntent.putExtra(EXTRA_TITLE, trackTitle);

                        // Nested PendingIntent holding the manager's load intent for the playlist
                        // file.
                        Intent loadIntent =
                            Radio59600_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        listIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Started by the cache once the download finishes.
                        PendingIntent autoPlayIntent =
                            PendingIntent.getService(this, operationId, listIntent, 0);

                        if (autoPlayIntent != null) {
                            // With the cache connected the download starts directly; otherwise the
                            // same request is sent as a started-service intent with the autoplay
                            // extras.
                            if (cacheService != null)
                                cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            else {
                                Intent intent = new Intent(AUDIO_CACHE_ACTION_DOWNLOAD, null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                intent.putExtra(EXTRA_AUTOPLAY_INTENT,
                                    autoPlayIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.cache_pending_intent_failed,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            break;
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream()) {
                        // Same two-way dispatch as download-and-play, but with autoplay false and
                        // no play intent.
                        if (cacheService == null) {
                            Intent intent = new Intent(AUDIO_CACHE_ACTION_DOWNLOAD, null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                        else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
            break;
            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs a connected cache service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
            break;
            case GROUP_PREPARE:
            // Both groups just start the chosen track.
            case GROUP_PLAY:
                playTrack(menuItemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            break;
            case GROUP_REQUEST_STOP:
                // Stops only when the service plays this playlist and the index is its current
                // track; the stop is sent as an intent using the service's own stop action.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            break;
            case GROUP_REQUEST_SKIP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            break;
            case GROUP_RESET:
                if (audioService != null && playlist != null) {
                    // Records whether anything was reset so the list is redrawn only then.
                    boolean overall = false;
                    // The current track is stopped first and its cached size zeroed; any other
                    // track only has its cached size zeroed when the cache is connected.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.setItemSize(playlist.getUri(menuItemId), 0);
                        overall = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(menuItemId), 0);
                        overall = true;
                    }

                    if (overall) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            break;
            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        // Without a connection the delete request goes through a started-service
                        // intent.
                        if (cacheService == null) {
                            Intent intent = new Intent(AUDIO_CACHE_ACTION_DELETE, null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            startService(intent);
                        }
                        else
                            cacheService.deleteItem(audioItem.uri);
                    }
                }
            break;
            // Unknown groups go to the superclass; every handled group returns true.
            default: return super.onContextItemSelected(item);
        }
        return true;
    }
    return super.onContextItemSelected(item);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    // A false value lets super.onOptionsItemSelected see the item as well.
    boolean handled;

    switch (item.getItemId()) {
    case R.id.action_help:
        Toast.makeText(this, R.string.feature_unavailable, Toast.LENGTH_LONG).show();
        handled = true;
        break;
    case R.id.action_refresh:
        // The scroll position is saved before the expansion replaces the list.
        saveListPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
    case R.id.action_repeat_all:
        // Repeat changes need a playlist; without one the item falls through to the superclass.
        if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
        }
        else
            handled = false;
        break;
    case R.id.action_repeat_off:
        if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
        }
        else
            handled = false;
        break;
    case R.id.action_repeat_one:
        if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
        }
        else
            handled = false;
        break;
    case R.id.action_share: {
        String messageText = "";
        // Prefers the service's now-playing text unless it is the idle string; a stream also gets
        // its uri appended, for example "text uri".
        if (audioService != null && audioService.hasTrack()) {
            String notificationText = audioService.getNowPlayingText();
            if (notificationText != null && notificationText.length() > 0 && !notificationText.equals(getString(R.string.not_playing))) {
                messageText = getString(R.string.share_track, notificationText);
            }
            AudioItem currentAudioItem = audioService.getCurrentItem();
            if (currentAudioItem != null && currentAudioItem.isStream()) {
                if (messageText.length() > 0)
                    messageText += " ";
                messageText += currentAudioItem.uri;
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            messageText = buildTrackLabel(playlist.getCurrentItem());
        }

        // Falls back to the generic share text when nothing else produced text.
        if (messageText.length() == 0) {
            messageText = getString(R.string.share_track, ShareTextHelper.getShareText(this, defaultColor));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
        startActivity(sendIntent);
        handled = true;
        break;
    }
    case R.id.action_sequential:
        // The mode is stored but false is returned, so the item also reaches the superclass.
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
    case R.id.action_shuffle:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
    // Sent as an intent using the service's own skip action.
    case R.id.forward_button:
        if (audioService != null) {
            Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
            startService(intent);
        }
        handled = true;
        break;
    default:
        handled = false;
        break;
    }

    return (handled || super.onOptionsItemSelected(item));
}

//----------------------------------------------------------------------
//                             Lifecycle
//----------------------------------------------------------------------
@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // receiverManager must exist before onStart registers the receivers. recyclerView is used
    // without a null check, so the layout must contain R.id.recycler_view.
    receiverManager = LocalBroadcaster.getInstance(this);

    setToolbarTitle(R.string.title_radio_59600);

    // The toolbar slot is a ViewStub inflated with audio_toolbar; setInflatedId(-1) keeps the
    // inflated layout's own id.
    ViewStub imageBarStub = (ViewStub)findViewById(R.id.toolbar_layout);
    if (imageBarStub != null) {
        imageBarStub.setLayoutResource(R.layout.audio_toolbar);
        imageBarStub.setInflatedId(-1);
        if (imageBarStub.inflate() == null)
            imageBarStub.setVisibility(View.GONE);
    }

    // The rewind_button view serves as the stop button throughout this activity.
    if (playButton == null)
        playButton = (ImageButton)findViewById(R.id.play_button);
    if (playButton != null)
        playButton.setOnClickListener(this);

    if (stopButton == null)
        stopButton = (ImageButton)findViewById(R.id.rewind_button);
    if (stopButton != null)
        stopButton.setOnClickListener(this);

    if (skipButton == null)
        skipButton = (ImageButton)findViewById(R.id.forward_button);
    if (skipButton != null)
        skipButton.setOnClickListener(this);

    recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Fetched once; later recreations keep the value only if the field already holds it.
    if (defaultColor == -1)
        defaultColor = ShareTextHelper.getDefaultColor(this);

    // True when track info was being shown or fetched before a restart.
    boolean restoringTrackInfo = false;

    // Restores track-info and refresh state written by onSaveInstanceState; a saved pendingItem
    // marks a lookup that was still running.
    if (savedInstanceState != null) {
        restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        showingTrackInfo = restoringTrackInfo;
        lastBadHtml = savedInstanceState.getString("LastBad7Html");
        pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
        if (pendingItem != null)
            restoringTrackInfo = true;

        infoTitle = savedInstanceState.getString("TrackInfoTitle");
        infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        infoArtist = savedInstanceState.getString("TrackInfoArtist");
        infoYear = savedInstanceState.getString("TrackInfoYear");
        infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        infoDescription = savedInstanceState.getString("TrackInfoDescription");
        infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        statusText = savedInstanceState.getString("StatusText");
        // Puts the saved now-playing text back on screen before the service reconnects.
        if (statusText != null)
            setNowPlayingText(statusText);

        refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

        refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent startIntent = getIntent();
    if (startIntent != null) {
        // Auto-play is read only on a fresh start so a rotation does not restart the track.
        autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
        startIntent.getBooleanExtra("fromNotification", false);
    }

    // Cleared on every creation, so nothing resumes unless set later.
    resumePlayback = false;

    // When the manager is not already loading, expandable lists are loaded through it and other
    // lists are built here from the resource arrays.
    if (!Radio59600_PlaylistManager.isLoading(this)) {
        playlistExpandable = Playlist.isExpandable(this, R.array.radio_59600_track_types,
            R.array.radio_59600_files);

        if (playlistExpandable) {
            refreshAction = true;
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, as the saved file's maximum age; while
            // track info is being restored 0 is passed instead.
            long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000 : 0;
            loadPlaylist(maxAgeMillis);
        }
        else {
            // Built from the files, titles, descriptions and track-type arrays with repeat off and
            // the stored shuffle mode, then shown at once.
            Playlist.Builder builder =
                new Playlist.Builder(this);
            builder.path = PLAYLIST_NAME;
            builder = builder.withResources(this, R.array.radio_59600_files,
                R.array.radio_59600_titles, R.array.radio_59600_descriptions,
                R.array.radio_59600_track_types);
            builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            builder.shuffleMode = getPlaylistMode();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.ownerClassName = getClass().getName();
            playlist = builder.build();
            refreshList();
            }
        }
        else {

            // The manager is busy: expandability is recomputed only on a fresh start, since a
            // restart restores it from the bundle.
            if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.radio_59600_track_types,
                R.array.radio_59600_files);
            refreshAction = playlistExpandable;
            }

        // Brings the spinner back if an expansion is still running.
        if (Radio59600_PlaylistManager.isExpanding(this))
            startRefreshAnimation();
        }


        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.ad_container));

    Display display =
        ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
        displayRotation = display.getRotation();

    // -1 makes applyColorScheme take the text color from the theme.
    applyColorScheme(-1);
}

@Override
protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
        case DIALOG_TRACK_INFO:
            // Kept in a field because onPrepareDialog and onSaveInstanceState read the dialog's
            // views through it.
            infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_title)
            .setView(infoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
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
        case DIALOG_TRACK_INFO_IN_PROGRESS:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.loading_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog stops the lookup and forgets the item, but only when
            // a task is running.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogface) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_TRACK_INFO_IN_PROGRESS);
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
protected void onPrepareDialog(int id, Dialog d) {
    super.onPrepareDialog(id, d);
    if (id == DIALOG_TRACK_INFO) {
        // Fills the five info rows in the same way: header, line and text become visible when the
        // value is non-empty and gone otherwise; an empty title shows the untitled string.
        if (showingTrackInfo && infoView != null) {
            TextView infoText = (TextView)infoView.findViewById(R.id.track_info_title);
            if (infoText != null) {
                if (infoTitle != null && infoTitle.length() > 0)
                    infoText.setText(infoTitle);
                else
                    infoText.setText(R.string.untitled);
            }

            View trackArtistDivider = infoView.findViewById(R.id.artist_header);
            View trackArtistPreHeader = infoView.findViewById(R.id.artist_line);
            TextView trackArtistText = (TextView)infoView.findViewById(R.id.artist_text);
            if (infoArtist != null && infoArtist.length() > 0) {
                if (trackArtistDivider != null)
                    trackArtistDivider.setVisibility(View.VISIBLE);
                if (trackArtistPreHeader != null)
                    trackArtistPreHeader.setVisibility(View.VISIBLE);
                if (trackArtistText != null) {
                    trackArtistText.setText(infoArtist);
                    trackArtistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (trackArtistDivider != null)
                    trackArtistDivider.setVisibility(View.GONE);
                if (trackArtistPreHeader != null)
                    trackArtistPreHeader.setVisibility(View.GONE);
                if (trackArtistText != null)
                    trackArtistText.setVisibility(View.GONE);
            }

            View trackAlbumDivider = infoView.findViewById(R.id.album_header);
            View trackAlbumPreHeader = infoView.findViewById(R.id.album_line);
            TextView trackAlbumText = (TextView)infoView.findViewById(R.id.album_text);
            if (infoAlbum != null && infoAlbum.length() > 0) {
                if (trackAlbumDivider != null)
                    trackAlbumDivider.setVisibility(View.VISIBLE);
                if (trackAlbumPreHeader != null)
                    trackAlbumPreHeader.setVisibility(View.VISIBLE);
                if (trackAlbumText != null) {
                    trackAlbumText.setText(infoAlbum);
                    trackAlbumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (trackAlbumDivider != null)
                    trackAlbumDivider.setVisibility(View.GONE);
                if (trackAlbumPreHeader != null)
                    trackAlbumPreHeader.setVisibility(View.GONE);
                if (trackAlbumText != null)
                    trackAlbumText.setVisibility(View.GONE);
            }

            View trackYearDivider = infoView.findViewById(R.id.year_header);
            View trackYearPreHeader = infoView.findViewById(R.id.year_line);
            TextView trackYearText = (TextView)infoView.findViewById(R.id.year_text);
            if (infoYear != null && infoYear.length() > 0) {
                if (trackYearDivider != null)
                    trackYearDivider.setVisibility(View.VISIBLE);
                if (trackYearPreHeader != null)
                    trackYearPreHeader.setVisibility(View.VISIBLE);
                if (trackYearText != null) {
                    trackYearText.setText(infoYear);
                    trackYearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (trackYearDivider != null)
                    trackYearDivider.setVisibility(View.GONE);
                if (trackYearPreHeader != null)
                    trackYearPreHeader.setVisibility(View.GONE);
                if (trackYearText != null)
                    trackYearText.setVisibility(View.GONE);
            }

            View trackShoutcastDivider = infoView.findViewById(R.id.shoutcast_header);
            View trackShoutcastPreHeader = infoView.findViewById(R.id.shoutcast_line);
            TextView trackShoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
            if (infoShoutcast != null && infoShoutcast.length() > 0) {
                if (trackShoutcastDivider != null)
                    trackShoutcastDivider.setVisibility(View.VISIBLE);
                if (trackShoutcastPreHeader != null)
                    trackShoutcastPreHeader.setVisibility(View.VISIBLE);
                if (trackShoutcastText != null) {
                    trackShoutcastText.setText(infoShoutcast);
                    trackShoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (trackShoutcastDivider != null)
                    trackShoutcastDivider.setVisibility(View.GONE);
                if (trackShoutcastPreHeader != null)
                    trackShoutcastPreHeader.setVisibility(View.GONE);
                if (trackShoutcastText != null)
                    trackShoutcastText.setVisibility(View.GONE);
            }

            View trackDescriptionDivider = infoView.findViewById(R.id.description_header);
            View trackDescriptionPreHeader = infoView.findViewById(R.id.description_line);
            TextView trackDescriptionText = (TextView)infoView.findViewById(R.id.description_text);
            if (infoDescription != null && infoDescription.length() > 0) {
                if (trackDescriptionDivider != null)
                    trackDescriptionDivider.setVisibility(View.VISIBLE);
                if (trackDescriptionPreHeader != null)
                    trackDescriptionPreHeader.setVisibility(View.VISIBLE);
                if (trackDescriptionText != null) {
                    trackDescriptionText.setText(infoDescription);
                    trackDescriptionText.setVisibility(View.VISIBLE);
                    // Restore the saved scroll position once the layout is done.
                    final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.track_info_scroller);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Posted so the scroll runs after the dialog has been laid out;
                                // before layout there is no height to scroll.
                                scrollView.scrollTo(0, infoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (trackDescriptionDivider != null)
                    trackDescriptionDivider.setVisibility(View.GONE);
                if (trackDescriptionPreHeader != null)
                    trackDescriptionPreHeader.setVisibility(View.GONE);
                if (trackDescriptionText != null)
                    trackDescriptionText.setVisibility(View.GONE);
            }
        }
    }
    else if (id == DIALOG_TRACK_INFO_IN_PROGRESS) {
        // Chooses the lookup: a stream uses MediaSource unless its uri is lastBadHtml, an asset
        // uses AssetInfoTask on an opened file descriptor, and any other track uses TrackLoadTask
        // on its uri.
        final AudioItem trackItem = pendingItem;
        if (trackItem != null) {
            if (trackItem.source.isStream()) {
                if (isNewHtml(trackItem.uri)) {
                    pendingItem = trackItem;
                    TrackMediaListener listener =
                        new TrackMediaListener(this, trackItem);
                    MediaSource task = new MediaSource(listener);
                    pendingTask = task;
                    String[] params = { trackItem.uri };
                    task.execute(params);
                }
                else
                    showTrackInfo(trackItem, ItemInfo.empty());
            }
            else {
                pendingItem = trackItem;
                TrackInfoCallback callback =
                    new TrackInfoCallback(this, trackItem);

                if (trackItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    pendingTask = task;
                    AssetFileDescriptor assetFd = null;
                    try {
                        String assetFilename = trackItem.uri;
                        // Assets are opened relative to the playlist folder, for example folder
                        // "radio" and uri "a.mp3" give "radio/a.mp3".
                        String assetPath = playlist != null ? playlist.folder : null;
                        if (assetPath != null && !"".equals(assetPath))
                            assetFilename = assetPath + "/" + assetFilename;
                        assetFd = getAssets().openFd(assetFilename);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                        if (handler != null)
                            handler.post(new TrackInfoFallback(this, trackItem));
                    }
                    if (assetFd != null) {
                        AssetFileDescriptor[] params = { assetFd };
                        task.execute(params);
                    }
                }
                else {
                    TrackLoadTask trackTask = new TrackLoadTask(callback);
                    pendingTask = trackTask;
                    String[] params = { trackItem.uri };
                    trackTask.execute(params);
                }
            }
        }
        else {
            // With no pending item the progress dialog is closed through the handler.
            if (handler != null)
                handler.post(new ClearDialogRunnable(this));
        }
    }
}

/**
 * Builds the share label for a track. Album, artist and year are each added only when non-empty,
 * and a remote track gets its URI appended. For example, title "Song", album "A", artist "B", no
 * year and a remote uri U give "Song (A, B) U". An untitled item gives just its uri, and a null
 * item gives an empty string. A non-empty result is passed through the same format string.
 */
private String buildTrackLabel(AudioItem audioItem) {
    String currentTrackTitle = "";
    if (audioItem != null &&
        audioItem.title != null && audioItem.title.length() > 0) {
        currentTrackTitle = audioItem.title;
        String trackAlbum = audioItem.album;
        String trackArtist = audioItem.artist;
        String trackYear = audioItem.year;
        boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
        boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
        boolean hasYear = trackYear != null && trackYear.length() > 0;
        // Append whatever album, artist and year are known, in parentheses.
        if (hasAlbum || hasArtist || hasYear) {
            currentTrackTitle += " (";
            if (hasAlbum) {
                currentTrackTitle += trackAlbum;
                if (hasArtist) {
                    currentTrackTitle += ", " + trackArtist;
                }
                if (hasYear) {
                    currentTrackTitle += ", " + trackYear;
                }
            }
            else if (hasArtist) {
                currentTrackTitle += trackArtist;
                if (hasYear) {
                    currentTrackTitle += ", " + trackYear;
                }
            }
            else if (hasYear) {
                currentTrackTitle += trackYear;
            }

            currentTrackTitle += ")";
        }

        // Remote tracks get their uri appended after a space.
        if (audioItem.isStream()) {
            if (currentTrackTitle.length() > 0)
                currentTrackTitle += " ";

            currentTrackTitle += audioItem.uri;
        }
    }
    else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
        currentTrackTitle = audioItem.uri;
    }

    // An empty label stays empty so callers can substitute their own fallback.
    return currentTrackTitle.length() > 0 ? getString(R.string.share_track, currentTrackTitle) : "";
}

//----------------------------------------------------------------------
//                          onClick functions
//----------------------------------------------------------------------
@Override
public void onClick(View view) {
    // Null views are ignored; each branch matches one control id.
    if (view != null) {
        final int id = view.getId();
        if (id == R.id.play_button) {
            if (audioService != null) {
                // The service gets this playlist and a play intent at the list's current index,
                // which may be -1 when no track is current.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startIndex = 0;
                if (playlist != null) {
                    startIndex = playlist.getCurrentIndex();
                }
                intent.putExtra(EXTRA_TRACK_INDEX, startIndex);
                intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.rewind_button) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.forward_button) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.previous_track_button) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next_track_button) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.PlaylistAddMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.shuffle_button) {
            // Toggles between sequential and shuffle, showing the new state in a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.shuffle_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.shuffle_off));
                }
        else if (id == R.id.repeat_button) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no playlist the
            // cycle starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_one_track));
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
protected String getActivityTitleForAnalytics() {
    return getString(R.string.title_radio_59600);
}

@Override
protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_NAME;
}

/**
 * Yields "radio_event".
 */
private static String getAnalyticsEventName() {
    return ANALYTICS_ACTIVITY_NAME.toLowerCase() + "_event";
    }

@Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        // Item ids added here are playlist indexes, which onContextItemSelected reads back;
        // invalid indexes get no menu.
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem thisItem = playlist.getItem(itemId);
            if (thisItem != null) {
                menu.setHeaderTitle(thisItem.title);
                menu.add(GROUP_TRACK_INFO, itemId, 0, R.string.menu_show_info);
            }
            else
                menu.setHeaderTitle(R.string.context_menu_title);

            // The ringtone entry appears only on devices that report a phone.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(GROUP_RINGTONE, itemId, 0, R.string.menu_set_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION, itemId, 0, R.string.menu_set_notification);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM, itemId, 0, R.string.menu_set_alarm);
            }

            if (shareEnabled)
                menu.add(GROUP_SHARE, itemId, 0, R.string.menu_share_track);
        }
    }

private boolean hasPhone() {
    TelephonyManager phoneService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules it out.
    return phoneService == null || phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

private static boolean hasExternalStorage() {
    // External storage counts as available only in the MEDIA_MOUNTED state.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
}

@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
            // Back from the settings screen: if writing is now allowed the pending request goes on
            // to the storage permission step, otherwise it is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    requestWriteAndSave(pendingRequestCode, pendingItemIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
            break;
            default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

private boolean canWriteSettings() {
    boolean systemSettingsEnabled = true;

    // Before API 23 writing system settings needs no user grant, so the check is skipped.
    if (Build.VERSION.SDK_INT >= 23)
        systemSettingsEnabled = Settings.System.canWrite(this);

    return systemSettingsEnabled;
}

private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
    // The same listener handles both buttons and tells them apart by the which argument.
    new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener).create().show();
}

/**
 * Remembers the request, explains why, and on OK opens the system write-settings screen for this
 * package with result code REQUEST_WRITE_SETTINGS; declining or cancelling clears the pending
 * request.
 */
private void requestSettingsPermission(int requestCode, int playlistIndex) {
    pendingRequestCode = requestCode;
    pendingItemIndex = playlistIndex;
    showConfirmDialog(
        getString(R.string.write_settings_permission_rationale),
                            new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package in this uri must match the app's package for the settings screen
                    // to show this app.
                    intent.setData(Uri.parse("package:com.mivorio.dev241078.app227891"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                break;
            }
        }
    },
    new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    });
}

// Asks for storage permission if needed, then sets the track as ringtone, notification or alarm.
private void requestWriteAndSave(int requestCode, int playlistIndex) {
    // Stored first so the permission result callback knows which track and type it was for.
    pendingRequestCode = requestCode;
    pendingItemIndex = playlistIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
            != PackageManager.PERMISSION_GRANTED) {
        // When a rationale is due it is shown first, and the permission request happens only if
        // the user taps OK.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(getString(R.string.write_external_storage_permission_rationale), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestCode doubles as the permission request code, which
                            // onRequestPermissionsResult maps back to a ringtone type.
                            ActivityCompat.requestPermissions(Radio59600.this,
                                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                        break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
            return;
        }
        ActivityCompat.requestPermissions(this,
            new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
        return;
    }

    // With permission already granted the ringtone is set at once and the pending request is
    // cleared.
    switch (requestCode) {
        case REQUEST_RINGTONE:
            setRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
        break;
        case REQUEST_NOTIFICATION:
            setRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
        case REQUEST_ALARM:
            setRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
        break;
        default:
        break;
    }
    pendingRequestCode = -1;
    pendingItemIndex = -1;
}

/**
 * Checks in order mounted storage, a playlist, a valid item, a non-stream source and, for the
 * ringtone type, a phone; each failure shows a toast, and success starts SetRingtoneService with
 * the item, folder and type.
 */
private void setRingtone(int playlistIndex, int ringtoneType) {
    if (hasExternalStorage()) {
        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(playlistIndex) ? playlist.getItem(playlistIndex) : null;
            if (audioItem != null) {
                if (audioItem.source.isStream()) {
                    Toast.makeText(this, getString(R.string.ringtone_not_local, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.phone_unavailable, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
                return;
            }
            Toast.makeText(this, R.string.no_track, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
        return;
    }
    Toast.makeText(this, getString(R.string.storage_not_mounted, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
}

private String getRingtoneTypeName(int ringtoneType) {
    int stringResId;
    switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            stringResId = R.string.type_ringtone;
        break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringResId = R.string.type_notification;
        break;
        case RingtoneManager.TYPE_ALARM:
            stringResId = R.string.type_alarm;
        break;
        default:
            // Only the three RingtoneManager types are accepted; any other value throws.
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
    }
    return getString(stringResId);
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
    public void onBackPressed() {
            super.onBackPressed();
    }

@Override
    public void onResume() {
        super.onResume();
    }

@Override
    public void onPause() {
        super.onPause();
        // The scroll position and current track are saved each time the activity leaves the
        // foreground.
        saveListPosition();
        configChanging = false;
    }

@Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists the manager's status decides: EXPANDED triggers a fresh expansion,
        // SAVED a load with a one-day maximum age.
        if (playlistExpandable) {
            AdBannerHelper.refresh();
            PlaylistStatus status = Radio59600_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
                }
            }
    }

@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.ad_container));
    }

@Override
    public void onDestroy() {
        // Stops any running lookup so it does not report to a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

@Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change, not a final exit, is in progress; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    // The keys written here are the ones onCreate reads back.
    if (pendingItem != null)
        outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read live from the dialog only while it is shown; otherwise the stored
    // infoScrollY is not written.
    if (showingTrackInfo && infoView != null) {
        View scrollView = infoView.findViewById(R.id.track_info_scroller);
        if (scrollView != null) {
            infoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", infoScrollY);
        }
    }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playback mode preference is read again on each start.
        playerMode = PodcastPreferences.getPlaybackMode(this);

        // Binding happens once per start cycle; serviceStarting blocks a second bind before the
        // connection arrives.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent(AUDIO_ACTION_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, so each is registered at most once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO_BROADCAST_STATE);
            filter.addAction(AUDIO_BROADCAST_TEXT);
            filter.addAction(AUDIO_BROADCAST_POSITION);
            filter.addAction(AUDIO_BROADCAST_TRACK);
            filter.addAction(AUDIO_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                receiverManager.register(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                receiverManager.register(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev241078.app227891.Radio59600.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio59600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio59600.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio59600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio59600.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                receiverManager.register(playlistReceiver, filter);
        }

        // Refreshes the controls from a service that may already be connected.
        updatePlaybackUi();
    }

@Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless a save is already in progress.
        if (playlistExpandable && !Radio59600_PlaylistManager.isSaving(this))
            savePlaylist();

        // Any running cache sync is cancelled before the service connection goes away.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // unbindService is called whenever bindService was called, even if the connection never
        // arrived.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            receiverManager.unregister(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            receiverManager.unregister(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            receiverManager.unregister(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next access look them up again.
        nowPlayingView = null;
        seekBar = null;
        if (timeView != null)
            timeView.removeCallbacks(progressUpdater);
        // Blinking stops and the time view is left visible so it does not stay hidden after
        // restart.
        if (blinkRunner != null && timeView != null) {
            blinkRunner.stop();
            timeView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Object, CacheItem.CacheState, Object> {

        @Override
        protected void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            // The Boolean result tells onPostExecute whether any cache entry changed.
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownloadPlaylist = CachePrefs.isAutoDownloadEnabled();
                if (audioService != null) {
                    // The current track is compared only when the service plays this playlist;
                    // otherwise AudioItem.empty() is used so no track matches.
                    boolean playlistAttached =
                        playlist.isSameAs(audioService.getPlaylist());
                    AudioItem curPlayService = playlistAttached ?
                        audioService.getCurrentItem() : AudioItem.empty();

                    int totalItems = playlist.size();
                    // The loop checks isCancelled on each pass so a cancelled task ends early.
                    for (int i = 0; i < totalItems && !isCancelled(); i++) {
                        AudioItem prevTrack = playlist.getItem(i);
                        if (prevTrack != null) {
                            String url = prevTrack.uri;
                            boolean isCurrentTrack =
                                prevTrack.isSameAs(curPlayService);
                    if (cacheService.containsItem(url)) {
                        CacheItem oldItem = cacheService.getItem(url);

                        // Drop items whose cached file no longer exists.
                        if (oldItem.cached) {
                            if (!(cacheEnabled && isCachedFileAvailable(oldItem.fileName))) {
                                cacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        }
                        else if (oldItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheEnabled && isCachedFileAvailable(oldItem.fileName)) {
                                cacheService.setItemFlag(url, true);
                            }
                            else {
                                cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState oldState = oldItem.state;
                        // With auto-download on, queued entries are started again if the track can
                        // be downloaded.
                        if (autoDownloadPlaylist &&
                            oldState == CacheItem.CacheState.QUEUED) {
                            if (prevTrack.isDownloadable() && !prevTrack.source.isStream())
                                cacheService.download(prevTrack.uri);
                        }
                        else if ((oldState == CacheItem.CacheState.PLAYING ||
                            oldState == CacheItem.CacheState.STREAMING) &&
                            (!playlistAttached || !isCurrentTrack)) {
                            cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                                        // The current track takes its state from the service:
                                        // STREAMING or PLAYING while playing, PAUSED while paused.
                                        if (playlistAttached && isCurrentTrack) {
                                            if (audioService.isPlaying()) {
                                                if (audioService.isStreaming())
                                                    cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                                else
                                                    cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                                changed = true;
                                            }
                                            else if (audioService.isPaused()) {
                                                cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                                changed = true;
                                            }
                                        }
                                    }
                                }
                            }
                    else {
                        // Without a player service only the cached-file flags are reconciled.
                        int totalItems = playlist.size();
                        for (int i = 0; i < totalItems && !isCancelled(); i++) {
                            AudioItem prevTrack = playlist.getItem(i);
                            if (prevTrack != null) {
                                String url = prevTrack.uri;
                        if (cacheService.containsItem(url)) {
                            CacheItem oldItem = cacheService.getItem(url);
                            if (oldItem.cached) {
                                if (!(cacheEnabled && isCachedFileAvailable(oldItem.fileName))) {
                                    cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (oldItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && isCachedFileAvailable(oldItem.fileName)) {
                                    cacheService.setItemFlag(url, true);
                                }
                                else {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            }
            else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(final Object changed) {
            // The adapter is redrawn only for a task that finished uncancelled and changed
            // something.
            if (!isCancelled() && ((Boolean)changed).booleanValue()) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // A null or empty file name counts as no file, before the path is built.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
            new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app227891.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (!isPlayingCurrentPlaylist()) {
                // Only broadcasts about this activity's playlist are of interest.
                return;
            }

            if (AUDIO_BROADCAST_STATE.equals(action)) {

                String state = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // valueOf needs the exact name of a PlayerState constant; a missing or unknown
                // state throws.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the controls as playing and resets the time to zero
                        // before any position arrives.
                        if (audioService != null)
                            setNowPlayingText(audioService.getNowPlayingText());
                        updatePlayControls(true);
                        if (blinkRunner != null && timeView != null) {
                            blinkRunner.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                    break;


                    case Stopped:
                        // The seek bar is looked up again here since onStop clears the field.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seek_bar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayControls(false);
                        if (blinkRunner != null && timeView != null) {
                            blinkRunner.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // Clear any leftover text unless the idle text is showing.
                        if (statusText != null && !statusText.equals(getString(R.string.not_playing))) {
                            setNowPlayingText("");
                        }
                    break;
                    case Playing:
                        // Playing refreshes the controls and restarts the polling loop through
                        // updatePlaybackUi.
                        updatePlaybackUi();

                        updatePlayControls(true);
                        if (blinkRunner != null && timeView != null) {
                            blinkRunner.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                    break;

                    case Paused:

                        // Paused swaps the controls and makes the time view blink.
                        updatePlayControls(false);
                        if (blinkRunner != null)
                            blinkRunner.start();
                    break;
                    default:
                    break;
                }

                // Every state change redraws the rows so the track states shown stay current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (AUDIO_BROADCAST_POSITION.equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    // Without a seek bar only the time text follows the position.
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if (AUDIO_BROADCAST_TEXT.equals(action)) {
                String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text becomes the idle string; new text arriving while stopped is blanked
                // unless the idle string is already showing.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.not_playing))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.not_playing);
                }

                setNowPlayingText(nowPlayingText);
            }
            else if (!AUDIO_BROADCAST_TRACK.equals(action) && AUDIO_BROADCAST_ERROR.equals(action)) {
                // A service error replaces the now-playing text when it carries a message.
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null)
                    setNowPlayingText(errorMessage);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app227891.Radio59600.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // activity's previous list; a service without a list counts as attached.
                boolean playlistAttached = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Every load and expansion takes repeat from PREF_REPEAT (OFF when unset) and
                // shuffle from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString(PREF_REPEAT, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist curlist = Radio59600_PlaylistManager.getCurrentPlaylist();
                if (curlist != null) {
                    // The loaded list takes the stored modes, is synced with the service, shown
                    // and saved again.
                    playlist = curlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (playlistAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        // The blink is restarted if the service is paused on the new list.
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                if (blinkRunner != null)
                                    blinkRunner.start();
                            }
                        }
                    }
                }

            }
            else if ("com.mivorio.dev241078.app227891.Radio59600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev241078.app227891.Radio59600.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, but without saving here and with the spinner
                // stopped at the end.
                boolean playlistAttached = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString(PREF_REPEAT, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist curlist = Radio59600_PlaylistManager.getCurrentPlaylist();
                if (curlist != null) {
                    playlist = curlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playlistAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev241078.app227891.Radio59600.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev241078.app227891.Radio59600.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds the name of a PlaylistStatus constant; only
                // ERROR_EXPANDING has an effect, stopping the spinner.
                String statusId = intent.getStringExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS");

                if (statusId != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                        break;
                        default:
                        break;
                    }
                }
            }
        }
    }

    /** Carries the current track over from the service's playlist and hands the new playlist to the service. */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list differs from the old playlist but is the same as the new
                // one, the service's current track is located in the new list so playback keeps
                // its place.
                if (!serviceList.isEqualTo((Object)playlist)) {
                    if (!serviceList.isSameAs(newList))
                        return;
                    int trackIndex = serviceList.getCurrentIndex();
                    // The service's own index is kept when it still points at the playing item;
                    // otherwise the item is searched by identity and then by uri, for example a
                    // track moved from index 4 to 2 is found at 2.
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newList.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newList.indexOfUri(currentItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }
                    if (newList.isValidIndex(trackIndex))
                        newList.setCurrentIndex(trackIndex);
                }
                // The new list takes over the service's player state.
                newList.playerState = audioService.getPlayerState();
            }
            // Reached unless the early return ran, so the service gets the new list with player
            // type 3.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

private boolean isNewHtml(String trackUri) {

    // A null uri is never new, so such a stream is shown with basic info only.
    return trackUri != null && !trackUri.equals(lastBadHtml);
}
    void showTrackInfo(final AudioItem item, final ItemInfo newItem) {
    // Cleared at once so cancel and save handlers see the lookup as finished.
    pendingTask = null;
    pendingItem = null;

    if (handler != null) {
        // The dialog work is posted through the handler, so it runs on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public final void run() {

                removeDialog(DIALOG_TRACK_INFO_IN_PROGRESS);

                if (newItem != null && newItem != ItemInfo.empty()) {
                    String infoText;
                    int stringResId;
                    String eol = System.getProperty("line.separator");

                    infoTitle = newItem.getSummary();
                    // For example, summary "128k" and title "Jazz" give "Jazz", two line
                    // separators, then "128k"; an empty summary leaves the title alone.
                    if (infoTitle.length() > 0)
                        infoTitle = item.title + eol + eol + infoTitle;
                    else
                        infoTitle = item.title;

                    // A non-zero live value selects the on-air string; the lines after it add
                    // bitrate and sample rate, listeners, peak and maximum listeners.
                    stringResId = newItem.live != 0 ?
                        R.string.stream_info_on_air : R.string.stream_info_off_air;
                    infoText = getString(stringResId) + eol;
                    infoText += getString(R.string.stream_info_bitrate_sample_rate,
                        newItem.bitrate, newItem.sampleRate) + eol;
                    infoText += getString(R.string.stream_info_listeners,
                        newItem.listenersOrChannels) + eol;
                    infoText += getString(R.string.stream_info_peak_listeners,
                        newItem.peakListenersOrSeconds) + eol;
                    infoText += getString(R.string.stream_info_max_listeners, newItem.maxListenersOrBytes);

                    infoShoutcast = infoText;
                }
                else {
                    infoTitle = item.title;
                    infoShoutcast = "";
                }

                // Artist, album and year are cleared so rows from an earlier track do not remain.
                infoArtist = "";
                infoAlbum = "";
                infoYear = "";
                infoDescription = item.description;
                infoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                // A stream that produced no info is remembered in lastBadHtml so the next request
                // skips the fetch.
                if (item.source.isStream() && (newItem == null || newItem == ItemInfo.empty()))
                    lastBadHtml = item.uri;
                }
            });
        }
    }

    private void showToast(String toastText) {
        // Null or empty text shows nothing.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

//----------------------------------------------------------------------
//                        Playlist Management
//----------------------------------------------------------------------
    private void updatePlayControls(boolean isPlaying) {
        // Show the stop button only while this activity's playlist is playing.
        boolean allowPlayControls = isPlaying && isPlayingCurrentPlaylist();

        // Play and stop swap places: stop shows only while allowed, play otherwise.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play_button);
        if (playButton != null) {
            if (allowPlayControls)
            playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.rewind_button);
        if (stopButton != null) {
            if (allowPlayControls)
                stopButton.setVisibility(View.VISIBLE);
            else
                stopButton.setVisibility(View.GONE);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is connected, a playlist exists and the service's list is the
        // same as it.
        return audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME, passing the maximum age of the saved file in
     * milliseconds.
     */
    private void loadPlaylist(long thresholdMillis) {
        Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio59600.PlaylistManager.action.LOAD", null,
            this, Radio59600_PlaylistManager.class);
        intent.putExtra(
            "com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra(
            "com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS",
            thresholdMillis);
        startService(intent);
    }

private void updatePlaybackUi() {
    if (audioService != null) {
        // Nothing is changed unless the service plays this playlist.
        if (isPlayingCurrentPlaylist()) {
            int seekPosition = -1;
            if (audioService.hasTrack()) {
                // The now-playing text is taken from the service only when the view is not yet
                // cached.
                if (nowPlayingView == null)
                    setNowPlayingText(audioService.getNowPlayingText());
                seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                    setTimeText(TimeFormatter.format(seekPosition));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        // Removing before posting keeps a single polling loop running.
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
                setTimeText("0:00");

            updatePlayControls(audioService.isPlaying());
        }
    }
}

private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio59600.PlaylistManager.action.SAVE",
        null, this, Radio59600_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME",
        PLAYLIST_FILENAME);
    // The list is placed in the manager's static slot before the save intent is sent.
    Radio59600_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
}

private void expandPlaylist() {
    Intent expandIntent = new Intent("com.mivorio.dev241078.app227891.Radio59600.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio59600_PlaylistManager.class);
    // The manager receives an empty builder-made list plus the resource array ids, and is told to
    // save once the expansion is done.
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.path = PLAYLIST_NAME;
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio59600_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID", R.array.radio_59600_files);
    expandIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID", R.array.radio_59600_titles);
    expandIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio_59600_descriptions);
    expandIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio_59600_track_types);
    expandIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    expandIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshAnimation();
}

private void refreshList() {
    if (recyclerView == null)
        return;

    // The adapter is created once and later only given the new list.
    if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
            playlist, R.layout.audio_item_59600));
    }
    else {
        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            adapter.setPlaylist(playlist);
    }

    // The saved scroll position is reapplied after each list change.
    restoreListPosition();

    if (playlist != null && audioService != null) {
        // A pending track plays only when the service is stopped, or paused on another list; in
        // either case the request is consumed, so a service paused on this list is left paused.
        if (autoPlayTrack >= 0) {
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !sameList)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (resumePlayback) {
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !sameList)) {
                playTrack(0);
            }

        }
        else
            return;

        resumePlayback = false;
    }
}

@Override
public final void onItemClick(int itemId) {
    // Negative ids are not valid positions and are ignored.
    if (itemId < 0)
        return;

    playTrack(itemId);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
}

    private void playTrack(int position) {
        // The current index is set before the item is looked up through the adapter.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        // Playing needs both the adapter's item and a connected service; the play intent carries
        // the position.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);
            nowPlayingView = null;
            // When the service is not bound yet the same intent is used to bind, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    private void setNowPlayingText(String text) {
        // statusText is updated even if the view cannot be found, so it can still be saved.
        statusText = text;
        if (nowPlayingView == null)
            nowPlayingView = (TextView)findViewById(R.id.status_text);
        if (nowPlayingView != null)
            nowPlayingView.setText(text);
    }

    private void setTimeText(String text) {
        if (timeView == null)
            timeView = (TextView)findViewById(R.id.time_text);
        if (timeView != null)
            timeView.setText(text);
    }

    private void startRefreshAnimation() {
        boolean pending;
        // Without the menu item the request is remembered in refreshPending for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemHelper.showProgress(refreshMenuItem);
            pending = false;
        }
        else
            pending = true;
        refreshPending = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemHelper.hideProgress(refreshMenuItem);
        // Clears the pending flag even when no menu item exists.
        refreshPending = false;
    }

private SharedPreferences getAudioPreferences() {
    return getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
}

/**
 * Order of sources: the stored preference, then the playlist, then the service, then SEQUENTIAL.
 */
private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode playlistMode = null;
    SharedPreferences preferences = getAudioPreferences();
    String savedMode = preferences != null ? preferences.getString(PREF_PLAYLIST, null) : null;
    // A stored name that matches no ShuffleMode constant makes valueOf throw.
    if (savedMode != null)
        playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
    if (playlistMode == null) {
        if (playlist != null)
            playlistMode = playlist.shuffleMode;
        else if (audioService != null)
            playlistMode = audioService.getShuffleMode();
        else
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return playlistMode;
}

private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage) {
    // The mode is applied to the service and the playlist, then committed to preferences so later
    // loads and expansions pick it up.
    if (audioService != null)
        audioService.setRepeatMode(repeatMode);
    if (playlist != null)
        playlist.repeatMode = repeatMode;

    SharedPreferences preferences = getAudioPreferences();
    SharedPreferences.Editor editor;
    if (preferences != null && (editor = preferences.edit()) != null) {
        editor.putString(PREF_REPEAT, repeatMode.name());
        editor.commit();
    }

    if  (toastMessage != null && toastMessage.length() > 0)
        showToast(toastMessage);
}

/**
 * Shuffle is set on both this list and the service's list, which may be different objects, then
 * stored under PREF_PLAYLIST.
 */
private void setPlaylistMode(final Playlist.ShuffleMode spread, String toastMessage) {
    if (playlist != null)
        playlist.shuffleMode = spread;
    Playlist shuffleList = null;
    if (audioService != null) {
        shuffleList = audioService.getPlaylist();
    }

    if (shuffleList != null)
        shuffleList.shuffleMode = spread;

    SharedPreferences preferences = getAudioPreferences();
    SharedPreferences.Editor editor;
    if (preferences != null && (editor = preferences.edit()) != null) {
        editor.putString(PREF_PLAYLIST, spread.name());
        editor.commit();
    }

    if  (toastMessage != null && toastMessage.length() > 0)
        showToast(toastMessage);
}

    private void saveListPosition() {
        int scrollPosition = 0;
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, for an empty list, is stored as
            // 0.
            scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION)
                scrollPosition = 0;

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        // The player state and current index are written alongside the scroll
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Position 0 is used when nothing was saved.
            int scrollPosition = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollPosition);
        }
    }

private void applyColorScheme(int backgroundValue) {
    // -1 means no swatch color, so the text color comes from a theme attribute when it resolves;
    // otherwise the given value is used.
    if (backgroundValue == -1) {
        int attr = ThemeAttrs.resolveAttribute(this, 2130969113);
        if (attr != 0)
            textColor = ThemeAttrs.toColor(ThemeAttrs.getColor(this, attr));
    }
    else
        textColor = backgroundValue;

    // The highlight equals the text color unless the same theme attribute resolves, in which case
    // the two colors are blended.
    highlightColor = textColor;
    int attr = ThemeAttrs.resolveAttribute(this, 2130969113);
    if (attr != 0)
        highlightColor = ThemeAttrs.blend(ThemeAttrs.getColor(this, attr),
            textColor);

    ImageView item;

    // The tint is applied to the play, stop and skip buttons and to the status and time text.
    item = (ImageView)findViewById(R.id.play_button);
    if (item != null)
        item.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    item = (ImageView)findViewById(R.id.rewind_button);
    if (item != null)
        item.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

    TextView text = null;
    text = (TextView)findViewById(R.id.status_text);
    if (text != null)
        text.setTextColor(textColor);
    text = (TextView)findViewById(R.id.time_text);
    if (text != null)
        text.setTextColor(textColor);

    item = (ImageView)findViewById(R.id.forward_button);
    if (item != null)
        item.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
}

@Override
protected boolean isParentReachable() {
    // Passes this activity and the "material" key to the shared helper.
    return themeHelper.isReachable(this, "material");
    }

@Override
protected boolean isDetailActivity() { return false; }

/** Receives the info read from a streamed track. */
static final class TrackMediaListener implements BackgroundTask.Listener {
    private final Radio59600 activity;
    private final AudioItem item;

    TrackMediaListener(Radio59600 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onInfoLoaded(ItemInfo info) {
        activity.showTrackInfo(item, info);
    }
}

/** Receives the info read from an asset or a downloaded track. */
static final class TrackInfoCallback implements BackgroundTask.Listener {
    private final Radio59600 activity;
    private final AudioItem item;

    TrackInfoCallback(Radio59600 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onInfoLoaded(ItemInfo info) {
        activity.showTrackInfo(item, info);
    }
}

/** Shows the basic track info when the asset could not be opened. */
static final class TrackInfoFallback implements Runnable {
    private final Radio59600 activity;
    private final AudioItem item;

    TrackInfoFallback(Radio59600 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.showTrackInfo(item, ItemInfo.empty());
    }
}

/** Closes the progress dialog when there is no track to look up. */
static final class ClearDialogRunnable implements Runnable {
    private final Radio59600 activity;

    ClearDialogRunnable(Radio59600 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(DIALOG_TRACK_INFO_IN_PROGRESS);
    }
}

@Override
public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.parent_class_names);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 map to ringtone, notification and alarm; the track index comes from
        // pendingItemIndex, and an empty result array means the request was dropped.
        switch (requestCode) {
            case REQUEST_RINGTONE:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            case REQUEST_NOTIFICATION:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            case REQUEST_ALARM:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

            default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared whatever the outcome, so a later result cannot reuse it.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
}
