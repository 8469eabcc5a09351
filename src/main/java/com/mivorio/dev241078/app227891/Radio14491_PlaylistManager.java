/*
 * Three requests share one static current list. LOAD reads a saved file, rejects it when too old,
 * hands it to AudioService and makes it current. EXPAND rebuilds the current list from four
 * resource arrays, fetching remote playlists, and may save the result. SAVE writes the current
 * list. Each request first stores a busy status, then a result status, before its broadcast goes
 * out. A cancel is acted on in onStartCommand on the main thread, so it can reach the request
 * already running on the worker; a late cancel only flags the loader and expander in use.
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
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * results through LocalBroadcaster. Each status is also stored in shared preferences so other
 * components can query it through getStatus.
 */
public class Radio14491_PlaylistManager extends IntentService
{
    /**
     * getPrefix returns this. The four action names start with it; the extra names use a different
     * prefix.
     */
    public static final String     ACTION_BASE            = "com.mivorio.dev241078.app227891.Radio14491.PlaylistManager.";
    public static final String     ACTION_LOAD            = "com.mivorio.dev241078.app227891.Radio14491.PlaylistManager.action.LOAD";
    public static final String     ACTION_EXPAND          = "com.mivorio.dev241078.app227891.Radio14491.PlaylistManager.action.EXPAND";
    public static final String     ACTION_SAVE            = "com.mivorio.dev241078.app227891.Radio14491.PlaylistManager.action.SAVE";
    public static final String     ACTION_CANCEL          = "com.mivorio.dev241078.app227891.Radio14491.PlaylistManager.action.CANCEL";
    public static final String     BROADCAST_LOADED       = "com.mivorio.dev241078.app227891.Radio14491.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String     BROADCAST_NOT_LOADED   = "com.mivorio.dev241078.app227891.Radio14491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String     BROADCAST_EXPANDED     = "com.mivorio.dev241078.app227891.Radio14491.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String     BROADCAST_SAVED        = "com.mivorio.dev241078.app227891.Radio14491.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String     BROADCAST_ERROR        = "com.mivorio.dev241078.app227891.Radio14491.PlaylistManager.broadcast.ERROR";
    public static final String     EXTRA_FILENAME         = "com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME";
    public static final String     EXTRA_STATUS           = "com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS";
    public static final String     EXTRA_MAX_AGE_MILLIS   = "com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String     EXTRA_FILES_RES_ID     = "com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID";
    public static final String     EXTRA_TITLES_RES_ID    = "com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID";
    public static final String     EXTRA_DESCRIPTIONS_RES_ID   = "com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String     EXTRA_TRACK_TYPES_RES_ID    = "com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String     EXTRA_PLAYLIST_ID           = "com.mivorio.dev241078.app227891.PlaylistManager.extra.PLAYLIST_ID";
    public static final String     EXTRA_SAVE_AFTER_EXPANDING  = "com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    public static final long       DEFAULT_MAX_AGE_MILLISECS   = 86400000;
    private static final String    PREFS_FILE                  = "com.mivorio.dev241078.app227891.Radio14491.PlaylistManager";
    private static final String    DEFAULT_INTENT_SERVICE_NAME = "Radio14491_PlaylistManager";
    private static final String    KEY_STATUS                  = "STATUS";
    /**
     * This instance's copy, read by onDestroy and the broadcasts. Other components read the copy
     * that setStatus stores in the preferences, through getStatus.
     */
    private volatile PlaylistStatus status       = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel and never cleared, so every later request handled by this
     * instance sees it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so EXPAND and SAVE act on the last list that was loaded, expanded or set through
     * setPlaylist.
     */
    private static Playlist        currentPlaylist;
    /**
     * Volatile because the main thread reads it in onDestroy and onStartCommand while the worker
     * replaces it. It holds the saver during a save as well as the reader during a load.
     */
    private volatile Playlist.PlaylistLoader   playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcaster          broadcastManager;

    public Radio14491_PlaylistManager()
    {
        super(DEFAULT_INTENT_SERVICE_NAME);
    }

    public static String getPrefix()
    {
        return ACTION_BASE;
    }

