/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. Each step
 * records a status through setStatus, which mirrors it into shared preferences so the static
 * getStatus helpers can read it from other components. A loaded or expanded playlist becomes the
 * static currentPlaylist, and EXPAND and SAVE work from it, so a LOAD (or setCurrentPlaylist) must
 * come first. Results go out as local broadcasts whose STATUS extra is the status set just before.
 * CANCEL is caught in onStartCommand on the main thread, which flags the loader and expander the
 * worker is checking.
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
 * Background service that loads, expands and saves playlists. Its progress is kept in shared
 * preferences and reported through local broadcasts.
 */
public class Radio33500_PlaylistManager extends IntentService {

    public Radio33500_PlaylistManager () {
        super("Radio33500_PlaylistManager");
    }

    private final static String PREFIX = "com.mivorio.dev241078.app227891.Radio33500.PlaylistManager";
    /**
     * Extra keys use this shorter prefix while actions and broadcasts use PREFIX, so receivers
     * must build each kind of key from the matching prefix.
     */
    private final static String EXTRA_PREFIX = "com.mivorio.dev241078.app227891.PlaylistManager";


    private LocalBroadcaster broadcaster = null;

    /**
     * The worker thread writes these fields and onStartCommand and onDestroy read them on the main
     * thread, which is why they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept static because IntentService stops itself once its queue is empty; the playlist has to
     * outlive that instance for later EXPAND and SAVE requests.
     */
    private static Playlist currentPlaylist = null;

    public static String getActionPrefix() {
        return PREFIX + ".";
    }

    static Intent createLoadIntent (Context context, String fileName) {
        Intent intent = new Intent(PREFIX + ".action.LOAD");
        intent.setClass(context, Radio33500_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + ".extra.FILENAME", fileName);
        // A zero maximum age turns off the staleness check in loadPlaylist, so intents built here
        // load a playlist of any age. The 24-hour default in onHandleIntent applies only to
        // intents that lack this extra.
        intent.putExtra(EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS", (long)(0));
        
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();

        if ((PREFIX + ".action.LOAD").equals(action)) {
            // LOADING is recorded before the file name is validated, so even an early error
            // appears as a change away from LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_PREFIX + ".extra.FILENAME");
            final long maxAgeMillisecs = intent.getLongExtra (EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS", 24 * 3600000);

            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

            // When its loader was cancelled, loadPlaylist returns null without setting a status,
            // and this check reports that case as CANCELLED_LOADING rather than
            // PLAYLIST_NOT_LOADED.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // The STATUS extra carries whatever loadPlaylist left: STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (playlist == null) {
                final Intent broadcast = new Intent();

                broadcast.setAction(PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_PREFIX + ".extra.STATUS", status.name());
                broadcast.putExtra(EXTRA_PREFIX + ".extra.FILENAME", fileName);
                broadcaster.sendBroadcast(broadcast);

                return;
            }
            
            if (playlist == null) return;

            final Intent broadcast = new Intent();

            broadcast.setAction(PREFIX + ".broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced before the broadcast goes out, so a receiver that
            // calls getCurrentPlaylist gets the new one.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PREFIX + ".extra.FILENAME", fileName);
            broadcast.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(broadcast);
            return;
        }
        if ((PREFIX + ".action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion starts from whatever the last load, expansion or setCurrentPlaylist left.
            // With none, it ends as ERROR_EXPANDING with no file name or id.
            final Playlist original = currentPlaylist;

            if (original == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String id = original.id;

            // Each of the four IDs must name a string array resource; with the default 0,
            // getStringArray throws Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_PREFIX + ".extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + ".extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID", 0);
            final String fileName = intent.getStringExtra(EXTRA_PREFIX + ".extra.FILENAME");
            // A null file name passes the empty-string test. With the flag set, it then reaches
            // savePlaylist, which rejects it as ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING", false);

            Playlist playlist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                return;
            } else {
                final Resources res = this.getResources();

                if (res == null) {
                    playlist = null;
                } else {
                    // The expander is stored in the field before tracks are added, so a CANCEL
                    // that arrives during the build can reach it.
                    expander = new Playlist.PlaylistExpander(original.id, original.name);

                    if (expander == null) {
                        playlist = null;
                    } else {
                        final String[] fileNames = res.getStringArray(filesResId);
                        final String[] labels = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.description = original.description;
                        expander.imageUrl = original.imageUrl;
                        expander.link = original.link;
                        expander.category = original.category;
                        // The built playlist keeps the original's id, name, description, image,
                        // link and category, and takes its tracks from the four parallel arrays.
                        playlist = expander.addTracks(fileNames, labels, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked again after the build because onStartCommand may have cancelled the expander
            // while addTracks or build was running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(original);

                if (playlist != null) {
                    final Intent broadcast = new Intent();

                    broadcast.setAction(PREFIX + ".broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }

                if (saveAfterExpanding)
                    savePlaylist(playlist, fileName);

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
            return;
        }
        if ((PREFIX + ".action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the current shared playlist. A null playlist or a missing file name ends as
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + ".extra.FILENAME"));
            return;
        }
        if ((PREFIX + ".action.CANCEL").equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before the intent is
        // queued, so a CANCEL takes effect while the worker is busy. The intent is still passed to
        // super and queued, and onHandleIntent then does nothing with it.
        if (intent != null && (PREFIX + ".action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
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
        // A loader that is saving is left alone, so destroying the service does not cut off a save
        // in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * These helpers read the preference file rather than the service's fields, so they work
     * without a running instance and report the last status any instance wrote.
     */
    static boolean isLoadingOrExpanding (ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding (ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    private void broadcastSaved(String fileName) {
        final Intent broadcast = new Intent();

        broadcast.setAction(PREFIX + ".broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + ".extra.FILENAME", fileName);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcast = new Intent();

        broadcast.setAction(PREFIX + ".broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS reflects the field at send time, so callers must call setStatus before
        // broadcastError.
        broadcast.putExtra(EXTRA_PREFIX + ".extra.STATUS", status.name());

        if (fileName != null)
            broadcast.putExtra(EXTRA_PREFIX + ".extra.FILENAME", fileName);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", playlistId);

        broadcaster.sendBroadcast(broadcast);
    }

    static PlaylistStatus getStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reads the same preference file that putStatus writes.
        final SharedPreferences prefs = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);

        // A missing key yields UNKNOWN; a stored string that is not a PlaylistStatus constant
        // makes valueOf throw IllegalArgumentException.
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void putStatus (String prefIdentifier, PlaylistStatus status2put) {
        final SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(prefIdentifier, status2put.name());
                // commit writes synchronously, so a reader sees the new status as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void setStatus (PlaylistStatus status2set) {
        status = status2set;
        putStatus("STATUS", status2set);
    }

    private void savePlaylist (Playlist playlist, String fileName) {

        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Storing the saving loader in the field, together with the SAVING status, keeps onDestroy
        // from cancelling it.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null)
            return;

        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
    }

    private Playlist loadPlaylist (String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader == null)
            return null;

        try {
            // The time is taken before the load, so the time spent reading the file is not counted
            // in the playlist's age.
            long currTimeMillisecs = System.currentTimeMillis();

            loader.load(this, fileName);

            if (loader.isCancelled())
                return null;

            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            long timeRead = loader.timestamp;
            long playlistAge = currTimeMillisecs - timeRead;

            // With the default maximum of 86,400,000 ms, a timestamp 25 hours old gives an age of
            // 90,000,000 and the result is STALE. A timestamp in the future gives a negative age
            // and is also STALE.
            if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException fex) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first to
            // report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
