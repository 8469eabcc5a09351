/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying a filename, playlist id or status name.
 * Every status change goes through setStatus, which keeps the volatile status field and a
 * shared-preferences entry in step, so readStatus and the is... helpers can see progress from
 * other components without a service instance. The static currentPlaylist is what an expand or
 * save works on, and a successful load or expand replaces it before its broadcast goes out. A
 * cancel intent is acted on in onStartCommand on the main thread, marking the running loader or
 * expander cancelled so the worker reports a CANCELLED_* status instead of a result.
 */
package com.mivorio.dev241078.app227891;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.LocalBroadcaster;
import unnamed.PlaylistStatus;

public class Radio18778_PlaylistManager extends IntentService {

    private LocalBroadcaster broadcaster;
    /**
     * Written on the main thread by a cancel and read on the worker thread; it is never reset, so
     * once set, every later load in this instance is reported as cancelled and every later expand
     * is stopped before it starts.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value given to setStatus; error and not-loaded broadcasts copy its name into
     * EXTRA_STATUS, so it must be set before those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by all instances and the static accessors; it is written from the worker thread in
     * both broadcast overloads and from callers through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Reassigned by both loadPlaylist and savePlaylist, so after a save it holds the save's loader
     * rather than the last load's.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Stays set after an expand finishes, so the cancel checks in later load intents also look at
     * this old expander.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    public static String getActionPrefix() {
        return "com.mivorio.dev241078.app227891.Radio18778.PlaylistManager."; //$NON-NLS-1$
    }

    private static final String ACTION_BASE = "com.mivorio.dev241078.app227891.Radio18778.PlaylistManager.action";
    private static final String ACTION_LOAD = ACTION_BASE + ".LOAD"; //$NON-NLS-1$
    private static final String ACTION_EXPAND = ACTION_BASE + ".EXPAND"; //$NON-NLS-1$
    private static final String ACTION_SAVE = ACTION_BASE + ".SAVE"; //$NON-NLS-1$
    private static final String ACTION_CANCEL = ACTION_BASE + ".CANCEL"; //$NON-NLS-1$

    private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app227891.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; //$NON-NLS-1$
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; //$NON-NLS-1$
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; //$NON-NLS-1$
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; //$NON-NLS-1$

    private static final String PREF_FILE = "com.mivorio.dev241078.app227891.Radio18778.PlaylistManager"; //$NON-NLS-1$
    private static final String PREF_STATUS = "STATUS"; //$NON-NLS-1$
    private static final String INTENT_BROADCAST_BASE = "com.mivorio.dev241078.app227891.Radio18778.PlaylistManager.broadcast";

    /**
     * Broadcast after a playlist is loaded from file.
     */
    private static final String INTENT_BROADCAST_PLAYLIST_LOADED = INTENT_BROADCAST_BASE + ".PLAYLIST_LOADED"; //$NON-NLS-1$
    /**
     * Broadcast if a playlist is not loaded from file.
     */
    private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = INTENT_BROADCAST_BASE + ".PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    /**
     * Broadcast if error while loading, expanding or saving a playlist.
     */
    private static final String INTENT_BROADCAST_ERROR = INTENT_BROADCAST_BASE + ".ERROR"; //$NON-NLS-1$
    /**
     * Broadcast after a playlist is expanded.
     */
    private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = INTENT_BROADCAST_BASE + ".PLAYLIST_EXPANDED"; //$NON-NLS-1$
    /**
     * Broadcast after a playlist is saved to file.
     */
    private static final String INTENT_BROADCAST_PLAYLIST_SAVED = INTENT_BROADCAST_BASE + ".PLAYLIST_SAVED"; //$NON-NLS-1$

    public Radio18778_PlaylistManager() {
        super("Radio18778_PlaylistManager"); //$NON-NLS-1$
    }

