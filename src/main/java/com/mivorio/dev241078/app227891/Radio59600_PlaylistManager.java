/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll progress through readStatus and the isLoading, isExpanding and isSaving helpers without
 * binding. The loaded or expanded playlist lives in a static field shared across service
 * instances; expand and save work on whatever that field holds, so a successful load or
 * setCurrentPlaylist must come first. Cancel requests are caught in onStartCommand on the main
 * thread, so they can flag a running load or expand task while onHandleIntent is still blocked in
 * it.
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

public class Radio59600_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev241078.app227891.Radio59600.PlaylistManager.";
	/**
	 * Extras use a different prefix from actions, so callers must use these constants rather than
	 * build keys from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app227891.PlaylistManager.extra.";
	/**
	 * Name of the preferences file that persists the status, so the static status helpers can read
	 * it without a service instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev241078.app227891.Radio59600.PlaylistManager";

    // Intent actions
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	// Intent broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Intent extras
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private final static String PREF_KEY_STATUS = "STATUS";
	/**
	 * 1*24*60*60*1000 = 86,400,000 ms, which fits in int arithmetic before widening; it applies
	 * only when a load intent omits the max-age extra.
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000; // 1 day

    /**
     * Static, so it outlives each service instance for the life of the process and is shared by
     * the static accessors and every intent.
     */
    private static Playlist currentPlaylist = null;
    
    private LocalBroadcaster broadcaster = null;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled = false;
    /**
     * broadcastError reads this field, so setStatus must run before each error broadcast to report
     * the right value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for both loading and saving; onDestroy checks for SAVING so that an
     * in-progress save is not cancelled.
     */
    private volatile Playlist.PlaylistLoader loadTask = null;
    private volatile Playlist.PlaylistExpander expandTask = null;

    public static String getActionPrefix()
    {
    	return ACTION_PREFIX;   	
    }

    private void broadcastPlaylistSaved(String filename)
    {
    	// Notify caller that playlist has been saved
		Intent broadcastSaved = new Intent();
		broadcastSaved.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastSaved.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastSaved);    	
    }
    
    /**
     * Extras for filename and playlist id are added only when non-null, so receivers must allow
     * for either to be absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
		Intent broadcastError = new Intent();
		broadcastError.setAction(BROADCAST_ERROR);
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastError.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastError.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {	
			broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		}
		broadcaster.sendBroadcast(broadcastError);
    }
    
    /**
     * Returns UNKNOWN when the preference is missing; setStatus only stores enum names, so valueOf
     * gets a matching name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(pref.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}   	
		return result;
    }
    
    /**
     * commit() writes synchronously, so the status is persisted before the worker moves on to the
     * next step.
     */
    private void putStatusPref(String key, PlaylistStatus status2)
    {
    	SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (pref != null) {
    		SharedPreferences.Editor editor = pref.edit();
    		if (editor != null) {
    			editor.putString(key, status2.name());
    			editor.commit();
    		}
    	}   	
    }
    
    private void setStatus(PlaylistStatus status2)
    {
		status = status2;
		putStatusPref(PREF_KEY_STATUS, status2);    	
    }

    static Intent createLoadIntent(Context context, String filename)
    {
		Intent load = new Intent(ACTION_LOAD, null, context, Radio59600_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return load;
    }
    
    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an I/O error. All but
     * a cancel set a status, so a cancel leaves the caller's LOADING in place. The time
     * is read before loading so load time does not count toward age.
     */
    private Playlist loadPlaylist(String filepath, long maxAge)
    {
    	Playlist loadedPlaylist = null;
    	// Assigned to the field before load() so onStartCommand and onDestroy can flag it as
    	// cancelled while it runs.
    	loadTask = new Playlist.PlaylistLoader();
    	if (loadTask != null) {
    		try {
    			final long now = System.currentTimeMillis();
				loadTask.load(this, filepath);
				if (loadTask.isCancelled() || loadTask.hasFailed()) {
					if (!loadTask.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
					loadedPlaylist = null;
				} else {
					final long timestamp = loadTask.timestamp;
			    	// Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms ago, age
			    	// exceeds maxAge and the result is STALE; a timestamp in the future gives a
			    	// negative age and is also STALE; a maxAge of 0 or less skips the check.
			    	final long age = now - timestamp;
			    	if (maxAge > 0 && (age < 0 || age > maxAge)) {
			    		setStatus(PlaylistStatus.STALE);
			    		loadedPlaylist = null;
			    	}else {
			    		loadedPlaylist = loadTask.readPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
			    		// AudioService is told before onHandleIntent sends the loaded broadcast.
			    		AudioService.onPlaylistLoaded(loadedPlaylist);
			    	}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return loadedPlaylist;
    }
    
    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast carrying the filename; on success SAVED is set and the saved broadcast sent.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null)
				return;
			try {
				loadTask.save(this,  filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as both loading and saving, since an expand may end in a save.
     */
    static boolean isLoading(ContextWrapper context) {
    	final PlaylistStatus status2 = readStatus(context);
    	return (status2 == PlaylistStatus.LOADING || status2 == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
    	final PlaylistStatus status2 = readStatus(context);
    	return (status2 == PlaylistStatus.SAVING || status2 == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }

	public Radio59600_PlaylistManager() {
		super("Radio59600_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this, so no intent can be handled before onCreate has run.
		broadcaster = LocalBroadcaster.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancelling only sets the task's state; the task itself has to notice it and stop.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isRunning() || loadTask.isPending()))
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) expandTask.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before validation, so an empty filename still passes through
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filepath = intent.getStringExtra(EXTRA_FILENAME);
				// Intents from createLoadIntent pass 0 and so skip the age check; other callers
				// get one day unless they set the extra.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filepath == null || "".equals(filepath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filepath, null);
					return;
				} else {
					final Playlist loadedPlaylist = loadPlaylist(filepath, maxAge);
					// Any of three signals counts as a cancel: the service flag, the loader's
					// state, or an expander still held from an earlier intent in this instance.
					if (!cancelled &&
						 !(loadTask != null && loadTask.isCancelled()) &&
						 !(expandTask != null && expandTask.isCancelled())) {
						if (loadedPlaylist != null) {
				    		// Notify caller that playlist has been loaded
				    		Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// currentPlaylist is replaced only on a successful load, before
				    		// receivers are notified.
				    		currentPlaylist = loadedPlaylist;
				    		broadcastIntent.putExtra(EXTRA_FILENAME, filepath);
				    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				    		broadcaster.sendBroadcast(broadcastIntent);					
						} else {
				    		// Notify caller that load failed for some reason
				    		Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// This is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
				    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				    		broadcastIntent.putExtra(EXTRA_FILENAME, filepath);
				    		broadcaster.sendBroadcast(broadcastIntent);					
						}
						return;
					} else {
						// A cancelled load is reported as an error broadcast carrying
						// CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filepath, null);
						return;
					}
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
				;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so a concurrent setCurrentPlaylist cannot switch the source
				// partway through the expand.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String sourceId = sourcePlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
		            // Saving after expansion needs the boolean extra and a filename other than the
		            // empty string; savePlaylist then rejects a null name.
		            final boolean saveAfterExpanding = (!"".equals(saveFilename)) &&
		            								   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            Playlist newPlaylist = null;
					boolean failed = false;
					// A cancel that arrived before expansion begins is reported with the source
					// playlist's id.
					if (cancelled) {
						failed = true;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist == null) {
						failed = true;
					} else {
						Resources res = getResources();
						if (res == null) {
							failed = true;
						} else {
							// The expander takes the source id and name; the other metadata is
							// copied onto it before tracks are added.
							expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expandTask == null) {
								failed = true;;
							} else {
								final String[] files =  res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypeNames = res.getStringArray(trackTypesResId);
								expandTask.author = sourcePlaylist.author;
								expandTask.imageUrl = sourcePlaylist.imageUrl;
								expandTask.category = sourcePlaylist.category;
								expandTask.link = sourcePlaylist.link;;
								// The four resource arrays are passed in the same order as the
								// four resource-id extras.
								newPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypeNames).build();
							}
						}
					}
					// A cancel flag set during expansion wins over a playlist that was built
					// anyway.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
						return;
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, not the newly built one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
		    			if (newPlaylist != null) {
				    		Intent broadcastExpanded = new Intent();
				    		broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    		broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Replaced before the broadcast so receivers that call
				    		// getCurrentPlaylist see the expanded playlist.
				    		currentPlaylist = newPlaylist;
				    		broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				    		broadcaster.sendBroadcast(broadcastExpanded);		    				
		    			}
			    		if (saveAfterExpanding) {
			    			// The save then sets SAVED or ERROR_SAVING over EXPANDED, and the
			    			// return skips the failure check below.
			    			savePlaylist(newPlaylist, saveFilename);
			    			return;
			    		}
					} else {
						failed = true;
					}
					if (failed) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);						
						broadcastError(null, sourceId);
					}
					return;
				} else {
					// With no current playlist the error carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist is null or
				// the filename is missing.
				setStatus(PlaylistStatus.SAVING);				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued; the CANCEL intent is still passed
		// to super and later ignored in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null) loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
				if (expandTask != null) expandTask.cancel();
				// stopSelf() with no start id stops the service whatever else is queued, which
				// leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
