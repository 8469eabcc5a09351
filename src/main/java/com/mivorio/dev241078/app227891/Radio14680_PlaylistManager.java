/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. The result is kept in the static currentPlaylist, so EXPAND and SAVE work on whatever LOAD
 * or setCurrentPlaylist left there. Each step records its status both in a volatile field and in
 * SharedPreferences, so the static helpers can answer from any context. Each outcome is sent as a
 * broadcast through LocalBroadcaster. CANCEL is acted on in onStartCommand, on the main thread, so
 * it can reach tasks the worker is already running.
 */
package com.mivorio.dev241078.app227891;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.LocalBroadcaster;
import unnamed.PlaylistStatus;

public class Radio14680_PlaylistManager extends IntentService {
    
    // Execution state variables
    private LocalBroadcaster broadcaster; 
    /**
     * Last status passed to setStatus; volatile because the worker thread writes it while
     * onDestroy reads it on the main thread. Broadcasts copy its name, so a status must be set
     * before one is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and never cleared, so every later LOAD or EXPAND handled by the same
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Task of the current load, or the saver during a save, held in a field so CANCEL and
     * onDestroy can reach it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    /**
     * Stays set after an expansion ends, and later LOAD intents also check it for cancellation.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    
    /**
     * Shared by every instance and by callers of getCurrentPlaylist; it changes only after a fresh
     * load, a successful expansion or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    //------------------------------------------------------------------------------------------------------------------
    // static section
    //------------------------------------------------------------------------------------------------------------------

    
    public static String getActionPrefix() {
        return "com.mivorio.dev241078.app227891." + "Radio14680.PlaylistManager.";
    }

    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Reads the status persisted by saveStatus, so no running service is needed; null prefs or a
     * missing key give UNKNOWN, and a stored name that is no PlaylistStatus constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status;
        String key = "STATUS";
        // Mode 0 is MODE_PRIVATE; the file name must match the one in saveStatus or reads always
        // fall back to UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev241078.app227891." + "Radio14680.PlaylistManager", 0);
        if (prefs != null && prefs.contains(key))
            status = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
        else
            status = PlaylistStatus.UNKNOWN;

        return status;
    }
    
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    

    /**
     * Creates an intent that makes this service load the playlist stored in
     * the given file, whatever its age.
     * 
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The MAX_AGE extra of 0 turns off the age test in loadPlaylist, which applies only to
        // limits above zero; without the extra, onHandleIntent would use its 24-hour default.
        Intent intent = new Intent(
            "com.mivorio.dev241078.app227891." + "Radio14680.PlaylistManager.action.LOAD", null, context, Radio14680_PlaylistManager.class);
        intent.putExtra(
            "com.mivorio.dev241078.app227891." + "PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra(
            "com.mivorio.dev241078.app227891." + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        
        return intent;
    }


    //------------------------------------------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------------------------------------------
    
    /**
     * Creates the service; the name is given to its worker thread.
     */
    public Radio14680_PlaylistManager () {
        super("Radio14680_PlaylistManager");
    }
    

    //------------------------------------------------------------------------------------------------------------------
    // Service lifecycle overriden methods
    //------------------------------------------------------------------------------------------------------------------    
    
    /**
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcaster = LocalBroadcaster.getInstance(this);
    }

    
    /**
     * @see android.app.IntentService#onDestroy()
     */    
    @Override
    public void onDestroy() {
        // A running or pending load is cancelled, but not while SAVING, because savePlaylist also
        // keeps its saver in loadTask and that save is left to finish.
        if (status != PlaylistStatus.SAVING &&
            loadTask != null && (loadTask.isRunning() || loadTask.isPending()) )
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
            expandTask.cancel();
        
        super.onDestroy();
    }
    

    //------------------------------------------------------------------------------------------------------------------
    // IntentService (from Service) overriden methods
    //------------------------------------------------------------------------------------------------------------------    

