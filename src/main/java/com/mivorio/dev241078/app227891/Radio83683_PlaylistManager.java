/*
 * An IntentService that loads, expands, saves and cancels playlists on request, dispatching on the
 * action of each Intent it receives. Load, expand and save requests run one at a time in
 * onHandleIntent on the worker thread. Each step records its progress through setStatus, which
 * updates the volatile field and also persists the enum name to SharedPreferences, so the static
 * helpers can read the status from any context. Outcomes go out as broadcasts through
 * LocalBroadcaster. The static currentPlaylist is shared state: a load sets it, an expand reads
 * and then replaces it, and a save writes it. A cancel intent is acted on in onStartCommand on the
 * main thread, which flips the flags that the running work checks.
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

public class Radio83683_PlaylistManager extends IntentService
{
	/**
	 * Every action, and through EVENT_PREFIX every broadcast action, starts with this prefix;
	 * getActionPrefix exposes it so receivers can match the actions.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev241078.app227891.Radio83683.PlaylistManager.";

	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";

	/**
	 * Filename extra, read by load and save requests and put on the loaded, not-loaded, saved and
	 * error broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less accepts a stored playlist of any age; when the extra is absent,
	 * onHandleIntent uses 86400000 ms.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The preferences file and key hold the last status name, so the status outlives this service
	 * instance and readStatus can find it.
	 */
	private static final String STATUS_PREF_NAME = "com.mivorio.dev241078.app227891.Radio83683.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Mirrors the persisted status for this instance; broadcastError and onDestroy read it, and
	 * volatile makes worker-thread writes visible to the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it survives the service being destroyed between intents and is reachable through
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set in onCreate, which runs before any intent is handled.
	 */
	private LocalBroadcaster broadcastManager;

	public Radio83683_PlaylistManager()
	{
		super("Radio83683_PlaylistManager");
	}

	/**
	 * Builds an explicit load request whose max age is 0, so the playlist is accepted whatever its
	 * age, unlike the one-day default used when the extra is missing.
	 */
	static Intent createLoadIntent (Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio83683_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader is neither cancelled nor failed and its age fits;
	 * otherwise it returns null, having set STALE, ERROR_LOADING or NOT_FOUND. If the loader was
	 * cancelled without failing, none of these branches runs and the caller's LOADING status is
	 * left in place.
	 */
	private Playlist loadPlaylist (String filename, long maxPlaylistAgeMillis)
	{
		Playlist demoList = null;
		try
		{
			Playlist.PlaylistLoader listLoader = new Playlist.PlaylistLoader();
			// Published before load starts, so a cancel handled on the main thread can mark this
			// loader cancelled while it runs.
			this.loader = listLoader;
			if (listLoader != null)
			{
				// Taken before loading, so the age is measured from when the load began.
				long nowMillis = System.currentTimeMillis();
				listLoader.load(this, filename);
				if (!listLoader.isCancelled() && !listLoader.hasFailed())
				{
					long playlistAge = nowMillis - listLoader.timestamp;
					// Example: with a max of 86400000 and a timestamp 1000 ms before now, the age
					// is 1000 and the playlist is read. A timestamp later than now gives a
					// negative age and leads to STALE.
					if (maxPlaylistAgeMillis <= 0
					    || (playlistAge >= 0 && playlistAge <= maxPlaylistAgeMillis))
					{
						// AudioService is told about the list here, before onHandleIntent sends
						// the loaded broadcast.
						demoList = listLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(demoList);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (listLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch (FileNotFoundException fnfe)
		{
			// This catch precedes the IOException one because FileNotFoundException is its
			// subclass; a missing file therefore reports NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return demoList;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Reads the persisted status, so it answers even when no service instance exists, and gives
	 * UNKNOWN if nothing has been stored. Because the enum name is stored, renaming a
	 * PlaylistStatus constant makes valueOf throw on an old stored value.
	 */
	static PlaylistStatus readStatus (ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_PREF_NAME, 0);
		if (statusPrefs != null)
		{
			if (statusPrefs.contains(STATUS_KEY))
				status = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Replaces the shared playlist that later expand and save requests act on.
	 */
	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/** When true, aborts the current operation. */

	private volatile boolean cancelled;

	/**
	 * Holds the most recent loader, created by loadPlaylist or savePlaylist. It is volatile
	 * because onStartCommand and onDestroy read it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set when an expand starts and kept afterwards; onStartCommand and onDestroy cancel it.
	 */
	private volatile Playlist.PlaylistExpander expander;

	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	/**
	 * Unlike the other actions, cancel is acted on in onStartCommand, not in onHandleIntent.
	 */
	private static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";

	/**
	 * A null playlist or a null or empty filename reports ERROR_SAVING at once. Otherwise the
	 * status becomes SAVING, and ends as SAVED with a saved broadcast, or as ERROR_SAVING with an
	 * error broadcast when save throws IOException.
	 */
	private void savePlaylist (Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// While the status is SAVING, onDestroy leaves this loader alone, so a save is not cut
			// short when the service stops.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				boolean success = false;
				try
				{
					loader.save(this, filename);
					success = true;
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
				if (success)
				{
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
			else
			{
				// Nothing saved
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Broadcast actions take the form ACTION_PREFIX + "broadcast." + event name.
	 */
	private static final String EVENT_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String EVENT_PLAYLIST_SAVED = EVENT_PREFIX + "PLAYLIST_SAVED";

	private static final String EVENT_PLAYLIST_LOADED = EVENT_PREFIX + "PLAYLIST_LOADED";

	private static final String EVENT_PLAYLIST_NOT_LOADED = EVENT_PREFIX + "PLAYLIST_NOT_LOADED";

	private void broadcastPlaylistSaved (String newPlaylistPath)
	{
		Intent intent = new Intent();
		intent.setAction(EVENT_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, newPlaylistPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Error broadcasts carry the current status name, so receivers can tell which operation failed
	 * and how.
	 */
	private static final String ERROR_BROADCAST_ACTION = EVENT_PREFIX + "ERROR";

	private static final String EXTRA_STATUS = "com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev241078.app227891.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Takes the status name from the field at send time, so setStatus must run first, as each
	 * caller does. Filename and id are added only when non-null; load and save callers pass a
	 * filename, and expand callers pass an id.
	 */
	private void broadcastError (String playlistFilename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The expanded broadcast carries only the new playlist's id under EXTRA_PLAYLIST_ID.
	 */
	private static final String EXPAND_BROADCAST_ACTION = EVENT_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * These four extras give string-array resource ids for an expand request. Each defaults to 0
	 * when absent, so senders must supply all four, because getStringArray needs a real array
	 * resource.
	 */
	private static final String EXPAND_EXTRA_FILES_RES_ID =
		"com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXPAND_EXTRA_TITLES_RES_ID =
		"com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXPAND_EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXPAND_EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A boolean to bundle with an "expand" Intent Extra that causes the expanded list
	 * to be saved to the specified filename after expanding.
	 */
	private static final String EXPAND_EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * commit() writes synchronously, so the new status is stored before the caller goes on.
	 */
	private void writeStatusPref (String prefKey, PlaylistStatus newStatus)
	{
		SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREF_NAME, 0);
		if (statusPrefs != null)
		{
			SharedPreferences.Editor prefEditor = statusPrefs.edit();
			if (prefEditor != null)
			{
				prefEditor.putString(prefKey, newStatus.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * Keeps the field and the stored preference in step; code outside the service sees only the
	 * stored value.
	 */
	private void setStatus (PlaylistStatus newStatus)
	{
		this.status = newStatus;
		writeStatusPref(STATUS_KEY, newStatus);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers compare the persisted status and need only a context, not a running service.
	 */
	static boolean isExpanding (ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcaster.getInstance(this);
	}

	/**
	 * A pending or running loader is cancelled unless the status is SAVING, which keeps an
	 * in-progress save going. A pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel in-progress stuff
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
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
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				// LOADING is stored before the filename is checked; the branches below overwrite
				// it.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxOldAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxOldAgeMillis);
					// Any of these three flags turns the result into CANCELLED_LOADING, even when
					// a playlist was read. The expander flag may remain from an earlier expand in
					// the same instance.
					if (cancelled || loader != null && loader.isCancelled()
					    || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(EVENT_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers that call getCurrentPlaylist
							// see the new list.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						// Reached when loadPlaylist returned null, for example after STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(EVENT_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind. If the loader was cancelled
						// without throwing, that is still LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else
				{
					// Reached when the filename is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The expand works on a snapshot of the shared list. Its id is kept for error
				// broadcasts because currentPlaylist may be replaced.
				Playlist listToExpand = currentPlaylist;
				if (listToExpand != null)
				{
					String expandingPlaylistId = listToExpand.id;
					Playlist expandedList = null;
					int filesResId = intent.getIntExtra(EXPAND_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXPAND_EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXPAND_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXPAND_EXTRA_TRACK_TYPES_RES_ID, 0);
					String newPlaylistPath = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs the boolean extra to be true and the filename not to be empty.
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(newPlaylistPath)
						&& intent.getBooleanExtra(EXPAND_EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this intent was handled ends the expand here,
					// before any tracks are built.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, listToExpand.id);
					}
					else if (listToExpand != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Stored in the field before addTracks runs, so a cancel on the main
							// thread can reach the builder.
							Playlist.PlaylistExpander expander =
								this.expander = new Playlist.PlaylistExpander(listToExpand.id, listToExpand.name);
							if (expander != null)
							{
								String[] templateFileNames = res.getStringArray(filesResId);
								String[] templateTitles = res.getStringArray(titlesResId);
								String[] templateDescriptions = res.getStringArray(descsResId);
								String[] templateTrackTypes = res.getStringArray(trackTypesResId);
								// Metadata is copied from the source list before the tracks from
								// the four arrays are added and the list is built.
								expander.title = listToExpand.title;
								expander.author = listToExpand.author;
								expander.description = listToExpand.description;
								expander.link = listToExpand.link;
								expandedList = expander.addTracks(templateFileNames, templateTitles,
									templateDescriptions, templateTrackTypes).build();
							}
						}
					}
					// Catches a cancel that arrived during the build. The status test stops a
					// second error broadcast when the early branch has already reported one.
					if (cancelled || expander != null && expander.isCancelled())
					{
						if (status != PlaylistStatus.CANCELLED_EXPANDING)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, expandingPlaylistId);
						}
					}
					else
					{
						if (expandedList != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the source list; currentPlaylist is replaced
							// with the expanded one just below.
							AudioService.onPlaylistExpanded(listToExpand);
							if (expandedList != null)
							{
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(EXPAND_BROADCAST_ACTION);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedList;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
								broadcastManager.sendBroadcast(expandedIntent);
							} // Otherwise do nothing
							if (saveAfterExpanding)
								savePlaylist(expandedList, newPlaylistPath);
						}
						else
						{
							// expandedList stays null when getResources returned null.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, expandingPlaylistId);
						}
					}
				}
				else
				{
					// There is no shared playlist to expand, so the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever list the last load or expand left in currentPlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier request. The cancel intent is then passed to super, and
	 * onHandleIntent ignores it when it comes up.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Asks the service to stop, which leads to onDestroy and its own cancellation of
				// pending work.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
