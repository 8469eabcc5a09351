/*
 * Runs playlist work (load, expand with extra tracks from string-array resources, save) on an
 * IntentService worker thread, picks the work by intent action in onHandleIntent, and reports each
 * outcome as a local broadcast. Cancel intents are caught earlier in onStartCommand, which runs on
 * the main thread. There it raises a flag and cancels the current loader or expander while the
 * worker may still be busy. Each status change goes through setStatus, which updates the volatile
 * field and persists the name in SharedPreferences, so the static query helpers can read it from
 * other components. Load, expand and save share the static loadedPlaylist, so expand and save need
 * a prior successful load or setLoadedPlaylist.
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

public class Radio90136_PlaylistManager extends IntentService
{
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile; it
     * holds UNKNOWN until the first setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each load and each save replaces this loader. onStartCommand and onDestroy read it from the
     * main thread to cancel whatever it is doing.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only a cancel request sets this flag, and nothing here clears it. Any later load or expand
     * handled by the same instance is then reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcaster localBroadcaster;
    /**
     * Static, so it is shared by every instance and outlives a single service run. A successful
     * load or expand and setLoadedPlaylist write it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Action and broadcast names use this prefix, while extra keys use EXTRA_PREFIX below, which
     * lacks the Radio90136 segment. Intents built by hand must match each one exactly.
     */
    private static final String PREFIX = "com.mivorio.dev241078.app227891.Radio90136.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app227891.PlaylistManager.";

    // broadcast intent actions
    private static final String ACTION_PLAYLIST_LOADED        = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED    = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED         = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED      = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR         = PREFIX + "broadcast.ERROR";

    // action list
    private static final String ACTION_LOAD_PLAYLIST                 = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST                 = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST               = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL_PLAYLIST               = PREFIX + "action.CANCEL";

    // extra list
    private static final String EXTRA_FILENAME                       = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS                         = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS              = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID                    = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID                   = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID                  = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID             = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING           = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // shared preferences key of the persisted status
    private static final String PREF_STATUS = "STATUS";

    /**
     * The preferences file name is PREFIX without its trailing dot, so the name ends in
     * "PlaylistManager".
     */
    private static final String PlaylistManager_shared_prefs = PREFIX.substring(0, PREFIX.length()-1);

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio90136_PlaylistManager() {
        super("Radio90136_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set here because onCreate runs before any onHandleIntent, so every broadcast helper can
        // rely on it.
        localBroadcaster = LocalBroadcaster.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // cancel any load or expansion still in progress; saving is left alone
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // The expander is cancelled whatever the current status is.
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * Returns a playlist only when the load neither fails nor is cancelled and the data is young
     * enough. maxAgeMillisecs <= 0 turns off the age check. With the default 86400000, a start
     * time of 1000000000 and a timestamp of 999000000 give an age of 1000000, so the result is
     * FRESH. A timestamp later than the start time gives a negative age, so the result is STALE
     * unless the age check is off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // Taken before load() so the time spent reading the file does not count toward the
                // playlist's age.
                long loadStartTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled loader sets no status here and a failed one sets ERROR_LOADING; both
                // leave the result null. The caller then checks for cancellation.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    long playlistAgeMillisecs = loadStartTime - playlistLoader.timestamp;

                    if ((maxAgeMillisecs <= 0) || ((playlistAgeMillisecs >= 0) && (playlistAgeMillisecs <= maxAgeMillisecs)))
                    {
                        // The playlist is only read once the age check passes. AudioService gets
                        // it before onHandleIntent sends the loaded broadcast.
                        result = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

            catch (FileNotFoundException ex)
            {
                // This catch comes before the IOException one because FileNotFoundException is a
                // subclass, which keeps NOT_FOUND apart from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
     * and an error broadcast. Setting SAVING first makes onDestroy leave this loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;

            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save off the error path below.
                return;
            }

            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        // Reached for invalid arguments or after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(playlistSavedIntent);
    }

    /**
     * The status extra is read from the current field, so every caller must call setStatus before
     * this to report the right reason.
     */
    private void broadcastError(String filename, String playlist_id)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlist_id != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);

        localBroadcaster.sendBroadcast(errorIntent);
    }

    /**
     * IntentService handles queued intents one at a time on its worker thread, so loads,
     * expansions and saves of one instance never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                //
                // Load playlist
                //
                // intent parameters:
                //      EXTRA_FILENAME
                //      (optional) EXTRA_MAX_AGE_MILLISECS
                //
                // intent broadcast:
                //      ACTION_PLAYLIST_LOADED
                //          EXTRA_PLAYLIST_ID
                //          EXTRA_FILENAME
                //
                //      ACTION_PLAYLIST_NOT_LOADED
                //          EXTRA_STATUS
                //          EXTRA_FILENAME
                //
                //      ACTION_PLAYLIST_ERROR
                //          EXTRA_STATUS
                //          EXTRA_FILENAME    [optional]
                //          EXTRA_PLAYLIST_ID [optional]
                //

                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the maximum age is 24 h, which is 86400000 ms.
                // createLoadIntent passes 0, which turns the check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                // A missing or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loadPlaylist returns, so a cancel that came in during the load
                // beats even a successful read. The result is CANCELLED_LOADING, and
                // loadedPlaylist is not updated. A cancelled expander left over from an earlier
                // expand also counts.
                if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if ((playlist != null) && (playlist != null))
                {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast goes out, so it is already in place for
                    // receivers that call getLoadedPlaylist.
                    loadedPlaylist = playlist;
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcaster.sendBroadcast(playlistLoadedIntent);
                }
                else
                {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // At this point status is NOT_FOUND, STALE or ERROR_LOADING.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcaster.sendBroadcast(playlistNotLoadedIntent);
                }
            }

            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                //
                // Expand playlist
                //
                // intent parameters:
                //      EXTRA_FILES_RES_ID
                //      EXTRA_TITLES_RES_ID
                //      EXTRA_DESCRIPTIONS_RES_ID
                //      EXTRA_TRACK_TYPES_RES_ID
                //      EXTRA_SAVE_AFTER_EXPANDING     [optional]
                //      EXTRA_FILENAME                 [optional]
                //
                // intent broadcast:
                //      ACTION_PLAYLIST_EXPANDED
                //          EXTRA_PLAYLIST_ID
                //
                //      ACTION_PLAYLIST_ERROR
                //          EXTRA_STATUS
                //          EXTRA_FILENAME [optional]
                //          EXTRA_PLAYLIST_ID [optional]
                //

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion starts from the last loaded playlist. Without one there is no id to
                // report, so the error carries neither filename nor id.
                Playlist existingPlaylist = loadedPlaylist;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean saveAfterExpanding = false;
                String filename = null;

                if (existingPlaylist != null)
                {
                    playlistId = existingPlaylist.id;
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // All four ids must name existing string-array resources. A missing extra defaults
                // to 0, and getStringArray throws Resources.NotFoundException for an id that does
                // not exist.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // True only when the flag is set and the filename is not empty. A null filename
                // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // This cancel check runs before any resources are read; the error reports the
                // existing playlist's id.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylist.id);
                    return;
                }
                else if ((existingPlaylist != null))
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The new expander takes the existing id and name, the metadata is copied
                        // next, and build() joins the tracks from the four arrays into a new
                        // playlist.
                        playlistExpander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
                        if (playlistExpander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.author = existingPlaylist.author;
                            expander.album = existingPlaylist.album;
                            expander.category = existingPlaylist.category;
                            expander.imageUrl = existingPlaylist.imageUrl;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel from onStartCommand or onDestroy during the build throws the result
                // away and leaves loadedPlaylist as it was.
                if ((playlistExpander != null) && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(existingPlaylist);

                    if (playlist != null)
                    {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the stored one, so later saves and
                        // expansions act on it.
                        loadedPlaylist = playlist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcaster.sendBroadcast(playlistExpandedIntent);
                    }

                    if (saveAfterExpanding)
                    {
                        // The save runs right away on the same worker thread after the expanded
                        // broadcast; the status ends as SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                        return;
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                // Saves whatever loadedPlaylist holds now; if it is null the result is
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            else if (ACTION_CANCEL_PLAYLIST.equals(action))
            {
                // cancelling is handled in onStartCommand
                return;
            }

        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, so a cancel
     * takes effect while the worker is busy. The cancel intent still goes to super and is queued,
     * and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if (ACTION_CANCEL_PLAYLIST.equals(intent.getAction()))
            {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets the maximum age to 0, so the file is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio90136_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0L);
        return loadIntent;
    }

    /**
     * commit() writes synchronously, so the new status is stored before the worker carries on.
     */
    private static void saveStatusPreference(ContextWrapper contextWrapper, String extra_name, PlaylistStatus status)
    {
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PlaylistManager_shared_prefs, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null)
            {
                edit.putString(extra_name, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Keeps the field for this instance and the persisted copy for readStatus callers in step.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatusPreference(this, PREF_STATUS, newStatus);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored value is always written
     * through name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PlaylistManager_shared_prefs, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PREF_STATUS))
            {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Gives the last persisted status. Nothing in this class resets it when the service is
     * destroyed, so it can outlive the instance that wrote it.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Lets other code supply the playlist that expand and save act on, without going through a
     * load.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * The prefix covers action and broadcast names only; extra keys use the other prefix.
     */
    public static String getActionPrefix() { return PREFIX; }
}
