/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job from the intent's action, and reports each outcome through local broadcasts.
 * The playlist last loaded or expanded is kept in a static field, so a later expand or save intent
 * works on it without carrying it. Each status change goes both to a field and to private shared
 * preferences, which lets other components poll progress through readStatus. A cancel intent is
 * acted on in onStartCommand, on the main thread, so it can stop the job already running.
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

public class Radio53345_PlaylistManager extends IntentService
{
	/**
	 * Prefix for every action and broadcast name below; the preference file name is this same
	 * string without the trailing dot.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev241078.app227891.Radio53345.PlaylistManager.";
	}
    
    
    /**
     * Written on the worker thread but read and cancelled from the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written by setStatus; the error and not-loaded broadcasts copy its
     * name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once a cancel intent sets this it is never cleared, so any later load or expand handled by
     * the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcaster broadcaster;
    /**
     * Static, so it outlives each service instance; it changes only in the two success broadcasts
     * and in setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
	
	public Radio53345_PlaylistManager()
	{
		super("Radio53345_PlaylistManager");
	}

	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every job path ends in a broadcast, so the broadcaster must exist before the first
		// intent is handled.
		broadcaster = LocalBroadcaster.getInstance(this);
	}
	

	@Override
	public void onDestroy()
	{
	    // A loader is not flagged while status is SAVING, so a save in progress is not marked
	    // cancelled when the service goes away.
	    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
	    {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	    if (expander != null && (expander.isPending() || expander.isRunning()))
	    {
	        expander.cancel();
	    }
		
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) { return; }
		
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
		    setStatus(PlaylistStatus.LOADING);
		    
		    final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    // Without the extra the limit is one day, 86,400,000 ms; buildLoadIntent sends 0,
		    // which turns the age check off.
		    final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
		    
		    // A missing or empty name fails before any loader is created.
		    if (filename == null || "".equals(filename))
		    {
		        setStatus(PlaylistStatus.ERROR_LOADING);
		        broadcastError(filename, null);
		        return;
		    }
		    
		    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
		    
			// Checked before the null test, because a cancelled load also returns null; this way
			// it reports CANCELLED_LOADING rather than a not-loaded broadcast. An expander left
			// from an earlier expand job in this instance also counts.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
			    setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null)
			{
    			// Broadcast that playlist loaded
				broadcastPlaylistLoaded(playlist, filename);
			}
			else
			{
			    // Broadcast playlist not loaded
				broadcastLoadedWithErrors(filename);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
		    setStatus(PlaylistStatus.EXPANDING);
		    
			Playlist playlist = null;
			
			// Taken once into a local so the whole expansion works on one playlist even if the
			// static field is replaced meanwhile.
			final Playlist unexpandedPlaylist = currentPlaylist;
			
			if (unexpandedPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = unexpandedPlaylist.id;
			
			// All four ids must be supplied; the default 0 is no valid resource id.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty name turns saving off; a missing name still passes here, and savePlaylist
			// then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled)
			{
                // cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else
			{
				if (unexpandedPlaylist != null)
				{
					final Resources res = getResources();
		    		
					if (res != null)
					{
						// Kept in the field so a cancel intent on the main thread can reach it
						// while tracks are added and built.
						expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
						
						if (expander != null)
						{
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descs = res.getStringArray(descsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// The metadata is copied onto the expander before build so the
							// expanded playlist keeps it.
							expander.author = unexpandedPlaylist.author;
		        			expander.description = unexpandedPlaylist.description;
		        			expander.imageUrl = unexpandedPlaylist.imageUrl;
		        			expander.category = unexpandedPlaylist.category;
		        			
		        			playlist = expander.addTracks(files, titles, descs, trackTypes).build();
						}
					}
				}
			}
				
			// Cancellation is tested after building, since a cancel can arrive mid-expansion, and
			// it wins over a non-null result.
			if (expander != null && expander.isCancelled())
			{
			    // cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(unexpandedPlaylist);
				// Broadcast that playlist expanded
				broadcastPlaylistExpanded(playlist);
				
				// Saving starts only after the EXPANDED status and broadcast, so listeners see the
				// expansion first; status then moves on to SAVING.
				if (saveAfterExpanding)
				{
					savePlaylist(playlist, filename);
				}
			}
			else
			{
                setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
		    setStatus(PlaylistStatus.SAVING);
		    // Saves whatever playlist is current; if there is none, or no name, savePlaylist
		    // reports ERROR_SAVING.
		    savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Is this a cancel action?
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
		    // Runs on the main thread while the worker may be busy, so the running job sees the
		    // flag; super still queues this intent, and onHandleIntent then does nothing with it.
		    cancelled = true;
		    
		    if (loader != null)
		    {
		        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
		    if (expander != null)
		    {
		        expander.cancel();
		    }
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		// A new loader is created for each load and kept in the field so cancellation can reach
		// it.
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) { return null; }
		
		Playlist playlist = null;
		
		// FileNotFoundException is caught before its superclass IOException, so a missing file
		// gets NOT_FOUND rather than ERROR_LOADING.
		try
		{
		    // The time is taken before loading, so the time spent reading the file does not add to
		    // the playlist's age.
		    final long currentTimeInMilliSecs = System.currentTimeMillis();
		    
		    loader.load(this, filename);
		    
		    // A cancelled load leaves status at LOADING; the caller's cancel check then sets
		    // CANCELLED_LOADING.
		    if (loader.isCancelled() || loader.hasFailed())
		    {
		        if (!loader.isCancelled())
		        {
		            setStatus(PlaylistStatus.ERROR_LOADING);
		        }
		        // stopped while reading the file - nothing more to do
		        return null;
		    }
		    
		    final long playlistLoadTimeInMilliSecs = loader.timestamp;
		    final long playlistAgeInMilliSecs = currentTimeInMilliSecs - playlistLoadTimeInMilliSecs;
		    
			// Example with the one-day limit: a timestamp of 1,000 and a current time of
			// 90,000,000 give an age of 89,999,000, which is above 86,400,000, so the result is
			// STALE. A timestamp later than now gives a negative age and is also stale.
			if (maxAgeMilliSecs > 0 && (playlistAgeInMilliSecs < 0 || playlistAgeInMilliSecs > maxAgeMilliSecs))
			{
	            setStatus(PlaylistStatus.STALE);
				return null;// Playlist load time more than the max age before current time
			}
						
			// readPlaylist is called only once the age check has passed.
			playlist = loader.readPlaylist(this);
			
            setStatus(PlaylistStatus.FRESH);
            
            AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException fnfEx)
		{
            setStatus(PlaylistStatus.NOT_FOUND);
			return null;// error
		}
		catch (IOException ioEx)
		{
			ioEx.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
			return null;// error
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
	    setStatus(PlaylistStatus.SAVING);
		
		// Replaces any load loader with one that wraps the playlist; onDestroy leaves it alone
		// while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null)
		{
			return;
		}
		
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException ioEx)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			ioEx.printStackTrace();
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistLoaded(final Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
			// Set before sending, so a receiver calling getCurrentPlaylist already gets the new
			// playlist.
			currentPlaylist = playlist;
			
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistExpanded(final Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
			currentPlaylist = playlist;
			
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastLoadedWithErrors(String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers can tell
		// why loading failed.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		// Load and save errors pass the filename, while expand errors pass the playlist id; each
		// extra is added only when it is non-null.
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
		    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void putStatusPreference(final String preferenceKey, final PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev241078.app227891.Radio53345.PlaylistManager", MODE_PRIVATE);
            
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString(preferenceKey, status.name());
                // commit writes synchronously, so a readStatus call elsewhere right after this
                // returns sees the new value.
                editor.commit();
            }
        }
    }
	
	private void setStatus(PlaylistStatus status)
	{
	    this.status = status;
	    // Field and preference are updated together, which keeps the in-process status and the
	    // polled status in step.
	    putStatusPreference("STATUS", status);
	}
	
	// Interface to class
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * Returns UNKNOWN when no status has ever been written to the preference file.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
    {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    
	    final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev241078.app227891.Radio53345.PlaylistManager", MODE_PRIVATE);
        
        if (prefs != null && prefs.contains("STATUS"))
        {
        	final String statusAsString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(statusAsString);
        }
        
        return status;
    }
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
	    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
	    final PlaylistStatus status = readStatus(contextWrapper);
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
	
	// Actions
	
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// Broadcast actions
	
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	// Extras
	
	static final String EXTRA_FILENAME = "com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app227891.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS";
	
	// Constants 
	
	private static final long ONE_DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;
	
	// Static helper methods
	
    static Intent buildLoadIntent(Context context, String filename)
	{
        // A max age of 0 turns the age check off, so the file loads however old it is.
        final Intent i = new Intent(ACTION_LOAD, null, context, Radio53345_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return i;
	}
}
