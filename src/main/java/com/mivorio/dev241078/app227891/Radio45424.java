/*
 * Shows a radio playlist in a RecyclerView and drives playback by sending intents to a bound
 * AudioService. The playlist is built directly from resource arrays, or loaded and expanded by the
 * Radio45424_PlaylistManager service when its resources are expandable. Results come back as local
 * broadcasts to the inner receivers, which then update the playlist, the title, the time text, the
 * seek bar and the play/stop buttons. A repeating runnable polls the playback position while a
 * track plays. The service binding and the receivers are set up in onStart and torn down in
 * onStop, so service and view fields may be null at almost any point. Ringtone requests are parked
 * in pendingGroup/pendingItemId until permissions arrive, and track info goes through progress
 * dialog 3 and then info dialog 2.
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

import unnamed.AdBannerHelper;
import unnamed.AssetInfoTask;
import unnamed.BlinkController;
import unnamed.CacheBindingHolder;
import unnamed.CachePrefs;
import unnamed.IdGenerator;
import unnamed.BackgroundTask;
import unnamed.ItemInfo;
import unnamed.LocalBinder;
import unnamed.LocalBroadcaster;
import unnamed.MenuItemHelper;
import android.support.v4.content.ContextCompat;
import unnamed.PlaybackMode;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.ShareTextHelper;
import unnamed.MediaSource;
import unnamed.ThemeAttrs;
import unnamed.TimeFormatter;
import unnamed.TrackLoadTask;

/**
 * Registers itself as the click listener for the control buttons, and as both the item-click and
 * context-menu listener of the PlaylistAdapter that refreshList creates. All playlist row
 * interaction therefore comes back to this class.
 */