    /**
     * @see IntentService.onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect even while
        // the worker is busy: it flags the instance, cancels both tasks if present and asks the
        // service to stop.
        if (intent != null) {
            String action = intent.getAction();
            if (("com.mivorio.dev241078.app227891." + "Radio14680.PlaylistManager.action.CANCEL").equals(action)) {
                cancelled = true;
                if (loadTask != null)
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                stopSelf();
            }
        }
        // CANCEL is still queued here; onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    /**
     * @see IntentService.onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (("com.mivorio.dev241078.app227891." + "Radio14680.PlaylistManager.action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(
                        "com.mivorio.dev241078.app227891." + "PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, 24 hours, when the extra is absent; 0 accepts any age.
                final long maxAge = intent.getLongExtra(
                        "com.mivorio.dev241078.app227891." + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
               
                // A null or empty name fails at once with ERROR_LOADING; a null name also leaves
                // FILENAME out of the error broadcast.
                if (TextUtils.isEmpty(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked after loading and wins over a result: the loaded
                    // playlist is dropped, currentPlaylist is left as it was and the broadcast
                    // carries CANCELLED_LOADING.
                    if (cancelled ||
                        (loadTask != null && loadTask.isCancelled()) ||
                        (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so a receiver calling getCurrentPlaylist already
                        // sees the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(
                                "com.mivorio.dev241078.app227891." + "PlaylistManager.extra.FILENAME", fileName);
                        broadcast.putExtra(
                                "com.mivorio.dev241078.app227891." + "PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(
                            "com.mivorio.dev241078.app227891." + "PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra(
                                "com.mivorio.dev241078.app227891." + "PlaylistManager.extra.FILENAME", fileName);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            }
            else if (("com.mivorio.dev241078.app227891." + "Radio14680.PlaylistManager.action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                // EXPAND needs a current playlist; without one, the error broadcast has neither
                // file name nor playlist id.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expanded = null;
                String id = playlist.id;
                final String fileName = intent.getStringExtra(
                        "com.mivorio.dev241078.app227891." + "PlaylistManager.extra.FILENAME");
                // The caller must supply all four array ids: a missing extra leaves 0, and
                // getStringArray throws Resources.NotFoundException for an id that does not exist.
                final int filesId = intent.getIntExtra(
                        "com.mivorio.dev241078.app227891." + "PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesId = intent.getIntExtra(
                        "com.mivorio.dev241078.app227891." + "PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsId = intent.getIntExtra(
                        "com.mivorio.dev241078.app227891." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesId = intent.getIntExtra(
                        "com.mivorio.dev241078.app227891." + "PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                // A null name passes this test, so with the flag set savePlaylist still runs and
                // ends in ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(
                        "com.mivorio.dev241078.app227891." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                                
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // The expander starts from the source's id and name, copies its link,
                        // description, category and album, and is then given the four arrays
                        // before build returns the new playlist.
                        expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expandTask != null) {
                            String[] files = r.getStringArray(filesId);
                            String[] titles = r.getStringArray(titlesId);
                            String[] descriptions = r.getStringArray(descriptionsId);
                            String[] types = r.getStringArray(typesId);
                            Playlist.PlaylistExpander peat = expandTask;
                            peat.link = playlist.link;
                            peat.description = playlist.description;
                            peat.category = playlist.category;
                            peat.album = playlist.album;
                            expanded = peat
                                .addTracks(files, titles, descriptions, types)
                                .build();
                        }
                    }
                }
                
                // Checked after build, so a cancel that arrived during expansion discards the
                // built playlist and leaves currentPlaylist unchanged.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                }
                else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the source playlist here, while currentPlaylist below
                    // becomes the expanded one.
                    AudioService.onPlaylistExpanded(playlist);
                    
                    if (expanded != null) {   
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcast.putExtra(
                                "com.mivorio.dev241078.app227891." + "PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    
                    // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
                    // after an expand-and-save the persisted status is no longer EXPANDED.
                    if (saveAfterExpanding)
                        savePlaylist(expanded, fileName);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else if (("com.mivorio.dev241078.app227891." + "Radio14680.PlaylistManager.action.SAVE").equals(action)) {
                // Saves whatever currentPlaylist holds now; a null playlist or empty name ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(
                        "com.mivorio.dev241078.app227891." + "PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            }
            else if (("com.mivorio.dev241078.app227891." + "Radio14680.PlaylistManager.action.CANCEL").equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    
    /**
     * Returns a playlist only for a successful, uncancelled and fresh load; otherwise returns null
     * with the reason in status, except on cancellation, which leaves LOADING for the caller's
     * check to replace.
     */
    private Playlist loadPlaylist(String path, long maxAgeMilliseconds) {
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                Playlist playlist = null;
                // The clock is read before load, so time spent loading does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loadTask.load(this, path);
                // A failed load sets ERROR_LOADING and returns no playlist.
                if (loadTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                else if (loadTask.isCancelled()) {
                    return playlist;
                } else {
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms old, the age
                    // exceeds the limit, giving STALE and no playlist; a future timestamp gives a
                    // negative age and is stale too.
                    long ageInMs = now - loadTask.timestamp;
                    if (maxAgeMilliseconds > 0 &&
                        (ageInMs < 0 || ageInMs > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loadTask.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }                    
                    return playlist;
                }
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
     * Every path ends in exactly one broadcast: PLAYLIST_SAVED after a successful write, otherwise
     * ERROR with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && !TextUtils.isEmpty(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
            // Kept in loadTask so CANCEL can reach it; onDestroy leaves it alone because the
            // status is SAVING.
            loadTask = saver;
            if (saver != null) {
                try {
                    saver.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for a null playlist, an empty file name or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

        
    private void broadcastSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(
                "com.mivorio.dev241078.app227891." + "PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(broadcast);
    }
    

    /**
     * STATUS comes from the field, so callers set the status first; FILENAME and PLAYLIST_ID are
     * added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(
            "com.mivorio.dev241078.app227891." + "PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            broadcast.putExtra(
                    "com.mivorio.dev241078.app227891." + "PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            broadcast.putExtra(
                    "com.mivorio.dev241078.app227891." + "PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(broadcast);
    }
    

    /**
     * commit writes synchronously, so a readStatus call right after setStatus sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev241078.app227891." + "Radio14680.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor  != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Lets other code install the playlist that EXPAND and SAVE will use, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
