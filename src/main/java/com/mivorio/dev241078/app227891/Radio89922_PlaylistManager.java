/*
 * Runs queued playlist jobs on a background worker thread: loading a playlist file with an age
 * limit, expanding the in-memory playlist with tracks from string-array resources, and saving it
 * to a file. Every status change goes through updateStatus, which stores it both in a volatile
 * field and in private shared preferences, so the static readStatus, isLoading, isSaving and
 * isExpanding helpers can query it from other components. Results are announced through
 * LocalBroadcaster intents carrying the filename, playlist id or status name. The loaded or
 * expanded playlist is kept in the static currentPlaylist field, which expand and save then read.
 * A CANCEL intent is acted on at once in onStartCommand, which flags the running loader or
 * expander while onHandleIntent is still busy with an earlier job.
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

public class Radio89922_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names share the prefix from getActionPrefix, so a receiver must match
	 * the full string, e.g. the prefix followed by "action.LOAD".
	 */
	private static final String ACTION_LOAD = getActionPrefix().concat("action.LOAD");
	private static final String ACTION_EXPAND = getActionPrefix().concat("action.EXPAND");
	private static final String ACTION_CANCEL = getActionPrefix().concat("action.CANCEL");
	private static final String ACTION_SAVE = getActionPrefix().concat("action.SAVE");
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app227891.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only the EXPAND branch reads this, and only when a non-empty FILENAME extra is also given.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix().concat("broadcast.PLAYLIST_LOADED");
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix().concat("broadcast.PLAYLIST_NOT_LOADED");
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix().concat("broadcast.PLAYLIST_SAVED");
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix().concat("broadcast.PLAYLIST_EXPANDED");
	private static final String BROADCAST_ERROR = getActionPrefix().concat("broadcast.ERROR");

	/**
	 * Name of the private SharedPreferences file that holds the last status under
	 * STATUS_PREFERENCE; readStatus opens the same file, so other components can see the state
	 * without binding to the service.
	 */
	private static final String PLAYLIST_MANAGER_NAME = "com.mivorio.dev241078.app227891.Radio89922.PlaylistManager";
	private static final String STATUS_PREFERENCE = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * updates it on the worker thread; broadcastError copies its name into each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcaster localBroadcastManager; // broadcast manager for internally broadcasting status updates

	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the load and expand branches after
	 * their work returns.
	 */
	private volatile boolean cancelled = false;

	/**
	 * These fields hold the job in progress so that a cancel or onDestroy on the main thread can
	 * reach it; savePlaylist also reuses loader for writing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/** keep a static reference to the current playlist in memory */
	private static Playlist currentPlaylist = null;

	/**
	 * Helper to construct an intent to load a playlist from the given playlist manager.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit component intent, so it is delivered to this service whatever the action string
		// is.
		Intent i = new Intent(ACTION_LOAD, null, context, Radio89922_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);

		// set default settings for playlist loading
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no maximum age

		return i;
	}

	public Radio89922_PlaylistManager() {
		super(Radio89922_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtain the local broadcast manager for sending status updates.
		localBroadcastManager = LocalBroadcaster.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loader holds the writer created by savePlaylist, so it is not marked
		// cancelled and the save is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
			// IntentService hands intents to this method one at a time on its worker thread, so
			// only one load, expand or save runs at once.
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to 86400000 ms (24 hours); intents built by
				// createLoadIntent carry 0, which turns off the age check in loadPlaylist.
				final long maximumAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maximumAgeMillisecs);

					// Cancellation wins over the result: even if loadPlaylist returned a playlist,
					// it is dropped and an error broadcast with status CANCELLED_LOADING is sent.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (loadedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared in-memory copy that EXPAND
							// and SAVE work on; the status stays as loadPlaylist left it, FRESH.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;

				// EXPAND works only on a playlist already loaded or set through
				// setCurrentPlaylist; it never reads a file.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					// if there is no original playlist stored in memory then report the error condition
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					Playlist expandedPlaylist = null;
					playlistId = originalPlaylist.id;

					// read the track files, titles, descriptions and types from the given array resources
					int resourceTrackArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int resourceTitleArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int resourceDescriptionArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int resourceTrackTypeArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistLocation = intent.getStringExtra(EXTRA_FILENAME);
					// An empty FILENAME turns saving off, and SAVE_AFTER_EXPANDING must also be
					// true; a null FILENAME passes this first test, and savePlaylist then rejects
					// it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(playlistLocation);
					saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Validations
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						expandedPlaylist = null;
					} else if (originalPlaylist == null) {
						expandedPlaylist = null;
					} else {
						Resources resources = getResources();
						if (resources == null) {
							expandedPlaylist = null;
						} else {
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if (expander == null) {
								expandedPlaylist = null;
							} else {
								// All four extras must name existing string-array resources;
								// getStringArray throws Resources.NotFoundException otherwise,
								// including for the default id 0.
								String[] trackArray = resources.getStringArray(resourceTrackArrayId);
								String[] titleArray = resources.getStringArray(resourceTitleArrayId);
								String[] descriptionArray = resources.getStringArray(resourceDescriptionArrayId);
								String[] trackTypeArray = resources.getStringArray(resourceTrackTypeArrayId);

								// Metadata is copied from the original so the expanded playlist
								// keeps its author, link, image and category; id and name went to
								// the constructor.
								expander.author = originalPlaylist.author;
								expander.link = originalPlaylist.link;
								expander.imageUrl = originalPlaylist.imageUrl;
								expander.category = originalPlaylist.category;
								expandedPlaylist = expander.addTracks(trackArray, titleArray, descriptionArray, trackTypeArray).build();
							}
						}
					}

					// if the expander was cancelled, report it and stop
					if (expander != null) {
						// A cancel during addTracks or build leaves the expander cancelled;
						// returning here keeps the result from replacing currentPlaylist or being
						// saved.
						if (expander.isCancelled()) {
							updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
					}

					// mark the expansion as completed, notify the audio service and broadcast the expanded playlist
					if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// The audio service is told before currentPlaylist is replaced by the
						// expanded copy.
						AudioService.onPlaylistExpanded(originalPlaylist);

						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving runs after the EXPANDED broadcast on the same worker thread, so
						// the status moves on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, playlistLocation);
						}
					} else if (!cancelled) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever playlist is currently shared; with none loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here; cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// nothing to cancel without an intent
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}

		final String action = intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			// onStartCommand runs on the main thread before the intent is queued, so this flag and
			// the cancel calls reach a job already running in onHandleIntent instead of waiting
			// behind it.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// stopSelf asks the system to stop the service, after which onDestroy runs.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maximumAgeMillisecs) {
		Playlist playlist = null;

		// A new loader per call replaces the earlier one, so cancel and onDestroy see the current
		// job.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
		} else {
			try {
				// now is taken before load, so the age is measured against the moment the request
				// started.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				// A cancelled or failed load returns null. A failed load that was not cancelled
				// sets ERROR_LOADING; a cancelled one leaves the status as LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with the 86400000 ms default and a timestamp 90000000 ms before
					// now, age exceeds the limit, the status is STALE and null is returned; a
					// timestamp after now gives a negative age and is also STALE. A limit of 0
					// accepts any age.
					long age = now - loader.timestamp;
					if (maximumAgeMillisecs > 0 && (age < 0 || age > maximumAgeMillisecs)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);

						// Only a playlist that passed the age check reaches the audio service.
						AudioService.onPlaylistLoaded(playlist);
					}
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

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist or a null or empty filename skips the write and falls through to the
		// ERROR_SAVING report below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a loader to use its save method; storing it in the field
			// lets onDestroy see that a save is running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					// saved becomes true only after save returns without throwing; an IOException
					// leaves it false and leads to ERROR_SAVING.
					saved = true;
					updateStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					saved = false;
					e.printStackTrace();
				}
			}
		}

		if (!saved) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Filename and playlist id are optional, each added only when non-null; the current status
	 * name is always included so receivers can tell which job failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once
	 * updateStatus returns.
	 */
	private void writePreference(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the volatile field and the stored preference in step; every status change in this
	 * class goes through here.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writePreference(STATUS_PREFERENCE, newStatus);
	}

	/**
	 * Static so the static final initializers above can call it during class initialization.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev241078.app227891.Radio89922.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; writePreference stores the constant's name,
	 * which valueOf maps back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences preference = context.getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
		if (preference == null) {
		} else if (preference.contains(STATUS_PREFERENCE)) {
			String value = preference.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name());
			currentStatus = PlaylistStatus.valueOf(value);
		}

		return currentStatus;
	}

	/**
	 * Static, so the playlist outlives this service instance and stays readable after the service
	 * stops.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		// EXPANDING counts here and in isLoading, so during an expand both return true.
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.EXPANDING;
	}
}
