/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * sending it commands as service intents and listening for its state, position, text and error
 * broadcasts. The playlist is either built from resource arrays or loaded, expanded and saved by
 * Radio53345_PlaylistManager. The manager hands results back through a shared static playlist slot
 * plus a broadcast. PlaylistManagerReceiver turns that into the playlist field and, unless the
 * service holds a different playlist, into the service's playlist as well. onStart binds the
 * service and registers the three receivers, and onStop undoes each, so the two must stay paired.
 * The context menu routes per-track actions to a track info dialog, sharing, ringtone setting
 * behind storage and write-settings permission steps, and cache download or delete requests.
 */
package com.mivorio.dev241078.app227891;

import android.Manifest;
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
import android.content.pm.PackageManager;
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
 * Acts as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, so row taps and long presses arrive in onItemClick and
 * onCreateItemContextMenu with the row position.
 */
public class Radio53345 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	private static boolean enabled;
	/**
	 * Shared by all instances; isParentReachable passes it this activity together with the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker;

	static
	{
		enabled = true;
		parentChecker = new ParentChecker();
	}

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Name of the file the playlist manager loads from, saves to and expands into; also used to
	 * build the reload intent attached to download-and-play requests.
	 */
	private static final String PLAYLIST_FILE_NAME = "Radio53345_playlist.json";
	/**
	 * Path given to every Playlist.Builder here, both for the playlist built straight from
	 * resources and for the one seeded into the manager before expanding.
	 */
	private static final String PLAYLIST_ID = "Radio53345/radio_playlist_227891_241078_53345";
	/**
	 * On cache service connection AUDIO_CACHE_FILE_NAME becomes the current file and
	 * CACHE_FILE_NAME is loaded and merged into it.
	 */
	private static final String CACHE_FILE_NAME = "Radio53345_cache.dat";
	private static final String AUDIO_CACHE_FILE_NAME = "audio_cache.dat";
	/**
	 * Named preferences file holding the shuffle and repeat modes; scroll position, player state
	 * and current track go instead to the activity-private file returned by getPreferences.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev241078.app227891.AudioActivity";
	private static final String P_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String P_REPEAT_MODE = "REPEAT_MODE";
	private static final String P_LIST_INDEX = "listIndex";
	private static final String P_PLAYER_STATE = "playerState";
	private static final String P_CURRENT_TRACK = "currentTrack";
	/**
	 * Keys for the instance state bundle, written in onSaveInstanceState and read back in onCreate
	 * rather than in onRestoreInstanceState.
	 */
	private static final String STATE_NOW_PLAYING_TEXT = "StatusText";
	private static final String STATE_DESCRIPTION_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_PENDING = "GettingTrackInfo";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";

	/**
	 * Actions and extras put on intents sent to AudioService and AudioCacheService; changing a
	 * string here changes what those intents carry.
	 */
	private static final String ACTION_AUDIO_START = "com.mivorio.dev241078.app227891.audio.action.START";
	private static final String ACTION_AUDIO_PLAY = "com.mivorio.dev241078.app227891.audio.action.PLAY";
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev241078.app227891.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev241078.app227891.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app227891.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev241078.app227891.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.mivorio.dev241078.app227891.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev241078.app227891.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev241078.app227891.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev241078.app227891.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev241078.app227891.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_STATE = "com.mivorio.dev241078.app227891.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev241078.app227891.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev241078.app227891.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev241078.app227891.extra.ERROR_MESSAGE";
	private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE = "com.mivorio.dev241078.app227891.AudioCache.action.DELETE";
	/**
	 * Broadcast actions from the audio service, all added to one filter in onStart and dispatched
	 * in AudioServiceReceiver.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev241078.app227891.broadcast.ERROR";
	/**
	 * Ringtone results; SetRingtoneReceiver receives both but shows nothing for either.
	 */
	private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_RINGTONE_ERROR = "com.mivorio.dev241078.app227891.SetRingtoneService.ERROR";
	private static final String EXTRA_RINGTONE_AUDIO_ITEM = "com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_RINGTONE_AUDIO_FOLDER = "com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_TYPE";
	/**
	 * Actions for Radio53345_PlaylistManager and the broadcasts it answers with;
	 * PlaylistManagerReceiver's filter covers all five broadcasts.
	 */
	private static final String ACTION_PLAYLIST_LOAD = "com.mivorio.dev241078.app227891.Radio53345.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_SAVE = "com.mivorio.dev241078.app227891.Radio53345.PlaylistManager.action.SAVE";
	private static final String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev241078.app227891.Radio53345.PlaylistManager.action.EXPAND";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241078.app227891.Radio53345.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app227891.Radio53345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app227891.Radio53345.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app227891.Radio53345.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev241078.app227891.Radio53345.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_MAX_AGE = "com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_FILES_RES_ID = "com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_TITLES_RES_ID = "com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_STATUS = "com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS";

	/**
	 * Written to audioService.playerType whenever this activity hands the service its playlist,
	 * and sent as EXTRA_PLAYER_TYPE on the bind, play-toggle and download-play intents.
	 */
	private static final int PLAYER_TYPE_PLAYLIST = 3;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the max age passed to startPlaylistLoad on a normal
	 * start and when onRestart finds the playlist saved.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;
	/**
	 * Shown whenever there is no usable position, such as on Preparing, on Stopped or when the
	 * service reports -1.
	 */
	private static final String ZERO_TIME = "0:00";

	// Context menu groups
	private static final int GROUP_RINGTONE_ITEM = 1;
	/**
	 * The group id selects the action in onContextItemSelected while the item id carries the
	 * playlist row. onCreateItemContextMenu adds entries only for the info, ringtone,
	 * notification, alarm and share groups; the other groups are handled when a menu item with
	 * that group reaches onContextItemSelected.
	 */
	private static final int GROUP_NOTIFICATION_ITEM = 2;
	private static final int GROUP_ALARM_ITEM = 3;
	private static final int GROUP_SHARE_ITEM = 4;
	private static final int GROUP_INFO_ITEM = 6;
	private static final int GROUP_DOWNLOAD_ITEM = 11;
	private static final int GROUP_DOWNLOAD_CURRENT_ITEM = 12;
	private static final int GROUP_CANCEL_DOWNLOAD_ITEM = 13;
	private static final int GROUP_DETAIL_ITEM = 14;
	private static final int GROUP_PLAY_ITEM = 15;
	private static final int GROUP_REWIND_ITEM = 16;
	private static final int GROUP_FAST_FORWARD_ITEM = 17;
	private static final int GROUP_RESET_DURATION_ITEM = 18;
	private static final int GROUP_DELETE_ITEM = 19;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and refilled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;
	/**
	 * Each code is both the request code for the storage permission and the mode that
	 * setRingtoneWithPermission maps to a RingtoneManager type: 1 ringtone, 2 notification, 3
	 * alarm.
	 */
	protected static final int REQUEST_RC_WRITE_EXTERNAL_STORAGE = 1;
	protected static final int REQUEST_ALARM_WRITE_EXTERNAL_STORAGE = 3;
	protected static final int REQUEST_NOTIFICATION_WRITE_EXTERNAL_STORAGE = 2;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	protected static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	private int toolbarColor;
	/**
	 * Last text given to setTitleText, kept even when the view is not found; saved across
	 * recreation and compared with not_playing to decide whether to blank the title.
	 */
	private String statusText;
	private int primaryColor;
	private int accentColor;
	/**
	 * serviceBound follows the connection callbacks, while bindRequested is set before bindService
	 * so a second onStart before the connection arrives does not bind again; onStop unbinds when
	 * either is set.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	/**
	 * Per-track menu switches; the constructor disables the ringtone, notification and alarm
	 * entries and enables sharing.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean showShareAction;
	private boolean cacheBound;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheBindingHolder serviceLink;
	/**
	 * Background task loading track info for pendingItem; cancelled when the waiting dialog is
	 * cancelled and in onDestroy, and cleared by showTrackInfo when the load reports back.
	 */
	private BackgroundTask infoTask;
	private View trackInfoView;
	private TextView nowPlayingView;
	private TextView timeView;
	private SeekBar seekBar;
	private ImageButton playPauseButton;
	private ImageButton rewindButton;
	private ImageButton forwardButton;
	/**
	 * Flipped on each blinker tick; a tick shows the time text when it is true and hides it
	 * otherwise.
	 */
	private boolean blinkState;
	private final Handler handler;
	private Toast toast;
	private int lastRotation;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	private boolean retainingConfig;
	/**
	 * -1 until onCreate fills it from ShareTextHelper.getDefaultColor; then passed to
	 * ShareTextHelper.getShareText to produce the fallback share text.
	 */
	int shareFallbackId;
	/**
	 * Set when progress was requested before the refresh menu item existed; onCreateOptionsMenu
	 * shows the progress once the item is found, and the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; onCreate sets it for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem expandMenuItem;
	/**
	 * True when the resource arrays describe a playlist that needs the manager to expand it;
	 * governs loading in onCreate, saving in onStop and the status check in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * autoPlayPending asks for row 0 once the service is bound or the playlist view refreshes;
	 * after one attempt it is cleared.
	 */
	private boolean autoPlayPending;
	/**
	 * Row index taken from the launching intent, or -1; it takes precedence over autoPlayPending
	 * and is cleared after one attempt.
	 */
	private int autoPlayTrack;
	private PlaybackMode playbackMode;
	/**
	 * True while the track info dialog should be visible; saved so a recreated activity shows it
	 * again.
	 */
	boolean showingTrackInfo;
	/**
	 * Text of the track info dialog, kept in fields so onPrepareDialog can fill it again after
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being loaded; read when the waiting dialog is prepared and parcelled into
	 * the saved state so a recreated activity resumes the load.
	 */
	AudioItem pendingItem;
	/**
	 * Uri of the last stream whose info load returned no info; isNewHtml makes the next request
	 * for that uri show the item without loading again. Written from the handler and read when
	 * preparing the dialog.
	 */
	volatile String lastBadHtml;
	/**
	 * Mode and row waiting for a permission answer, both -1 when nothing waits; they are set
	 * together and cleared together.
	 */
	private int pendingPermissionCode;
	private int pendingItemIndex;
	private LocalBroadcaster broadcastHelper;
	private AudioServiceReceiver audioServiceReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ServiceConnection serviceConnection;
	private ServiceConnection cacheConnection;
	private BlinkController blinker;

	/**
	 * Mirrors audio service broadcasts into the toolbar views and list rows, but drops every
	 * broadcast while the service holds a playlist other than this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;
			AudioService.PlayerState state;
			SeekBar seek;
			int seekPos;
			String txt;
			String err;

			action = intent.getAction();
			// Ignore all broadcasts if we're not the actively playing activity
			if (!isPlayingCurrentPlaylist())
				return;

			if (BROADCAST_STATE_CHANGED.equals(action))
			{
				// valueOf throws if the extra is absent or names no PlayerState, so the state
				// extra must carry one of the enum names.
				String stateText = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				state = AudioService.PlayerState.valueOf(stateText);
				switch (state)
				{
					// Playing refreshes the title, time and progress updater, shows the rewind
					// button and stops any blinking so the time stays visible.
					case Playing:
					{
						refreshNowPlaying();
						updateNavButtons(true);
						if (blinker != null && timeView != null)
						{
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;
					}

					// Paused hides rewind, shows play and starts the blinker so the frozen time
					// flashes.
					case Paused:
					{
						updateNavButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					}

					// Preparing shows the service's now-playing text and resets the bar and time
					// to zero before the new track starts.
					case Preparing:
					{
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());
						updateNavButtons(true);
						// Stop the blinker animation
						if (blinker != null && timeView != null)
						{
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText(ZERO_TIME);
						break;
					}

					// Stopped also stops the blinker, so the time shows a steady 0:00 rather
					// than the last position.
					case Stopped:
					{
						// seekBar is dropped in onStop, so it is looked up again here.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seek_bar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText(ZERO_TIME);
						updateNavButtons(false);
						if (blinker != null && timeView != null)
						{
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						// Clear the Now Playing string
						if (statusText != null && !statusText.equals(getString(R.string.not_playing)))
							setTitleText("");
						break;
					}

					default:
						break;
				}
				// Rows are redrawn after every state change; recyclerView is read without a null
				// check, so it must have been set in onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if (BROADCAST_POSITION_CHANGED.equals(action))
			{
				// The position extra defaults to 0 and drives both the bar and the formatted time;
				// the time is still updated when the bar is not found.
				seek = seekBar;
				if (seek != null)
				{
					seekPos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seek.setProgress(seekPos);
					// Update the time
					setTimeText(formatTimeOrDefault(seekPos));
				} else
				{
					int currentPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					// Update the time
					setTimeText(formatTimeOrDefault(currentPosition));
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
			{
				// An empty or absent text becomes not_playing. With a stopped player a real text
				// is replaced by an empty string, unless the title already reads not_playing,
				// which matches what the Stopped case does.
				txt = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				if (txt == null || txt.length() == 0)
				{
					txt = getString(R.string.not_playing);
				} else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.not_playing)))
						txt = "";
				}
				setTitleText(txt);
			} else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action))
			{
				// Track-change broadcasts need nothing here; an error replaces the title with its
				// message when one is present.
				err = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (err != null)
					setTitleText(err);
			}
		}

	}

	/**
	 * Receives the ringtone service's success and error broadcasts; neither result changes
	 * anything on screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;

			action = intent.getAction();
			// Neither a successful set nor an error is reported to the user
			if (!BROADCAST_RINGTONE_SET.equals(action))
				BROADCAST_RINGTONE_ERROR.equals(action);
		}

	}

	/**
	 * Installs playlists the manager has loaded or expanded, asks for an expansion when nothing
	 * could be loaded, and ends the refresh progress after an expansion or an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;
			Playlist loaded;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			String status;
			PlaylistStatus playlistStatus;

			action = intent.getAction();
			if (BROADCAST_PLAYLIST_LOADED.equals(action))
			{
				// Decided before the playlist field is replaced: the new playlist goes to the
				// service only if the service exists and holds either no playlist or one that
				// isSameAs the current field.
				boolean pushToService;
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(playlist)))
				{
					pushToService = false;
				} else
				{
					pushToService = true;
				}
				// Repeat and shuffle are the values stored by setRepeatMode and setPlaylistMode;
				// repeat defaults to OFF when none was stored.
				repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(P_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
				shuffleMode = getPlaylistMode();
				// The manager leaves its result in a static slot; a null slot leaves the current
				// playlist untouched.
				loaded = Radio53345_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					// Use the playlist
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service's current track and state are carried onto the new playlist
					// before the rows are rebuilt, so the highlighted row matches what is playing.
					restoreServicePlaylistState(playlist);
					refreshPlaylistView();
					// The loaded playlist is written back through the manager with the modes just
					// applied.
					savePlaylistToFile();
					if (pushToService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
					}
					refreshNowPlaying();
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getPlayerState() == AudioService.PlayerState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			} else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
			{
				// Nothing could be loaded, so the playlist is rebuilt from the resource arrays by
				// an expansion, which shows progress until PLAYLIST_EXPANDED or an error arrives.
				openPlaylistExpand();
			} else if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
			{
				// Same steps as PLAYLIST_LOADED except there is no save, because the expand
				// request asked the manager to save afterwards, and the title and blinker are left
				// alone; the progress is hidden whether or not a playlist arrived.
				boolean pushToService;
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(playlist)))
				{
					pushToService = false;
				} else
				{
					pushToService = true;
				}
				repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(P_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
				shuffleMode = getPlaylistMode();
				loaded = Radio53345_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					// Use the playlist
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					restoreServicePlaylistState(playlist);
					refreshPlaylistView();
					if (pushToService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
					}
				}
				hideProgressAction();
			} else if (BROADCAST_PLAYLIST_SAVED.equals(action))
			{
				// Nothing to do once the playlist has been saved
			} else if (BROADCAST_PLAYLIST_ERROR.equals(action))
			{
				// The status extra is a PlaylistStatus name; only ERROR_EXPANDING ends the
				// progress, and other statuses are ignored.
				status = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
				if (status != null)
				{
					playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
						{
							hideProgressAction();
							break;
						}

						default:
							break;
					}
				}
			}
		}

	}

	/**
	 * Receiver whose handler does nothing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}

	}

	/**
	 * Fields are set here rather than in onCreate, so the connections, blinker and progress
	 * updater exist before any lifecycle call; the Handler attaches to the thread that creates the
	 * activity.
	 */
	public Radio53345()
	{
		serviceBound = false;
		bindRequested = false;
		ringtoneEnabled = false;
		notificationEnabled = false;
		alarmEnabled = false;
		shareEnabled = true;
		showShareAction = true;
		handler = new Handler();
		toast = null;
		lastRotation = -1;
		shareFallbackId = -1;
		pendingPermissionCode = -1;
		pendingItemIndex = -1;
		playbackMode = PlaybackMode.STREAM;
		autoPlayTrack = -1;
		// Tint used until applyColorTheme resolves a theme color.
		primaryColor = 0xdfffffff;
		accentColor = 0xdfffffff;
		serviceConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName arg0, IBinder binder)
			{
				// The service is read from the binder's serviceRef; later steps check it for null
				// before use.
				audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
				serviceBound = true;

				// Update all the gui
				refreshNowPlaying();
				if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getPlayerState() == AudioService.PlayerState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}

				// Set up playlist in the audio service
				if (playlist != null && audioService != null)
				{
					// Three cases: a service with no playlist or an empty one is given ours; a
					// service already on the same playlist is kept, and its instance replaces ours
					// so both share index and state; a service on another playlist is left alone.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						audioService.setAutoStart(false);
					} else if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
					// If we have a pending autoPlayTrack, pull the trigger
					if (autoPlayTrack >= 0)
					{
						// An explicit track from the launching intent wins over the request to
						// start at row 0; both are cleared after one attempt.
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName arg0)
			{
				serviceBound = false;
			}
		};

		// Audio cache connection
		cacheConnection = new ServiceConnection()
		{
			// Handles the audio cache connection: on connect it sets the current cache file and
			// merges the saved cache file into it; on disconnect it drops the cache binding
			// holder.
			@Override
			public final void onServiceConnected(ComponentName component, IBinder binder)
			{
				audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
				cacheBound = true;
				// Set the current cache file
				audioCacheService.setCurrentFile(AUDIO_CACHE_FILE_NAME);
				// Load the cache file and overwrite saved items
				audioCacheService.loadAndMerge(CACHE_FILE_NAME);
			}

			@Override
			public final void onServiceDisconnected(ComponentName arg0)
			{
				cacheBound = false;
				serviceLink = null;
			}
		};

		infoTask = null;
		lastBadHtml = null;
		showingTrackInfo = false;
		retainingConfig = false;
		blinkState = false;
		// Each tick toggles the time text; since blinkState starts false the first tick hides it,
		// the second shows it, and so on until the blinker is stopped and the text made visible
		// again.
		this.blinker = new BlinkController(new Runnable()
		{
			@Override
			public final void run()
			{
				// Clear and restore the time text
				if (timeView != null)
				{
					timeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
					blinkState = !blinkState;
				}
			}
		});
		// Reads the service position once a second: posted at 0 s, it runs at 1 s, reposts for 2
		// s, and stops rescheduling as soon as the service is not playing. A position of -1 means
		// none and shows 0:00.
		this.progressUpdater = new Runnable()
		{
			@Override
			public final void run()
			{
				int seekPos;

				if (audioService != null)
				{
					if (seekBar != null)
					{
						seekPos = audioService.getPosition();
						if (seekPos != -1)
						{
							seekBar.setProgress(seekPos);
							// Update the time
							setTimeText(formatTimeOrDefault(seekPos));
						} else
						{
							seekBar.setProgress(seekPos);
							// Update the time
							setTimeText(ZERO_TIME);
						}

						// The repost goes on the seek bar when it exists, otherwise on the time
						// view.
						if (audioService.isPlaying())
							seekBar.postDelayed(progressUpdater, 1000);
					} else
					{
						seekPos = audioService.getPosition();
						if (seekPos != -1)
						{
							// Update the time
							setTimeText(formatTimeOrDefault(seekPos));
						} else
						{
							// Update the time
							setTimeText(ZERO_TIME);
						}
						if (audioService.isPlaying())
							timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};
	}

	/**
	 * Wraps TimeFormatter.format.
	 */
	private static String formatTimeOrDefault(int time)
	{
		return TimeFormatter.format(time);
	}

	/**
	 * Lower-cases "Radio" and appends the suffix, giving "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Delegates to the shared checker with this activity and the key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * A background color of -1 means none and leaves the banner area alone; the text color always
	 * goes through applyColorTheme, where -1 means look up the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
		if (bgColor != -1)
		{
			toolbarColor = bgColor;
			// Set the background behind the banner with the same color
			LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.toolbar_layout);
			if (bannerLayout != null)
				bannerLayout.setBackgroundColor(toolbarColor);
		}
		applyColorTheme(textColor);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.title_radio_53345);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.parent_class_names);
	}

	/**
	 * Overrides without calling super, so leaving the activity runs nothing here.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Reread on every start so a changed preference takes effect when the screen comes back.
		playbackMode = PodcastPreferences.getPlaybackMode(this);
		// Bind to our service
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// Binding with BIND_AUTO_CREATE creates the service if needed; the connection callback
			// then pushes the playlist and any pending autoplay.
			Intent bindIntent = new Intent(ACTION_AUDIO_START,
					null, this, AudioService.class);
			bindIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PLAYLIST);
			bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		// Register the receivers and updaters
		if (audioServiceReceiver == null)
		{
			// Receivers are null after onStop, so each start registers fresh ones through
			// broadcastHelper, which onCreate must already have created.
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastHelper.register(audioServiceReceiver, filter);
			}
		}
		// Register the SetRingtoneService receiver
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
			filter.addAction(BROADCAST_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastHelper.register(setRingtoneReceiver, filter);
			}
		}
		// Register the playlist manager receiver
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastHelper.register(playlistManagerReceiver, filter);
			}
		}
		// Set some gui parameters
		refreshNowPlaying();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are checked: when the manager reports EXPANDED the playlist is
		// expanded again, and when it reports SAVED it is reloaded with the one-day max age.
		if (playlistExpandable)
		{
			AdBannerHelper.refresh();
			// See what happened
			PlaylistStatus playlistStatus = Radio53345_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				openPlaylistExpand();
			else if (playlistStatus == PlaylistStatus.SAVED)
				startPlaylistLoad(ONE_DAY_MILLIS);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saving is skipped while the manager is still saving or expanding.
		if (playlistExpandable && !Radio53345_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistToFile();

		// Kill the task
		if (cacheTask != null)
		{
			// Stops the cache sync before the services it reads from go away.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Release the media player
		if (serviceBound || bindRequested)
		{
			// Unbinding also runs when only a bind was requested, so a pending connection is
			// released too.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// Disconnect the AudioService receiver
		if (audioServiceReceiver != null)
		{
			broadcastHelper.unregister(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// Disconnect the SetRingtoneService receiver
		if (setRingtoneReceiver != null)
		{
			broadcastHelper.unregister(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		// Disconnect the PlaylistManager receiver
		if (playlistManagerReceiver != null)
		{
			broadcastHelper.unregister(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// View references are dropped so later lookups find them again; a null nowPlayingView also
		// makes refreshNowPlaying set the title again.
		nowPlayingView = null;
		seekBar = null;
		// Removes the progress updater pending on the time view.
		if (timeView != null)
			timeView.removeCallbacks(progressUpdater);
		if (blinker != null && timeView != null)
		{
			blinker.stop();
			timeView.setVisibility(View.VISIBLE);
		}
		hideProgressAction();
	}

	/**
	 * The share action is shown as a toolbar icon when enabled and removed otherwise. The refresh
	 * item is kept only when needRefreshAction is set, and its reference is stored for the
	 * progress helpers.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_options, menu);
		// Check whether we should show the share action
		if (showShareAction)
		{
			MenuItem shareAction = menu.findItem(R.id.action_share);
			if (shareAction != null)
			{
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null)
				{
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_white_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.action_share);
		}
		// Check whether we should show the expand action
		if (needRefreshAction)
		{
			// Progress requested before the menu existed is shown now on the found item.
			expandMenuItem = menu.findItem(R.id.action_refresh);
			if (startProgressWhenReady)
				showProgressAction();
		} else
		{
			expandMenuItem = null;
			menu.removeItem(R.id.action_refresh);
		}
		// Uses MivorioActivity's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
			case R.id.action_help:
			{
				Toast.makeText(this, R.string.feature_unavailable, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.action_refresh:
			{
				// Scroll position and playlist state are saved before the expansion replaces the
				// playlist.
				savePlaylistState();
				openPlaylistExpand();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.action_repeat_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else
				{
					handled = false;
				}
				break;
			}

			case R.id.action_repeat_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else
				{
					handled = false;
				}
				break;
			}

			case R.id.action_repeat_one:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else
				{
					handled = false;
				}
				break;
			}

			// The share text prefers the service's now-playing name and appends the uri of a
			// streamed item after a space. Without a service track it uses the local playlist's
			// current item through buildTrackTitle, and with neither it formats the fallback text.
			case R.id.action_share:
			{
				String shareText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String currentName = audioService.getNowPlayingText();
					if (currentName != null && currentName.length() > 0 &&
							!currentName.equals(getString(R.string.not_playing)))
						shareText = getString(R.string.share_track, currentName);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isStream())
					{
						if (shareText.length() > 0)
							shareText = shareText + " ";
						shareText = shareText + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = buildTrackTitle(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
					shareText = getString(R.string.share_track,
							ShareTextHelper.getShareText(this, shareFallbackId));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.action_sequential:
			{
				// Returns false after switching, so the superclass handler also sees the item.
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.action_shuffle:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			// Sends the service's forward action when the service is bound.
			case R.id.forward_button:
			{
				if (audioService != null)
					startService(new Intent(audioService.getForwardAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			}

			default:
			{
				handled = false;
				break;
			}
		}
		// The superclass is consulted only for items not handled above.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// Must exist before onStart, which registers the receivers through it.
		broadcastHelper = LocalBroadcaster.getInstance(this);

		setToolbarTitle(R.string.title_radio_53345);

		// The toolbar stub is replaced by the audio toolbar; NO_ID leaves the inflated layout's
		// own id in place, and a failed inflate hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.toolbar_layout);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.audio_toolbar);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null)
				stub.setVisibility(View.GONE);
		}

		// Buttons are looked up once here and again lazily in updateNavButtons.
		if (playPauseButton == null)
			playPauseButton = (ImageButton) findViewById(R.id.play_button);
		if (playPauseButton != null)
			playPauseButton.setOnClickListener(this);
		// Hook up the audio buttons
		if (rewindButton == null)
			rewindButton = (ImageButton) findViewById(R.id.rewind_button);
		if (rewindButton != null)
			rewindButton.setOnClickListener(this);
		if (forwardButton == null)
			forwardButton = (ImageButton) findViewById(R.id.forward_button);
		if (forwardButton != null)
			forwardButton.setOnClickListener(this);

		// Hook up the recyclerView (list view)
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		// Several methods use recyclerView without null checks, so the layout must contain it.
		recyclerView.setLayoutManager(layoutManager);
		// Filled only once per instance.
		if (shareFallbackId == -1)
			shareFallbackId = ShareTextHelper.getDefaultColor(this);

		// Whether the track info dialog is showing or being prepared
		boolean hasPendingAction;
		if (icicle != null)
		{
			// hasPendingAction is true when a track info dialog was showing or an info load was
			// pending; it lowers the load max age to 0 below.
			hasPendingAction = icicle.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = hasPendingAction;
			lastBadHtml = icicle.getString(STATE_LAST_BAD7_HTML);
			pendingItem = icicle.getParcelable(STATE_TRACK_INFO_PENDING);
			if (pendingItem != null)
				hasPendingAction = true;
			trackInfoTitle = icicle.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = icicle.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = icicle.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = icicle.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = icicle.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = icicle.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = icicle.getInt(STATE_DESCRIPTION_SCROLL_Y, 0);

			statusText = icicle.getString(STATE_NOW_PLAYING_TEXT);
			// The restored title is applied at once and may be replaced by the service's text
			// after it reconnects.
			if (statusText != null)
				setTitleText(statusText);
			startProgressWhenReady = icicle.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = icicle.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = icicle.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		} else
		{
			hasPendingAction = false;
		}
		// See if there's an intent
		Intent intent = getIntent();
		if (intent != null)
		{
			// Read only on first creation, so recreating after a rotation does not start the track
			// again.
			autoPlayTrack = icicle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Restore the playlist
		if (!Radio53345_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Load the playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.radio_53345_track_types, R.array.radio_53345_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				startPlaylistLoad(!showingTrackInfo && !hasPendingAction ?
						ONE_DAY_MILLIS : 0L);
			} else
			{
				// Create a new playlist
				Playlist.Builder playlistExpander =
						new Playlist.Builder(this);
				// Built with automatic expansion, repeat OFF and the saved or derived shuffle
				// mode; the owner class name ties the playlist to this activity.
				playlistExpander.path = PLAYLIST_ID;
				playlistExpander = playlistExpander.withResources(this, R.array.radio_53345_files,
						R.array.radio_53345_titles, R.array.radio_53345_descriptions,
						R.array.radio_53345_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getPlaylistMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				refreshPlaylistView();
			}
		} else
		{
			// Playlist is loading or expanding
			if (icicle == null)
			{
				// A restored bundle already holds these flags, so they are recomputed only on
				// first creation.
				playlistExpandable = Playlist.isExpandable(this, R.array.radio_53345_track_types, R.array.radio_53345_files);
				needRefreshAction = playlistExpandable;
			}
			// The options menu does not exist yet, so this normally defers the progress to
			// onCreateOptionsMenu.
			if (Radio53345_PlaylistManager.isExpanding(this))
				showProgressAction();
		}

		// Set the stream for the volume to be the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Hook up the ad
		LinearLayout adPanel = (LinearLayout) findViewById(R.id.ad_container);
		// Loads the banner into the ad container; onDelayedAdLoad repeats this.
		AdBannerHelper.loadBanner(this, adPanel);

		// Save the current rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Stores the rotation of the default display.
		if (display != null)
			lastRotation = display.getRotation();

		// Apply a color theme
		this.applyColorTheme(-1);
	}

	/**
	 * The framework calls this once per id until removeDialog is called, and onPrepareDialog
	 * before every showing, so the dialog's data is filled there.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder builder;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
				// views.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this);
				return builder.setTitle(R.string.track_info_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener()
								{
									@Override
									public final void onClick(DialogInterface dialog, int which)
									{
										// Both closing paths clear the flag so a recreated
										// activity does not show the dialog again.
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}

			case DIALOG_WAITING_FOR_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.loading_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the load, forgets the item and removes the dialog so
						// the next request builds a fresh one.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}

			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Each section whose text is empty hides its header, divider and text; the title
				// instead falls back to untitled.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.track_info_title);
					if (textView != null)
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.untitled));

					// Do the artist
					View textViewLabel = trackInfoView.findViewById(R.id.artist_header);
					View textViewDivider = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (textViewLabel != null)
							textViewLabel.setVisibility(View.VISIBLE);
						if (textViewDivider != null)
							textViewDivider.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (textViewLabel != null)
							textViewLabel.setVisibility(View.GONE);
						if (textViewDivider != null)
							textViewDivider.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// Do the album
					textViewLabel = trackInfoView.findViewById(R.id.album_header);
					textViewDivider = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (textViewLabel != null)
							textViewLabel.setVisibility(View.VISIBLE);
						if (textViewDivider != null)
							textViewDivider.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (textViewLabel != null)
							textViewLabel.setVisibility(View.GONE);
						if (textViewDivider != null)
							textViewDivider.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// Do the year
					textViewLabel = trackInfoView.findViewById(R.id.year_header);
					textViewDivider = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (textViewLabel != null)
							textViewLabel.setVisibility(View.VISIBLE);
						if (textViewDivider != null)
							textViewDivider.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (textViewLabel != null)
							textViewLabel.setVisibility(View.GONE);
						if (textViewDivider != null)
							textViewDivider.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// Do the shoutcast text
					textViewLabel = trackInfoView.findViewById(R.id.shoutcast_header);
					textViewDivider = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (textViewLabel != null)
							textViewLabel.setVisibility(View.VISIBLE);
						if (textViewDivider != null)
							textViewDivider.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (textViewLabel != null)
							textViewLabel.setVisibility(View.GONE);
						if (textViewDivider != null)
							textViewDivider.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// Do the description
					textViewLabel = trackInfoView.findViewById(R.id.description_header);
					textViewDivider = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (textViewLabel != null)
							textViewLabel.setVisibility(View.VISIBLE);
						if (textViewDivider != null)
							textViewDivider.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.track_info_scroller);
							final ScrollView finalScrollView = scrollView;
							if (finalScrollView != null)
							{
								// Posted so the scroll runs after the new text has been laid out.
								finalScrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										finalScrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else
					{
						if (textViewLabel != null)
							textViewLabel.setVisibility(View.GONE);
						if (textViewDivider != null)
							textViewDivider.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
			}

			case DIALOG_WAITING_FOR_TRACK_INFO:
			{
				// Do we still have a pending item?
				final AudioItem trackInfoItem = pendingItem;
				// The load starts when the waiting dialog is prepared, not when it is requested.
				if (trackInfoItem != null)
				{
					if (trackInfoItem.source.isStream())
					{
						String url = trackInfoItem.uri;
						// A stream whose uri matches lastBadHtml is shown at once with empty info
						// instead of being requested again.
						if (isNewHtml(url))
						{
							pendingItem = trackInfoItem;
							BackgroundTask.Listener callback = new BackgroundTask.Listener()
							{
								@Override
								public void onInfoLoaded(ItemInfo trackInfo)
								{
									showTrackInfo(trackInfoItem, trackInfo);
								}
							};
							MediaSource remoteInfoTask = new MediaSource(callback);
							infoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{url});
						} else
						{
							// Known bad html - show the item without extra info
							showTrackInfo(trackInfoItem, ItemInfo.empty());
						}
					} else
					{
						pendingItem = trackInfoItem;
						BackgroundTask.Listener callback = new BackgroundTask.Listener()
						{
							@Override
							public void onInfoLoaded(ItemInfo trackInfo)
							{
								showTrackInfo(trackInfoItem, trackInfo);
							}
						};
						if (trackInfoItem.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							infoTask = assetInfoTask;
							String fileName;
							try
							{
								// The asset path joins the playlist folder and the item uri, so
								// folder "audio" and uri "a.mp3" give "audio/a.mp3"; an empty or
								// null folder uses the uri alone.
								String filename = trackInfoItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder == null || "".equals(folder))
								{
									fileName = filename;
								} else
								{
									fileName = folder + "/" + filename;
								}
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
								assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
							} catch (IOException e)
							{
								// Opening the asset failed, so the load is abandoned and the toast
								// and dialog removal are posted to the handler.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											Toast.makeText(Radio53345.this,
													getString(R.string.assetCouldNotInfoOpen),
													Toast.LENGTH_SHORT).show();
											removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
										}
									});
								}
							}
						} else
						{
							// Other local items are read by their uri.
							TrackLoadTask trackLoadTask = new TrackLoadTask(callback);
							infoTask = trackLoadTask;
							trackLoadTask.execute(new String[]{trackInfoItem.uri});
						}
					}
				} else
				{
					// No item is pending, as after a cancel, so the dialog is closed with a
					// message.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								Toast.makeText(Radio53345.this,
										getString(R.string.assetNotFoundForInfo),
										Toast.LENGTH_SHORT).show();
								removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Scroll position and playlist state are saved on every pause.
		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	public void onDestroy()
	{
		// Stops any info load and forgets the pending item before the activity goes away.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		// Release our vars
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Marks that a configuration change is retaining state; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Hold onto the fact that we're retaining the configuration
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adPanel = (LinearLayout) findViewById(R.id.ad_container);
		AdBannerHelper.loadBanner(this, adPanel);
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		// Persist any info item that's currently in use
		if (pendingItem != null)
			state.putParcelable(STATE_TRACK_INFO_PENDING, pendingItem);

		// Save the last bad html file
		state.putString(STATE_LAST_BAD7_HTML, lastBadHtml);

		// Save the description scroll location
		state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The description scroll offset is taken from the live view only while the dialog is
		// showing; otherwise the bundle holds no offset and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.track_info_scroller);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(STATE_DESCRIPTION_SCROLL_Y, trackInfoScrollY);
			}
		}
		// Save the track title text
		state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		// Save the track album text
		state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		// Save the track artist text
		state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		// Save the track year text
		state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		// Save the track description text
		state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		// Save the track shoutcast text
		state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);

		// Save whether to start the show progress action
		state.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		// The progress and refresh flags survive recreation so the menu can rebuild the same
		// state.
		state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		// Save the status text
		state.putString(STATE_NOW_PLAYING_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);

	}

	/**
	 * Stores the text first so it survives recreation even when the status view is not found.
	 */
	private void setTitleText(String txt)
	{
		statusText = txt;
		// Set the now playing string
		if (nowPlayingView == null)
			nowPlayingView = (TextView) findViewById(R.id.status_text);
		if (nowPlayingView != null)
			nowPlayingView.setText(txt);
	}

	private void setTimeText(String txt)
	{
		if (timeView == null)
			timeView = (TextView) findViewById(R.id.time_text);
		if (timeView != null)
			timeView.setText(txt);
	}

	/**
	 * Assigned in the constructor; the same instance is posted and removed, so a pending run can
	 * be cancelled.
	 */
	private Runnable progressUpdater;

	private void updateNavButtons(boolean playing)
	{
		// Show either the play or the pause button depending on the state
		boolean isPlayingCurrentPlaylist = playing && isPlayingCurrentPlaylist();
		// Only playing this playlist counts: then the play button hides and rewind shows,
		// otherwise play shows and rewind hides. Forward is left as it is.
		if (playPauseButton == null)
			playPauseButton = (ImageButton) findViewById(R.id.play_button);
		if (playPauseButton != null)
		{
			if (isPlayingCurrentPlaylist)
				playPauseButton.setVisibility(View.GONE);
			else
				playPauseButton.setVisibility(View.VISIBLE);
		}
		if (rewindButton == null)
			rewindButton = (ImageButton) findViewById(R.id.rewind_button);
		if (rewindButton != null)
		{
			if (isPlayingCurrentPlaylist)
				rewindButton.setVisibility(View.VISIBLE);
			else
				rewindButton.setVisibility(View.GONE);
		}
	}

	private void applyColorTheme(int color)
	{
		// -1 means resolve the color from a theme attribute; when the attribute does not resolve,
		// primaryColor keeps its previous value.
		if (color == -1)
		{
			int colorResId = ThemeAttrs.resolveAttribute(this, 2130969113);
			if (colorResId != 0)
			{
				color = ThemeAttrs.toColor(ThemeAttrs.getColor(this, colorResId));
				primaryColor = color;
			}
		} else
		{
			primaryColor = color;
		}
		// The accent starts as the primary color and is blended with the theme color when the
		// attribute resolves.
		accentColor = primaryColor;
		int colorResId = ThemeAttrs.resolveAttribute(this, 2130969113);
		if (colorResId != 0)
			accentColor = ThemeAttrs.blend(ThemeAttrs.getColor(this, colorResId), primaryColor);
		// The play, rewind and forward icons and the status and time text all take the primary
		// color.
		ImageView playView = (ImageView) findViewById(R.id.play_button);
		if (playView != null)
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView rewindView = (ImageView) findViewById(R.id.rewind_button);
		if (rewindView != null)
			rewindView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView captionView = (TextView) findViewById(R.id.status_text);
		if (captionView != null)
			captionView.setTextColor(primaryColor);
		TextView titleView = (TextView) findViewById(R.id.time_text);
		if (titleView != null)
			titleView.setTextColor(primaryColor);
		ImageView forwardView = (ImageView) findViewById(R.id.forward_button);
		if (forwardView != null)
			forwardView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	public void onClick(View view)
	{
		int id;

		if (view != null)
		{
			id = view.getId();
			if (id == R.id.play_button)
			{
				// The service is given this playlist before the toggle, and the toggle carries the
				// current index, or 0 without a playlist.
				if (audioService != null)
				{
					// Always resolve the playlist, in case it's entered a broken state
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					Intent toggleIntent = new Intent(audioService.getTogglePlayAction(),
							null, this, audioService.getClass());
					toggleIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					toggleIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PLAYLIST);
					startService(toggleIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.rewind_button)
			{
				if (audioService != null)
				{
					Intent rewindIntent = new Intent(audioService.getRewindAction(),
							null, this, audioService.getClass());
					startService(rewindIntent);
				}
			} else if (id == R.id.forward_button)
			{
				if (audioService != null)
				{
					Intent forwardIntent = new Intent(audioService.getForwardAction(),
							null, this, audioService.getClass());
					startService(forwardIntent);
				}
			} else if (id == R.id.previous_track_button)
			{
				// When the service plays this playlist the step is sent to it; otherwise only the
				// local selection moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist())
				{
					Intent previousIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(previousIntent);
				} else
				{
					// When this playlist is not the one playing, previous and next move the local
					// playlist; neither contacts the service.
					if (playlist != null)
					{
						// Step back in the playlist
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
					{
						Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next_track_button)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				} else
				{
					// Moves the local selection with manual add mode, then redraws the rows.
					if (playlist != null)
					{
						playlist.next(Playlist.PlaylistAddMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
					{
						Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.shuffle_button)
			{
				// Shuffle or straight play
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					// Set shuffle
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.shuffle_on));
				} else
				{
					// Set sequential
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.shuffle_off));
				}
			} else if (id == R.id.repeat_button)
			{
				// Repeat single, multiple or none
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a null playlist
				// as OFF.
				switch (mode)
				{
					case OFF:
					{
						// Repeat single
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeat_one_track));
						break;
					}

					case ONE_TRACK:
					{
						// Repeat all
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeat_all_tracks));
						break;
					}

					case ALL_TRACKS:
					{
						// Repeat none
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_off));
						break;
					}

					default:
						break;
				}
			}
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int menuInfo)
	{
		AudioItem audioItem;

		// menuInfo is the row index; each entry uses it as item id so onContextItemSelected can
		// read the row back.
		if (playlist == null || !playlist.isValidIndex(menuInfo))
			return;

		audioItem = playlist.getItem(menuInfo);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(GROUP_INFO_ITEM, menuInfo, 0, R.string.menu_show_info);
		} else
		{
			menu.setHeaderTitle(R.string.context_menu_title);
		}

		// The ringtone entry also needs a phone; the notification and alarm entries do not.
		if (ringtoneEnabled)
		{
			// See if we can create a ringtone from this item
			if (hasTelephony())
				menu.add(GROUP_RINGTONE_ITEM, menuInfo, 0, R.string.menu_set_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(GROUP_NOTIFICATION_ITEM, menuInfo, 0, R.string.menu_set_notification);
		}
		if (alarmEnabled)
		{
			menu.add(GROUP_ALARM_ITEM, menuInfo, 0, R.string.menu_set_alarm);
		}
		if (shareEnabled)
			menu.add(GROUP_SHARE_ITEM, menuInfo, 0, R.string.menu_share_track);
	}

	/**
	 * Stores mode and row first so the rationale dialog, the permission result and the settings
	 * return can finish the request. Without the storage permission it asks for it, showing a
	 * rationale first when the platform suggests one; with it, the mode maps to a RingtoneManager
	 * type and the pending values are cleared.
	 */
	private void setRingtoneWithPermission(int mode, final int index)
	{
		this.pendingPermissionCode = mode;
		this.pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.write_external_storage_permission_rationale),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// The stored mode doubles as request code, so
										// onRequestPermissionsResult knows which type to set.
										ActivityCompat.requestPermissions(Radio53345.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionCode);
										break;
									}

									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										pendingPermissionCode = -1;
										pendingItemIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else
			{
				// Request the permission - no explanation
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						mode);
			}
		} else
		{
			// The permission is granted
			switch (mode)
			{
				case REQUEST_RC_WRITE_EXTERNAL_STORAGE:
				{
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case REQUEST_NOTIFICATION_WRITE_EXTERNAL_STORAGE:
				{
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case REQUEST_ALARM_WRITE_EXTERNAL_STORAGE:
				{
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
					break;
			}
			// Cleared after the direct path; an unknown mode sets nothing.
			pendingPermissionCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Offers to open the system screen for modifying settings for this package; the answer comes
	 * back in onActivityResult, while declining or cancelling clears the pending request.
	 */
	private void showWriteSettingsDialog(int mode, int index)
	{
		this.pendingPermissionCode = mode;
		this.pendingItemIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_rationale),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Let the user allow modifying the system settings
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev241078.app227891"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingPermissionCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Before Android M there is no runtime grant for this, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * For the three storage codes a grant sets the matching type for the stored row and a refusal
	 * does nothing; the pending values are cleared afterwards for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults)
	{
		// See if those permissions we requested are granted
		switch (requestCode)
		{
			case REQUEST_RC_WRITE_EXTERNAL_STORAGE:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted, set the ringtone
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_NOTIFICATION_WRITE_EXTERNAL_STORAGE:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted, set the notification sound
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_ALARM_WRITE_EXTERNAL_STORAGE:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted, set the alarm sound
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermissionCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
		{
			// The user returns, either from permitting modify_system_settings or not
			if (canWriteSettings())
			{
				// After the user returns with settings writable, the stored request starts again,
				// which still checks the storage permission.
				if (pendingPermissionCode != -1 && pendingItemIndex != -1)
					setRingtoneWithPermission(pendingPermissionCode, pendingItemIndex);
			} else
			{
				pendingPermissionCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks in order: storage mounted, a playlist, a valid row, a local item and, for the
	 * ringtone type, a phone; any failure shows a toast and stops. Otherwise SetRingtoneService
	 * receives the item, folder and type.
	 */
	private void setRingtone(int index, int mode)
	{
		boolean externalStorageMounted = isExternalStorageMounted();
		if (externalStorageMounted)
		{
			// Make sure we've got a current playlist
			Playlist p = playlist;
			if (p != null)
			{
				AudioItem audioItem = p.isValidIndex(index) ?
						p.getItem(index) : null;
				if (audioItem != null)
				{
					if (audioItem.source.isStream())
					{
						// A ringtone cannot be set from a remote track
						Toast.makeText(Radio53345.this,
								getString(R.string.ringtone_not_local,
										getRingtoneTypeName(mode)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Check if this is something we need to warn about
					if (!hasTelephony() && mode == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.phone_unavailable,
								Toast.LENGTH_LONG).show();
						return;
					}
					// Start the set ringtone service
					Intent intent = new Intent(Radio53345.this, SetRingtoneService.class);
					intent.putExtra(EXTRA_RINGTONE_AUDIO_ITEM, audioItem);
					intent.putExtra(EXTRA_RINGTONE_AUDIO_FOLDER, p.folder);
					intent.putExtra(EXTRA_RINGTONE_TYPE, mode);
					startService(intent);
				} else
				{
					Toast.makeText(Radio53345.this,
							R.string.no_track,
							Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(Radio53345.this,
						R.string.no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(Radio53345.this,
					getString(R.string.storage_not_mounted,
							getRingtoneTypeName(mode)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type)
	{
		int stringId;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.type_alarm;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.type_ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.type_notification;
				break;
			default:
				// Only the three RingtoneManager types are accepted; any other value throws.
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(stringId);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)
				this.getSystemService(Context.TELEPHONY_SERVICE);
		// A null telephony manager counts as having a phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int audioItemIndex = item.getItemId();
		// Items without a row index go to the superclass.
		if (audioItemIndex == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId())
		{
			// Shows the waiting dialog, whose preparation starts the info load for pendingItem.
			case GROUP_INFO_ITEM:
			{
				// Show a progress dialog while we load
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(audioItemIndex);
					if (audioItem != null)
					{
						pendingItem = audioItem;
						showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
					}
				}
				break;
			}

			case GROUP_SHARE_ITEM:
			{
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(audioItemIndex);
						if (audioItem != null)
						{
							// Uses the fallback share text when the item gives neither a title nor
							// a uri.
							String trackTitle = buildTrackTitle(audioItem);
							if (trackTitle.length() == 0)
								trackTitle = getString(R.string.share_track,
										ShareTextHelper.getShareText(Radio53345.this,
												shareFallbackId));
							// Create the intent
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
						} else
						{
							// No audio item was found
							Toast.makeText(this, R.string.no_track, Toast.LENGTH_LONG).show();
						}
					} else
					{
						// No playlist was found
						Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			}

			case GROUP_RINGTONE_ITEM:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_RC_WRITE_EXTERNAL_STORAGE, audioItemIndex);
					} else
					{
						showWriteSettingsDialog(REQUEST_RC_WRITE_EXTERNAL_STORAGE, audioItemIndex);
					}
				}
				break;
			}

			case GROUP_NOTIFICATION_ITEM:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_NOTIFICATION_WRITE_EXTERNAL_STORAGE, audioItemIndex);
					} else
					{
						showWriteSettingsDialog(REQUEST_NOTIFICATION_WRITE_EXTERNAL_STORAGE, audioItemIndex);
					}
				}
				break;
			}

			case GROUP_ALARM_ITEM:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_ALARM_WRITE_EXTERNAL_STORAGE, audioItemIndex);
					} else
					{
						showWriteSettingsDialog(REQUEST_ALARM_WRITE_EXTERNAL_STORAGE, audioItemIndex);
					}
				}
				break;
			}

			// Detail and play both start the row.
			case GROUP_DETAIL_ITEM:
			case GROUP_PLAY_ITEM:
			{
				playTrack(audioItemIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Rewind item group
			case GROUP_REWIND_ITEM:
			{
				// Seeking applies only when the service holds this playlist and the row is its
				// current track.
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(audioItemIndex))
					{
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						audioService.setAutoStart(false);
						Intent actionIntent = new Intent(audioService.getRewindAction(),
								null, this, audioService.getClass());
						startService(actionIntent);
					}
				}
				break;
			}

			// Fast forward item group
			case GROUP_FAST_FORWARD_ITEM:
			{
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(audioItemIndex))
					{
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						audioService.setAutoStart(false);
						Intent actionIntent = new Intent(audioService.getForwardAction(),
								null, this, audioService.getClass());
						startService(actionIntent);
					}
				}
				break;
			}

			// Reset duration group
			case GROUP_RESET_DURATION_ITEM:
			{
				// For the current track the service stops playback and the cached size is zeroed;
				// for any other row only the cached size is zeroed, and only with a bound cache
				// service.
				boolean needsUpdate = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(audioItemIndex))
					{
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						audioService.setAutoStart(false);
						audioService.stopPlayback();

						// Tell cache
						if (audioCacheService != null)
						{
							String url = playlist.getUri(audioItemIndex);
							audioCacheService.setItemSize(url, 0);
						}
						needsUpdate = true;
					} else if (audioCacheService != null)
					{
						// Just reset the cached item
						String url = playlist.getUri(audioItemIndex);
						audioCacheService.setItemSize(url, 0);
						needsUpdate = true;
					}
					if (needsUpdate)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			// Download and play item group
			case GROUP_DOWNLOAD_ITEM:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(audioItemIndex);
					if (audioItem != null)
					{
						// Only downloadable, non-streamed items can be fetched.
						if (audioItem.isDownloadable() && !audioItem.source.isStream())
						{
							// A fresh request code per PendingIntent keeps each one distinct,
							// since pending intents with equal intents and codes are shared.
							int requestCode = IdGenerator.next();
							// Create the intent for later
							Playlist p = playlist;
							String path = audioItem.title;
							// The play intent names the row, player type, playlist id, manager
							// prefix and, when set, the item title; a nested pending intent
							// reloads the playlist file.
							Intent playIntent = new Intent(
									ACTION_AUDIO_PLAY,
									null, this, AudioService.class);
							playIntent.putExtra(EXTRA_TRACK_INDEX,
									audioItemIndex);
							playIntent.putExtra(EXTRA_PLAYER_TYPE,
									PLAYER_TYPE_PLAYLIST);
							if (p != null)
								playIntent.putExtra(EXTRA_PLAYLIST_ID,
										p.id);
							playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
									Radio53345_PlaylistManager.getActionPrefix());
							if (path != null && !path.isEmpty())
								playIntent.putExtra(EXTRA_TITLE,
										path);
							// Create the intent to reload the playlist afterwards
							Intent loadIntent = Radio53345_PlaylistManager.buildLoadIntent(this,
									PLAYLIST_FILE_NAME);
							playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(),
									loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this,
									requestCode, playIntent,
									0);
							if (playPendingIntent != null)
							{
								// Pass the intent and url to the audio cache then start the download
								if (audioCacheService != null)
								{
									// With a bound cache service the download starts directly with
									// autoplay; otherwise the same request goes out as a start
									// intent.
									audioCacheService.startDownload(audioItem.uri, false,
											true, playPendingIntent);
								} else
								{
									Intent cacheServiceIntent =
											new Intent(ACTION_CACHE_DOWNLOAD,
													null, getApplicationContext(),
													AudioCacheService.class);
									cacheServiceIntent.putExtra(EXTRA_FROM_URI,
											audioItem.uri);
									cacheServiceIntent.putExtra(EXTRA_AUTOPLAY,
											true);
									// Wire in the notify intent
									cacheServiceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playPendingIntent);
									startService(cacheServiceIntent);
								}
							} else
							{
								Toast.makeText(this, R.string.cache_pending_intent_failed, Toast.LENGTH_LONG).show();
								// Leaves the case without the analytics calls.
								break;
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			}

			// Download item group
			case GROUP_DOWNLOAD_CURRENT_ITEM:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(audioItemIndex);
					if (audioItem != null)
					{
						// Same checks as above, but the download carries no play request.
						if (audioItem.isDownloadable() && !audioItem.source.isStream())
						{
							// Pass the url to the audio cache service and start the download
							if (audioCacheService != null)
								audioCacheService.download(audioItem.uri);
							else
							{
								Intent cacheServiceIntent =
										new Intent(ACTION_CACHE_DOWNLOAD,
												null, getApplicationContext(),
												AudioCacheService.class);
								cacheServiceIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								cacheServiceIntent.putExtra(EXTRA_AUTOPLAY, false);
								startService(cacheServiceIntent);
							}
						}
					}
				}
				break;
			}

			// Cancel download item group
			case GROUP_CANCEL_DOWNLOAD_ITEM:
			{
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(audioItemIndex);
					if (audioItem != null)
					{
						// Pass the url to the audio cache service and cancel the download
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			// Delete file item group
			case GROUP_DELETE_ITEM:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(audioItemIndex);
					if (audioItem != null)
					{
						// Let the cache service delete the item file
						if (audioCacheService != null)
							audioCacheService.deleteItem(audioItem.uri);
						else
						{
							// Without a bound cache service the delete is sent as a start intent.
							Intent cacheServiceIntent =
									new Intent(ACTION_CACHE_DELETE,
											null, getApplicationContext(),
											AudioCacheService.class);
							cacheServiceIntent.putExtra(EXTRA_FROM_URI,
									audioItem.uri);
							startService(cacheServiceIntent);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}
		// Each handled group reports the item as consumed.
		return true;
	}

	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on disk and,
	 * when the service is bound, with the live player state; rows are redrawn afterwards if any
	 * entry changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{

		/**
		 * Must be set before execute, since doInBackground reads the activity's fields through it.
		 */
		Radio53345 radio;

		@Override
		protected final Boolean doInBackground(Void[] params)
		{
			boolean showingService;
			AudioItem currentItem;
			Boolean dataChanged;
			int i;
			int c;
			AudioItem audioItem;
			String audioItemUrl;
			boolean isCurrentItem, shouldBePinned;
			boolean isValidFile;
			boolean updateGui;
			CacheItem item;
			CacheItem.CacheState newState;

			updateGui = false;

			// Nothing is reconciled without both a playlist and the cache service, and the result
			// is then false.
			if (radio.playlist != null && radio.audioCacheService != null)
			{
				final boolean cachingEnabled = CachePrefs.isCacheEnabled();
				final boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();

				if (radio.audioService != null)
				{
					// Figure out if the playlist being displayed is the one being played
					showingService = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When the service plays another playlist, currentItem is AudioItem.empty().
					if (showingService)
						currentItem = radio.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					c = radio.playlist.size();
					for (i = 0; i < c; i++)
					{
						// Checked per item so a cancel from onStop ends the loop early.
						if (isCancelled())
							break;
						audioItem = radio.playlist.getItem(i);
						if (audioItem != null)
						{
							audioItemUrl = audioItem.uri;
							isCurrentItem = audioItem.isSameAs(currentItem);
							if (radio.audioCacheService.containsItem(audioItemUrl))
							{
								item = radio.audioCacheService.getItem(audioItemUrl);
								// A flagged entry loses its flag when caching is off, its file
								// name is empty or the file is gone.
								if (item.cached)
								{
									shouldBePinned = cachingEnabled && radio.audioCacheService != null &&
											item.fileName != null && item.fileName.length() > 0 &&
											new File(radio.audioCacheService.getFilePath(item.fileName)).exists();
									if (!shouldBePinned)
									{
										radio.audioCacheService.setItemFlag(audioItemUrl, false);
										updateGui = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An unflagged downloaded entry is flagged when its file
									// exists and reset to NONE otherwise.
									isValidFile = cachingEnabled && radio.audioCacheService != null &&
											item.fileName != null && item.fileName.length() > 0 &&
											new File(radio.audioCacheService.getFilePath(item.fileName)).exists();
									if (isValidFile)
									{
										// Make sure it's marked pinned
										radio.audioCacheService.setItemFlag(audioItemUrl, true);
									} else
									{
										// Mark none
										radio.audioCacheService.setItemStatus(
												audioItemUrl, CacheItem.CacheState.NONE);
									}
									updateGui = true;
								}
								// See if we need to resume the auto download
								newState = item.state;
								// With auto-download on, a queued local item resumes downloading;
								// a PLAYING or STREAMING entry that is not the service's current
								// item falls back to STOPPED.
								if (autoDownloadEnabled && newState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.source.isStream())
									{
										// Start the download
										radio.audioCacheService.download(audioItem.uri);
									}
								} else if (newState == CacheItem.CacheState.PLAYING ||
										newState == CacheItem.CacheState.STREAMING)
								{
									// See if we are able to be in one of these states.
									if (!showingService || !isCurrentItem)
									{
										// Reset playing or streaming to stopped
										radio.audioCacheService.setItemStatus(
												audioItemUrl, CacheItem.CacheState.STOPPED);
										updateGui = true;
									}
								}
							}
							// The current item takes its status from the player: STREAMING or
							// PLAYING while playing, PAUSED when paused.
							if (showingService && isCurrentItem)
							{
								if (radio.audioService.isPlaying())
								{
									if (radio.audioService.isStreaming())
										radio.audioCacheService.setItemStatus(audioItemUrl,
												CacheItem.CacheState.STREAMING);
									else
										radio.audioCacheService.setItemStatus(audioItemUrl,
												CacheItem.CacheState.PLAYING);
									updateGui = true;
								} else if (radio.audioService.isPaused())
								{
									radio.audioCacheService.setItemStatus(audioItemUrl,
											CacheItem.CacheState.PAUSED);
									updateGui = true;
								}
							}
						}
					}
				} else
				{
					// Without the audio service only the file checks run.
					c = radio.playlist.size();
					for (i = 0; i < c; i++)
					{
						if (isCancelled())
							break;
						audioItem = radio.playlist.getItem(i);
						if (audioItem != null)
						{
							audioItemUrl = audioItem.uri;
							if (radio.audioCacheService.containsItem(audioItemUrl))
							{
								item = radio.audioCacheService.getItem(audioItemUrl);
								if (item.cached)
								{
									shouldBePinned = cachingEnabled && radio.audioCacheService != null &&
											item.fileName != null &&
											item.fileName.length() > 0 &&
											new File(radio.audioCacheService.getFilePath(item.fileName)).exists();
									if (!shouldBePinned)
									{
										radio.audioCacheService.setItemFlag(audioItemUrl, false);
										updateGui = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									isValidFile = cachingEnabled && radio.audioCacheService != null &&
											item.fileName != null &&
											item.fileName.length() > 0 &&
											new File(radio.audioCacheService.getFilePath(item.fileName)).exists();
									if (isValidFile)
									{
										// Mark pinned
										radio.audioCacheService.setItemFlag(audioItemUrl, true);
									} else
									{
										// Mark none
										radio.audioCacheService.setItemStatus(
												audioItemUrl, CacheItem.CacheState.NONE);
									}
									updateGui = true;
								}
							}
						}
					}
				}
			} else if (radio.playlist != null)
			{
				final AudioCacheService audioCacheService = radio.audioCacheService;
			}
			dataChanged = updateGui;
			return dataChanged;
		}

		/**
		 * Rows are redrawn only when the task was not cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Boolean dataChanged)
		{
			// Refresh the adapters if needed
			if (!isCancelled() && dataChanged && radio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

	}

	/**
	 * Asks the manager to load the playlist file with the given max age; PlaylistManagerReceiver
	 * handles the broadcasts it sends back.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		// Ask the playlist manager to load the playlist file
		Intent manageIntent = new Intent(ACTION_PLAYLIST_LOAD,
				null, this, Radio53345_PlaylistManager.class);
		manageIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
		manageIntent.putExtra(EXTRA_PLAYLIST_MAX_AGE, maxAge);
		startService(manageIntent);
	}

	/**
	 * Called from the info task callbacks, so the dialog work is posted to the handler. The task
	 * and pending item are cleared at once so a later cancel or save sees no load in progress.
	 */
	void showTrackInfo(final AudioItem item, final ItemInfo itemInfo)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			// Show the track info
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Remove the progress dialog
					removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
					String trackTitle;
					String trackArtist;
					String trackAlbum;
					String trackYear;
					String trackShoutcast;
					String trackDescription;

					// ItemInfo.empty() is compared by identity; with real info the summary follows
					// the title after two line breaks and five stream lines are built.
					if (itemInfo != null && itemInfo != ItemInfo.empty())
					{
						final String LINE_SEPARATOR = System.getProperty("line.separator");
						trackTitle = itemInfo.getSummary().length() > 0 ?
								item.title + LINE_SEPARATOR + LINE_SEPARATOR +
										itemInfo.getSummary() : item.title;
						trackShoutcast =
								getString(itemInfo.live != 0 ? R.string.stream_info_on_air : R.string.stream_info_off_air) + LINE_SEPARATOR +
										getString(R.string.stream_info_bitrate_sample_rate, itemInfo.bitrate,
												itemInfo.sampleRate) + LINE_SEPARATOR +
										getString(R.string.stream_info_listeners, itemInfo.listenersOrChannels) + LINE_SEPARATOR +
										getString(R.string.stream_info_peak_listeners, itemInfo.peakListenersOrSeconds) + LINE_SEPARATOR +
										getString(R.string.stream_info_max_listeners, itemInfo.maxListenersOrBytes);
					} else
					{
						trackTitle = item.title;
						trackShoutcast = "";
					}
					// Artist, album and year are left empty, so onPrepareDialog hides those
					// sections.
					trackArtist = "";
					trackAlbum = "";
					trackDescription = item.description;
					trackYear = "";
					// Drop them into strings
					trackInfoTitle = trackTitle;
					trackInfoAlbum = trackAlbum;
					trackInfoArtist = trackArtist;
					trackInfoYear = trackYear;
					trackInfoShoutcast = trackShoutcast;
					trackInfoDescription = trackDescription;
					trackInfoScrollY = 0;
					// Show the dialog
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// A stream that gave no info is remembered so the next request skips the load.
					if (item.source.isStream() && (itemInfo == null || itemInfo == ItemInfo.empty()))
						lastBadHtml = item.uri;
				}
			});
		}
	}

	/**
	 * Carries the service's current track and player state onto the given playlist, then makes it
	 * the service's playlist. If the service's playlist equals the field, the index step is
	 * skipped; if it is neither equal to the field nor the same as the given playlist, nothing
	 * changes.
	 */
	private void restoreServicePlaylistState(Playlist playlist)
	{
		// Carry the current track and state of the service's playlist over to the given playlist
		if (audioService != null && playlist != null)
		{
			Playlist temp = audioService.getPlaylist();
			if (temp != null)
			{
				Playlist.prepare();
				if (!temp.isEqualTo(this.playlist))
				{
					if (!temp.isSameAs(playlist))
						return;
					// When the service's index no longer points at its current item, that item is
					// looked up in the given playlist, first as an item and then by uri; a stored
					// index of 2 whose item sits at row 4 of the given playlist becomes 4.
					int index = temp.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.areSame(temp.getItem(index), audioService.getCurrentItem()))
					{
						// Resolve the current position against the given playlist
						AudioItem newItem = audioService.getCurrentItem();
						if (newItem != null)
						{
							// Match the item
							index = playlist.indexOf(newItem);
							if (index == -1)
								index = playlist.indexOfUri(newItem.uri);
						} else
						{
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the given playlist's index alone.
					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}
				playlist.playerState = audioService.getPlayerState();
			}
			// Reached whenever service and playlist exist, including when the service had no
			// playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_PLAYLIST;
		}
	}

	/**
	 * Creates the adapter on first use and swaps the playlist in afterwards, restores the saved
	 * scroll row, then tries any pending autoplay once.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist, R.layout.audio_item_53345));
		} else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// Restore the scroll position
		restoreScrollPosition();

		// Check if there's a pending track event
		if (playlist != null && audioService != null)
		{
			// Autoplay from the list runs only when the service is stopped, or is paused on a
			// different playlist. autoPlayTrack is cleared even if it did not play, so it is tried
			// only once.
			if (autoPlayTrack >= 0)
			{
				// Autoplay runs only when the service is stopped or paused on another playlist;
				// the request is cleared whether or not it ran.
				boolean sameAsAudioService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameAsAudioService))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (autoPlayPending)
			{
				boolean sameAsAudioService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameAsAudioService))
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The adapter must hold the row, since the item is read from it; without an item or a service
	 * nothing is sent.
	 */
	private void playTrack(int index)
	{
		// Make sure there is a playlist
		if (playlist != null)
		{
			// Sync playlist currentTrack
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		// Grab the adapter item
		AudioItem trackAudioItem = playlistAdapter != null ?
				(AudioItem) playlistAdapter.getItem(index) : null;
		if (trackAudioItem != null && audioService != null)
		{
			// Always reset the playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_PLAYLIST;
			audioService.setAutoStart(false);
			// Start the item
			Intent actionIntent = new Intent(
					audioService.getTogglePlayAction(),
					null, this, audioService.getClass());
			// The toggle names the row, so the service starts that track.
			actionIntent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(actionIntent);
			// Signal that the now playing caption needs to come back
			nowPlayingView = null;
			// When not yet bound, the same intent binds the service so the connection callback can
			// refresh the screen.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(actionIntent,
						serviceConnection,
						BIND_AUTO_CREATE);
			} else
			{
				refreshNowPlaying();
			}
		}
	}

	// Refreshes the activity items
	private void refreshNowPlaying()
	{
		// Unlike onCreate, we don't bring the service to life here
		if (audioService == null)
			return;

		// Balk if this activity doesn't own the last played set of episodes
		if (!isPlayingCurrentPlaylist())
			return;

		// The title is refreshed only when nowPlayingView was cleared, as after onStop or
		// playTrack.
		if (audioService.hasTrack())
		{
			if (nowPlayingView == null)
				setTitleText(audioService.getNowPlayingText());
			// Update the time and set up the progress thread
			int seekPos = audioService.getPosition();
			setTimeText(seekPos != -1 ?
					TimeFormatter.format(seekPos) : ZERO_TIME);
			// If the player is playing, make sure the progress updater is running
			if (audioService.isPlaying())
			{
				// Any pending run is removed first so only one one-second chain runs.
				if (timeView != null)
				{
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000);
				}
			}
		} else
		{
			// Set the time to zero
			setTimeText(ZERO_TIME);
		}

		updateNavButtons(audioService.isPlaying());
	}

	/**
	 * True only when both exist and the service holds the same playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		// Check if the service is playing the same playlist
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private void savePlaylistToFile()
	{
		// Create the intent and save the playlist
		Intent manageIntent = new Intent(ACTION_PLAYLIST_SAVE,
				null, this, Radio53345_PlaylistManager.class);
		// Pass in the filename
		manageIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
		// Set the playlist to save
		Radio53345_PlaylistManager.setCurrentPlaylist(playlist);
		// The playlist goes into the manager's static slot before the start, so the manager saves
		// this playlist.
		startService(manageIntent);
	}

	/**
	 * Seeds the manager with a playlist carrying only the id path and modes, passes the four
	 * resource array ids and the file name, asks it to save after expanding, and shows progress
	 * until the receiver hides it.
	 */
	private void openPlaylistExpand()
	{
		// Create the intent and expand the playlist
		Intent manageIntent = new Intent(ACTION_PLAYLIST_EXPAND,
				null, getApplicationContext(), Radio53345_PlaylistManager.class);
		// Create the playlist data
		Playlist.Builder playlistExpander = new Playlist.Builder(this);
		playlistExpander.path = PLAYLIST_ID;
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
		Radio53345_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		// Pass in the resources
		manageIntent.putExtra(EXTRA_PLAYLIST_FILES_RES_ID, R.array.radio_53345_files);
		manageIntent.putExtra(EXTRA_PLAYLIST_TITLES_RES_ID, R.array.radio_53345_titles);
		manageIntent.putExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, R.array.radio_53345_descriptions);
		manageIntent.putExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, R.array.radio_53345_track_types);
		// Pass in the filename
		manageIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
		manageIntent.putExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, true);
		startService(manageIntent);
		// Start the progress UI
		showProgressAction();
	}

	private void showProgressAction()
	{
		// Show the progress now, or remember to do it once the menu item exists
		boolean startLater;
		// Without a menu item the request is remembered for onCreateOptionsMenu.
		if (expandMenuItem != null)
		{
			MenuItemHelper.showProgress(expandMenuItem);
			startLater = false;
		} else
		{
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	private void hideProgressAction()
	{
		if (expandMenuItem != null)
			MenuItemHelper.hideProgress(expandMenuItem);
		startProgressWhenReady = false;
	}

	private void restoreScrollPosition()
	{
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null)
		{
			// Defaults to row 0 when nothing was saved.
			int listIndex = sp.getInt(P_LIST_INDEX, 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(listIndex);
		}
	}

	private void savePlaylistState()
	{
		// Save the scroll state of the playlist and the now playing item
		if (layoutManager == null)
			return;
		// The first fully visible row is stored; -1 when none is fully visible becomes 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1)
			listIndex = 0;
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor e = sp.edit();
			if (e != null)
			{
				e.putInt(P_LIST_INDEX, listIndex);
				// Save playlist state
				if (playlist != null)
				{
					e.putString(P_PLAYER_STATE, playlist.playerState.name());
					e.putInt(P_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				// commit writes synchronously before returning.
				e.commit();
			}
		}
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		String savedMode = getPrefs().getString(P_PLAYLIST_MODE, null);
		// A stored name that is not a ShuffleMode makes valueOf throw.
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		// Without a stored mode the playlist's mode is used, then the service's, and SEQUENTIAL
		// last.
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Builds "title (artist, album, year)" from whichever parts exist, e.g. "Song (A, 1999)" or
	 * "Song (B)", then appends the url when it is shareable. With no title only the url is used.
	 * A non-empty result is wrapped in trackShareFormat; with neither an empty string is returned.
	 */
	private String buildTrackTitle(AudioItem item)
	{
		// Title with the artist, album and year in brackets, followed by the url if it is shared
		String text = "";
		// A null item gives an empty result.
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Title "Song" with only year "1999" gives "Song (1999)"; with album "B" and year
				// "1999" it gives "Song (B, 1999)"; with none of the three the title stays "Song".
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					} else if (!hasAlbum)
					{
						// No artist and no album leaves only the year, if there is one.
						if (hasYear)
							details = details + year;
					} else
					{
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}
					title = details + ")";
				}
				// Streams get their uri after a space.
				text = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
					text = item.uri;
			}
		}
		// The result goes through share_track; with no title and no uri an empty string is
		// returned so callers can choose the fallback text.
		return text.length() > 0 ? getString(R.string.share_track, text) : "";
	}

	/**
	 * A null url counts as not new.
	 */
	private boolean isNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message,
								   final DialogInterface.OnClickListener listener,
								   final DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The mode reaches the service, the local playlist and the preferences, from which
	 * PlaylistManagerReceiver reads it back when a playlist arrives.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString(P_REPEAT_MODE, repeatMode.name());
				e.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		// The service's playlist gets the mode too, since it may be a different instance from the
		// field.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString(P_PLAYLIST_MODE, shuffleMode.name());
				e.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void showToast(String message)
	{
		// Reuse a single toast so messages replace each other
		if (message != null && message.length() > 0)
		{
			// Created once and then reused.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

}
