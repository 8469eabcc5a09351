/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, while a cancel request acts at once in onStartCommand by flagging the volatile loader,
 * expander and cancelled fields that the worker checks. Each step records a PlaylistStatus both in
 * the status field and, through a synchronous commit, in private shared preferences, so the static
 * is* helpers can query progress from any context. Results go out as local broadcasts whose extras
 * carry the filename, playlist id or status name. The static sharedPlaylist links the steps: a
 * load or expansion publishes its result there, expansion reads its source from it, and
 * ACTION_SAVE writes it out.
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

/**
    @brief Loads, expands and saves playlists.
    
    Runs on the IntentService worker thread and reports results to the
      activity through local broadcasts.
*/
public class Radio88668_PlaylistManager extends IntentService
	{
	/// Sent to stop the service and cancel a running load or expansion.
	private static final String ACTION_CANCEL = "com.mivorio.dev241078.app227891.Radio88668.PlaylistManager.action.CANCEL";
	
	/**
	 * Work actions handled in onHandleIntent; each waits behind any request already running.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev241078.app227891.Radio88668.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev241078.app227891.Radio88668.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev241078.app227891.Radio88668.PlaylistManager.action.SAVE";
	
	/**
	 * Sent for every failure or cancellation; its EXTRA_STATUS tells which, so setStatus must run
	 * before broadcastError.
	 */
	private static final String BROADCAST_PLAYLIST_IO_ERROR  = "com.mivorio.dev241078.app227891.Radio88668.PlaylistManager.broadcast.ERROR";

	/// These are for communication with the calling activity.
	private static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev241078.app227891.Radio88668.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load ends without a playlist and without being cancelled.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app227891.Radio88668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Sent only after sharedPlaylist already holds the expanded playlist, with its id in
	 * EXTRA_PLAYLIST_ID.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app227891.Radio88668.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Sent after a successful save, carrying the filename.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app227891.Radio88668.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Intent extra keys
	private static final String EXTRA_FILENAME                      = "com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME";

	/// A saved playlist older than this is treated as stale; 0 disables the
	///   check.
	private static final String EXTRA_MAX_AGE_MILLISECS             = "com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Resource IDs of the four string arrays the expander reads; a missing extra gives 0, so
	 * expand requests must set all four.
	 */
	private static final String EXTRA_FILES_RES_ID             = "com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID            = "com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID       = "com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A missing extra means false, and an empty filename also turns saving off.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set on loaded and expanded broadcasts and on errors that concern a known playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID            = "com.mivorio.dev241078.app227891.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Holds the PlaylistStatus constant's name(), so receivers can turn it back with valueOf.
	 */
	private static final String EXTRA_STATUS            = "com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS";	
	

	/** Android preferences **/
	
	private static final String PREFERENCES_NAME = "com.mivorio.dev241078.app227891.Radio88668.PlaylistManager";
	/**
	 * Key under which setStatus stores the status name; readStatus treats its absence as UNKNOWN.
	 */
	private static final String PREFERENCES_KEY_STATUS = "STATUS";
	
	
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status            = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load and each save, so it refers to the latest one; onDestroy uses status
	 * SAVING to tell a saving loader apart.
	 */
	private volatile Playlist.PlaylistLoader      loader    = null;
	private volatile Playlist.PlaylistExpander    expander  = null;
	/**
	 * Set only by a cancel request in onStartCommand and checked by the load and expand branches.
	 */
	private volatile boolean cancelled = false;
	
	/// The last loaded or expanded playlist, shared with the activity.
	private static Playlist sharedPlaylist = null;

	/**
	 * Set in onCreate; every broadcast goes through it.
	 */
	private LocalBroadcaster broadcaster;
	
	/**
	 * Matches the start of each ACTION_ and BROADCAST_ string, but not the EXTRA_ keys, which lack
	 * the Radio88668 segment.
	 */
	static public String getActionPrefix()
		{
			return "com.mivorio.dev241078.app227891.Radio88668.PlaylistManager.";
		}
	

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio88668_PlaylistManager()
		{
			super("Radio88668_PlaylistManager");
		}


	/// Builds the intent that starts loading a playlist file.
	static Intent createLoadIntent
		(Context context, String filename)
		{
			Intent intent =
				new Intent(ACTION_LOAD, null, context, Radio88668_PlaylistManager.class);
			
			intent.putExtra(EXTRA_FILENAME, filename);
			// 0 turns off the stale check in loadPlaylist; without this extra onHandleIntent would
			// use one day.
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

			return intent;
		}
		
	
	/// These read the current status of the PlaylistManager from shared
	///   preferences.
	static boolean isExpanding(ContextWrapper context)
		{
			// The status comes from preferences rather than a running instance, so it outlives the
			// service and shows the last step taken, such as SAVED.
			PlaylistStatus status = readStatus(context);
			boolean result = status == PlaylistStatus.EXPANDING;
			return result;
		}

	
	static boolean isLoadingOrExpanding(ContextWrapper context)
		{
			PlaylistStatus status = readStatus(context);
			boolean result =
				status == PlaylistStatus.LOADING ||
					status == PlaylistStatus.EXPANDING;
			return result;
		}

		
	/**
	 * EXPANDING is included because an expansion with the save flag goes on to call savePlaylist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
		{
			PlaylistStatus status = readStatus(context);
			boolean result =
				status == PlaylistStatus.SAVING ||
					status == PlaylistStatus.EXPANDING;
			return result;
		}
	

  static PlaylistStatus readStatus(ContextWrapper context)
    {
			PlaylistStatus result = PlaylistStatus.UNKNOWN;
    
      SharedPreferences settings =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        
      // No settings or no stored key leaves the result UNKNOWN.
      if (settings != null && settings.contains(PREFERENCES_KEY_STATUS))
        {
        	String str_status =
        		settings.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        	// valueOf needs an exact constant name; writeStatus only ever stores name() results.
        	result = PlaylistStatus.valueOf(str_status);
        }
        
      return result;
    }
  
  
  static void setSharedPlaylist(Playlist p)
  	{
  		sharedPlaylist = p;
  	}
  
  
  /// Saves the playlist to the given file and broadcasts the result.
  private void savePlaylist(Playlist p, String filename)
  	{
  		// Stays false for a null playlist, a null or empty filename, or an IOException, and each
  		// of those ends in ERROR_SAVING below.
  		boolean saved = false;
  		
  		if (p != null && filename != null && !"".equals(filename))
  			{
  				setStatus(PlaylistStatus.SAVING);     			
  				
  				// This replaces the loader field, which onDestroy leaves alone while status is
  				// SAVING.
  				loader = new Playlist.PlaylistLoader(p);
					
					if (loader != null)
						{
		      		try
		      			{
		      				loader.save(this, filename);
		      				saved = true;
		      			}
		      		catch (IOException e)
		      			{
		      				e.printStackTrace();
		      			} 
						} // loader not null
					else
						{
							return;
						}
  				
  				if (saved)
  					{
  						// Written before the broadcast so a receiver that calls
  						// isSavingOrExpanding already sees SAVED.
  						setStatus(PlaylistStatus.SAVED);     			
  						
  						broadcastPlaylistSaved(filename);
  					}
  			} // playlist not null

  		if (!saved)
  			{
  				setStatus(PlaylistStatus.ERROR_SAVING);     			
  									
  				// Uses the status just set, so the broadcast's EXTRA_STATUS is ERROR_SAVING.
  				broadcastError(filename, null);
  			}

  	} // savePlaylist
  
  
	private void broadcastPlaylistSaved(String filename)
		{
			Intent intent = new Intent();
    	
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
											
			intent.putExtra(EXTRA_FILENAME, filename);
    	
			broadcaster.sendBroadcast(intent);
		}


	private void broadcastError(String filename, String playlist_id)
		{
			Intent intent = new Intent();
    	
			intent.setAction(BROADCAST_PLAYLIST_IO_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Reads the field, so callers set the status first; filename and id are added only
			// when not null.
			intent.putExtra(EXTRA_STATUS, this.status.name());
			
			if (filename != null)
				{
					intent.putExtra(EXTRA_FILENAME, filename);
				}
			if (playlist_id != null)
				{
					intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);				
				}
    	
			broadcaster.sendBroadcast(intent);
		}

		
  private void writeStatus(String preference_key, PlaylistStatus new_status)
	  {
      SharedPreferences settings =
	      getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	      
	    if (settings != null)
	      {
	        SharedPreferences.Editor editor = settings.edit();
	        
	        if (editor != null)
	          {
		          editor.putString(preference_key, new_status.name());			
	        		// commit writes synchronously, so a readStatus right after this sees the new
	        		// value.
	        		editor.commit();
	        	}
	      }
	  }
  
  
	/**
	 * Keeps the field and the preferences in step; every status change in the service goes through
	 * here.
	 */
	private void setStatus(PlaylistStatus new_status)
		{
			this.status = new_status;
			writeStatus(PREFERENCES_KEY_STATUS, status);
		}
		
		
	static Playlist getSharedPlaylist()
		{
			return sharedPlaylist;
		}

		
	@Override
	public void onCreate() 
		{
			super.onCreate();

			// Obtained before any intent is handled; all broadcast code relies on it.
			broadcaster = LocalBroadcaster.getInstance(this);
		}

	
	@Override
	public void onDestroy() 
		{
			/// A running load is stopped unless the service is saving; a running
			///   expansion is cancelled.
			if (	status != PlaylistStatus.SAVING &&
						loader != null && (loader.isPending() || loader.isRunning()))
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

			if (expander != null && (expander.isPending() || expander.isRunning()))
				{
					expander.cancel();
				}

			super.onDestroy();
		}
		
	
	/// Runs on the IntentService worker thread.
	@Override
	protected void onHandleIntent(Intent intent) 
		{
			if (intent != null) 
				{
					final String action = intent.getAction();
					
					if (ACTION_LOAD.equals(action)) 
						{
							String filename  = "";
							long   max_age   = 0;
							
							// A corrupt file moves the status to ERROR_LOADING; the NOT_LOADED
							// broadcast then carries ERROR_LOADING.
							setStatus(PlaylistStatus.LOADING);
							
							filename = intent.getStringExtra(EXTRA_FILENAME);
							// A missing extra gives one day; createLoadIntent always sends 0.
							max_age  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
							
							if (filename == null || "".equals(filename))
								{
									setStatus(PlaylistStatus.ERROR_LOADING);

									broadcastError(filename, null);
								}
							else
								{
									// loadPlaylist also returns null when cancelled, so the cancel
									// checks must come before the null check.
									Playlist p = loadPlaylist(filename, max_age);
									
									// cancelled and the loader state can be changed by
									// onStartCommand on the main thread while the load runs.
									if (cancelled || (loader != null && loader.isCancelled())
											|| (expander != null && expander.isCancelled()))
										{
											setStatus(PlaylistStatus.CANCELLED_LOADING);								
											
											broadcastError(filename, null);
										}
									else if (p == null)
										{
							    		Intent doneIntent = new Intent();
							    		
							    		doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							    		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							    		
							    		// Carries NOT_FOUND, STALE or ERROR_LOADING, as
							    		// left by loadPlaylist.
							    		doneIntent.putExtra(EXTRA_STATUS, this.status.name());
							    		doneIntent.putExtra(EXTRA_FILENAME, filename);
							    		
											broadcaster.sendBroadcast(doneIntent);
										}
									else // p not null
										{
						    			Intent doneIntent = new Intent();
						    			
						    			doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						    			doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    			
					    				// Published before the broadcast so receivers can fetch it
					    				// with getSharedPlaylist.
					    				setSharedPlaylist(p);

						    			doneIntent.putExtra(EXTRA_FILENAME, filename);
						    			doneIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						    			
						    			broadcaster.sendBroadcast(doneIntent);
						    		}
								}
						}
					else if (ACTION_EXPAND.equals(action))
						{
							int files_res_Id = 0;
							int titles_res_Id = 0;
							int descriptions_res_Id = 0;
							int track_types_res_Id = 0;
							String filename = "";
							boolean save_after_expanding = true;
					    						
							setStatus(PlaylistStatus.EXPANDING);
							
							// Expansion works on the playlist left by an earlier load or
							// expansion; with none there, it fails at once.
							Playlist shared = getSharedPlaylist();
							Playlist p = null;
							
							if (shared == null)
								{
									setStatus(PlaylistStatus.ERROR_EXPANDING);

									broadcastError(null, null);
								}
							else
								{
									// Kept for the error broadcasts below, since p may be null.
									String p_id = shared.id;
									
									files_res_Id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
									titles_res_Id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
									descriptions_res_Id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
									track_types_res_Id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
									filename = intent.getStringExtra(EXTRA_FILENAME);
									save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
									// A null filename keeps the flag, and savePlaylist then
									// reports ERROR_SAVING.
									if ("".equals(filename)) save_after_expanding = false;
									
									// Catches a cancel that arrived before expansion began.
									if (cancelled)
										{
											setStatus(PlaylistStatus.CANCELLED_EXPANDING);

											broadcastError(null, shared.id);
											p = null;
										}
									else
										{
											Resources r = this.getResources();
											if (r != null)
												{
													// Built from the shared playlist's id and name, then
													// given its title, author, description and image URL
													// so the result keeps them.
													expander = new Playlist.PlaylistExpander(shared.id, shared.name);

													if (expander != null)
														{
															// getStringArray throws Resources.NotFoundException
															// for an ID with no resource, such as the default 0.
															String[] files        = r.getStringArray(files_res_Id);
															String[] titles       = r.getStringArray(titles_res_Id);
													  	String[] descriptions = r.getStringArray(descriptions_res_Id);
													  	String[] track_types  = r.getStringArray(track_types_res_Id);

															expander.title = shared.title;
							    				
									    				expander.author = shared.author;
									    				expander.description = shared.description;
									    				expander.imageUrl = shared.imageUrl;													
													
													  	p = expander.addTracks(files, titles, descriptions, track_types).build();
														}
													else
														{
															p = null;							    				
														}
												}
											else
												{
													p = null;
												}
										}
							
									// Avoids a second broadcast for a cancel already reported
									// above.
									if (status == PlaylistStatus.CANCELLED_EXPANDING)
										{
											// Already reported before any expansion began.
										}
									else if (expander != null && expander.isCancelled())
										{
											setStatus(PlaylistStatus.CANCELLED_EXPANDING);			

											broadcastError(null, p_id);
										}
									else if (p == null)
										{
											setStatus(PlaylistStatus.ERROR_EXPANDING);			
											
											broadcastError(null, p_id);
						    		}
									else // p not null
										{
											setStatus(PlaylistStatus.EXPANDED);
											
											// Receives the source playlist, before sharedPlaylist
											// is replaced with p.
											AudioService.onPlaylistExpanded(shared);
											
						    			if (p != null)
						    				{
						    					Intent doneIntent = new Intent();
						    					
						    					doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    					
						    					setSharedPlaylist(p);
						    					
								    			doneIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						    		
						    					broadcaster.sendBroadcast(doneIntent);
							    			}
						    		
						    			// Saves p, which by now is also sharedPlaylist.
						    			if (save_after_expanding)
						    				{
						    					savePlaylist(p, filename);
						    				}
						    		}
								} // shared playlist not null
						} // ACTION_EXPAND							
					else if (ACTION_SAVE.equals(action))
						{
							// savePlaylist sets SAVING again itself; ERROR_SAVING follows if no
							// playlist was loaded or expanded.
							setStatus(PlaylistStatus.SAVING);
							String filename = intent.getStringExtra(EXTRA_FILENAME);
							
							savePlaylist(sharedPlaylist, filename);
						}
					else if (ACTION_CANCEL.equals(action))
						{
							// We modify the objects in onStartCommand, not here.
						}
				}
		}
		
	
	@Override
	public int onStartCommand(Intent intent, int startFlags, int startId)
		{
			if (intent != null)
				{
					final String action = intent.getAction();
					// Cancel acts here on the main thread because, queued for onHandleIntent, it
					// would wait until the running load or expansion ended.
					if (ACTION_CANCEL.equals(action))
						{
							cancelled = true;

							if (loader != null)
								{
									loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
								}

							if (expander != null)
								{
									expander.cancel();
								}

							// The worker sees the change through the volatile fields and ends the
							// running step with a CANCELLED status.
							stopSelf();
						}
				}
				
			// The cancel intent is still queued, and onHandleIntent ignores it.
			int result = super.onStartCommand(intent, startFlags, startId);
			return result;					
		}
	
	
	/// Loads the playlist file; returns null if it is missing, stale, corrupt
	///   or the load was cancelled.
	private Playlist loadPlaylist(String filename, long max_age_millisecs)
		{
			Playlist p = null;

			// Stored in the field before loading so onStartCommand and onDestroy can cancel it
			// mid-load.
			loader = new Playlist.PlaylistLoader();

			if (loader != null)
				{
	    		try
	    			{
	    				// Taken before loading so the age is measured from when the request began.
	    				long time_started = System.currentTimeMillis();
	
	    				loader.load(this, filename);
	
	    				if (!loader.isCancelled() && !loader.hasFailed()) // Not cancelled or corrupt
	    					{ 													
									// Example: max_age 86,400,000 (one day) and a timestamp
									// 90,000,000 ms before time_started give age 90,000,000, so
									// stale; a timestamp after time_started gives a negative age,
									// also stale; max_age 0 is never stale.
									long playlist_age = time_started - loader.timestamp; 
	
									boolean stale = max_age_millisecs > 0 &&
											(playlist_age < 0 || playlist_age > max_age_millisecs); 
					        
					        if (stale)
					        	{
					        		setStatus(PlaylistStatus.STALE);
					        	}
	        				else
	        					{
					        		// Only a fresh file is read; for a stale one p stays null.
					        		p = loader.readPlaylist(this);
					        		setStatus(PlaylistStatus.FRESH);
					        		
					        		AudioService.onPlaylistLoaded(p);
	        					}
				      }
	    				else if (loader.hasFailed())
	    					{
	    						setStatus(PlaylistStatus.ERROR_LOADING);
	    					}
	        		
	    			} // try
	  		catch (FileNotFoundException e)
	  			{
	  				// Must come before the IOException catch, since FileNotFoundException extends
	  				// it.
	  				setStatus(PlaylistStatus.NOT_FOUND);
	  			}
	  		catch (IOException e)
	  			{
	  				e.printStackTrace();
	  				setStatus(PlaylistStatus.ERROR_LOADING);
	  			}
				}
  		
  		return p;
		}
}
