/*
 * An IntentService that takes queued load, expand and save requests for a playlist and handles
 * them one at a time on its worker thread. Each outcome is reported as a local broadcast. Each
 * step records a PlaylistStatus in a field and in shared preferences, so other components can poll
 * it through readStatus and the static isX helpers. A load reads a file through PlaylistLoader,
 * checks its age and stores the result in the static currentPlaylist. An expand needs that
 * playlist to be set first, by a load or by setCurrentPlaylist; it adds tracks from four
 * string-array resources through PlaylistExpander and can then save. A cancel intent is acted on
 * in onStartCommand, ahead of the queue, by flagging and cancelling the active loader and
 * expander.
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

import com.mivorio.dev241078.app227891.Playlist.PlaylistExpander;
import com.mivorio.dev241078.app227891.Playlist.PlaylistLoader;
import com.mivorio.dev241078.app227891.Playlist.PlaylistLoader.LoaderState;

import unnamed.LocalBroadcaster;
import unnamed.PlaylistStatus;

/**
 * A Service that loads, expands and saves a playlist in the background.
 * @see android.app.IntentService
 */
public class Radio83684_PlaylistManager extends IntentService {
	/** Defined async intent actions **/
	private static final String PACKAGE = "com.mivorio.dev241078.app227891";
	/**
	 * Shared prefix for the request actions, the broadcast actions and the SharedPreferences file
	 * name; getActionPrefix returns it with a trailing dot for matching broadcasts.
	 */
	private static final String awtkPrefix = "com.mivorio.dev241078.app227891.Radio83684.PlaylistManager";
	private static final String ACTION_LOAD_PLAYLIST = awtkPrefix+".action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = awtkPrefix+".action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = awtkPrefix+".action.SAVE";
	private static final String ACTION_CANCEL = awtkPrefix+".action.CANCEL";
	/** Defined async intent extras **/
	private static final String XTRA_PackagePrefix = PACKAGE+".PlaylistManager.";
	private static final String EXTRA_FILENAME = XTRA_PackagePrefix+"extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = XTRA_PackagePrefix+"extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = XTRA_PackagePrefix+"extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = XTRA_PackagePrefix+"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = XTRA_PackagePrefix+"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = XTRA_PackagePrefix+"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = XTRA_PackagePrefix+"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = XTRA_PackagePrefix+"extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = XTRA_PackagePrefix+"extra.PLAYLIST_ID";
	/** Defined broadcast intent actions **/
	private static final String ACTION_PLAYLIST_LOADED = awtkPrefix+".broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = awtkPrefix+".broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = awtkPrefix+".broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = awtkPrefix+".broadcast.PLAYLIST_SAVED";
	/**
	 * Error broadcasts carry the current status name, plus the file name or playlist id when
	 * known.
	 */
	private static final String ACTION_ERROR = awtkPrefix+".broadcast.ERROR";
	/** Shared Preference Object Names **/
	private static final String STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * reads and replaces these on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only ever set to true, in onStartCommand; the load and expand paths check it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcaster broadcaster;
	/**
	 * Static, so it is shared by every instance and by callers of setCurrentPlaylist; it holds the
	 * last loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;
	
	public Radio83684_PlaylistManager() {
		// Name given to the IntentService worker thread.
		super("Radio83684_PlaylistManager");
	}
	
	/** Useful methods **/
	
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, ctx, Radio83684_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the age check in loadPlaylist, which only tests age when maxAge
		// > 0, so the 24-hour default in onHandleIntent does not apply here.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); //always assumed freshness of file
		return i;
	}
	
	/**
	 * Returns the playlist, or null when it is cancelled, failed, stale or not found; each failure
	 * except cancellation is recorded as a status for onHandleIntent to broadcast.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist p = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the file's age is measured from the start of the
				// request.
				long current = System.currentTimeMillis();
            	loader.load(this, fileName);
            	// On cancel no status is set here, so the caller's status stays in place until
            	// onHandleIntent reports the outcome. A failure is recorded as ERROR_LOADING.
            	if (loader.isCancelled() || loader.hasFailed()) {
            		if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
            		p = null;
                } else {
                	//check the file is not older than maxAge
                	long fileAge = current - loader.timestamp;
                	// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, fileAge
                	// exceeds maxAge and the file is STALE; a timestamp in the future gives a
                	// negative age and is also STALE.
                	if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                		setStatus(PlaylistStatus.STALE);
                		p = null;
                	} else {
                		p = loader.readPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
                		AudioService.onPlaylistLoaded(p);
                	}
                }
            } catch (FileNotFoundException e) {
            	// FileNotFoundException is a subclass of IOException, so it must be caught first
            	// to yield NOT_FOUND instead of ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		return p;
	}
	
	public static String getActionPrefix() {
		return awtkPrefix + ".";
	}
	
	/* static */
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		// UNKNOWN is returned when no status has been stored yet; valueOf throws
		// IllegalArgumentException if the stored text is not a PlaylistStatus name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(awtkPrefix, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		} 
		return status;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/* persistence */
			
	private void savePlaylist(Playlist p, String fileName) {
		// A null playlist or a null or empty name skips saving and falls through to ERROR_SAVING
		// and an error broadcast.
		if (p != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				// Returning here skips the error reporting below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/* broadcast status methods */
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the status before broadcasting.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) broadcast.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}
	
	/* status storage methods */
	
	private void saveStatusPreference(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(awtkPrefix, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so once setStatus returns, readStatus in other
				// components sees the new value.
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field and the preference are kept in step; onDestroy and the broadcasts read the
		// field.
		this.status = status;
		saveStatusPreference(STATUS, status);
	}
	
	/* Getters and Setters */
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus state = Radio83684_PlaylistManager.readStatus(context);
		return ( (state == PlaylistStatus.EXPANDING) );
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = Radio83684_PlaylistManager.readStatus(context);
		return ( (state == PlaylistStatus.LOADING) || (state == PlaylistStatus.EXPANDING) );
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = Radio83684_PlaylistManager.readStatus(context);
		return ( (state == PlaylistStatus.SAVING) || (state == PlaylistStatus.EXPANDING) );
	}
	
	
	/* LIFECYCLE OVERRIDES */
	
	@Override
	public void onCreate() {
		super.onCreate();
		//get the broadcaster instance so we can use it
		broadcaster = LocalBroadcaster.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		//cancel any active operation unless saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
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
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Stored before the file name is validated, so isLoadingOrExpanding reports true
				// while the request is in progress.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// 24 × 60 × 60 × 1000 = 86,400,000 ms; it applies only when the intent has no
				// max-age extra.
				long maxAge = (long)24*60*60*1000; //24 hours by default
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist p = loadPlaylist(fileName, maxAge);
				//report cancellation
				if (cancelled || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()) ) {
					// Checked after loading, so a cancel overrides any status loadPlaylist set,
					// even when a playlist was read.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (p != null) {
					//inform clients that the playlist has loaded
					if (p != null) {
						Intent b = new Intent();
						b.setAction(ACTION_PLAYLIST_LOADED);
						b.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only on success, so a failed load leaves the previous playlist
						// for later expand or save requests.
						currentPlaylist = p;
						b.putExtra(EXTRA_FILENAME, fileName);
						b.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcaster.sendBroadcast(b);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status set in loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcast);
				}
			//expand the current playlist
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = currentPlaylist;
				String playlistID = null;
				if (p != null) {
					playlistID = p.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				// Keeps the unexpanded playlist for AudioService.onPlaylistExpanded, while
				// currentPlaylist is replaced by the expanded one below.
				Playlist original = p;
				// All four resource ids are required; a missing extra stays 0, and getStringArray
				// throws Resources.NotFoundException for it.
				int resMainFilesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int resMainTitlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int resMainDescriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int resMainTrackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With no file name, !"".equals(null) is true, so the extra alone decides;
				// savePlaylist then rejects the null name with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				//first check if cancelled
				if (!cancelled) {
					//main body of work
					if (p != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new PlaylistExpander(p.id, p.name);
				    		if (expander != null) {
				    			String[] arrayAudioFiles = r.getStringArray(resMainFilesID);
				    			String[] arrayTitles = r.getStringArray(resMainTitlesID);
				    			String[] arrayDescriptions = r.getStringArray(resMainDescriptionsID);
				    			String[] arrayTrackTypes = r.getStringArray(resMainTrackTypesID);
				    			expander.author = p.author;
				    			expander.album = p.album;
				    			expander.imageUrl = p.imageUrl;
				    			expander.category = p.category;
				    			// addTracks fills the expander from the four parallel arrays, and
				    			// build returns a new playlist that carries the copied author,
				    			// album, image and category.
				    			p = expander.addTracks(arrayAudioFiles, arrayTitles, arrayDescriptions, arrayTrackTypes).build();
				    		} else {
				    			p = null;
				    		}
						} else {
							p = null;
						}
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					p = null;
					return;
				}
				
				// Checked after building, so a cancel that arrives during expansion beats a
				// successful result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(original);
					//inform clients that the playlist has expanded
					if (p != null) {
						Intent b = new Intent();
						b.setAction(ACTION_PLAYLIST_EXPANDED);
						b.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p;
						b.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcaster.sendBroadcast(b);
					}
					// Runs after the expanded broadcast, so the status moves from EXPANDED to
					// SAVING, then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(p, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				//the cancellation code is in onStartCommand
			}
		}
	}
	
	/** This onStartCommand allows us to cancel the service as soon as the cancel intent arrives,
		rather than when it is handled in queue order.
	 **/
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before IntentService queues it for
		// onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				//flag as cancelled
				cancelled = true;
				if (loader != null) {
					// loadPlaylist checks isCancelled once load returns, and onHandleIntent checks
					// it again.
					loader.state = LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		// The cancel intent is still queued here; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}	

}