    /**
     * An explicit intent for this service. It sets max age 0, so loadPlaylist skips its age check
     * for such loads.
     */
    static Intent getLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio14491_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * UNKNOWN until a status has been stored. valueOf needs the stored text to be a constant name,
     * which setStatus ensures by writing name().
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status    = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs  = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(KEY_STATUS)))
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * The next EXPAND or SAVE acts on this list, until broadcastLoaded or broadcastExpanded
     * replaces it.
     */
    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as busy here and as saving in isSaving, since an expansion can end with
     * a save.
     */
    static boolean isBusy(ContextWrapper context)
    {
        PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcaster.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While SAVING, the loader field holds the saver, so it is left alone. If it were marked
        // CANCELLED, end would keep that state instead of FINISHED. The loader is only flagged;
        // the expander's cancel also drops a connection in progress.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.isPending()) || (playlistLoader.isRunning())))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning())))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so the cancel reaches the
        // request that is running now. The CANCEL intent is still passed on to super and queued,
        // and onHandleIntent does nothing with it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Stored first, so isBusy reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename      = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; the 0 from getLoadIntent disables the
                // limit.
                long   maxAgeMillis  = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLISECS);

                // broadcastError leaves out EXTRA_FILENAME when the name is null.
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // playlistExpander may be one that an earlier EXPAND on this instance left
                    // behind. A loader cancelled between load and readPlaylist makes readPlaylist
                    // return null. It is reported here as a cancel, not as a load that failed.
                    if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        broadcastLoaded(playlist, filename);
                    }
                    else
                    {
                        // Reached only without a cancel. EXTRA_STATUS then carries the reason
                        // loadPlaylist stored: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();

                        notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING makes isBusy and isSaving both true until the expansion, and any save
                // after it, ends.
                setStatus(PlaylistStatus.EXPANDING);
                Resources resources = null;
                Playlist expandedPlaylist = null;
                // Read once into a local, so a later setPlaylist cannot swap the list
                // partway through the expansion.
                Playlist playlist = currentPlaylist;

                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    // An id left at 0 names no array. getStringArray needs real ids, so the sender
                    // must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename  = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. savePlaylist then reports
                    // ERROR_SAVING instead of saving.
                    boolean savePlaylist = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that came before the expansion started ends the request here, and
                    // nothing is fetched.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        resources = getResources();

                        if (resources != null)
                        {
                            // Built with the source's id and name, so the result isSameAs the
                            // source list and AudioService can match them.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Index, position and modes are copied so playback can go on from
                                // the same place in the expanded list.
                                playlistExpander.currentIndex = playlist.currentIndex;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                playlistExpander.currentPosition = playlist.currentPosition;
                                // addTracks blocks on one HTTP fetch for each "playlist" entry.
                                // build gives null unless the expander ended FINISHED, so a failed
                                // fetch leads to ERROR_EXPANDING below.
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after addTracks, because a cancel may have arrived during the
                    // fetches. Then the expander's state is CANCELLED and build has returned null.
                    if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the source list. broadcastExpanded then makes the
                        // expanded list current. When a save follows, the final status is SAVED or
                        // ERROR_SAVING, not EXPANDED.
                        AudioService.onPlaylistExpanded(playlist);
                        this.broadcastExpanded(playlist, expandedPlaylist);
                        if (savePlaylist)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No list was loaded or set, so there is nothing to expand.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Set here as well as in savePlaylist, so a request without a list or name still
                // passes through SAVING before ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the header load fails, is cancelled or is too old, or when an I/O error
     * occurs. A reported failure sets ERROR_LOADING; after a cancel the status is left as it was,
     * so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        // Replaces the loader field, so a cancel from now on flags this loader.
        this.playlistLoader = new Playlist.PlaylistLoader();
        if ((this.playlistLoader != null))
        {
            try
            {
                // Taken before the file is read, so the read time does not add to the age.
                long currentTime = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
                {
                    long age = currentTime - this.playlistLoader.timestamp;
                    // Example with the default limit: a file saved 25 hours ago has age 90,000,000
                    // ms, more than 86,400,000, so it is STALE. A negative age, from a save time
                    // later than now, also counts as stale. With maxAgeMillis 0 there is no check.
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // readPlaylist parses the JSON body. If it cannot be parsed, it throws an
                    // IOException, which the catch below turns into ERROR_LOADING.
                    playlist = this.playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (this.playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fileNotFoundException)
            {
                // FileNotFoundException is an IOException, so it must be caught before the general
                // handler, or it would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean error = false;

        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // The save also goes through the shared loader field. onDestroy sees it there and,
            // because the status is SAVING, leaves it unflagged.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if ((this.playlistLoader != null))
                try
                {
                    this.playlistLoader.save(this, filename);
                    // Reached only when save returned without throwing. Any IOException, including
                    // a wrapped JSONException, goes to the error path.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException ioException)
                {
                    error = true;

                    ioException.printStackTrace();
                }
        }
        else
        {
            // A null list or an empty or null name counts as a failed save.
            error = true;
        }
        if (error)
        {
            // The status is stored before broadcastError reads it for EXTRA_STATUS.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_SAVED);
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastLoaded(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            Intent loadedIntent = new Intent();

            loadedIntent.setAction(BROADCAST_LOADED);
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // Stored before sending so a receiver calling getPlaylist gets this playlist.
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastExpanded(Playlist sourcePlaylist, Playlist expandedPlaylist)
    {
        if ((sourcePlaylist != null) && (expandedPlaylist != null))
        {
            Intent expandedIntent = new Intent();

            expandedIntent.setAction(BROADCAST_EXPANDED);
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            // As in broadcastLoaded, the expanded list is made current before the broadcast, so a
            // receiver calling getPlaylist gets it.
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();

        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory("android.intent.category.DEFAULT");
        // broadcastError reads the status field, so every caller sets the status first.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void saveStatusPreference(String prefKey, PlaylistStatus prefValue)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;

        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(prefKey, prefValue.name());
                // commit writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // The field feeds this instance's broadcasts, and the preference feeds getStatus in other
        // components. Both change together.
        status = newStatus;
        saveStatusPreference(KEY_STATUS, newStatus);
    }

    /**
     * Null until a list is loaded, expanded or set through setPlaylist.
     */
    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }
}
