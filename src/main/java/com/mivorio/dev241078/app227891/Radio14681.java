/*
 * Drives a radio playlist screen against a bound audio service. The playlist comes either straight
 * from resource arrays or from the playlist manager service, which loads a saved JSON file or
 * expands the resources and reports back by local broadcast. The service's state, position,
 * now-playing text and errors also arrive as broadcasts and are mirrored into the status text,
 * time text, seek bar and transport buttons. Taps and context menu choices become intents or calls
 * to the audio and cache services, including a track info dialog loaded in a background task and a
 * permission flow for ringtones. onCreate builds views and starts the playlist load, onStart binds
 * and registers receivers, and onStop saves, unbinds and unregisters them.
 */
package com.mivorio.dev241078.app227891;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import unnamed.AdBannerHelper;
import unnamed.AssetInfoTask;
import unnamed.BackgroundTask;
import unnamed.BlinkController;
import unnamed.CacheBindingHolder;
import unnamed.CachePrefs;
import android.support.v4.content.ContextCompat;
import unnamed.IdGenerator;
import unnamed.ItemInfo;
import unnamed.LocalBinder;
import unnamed.LocalBroadcaster;
import unnamed.MediaSource;
import unnamed.MenuItemHelper;
import unnamed.PlaybackMode;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.ShareTextHelper;
import unnamed.ThemeAttrs;
import unnamed.TimeFormatter;
import unnamed.TrackLoadTask;

/**
 * The activity is its own click listener for the transport buttons, and it is also the item click
 * and context menu listener that refreshPlaylistView hands to the PlaylistAdapter.
 */
