/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every state change goes through setStatus, which
 * keeps it in a volatile field and in a private SharedPreferences entry, so other components can
 * poll it through the static readStatus helpers. The loaded or expanded playlist is kept in a
 * static field shared across the process. Expand and save both read that field, so a load or
 * setCurrentPlaylist must come first. A cancel request is seen in onStartCommand on the main
 * thread, where it flags the running loader or expander before the worker checks them.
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

public class Radio14685_PlaylistManager extends IntentService
{
	private static final String PREFS_NAME = "com.mivorio.dev241078.app227891.Radio14685.PlaylistManager";
	public static final String PREFS_PAIR_STATUS = "STATUS";
	private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app227891.PlaylistManager.";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Action and broadcast names use getActionPrefix(), which is not the same string as
	 * EXTRA_PREFIX, so callers should use these constants rather than build the names themselves.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	public static final String BC_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BC_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BC_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BC_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BC_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Static so the playlist outlives each service instance; an IntentService stops itself once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a cancel request sets this, and nothing resets it, so later load or expand requests
	 * handled by the same instance also stop at their cancel checks.
	 */
	private volatile boolean cancelled;
	private LocalBroadcaster broadcaster;

	public Radio14685_PlaylistManager()
	{
		super("Radio14685_PlaylistManager");
	}

	/**
	 * Sends a max age of 0, which replaces the 24-hour default in onHandleIntent, so the saved
	 * playlist is accepted whatever its age.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio14685_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the file loaded and is fresh enough. In every other case it
	 * returns null and leaves the reason in status, which the caller puts into the not-loaded
	 * broadcast.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				long currentTimeMillisecs = System.currentTimeMillis();
				loader.load(this, fileName);

				// A cancelled load matches neither branch, so status stays LOADING and null is
				// returned; the cancel check in onHandleIntent then reports it.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// a non-positive max age means the saved playlist never goes stale
					long playlistAge = currentTimeMillisecs - loader.timestamp;
					// Example: with a max age of 86,400,000 a timestamp 90,000,000 ms old gives
					// STALE, and a timestamp in the future (negative age) is also treated as
					// stale.
					if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only a fresh file is read into a playlist, and AudioService is told
						// about it before the caller broadcasts it.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch comes before the one for its superclass IOException, so a missing
				// file is reported as NOT_FOUND and not as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the stored status, so it reflects the last setStatus from any service instance, and it
	 * gives UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored
	 * text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if(prefs != null)
		{
			if(prefs.contains(PREFS_PAIR_STATUS))
			{
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_PAIR_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty file name, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast. The loader is stored in the field so onDestroy can see
	 * it, and onDestroy leaves it running while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				// Returning here keeps the success path away from the error handling below.
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	private void broadcastPlaylistSaved(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BC_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; the file name and
	 * ID extras are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistID)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BC_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistID != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is up to date before the next
				// step runs or a broadcast goes out.
				editor.commit();
			}
		}
	}
	
	/**
	 * Each status change goes through here so the field and the stored value stay in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(PREFS_PAIR_STATUS, status);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the stored value, so they work from any context without a reference to the
	 * running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcaster.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// a save in progress is left to finish; any other loader work is cancelled
		if(status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isPending() || loader.isRunning())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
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
		// Runs on the IntentService worker thread, one intent at a time, in the order they
		// arrived.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to 24 hours
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);

				// Checked after loading because the main thread can set the flag or the loader
				// state during the load. The expander field stays set from an earlier expand
				// request, so a cancelled expander also counts here.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
                if (loadedPlaylist != null)
                {
                	if (loadedPlaylist != null)
                    {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BC_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The result becomes the shared current playlist only on success, just
                        // before the loaded broadcast.
                        currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
				else 
				{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BC_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers learn why nothing loaded.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so the rest of the expand works on one instance even if
				// setCurrentPlaylist runs meanwhile.
				final Playlist playlistBeforeExpanding = currentPlaylist;
				final Playlist playlistAfterExpanding;

				if(playlistBeforeExpanding == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistID = playlistBeforeExpanding.id;

				// Each ID defaults to 0 when the extra is absent, and getStringArray(0) throws
				// Resources.NotFoundException, so callers must supply all four.
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name still passes this test, and savePlaylist then reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistBeforeExpanding.id);
					playlistAfterExpanding = null;
					return;
				}
				else
				{
					if (playlistBeforeExpanding == null)
					{
						playlistAfterExpanding = null;
					}
					else
					{
						final Resources resources = getResources();

						if(resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlistBeforeExpanding.id, playlistBeforeExpanding.name);

							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);

								// Copies position and modes from the current playlist so playback
								// state carries over into the expanded one.
								expander.currentIndex = playlistBeforeExpanding.currentIndex;
								expander.shuffleMode = playlistBeforeExpanding.shuffleMode;
								expander.repeatMode = playlistBeforeExpanding.repeatMode;
								expander.currentPosition = playlistBeforeExpanding.currentPosition;
								playlistAfterExpanding = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								playlistAfterExpanding = null;
							}
						}
						else
						{
							playlistAfterExpanding = null;
						}
					}
				}

				// Checked after build because a cancel from the main thread can mark the expander
				// while tracks are being added.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}

				if (playlistAfterExpanding != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist as it was before expanding; the current
					// playlist is replaced afterwards, in the branch below.
					AudioService.onPlaylistExpanded(playlistBeforeExpanding);

					if (playlistAfterExpanding != null)
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BC_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlistAfterExpanding;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistAfterExpanding.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}

					// Reuses savePlaylist, so status moves from EXPANDED to SAVING and then to
					// SAVED or ERROR_SAVING, each with its own broadcast.
					if (saveAfterExpanding)
					{
						savePlaylist(playlistAfterExpanding, fileName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the request the
	 * worker is running now instead of waiting its turn.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action))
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

				// After stopSelf, onDestroy cancels any loader or expander that is still pending
				// or running.
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Static so the static final action names can call it during class initialization.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev241078.app227891.Radio14685.PlaylistManager.";
	}
}
