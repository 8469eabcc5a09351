/*
 * Runs playlist loads, expansions from resource string arrays, and saves as queued requests on the
 * IntentService worker thread, and reports each outcome through LocalBroadcaster broadcasts.
 * onHandleIntent dispatches on the request action. A successful load or expansion replaces the
 * static currentPlaylist, which a later expansion reads as its input and a save writes out. Every
 * status change is also written to SharedPreferences, so the static readStatus helpers can answer
 * from any ContextWrapper. Cancellation arrives through onStartCommand on the main thread, ahead
 * of the queue, and works by flagging the volatile cancelled, loader and expander fields that the
 * worker checks.
 */
package com.mivorio.dev241078.app227891;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.LocalBroadcaster;
import unnamed.PlaylistStatus;

//
// Controller for Playlist loads, expansions, and saves
//
public class Radio18779_PlaylistManager extends IntentService {

    /**
     * Shared root for the action and broadcast names below; getPrefix exposes it so receivers can
     * build matching filters.
     */
    private static final String PREFIX = "com.mivorio.dev241078.app227891.Radio18779.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app227891.PlaylistManager.extra.";

    /**
     * Preferences file whose only key is PREF_KEY_STATUS; putStatusPref writes it and readStatus
     * reads it.
     */
    private static final String PREF_NAME = "com.mivorio.dev241078.app227891.Radio18779.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    // Intents accepted and broadcast by PlaylistManager
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Sent with category DEFAULT; LOADED and EXPANDED carry the playlist id, while NOT_LOADED and
     * ERROR carry EXTRA_STATUS.
     */
    public static final String BCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BCAST_ERROR = PREFIX + "broadcast.ERROR";

    // "Extra" fields understood by PlaylistManager
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Holds a PlaylistStatus name(), which receivers can turn back into the constant with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Max age (in milliseconds) of a playlist that will be used without being refreshed
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Applies only to LOAD intents that omit the max-age extra, since createLoadIntent always puts
     * 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24 hours

    // "Extra" fields used to expand a playlist from resource arrays
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the filename is not the empty string; the expanded playlist is then saved
     * during the same worker pass.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * These fields are volatile because onStartCommand and onDestroy read or write them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private LocalBroadcaster broadcaster = null;
    private volatile boolean cancelled = false;

    // Radio station's "current" playlist (most recently loaded and expanded list of audio items)
    private static Playlist currentPlaylist = null;

    public Radio18779_PlaylistManager() {
        super("Radio18779_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX;
    }

    //
    // Playlist cache management
    //

    //
    // Return current playlist cache
    //
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    //
    // Set current playlist cache
    //
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    //
    // Actions
    //

    //
    // Create an Intent to load or refresh the current playlist
    //
    static Intent createLoadIntent(Context context, final String filename) {
        Intent actionIntent = new Intent(ACTION_LOAD, null, context, Radio18779_PlaylistManager.class);
        actionIntent.putExtra(EXTRA_FILENAME, filename);
        // Without this extra, onHandleIntent would fall back to the 24-hour default.
        actionIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = no time limit
        return actionIntent;
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the data is
     * young enough, setting FRESH. Otherwise it returns null, with status STALE, NOT_FOUND or
     * ERROR_LOADING, or, after a cancel, left as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Stored in the field before load() runs, so onStartCommand or onDestroy can mark it
        // CANCELLED while the worker is still loading.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                Playlist playlist = null;
                // Taken before load(), so the age is measured from when the request started rather
                // than from when loading finished.
                final long requestTimestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Loading completed without being cancelled or failing
                    final long ageMillis = requestTimestamp - loader.timestamp;
                    // A non-positive limit skips the check; otherwise the age must lie within
                    // 0..maxAgeMillis. For example, a limit of 86400000 with the loader's
                    // timestamp 3600000 ms before the request gives an age of 3600000, so the
                    // playlist is read and marked FRESH. A timestamp later than the request gives
                    // a negative age and STALE.
                    if ((maxAgeMillis <= 0L) || ((ageMillis >= 0L) && (ageMillis <= maxAgeMillis))) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // The catch paths assign the field directly and persist it once below, rather than
                // going through setStatus.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            putStatusPref(PREF_KEY_STATUS, status);
        }
        return null;
    }

    //
    // Status
    //

    //
    // Read persisted status
    //
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
            // The stored string is the name() written by putStatusPref, and valueOf maps it back
            // to the constant.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * Each predicate rereads the persisted status, so it reflects the last committed state even
     * for a caller that holds no reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    private void putStatusPref(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call made right after a status
                // change sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory field, which broadcastError reports, in step with the persisted copy,
     * which readStatus reports.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatusPref(PREF_KEY_STATUS, status);
    }

