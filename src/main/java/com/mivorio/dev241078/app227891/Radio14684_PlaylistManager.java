/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts built from the constants below. Every
 * step records a PlaylistStatus, both in a volatile field and in private SharedPreferences, so
 * other components can poll progress through readStatus and the is... helpers without reaching
 * this instance. The loaded or expanded playlist is kept in a static field that EXPAND and SAVE
 * read, so a LOAD (or setCurrentPlaylist) must come before them. Cancellation arrives on the main
 * thread in onStartCommand and onDestroy, which reach into the volatile loader and expander while
 * the worker thread may be using them.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio14684_PlaylistManager extends IntentService {

    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied to the super constructor is used to give a name to the IntentService's
     * background thread.
     */
    public Radio14684_PlaylistManager() {
        super("Radio14684_PlaylistManager");
    }

    /**
     * Replaced by each load and each save; volatile because onStartCommand and onDestroy mark it
     * cancelled from the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, in onStartCommand, so once a CANCEL arrives every later LOAD or
     * EXPAND handled by the same instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives one service instance; written on a successful load or expand and by
     * setCurrentPlaylist, read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcaster broadcastManager;
    /**
     * broadcastError and the not-loaded broadcast copy this into EXTRA_STATUS, so setStatus has to
     * run before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which needs maxAgeMillis > 0; a
     * LOAD intent without this extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Radio14684_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns a playlist only when the load finished uncancelled, without failure and not stale;
     * otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves it at
     * LOADING when the loader was cancelled, which the caller then detects.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        long playlistAge = (now - loader.timestamp);
                        // With the one-day default of 86400000 and a timestamp 90000000 ms before
                        // now, the age exceeds the limit and the result is STALE with a null
                        // playlist; a negative age, from a timestamp later than now, is also
                        // treated as stale.
                        if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = loader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Ends in a dot so action and broadcast names can be appended; PREFS_NAME strips that dot.
     */
    private static final String INTENT_PREFIX = "com.mivorio.dev241078.app227891." +
            "Radio14684.PlaylistManager.";
    // Extras use a prefix without the activity name
    private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app227891." +
            "PlaylistManager.";
    private static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";

    /**
     * Acted on in onStartCommand rather than in onHandleIntent.
     */
    private static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
        INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED =
        INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
        INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR = INTENT_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Resource ids of the four string arrays that EXPAND passes to the expander.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the EXPAND intent's filename is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // One day
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    public static String getIntentPrefix() { return INTENT_PREFIX; }

    private static final String PREFS_NAME = INTENT_PREFIX.substring(0,
            INTENT_PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";

    /**
     * Reads the persisted status, so any context can query it; a missing key gives UNKNOWN, and
     * stored values come from writeStatusPref as enum names, so valueOf maps them back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or an empty or null filename with ERROR_SAVING, otherwise moves
     * SAVING to SAVED or ERROR_SAVING and broadcasts either way; it reuses the loader field, so a
     * cancel or onDestroy during a save sees this saving loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Taken from the field, so it reports whatever setStatus recorded last.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the following broadcast goes out.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory status and the persisted one in step; every status change goes through
     * here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(PREF_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks the persisted value rather than the field, since callers hold only a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, since every broadcast below goes through it.
        broadcastManager = LocalBroadcaster.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                // An empty or missing filename fails at once without touching the loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
                    // Any of the three cancellation signals, the service flag, the loader's state
                    // or the expander's state, turns the result into CANCELLED_LOADING even if a
                    // playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            // Reached for an uncancelled load that returned null; EXTRA_STATUS
                            // then carries the STALE, NOT_FOUND or ERROR_LOADING set in
                            // loadPlaylist.
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expands whatever playlist is current; without a prior load or setCurrentPlaylist
                // this reports ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;

                // Callers must supply all four ids; 0 is not a valid resource id for
                // getStringArray.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving; a null filename passes this test and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and name, and the
                        // metadata copied below carries title, author, description and image over
                        // to the expanded playlist.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] files =
                                    resources.getStringArray(filesResId);
                            final String[] titles =
                                    resources.getStringArray(titlesResId);
                            final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);

                            expander.title = playlist.title;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The expander can be cancelled from the main thread while tracks are added, so
                // this is checked before the result is used.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers read the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }

                    // The save runs after the expanded broadcast, so status goes EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Cancels a running or pending loader unless a save is in progress, so a save is left to
     * finish, and cancels a running or pending expander in every case.
     */
    @Override
    public void onDestroy() {
        // Don't cancel the loader while a save is still in progress
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * while an earlier request is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service without a start id, whatever other intents are still queued.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by super, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
