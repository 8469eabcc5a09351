/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change is written to a private
 * SharedPreferences file, so other components can query progress through the static read helpers
 * without a live instance. The loaded or expanded playlist is kept in the static currentPlaylist,
 * so expand and save work on whatever the last successful load or expand, or setCurrentPlaylist,
 * left there. Cancel requests act in onStartCommand on the caller's thread, where they flag the
 * running loader or expander and stop the service.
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

public class Radio14681_PlaylistManager extends IntentService {

	/**
	 * Also names the worker thread, through super(TAG) in the constructor.
	 */
	private static final String TAG = Radio14681_PlaylistManager.class.getSimpleName();

	/**
	 * onHandleIntent dispatches on exact equality with these strings; onStartCommand compares
	 * against ACTION_CANCEL.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private static final String EXTRA_FILE_NAME = "com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app227891.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS";
		
	/**
	 * Volatile because the worker thread writes it, while onDestroy and the broadcasts read it;
	 * updateStatus keeps it in step with the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand; the load and expand branches check it after their long-running
	 * step.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save, and kept in a field so onStartCommand and onDestroy can
	 * mark it cancelled mid-run.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives the service instance and is shared by every call that reads it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcaster broadcaster;

	public static String getActionPrefix() {
		return "com.mivorio.dev241078.app227891.Radio14681.PlaylistManager.";
	}

	// builds a load request that accepts a saved playlist of any age
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio14681_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		// An explicit 0 is needed because onHandleIntent defaults a missing extra to 86400000 ms
		// (24 hours), and loadPlaylist skips the age check only when the value is not positive.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. The file name is the action prefix
	 * without its trailing dot. valueOf would throw on a string that is not a constant, but
	 * writePreference only ever stores name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;		
	}
	
	private void writePreference(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is visible to readStatus as soon
				// as updateStatus returns.
				editor.commit();
			}
		}
	}
	
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		writePreference("STATUS", status);
	}
	
	public Radio14681_PlaylistManager() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcaster.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left unflagged so that the write can finish; any pending or
		// running expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		
		super.onDestroy();
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
				// The default of 86400000 ms is 24 hours, so a saved playlist older than one day
				// is treated as stale.
				final long staleAfterMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName == null || "".equals(fileName)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				final Playlist loadedPlaylist = loadPlaylist(fileName, staleAfterMillis);
				// Any of the three cancel signals overrides whatever status loadPlaylist set, and
				// the broadcast then reports CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev241078.app227891.Radio14681.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast goes out, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev241078.app227891.Radio14681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell these cases apart.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null) {
					final String playlistId = loadedPlaylist.id;
					boolean success = false;
					Playlist expandedPlaylist = null;
					// A missing extra reads as 0, which is not a valid resource id, so
					// getStringArray below needs all four ids to be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
					// A null file name passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						expandedPlaylist = null;
						return;
					}
					
					else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before the build so that a cancel arriving on
							// the main thread can reach it.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander playlistExpander = expander;
								// The metadata is copied from the loaded playlist, and the tracks
								// come from the four resource arrays.
								playlistExpander.title = loadedPlaylist.title;
								playlistExpander.description = loadedPlaylist.description;
								playlistExpander.author = loadedPlaylist.author;
								playlistExpander.category = loadedPlaylist.category;
								expandedPlaylist = playlistExpander.
									addTracks(files, titles, descriptions, trackTypes).
									build();
							}
						}
					}
					// Checked after build, so a cancel during expansion discards the result even
					// if one was produced.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						success = true;
					}					
					if (success) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion;
						// currentPlaylist switches to the expanded one just below.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev241078.app227891.Radio14681.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// savePlaylist moves the status on to SAVED or ERROR_SAVING, so after
							// expand-and-save the stored status reflects the save.
							savePlaylist(expandedPlaylist, fileName);
						}
						return;
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; null leads to an ERROR_SAVING broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILE_NAME));
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// The cancel work already happened in onStartCommand before this intent was
				// queued.
				return;
			}			
		}
	}
		
	/**
	 * Returns null on cancel, load failure, staleness, a missing file or an I/O error, and sets
	 * the matching status in each case except a plain cancel, which the caller reports. For
	 * example, with maxAgeMillis 86400000 and a file saved 25 hours ago, the age is 90000000,
	 * which exceeds the limit, so the status becomes STALE. A timestamp in the future gives a
	 * negative age, which also counts as stale.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read before load, so the time spent loading does not add to the age.
				final long loadTime = System.currentTimeMillis();
				loader.load(this, fileName);
				
				// validate to ensure loader didn't get cancelled
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}
				
				long age = loadTime - loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					updateStatus(PlaylistStatus.STALE);
					return result;
				}
				
				// The playlist is only materialised once the age check has passed.
				result = loader.readPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} 
			catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * A null playlist, a null or empty name, or an IOException all fall through to the
	 * ERROR_SAVING broadcast at the end; only a successful save returns early.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null 
			&& fileName != null && !"".equals(fileName)) {
			updateStatus(PlaylistStatus.SAVING);
			// Kept in the loader field, and onDestroy skips cancelling it while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Always includes the current status, so receivers can tell which step failed; the file name
	 * and id are added only when known.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev241078.app227891.Radio14681.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev241078.app227891.Radio14681.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