    //
    // Service methods
    //

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent and its helpers all send through this instance; onCreate runs before any
        // intent is handled.
        broadcaster = LocalBroadcaster.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading (unless saving) or expansion in progress
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            // The loader field also holds the save loader set by savePlaylist, so the SAVING check
            // above keeps a running save from being marked cancelled.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Parse intent and get request information
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // IntentService calls this on a single worker thread, one intent at a time and in arrival
        // order. A CANCEL intent also lands here after onStartCommand has acted on it, and it
        // falls through to the last branch.
        if (ACTION_LOAD.equals(action)) {
            // Action = LOAD playlist (from file)
            status = PlaylistStatus.LOADING;
            putStatusPref(PREF_KEY_STATUS, status);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // A null or empty filename skips loading and reports ERROR_LOADING; broadcastError
            // adds no filename extra when the name is null.
            if ((filename != null) && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of three signals counts as a cancel: the service flag, the loader's state,
                // or an expander left from an earlier expansion on this service instance.
                if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                    // Loading was NOT cancelled
                    if (playlist != null) {
                        // Broadcast the loaded playlist's ID
                        if (playlist != null) {
                            final Intent bcast = new Intent();
                            bcast.setAction(BCAST_PLAYLIST_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so a receiver that calls getCurrentPlaylist when
                            // the broadcast arrives already sees the new playlist.
                            currentPlaylist = playlist;
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(bcast);
                        }
                    } else {
                        // Playlist could not be loaded
                        final Intent bcast = new Intent();
                        bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                        bcast.putExtra(EXTRA_STATUS, status.name());
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(bcast);
                    }
                } else {
                    // Loading cancelled or interrupted
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // The status is set first because broadcastError reports the current status
                    // field.
                    broadcastError(filename, null);
                }
            } else {
                // Error: No filename
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Action = EXPAND playlist
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Expansion works on the previously loaded playlist, so a LOAD must have succeeded
            // earlier, or setCurrentPlaylist must have been called, for expansion to proceed.
            final Playlist unexpandedPlaylist = currentPlaylist;
            if (unexpandedPlaylist == null) {
                // Error: No playlist to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = unexpandedPlaylist.id;
            // A missing resource-id extra defaults to 0, which getStringArray cannot resolve, so
            // all four array ids must be supplied.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty-string test, so a save is attempted and
            // savePlaylist reports ERROR_SAVING; an empty filename turns saving off.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (!cancelled) {
                final Resources res = getResources();
                if (res != null) {
                    // Stored in the field before building, so onStartCommand or onDestroy can call
                    // cancel() on it during the expansion.
                    expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                    if (expander != null) {
                        final String[] mediaSourceUrls = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Carries the unexpanded playlist's metadata into the built playlist; the
                        // id and name go in through the constructor.
                        expander.description = unexpandedPlaylist.description;
                        expander.author = unexpandedPlaylist.author;
                        expander.imageUrl = unexpandedPlaylist.imageUrl;
                        expander.link = unexpandedPlaylist.link;
                        playlist = expander.addTracks(mediaSourceUrls, titles, descriptions, trackTypes).build();
                    }
                }
            } else {
                // Expansion cancelled before it started
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylist.id);
                return;
            }

            // Checked before the build result, so a cancel that arrives during the build reports
            // CANCELLED_EXPANDING even if build() returned a playlist.
            if ((expander != null) && expander.isCancelled()) {
                // Expansion cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                // Completed playlist expansion
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(unexpandedPlaylist);
                if (playlist != null) {
                    final Intent bcast = new Intent();
                    bcast.setAction(BCAST_PLAYLIST_EXPANDED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast and before any save, which writes this same
                    // expanded playlist to the file.
                    currentPlaylist = playlist;
                    bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(bcast);
                }
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                // Error: Unable to expand playlist
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Action = SAVE playlist
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds at this point, expanded or not; if nothing was
            // ever loaded, savePlaylist reports ERROR_SAVING.
            final Playlist playlist = currentPlaylist;
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Action = CANCEL load, expansion, or save (handled in onStartCommand)
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each start request arrives, before
            // IntentService queues the intent, so these flags take effect while an earlier intent
            // is still inside onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel any loading or expansion in progress
                cancelled = true;
                // Loads are stopped by setting the loader state directly; unlike onDestroy, this
                // makes no exception for a save loader left in the field.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() stops the service, and onDestroy then cancels anything still pending
                // or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on to IntentService and queued, and it reaches the
        // empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    //
    // Helpers
    //

    //
    // Broadcast "playlist saved" event for specified data
    //
    private void broadcastSaved(final String filename) {
        final Intent bcast = new Intent();
        bcast.setAction(BCAST_PLAYLIST_SAVED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(bcast);
    }

    //
    // Broadcast "error" event for specified data
    //
    private void broadcastError(final String filename, final String playlistId) {
        final Intent bcast = new Intent();
        bcast.setAction(BCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field as it stands, so callers set the outcome status before calling;
        // the filename and playlist-id extras are added only when they are non-null.
        bcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(bcast);
    }

    //
    // Save specified playlist to specified file
    //
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A missing playlist or filename fails before any loader is created.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The save loader replaces any load loader in the field, so both onDestroy's SAVING check
        // and onStartCommand's cancel act on it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            // On success, SAVED is persisted before PLAYLIST_SAVED is sent; an IOException instead
            // gives ERROR_SAVING and an ERROR broadcast carrying the filename.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

}
