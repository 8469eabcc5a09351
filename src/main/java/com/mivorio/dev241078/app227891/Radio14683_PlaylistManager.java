/*
 * Runs playlist work on IntentService's single worker thread: a LOAD intent reads a playlist file,
 * an EXPAND intent builds a larger playlist from string-array resources, and a SAVE intent writes
 * the held playlist to a file. Outcomes go out as local broadcasts whose actions and extras carry
 * the prefixes below. Each step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so the static helpers can read progress from any context. CANCEL is acted on
 * in onStartCommand on the main thread, so it can reach loader or expander work that
 * onHandleIntent is still running. The current playlist lives in a static field that outlives any
 * one service instance.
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

public class Radio14683_PlaylistManager extends IntentService {
	
	/**
	 * Used for both request actions and broadcast actions; getActionPrefix returns it to other
	 * code.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev241078.app227891.Radio14683.PlaylistManager.";
	
	// Extras use a prefix without the "Radio14683." part
	private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app227891.PlaylistManager.";
	
	/**
	 * The status is stored under the STATUS key as the enum constant's name.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev241078.app227891.Radio14683.PlaylistManager";
	private static final String PREFERENCES_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. It applies only when a LOAD intent has no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	private LocalBroadcaster broadcaster;
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread. Nothing in this class resets it, so once set, every later LOAD or EXPAND handled by
	 * the same instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared between the two threads, so onStartCommand and onDestroy can cancel whatever the
	 * worker is running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so getLoadedPlaylist still returns the last loaded or expanded playlist after the
	 * service has stopped and a new instance handles a later EXPAND or SAVE.
	 */
	private static Playlist loadedPlaylist;
	
	public Radio14683_PlaylistManager() {
		super("Radio14683_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio14683_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the loader finishes neither cancelled nor failed and the file's
	 * age passes the limit; in that case it also sets FRESH and passes the playlist to
	 * AudioService. Otherwise it returns null with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left at LOADING after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
	    playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so age is measured from the moment the load
				// started.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the open was cancelled, no status is set here. If it failed, status becomes
				// ERROR_LOADING. Either way null is returned.
				if (!playlistLoader.isCancelled()
				&& !playlistLoader.hasFailed()) {
					final long ageMillisecs = now - playlistLoader.timestamp;
					// Example: with the one-day limit and a timestamp two hours old, age is
					// 7,200,000 ms and the playlist is FRESH; at 25 hours it is 90,000,000 ms and
					// STALE. A timestamp later than now gives a negative age, which is STALE
					// whenever the limit is positive.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = playlistLoader.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast that carries the filename as given.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
		    	// Returning here keeps a successful save from falling through to the error path
		    	// below.
		    	return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the arguments are rejected or when save throws an IOException.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The status extra is read from the current field, so callers must call updateStatus before
	 * this to report the right state.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
    
    /**
     * commit writes synchronously, so the new status is stored before the caller goes on to
     * broadcast.
     */
    private void putStatusPreference(String name, PlaylistStatus status) {
    	SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (pref != null) {
    		SharedPreferences.Editor edit = pref.edit();
    		if (edit != null) {
    			edit.putString(name, status.name());
    			edit.commit();
    		}
    	}
    }
    
    private void updateStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatusPreference(PREFERENCES_STATUS, status);
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    static void setLoadedPlaylist(Playlist loaded) {
    	loadedPlaylist = loaded;
    }
    
    /**
     * Returns UNKNOWN when the key is absent; a stored string that is not an enum name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences pref = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (pref != null && pref.contains(PREFERENCES_STATUS)) {
    		return PlaylistStatus.valueOf(pref.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    /**
     * Reads the stored status rather than the field, so it needs only a context and not a running
     * service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcaster.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While saving, a pending or running loader is left alone so the file write is not
    	// aborted; the expander is cancelled in every state.
    	if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
    	}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
        		// stopSelf ends the service, which runs onDestroy above.
        		stopSelf();
        	}
    	}
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		
	        if (ACTION_SAVE.equals(action)) {
	            // SAVING is set here and again inside savePlaylist when its arguments pass.
	            updateStatus(PlaylistStatus.SAVING);
	            savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
	            
	        } else if (ACTION_LOAD.equals(action)) {
	        	updateStatus(PlaylistStatus.LOADING);
	        	
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// The default applies only when the extra is absent; intents from createLoadIntent
	        	// always carry 0.
	        	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	        	if (filename == null || "".equals(filename)) {
		    		updateStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    		
	        	} else {
		        	final Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
		        	// The flag is checked only after loadPlaylist returns, so a cancel that
		        	// arrives mid-load is still reported as CANCELLED_LOADING.
		        	if (cancelled) {
		        		updateStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		        		
		        	} else if ((playlistLoader == null || !playlistLoader.isCancelled())
		        	&& (playlistExpander == null || !playlistExpander.isCancelled())) {
		        		if (loaded != null) {
				        	Intent broadcasterIntent = new Intent();
				    		broadcasterIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				    		broadcasterIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// The static field is set before sending, so a receiver that calls
				    		// getLoadedPlaylist gets this playlist.
				    		loadedPlaylist = loaded;
				        	broadcasterIntent.putExtra(EXTRA_FILENAME, filename);
				        	broadcasterIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
				        	broadcaster.sendBroadcast(broadcasterIntent);
		        		} else {
		        			Intent broadcasterIntent = new Intent();
		        			broadcasterIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        			broadcasterIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			// The status is whatever loadPlaylist left: STALE, NOT_FOUND,
		        			// or ERROR_LOADING.
		        			broadcasterIntent.putExtra(EXTRA_STATUS, status.name());
		        			broadcasterIntent.putExtra(EXTRA_FILENAME, filename);
		        			broadcaster.sendBroadcast(broadcasterIntent);
		        		}
		        	} else {
		        		updateStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		        	}
	        	}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	updateStatus(PlaylistStatus.EXPANDING);
	        	
    			final Playlist loaded = getLoadedPlaylist();
	        	if (loaded != null) {
	        		final String playlistId = loaded.id;
		        	// A missing extra leaves 0, which Resources.getStringArray rejects with
		        	// NotFoundException, so callers must supply all four array ids.
		        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	// Only an empty filename is refused here; a null filename still yields true if
		        	// the flag is set, and savePlaylist then ends in ERROR_SAVING.
		        	final boolean saveAfterExpanding = (!"".equals(filename) && intent
		        			.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		        	
		        	Playlist expanded = null;
		        	// A cancel that came before this point returns without creating an expander.
		        	if (cancelled) {
		        		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, loaded.id);
		        		return;
		        		
		        	} else if (loaded != null) {
		        		final Resources resources = getResources();
			        	if (resources != null) {
				        	playlistExpander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
				        	if (playlistExpander != null) {
					        	String[] files = resources.getStringArray(filesResId);
					        	String[] titles = resources.getStringArray(titlesResId);
					        	String[] descriptions = resources.getStringArray(descriptionsResId);
					        	String[] trackTypes = resources.getStringArray(trackTypesResId);
					        	
					        	playlistExpander.description = loaded.description;
					        	playlistExpander.imageUrl = loaded.imageUrl;
					        	playlistExpander.author = loaded.author;
					        	playlistExpander.link = loaded.link;
					        	
					        	expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
				        	}
			        	}
		        	}
		        	
					// A cancel during addTracks or build is only noticed here, after build has
					// returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
				        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, playlistId);
				        
					} else if (expanded != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(loaded);
						
	        			if (expanded != null) {
				        	Intent broadcasterIntent = new Intent();
				    		broadcasterIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    		broadcasterIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// The expanded playlist replaces the stored one before the broadcast,
				    		// so later EXPAND and SAVE intents work on it.
				    		loadedPlaylist = expanded;
				        	broadcasterIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				        	broadcaster.sendBroadcast(broadcasterIntent);
				        	
	        			}
	        			
	        			// The save runs after the EXPANDED broadcast, and its SAVED or
	        			// ERROR_SAVING status replaces EXPANDED.
	        			if (saveAfterExpanding) {
	        				savePlaylist(expanded, filename);
	        			}
	        			
				        
				    } else {
				        updateStatus(PlaylistStatus.ERROR_EXPANDING);
				        broadcastError(null, playlistId);
				        
				    }
	        	} else {
			        // With no playlist loaded, the error broadcast carries neither filename nor
			        // playlist id.
			        updateStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, null);
	        	}
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancellation is handled in onStartCommand
	        }
    	}
    }
}