public class Radio45424 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /** Decides whether the parent activity is reachable for the current style */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /** Local Broadcast manager */
    private LocalBroadcaster broadcastManager;

    /**
     * Audio Cache Service
     */

    private AudioCacheService cacheService;
    /**
     * Set to null when the cache service disconnects. No other code in this class reads it.
     */
    private CacheBindingHolder cacheListener;
    /**
     * Cancelled and cleared in onStop, so a sync running in the background stops its loop at the
     * next isCancelled() check.
     */
    private CacheSyncTask cacheTask;
    /**
     * Follows the cache connection: set when it connects and cleared when it disconnects.
     */
    private boolean cacheBound;

    /**
     * On connect this unwraps the service from the LocalBinder's serviceRef. It points the service
     * at its working cache file before merging the saved per-activity cache file into it, so the
     * merge writes into the file just selected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            final LocalBinder b = (LocalBinder) binder;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            // This must come before loadAndMerge, which works on the file selected here.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio45424_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and listener are cleared. cacheService still holds the last instance,
            // so code that checks cacheService for null will keep using it.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /** Synchronizes the cache states of the playlist items with the cache and playback services */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be assigned before execute(). doInBackground dereferences it with no null check, so
         * a task started without an activity fails on its first line.
         */
        Radio45424 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Becomes true whenever a cache entry is rewritten. onPostExecute redraws the list
            // only in that case, which avoids needless full rebinds.
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // The two preferences are read once per run, so every item in one pass is judged
                // against the same settings.
                final boolean cacheEnabled = CachePrefs.isCacheEnabled();
                final boolean downloadEnabled = CachePrefs.isAutoDownloadEnabled();
                // Two passes are possible. With an audio service, file flags are reconciled and
                // the playing, streaming and paused markers are set as well. Without one, only the
                // file-based flags are reconciled.
                if (activity.audioService != null) {
                    // current is true only when the service is playing this same list. All the
                    // play-state rules below also require current, so the item compared against
                    // when current is false never affects them.
                    final boolean current = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem;
                    if (current) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    final int length = activity.playlist.size();
                    // The loop also stops as soon as the task is cancelled, for example by onStop,
                    // leaving the entries handled so far already updated.
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String url = item.uri;
                        final boolean matches = item.isSameAs(currentItem);
                        // Only URLs that the cache service already tracks are reconciled.
                        // Untracked items can still get a play-state marker further down.
                        if (activity.cacheService.containsItem(url)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(url);
                            // An entry flagged as cached whose file is gone, or that is viewed
                            // while caching is disabled, loses its flag. For example, cache
                            // disabled plus cached=true gives hasFile=false, so the flag is
                            // cleared and updated becomes true.
                            if (cacheItem.cached) {
                                final boolean hasFile = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                if (!hasFile) {
                                    activity.cacheService.setItemFlag(url, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                final boolean hasFile = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                if (hasFile) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            final CacheItem.CacheState status = cacheItem.state;
                            // Queued entries start downloading only when auto-download is on, and
                            // only for downloadable items that are not streams.
                            if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                if (!current || !matches) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // For the item the service is playing from this list, the marker is chosen
                        // by service mode: STREAMING or PLAYING while playing, PAUSED while
                        // paused. A stopped service leaves the entry unchanged.
                        if (current && matches) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only file consistency is checked. The continue
                    // statements skip entries that need no write, so updated is set only when a
                    // flag or status was actually changed.
                    final int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String url = item.uri;
                        if (activity.cacheService.containsItem(url)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A cached entry whose file still exists needs nothing. Otherwise its
                            // flag is dropped.
                            if (cacheItem.cached) {
                                final boolean hasFile = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                if (hasFile) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(url, false);
                            } else {
                                // An entry that is not cached is looked at only if its download
                                // has finished.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                final boolean hasFile = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                if (hasFile) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.cacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(final Boolean updated) {
            // Redraws the whole list only if the task was not cancelled and at least one entry
            // changed. A missing view or adapter is simply skipped.
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /** Whether the cached file of an item exists */
    private static boolean isCachedFile(final Radio45424 activity, final String path) {
        // A null or empty name returns false without touching the file system. Otherwise the name
        // is resolved to a full path through the cache service and checked on disk.
        return activity.cacheService != null && path != null && path.length() > 0
                && new File(activity.cacheService.getFilePath(path)).exists();
    }

    /**
     * Audio Playback Service and its receivers
     */

    private AudioService audioService;
    /**
     * Each receiver is non-null exactly while it is registered with the local broadcaster, from
     * onStart until onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * bindRequested is set as soon as bindService is called, before any connection arrives. It
     * stops onStart from binding twice and lets onStop unbind a binding that is still pending.
     */
    private boolean serviceBound = false, bindRequested = false;

    /**
     * Runs when the audio service binds. It refreshes the controls, then makes this activity and
     * the service agree on one playlist object, then performs any auto-play that was waiting for
     * the binding.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            final LocalBinder b = (LocalBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;
            // Only takes effect when the service is already playing this list. Otherwise
            // updatePlaybackUi returns at once.
            updatePlaybackUi();
            if (audioService != null && isPlaylistActive()) {
                // A list that was paused before the activity came back resumes blinking its time
                // text.
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A missing service playlist and an empty one are handled the same way.
                final boolean empty = servicePlaylist == null || servicePlaylist.size() == 0;
                if (empty) {
                    // The service has no playlist yet: hand over ours
                    audioService.setPlaylist(playlist);
                    // Player type 3 is the same value this class puts in every PLAYER_TYPE extra,
                    // so the service treats these calls as coming from this player.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // If the playlist is the same, prefer the one from the service
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track index from the launch intent is consumed here once the service is
                // available. Resetting it to -1 stops refreshList from playing it a second time.
                // Without an index, a pending auto-play starts the first track.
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
        public final void onServiceDisconnected(ComponentName name) {
            // audioService is not cleared here. It keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives playback broadcasts. Every broadcast is ignored while the service is playing some
     * other list, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED".equals(action)) {
                final String newStateName = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the extra is missing or does not name a PlayerState
                // constant. The service has to send one of the constant names.
                final AudioService.PlayerState newState = AudioService.PlayerState.valueOf(newStateName);
                switch (newState) {
                    // Preparing resets the seek bar and time to zero and shows the now-playing
                    // text. The buttons are switched to their playing layout before the track
                    // actually starts.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seek_bar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // The title is blanked only when something other than the "not playing"
                        // string is shown. That string is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.not_playing))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Every state change redraws all rows so each one shows the new state.
                // recyclerView is assumed to be set, which onCreate does.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same value drives the seek bar and the formatted time text, so both
                    // always show the same position.
                    final int position = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.NOW_PLAYING_TEXT");
                // Empty text is shown as "not playing". Non-empty text that arrives while the
                // service is stopped and a title is already on screen is blanked instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.not_playing);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.not_playing))) {
                                title = "";
                            }
                        }
                    }
                }
                setTitleText(title);
            } else if ("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev241078.app227891.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title unchanged.
                final String errorMessage =
                        intent.getStringExtra("com.mivorio.dev241078.app227891.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the manager's results: loaded and expanded playlists are adopted and pushed to the
     * service, a failed load triggers expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app227891.Radio45424.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Take over the playlist loaded by the manager
                final boolean isActive =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // Repeat mode comes from the saved REPEAT_MODE preference, OFF when unset.
                // Shuffle mode comes from getPlaylistMode().
                final Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.valueOf(getPrefs().getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode shuffleMode =
                        getPlaylistMode();
                // The broadcast carries no playlist. The loaded one is read from the manager's
                // current slot.
                final Playlist managerPlaylist = Radio45424_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters. The service gets the new list with its current track
                    // kept, the adapter then shows it, and the save queues it for writing.
                    loadPlaylistItems(playlist);
                    refreshList();
                    savePlaylist();
                    // If needed, notify service that the playlist changed
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app227891.Radio45424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Try to expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app227891.Radio45424.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Take over the expanded playlist
                final boolean isActive =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // Same adoption as for a loaded playlist, without a separate save, because
                // expandPlaylist asks the manager to save after expanding.
                final Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.valueOf(getPrefs().getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode shuffleMode =
                        getPlaylistMode();
                final Playlist managerPlaylist = Radio45424_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadPlaylistItems(playlist);
                    refreshList();
                    // If needed, notify service that the playlist changed
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no playlist was available.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev241078.app227891.Radio45424.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev241078.app227891.Radio45424.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString =
                        intent.getStringExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Throws if the status string is not a PlaylistStatus constant name. Only
                    // ERROR_EXPANDING changes anything, by ending the refresh spinner.
                    final PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
     * Media controls
     */

    private ImageButton pauseButton, stopButton, skipButton;
    private SeekBar seekBar;
    private TextView titleView, timeView;

    /** Toggles the visibility of the time text */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * -1 marks the value as not yet computed. onCreate fills it once from ShareTextHelper, and the
     * share fallbacks pass it along.
     */
    int defaultColor = -1;
    /**
     * Starting colors only. applyColorScheme overwrites both whenever the theme attribute resolves
     * or a swatch color is given.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /** Background color of the info panel taken from the toolbar swatch */
    private int infoPanelColor;

    /** UI and service synchronization */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // -1 means the service has no position. The time then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next run is posted on the seek bar when there is one, otherwise on
                        // the time view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int tmpPosition = audioService.getPosition();
                    if (tmpPosition != -1) {
                        setTimeText(TimeFormatter.format(tmpPosition));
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

    /** Not null while track detection task is being executed */
    AudioItem pendingItem;
    /** Not null while track detection task is being executed */
    BackgroundTask pendingTask;

    /** Containers for track information dialog */
    private View v;
    /**
     * Track info shown by dialog 2. showTrackInfo fills it, and it is saved and restored through
     * the instance state so the dialog can be rebuilt after a configuration change.
     */
    int infoScrollY;
    String infoTitle, infoAlbum, infoArtist,
            infoYear, infoShoutcast, infoDescription;
    /** Last bad URL */
    volatile String lastBadUrl;

    /** Status text */
    private String statusText;

    /** Main data objects */
    private Playlist playlist;

    /** Ringtone request waiting for a permission */
    private int pendingGroup = -1;
    private int pendingItemId = -1;
    /** Auto-play track on the first activity start (for playing a track using a notification) */
    private int autoPlayIndex = -1;
    private boolean autoPlayPending;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;

    /**
     * Refresh action
     */

    private boolean playlistExpandable;
    /** Cached menu item */
    private MenuItem refreshItem;
    /**
     * Set when spinner needs to be shown until onCreateOptionsMenu() is called.
     */
    private boolean spinnerPending;
    /**
     * Whether the refresh item is shown in the menu
     */
    private boolean refreshNeeded;

    /**
     * Context menu options
     */

    private boolean ringtoneEnabled = false;
    /**
     * The ringtone, notification and alarm context entries are off by default. Sharing is on.
     */
    private boolean cacheEnabled = false;
    private boolean downloadEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    private static String getEventName() {
        // Always returns "radio_event", that is "radio" from the lowercased word followed by
        // "_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The RecyclerView of the activity.
     */
    protected RecyclerView recyclerView;

    /**
     * Layout manager for the RecyclerView
     */
    protected LinearLayoutManager layoutManager;

    /**
     * One Toast object is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /** Set while the activity is retained for a configuration change */
    private boolean retained;
    boolean showingInfo;

    /* Handler for sending runnables to the main UI thread */
    private final Handler uiHandler = new Handler();

    /** Display rotation */
    private int lastRotation = -1;

    /**
     * These two keys live in the shared preference file returned by getPrefs. The three keys below
     * go to the activity's own getPreferences file.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /* Activity preference keys */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";

    /**
     * Lifecycle
     **/

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcaster.getInstance(this);
        setToolbarTitle(R.string.title_radio_45424);
        // Swaps the toolbar stub for the audio toolbar layout. With NO_ID set, the inflated root
        // keeps the id from its own layout.
        final ViewStub infoStub = (ViewStub) findViewById(R.id.toolbar_layout);
        if (infoStub != null) {
            infoStub.setLayoutResource(R.layout.audio_toolbar);
            infoStub.setInflatedId(View.NO_ID);
            final View inflated = infoStub.inflate();
            if (inflated == null) {
                infoStub.setVisibility(View.GONE);
            }
        }
        /* Controls */
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.play_button);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.rewind_button);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        if (skipButton == null) {
            skipButton = (ImageButton) findViewById(R.id.forward_button);
        }
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }
        /* RecyclerView and layout manager */
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = ShareTextHelper.getDefaultColor(this);
        }
        /* Retain track detection task info */
        boolean gettingInfo;
        /* Restore instance state */
        if (savedInstanceState != null) {
            gettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = gettingInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            spinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // Only a fresh start reads the auto-play extra. After recreation the index is -1, so a
            // rotation never restarts a track.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        /* Get playlist and its mode */
        if (!Radio45424_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the manager idle, the source depends on whether the playlist
            // resources can be expanded. Expandable lists are loaded through the manager and offer
            // a refresh action. Others are built directly from the resource arrays and shown at
            // once.
            playlistExpandable = Playlist.isExpandable(this, R.array.radio_45424_track_types,
                    R.array.radio_45424_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The saved file may be at most one day old (86400000 ms, or 24*60*60*1000). The
                // limit is 0 when an info dialog is open or loading.
                final long maxAge = (!showingInfo && !gettingInfo) ?
                        86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once. Its repeat mode starts OFF, and its shuffle mode comes from
                // getPlaylistMode.
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Radio45424/radio_playlist_227891_241078_45424";
                final Playlist.Builder resourceBuilder = builder.withResources(this,
                        R.array.radio_45424_files,
                        R.array.radio_45424_titles,
                        R.array.radio_45424_descriptions,
                        R.array.radio_45424_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // After recreation, the expandability and refresh flags restored from the bundle are
            // kept. A fresh start works them out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.radio_45424_track_types,
                        R.array.radio_45424_files);
                refreshNeeded = playlistExpandable;
            }
            // A spinner for an expansion that is still running is shown now, or deferred until the
            // menu exists.
            if (Radio45424_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // The hardware volume keys now change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Banner ad
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_container));
        // Keep track of display rotation
        final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyColorScheme to take the color from the theme until a toolbar swatch
        // arrives.
        applyColorScheme(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlaybackMode(this);
        // Binds only once per start. The same intent carries player type 3, so the service knows
        // which player is binding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.mivorio.dev241078.app227891.audio.action.START", null,
                    this, AudioService.class);
            i.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
            this.bindService(i, audioConnection, 1);
        }
        // Each receiver is created and registered only if onStop has cleared it, which keeps a
        // receiver from being registered twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app227891.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.register(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.register(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev241078.app227891.Radio45424.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app227891.Radio45424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app227891.Radio45424.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev241078.app227891.Radio45424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev241078.app227891.Radio45424.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.register(playlistReceiver, intentFilter);
            }
        }
        // Has no effect until the service binds, because updatePlaybackUi returns while
        // audioService is null.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists need this. If the manager finished expanding while the activity
        // was stopped, the list is expanded again. If it only saved, the saved file is reloaded
        // with the one-day limit.
        if (playlistExpandable) {
            AdBannerHelper.refresh();
            final PlaylistStatus status =
                Radio45424_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll position, player state and current index on every pause, so a later
        // refreshList can restore the scroll position.
        savePlaylistState();
        retained = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save the playlist unless the manager is already working on it
        if (playlistExpandable) {
            // The playlist is saved only when the manager is not already saving or expanding, so
            // two writes of the same file are not started at once.
            if (!Radio45424_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancel any pending cache processing
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds whenever a bind was requested, even before the connection arrived, and resets
        // both flags so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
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
        // Stops the position polling and the blinking. The view fields are then set to null so
        // they are looked up fresh after a restart.
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }
        stopBlinking();
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancels any running track info lookup and drops the service reference, so no callback
        // acts on this destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingInfo);
        // The scroll offset is taken from the live dialog only while it is open. Otherwise the
        // last stored infoScrollY is not written.
        if (showingInfo && v != null) {
            final View scrollView = v.findViewById(R.id.track_info_scroller);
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
        outState.putBoolean("StartProgressWhenActionReady", spinnerPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
            // Dialog 2 shows the track info. Both OK and cancel clear showingInfo, so a later
            // recreation does not reopen it.
            case 2:
                v = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(v)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingInfo = false;
                            }
                        })
                        .create();
                break;

            // Dialog 3 is an indeterminate progress dialog shown during the lookup. Cancelling it
            // stops the task and removes the dialog, so the next showDialog(3) builds and prepares
            // it fresh.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.loading_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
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
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Every field section is shown only when its value is non-empty. Otherwise its
                // header, line and text are all hidden, so empty sections take no space.
                if (showingInfo && v != null) {
                    /* Title */
                    final TextView titleText = (TextView) v.findViewById(R.id.track_info_title);
                    if (titleText != null) {
                        // An empty or missing title falls back to the "untitled" string.
                        titleText.setText((infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.untitled)));
                    }
                    /* Artist */
                    final View imageArtist = v.findViewById(R.id.artist_header);
                    final View labelArtist = v.findViewById(R.id.artist_line);
                    final TextView textArtist = (TextView) v.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (imageArtist != null) {
                            imageArtist.setVisibility(View.VISIBLE);
                        }
                        if (labelArtist != null) {
                            labelArtist.setVisibility(View.VISIBLE);
                        }
                        if (textArtist != null) {
                            textArtist.setText(infoArtist);
                            textArtist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (imageArtist != null) {
                            imageArtist.setVisibility(View.GONE);
                        }
                        if (labelArtist != null) {
                            labelArtist.setVisibility(View.GONE);
                        }
                        if (textArtist != null) {
                            textArtist.setVisibility(View.GONE);
                        }
                    }
                    /* Album */
                    final View imageAlbum = v.findViewById(R.id.album_header);
                    final View labelAlbum = v.findViewById(R.id.album_line);
                    final TextView textAlbum = (TextView) v.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (imageAlbum != null) {
                            imageAlbum.setVisibility(View.VISIBLE);
                        }
                        if (labelAlbum != null) {
                            labelAlbum.setVisibility(View.VISIBLE);
                        }
                        if (textAlbum != null) {
                            textAlbum.setText(infoAlbum);
                            textAlbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (imageAlbum != null) {
                            imageAlbum.setVisibility(View.GONE);
                        }
                        if (labelAlbum != null) {
                            labelAlbum.setVisibility(View.GONE);
                        }
                        if (textAlbum != null) {
                            textAlbum.setVisibility(View.GONE);
                        }
                    }
                    /* Year */
                    final View imageYear = v.findViewById(R.id.year_header);
                    final View labelYear = v.findViewById(R.id.year_line);
                    final TextView textYear = (TextView) v.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (imageYear != null) {
                            imageYear.setVisibility(View.VISIBLE);
                        }
                        if (labelYear != null) {
                            labelYear.setVisibility(View.VISIBLE);
                        }
                        if (textYear != null) {
                            textYear.setText(infoYear);
                            textYear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (imageYear != null) {
                            imageYear.setVisibility(View.GONE);
                        }
                        if (labelYear != null) {
                            labelYear.setVisibility(View.GONE);
                        }
                        if (textYear != null) {
                            textYear.setVisibility(View.GONE);
                        }
                    }
                    /* Shoutcast */
                    final View imageShoutcast = v.findViewById(R.id.shoutcast_header);
                    final View labelShoutcast = v.findViewById(R.id.shoutcast_line);
                    final TextView textShoutcast = (TextView) v.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (imageShoutcast != null) {
                            imageShoutcast.setVisibility(View.VISIBLE);
                        }
                        if (labelShoutcast != null) {
                            labelShoutcast.setVisibility(View.VISIBLE);
                        }
                        if (textShoutcast != null) {
                            textShoutcast.setText(infoShoutcast);
                            textShoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (imageShoutcast != null) {
                            imageShoutcast.setVisibility(View.GONE);
                        }
                        if (labelShoutcast != null) {
                            labelShoutcast.setVisibility(View.GONE);
                        }
                        if (textShoutcast != null) {
                            textShoutcast.setVisibility(View.GONE);
                        }
                    }
                    /* Description */
                    final View imageDescription = v.findViewById(R.id.description_header);
                    final View labelDescription = v.findViewById(R.id.description_line);
                    final TextView textDescription = (TextView) v.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (imageDescription != null) {
                            imageDescription.setVisibility(View.VISIBLE);
                        }
                        if (labelDescription != null) {
                            labelDescription.setVisibility(View.VISIBLE);
                        }
                        if (textDescription != null) {
                            textDescription.setText(infoDescription);
                            textDescription.setVisibility(View.VISIBLE);
                            // Scroll
                            final ScrollView scrollView = (ScrollView) v.findViewById(R.id.track_info_scroller);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout. Scrolling earlier
                                // would be limited by content that has not been measured yet.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (imageDescription != null) {
                            imageDescription.setVisibility(View.GONE);
                        }
                        if (labelDescription != null) {
                            labelDescription.setVisibility(View.GONE);
                        }
                        if (textDescription != null) {
                            textDescription.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Preparing dialog 3 is what starts the lookup. The dialog is dismissed again through
            // removeDialog whether the lookup succeeds or fails.
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isStream()) {
                        // A stream equal to the remembered bad value is not queried again. The
                        // dialog shows only the title and description, built from an empty
                        // ItemInfo.
                        if (!isNewBadUrl(item.uri)) {
                            showTrackInfo(item, ItemInfo.empty());
                            return;
                        }
                        pendingItem = item;
                        final MediaSource streamTask = new MediaSource(new BackgroundTask.Listener() {
                            @Override
                            public final void onInfoLoaded(ItemInfo itemInfo) {
                                // A null or empty result means failure. Success clears the remembered
                                // bad URL and hands the result to showTrackInfo().
                                final boolean ok = itemInfo != null && itemInfo != ItemInfo.empty();
                                if (ok) {
                                    lastBadUrl = "";
                                    showTrackInfo(item, itemInfo);
                                } else {
                                    pendingTask = null;
                                    pendingItem = null;
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                    // Track bad URL
                                    if (lastBadUrl == null || lastBadUrl.length() == 0) {
                                        lastBadUrl = item.uri;
                                    }
                                    Toast.makeText(Radio45424.this,
                                            R.string.error_reading_counter,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        pendingTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        pendingItem = item;
                        final BackgroundTask.Listener listener = new BackgroundTask.Listener() {
                            @Override
                            public final void onInfoLoaded(ItemInfo itemInfo) {
                                final boolean ok = itemInfo != null && itemInfo != ItemInfo.empty();
                                if (ok) {
                                    lastBadUrl = "";
                                    showTrackInfo(item, itemInfo);
                                } else {
                                    pendingTask = null;
                                    pendingItem = null;
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                    Toast.makeText(Radio45424.this,
                                            R.string.error_getting_track_info,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        };
                        // Assets are opened through the asset manager. The path is prefixed with
                        // the playlist folder when there is one: folder "radio" and uri "a.mp3"
                        // give "radio/a.mp3".
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                final String url = item.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                final String filename;
                                if (folder != null &&
                                    !"".equals(folder)) {
                                    // Full file path
                                    filename = folder + "/" + url;
                                } else {
                                    // Filename only
                                    filename = url;
                                }
                                assetTask.execute(getAssets().openFd(filename));
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio45424.this,
                                                    R.string.error_getting_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                            return;
                        }
                        // Non-asset files are handled by TrackLoadTask, which gets the item's uri.
                        final TrackLoadTask loadTask = new TrackLoadTask(listener);
                        pendingTask = loadTask;
                        loadTask.execute(item.uri);
                    }
                } else {
                    // Nothing to look up, so the progress dialog is closed again at once.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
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
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.parent_class_names);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable according to the shared static checker and the "material"
        // style name.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.title_radio_45424);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_container));
    }

    @Override
    protected void onToolbarSwatchReady(final int defaultColor, final int dominantColor) {
        // Apply to the track info panel, if a swatch is provided
        if (defaultColor != -1) {
            this.infoPanelColor = defaultColor;
            final LinearLayout infoPanel = (LinearLayout) findViewById(R.id.toolbar_layout);
            if (infoPanel != null) {
                infoPanel.setBackgroundColor(this.infoPanelColor);
            }
        }
        // A dominant color of -1 makes applyColorScheme use the theme color instead.
        applyColorScheme(dominantColor);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_options, menu);
        // Share is pinned to the action bar with a white icon when enabled, and removed from the
        // menu otherwise.
        if (showShareAction) {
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
        // The refresh item is cached only when it is offered. A spinner requested before the menu
        // existed is started now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.action_refresh);
            if (spinnerPending) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.action_refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_help:
                Toast.makeText(this, R.string.feature_unavailable, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll and play state first, then asks the manager to rebuild the list
            // from resources. This shows the spinner until PLAYLIST_EXPANDED or an error arrives.
            case R.id.action_refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.action_repeat_all:
                // Repeat changes need a playlist. Without one the item is left to the superclass.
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

            case R.id.action_repeat_one:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Share text comes from three sources, in order. The first is the service's
            // now-playing text, with a stream's uri appended. The second is the playlist's current
            // item, formatted by formatTrackTitle. If both give nothing, a generic message built
            // from ShareTextHelper is used.
            case R.id.action_share: {
                // Share the track
                String status = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.not_playing))) {
                        status = getString(R.string.share_track, trackTitle);
                    }
                    final AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isStream()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    status = this.formatTrackTitle(currentItem);
                }
                if (status.length() == 0) {
                    status =
                        getString(R.string.share_track,
                                ShareTextHelper.getShareText(this, defaultColor));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(intent);
                handled = true;
                break;
            }

            // handled stays false for the two mode items, so the superclass also receives them
            // after the mode is applied.
            case R.id.action_sequential:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.action_shuffle:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.forward_button:
                if (audioService != null) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // The request codes are the menu groups passed by setRingtoneChecked. Groups 1, 2 and 3
        // map to ringtone types 1, 2 and 4, the values getRingtoneTypeName accepts.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the result, so a denial never leaves a stale
        // item waiting.
        pendingGroup = -1;
        pendingItemId = -1;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Result of the system settings screen for writing settings
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingGroup != -1 && pendingItemId != -1) {
                    setRingtoneChecked(pendingGroup, pendingItemId);
                }
            } else {
                pendingGroup = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Layout handlers
     **/

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Hands this list to the service before sending play, so the service plays this list even
        // if it held another one. The index is the current one, or 0 without a playlist.
        if (id == R.id.play_button) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent =
                    new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.rewind_button) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.forward_button) {
            if (audioService != null) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.previous_track_button) {
            // While the service plays this list, previous and next become service actions.
            // Otherwise they change the local list and redraw it.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next_track_button) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.PlaylistAddMode.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.shuffle_button) {
            // Uses the persisted mode, so the toggle follows what was saved, even if the service
            // changed its own mode.
            final Playlist.ShuffleMode playlistMode =
                getPlaylistMode();
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.shuffle_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.shuffle_off));
            }
        } else if (id == R.id.repeat_button) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the mode is
            // treated as OFF, so the first press selects ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeat_one_track));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeat_all_tracks));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position means no real row, so the click is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, int position) {
        // Entries are added only for valid positions. Each entry's item id is the row position,
        // and onContextItemSelected reads it back as the playlist index.
        if (playlist != null && playlist.isValidIndex(position)) {
            /* Set title for the context menu */
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info dialog.
                menu.add(6, position, 0, R.string.menu_show_info);
            } else {
                menu.setHeaderTitle(R.string.context_menu_title);
            }
            /* The ringtone entry needs telephony */
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.menu_set_ringtone);
            }
            if (cacheEnabled) {
                menu.add(2, position, 0, R.string.menu_set_notification);
            }
            if (downloadEnabled) {
                menu.add(3, position, 0, R.string.menu_set_alarm);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.menu_share_track);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // Items without a position id are left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int group = item.getGroupId();
        switch (group) {
            // Queues a download that starts playback when it finishes. Each PendingIntent gets a
            // fresh request code from IdGenerator, so neither replaces an earlier PendingIntent
            // with the same intent.
            case 11: {
                // Cache item and play
                if (playlist != null) {
                    final AudioItem whichItem = playlist.getItem(itemId);
                    if (whichItem != null && whichItem.isDownloadable()) {
                        if (!whichItem.source.isStream()) {
                            final int thisRequestCode = IdGenerator.next();
                            final Playlist p = playlist;
                            final String title = whichItem.title;
                            // Intent that starts playback once the item is cached
                            final Intent autoplayIntent =
                                new Intent("com.mivorio.dev241078.app227891.audio.action.PLAY", null,
                                this, AudioService.class);
                            autoplayIntent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", itemId);
                            autoplayIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                autoplayIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_ID", p.id);
                            }
                            autoplayIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio45424_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra("com.mivorio.dev241078.app227891.extra.TITLE", title);
                            }
                            // Create an intent for loading the playlist
                            final Intent autoplayLoadIntent =
                                    Radio45424_PlaylistManager.createLoadIntent(
                                            this,
                                            "Radio45424_playlist.json");
                            // Wrap it in PendingIntent and pass it in with the service intent
                            autoplayIntent.putExtra(
                                    "com.mivorio.dev241078.app227891.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        autoplayLoadIntent, 0));
                            // Create PendingIntent to start the service
                            final PendingIntent autoplayIntentPending =
                                PendingIntent.getService(
                                    this, thisRequestCode,
                                    autoplayIntent, 0);
                            if (autoplayIntentPending != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent carries the same uri and the auto-play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(
                                        whichItem.uri, false, true,
                                        autoplayIntentPending);
                                } else {
                                    final Intent downloadIntent =
                                        new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", whichItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY_INTENT",
                                        autoplayIntentPending);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.cache_pending_intent_failed,
                                Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // Plain caching, with no auto-play. It goes through the bound service when there is
            // one, otherwise through a DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                // Cache item
                if (playlist != null) {
                    final AudioItem whichItem = playlist.getItem(itemId);
                    if (whichItem != null && whichItem.isDownloadable()) {
                        if (!whichItem.source.isStream()) {
                            final Intent downloadIntent;
                            if (cacheService == null) {
                                downloadIntent =
                                    new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", whichItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.download(whichItem.uri);
                            }
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel download
                if (playlist != null && cacheService != null) {
                    final AudioItem whichItem = playlist.getItem(itemId);
                    if (whichItem != null) {
                        cacheService.cancelDownload(whichItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Play
                this.playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Stop and next are sent only when the chosen row is the current item of the list the
            // service is playing, so they never act on some other track.
            case 16: {
                // Stop
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                // Next
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }
            // If this row is playing, playback is stopped first. Either way the cached size of the
            // entry is reset to 0 when a cache service is bound, and the list is redrawn.
            case 18: {
                // Stop the track and reset its cache entry
                boolean needUpdate = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        needUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemId), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete item from cache
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(itemId);
                    if (item1 != null) {
                        final Intent deleteIntent;
                        if (cacheService == null) {
                            deleteIntent =
                                    new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", item1.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(item1.uri);
                        }
                    }
                }
                break;
            }
            // Groups 1 to 3 are each gated by their own flag. Without write-settings access, the
            // request is parked and the settings screen is offered, and onActivityResult picks it
            // up again.
            case 1: {
                // Ringtone of type 1
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneChecked(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                // Ringtone of type 2
                if (cacheEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneChecked(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                // Ringtone of type 4
                if (downloadEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneChecked(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null) {
                            String status = formatTrackTitle(item1);
                            if (status.length() == 0) {
                                status =
                                    getString(R.string.share_track,
                                        ShareTextHelper.getShareText(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, status);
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
            }
            // Storing the item before showDialog(3) is required, because preparing that dialog
            // reads pendingItem to start the lookup.
            case 6: {
                // Info
                if (playlist != null) {
                    final AudioItem whichItem = playlist.getItem(itemId);
                    if (whichItem != null) {
                        pendingItem = whichItem;
                        showDialog(3);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled by the switch reports the event as consumed, even when its guard
        // skipped the action.
        return true;
    }

    /**
     * Data management
     **/

    /** Clear the track detection task and post a runnable to show the information */
    void showTrackInfo(final AudioItem item, final ItemInfo info) {
        // Lookup state is cleared at once. Everything that touches dialogs and fields is posted to
        // the UI thread, because this method is called from loader callbacks.
        this.pendingTask = null;
        this.pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Always remove progress dialog when track info is available
                    removeDialog(3);
                    String shoutcast = "";
                    if (info != null && info != ItemInfo.empty()) {
                        final String lineSeparator =
                                System.getProperty("line.separator");
                        final String note = info.getSummary();
                        // A non-empty summary is appended to the title after a blank line, as in
                        // "Title", separator, separator, "Summary". Otherwise the title is used
                        // alone.
                        if (note.length() > 0) {
                            infoTitle = item.title +
                                    lineSeparator + lineSeparator +
                                    info.getSummary();
                        } else {
                            infoTitle = item.title;
                        }
                        // Builds five lines: on or off air, bitrate and sample rate, listeners,
                        // peak listeners and max listeners, each filled from the matching ItemInfo
                        // field.
                        shoutcast = getString(info.live != 0 ?
                            R.string.stream_info_on_air : R.string.stream_info_off_air) + lineSeparator +
                                getString(R.string.stream_info_bitrate_sample_rate, info.bitrate, info.sampleRate) +
                                lineSeparator +
                                getString(R.string.stream_info_listeners, info.listenersOrChannels) +
                                lineSeparator +
                                getString(R.string.stream_info_peak_listeners, info.peakListenersOrSeconds) +
                                lineSeparator +
                                getString(R.string.stream_info_max_listeners, info.maxListenersOrBytes);
                    } else {
                        infoTitle = item.title;
                    }
                    infoShoutcast = shoutcast;
                    // Artist, album and year are always cleared here, so their sections stay
                    // hidden. The scroll offset starts at the top.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingInfo = true;
                    showDialog(2);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /** Hand a newly loaded playlist to the audio service, keeping the current track */
    private void loadPlaylistItems(final Playlist newPlaylist) {
        // Hands a newly loaded list to the service while keeping the track it is playing. If the
        // service's list differs from the current one and also from the new one, nothing is handed
        // over, because the service belongs to another list.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item still matches the service's
                    // current item. Otherwise the current item is searched for in the new list,
                    // first as an item and then by uri, and -1 means it is missing.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is missing or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's play state, so its rows show the correct
                // playing or paused marker.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Playback UI
     **/

    /** Reset UI and start the progress runnable if playing */
    private void updatePlaybackUi() {
        // Does nothing unless the service is playing this list, so other lists never overwrite
        // these controls.
        if (audioService == null || !isPlaylistActive()) {
            return;
        }
        if (audioService.hasTrack()) {
            // The title is filled only when titleView was reset, after onStop or playTrack.
            // Otherwise broadcasts keep it up to date.
            if (titleView == null) {
                setTitleText(audioService.getNowPlayingText());
            }
            final int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying() && timeView != null) {
                // Removing before posting leaves exactly one updater in the queue, even when this
                // method runs many times.
                timeView.removeCallbacks(progressUpdater);
                timeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayButtons(audioService.isPlaying());
    }

    /** Stop blinking the time text and keep it visible */
    private void stopBlinking() {
        // The blinker is stopped only once the time view exists, and it is left visible so it is
        // not stuck hidden halfway through a blink.
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /** Start blinking the time text */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /** Play the track at the given position of the playlist */
    private void playTrack(final int position) {
        if (playlist != null) {
            // Sets the playlist's current index even when nothing is played.
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Plays only when the adapter has an item at that position and the service is known. This
        // also acts as the bounds check.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces the next updatePlaybackUi to set the title again for the new track.
            titleView = null;
            // If the service is not bound yet, it is bound with the same play intent. The
            // connection callback then refreshes the UI instead of this method.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Before Android M the permission is granted at install time, so this is always true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isPlaylistActive() {
        // True only when the service is known and the list it holds is the same as this activity's
        // playlist.
        return audioService != null && (playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /** Set a ringtone once the storage permission is granted; group is 1, 2 or 3 */
    private void setRingtoneChecked(final int type, final int itemId) {
        // The group doubles as the permission request code, so onRequestPermissionsResult can map
        // it back to a ringtone type.
        this.pendingGroup = type;
        this.pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            final String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // If the system advises explaining the request, a confirm dialog is shown first. OK
            // requests the permission, and cancel or dismissal drops the parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, perm)) {
                final String message = getString(R.string.write_external_storage_permission_rationale);
                final DialogInterface.OnClickListener clickListener =
                    new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio45424.this,
                                    new String[]{perm},
                                    pendingGroup);
                                break;
                            }
                            default: {
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingItemId = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                new String[]{perm}, type);
            }
        } else {
            // The permission is already granted, so groups 1, 2 and 3 set types 1, 2 and 4 at once
            // and the parked request is cleared.
            switch (type) {
                case 1: {
                    setRingtone(itemId, 1);
                    break;
                }
                case 2: {
                    setRingtone(itemId, 2);
                    break;
                }
                case 3: {
                    setRingtone(itemId, 4);
                    break;
                }
                default:
                    break;
            }
            pendingGroup = -1;
            pendingItemId = -1;
        }
    }

    private void expandPlaylist() {
        // Use the manager to expand and re-save the playlist
        final Intent intent = new Intent(
                "com.mivorio.dev241078.app227891.Radio45424.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio45424_PlaylistManager.class);
        // Before starting, a fresh list from the builder is installed as the manager's current
        // playlist, so the manager expands into a list owned by this activity with the saved
        // shuffle mode.
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Radio45424/radio_playlist_227891_241078_45424";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio45424_PlaylistManager.setCurrentPlaylist(builder.build());
        // Expanding
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID", R.array.radio_45424_files);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID", R.array.radio_45424_titles);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio_45424_descriptions);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio_45424_track_types);
        // Saving
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio45424_playlist.json");
        // The manager saves the expanded list to the same file that loadPlaylist reads.
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Start the service
        startService(intent);
        // Shown now, or deferred until the refresh menu item exists.
        showRefreshSpinner();
    }

    /** Fill the song list */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call only. Later calls just swap its playlist, which
        // keeps the row views.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
            new PlaylistAdapter(this,
                this, this,
                    playlist, R.layout.audio_item_45424));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the first visible row saved by savePlaylistState, or to 0 when nothing was
        // saved.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Auto-play from the launch intent happens only if the service is stopped, or paused on
            // another list. The index is consumed either way.
            if (autoPlayIndex >= 0) {
                final boolean same =
                        playlist.isSameAs(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on a different list. Playback
                // from this same list is never interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                final boolean same =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The manager reads the saved file. A file older than the given age counts as unusable, and 0
     * requires a fresh one. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(final long maxAgeInMilliseconds) {
        final Intent intent = new Intent(
                "com.mivorio.dev241078.app227891.Radio45424.PlaylistManager.action.LOAD",
                null, this,
                Radio45424_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio45424_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Looked up in order: the saved preference, then the playlist, then the service, then
        // SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode mode = null;
        final SharedPreferences settings = this.getPrefs();
        if (settings != null) {
            final String savedMode = settings.getString(PLAYLIST_MODE, null);
            if (savedMode != null) {
                mode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }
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
     * Applies the mode to both the local and the service playlist, then saves it with a
     * synchronous commit, so getPlaylistMode returns it at once.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode,
                                            final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences settings =
            this.getPrefs();
        if (settings != null) {
            final SharedPreferences.Editor editor =
                settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service gets the mode through its setter, while the local playlist's field is set
     * directly. The mode is saved so the manager receivers can apply it to newly loaded lists.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                                          final String toastMessage) {
        if (audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences settings =
            this.getPrefs();
        if (settings != null) {
            final SharedPreferences.Editor editor =
                settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void savePlaylistState() {
        // Without a layout manager nothing is saved.
        if (layoutManager != null) {
            int position =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible, is stored as 0, so the restore goes to
            // the top.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, position);
                    if (playlist != null) {
                        // Saved with the player state and current index. This assumes the
                        // playlist's playerState is never null.
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        final Intent intent = new Intent(
            "com.mivorio.dev241078.app227891.Radio45424.PlaylistManager.action.SAVE",
            null,
            this,
            Radio45424_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME",
                "Radio45424_playlist.json");
        // The manager saves whatever list it holds as current, so this list is installed before
        // the intent is sent.
        Radio45424_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private SharedPreferences getPrefs() {
        // A named file, so these settings are shared with any code that opens the same name,
        // unlike the activity-private getPreferences file.
        return getSharedPreferences("com.mivorio.dev241078.app227891.AudioActivity", MODE_PRIVATE);
    }

    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /** Whether the device has telephony, or it cannot be determined */
    private boolean hasTelephony() {
        final TelephonyManager tm =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
        // reports no phone.
        return tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The checks run in order: storage mounted, playlist present, valid item, local file, and a
     * phone for type 1. Each failure shows its own message and stops. getRingtoneTypeName throws
     * for any type other than 1, 2 or 4.
     */
    private void setRingtone(final int position, final int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.storage_not_mounted,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.no_track, Toast.LENGTH_LONG).show();
            return;
        }
        // If remote track, cannot set ringtone
        if (item.source.isStream()) {
            Toast.makeText(this, getString(R.string.ringtone_not_local, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.phone_unavailable,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The item and the playlist folder are sent, so the service can locate the file. The
        // result comes back as a broadcast to SetRingtoneReceiver.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setTimeText(final String time) {
        // The view is looked up lazily, because onStop and playTrack clear the cached fields.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_text);
        }
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    private void setTitleText(final String title) {
        // The text is stored even when the view is missing, so it is still saved with the instance
        // state.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.status_text);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void showRefreshSpinner() {
        /* If the menu item exists, start the spinner immediately */
        if (refreshItem != null) {
            MenuItemHelper.showProgress(refreshItem);
            spinnerPending = false;
        } else {
            spinnerPending = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemHelper.hideProgress(refreshItem);
        }
        // Clears the pending flag as well, so a later menu creation does not start a spinner that
        // is no longer wanted.
        spinnerPending = false;
    }

    /** Set colors for control buttons depending on color scheme */
    private void applyColorScheme(int dominantColor) {
        // -1 means the color comes from a theme attribute. If the attribute does not resolve,
        // textColor keeps its previous value.
        if (dominantColor == -1) {
            final int resId = ThemeAttrs.resolveAttribute(this, 2130969113);
            if (resId != 0) {
                dominantColor = ThemeAttrs.toColor(ThemeAttrs.getColor(this, resId));
                this.textColor = dominantColor;
            }
        } else {
            this.textColor = dominantColor;
        }
        // tintColor starts equal to the text color and is then blended with the theme color when
        // the attribute resolves.
        this.tintColor = this.textColor;
        final int resId = ThemeAttrs.resolveAttribute(this, 2130969113);
        if (resId != 0) {
            this.tintColor = ThemeAttrs.blend(ThemeAttrs.getColor(this, resId),
                    this.textColor);
        }
        final ImageView playImage = (ImageView) findViewById(R.id.play_button);
        if (playImage != null) {
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView stopImage = (ImageView) findViewById(R.id.rewind_button);
        if (stopImage != null) {
            stopImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) findViewById(R.id.status_text);
        if (titleText != null) {
            titleText.setTextColor(this.textColor);
        }
        final TextView timeText = (TextView) findViewById(R.id.time_text);
        if (timeText != null) {
            timeText.setTextColor(this.textColor);
        }
        final ImageView nextImage = (ImageView) findViewById(R.id.forward_button);
        if (nextImage != null) {
            nextImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayButtons(final boolean isPlaying) {
        // Shows the playing layout only if the service is also playing this list. Otherwise play
        // is visible and stop is hidden.
        final boolean playing =
            isPlaying && isPlaylistActive();
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.play_button);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.rewind_button);
        }
        if (stopButton != null) {
            if (playing) {
                stopButton.setVisibility(View.VISIBLE);
            } else {
                stopButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only ringtone types 1, 2 and 4 are valid. Any other value throws IllegalArgumentException
     * instead of returning a name.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        final int resId;
        switch (ringtoneType) {
            case 1: {
                resId = R.string.type_ringtone;
                break;
            }
            case 2: {
                resId = R.string.type_notification;
                break;
            }
            case 4: {
                resId = R.string.type_alarm;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    /**
     * Parks the request, then offers the system write-settings screen for this package. The result
     * is handled in onActivityResult under request code 50.
     */
    private void requestSettingsPermission(final int type, final int itemId) {
        this.pendingGroup = type;
        this.pendingItemId = itemId;
        final String message = this.getString(R.string.write_settings_permission_rationale);
        final DialogInterface.OnClickListener dialogListener =
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_NEGATIVE: {
                            pendingGroup = -1;
                            pendingItemId = -1;
                            break;
                        }
                        case Dialog.BUTTON_POSITIVE: {
                            final Intent intent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(
                                    Uri.parse("package:com.mivorio.dev241078.app227891"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        default: {
                            pendingGroup = -1;
                            pendingItemId = -1;
                            break;
                        }
                    }
                }
            };
        final DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingGroup = -1;
                    pendingItemId = -1;
                }
            };
        showConfirmDialog(message, dialogListener, cancelListener);
    }

    private void showConfirmDialog(final String message,
            final DialogInterface.OnClickListener dialogListener,
            final DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons, and `which` tells them apart. A back-press dismissal
        // goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, dialogListener)
            .setNegativeButton(android.R.string.cancel, dialogListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private String formatTrackTitle(final AudioItem item) {
        // Builds "title (artist, album, year)" from the non-empty parts and appends the URL for
        // playable items. For example, title "Song", artist "A", no album and year "1999" give
        // "Song (A, 1999)" plus a space and the URL. With no title, the URL alone is used. A
        // non-empty result is wrapped in the now-playing message; an empty one is returned as "".
        String trackTitle = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                /* Append detailed information if not empty */
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean enableArtist = (artist != null && artist.length() > 0),
                        enableAlbum = (album != null && album.length() > 0),
                        enableYear = (year != null && year.length() > 0);
                String fullTitle = title;
                if (enableArtist || enableAlbum || enableYear) {
                    fullTitle = title + " (";
                    if (enableArtist) {
                        fullTitle += artist;
                        if (enableAlbum) {
                            fullTitle += ", " + album;
                        }
                        if (enableYear) {
                            fullTitle += ", " + year;
                        }
                    } else if (enableAlbum) {
                        fullTitle += album;
                        if (enableYear) {
                            fullTitle += ", " + year;
                        }
                    } else if (enableYear) {
                        fullTitle += year;
                    }
                    fullTitle += ")";
                }
                // fullTitle is non-empty here, because this branch requires a title, so a stream
                // always gets a space before its uri.
                if (item.isStream()) {
                    trackTitle = (fullTitle.length() > 0 ? fullTitle + " " : fullTitle) + item.uri;
                } else {
                    trackTitle = fullTitle;
                }
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.share_track, trackTitle) : "";
    }

    private boolean isNewBadUrl(final String url) {
        // A null value never counts as new. Any other value is new unless it equals the remembered
        // bad one. For example, with lastBadUrl empty, "x" gives true.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Show toast with a message.
     * @param message  String message
     */
    private void showToast(final String message) {
        // Null or empty messages are ignored. The shared toast is created on first use and then
        // retexted, so messages replace each other.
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

}
