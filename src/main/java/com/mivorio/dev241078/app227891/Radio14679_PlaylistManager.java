/*
 * Runs playlist jobs (load from a file, expand with tracks from string-array resources, save to a
 * file, cancel) on the IntentService worker thread, one intent at a time, and reports each outcome
 * as a local broadcast. Progress lives in a volatile status field that setStatus also writes to
 * private SharedPreferences, so the static readers can check it from any component without a
 * service instance. The static currentPlaylist passes results between jobs: a successful load sets
 * it, expansion reads it and then replaces it, and save writes it out. Cancel requests are seen in
 * onStartCommand on the main thread, which sets flags that the worker checks after each step.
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

public class Radio14679_PlaylistManager extends IntentService {
	
    /**
     * Static, so it outlives a single service instance and is shared by the load, expand and save
     * paths; it stays null until a load succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError sends its name, so it must be set before any error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by onStartCommand on the main thread, and read by the worker in
     * onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Holds the latest loader and expander so that onStartCommand and onDestroy can cancel work
     * the worker thread is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcaster broadcastManager;
    
	private static final String ACTION_PREFIX = "com.mivorio.dev241078.app227891.Radio14679.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String PRIVATE_PREFS_NAME = "com.mivorio.dev241078.app227891.Radio14679.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
	private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app227891.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String BROADCAST_PREFIX = "com.mivorio.dev241078.app227891.Radio14679.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    public Radio14679_PlaylistManager() {
        super("Radio14679_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the age check in loadPlaylist; an intent without this extra gets
     * the default of 8640000 * 10 = 86,400,000 ms in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio14679_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns the playlist only when the load is neither cancelled nor failed and the file is
     * young enough; otherwise it returns null and leaves the reason in status (STALE, NOT_FOUND or
     * ERROR_LOADING). After a cancel without a failure, the status stays LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    	Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
            	// The time is read before the load starts, so age is measured from the start of
            	// the load. Example: if the file's timestamp is 5,000 ms earlier, then age =
            	// 5,000, which passes a limit of 86,400,000.
            	long timeMillis = System.currentTimeMillis();
            	loader.load(this, filename);
            	if (!loader.isCancelled() && !loader.hasFailed()) {
            		long age = timeMillis - loader.timestamp;
            		// A limit of zero or less accepts any age. A negative age, which means the
            		// timestamp is later than now, fails whenever a limit is set.
            		if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                		playlist = loader.readPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
            			// AudioService hears about the playlist here, before onHandleIntent stores
            			// it in currentPlaylist and broadcasts it.
            			AudioService.onPlaylistLoaded(playlist);
            		} else {
                		setStatus(PlaylistStatus.STALE);
            		}
            	} else if (loader.hasFailed()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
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
    
    public static String getPrefix() {
    	return PRIVATE_PREFS_NAME + ".";
    }
    
    /**
     * Reads the status from the preferences that setStatus writes, and gives UNKNOWN when no
     * status has been stored yet. valueOf throws if the stored text is not a constant name, but
     * putStatus only stores names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences privatePreferences = context.getSharedPreferences(PRIVATE_PREFS_NAME, Context.MODE_PRIVATE);
	    if (privatePreferences != null) {
	    	if (privatePreferences.contains(PREF_STATUS)) {
	    		String stored = privatePreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
	    		status = PlaylistStatus.valueOf(stored);
	    	}
	    }
    	return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException all reach ERROR_SAVING and an
     * error broadcast. Only success returns early with SAVED. The loader field is replaced here,
     * and onDestroy does not cancel it while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
            	return;
            }
            try {
            	loader.save(this, filename);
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
    
    private void broadcastPlaylistSaved(final String filename) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Receivers learn the cause from the status name. The filename and playlist id are added only
     * when they are non-null.
     */
    private void broadcastError(final String filename, final String playlist_id) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlist_id != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
    	}
    	broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes synchronously, so once setStatus returns, other components reading the
     * preferences see the new status.
     */
    private void putStatus(final String key, final PlaylistStatus status) {
    	SharedPreferences privatePreferences = getSharedPreferences(PRIVATE_PREFS_NAME, Context.MODE_PRIVATE);
	    if (privatePreferences != null) {
	    	SharedPreferences.Editor privatePreferencesEditor = privatePreferences.edit();
	    	if (privatePreferencesEditor != null) {
	    		privatePreferencesEditor.putString(key, status.name());
	    		privatePreferencesEditor.commit();
	    	}
	    }
    }
    
    private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the stored status, not the field, so they work from any ContextWrapper,
	 * even when no service is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
	    return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
	    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    // Must be set before any intent is handled, because every broadcast goes through it.
	    broadcastManager = LocalBroadcaster.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled unless a save is in progress, so that a save is
		// not cut off halfway. An unfinished expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
	    super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
        		// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
        		// load.
        		setStatus(PlaylistStatus.LOADING);

        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 8640000L * 10L);
        		if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
        		} else {
        			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                	// Cancellation wins over the result: even a playlist that loaded is dropped,
                	// and currentPlaylist stays unchanged. The expander checked here may be left
                	// over from an earlier expand intent.
                	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} else {
                        if (playlist != null) {
                        	Intent broadcastIntent = new Intent();
                        	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	// currentPlaylist changes on this path only after a successful load
                        	// that was not cancelled.
                        	currentPlaylist = playlist;
                        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        	broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                        	Intent broadcastIntent = new Intent();
                        	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        	broadcastManager.sendBroadcast(broadcastIntent);
                        }        			
                	}
        		}
        	} else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		
        		// A local copy, so that a call to setCurrentPlaylist during expansion does not
        		// change which playlist is expanded.
        		final Playlist originalPlaylist = currentPlaylist;
        		if (originalPlaylist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		} else {
                String originalId = originalPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                boolean savePlaylist = false;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check when the flag is set, and savePlaylist then
                // reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    savePlaylist = true;
                }

        		Playlist newPlaylist = null;
            	// A cancel that arrived before this point stops the job before any resources are
            	// read.
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, originalPlaylist.id);
            		return;
            	} else if (originalPlaylist != null) {
            		Resources resources = getResources();
            		if (resources != null) {
                        // The new playlist keeps the original's id and name, and the lines below
                        // copy its description, image, author and album.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                        if (expander != null) {
                        	String[] files = resources.getStringArray(filesResId);
                        	String[] titles = resources.getStringArray(titlesResId);
                        	String[] descriptions = resources.getStringArray(descriptionsResId);
                        	String[] trackTypes = resources.getStringArray(trackTypesResId);
                        	// Reads the volatile field once, so the build works on one expander
                        	// object.
                        	Playlist.PlaylistExpander currentExpander = expander;
                        	currentExpander.description = originalPlaylist.description;
                        	currentExpander.imageUrl = originalPlaylist.imageUrl;
                        	currentExpander.author = originalPlaylist.author;
                        	currentExpander.album = originalPlaylist.album;
                            newPlaylist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
            		}
            	}
            	// A cancel that arrived while the tracks were being added takes priority over the
            	// built playlist.
            	if (expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               		broadcastError(null, originalId);
            	} else if (newPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
	            	// AudioService receives the original playlist before currentPlaylist is
	            	// replaced by the expanded one.
	            	AudioService.onPlaylistExpanded(originalPlaylist);
                    if (newPlaylist != null) {
                    	Intent broadcastIntent = new Intent();
                    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	currentPlaylist = newPlaylist;
                    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    	broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the expanded broadcast, so receivers see EXPANDED first
                    // and then SAVED or an error.
                    if (savePlaylist) {
                    	savePlaylist(newPlaylist, filename);
                    }
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
               		broadcastError(null, originalId);
            	}
        		}
        	} else if (ACTION_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
        		// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
        		// ERROR_SAVING.
        		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        	} else if (ACTION_CANCEL.equals(action)) {
        		// cancellation is handled in onStartCommand()
        	}
        }
	}

	/**
	 * Runs on the main thread for every start, even while the worker is busy, so a cancel takes
	 * effect at once. The cancel intent is still queued by super and later reaches onHandleIntent,
	 * which does nothing with it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// overridden to provide cancel 'interrupts' to onHandleIntent()
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
            	if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	if (expander != null) expander.cancel();
                stopSelf();
        	}
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
