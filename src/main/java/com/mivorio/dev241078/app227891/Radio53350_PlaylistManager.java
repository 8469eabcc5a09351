/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action. LOAD reads a file through a PlaylistLoader under an age limit. EXPAND builds a new
 * playlist from the current one plus four string-array resources and can then save it. SAVE writes
 * the current playlist. Every status change goes through setStatus, which keeps the status both in
 * a volatile field and in shared preferences, so the static helpers can read it without a service
 * instance. A CANCEL intent is caught in onStartCommand so it can stop work already running.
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


public class Radio53350_PlaylistManager
extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread; loadPlaylist and savePlaylist each put a new loader
	 * here.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;			   // loads and saves the playlist file
	private volatile Playlist.PlaylistExpander playlistExpander;		   // expands the playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	   // playlist status
	/**
	 * Set only by a CANCEL intent in onStartCommand; checked after a load and before an expansion
	 * starts.
	 */
	private volatile boolean cancelRequested;					           // flag to cancel a long-running call
	
	/**
	 * Static so it outlives a single service instance and the static accessors can reach it;
	 * replaced after a successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;						       // the currently loaded playlist
	
	private LocalBroadcaster localBroadcaster;							   // for broadcasting events
	
	public Radio53350_PlaylistManager()
	{
		// IntentService needs a name for its worker thread.
		super("Radio53350_PlaylistManager");
	}
	
    
    //*********************************************************************
	//
	// Static methods
	//
	//*********************************************************************
	/**
	 * Create an Intent to load a single playlist.
	 * 
	 * @param context
	 * @param fileName
	 * @return the load Intent
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		// A max age of 0 turns off the age check in loadPlaylist, unlike the one-day default used
		// when this extra is missing.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio53350_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	
	/**
	 * Gets the base for action names
	 * @return the action prefix
	 */
	public static String getActionPrefix()
	{
		// Only the action and broadcast constants below are built from this prefix; the extra keys
		// use their own prefix.
		return "com.mivorio.dev241078.app227891.Radio53350.PlaylistManager.";
	}
	
	
	/**
	 * Get the status stored in the preferences
	 * 
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		
		// Reads the stored status rather than a service field, so any component can call it, even
		// after the service has stopped.
		prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			result = PlaylistStatus.valueOf(name);
		}
		
		return result;
	}
	
	
	/**
	 * Set the current playlist
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// EXPAND takes this playlist as its source.
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Checks to see if the playlist is expanding.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * Checks to see if the playlist is loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status;
		boolean result;
		
		status = getStatus(context);
		result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	
	/**
	 * Checks to see if the playlist is saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status;
		boolean result;

		status = getStatus(context);
		result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

		return result;
	}


	//*********************************************************************
	//
	// IntentService overrides
	//
	//*********************************************************************
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast path sends through it.
		localBroadcaster = LocalBroadcaster.getInstance(this);
		
	}

	@Override
	public void onDestroy()
	{
		// The loader is left alone while the status is SAVING, because savePlaylist reuses the
		// same field for its write.
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();		
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Android may pass a null intent here; nothing is done in that case.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Gather load settings from intent
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is 24*60*60*1000 = 86,400,000 ms, one day;
				// createLoadIntent always passes 0.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				Playlist playlist = null;
				// A missing or empty filename goes straight to ERROR_LOADING without creating a
				// loader.
				if (filename != null && !"".equals(filename))
				{
					// Load the playlist from the local file
					playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancelled?
					if (cancelRequested || 
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
					{
						// A cancellation seen after the load overrides whatever status
						// loadPlaylist set, and the loaded playlist, if any, is dropped.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// Successfully loaded?
					if (playlist != null)
					{
						// Raise event to indicate it's loaded
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(Radio53350_PlaylistManager.ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast goes out, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcaster.sendBroadcast(broadcast);							
						}
					}
					// Not loaded successfully -- notify
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction(Radio53350_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcaster.sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Gather expansion settings from intent
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				boolean saveAfterExpanding;
				
				// EXPANDING is stored before the code checks that a current playlist exists.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Takes a snapshot of the static field, so a change to it during expansion does
				// not affect this run.
				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;

				if (oldPlaylist != null)
				{					
					String oldId = oldPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test: with the flag true,
					// savePlaylist then rejects it and sends ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelRequested)
					{
						// This check runs only before expansion starts; a cancel that arrives
						// during expansion is caught through the expander below.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					// Expand the playlist
					else if (oldPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The new playlist keeps the old id and name; the rest of the metadata
							// is copied over just below.
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (playlistExpander != null)
							{
								String[] files =	resources.getStringArray(filesResId);
								String[] titles =	resources.getStringArray(titlesResId);
								String[] descs =	resources.getStringArray(descriptionsResId);
								String[] tracks =	resources.getStringArray(trackTypesResId);

								// Local copy of the volatile field, so the calls below all use the
								// same expander.
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = oldPlaylist.description;
								expander.author = oldPlaylist.author;
								expander.imageUrl = oldPlaylist.imageUrl;
								expander.link = oldPlaylist.link;

								// addTracks returns an object with build(), and build() produces
								// the expanded playlist.
								newPlaylist = expander.addTracks(files, titles, descs, tracks).build();
							}
						}
					}

					// Cancelled?
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						// The expander cancelled during the run, so newPlaylist is discarded and
						// currentPlaylist stays the old one.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
						return;
					}
					
					// Re-broadcast
					if (newPlaylist != null)
					{
						// AudioService is told about the old playlist before currentPlaylist is
						// replaced below.
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(oldPlaylist);
						
						if (newPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(Radio53350_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcaster.sendBroadcast(broadcast);
						}
						
						// Save to a local file
						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast; savePlaylist then moves the
							// status on to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					}
				}
				else
				{
					// There is no current playlist to expand, so the error broadcast carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Gather playlist save settings from intent
				Playlist playlist = currentPlaylist;
				// Uses whatever currentPlaylist holds at this moment; a null playlist or filename
				// ends in ERROR_SAVING inside savePlaylist.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing -- cancel is handled in onStartCommand
			}
		}
		
	} // end onHandleIntent


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before IntentService queues the intent, so CANCEL
		// takes effect at once instead of waiting behind a running LOAD or EXPAND.
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_CANCEL.equals(action))
		{
			cancelRequested = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// Asks the service to stop, which leads to onDestroy; the CANCEL intent is still
			// queued below, and its branch in onHandleIntent does nothing.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	//*********************************************************************
	//
	// Private methods
	//
	//*********************************************************************
	/**
	 * Loads the local playlist
	 * 
	 * @param filename
	 *            playlist to load
	 * @param maxAgeMilliSecs
	 *            maximum age of the saved playlist; 0 or less for no limit
	 * @return the loaded playlist, or null if it was not loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist result = null;
		
		// Kept in the field so onStartCommand and onDestroy can cancel it while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before the load, so age is measured from when the load
				// started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Example: with a limit of 86,400,000 and a file saved 90,000,000 ms ago, age
					// > limit, so the status becomes STALE and null is returned; a negative age,
					// meaning a timestamp in the future, is also treated as stale.
					long age = now - playlistLoader.timestamp;
					
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The playlist is read only once it has been judged fresh.
						result = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent checks for
						// cancellation.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					// If the loader was cancelled without failing, the status stays LOADING here,
					// and onHandleIntent turns it into CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException extends IOException, so it has to be caught first to get
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

   
	/**
	 * Saves a playlist to a local file
	 * 
	 * @param playlist
	 *            to save
	 * @param filename
	 *            to save as
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips straight to the error path below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load loader in the field; onDestroy leaves it running because the
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returns early so that a successful save never reaches the error path.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Reached after invalid arguments or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Broadcasts a message indicating that a playlist was saved
	 * 
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(Radio53350_PlaylistManager.ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(broadcast);
	}
	
	
	/**
	 * Broadcast an error.
	 * 
	 * @param filename
	 *            name of local file
	 * @param playlistId
	 *            id of the playlist
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(Radio53350_PlaylistManager.ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which step failed; the filename and id are added
		// only when they are non-null.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	
		localBroadcaster.sendBroadcast(broadcast);
	}
    
    
	/**
	 * Saves a preference for this class's state
	 * 
	 * @param key
	 *            to save as
	 * @param status
	 *            to save
	 */
	private void saveStatusToPrefs(String key, PlaylistStatus status)
	{
		SharedPreferences prefs;
		
		// commit writes before it returns, so the stored status is in place before the broadcast
		// that usually follows setStatus.
		prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Set the status of this object, both in memory and in local preferences
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field feeds broadcastError and onDestroy; the preferences copy feeds the static
		// getStatus.
		this.status = status;
		saveStatusToPrefs(PREF_STATUS, status);
	}

	
	//*********************************************************************
	//
	// Simple property accessors
	//
	//*********************************************************************
	static Playlist getCurrentPlaylist()
	{
		// Null until a load, an expansion or setCurrentPlaylist has stored a playlist.
		return currentPlaylist;
	}

	
	//*********************************************************************
	//
	// Private constants
	//
	//*********************************************************************
	private static final String PREF_FILE = "com.mivorio.dev241078.app227891.Radio53350.PlaylistManager";
	/**
	 * Key under which the status enum's name is stored.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	//*********************************************************************
	//
	// Action and extra constants
	//
	//*********************************************************************	
	// Intent actions
    private static final String ACTION_PREFIX = Radio53350_PlaylistManager.getActionPrefix();
    /**
     * The action constants are private, so only createLoadIntent in this class builds one of these
     * intents.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    // Broadcasts
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Every broadcast is sent through LocalBroadcaster with CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
	// Extras
    public static final String EXTRA_STATUS = "com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app227891.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read as a long; a value of 0 or less turns off the staleness check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when the filename extra is not empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
}
