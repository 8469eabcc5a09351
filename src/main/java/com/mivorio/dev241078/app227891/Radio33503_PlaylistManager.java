/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a saved playlist
 * from a file, EXPAND builds a larger playlist from the current one plus tracks from string-array
 * resources, and SAVE writes the current playlist to a file. CANCEL is handled in onStartCommand
 * on the main thread, where it sets the cancelled flag and stops the active loader or expander
 * while the worker is still busy. Every status change goes through setStatus, which also commits
 * it to SharedPreferences, so the static readStatus and is* helpers can query it without a service
 * instance. The static currentPlaylist links the jobs: LOAD and EXPAND store their result there,
 * and EXPAND and SAVE read it, so EXPAND fails until a playlist has been loaded or set. Results go
 * out as local broadcasts.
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

public class Radio33503_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes it in loadPlaylist and savePlaylist, while
	 * onStartCommand and onDestroy read it on the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent and never reset in this class, so it stays true for the rest of
	 * this instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcaster broadcaster;

	/**
	 * Broadcasts that carry a status send this field's name, so each of them follows a setStatus
	 * call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives a single service instance and the next EXPAND or SAVE
	 * intent can use it.
	 */
	private static Playlist currentPlaylist;

	public Radio33503_PlaylistManager()
	{
		super("Radio33503_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio33503.PlaylistManager.action.LOAD", null, context, Radio33503_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of 0 turns off the staleness check in loadPlaylist. An intent without this
		// extra gets the one-day default in onHandleIntent instead.
		intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	/**
	 * Returns the loaded playlist or null, and the status explains a null result: STALE, NOT_FOUND
	 * or ERROR_LOADING. After a cancelled read the status is left unchanged and onHandleIntent
	 * reports the cancellation.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
	{
		Playlist rVal = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return rVal;

		try
		{
			// Taken before the load, so the age is measured from when the request started rather
			// than from when the file read finished.
			long queryTime = System.currentTimeMillis();

			loader.load(this, fileName);
			// On a cancelled header read, the status stays as the caller set it; a failed one sets
			// ERROR_LOADING. Either way null is returned.
			boolean skipDownload = loader.isCancelled() || loader.hasFailed();

			if (!skipDownload)
			{
				long playlistAge = queryTime - loader.timestamp;

				// Example: with a maximum age of 86400000 and a file stamped 90000000 ms before
				// queryTime, the age exceeds the limit, so the result is STALE and null. A
				// timestamp later than queryTime gives a negative age and is also STALE.
				if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs))
				{
					setStatus(PlaylistStatus.STALE);

					return rVal;
				}

				rVal = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is notified here, before onHandleIntent publishes the playlist and
				// broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(rVal);
			}
			else if (loader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return rVal;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev241078.app227891.Radio33503.PlaylistManager.";
	}

	/**
	 * Reads the status another component last committed. Enum.valueOf throws
	 * IllegalArgumentException if the stored name does not match a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus rVal = PlaylistStatus.UNKNOWN;

		SharedPreferences playlistPrefs = contextWrapper.getSharedPreferences("com.mivorio.dev241078.app227891.Radio33503.PlaylistManager", MODE_PRIVATE);

		if (playlistPrefs != null && playlistPrefs.contains("STATUS"))
		{
			String statusName = playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

			rVal = PlaylistStatus.valueOf(statusName);
		}

		return rVal;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Radio33503_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the status becomes SAVING, and onDestroy checks that state before it
	 * cancels a loader.
	 */
	private void savePlaylist(Playlist currentPlaylist, String fileName)
	{
		if ((currentPlaylist == null) || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(currentPlaylist);
		if (loader == null)
		{
			return;
		}

		try
		{
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void broadcastSaved(String fileName)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.mivorio.dev241078.app227891.Radio33503.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", fileName);

		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.mivorio.dev241078.app227891.Radio33503.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status current at call time, which is why every caller sets the failure status
		// first.
		broadcastIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadcastIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void saveStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences playlistPrefs = getSharedPreferences("com.mivorio.dev241078.app227891.Radio33503.PlaylistManager", MODE_PRIVATE);
		if (playlistPrefs == null)
			return;

		SharedPreferences.Editor editor = playlistPrefs.edit();
		if (editor == null)
			return;

		// The name is stored rather than the ordinal, and readStatus parses it back with valueOf.
		editor.putString(key, status.name());
		// commit writes synchronously, so the new status is on disk before the caller sends any
		// broadcast about it.
		editor.commit();
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		saveStatusPref("STATUS", status);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so components outside this service can check busy
	 * states.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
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
		// A save in progress is left to finish, while a running or pending load is cancelled by
		// setting its state directly.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ("com.mivorio.dev241078.app227891.Radio33503.PlaylistManager.action.LOAD".equals(action))
		{
			// LOADING is committed before validation so that isLoadingOrExpanding reports the job
			// at once.
			setStatus(PlaylistStatus.LOADING);

			String fileName = intent.getStringExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME");
			// defaults to one day
			long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			if (fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);

				return;
			}

			Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

			// Checked after loadPlaylist returns, so a CANCEL that arrives during the read is
			// reported as CANCELLED_LOADING, even if a playlist was read, and that playlist is not
			// published.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);

				return;
			}

			// The NOT_LOADED broadcast includes the status name so receivers can tell STALE,
			// NOT_FOUND and ERROR_LOADING apart.
			if (playlist == null)
			{
				Intent broadcastIntent = new Intent();

				broadcastIntent.setAction("com.mivorio.dev241078.app227891.Radio33503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", fileName);

				broadcaster.sendBroadcast(broadcastIntent);
			}
			else
			{
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction("com.mivorio.dev241078.app227891.Radio33503.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast is sent, so a receiver that calls
					// getCurrentPlaylist gets the new playlist.
					Radio33503_PlaylistManager.setCurrentPlaylist(playlist);
					broadcastIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", fileName);
					broadcastIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
		}
		else if ("com.mivorio.dev241078.app227891.Radio33503.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			// EXPAND needs a current playlist from an earlier LOAD, EXPAND or setCurrentPlaylist
			// call, and fails with ERROR_EXPANDING when there is none.
			Playlist base = Radio33503_PlaylistManager.getCurrentPlaylist();

			if (base == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);

				return;
			}

			String baseId = base.id;

			// The four resource ids default to 0 when the extra is missing.
			// Resources.getStringArray throws Resources.NotFoundException for an id it cannot
			// find, and nothing here catches that.
			int filesResId = intent.getIntExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String fileName = intent.getStringExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME");
			// Example: with a null file name and the flag set, "".equals(null) is false, so
			// saveAfter is true and savePlaylist then reports ERROR_SAVING.
			boolean saveAfter = (!"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

			// The single-pass loop lets each break jump to the result checks below with playlist
			// still null, which ends in ERROR_EXPANDING.
			do
			{
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, base.id);

					return;
				}

				if (base == null)
				{
					break;
				}

				Resources resources = getResources();
				if (resources == null)
					break;

				expander = new Playlist.PlaylistExpander(base.id, base.name);
				if (expander == null)
					break;

				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);

				// The expanded playlist keeps the base playlist's id, name and metadata, and only
				// the track list is built anew.
				expander.description = base.description;
				expander.author = base.author;
				expander.imageUrl = base.imageUrl;
				expander.category = base.category;

				playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			} while (false);

			// A cancel during addTracks or build is reported as CANCELLED_EXPANDING, and the
			// partial result is not published.
			if ((expander != null) && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, baseId);

				return;
			}
			if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(base);

				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction("com.mivorio.dev241078.app227891.Radio33503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Radio33503_PlaylistManager.setCurrentPlaylist(playlist);
					broadcastIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

					broadcaster.sendBroadcast(broadcastIntent);
				}

				// The save runs after the EXPANDED broadcast, so the status then moves on to
				// SAVING and then SAVED or ERROR_SAVING.
				if (saveAfter)
				{
					savePlaylist(playlist, fileName);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, baseId);
			}
		}
		else if ("com.mivorio.dev241078.app227891.Radio33503.PlaylistManager.action.SAVE".equals(action))
		{
			// Saves whatever the static current playlist holds. If nothing is set, savePlaylist
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			String fileName = intent.getStringExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME");

			savePlaylist(Radio33503_PlaylistManager.getCurrentPlaylist(), fileName);
		}
		else if ("com.mivorio.dev241078.app227891.Radio33503.PlaylistManager.action.CANCEL".equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This method runs on the main thread before the intent joins the worker queue, so CANCEL
		// takes effect while a job is still running instead of waiting behind it.
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev241078.app227891.Radio33503.PlaylistManager.action.CANCEL".equals(action))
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

				// The CANCEL intent is still passed to super below, so it is queued as well and
				// reaches the empty CANCEL branch of onHandleIntent.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