    /**
     * A max age of 0 means no age limit in loadPlaylist; an intent without this extra would get a
     * one-day limit from onHandleIntent's default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context, Radio18778_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, 0);
        if (prefs!=null) {
            if (prefs.contains(PREF_STATUS)) {
                // The literal key equals PREF_STATUS, the key writeStatusPref writes under.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Reads the persisted status rather than the instance field, so it answers from any component.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context)==PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier intent; the cancel intent is still passed to super,
     * which queues it for onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // The loader is cancelled by setting its state directly, while the expander has
                // its own cancel method.
                if (playlistLoader!=null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander!=null) playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcaster.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, so a save already under way is not marked
        // cancelled when the service is destroyed.
        if (status!=PlaylistStatus.SAVING && playlistLoader!=null && (playlistLoader.isRunning() || playlistLoader.isPending())) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander!=null && (playlistExpander.isRunning() || playlistExpander.isPending())) playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename!=null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that loaded fully
                    // is still discarded if a cancel arrived in the meantime.
                    if (cancelled || (playlistLoader!=null && playlistLoader.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist!=null) {
                        broadcast(playlist, filename);
                    } else {
                        // Reached when loadPlaylist returned null without cancelling; status then
                        // holds the reason, NOT_FOUND, STALE or ERROR_LOADING, which receivers
                        // read from EXTRA_STATUS.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Needs a playlist already set by a load or setCurrentPlaylist; without one, the
                // else branch reports ERROR_EXPANDING with no id.
                Playlist original = currentPlaylist;
                if (original!=null) {
                    String expandedPlaylistId = original.id;
                    // A missing extra gives 0, which getStringArray in expandPlaylist rejects by
                    // throwing Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int shortDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so with the flag set, savePlaylist
                    // gets null and reports ERROR_SAVING; only an empty string skips saving
                    // without an error.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); //$NON-NLS-1$
                    Playlist expanded;
                    // A cancel that arrived before this point ends the intent here, with no
                    // expansion attempted.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        expanded = null;
                        return;
                    } else {
                        expanded = expandPlaylist(original, filesResId, titlesResId, shortDescriptionsResId, trackTypesResId);
                    }
                    if (playlistExpander!=null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else if (expanded!=null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist, before broadcast(expanded)
                        // makes the expanded one current.
                        AudioService.onPlaylistExpanded(original);
                        broadcast(expanded);
                        if (saveAfterExpanding) {
                            // Saving runs on the same worker thread after the expanded broadcast,
                            // so receivers get EXPANDED first and then SAVED or an error.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only if the loader neither failed nor was cancelled and, for a positive
     * max age, the file's timestamp lies within it; a cancel returns null with status still
     * LOADING and is reported by onHandleIntent, while the other null returns set the status
     * themselves.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader!=null) {
            try {
                // The time is taken before loading, so the time spent loading is not counted
                // toward the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return null;
                // Example: with a one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms before
                // now gives an age over the limit and STALE; a timestamp later than now gives a
                // negative age, also STALE.
                long age = now - playlistLoader.timestamp;
                if (maxAgeMillisecs>0) {
                    if (age<0 || age>maxAgeMillisecs) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                Playlist playlist = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Makes the expanded playlist current before sending, so it is already current when the
     * broadcast goes out.
     */
    private void broadcast(Playlist playlist) {
        if (playlist!=null) {
            Intent expanded = new Intent();
            expanded.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
            expanded.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(expanded);
        }
    }

    /**
     * Sends the loaded broadcast after making the playlist current, with both the filename and the
     * id.
     */
    private void broadcast(Playlist playlist, String filename) {
        if (playlist!=null) {
            Intent loaded = new Intent();
            loaded.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            loaded.putExtra(EXTRA_FILENAME, filename);
            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(loaded);
        }
    }

    /**
     * Filename and playlist id are added only when not null, so receivers must allow for either
     * one being absent.
     */
    private void broadcastError(String filename, String expandedPlaylistId) {
        Intent e = new Intent();
        e.setAction(INTENT_BROADCAST_ERROR);
        e.addCategory(Intent.CATEGORY_DEFAULT);
        e.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) {
            e.putExtra(EXTRA_FILENAME, filename);
        }
        if (expandedPlaylistId!=null) {
            e.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
        }
        broadcaster.sendBroadcast(e);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(saved);
    }

    /**
     * Builds a new playlist from four parallel string-array resources, keeping the source's id,
     * name, author, description, link and image URL; the expander is stored in the field first so
     * a cancel from onStartCommand can reach it while addTracks runs.
     */
    private Playlist expandPlaylist(Playlist shoutcastPlaylist, 
            int filesResId, int titlesResId, int shortDescriptionsResId, int trackTypesResId) {
        Playlist expanded = null;
        if (shoutcastPlaylist!=null) {
            Resources res = getResources();
            if (res!=null) {
                playlistExpander = new Playlist.PlaylistExpander(shoutcastPlaylist.id, shoutcastPlaylist.name);
                if (playlistExpander!=null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(shortDescriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    // Copy the playlist properties to the expander:
                    playlistExpander.author = shoutcastPlaylist.author;
                    playlistExpander.description = shoutcastPlaylist.description;
                    playlistExpander.link = shoutcastPlaylist.link;
                    playlistExpander.imageUrl = shoutcastPlaylist.imageUrl;
                    expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return expanded;
    }

    /**
     * On null or empty input or an IOException, control falls through to ERROR_SAVING and an error
     * broadcast whose filename may be null.
     */
    private void savePlaylist(Playlist expandedPlaylist, String filename) {
        if (expandedPlaylist!=null && filename!=null && !"".equals(filename)) {
            // SAVING also makes onDestroy leave the new loader alone.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(expandedPlaylist);
            if (playlistLoader==null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes the preference synchronously on the calling worker thread before returning, so
     * the stored status matches the field once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(PREF_STATUS, status);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, 0);
        if (prefs!=null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor!=null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }
}