public class Radio14681 extends MivorioActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by all instances of this screen; isParentReachable asks it whether a parent screen
	 * can be reached, passing the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/** Display rotation read in onCreate */
	private int lastRotation = -1;
	/** Instance state: retaining instance due to config change*/
	private boolean retainingInstance;
	/** Saved status text */
	private String statusText;

	/**
	 * True when the resource arrays describe a playlist that the manager must expand. It decides
	 * whether onCreate loads or builds the playlist directly, whether onStop saves it and whether
	 * onRestart reloads it. It is kept in instance state.
	 */
	private boolean playlistExpandable;

	/** Instance state: play first track once loaded*/
	private boolean playFirstTrack;
	/** Instance state: whether to start progress indicator when action is ready */
	private boolean progressWhenReady;
	/** Instance state: whether there's a refresh action */
	private boolean refreshAction;

	/** True if showing Track Info dialog */
	boolean showingTrackInfo;
	/** Item whose info is being loaded */
	AudioItem pendingItem;
	/** Pending background task - MediaSource, AssetInfoTask or TrackLoadTask*/
	BackgroundTask pendingTask;
	/** Last url whose info could not be read */
	volatile String lastBadHtml;
	/** Track info dialog fields */
	String trackTitle;
	/**
	 * Like trackAlbum, trackYear and trackShoutcast, an empty or null value hides that section of
	 * the info dialog in onPrepareDialog; showTrackInfoDialog blanks artist, album and year, so
	 * only title, stream details and description are shown from there.
	 */
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackDescription;
	String trackShoutcast;

	/** Track info dialog view */
	private View infoView;
	/** Track info dialog scroll position */
	int infoScrollY;

	/** Which track context menu actions are offered */
	private boolean shareEnabled = true;
	/**
	 * These flags gate both the entries that onCreateItemContextMenu adds and the handling in
	 * onContextItemSelected. With the values set here only the info and share entries appear; the
	 * ringtone entry also needs hasTelephony.
	 */
	private boolean alarmEnabled = false;
	private boolean notificationEnabled = false;
	private boolean ringtoneEnabled = false;
	/** Action and track waiting for a permission to be granted */
	private int pendingAction = -1;
	/**
	 * -1 means no pending request. It is cleared together with pendingAction after a permission
	 * result, a denied settings change, or a cancelled rationale dialog.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Read by onCreateOptionsMenu: true pins the share item to the action bar with a white icon,
	 * false removes it from the menu.
	 */
	private boolean showShareAction = true;

	int defaultColor = -1;
	/** Color values for theme */
	private int currentColor = -536870913;
	/**
	 * Set by applyThemeColor to the theme attribute color blended with currentColor; if the
	 * attribute does not resolve it equals currentColor.
	 */
	private int accentColor = -536870913;
	/**
	 * Set only by onToolbarSwatchReady when the swatch is not -1, and used there as the inflated
	 * toolbar's background.
	 */
	private int toolbarColor;

	/** Mode for playing a stream or podcast (if podcasts are enabled). */
	private PlaybackMode streamMode = PlaybackMode.STREAM;

	/* Views */
	private TextView statusView;
	/**
	 * The seek bar is not looked up in onCreate; only the Stopped broadcast finds it by id. While
	 * it is null, progressUpdater and the position broadcast update the time text alone.
	 */
	private SeekBar seekBar;
	private TextView timeView;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private ImageButton playButton;
	private ImageButton previousButton;
	private ImageButton nextButton;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and null again when refresh is
	 * removed; startRefreshAnimation defers through progressWhenReady while it is null.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * One Toast is reused so each new message from showToast updates the same toast text instead
	 * of creating another.
	 */
	private Toast toast = null;

	/** Current playlist */
	private Playlist playlist;
	/** Receives loaded / saved messages from PlaylistManager */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/** Receives set ringtone messages */
	private SetRingtoneReceiver setRingtoneReceiver;

	/*-----------------------------------------------------
	 * [ LocalBroadcastManager
	 *---------------------------------------------------*/

	private LocalBroadcaster broadcastManager;

	/** Receives broadcasts from AudioService */
	private AudioServiceReceiver audioServiceReceiver;

	/*-----------------------------------------------------
	 * [ AudioService
	 *---------------------------------------------------*/

	/** Track index to play once service is bound - or -1 to disable */
	private int autoPlayTrack = -1;

	/** Reference to audio service */
	private AudioService audioService;
	/** True if service is bound */
	private boolean serviceBound = false;
	/** True if a bind request is pending */
	private boolean bindRequested = false;
	/** Handle to audio service */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs on bind: takes the service from the binder, syncs the views, attaches the playlist,
		// then starts any pending autoplay.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service is reached through the reference held by its LocalBinder; the checks
			// below allow that reference to yield null.
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Syncing first makes the status, time and buttons show the service's state before the
			// playlist is attached or a track is started.
			syncPlayerState();
			// onStop stops the blink timer, so a reconnect to a service paused on this playlist
			// has to restart the blinking time display.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				// Restart blinking timer
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// An empty or missing service playlist is replaced by ours without auto start. If the
			// service already holds the same playlist, this activity adopts the service's instance
			// and rebinds the adapter to it, so both sides share one current index and player
			// state.
			if (playlist != null && audioService != null) {
				// Connect to running playlist if any
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}

				// A track index from the launching intent takes priority over playFirstTrack; both
				// are cleared so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				}
				else if (playFirstTrack) {
					playTrack(0);
					playFirstTrack = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared here; the audioService reference stays until
			// onDestroy drops it.
			serviceBound = false;
		}
	};

	/*-----------------------------------------------------
	 * [ :AudioCacheService
	 *---------------------------------------------------*/

	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	private CacheBindingHolder trackInfoTask;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			audioCacheBound = true;

			// The current cache file is set before the activity's own cache file is loaded and
			// merged into it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio14681_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;

			// The helper is dropped along with the connection.
			trackInfoTask = null;
		}
	};

	/** True if the cached file of the given name exists. */
	private boolean isCachedFileAvailable(String fileName) {
		// Example: a null or empty file name gives false without touching the file system; any
		// other name is turned into a path by the cache service and checked on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/** Brings the cache status of the playlist's items in line with the cached files
	 * and the player state. */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground reads the playlist and both services
		 * through it.
		 */
		Radio14681 activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs off the UI thread and returns a Boolean telling onPostExecute whether any cache
		 * entry was changed.
		 */
		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean modified = false;
			if (activity.playlist == null || activity.audioCacheService == null) {
				// On config change we may not have audioCacheService yet
				return modified;
			}

			// Both cache preferences are read once per run, so a change during the run takes
			// effect on the next one.
			final boolean persistent = CachePrefs.isCacheEnabled();
			final boolean autoCache = CachePrefs.isAutoDownloadEnabled();
			boolean current;
			AudioItem currentItem;
			if (activity.audioService != null) {
				// current is true only when the service holds this same playlist; otherwise the
				// empty item is used as the current item.
				current = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				currentItem = current ? activity.audioService.getCurrentItem() : AudioItem.empty();
				final int len = activity.playlist.size();
				for (int i = 0; i < len; i++) {
					// Cancellation is checked before each item so onStop's cancel stops the loop
					// promptly; changes already made stay in place.
					if (isCancelled()) break;

					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String url = item.uri;
					boolean isCurrentItem = item.isSameAs(currentItem);
					if (activity.audioCacheService.containsItem(url)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(url);
						// A cached flag is cleared when persistent caching is off or the file is
						// gone. A downloaded but unflagged item becomes cached if persistent
						// caching is on and the file exists, and otherwise falls back to NONE;
						// both cases count as a change.
						if (cacheItem.cached) {
							if (!(persistent && activity.isCachedFileAvailable(cacheItem.fileName))) {
								activity.audioCacheService.setItemFlag(url, false);
								modified = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (persistent && activity.isCachedFileAvailable(cacheItem.fileName)) {
								activity.audioCacheService.setItemFlag(url, true);
							}
							else {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}
							modified = true;
						}

						CacheItem.CacheState status = cacheItem.state;
						// With auto download on, queued entries are downloaded only when the item
						// is downloadable and not a stream. Playing or streaming marks left on any
						// item other than the one now playing in this playlist become STOPPED.
						if (autoCache && status == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.source.isStream()) {
								activity.audioCacheService.download(item.uri);
							}
						}
						else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
							if (!current || !isCurrentItem) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								modified = true;
							}
						}
					}

					// Flag the now playing item with the player state
					if (current && isCurrentItem) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
							} else {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
							}
							modified = true;
						} else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
							modified = true;
						}
					}
				}
			}
			else {
				// Without the audio service only the cached flags are reconciled; play states are
				// left untouched because the current item is unknown.
				final int len = activity.playlist.size();
				for (int i = 0; i < len; i++) {
					if (isCancelled()) break;

					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String url = item.uri;
					if (activity.audioCacheService.containsItem(url)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(url);
						if (cacheItem.cached) {
							if (persistent && activity.isCachedFileAvailable(cacheItem.fileName)) {
								continue;
							}
							activity.audioCacheService.setItemFlag(url, false);
							modified = true;
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (persistent && activity.isCachedFileAvailable(cacheItem.fileName)) {
								activity.audioCacheService.setItemFlag(url, true);
							}
							else {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}
							modified = true;
						}
					}
				}
			}
			return modified;
		}

		@Override
		protected final void onPostExecute(Object o) {
			// The list is repainted only if the run was not cancelled and changed something; a
			// full data change is signalled since any row may differ.
			boolean modified = (Boolean) o;
			if (!isCancelled() && modified) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	/** Receives broadcasts from AudioCacheService */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/*-----------------------------------------------------
	 * [ :AudioService
	 *---------------------------------------------------*/

	private boolean blinkVisible = false;
	/** Timer for blinking track time display when paused */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (timeView != null) {
				timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created on the thread that builds the activity; background task callbacks post through it to
	 * show and remove dialogs.
	 */
	private final Handler handler = new Handler();
	/** Runnable to update timer when playing */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				int time;
				if (seekBar != null) {
					time = audioService.getPosition();
					if (time != -1) {
						seekBar.setProgress(time);
						setTimeText(TimeFormatter.format(time));
					}
					else {
						seekBar.setProgress(time);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}

				// setTimeText looks up timeView by id when needed, before it is used below to
				// reschedule the next update.
				time = audioService.getPosition();
				if (time != -1) {
					setTimeText(TimeFormatter.format(time));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/** Receives broadcasts from AudioService */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are dropped while the service holds another playlist, so another screen's
			// playback does not change this one.
			if (!isPlayingCurrentPlaylist()) {
				// Player is playing some other audio
				return;
			}
			if ("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 0);

				// The state extra must be present and name a PlayerState constant; Enum.valueOf
				// throws on null or an unknown name.
				switch (AudioService.PlayerState.valueOf(stateName)) {
					// Preparing shows the service's now-playing text, switches the buttons to
					// their playing layout, stops blinking and resets the time to "0:00".
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						updateTransportButtons(true);
						if (blinkTimer != null && timeView != null) {
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seek_bar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateTransportButtons(false);
						if (blinkTimer != null && timeView != null) {
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						// When stopped we might have been streaming - if so clear text
						if (statusText != null && !statusText.equals(getString(R.string.not_playing))) {
							setStatusText("");
						}
						break;

					case Playing:
						// syncPlayerState restarts the 1000 ms progress updates for the new
						// playback.
						syncPlayerState();
						updateTransportButtons(true);
						if (blinkTimer != null && timeView != null) {
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						// Paused shows the play button again and starts the blinking time display
						// that Playing and Stopped cancel.
						updateTransportButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					default:
						break;
				}

				// Every state change repaints the list so its rows can show the new player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED".equals(action)) {
				int time;
				if (seekBar != null) {
					// A missing position extra counts as 0.
					time = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
					seekBar.setProgress(time);
					setTimeText(TimeFormatter.format(time));
				}
				else {
					time = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(time));
				}
			}
			else if ("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.NOW_PLAYING_TEXT");
				// Null or empty text becomes the not-playing message. If the service has stopped
				// while some other status is shown, the text is blanked instead of showing the
				// previous station's name.
				if (status == null || status.length() == 0) {
					status = getString(R.string.not_playing);
				}
				else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.not_playing))) {
					// Don't update with previous station's name if we just stopped and weren't streaming that station
					status = "";
				}
				setStatusText(status);
			}
			else if ("com.mivorio.dev241078.app227891.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the status text unchanged.
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/** Hands a newly loaded playlist to the service, keeping the playing position on the same item. */
	private void attachPlaylistToService(Playlist newPlaylist) {
		// If the service's old list equals the current one, no index recovery is needed. If it is
		// a different list from the new one, the method returns without handing over the new list.
		// Otherwise the playing position is carried over to the new list.
		if (audioService != null && newPlaylist != null) {
			Playlist old = audioService.getPlaylist();
			if (old != null) {
				Playlist.prepare();
				if (!old.isEqualTo(playlist)) {
					if (!old.isSameAs(newPlaylist)) {
						return;
					}
					// The old list's index is kept when its item is the one the service is
					// playing. Otherwise the service's item is searched in the new list, first as
					// an item and then by uri. Example: service playing item X, old index out of
					// step, X now at index 2, so pos becomes 2.
					int pos = old.getCurrentIndex();
					if (pos == -1 || !AudioItem.areSame(old.getItem(pos), audioService.getCurrentItem())) {
						AudioItem oldCurrent = audioService.getCurrentItem();
						if (oldCurrent != null) {
							pos = newPlaylist.indexOf(oldCurrent);
							if (pos == -1) {
								pos = newPlaylist.indexOfUri(oldCurrent.uri);
							}
						}
						else {
							pos = -1;
						}
					}
					// Only a position valid for the new list is applied; -1 leaves the new list's
					// own index.
					if (newPlaylist.isValidIndex(pos)) {
						newPlaylist.setCurrentIndex(pos);
					}
				}
				// Sync player state
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/** Receives loaded and saved broadcasts from PlaylistManager */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app227891.Radio14681.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// old one; a service with no list also counts.
				boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// The stored name must be a RepeatMode constant or valueOf throws; missing means
				// OFF.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				// The manager hands back its result through a static slot; null leaves the current
				// playlist and views untouched.
				Playlist newPlaylist = Radio14681_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Repeat comes from the saved preference, and shuffle comes from
					// getPlaylistMode.
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					attachPlaylistToService(playlist);

					refreshPlaylistView();

					// The loaded list is saved again through the manager.
					savePlaylist();

					// Start or switch to loaded playlist
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Once attached, the views are synced and a paused player gets its blinking
					// time display back.
					syncPlayerState();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev241078.app227891.Radio14681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the saved file cannot be loaded, the playlist is built again from the
				// resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev241078.app227891.Radio14681.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, without a save here, since expandPlaylist asks the manager
				// to save after expanding.
				boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist newPlaylist = Radio14681_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					attachPlaylistToService(playlist);

					refreshPlaylistView();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh spinner stops even when no playlist came back.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev241078.app227891.Radio14681.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev241078.app227891.Radio14681.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local shadows the statusText field and holds a PlaylistStatus name.
				String statusText = intent.getStringExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws if the extra is not a PlaylistStatus name; only an expansion
					// error changes anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/** Receives broadcasts from SetRingtoneService */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev241078.app227891.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/*-----------------------------------------------------
	 * [ Event handlers
	 *---------------------------------------------------*/

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play_button:
					if (audioService != null) {
						// The play button hands this playlist to the service and then asks it to
						// play the current index, or 0 without a playlist. The index may be -1 if
						// nothing is current.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				// The rewind button sends the service's pause action.
				case R.id.rewind_button:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				// The forward button sends the service's stop action.
				case R.id.forward_button:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.next_track_button:
					// While the service holds this playlist it does the advancing; otherwise only
					// the local current index moves and the list is repainted, without starting
					// playback.
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.next();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.previous_track_button:
					// Mirrors the next case, using the manual mode when moving back locally.
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.previous(Playlist.PlaylistAddMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.shuffle_button:
					// Any mode other than SEQUENTIAL counts as on, so one tap switches between
					// SEQUENTIAL and SHUFFLE, saves it and shows a toast.
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.shuffle_on));
					}
					else {
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.shuffle_off));
					}
					break;

				case R.id.repeat_button:
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist
					// it counts as OFF, so the first tap selects ONE_TRACK.
					Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeat) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_one_track));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_all_tracks));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_off));
							break;

						default:
							break;
					}
					break;
			}
		}
	}

	private static String getEventName() {
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/* Playlist View event handlers */

	private void restoreScrollPosition() {
		// Scrolls to the first row saved by savePlaylistState, or to the top when none was saved.
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			int listIndex = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, with the playlist's
	 * player state and current index, in this activity's private preferences. It is called from
	 * onPause and before a refresh.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
				if (preferencesEditor != null) {
					preferencesEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						preferencesEditor.putString("playerState", playlist.playerState.name());
						preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes at once, so the values are stored before the activity can be
					// paused or the list replaced.
					preferencesEditor.commit();
				}
			}
		}
	}

	/**
	 * When the menu item does not exist yet, progressWhenReady records the request, and
	 * onCreateOptionsMenu starts the spinner once the item exists.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemHelper.showProgress(refreshMenuItem);
			pending = false;
		}
		else {
			pending = true;
		}
		progressWhenReady = pending;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemHelper.hideProgress(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/*-----------------------------------------------------
	 * [ Activity operations
	 *---------------------------------------------------*/

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/* Player and playlist helpers */

	private void setStatusText(String status) {
		// The text is kept even when no view exists, so onSaveInstanceState can save it and
		// syncPlayerState can tell what is shown.
		statusText = status;
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(status);
		}
	}

	private void showToast(String message) {
		// Null or empty messages show nothing.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		// Holds the REPEAT_MODE and PLAYLIST_MODE keys that setRepeatMode, setPlaylistMode and the
		// playlist receiver share.
		return getSharedPreferences("com.mivorio.dev241078.app227891.AudioActivity", MODE_PRIVATE);
	}

	/** Gets the playlist shuffle mode. */
	private Playlist.ShuffleMode getPlaylistMode() {
		// A saved preference wins, then the current playlist's mode, then the service's mode, and
		// SEQUENTIAL when none of these exists. A stored name that is not a ShuffleMode constant
		// makes valueOf throw.
		String savedShuffle = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffle = savedShuffle != null ? Playlist.ShuffleMode.valueOf(savedShuffle) : null;
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			}
			else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
		// The mode goes to the service, the playlist and the preferences, so a later load restores
		// it; the menu passes a null message, so no toast is shown.
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		SharedPreferences sharedPreferences = getAudioPreferences();
		if (sharedPreferences != null) {
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("REPEAT_MODE", repeat.name());
				preferencesEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffle, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
		}

		// The service may hold a different playlist object from this one, so both are updated.
		Playlist audioListIfPlaying = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioListIfPlaying != null) {
			audioListIfPlaying.shuffleMode = shuffle;
		}

		SharedPreferences sharedPreferences = getAudioPreferences();
		if (sharedPreferences != null) {
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("PLAYLIST_MODE", shuffle.name());
				preferencesEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True when the service holds the same playlist, whatever the player state.
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	private void updateTransportButtons(boolean playing) {
		// Service might not be ready and playing this list.
		boolean pause = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play_button);
		}
		if (playButton != null) {
			if (pause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (previousButton == null) {
			previousButton = (ImageButton) findViewById(R.id.rewind_button);
		}
		if (previousButton != null) {
			if (pause) {
				previousButton.setVisibility(View.VISIBLE);
			}
			else {
				previousButton.setVisibility(View.GONE);
			}
		}
	}

	private void applyThemeColor(int color) {
		// -1 means take the color from the theme attribute; if that attribute does not resolve,
		// currentColor keeps its previous value.
		if (color == -1) {
			int attrVal = ThemeAttrs.resolveAttribute(this, 2130969113);
			if (attrVal != 0) {
				currentColor = ThemeAttrs.toColor(ThemeAttrs.getColor(this, attrVal));
			}
		}
		else {
			currentColor = color;
		}

		// The accent is the theme attribute color blended with currentColor, or currentColor
		// itself when the attribute does not resolve.
		accentColor = currentColor;
		int attrVal = ThemeAttrs.resolveAttribute(this, 2130969113);
		if (attrVal != 0) {
			accentColor = ThemeAttrs.blend(ThemeAttrs.getColor(this, attrVal), currentColor);
		}

		// The play, rewind and forward icons and the status and time text are tinted with
		// currentColor, not the accent.
		ImageView playIcon = (ImageView) findViewById(R.id.play_button);
		if (playIcon != null) {
			playIcon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView previousIcon = (ImageView) findViewById(R.id.rewind_button);
		if (previousIcon != null) {
			previousIcon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(currentColor);
		}

		TextView time = (TextView) findViewById(R.id.time_text);
		if (time != null) {
			time.setTextColor(currentColor);
		}

		ImageView nextIcon = (ImageView) findViewById(R.id.forward_button);
		if (nextIcon != null) {
			nextIcon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/** Updates time textview. If player is null or stopped the caller
	 * must check and set time text.
	 */
	private void setTimeText(String timeText) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_text);
		}
		if (timeView != null) {
			timeView.setText(timeText);
		}
	}

	/* Playlist operations */

	/** Starts background task to build the playlist from resources and save it. */
	private void expandPlaylist() {
		// Places the built playlist in the manager's slot, then starts the manager with the
		// resource array ids, the file name and save-after-expanding, and starts the refresh
		// spinner. The outcome comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
		Intent managerIntent = new Intent("com.mivorio.dev241078.app227891.Radio14681.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio14681_PlaylistManager.class);
		Playlist.Builder expander = new Playlist.Builder(this);
		expander.path = "Radio14681/radio_playlist_227891_241078_14681";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		// The playlist is put in the manager's static slot before the service is started.
		Radio14681_PlaylistManager.setCurrentPlaylist(expander.build());
		managerIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID", R.array.radio_14681_files);
		managerIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID", R.array.radio_14681_titles);
		managerIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio_14681_descriptions);
		managerIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio_14681_track_types);
		managerIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio14681_playlist.json");
		managerIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);

		startRefreshAnimation();
	}

	/** Starts background task to load the saved playlist file.
	 * @param maxAge Maximum age of the saved file in milliseconds. */
	private void loadPlaylist(long maxAge) {
		// Callers pass 86400000 (24 hours) or 0; the outcome arrives as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio14681.PlaylistManager.action.LOAD",
				null, this, Radio14681_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio14681_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/** Saves the current playlist to its file in the background. */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio14681.PlaylistManager.action.SAVE",
				null, this, Radio14681_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio14681_playlist.json");
		// The manager saves whatever is in its static slot, so the current playlist is placed
		// there first.
		Radio14681_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Binds the playlist to the list and starts any pending autoplay. */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once, with this activity as both listeners; later calls only swap
		// its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_item_14681));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// Without a service any autoplay waits for onServiceConnected. Example: autoPlayTrack 2
		// with the service stopped plays track 2; a service playing, or paused on this list, is
		// left alone, and the request is still cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!playFirstTrack) {
					return;
				}
				boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrack(0);
				}
			}
			playFirstTrack = false;
		}
	}

	/**
	 * Needs the adapter to be set, since the item is taken from it rather than from the playlist;
	 * an index with no item starts nothing.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			// The service gets this playlist with auto start off before the play intent carrying
			// the index.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing statusView makes syncPlayerState fill the status text again with the new
			// track's text.
			statusView = null;

			// If not bound yet, binding uses the same play intent and syncing waits for
			// onServiceConnected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				syncPlayerState();
			}
		}
	}

	/* Track info dialog operations */

	private boolean isNewBadHtml(String next) {
		// True when the uri differs from the last one whose info could not be read, so a stream
		// that failed before is not read again.
		return (next != null && !next.equals(lastBadHtml));
	}

	/** Fills the track info fields from the item and the read stream info,
	 * then shows the track info dialog on the UI thread. */
	void showTrackInfoDialog(final AudioItem item, final ItemInfo info) {
		// The pending task and item are cleared at once; the dialog work is posted to the handler
		// because the callers may be background task listeners.
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			Runnable dataUpdate = new Runnable() {
				@Override
				public final void run() {
					// Removes the progress dialog so a later info request creates a fresh one.
					removeDialog(3);
					String segueNewLine = System.getProperty("line.separator");

					// Example: title "Jazz" with a summary "Live now" gives "Jazz", two line
					// separators, then "Live now"; an empty summary leaves the title alone.
					if (info != null && info != ItemInfo.empty()) {
						String title = info.getSummary();
						if (title.length() > 0) {
							title = item.title + segueNewLine + segueNewLine + info.getSummary();
						}
						else {
							title = item.title;
						}
						trackTitle = title;

						// The stream details are on or off air, bitrate and sample rate,
						// listeners, peak listeners and max listeners, one per line.
						String segueShoutcast = getString(info.live != 0 ? R.string.stream_info_on_air : R.string.stream_info_off_air) + segueNewLine;
						segueShoutcast += getString(R.string.stream_info_bitrate_sample_rate, info.bitrate, info.sampleRate) + segueNewLine;
						segueShoutcast += getString(R.string.stream_info_listeners, info.listenersOrChannels) + segueNewLine;
						segueShoutcast += getString(R.string.stream_info_peak_listeners, info.peakListenersOrSeconds) + segueNewLine;
						segueShoutcast += getString(R.string.stream_info_max_listeners, info.maxListenersOrBytes);
						trackShoutcast = segueShoutcast;
					}
					else {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;

					// The info dialog opens at the top; showDialog runs onPrepareDialog, which
					// fills the views from these fields.
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			};

			handler.post(dataUpdate);
		}
	}

	/** Receives the info read for a SHOUTcast stream. */
	private static final class IcyChannelTask implements BackgroundTask.Listener {
		private final Radio14681 activity;
		private final AudioItem item;

		IcyChannelTask(Radio14681 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onInfoLoaded(ItemInfo info) {
			if (info == null || info == ItemInfo.empty()) {
				activity.lastBadHtml = item.uri;
			}
			activity.showTrackInfoDialog(item, info);
		}
	}

	/** Receives the info read for an asset or a remote file. */
	private static final class ItemInfoTask implements BackgroundTask.Listener {
		private final Radio14681 activity;
		private final AudioItem item;

		ItemInfoTask(Radio14681 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onInfoLoaded(ItemInfo info) {
			activity.showTrackInfoDialog(item, info);
		}
	}

	/* Popup menus and dialogs */

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
			case 2:
				// The info dialog keeps infoView so onPrepareDialog and onSaveInstanceState can
				// reach its children; OK and cancel both end the showing state.
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_title)
						.setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				result = progress;
				progress.setMessage(getString(R.string.loading_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the pending task and removes the dialog,
				// so the next showDialog builds it again.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;

			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Nothing is filled unless the info dialog is meant to be showing and its view
				// exists.
				if (!showingTrackInfo || infoView == null) break;

				View line;
				View separator;
				TextView textView;

				TextView titleView = (TextView) infoView.findViewById(R.id.track_info_title);
				if (titleView != null) {
					// A missing title shows the untitled string.
					titleView.setText((trackTitle != null && trackTitle.length() > 0)
							? trackTitle
							: getString(R.string.untitled));
				}

				// Each optional section's header, separator line and text are shown only when
				// their value is non-empty and hidden otherwise.
				line = infoView.findViewById(R.id.artist_header);
				separator = infoView.findViewById(R.id.artist_line);
				textView = (TextView) infoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (line != null) line.setVisibility(View.VISIBLE);
					if (separator != null) separator.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (line != null) line.setVisibility(View.GONE);
					if (separator != null) separator.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				line = infoView.findViewById(R.id.album_header);
				separator = infoView.findViewById(R.id.album_line);
				textView = (TextView) infoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (line != null) line.setVisibility(View.VISIBLE);
					if (separator != null) separator.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (line != null) line.setVisibility(View.GONE);
					if (separator != null) separator.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				line = infoView.findViewById(R.id.year_header);
				separator = infoView.findViewById(R.id.year_line);
				textView = (TextView) infoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (line != null) line.setVisibility(View.VISIBLE);
					if (separator != null) separator.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (line != null) line.setVisibility(View.GONE);
					if (separator != null) separator.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				line = infoView.findViewById(R.id.shoutcast_header);
				separator = infoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (line != null) line.setVisibility(View.VISIBLE);
					if (separator != null) separator.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (line != null) line.setVisibility(View.GONE);
					if (separator != null) separator.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				line = infoView.findViewById(R.id.description_header);
				separator = infoView.findViewById(R.id.description_line);
				textView = (TextView) infoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (line != null) line.setVisibility(View.VISIBLE);
					if (separator != null) separator.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.track_info_scroller);
						if (scrollView != null) {
							// The scroll is posted so it runs after the text is laid out,
							// restoring the position saved with instance state.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Radio14681.this.infoScrollY);
								}
							});
						}
					}
				}
				else {
					if (line != null) line.setVisibility(View.GONE);
					if (separator != null) separator.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				break;
			}

			case 3: {
				// Preparing the progress dialog is what starts the info load. With no pending item
				// the dialog removes itself in a posted runnable that runs after preparing
				// returns.
				if (pendingItem == null) {
					Runnable dataUpdate = new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					};
					if (handler != null) {
						handler.post(dataUpdate);
					}
					break;
				}
				final AudioItem item = pendingItem;
				if (item.source.isStream()) {
					// SHOUTcast URL - read the stream info unless it failed before
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						BackgroundTask.Listener callback = new IcyChannelTask(this, item);
						final MediaSource task = new MediaSource(callback);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
					else {
						showTrackInfoDialog(item, ItemInfo.empty());
					}
				}
				else {
					pendingItem = item;
					BackgroundTask.Listener callback = new ItemInfoTask(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try {
							// Asset path is relative to the playlist's folder
							String asset = item.uri;
							// An asset uri is relative to the playlist folder: folder "radio" and
							// uri "a.mp3" give "radio/a.mp3"; a null or empty folder leaves the
							// uri as it is.
							String assetFilePath = playlist != null ? playlist.folder : null;
							if (assetFilePath != null && !"".equals(assetFilePath)) {
								asset = assetFilePath + "/" + asset;
							}
							AssetFileDescriptor afd = getAssets().openFd(asset);
							task.execute(new AssetFileDescriptor[] { afd });
						}
						catch (final IOException e) {
							// If the asset cannot be opened, the pending state is cleared and the
							// empty info dialog is posted, which also removes the progress dialog.
							e.printStackTrace();
							// Failed to get asset file, so ensure we don't hang
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								Runnable dataUpdate = new Runnable() {
									@Override
									public void run() {
										showTrackInfoDialog(item, ItemInfo.empty());
									}
								};
								handler.post(dataUpdate);
							}
						}
					} else {
						// Any other item is read from its uri by a track load task.
						TrackLoadTask task = new TrackLoadTask(callback);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
				}
				break;
			}
		}
	}

	/* Menu operations */

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by the button code; back or
		// outside cancel goes to cancelListener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_options, menu);

		MenuItem item;
		// Show share action on action bar
		if (showShareAction) {
			item = menu.findItem(R.id.action_share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_white_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.action_share);
		}

		// The refresh item stays only when a refresh action exists; a spinner requested before the
		// menu existed starts now.
		if (refreshAction) {
			refreshMenuItem = menu.findItem(R.id.action_refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.action_refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		Playlist.RepeatMode repeat;
		switch (item.getItemId()) {
			case R.id.action_help:
				Toast.makeText(this, R.string.feature_unavailable, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.action_refresh:
				// The scroll position is saved before the list is expanded again.
				savePlaylistState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.action_repeat_all:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;

			case R.id.action_repeat_off:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;

			case R.id.action_repeat_one:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;

			case R.id.action_share:
				String attemptNowPlaying = "";
				// With a track in the service, the text is the now-playing text when it is not the
				// not-playing message, followed by the uri for a stream. Example: text "Song" on
				// stream u gives the formatted share text, a space, then u.
				if (audioService != null && audioService.hasTrack()) {
					String status = audioService.getNowPlayingText();

					if (status != null && status.length() > 0 && !status.equals(getString(R.string.not_playing))) {
						// Got text from channel - it's the track name
						attemptNowPlaying = getString(R.string.share_track, status);
					}

					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isStream()) {
						if (attemptNowPlaying.length() > 0) {
							attemptNowPlaying += " ";
						}
						attemptNowPlaying += item1.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					attemptNowPlaying = describeTrack(playlist.getCurrentItem());
				}

				// When nothing could be described, the generic share text built with defaultColor
				// is used.
				if (attemptNowPlaying.length() == 0) {
					attemptNowPlaying = getString(R.string.share_track, ShareTextHelper.getShareText(this, defaultColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, attemptNowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;

			// Shuffle and sequential return false, so super.onOptionsItemSelected also sees the
			// item.
			case R.id.action_sequential:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.action_shuffle:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.forward_button:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/** Share text for a track: title (artist, album, year), followed by its url if shareable. */
	private String describeTrack(AudioItem item) {
		// Example: title "Song", artist "A", year "1999" and a web url give "Song (A, 1999) "
		// followed by the url, before formatting. Without a title the uri alone is used. A null
		// item gives empty text, which is returned without the format string.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					StringBuilder details = new StringBuilder();
					if (hasArtist) {
						details.append(item.artist);
					}
					if (hasAlbum) {
						if (details.length() > 0) {
							details.append(", ");
						}
						details.append(item.album);
					}
					if (hasYear) {
						if (details.length() > 0) {
							details.append(", ");
						}
						details.append(item.year);
					}
					title = title + " (" + details + ")";
				}
				if (item.isStream()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else {
					text = title;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		return text.length() > 0 ? getString(R.string.share_track, text) : "";
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index and the group id selects the action;
		// onCreateItemContextMenu adds items with groups 6, 1, 2, 3 and 4.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			Intent intent;
			switch (item.getGroupId()) {
				// Track details dialog
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// Showing the progress dialog starts the info load in onPrepareDialog
							// for this item.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;

				// Set as Ringtone
				case 1:
					// Ringtone, notification and alarm each need write-settings access first, then
					// the storage permission, and only when their flag is on.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;

				// Set as Notification Sound
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;

				// Set as Alarm Sound
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;

				// Share channel
				case 4:
					if (shareEnabled) {
						String attemptNowPlaying = "";
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								attemptNowPlaying = describeTrack(audioItem);
								if (attemptNowPlaying.length() == 0) {
									attemptNowPlaying = getString(R.string.share_track, ShareTextHelper.getShareText(this, defaultColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, attemptNowPlaying);
								startActivity(intent);
							}
							else {
								Toast.makeText(this, R.string.no_track, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				// Save track
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream()) {
							// Fresh request codes from IdGenerator keep this play PendingIntent
							// and the load PendingIntent distinct from earlier ones with the same
							// action.
							int callbackId = IdGenerator.next();

							Playlist list = playlist;

							final String choice = audioItem.title;

							// Play intent to send once the download is done
							intent = new Intent("com.mivorio.dev241078.app227891.audio.action.PLAY",
									null, this, AudioService.class);
							intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
							if (list != null) {
								intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_ID", list.id);
							}
							intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_MANAGER_PREFIX", Radio14681_PlaylistManager.getActionPrefix());
							if (choice != null && !choice.isEmpty()) {
								intent.putExtra("com.mivorio.dev241078.app227891.extra.TITLE", choice);
							}
							// The play intent carries a PendingIntent that reloads the saved
							// playlist file, so playback after the download can find its list.
							Intent loadIntent = Radio14681_PlaylistManager.createLoadIntent(this, "Radio14681_playlist.json");
							intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoPlayIntent = PendingIntent.getService(this, callbackId, intent, 0);
							if (autoPlayIntent != null) {
								// With the cache service bound the download starts directly;
								// otherwise an intent carries the uri, autoplay and the
								// PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
								}
								else {
									intent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.cache_pending_intent_failed, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Download track
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream()) {
							// If we're not bound to the service yet, send an intent instead of calling it.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
							}
							else {
								intent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				// Cancel track download
				case 13:
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				// Play track
				case 14:
				case 15:
					playTrack(trackIndex);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:
					// Pause and stop act only when the service holds this playlist and the chosen
					// track is its current one.
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 17:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 18:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						// A playing track is stopped first; the cached size is reset to 0 when the
						// cache service is bound, and the list is repainted only if something
						// changed.
						boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (wasPlaying) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Delete cached track
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// Deleting goes through the bound service, or through an intent when
							// it is not bound.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							}
							else {
								intent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					// Unknown groups go to the superclass, and true is returned for every group
					// handled here.
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int typeStringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeStringId = R.string.type_ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeStringId = R.string.type_notification;
				break;

			case RingtoneManager.TYPE_ALARM:
				typeStringId = R.string.type_alarm;
				break;

			default:
				// Callers pass only the three RingtoneManager type constants; any other value
				// throws.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		String typeName = getString(typeStringId);
		return typeName;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Sets the track as ringtone, notification sound or alarm sound.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		// The checks run in order: storage mounted, a playlist, a valid item, a local file rather
		// than a stream, and telephony for the ringtone type only. Each failure shows a toast and
		// returns; the item, folder and type then go to SetRingtoneService.
		if (!isExternalStorageMounted()) {
			String typeName = getRingtoneTypeName(ringtoneType);
			String message = getString(R.string.storage_not_mounted, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item == null) {
				Toast.makeText(this, R.string.no_track, Toast.LENGTH_LONG).show();
				return;
			}
			if (item.source.isStream()) {
				String typeName = getRingtoneTypeName(ringtoneType);
				String message = getString(R.string.ringtone_not_local, typeName);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return;
			}

			if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
				String message = getString(R.string.phone_unavailable);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else {
			Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private boolean hasTelephony() {
		// Only a phone type of NONE counts as no telephony; a missing TelephonyManager counts as
		// having it.
		boolean result = true;

		TelephonyManager om = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (om != null && om.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}
		return result;
	}

	/* ContextMenuListener interface */

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// An invalid index adds no entries; a valid index without an item gets a plain header and
		// no info entry.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, trackIndex, 0, R.string.menu_show_info);
			}
			else {
				menu.setHeaderTitle(R.string.context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.menu_set_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, trackIndex, 0, R.string.menu_set_notification);
			}
			if (alarmEnabled) {
				menu.add(3, trackIndex, 0, R.string.menu_set_alarm);
			}
			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.menu_share_track);
			}
		}
	}

	/* PlaylistAdapter.ItemClickListener interface */

	@Override
	public final void onItemClick(int trackIndex) {
		// Negative indexes are ignored.
		if (trackIndex < 0) return;
		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/* Permissions */

	private void requestWriteSettingsPermission(final int pendingAction, final int trackIndex) {
		// The pending action and track are stored before the dialog so onActivityResult can resume
		// them.
		this.pendingAction = pendingAction;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_rationale),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// OK opens the system write-settings screen for this package with
								// request code 50, handled in onActivityResult; other buttons and
								// cancel drop the pending action.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev241078.app227891"));
								startActivityForResult(intent, 50);
								break;

							default:
								Radio14681.this.pendingAction = -1;
								Radio14681.this.pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio14681.this.pendingAction = -1;
						Radio14681.this.pendingTrackIndex = -1;
					}
				});
	}

	private void requestRingtonePermission(final int pendingAction, final int trackIndex) {
		this.pendingAction = pendingAction;
		pendingTrackIndex = trackIndex;

		boolean needShowRationale = false;
		String[] permissions = null;

		int result;
		// A result other than 0 (PERMISSION_GRANTED) means the storage permission is missing.
		result = ContextCompat.checkSelfPermission(Radio14681.this
				, "android.permission.WRITE_EXTERNAL_STORAGE");
		if (result != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio14681.this
					, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				needShowRationale = true;
			}
			permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
		}

		if (permissions != null) {
			if (needShowRationale) {
				showConfirmDialog(getString(R.string.write_external_storage_permission_rationale),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio14681.this
												, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio14681.this.pendingAction);
										break;

									default:
										Radio14681.this.pendingAction = -1;
										Radio14681.this.pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Radio14681.this.pendingAction = -1;
								Radio14681.this.pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, permissions, pendingAction);
			}
		}
		else {
			// Permission already granted
			switch (pendingAction) {
				// With the permission already held the ringtone is set at once and the pending
				// state cleared.
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			this.pendingAction = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty result array, as when the request is interrupted, sets nothing; only a
				// first result of 0 (granted) goes on.
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending state is cleared after every result, granted or not.
		pendingAction = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			// Back from the settings screen, write access is checked again; if granted, the flow
			// goes on to the storage permission, otherwise the pending action is dropped.
			if (canWriteSettings()) {
				if (pendingAction != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingAction, pendingTrackIndex);
				}
			}
			else {
				pendingAction = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime write-settings check, so access counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/* Activity Lifecycle event handlers */

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		broadcastManager = LocalBroadcaster.getInstance(this);

		setToolbarTitle(R.string.title_radio_14681);

		ViewStub statusbarViewStub = (ViewStub) findViewById(R.id.toolbar_layout);
		if (statusbarViewStub != null) {
			statusbarViewStub.setLayoutResource(R.layout.audio_toolbar);
			// An inflated id of -1 (View.NO_ID) lets the inflated toolbar keep the id from its own
			// layout.
			statusbarViewStub.setInflatedId(-1);
			if (statusbarViewStub.inflate() == null) {
				statusbarViewStub.setVisibility(View.GONE);
			}
		}

		playButton = (ImageButton) findViewById(R.id.play_button);
		if (playButton != null) playButton.setOnClickListener(this);

		previousButton = (ImageButton) findViewById(R.id.rewind_button);
		if (previousButton != null) previousButton.setOnClickListener(this);

		nextButton = (ImageButton) findViewById(R.id.forward_button);
		if (nextButton != null) nextButton.setOnClickListener(this);

		// Set up recycler view to use a linear layout
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		// The layout must contain the recycler view; it is used without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// defaultColor stays -1 until it is filled here. It is later passed to
		// ShareTextHelper.getShareText.
		if (defaultColor == -1) {
			defaultColor = ShareTextHelper.getDefaultColor(this);
		}

		boolean pendingTrackInfo = false;
		// Restores the info dialog fields, status text, spinner request, refresh action and
		// expandability; a saved pending item means an info load was running.
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
			pendingTrackInfo = pendingItem != null;
			trackTitle = savedState.getString("TrackInfoTitle");
			trackAlbum = savedState.getString("TrackInfoAlbum");
			trackArtist = savedState.getString("TrackInfoArtist");
			trackYear = savedState.getString("TrackInfoYear");
			trackShoutcast = savedState.getString("TrackInfoShoutcast");
			trackDescription = savedState.getString("TrackInfoDescription");
			infoScrollY = savedState.getInt("TrackInfoScrollY", 0);

			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");

			refreshAction = savedState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The autoplay extra is used only on a fresh start; a recreated activity gets -1 so a
			// rotation does not start the track again.
			autoPlayTrack = savedState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstTrack = false;
		// If the manager is idle: an expandable list is loaded from its saved file with a 24-hour
		// limit, or with 0 while restoring track info, and any other list is built from the
		// resource arrays and shown at once.
		if (!Radio14681_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.radio_14681_track_types, R.array.radio_14681_files);
			if (playlistExpandable) {
				refreshAction = true;
				loadPlaylist((!showingTrackInfo && !pendingTrackInfo) ? 86400000L : 0L);
			}
			else {
				Playlist.Builder expander = new Playlist.Builder(this);
				expander.path = "Radio14681/radio_playlist_227891_241078_14681";
				expander = expander.withResources(this, R.array.radio_14681_files, R.array.radio_14681_titles, R.array.radio_14681_descriptions, R.array.radio_14681_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else {
			// While the manager is busy, expandability is worked out only on a fresh start, since
			// a recreated activity restored it; the result arrives through the receiver registered
			// in onStart.
			if (savedState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.radio_14681_track_types, R.array.radio_14681_files);
				refreshAction = playlistExpandable;
			}
			if (Radio14681_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set up the volume controls to change the app's media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_container));

		// The rotation is recorded when the activity is created.
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 takes the tint from the theme attribute until onToolbarSwatchReady supplies an image
		// color.
		applyThemeColor(-1);
	}

	@Override
	public void onStart() {
		super.onStart();

		// In case we changed modes in preferences since last time
		streamMode = PodcastPreferences.getPlaybackMode(this);

		// Both flags guard the bind, so repeated starts do not bind twice; bindRequested stays set
		// until onStop.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev241078.app227891.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start and unregistered in onStop.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app227891.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.register(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter();
			ringtoneFilter.addAction("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.register(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev241078.app227891.Radio14681.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev241078.app227891.Radio14681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev241078.app227891.Radio14681.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev241078.app227891.Radio14681.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev241078.app227891.Radio14681.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.register(playlistManagerReceiver, intentFilter);
			}
		}

		// When the service was already bound, this brings the views up to date straight away.
		syncPlayerState();
	}

	private void syncPlayerState() {
		// Only acts while the service holds this playlist.
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				// In case we've returned from background after track status is known.
				if (statusView == null) {
					setStatusText(audioService.getNowPlayingText());
				}
				int time = audioService.getPosition();
				setTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");
				if (audioService.isPlaying() && (timeView != null)) {
					// Removing before posting keeps a single chain of progress updates.
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}

			updateTransportButtons(audioService.isPlaying());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and playlist state are saved whenever the screen is paused.
		savePlaylistState();
		// Set back to true by onRetainCustomNonConfigurationInstance during a configuration
		// change.
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to an expandable list the manager's last status decides: EXPANDED expands
		// again, SAVED reloads with the 24-hour limit, and any other status does nothing.
		if (playlistExpandable) {
			AdBannerHelper.refresh();
			PlaylistStatus status = Radio14681_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/*-----------------------------------------------------
	 * [ Instance State
	 *---------------------------------------------------*/

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved so a recreated activity knows a track info load was in
		// progress.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while the dialog shows; otherwise
		// the key is left out and onCreate restores 0.
		if (showingTrackInfo && (infoView != null)) {
			View scrollView = infoView.findViewById(R.id.track_info_scroller);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

		outState.putBoolean("NeedRefreshAction", refreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/*-----------------------------------------------------
	 * [ Service binding
	 *---------------------------------------------------*/

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio14681_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds whenever a bind was requested, even if the connection never arrived.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregister(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregister(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregister(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// We'll need to get these again from fresh views in onStart().
		statusView = null;
		// seekBar is cleared along with statusView so both are found again from the current views.
		seekBar = null;

		// Pending progress updates are removed and blinking stops with the time left visible.
		if (timeView != null) {
			timeView.removeCallbacks(progressUpdater);
		}
		if (blinkTimer != null && timeView != null) {
			blinkTimer.stop();
			timeView.setVisibility(View.VISIBLE);
		}

		stopRefreshAnimation();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		// A running info task is cancelled and the service reference dropped before the superclass
		// destroys the activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.title_radio_14681);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.parent_class_names);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// We apply the toolbar color manually to an inflated statusbar ViewStub
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int imageColor) {
		// A swatch of -1 leaves the toolbar background alone; the image color is still applied,
		// and -1 there falls back to the theme attribute.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;

			LinearLayout statusBar = (LinearLayout) findViewById(R.id.toolbar_layout);
			if (statusBar != null) {
				statusBar.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(imageColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// The banner is loaded again once the superclass has handled the delayed load.
		AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_container));
	}

}
