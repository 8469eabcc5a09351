/*
 * Hosts a radio playlist screen that shows its tracks in a RecyclerView and drives playback
 * through a bound AudioService by sending it play, pause, stop, previous and next intents. onStart
 * binds the audio service and registers three local broadcast receivers, and onStop unbinds the
 * service and unregisters the receivers. The service connection either hands the activity's
 * playlist to the service or adopts the service's matching one, then starts any pending auto-play.
 * Loading, expanding and saving the playlist happen in a separate playlist manager service, whose
 * broadcasts swap in a new playlist and sync it with the audio service. Per-track context menus
 * set ringtones after write-settings and storage permission checks, share text, drive downloads in
 * a cache service, or open a track info dialog that background tasks fill in.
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
import unnamed.MediaSource;
import unnamed.LocalBinder;
import unnamed.LocalBroadcaster;
import unnamed.MenuItemHelper;
import unnamed.PlaybackMode;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.ShareTextHelper;
import unnamed.ThemeAttrs;
import unnamed.TimeFormatter;
import unnamed.TrackLoadTask;

/**
 * Acts as its own click listener for the player buttons and as the item-click and context-menu
 * listener of the PlaylistAdapter; refreshAdapter passes this instance for all three roles when it
 * creates the adapter.
 */
public class Radio33500 extends MivorioActivity
                                        implements View.OnClickListener,
                                                   PlaylistAdapter.ItemClickListener,
                                                   PlaylistAdapter.ContextMenuListener {

	// **** Theme-related stuff ****

	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// if true, MivorioActivity handles window color according to the user-selected theme.
		// if false, we manage the color with different methods.
		return false;
	}

	/**
	 * A color of -1 leaves the toolbar background untouched, but the swatch color is always
	 * forwarded; applyThemeColor treats its own -1 as "use the theme attribute".
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int swatchColor) {
		if(color != -1) {
			toolbarColor = color;
			LinearLayout navBar = (LinearLayout) findViewById(R.id.toolbar_layout);
			if (navBar != null) {
				navBar.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(swatchColor);
	}

	// end of Theme-related stuff

	private static final int CONTEXT_RINGTONE = 1;
	/**
	 * The ringtone, notification and alarm group ids double as runtime permission request codes,
	 * because setRingtoneWithPermission passes the group id to requestPermissions.
	 */
	private static final int CONTEXT_NOTIFICATION = 2;
	private static final int CONTEXT_ALARM      = 3;
	private static final int CONTEXT_PUBLISH    = 4;
	/**
	 * Context menu group for the track info entry; onContextItemSelected handles it in a separate
	 * branch ahead of the switch over the other groups.
	 */
	private static final int CONTEXT_TRACK_INFO = 6;

	/**
	 * These must keep the same values as CONTEXT_RINGTONE, CONTEXT_NOTIFICATION and CONTEXT_ALARM,
	 * since onRequestPermissionsResult receives the group id as its request code and matches it
	 * against these constants.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult checks it to resume a
	 * pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
	 * and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO  = 2;
	static final int DIALOG_PROGRESS    = 3;

	private static boolean defaultEnabled = true;

	/**
	 * Set in onCreate; the three receivers are registered with it in onStart and unregistered in
	 * onStop.
	 */
	protected LocalBroadcaster localBroadcastManager;

	/**
	 * Mirrors the last text passed to setTitleText, even when the view is missing, so it can be
	 * saved in the instance state and compared with the not_playing string.
	 */
	protected String statusText;

	/**
	 * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills its rows and
	 * onSaveInstanceState reads its scroller position.
	 */
	protected View trackInfoView;
	/**
	 * -1 means not yet looked up; onCreate fills it once and the share actions pass it to
	 * ShareTextHelper.getShareText for their fallback text.
	 */
	int defaultIconResId = -1;

	// used by the track info and 7Digital tasks
	int trackInfoScrollY;
	/**
	 * Text shown in the track info dialog; showTrackInfo fills these, onPrepareDialog reads them,
	 * and they survive recreation through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track info fetch is wanted or running; preparing DIALOG_PROGRESS starts the
	 * fetch for it, and it is saved as a parcelable so a recreated activity knows a fetch was
	 * pending.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared by showTrackInfo when results arrive.
	 */
	BackgroundTask trackInfoTask;

	// used by 7Digital
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes from the playlist manager rather than straight from resource
	 * arrays; it decides whether onStop saves the playlist and whether onRestart reloads or
	 * re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the service connection or refreshAdapter starts track 0 once both a playlist and
	 * the service are available, then clears the flag.
	 */
	private boolean playFirstPending;
	/**
	 * Set while the activity is being retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
	 * removed from the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner should be running but the menu item did not yet exist;
	 * onCreateOptionsMenu starts the spinner when it sees this.
	 */
	private boolean menuProgressActive;
	/**
	 * Whether the options menu keeps the refresh item; set only for expandable playlists.
	 */
	private boolean refreshActionNeeded;
	/**
	 * The ringtone group and track position waiting on a permission dialog or the settings screen;
	 * -1 in both means nothing is pending, and every finishing path resets them to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * True from the moment the info dialog is shown until the user presses OK or cancels it; saved
	 * so the dialog's scroll position can be kept across recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * May be null until it is built in onCreate or delivered by the playlist manager; after the
	 * service connects, it can be the same object the service holds.
	 */
	private Playlist playlist;

	/**
	 * Obtained in onServiceConnected; every use checks it for null because it is unset before
	 * binding and cleared in onDestroy.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set when cacheConnection connects; the context menu download actions fall back to starting
	 * AudioCacheService by intent while it is null.
	 */
	private AudioCacheService audioCacheService;
	private CacheBindingHolder pendingCacheTask;
	private boolean cacheBound;

	/**
	 * The three receivers are created and registered in onStart only while null, and unregistered
	 * and nulled in onStop so the next onStart registers fresh ones.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	// Player UI elements
	private SeekBar seekBar;
	/**
	 * Views are looked up lazily and cached; onStop nulls titleText and seekBar so they are looked
	 * up again, and playTrack nulls titleText to force a fresh title from the service.
	 */
	private TextView timeText;
	private TextView titleText;
	private ImageButton playButton;
	private ImageButton previousButton;
	private ImageButton nextButton;

	/**
	 * Last toolbar color received from onToolbarSwatchReady.
	 */
	private int toolbarColor;

	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;

	/**
	 * A single Toast is reused so a new message replaces the visible text instead of queuing
	 * another toast.
	 */
	private Toast toast = null;

	/**
	 * Both colors start with the same preset value and are replaced by applyThemeColor, which
	 * onCreate calls with -1.
	 */
	private int accentColor = -536870913;
	private int darkAccentColor = -536870913;

	/**
	 * audioServiceBound becomes true only once the connection is established, while bindRequested
	 * is true from the bindService call; onStart checks both so it never binds twice, and onStop
	 * unbinds if either is set, which also covers a bind still in flight.
	 */
	private boolean audioServiceBound = false;
	private boolean bindRequested = false;

	/**
	 * Flags that decide which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; as initialized here only the share entry is enabled.
	 */
	private boolean ringtoneActionEnabled = false;
	private boolean notificationActionEnabled = false;
	private boolean alarmActionEnabled = false;
	private boolean shareActionEnabled = true;

	/**
	 * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * Toggled on every blink tick to alternate the time text between visible and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so runnables posted through it run on the thread that built the
	 * activity; the info callbacks use it to do dialog work there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate, left at -1 if no display is available.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra, read only on a fresh start; it is consumed once
	 * by the service connection or refreshAdapter and then reset to -1.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Connection to AudioService; on connect it syncs the UI, reconciles playlists with the
	 * service, and runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			// The service comes from the LocalBinder's serviceRef; the null checks that follow
			// allow for get() yielding null.
			audioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
			audioServiceBound = true;

			// Runs before the playlist migration, so it only updates the UI when the service
			// already holds a playlist matching this one.
			syncPlayerState();

			// Display blinking text if player is going to be paused when audio focus is regained.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			// Migrate our playlist to the service
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// No playlist, or it's empty (i.e. stopped playing a single track).
					// Assign this activity's playlist.
					audioService.setPlaylist(playlist);
					// Each time this activity hands its playlist to the service it also sets
					// player type 3 and turns auto-start off.
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else {
					// Playlist isn't empty. See if it's the same one or a different one.
					boolean samePlaylist = playlist.isSameAs(servicePlaylist);
					if (samePlaylist) {
						// Same playlist. Update our playlist with the service's.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						// Update the list view.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A pending auto-play index wins over the play-first request; the return skips the
				// play-first branch and both are cleared.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					playFirstPending = false;
					return;
				}

				if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the bound flag is cleared here; the audioService reference keeps its last
			// value.
			audioServiceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; on connect it points the service at the shared cache file
	 * and then merges in this activity's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
			cacheBound = true;

			// The current file is set before the merge so the merged records go into that file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio33500_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingCacheTask = null;
		}
	};

	/**
	 * Each tick flips the time text: blinkVisible starts false, so the first tick hides the text
	 * and sets the flag true, and the second tick shows it again.
	 */
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeText != null) {
				if(blinkVisible) {
					timeText.setVisibility(View.VISIBLE);
				} else {
					timeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second while it plays; it reposts itself only when
	 * isPlaying() is true, so pausing or stopping ends the loop on its own.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {

					// A position of -1 means none is known; the seek bar is still set to -1 and
					// the time text shows 0:00.
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(formatTime(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}

					// Reposting on the seek bar when there is one, otherwise on the time text;
					// syncPlayerState and onStop remove callbacks from the time text.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {

					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(formatTime(pos));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeText.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}

	};

	/**
	 * Delegates the text form of a position to TimeFormatter.
	 */
	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Builds the share text. Example: title "Song", artist "A", no album, year "1999" gives "Song
	 * (A, 1999)". A stream adds a space and its URI. With no title the URI alone is used, and
	 * with neither an empty string is returned.
	 */
	private String formatTrackTitle(AudioItem track) {
		String title = "";
		if (track != null) {

			if (track.title != null && track.title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;

				// Non-short-circuit ORs evaluate all three tests; the result is true if any of
				// artist, album or year is non-empty.
				boolean extraInfo = (artist != null && artist.length() > 0) |
						(album != null && album.length() > 0) |
						(year != null && year.length() > 0);

				if (extraInfo) {

					String extraTitle = track.title + " (";
					// Tracks whether a part has been written, so ", " goes only between parts;
					// with only album "B" and year "2001" the text becomes "Title (B, 2001)".
					boolean addedSeparator = false;
					if (artist != null && artist.length() > 0) {
						extraTitle += artist;
						addedSeparator = true;
					}

					if (album != null && album.length() > 0) {
						if (addedSeparator) {
							extraTitle += ", ";
						}
						extraTitle += album;
						addedSeparator = true;
					}

					if (year != null && year.length() > 0) {
						if (addedSeparator) {
							extraTitle += ", ";
						}
						extraTitle += year;
					}

					extraTitle += ")";

					title = extraTitle;
				} else {
					title = track.title;
				}

				if (track.isStream()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += track.uri;
				}

			} else if (track.uri != null && track.uri.length() > 0) {
				title = track.uri;
			}
		}

		// Wraps a non-empty title in the share_track string; an empty result stays empty so
		// callers can fall back to their own default text.
		return title.length() > 0 ? getString(R.string.share_track, title) : "";
	}

	/**
	 * Records the pending request first because the rationale dialog and the permission callback
	 * finish later; the request code sent to requestPermissions is the group id, which
	 * onRequestPermissionsResult maps back. When storage permission is already granted it
	 * dispatches at once and clears the pending pair.
	 */
	private void setRingtoneWithPermission(final int ringtoneType, final int position) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show dialog to explain why we need permission.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int choice) {
						switch (choice) {
							case Dialog.BUTTON_POSITIVE:
								// User approved. Display permission dialog.
								String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
								// The listener runs later, so it reads the request code from the
								// pending field rather than from the method argument.
								ActivityCompat.requestPermissions(Radio33500.this, permissions, pendingRingtoneType);
								break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								// User declined. We're done.
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.write_external_storage_permission_rationale), listener, cancelListener);

			} else {
				String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(this, permissions, ringtoneType);
			}
			// With permission missing the method stops here; onRequestPermissionsResult or the
			// dialog listeners finish or clear the pending request.
			return;
		}

		// Maps the context group to a RingtoneManager type; any other group value does nothing but
		// still clears the pending pair below.
		switch (ringtoneType) {
			case CONTEXT_RINGTONE:
				setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case CONTEXT_NOTIFICATION:
				setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case CONTEXT_ALARM:
				setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
	 * in milliseconds; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent;
		intent = new Intent("com.mivorio.dev241078.app227891.Radio33500.PlaylistManager.action.LOAD", null,
						this, Radio33500_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio33500_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Receives the result of an info fetch; the task and pending item are cleared at once so a
	 * later state save does not record a finished fetch, and all dialog work is posted to the
	 * handler.
	 */
	void showTrackInfo(final AudioItem item, final ItemInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is discarded before the info dialog is shown.
					removeDialog(DIALOG_PROGRESS);

					String separator = System.getProperty("line.separator");
					String desc = "";

					// A null info or the ItemInfo.empty() instance (compared by reference) leaves
					// only the title and description to show.
					if (info != null && info != ItemInfo.empty()) {
						trackInfoTitle = item.title;
						if (info.getSummary().length() > 0) {
							trackInfoTitle += separator + separator + info.getSummary();
						}

						// The first line of the details text depends on info.live being
						// non-zero. The count lines follow in fixed order: yesterday with count
						// and total, then today, week and month.
						int cacheTextId = R.string.stream_info_off_air;
						if (info.live != 0) {
							cacheTextId = R.string.stream_info_on_air;
						}

						// Builds five lines joined by the line separator: on-air or off-air
						// status, bitrate with sample rate, listeners, peak listeners and max
						// listeners, each from its string resource.
						desc = getString(cacheTextId) + separator +
										getString(R.string.stream_info_bitrate_sample_rate, info.bitrate, info.sampleRate) +
										separator +
										getString(R.string.stream_info_listeners, info.listenersOrChannels) +
												separator +
										getString(R.string.stream_info_peak_listeners, info.peakListenersOrSeconds) +
												separator +
										getString(R.string.stream_info_max_listeners, info.maxListenersOrBytes);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = desc;

					// Artist, album and year are not known here, so clear them out
					// so we don't display stale data.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					// A fresh result starts the dialog at the top; onPrepareDialog scrolls the
					// description to this value.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Returns true for a non-null URI that differs from the last URI recorded as bad; for
	 * lastBadHtml "u1", "u1" gives false, "u2" gives true, and null always gives false.
	 */
	private boolean isNewTrackHtml(String trackUri) {
		if (trackUri != null) {
			// We have a valid track URI to check.
			if (lastBadHtml != null && trackUri.equals(lastBadHtml)) {
				// We've already checked this URI and the HTML is bad, so return false.
				return false;
			}

			// We have a new track URI. Need to reload.
			return true;
		}

		// No track URI, so return false to prevent reloading.
		return false;
	}

	/**
	 * One listener serves both buttons and tells them apart by the button value; dismissing with
	 * back or outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
									DialogInterface.OnClickListener listener,
									DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Playing counts only when the service plays this playlist; the play button is then hidden and
	 * the rewind button (which onClick uses to pause) shown, so exactly one of the two is visible
	 * when both exist.
	 */
	private void updateNavButtons(final boolean playing) {

		boolean playState = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play_button);
		}

		if (playButton != null) {
			if (playState) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (previousButton == null) {
			previousButton = (ImageButton) findViewById(R.id.rewind_button);
		}

		if (previousButton != null) {
			if (playState) {
				previousButton.setVisibility(View.VISIBLE);
			} else {
				previousButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Stores the pending request and, after the user confirms, opens the system write-settings
	 * page for this package; onActivityResult resumes from the stored pair.
	 */
	private void requestSettingsPermission(final int requestType, final int position) {
		pendingRingtoneType = requestType;
		pendingTrackIndex = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int choice) {
				switch (choice) {
					case Dialog.BUTTON_POSITIVE:
						// User approved. Open the system settings page for this app.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev241078.app227891"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case Dialog.BUTTON_NEGATIVE:
					default:
						// User declined. We're done.
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_rationale), listener, cancelListener);
	}

	/**
	 * Before API 23 there is no write-settings permission to check, so the method reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Null or empty text is ignored; the single Toast is created on first use and then only has
	 * its text replaced.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 takes the accent from a theme attribute, and an attribute that does not
	 * resolve (0) keeps the previous accent. The dark accent starts equal to the accent and is
	 * blended with the attribute color when it resolves. The accent then tints the three player
	 * buttons and colors the status and time texts.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int accentAttr = ThemeAttrs.resolveAttribute(this, 2130969113);
			if (accentAttr != 0) {
				accentColor = ThemeAttrs.toColor(ThemeAttrs.getColor(this, accentAttr));
			}
		} else {
			accentColor = color;
		}

		darkAccentColor = accentColor;
		int darkAccentAttr = ThemeAttrs.resolveAttribute(this, 2130969113);
		if (darkAccentAttr != 0) {
			darkAccentColor = ThemeAttrs.blend(ThemeAttrs.getColor(this, darkAccentAttr), accentColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play_button);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.rewind_button);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.status_text);
		if (text != null) {
			text.setTextColor(accentColor);
		}

		text = (TextView) findViewById(R.id.time_text);
		if (text != null) {
			text.setTextColor(accentColor);
		}

		image = (ImageView) findViewById(R.id.forward_button);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, index valid, item present, item not a
	 * stream, and device able to take the ringtone type; each failure shows a long toast. On
	 * success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setRingtoneFromItem(int position, final int ringtoneType) {

		boolean mounted = isExternalStorageMounted();

		if (mounted) {

			if (playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if(item != null) {
					// Only local tracks can become ringtones; the toast names the requested type
					// through getRingtoneTypeName.
					if(item.source.isStream()) {
						Toast.makeText(this,
										getString(R.string.ringtone_not_local, getRingtoneTypeName(ringtoneType)),
										Toast.LENGTH_LONG).show();
					} else {
						boolean phone = isCellularPhone();
						// Notification and alarm sounds are allowed on any device; the plain
						// ringtone needs a device that reports a phone type.
						if(phone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							// phone doesn't support ringtones
							Toast.makeText(this,
											R.string.phone_unavailable,
											Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Item is null
					Toast.makeText(this, R.string.no_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
							getString(R.string.storage_not_mounted, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reports a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a missing
	 * TelephonyManager is treated as a phone.
	 */
	private boolean isCellularPhone() {

		boolean phone;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			phone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		} else {
			phone = true;
		}

		return phone;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Stores the text in statusText before touching the view, so the text is kept even when the
	 * view is not found.
	 */
	private void setTitleText(String title) {
		statusText = title;

		if (titleText == null) {
			titleText = (TextView) findViewById(R.id.status_text);
		}

		if (titleText != null) {
			titleText.setText(title);
		}
	}

	private void setTimeText(String text) {
		if (timeText == null) {
			timeText = (TextView) findViewById(R.id.time_text);
		}

		if (timeText != null) {
			timeText.setText(text);
		}
	}

	/**
	 * Starts the blinking of the time text, for example while the player is paused.
	 */
	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Stopping also forces the text visible so it is never left hidden halfway through a blink.
	 */
	private void stopBlinking() {
		if (blinkTask != null && timeText != null) {
			blinkTask.stop();
			timeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets the seek bar to 0 and the time text to 0:00, looking the seek bar up if it is not
	 * cached.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seek_bar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	/**
	 * False when the cache service is not connected or the name is null or empty; otherwise checks
	 * whether a file exists at the path the cache service gives for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * Sets the index on the activity's playlist, takes the item from the adapter, and needs both
	 * an item and a connected service to go on. It hands the playlist to the service, starts it
	 * with the track index, and then binds if not yet bound or syncs the UI directly.
	 */
	private void playTrack(int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}

		if (item != null) {
			if (audioService != null) {

				// Make sure audio service has our playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				// Start audio service.
				Intent playIntent = new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", position);
				startService(playIntent);
				// Clearing the cached title view makes syncPlayerState take the title from the
				// service's now-playing text.
				titleText = null;

				if (!audioServiceBound) {
					bindRequested = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					syncPlayerState();
				}
			}
		}
	}

	/**
	 * Turns a RingtoneManager type into its display name; any other value throws
	 * IllegalArgumentException, so callers pass only the three types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typNameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				typNameId = R.string.type_notification;
				break;

			case RingtoneManager.TYPE_ALARM:
				typNameId = R.string.type_alarm;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				typNameId = R.string.type_ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return getString(typNameId);
	}
	
	/**
	 * Sets up the toolbar, buttons and list, restores the saved state, and then either asks the
	 * playlist manager to load or expand the playlist or builds it from resource arrays. Finishes
	 * with the ad banner, the current rotation and the theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		localBroadcastManager = LocalBroadcaster.getInstance(this);

		setToolbarTitle(R.string.title_radio_33500);

		// The toolbar stub is filled with the audio toolbar layout; NO_ID lets the inflated view
		// keep the id from its layout.
		ViewStub stub = (ViewStub) findViewById(R.id.toolbar_layout);
		if(stub != null) {
			stub.setLayoutResource(R.layout.audio_toolbar);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = stub.inflate();
			if(inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play_button);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(previousButton == null) {
			previousButton = (ImageButton) findViewById(R.id.rewind_button);
		}
		if(previousButton != null) {
			previousButton.setOnClickListener(this);
		}

		if(nextButton == null) {
			nextButton = (ImageButton) findViewById(R.id.forward_button);
		}
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// The list has a fixed size and a vertical linear layout; layoutManager is also used to
		// save and restore the scroll position.
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);


		if (defaultIconResId == -1) {
			defaultIconResId = ShareTextHelper.getDefaultColor(this);
		}

		// True when a track info fetch was pending at save time, which forces the playlist to be
		// reloaded regardless of its age.
		boolean isTrackInfoShowing = false;

		// Restore the state saved in onSaveInstanceState().
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				isTrackInfoShowing = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}

			menuProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		if (startIntent != null) {
			// Auto-play is read only on a fresh start, so recreating the activity after rotation
			// does not play the track again.
			autoPlayTrackIndex = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			startIntent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;
		// When the manager is already loading or expanding, no new request is sent; only default
		// flags are set and the refresh spinner shows progress.
		boolean badPlaylistStatus = Radio33500_PlaylistManager.isLoadingOrExpanding(this);
		if (!badPlaylistStatus) {
			// Expandable playlists go through the manager's load path; the others are built at
			// once from the files, titles, descriptions and track type arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.radio_33500_track_types, R.array.radio_33500_files);
			if(playlistExpandable) {
				// Start playlist loader. Just check if the saved playlist is recent enough.
				refreshActionNeeded = true;

				// One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000; it drops to 0 when
				// track info was showing so a fresh load is requested.
				long maxAge = 1000 * 60 * 60 * 24;
				if (showingTrackInfo || isTrackInfoShowing) {
					maxAge = 0;
				}

				// Load playlist if needed
				requestPlaylistLoad(maxAge);

			} else {

				// Create a playlist
				Playlist.Builder expander = new Playlist.Builder(this);
				expander.path = "Radio33500/radio_playlist_227891_241078_33500";
				expander = expander.withResources(this,
								R.array.radio_33500_files,
								R.array.radio_33500_titles,
								R.array.radio_33500_descriptions,
								R.array.radio_33500_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// Shuffle mode comes from the saved preference when there is one; repeat starts
				// off.
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshAdapter();

			}
		} else {
			// The playlist manager is already running, so default
			// values have to be managed.
			if (savedInstanceState == null) {
				// First time restoring the activity so set default values.
				playlistExpandable = Playlist.isExpandable(this, R.array.radio_33500_track_types, R.array.radio_33500_files);
				refreshActionNeeded = playlistExpandable;
			}
			
			if (Radio33500_PlaylistManager.isExpanding(this)) {
				// Set progress if expanding playlist
				startMenuProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.ad_container);
		AdBannerHelper.loadBanner(this, layout);

		// Save current rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}

		applyThemeColor(-1);

	}

	/**
	 * Creates the adapter on first use or gives the existing one the current playlist, then
	 * restores the scroll position. With both a playlist and a service, a pending auto-play or
	 * play-first starts only if the service is stopped, or paused on a different playlist; a
	 * service playing another playlist is left alone.
	 */
	private void refreshAdapter() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
							this,
							this,
							playlist,
							R.layout.audio_item_33500));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if(playlist != null && audioService != null) {
			// Start playing if requested, now that the playlist is available.

			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean startWithThis = false;
				if (audioService.isStopped()) {
					startWithThis = true;
				} else if (audioService.isPaused() && !samePlaylist) {
					startWithThis = true;
				}

				if (startWithThis) {
					playTrack(autoPlayTrackIndex);
				}
				// The auto-play index is consumed even when playback did not start, so it never
				// fires later.
				autoPlayTrackIndex = -1;

			} else if (!playFirstPending) {
				// Nothing is pending, so playFirstPending stays as it is.
				return;
			} else {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				boolean startWithThis = false;
				if (audioService.isStopped()) {
					startWithThis = true;
				} else if (audioService.isPaused() && !samePlaylist) {
					startWithThis = true;
				}

				if(startWithThis) {
					playTrack(0);
				}

			}
			playFirstPending = false;
		}
	}

	/**
	 * Named private preferences file holding the PLAYLIST_MODE and REPEAT_MODE keys.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev241078.app227891.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Takes the shuffle mode from, in order, the saved preference, the activity's playlist, the
	 * service, and finally SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			String modeName = preferences.getString("PLAYLIST_MODE", null);
			if (modeName != null) {
				// valueOf throws IllegalArgumentException if the stored name matches no
				// ShuffleMode constant.
				playlistMode = Playlist.ShuffleMode.valueOf(modeName);
			}
		}

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Negative positions are ignored; any other position starts that track.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every entry uses the track position as its item id and the action as its group id, which is
	 * how onContextItemSelected recovers both. Entries are added only for a valid index, and the
	 * info entry only when the track exists.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);

			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.menu_show_info);
			} else {
				menu.setHeaderTitle(R.string.context_menu_title);
			}


			// The ringtone entry also needs a device that reports a phone type.
			if (ringtoneActionEnabled && isCellularPhone()) {
				menu.add(CONTEXT_RINGTONE, position, 0, R.string.menu_set_ringtone);
			}

			if(notificationActionEnabled) {
				menu.add(CONTEXT_NOTIFICATION, position, 0, R.string.menu_set_notification);
			}

			if(alarmActionEnabled) {
				menu.add(CONTEXT_ALARM, position, 0, R.string.menu_set_alarm);
			}

			if(shareActionEnabled) {
				menu.add(CONTEXT_PUBLISH, position, 0, R.string.menu_share_track);
			}
		}
	}

	/**
	 * The item id carries the track position and the group id the action; the track info group is
	 * handled apart from the switch over the other groups.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuItemIndex = item.getItemId();

		// An item id of -1 carries no track position, so the item is passed on to the superclass.
		if (menuItemIndex == -1) {
			return super.onContextItemSelected(item);
		}

		if (item.getGroupId() != CONTEXT_TRACK_INFO) {

			switch(item.getGroupId()) {

				case CONTEXT_RINGTONE: {
					if (ringtoneActionEnabled) {

						// Each ringtone-type action first needs write-settings permission; without
						// it the settings screen is requested, and onActivityResult resumes the
						// request afterwards.
						if (canWriteSettings()) {
							setRingtoneWithPermission(CONTEXT_RINGTONE, menuItemIndex);
						} else {
							requestSettingsPermission(CONTEXT_RINGTONE, menuItemIndex);
						}
					}
					break;
				}

				case CONTEXT_NOTIFICATION: {
					if(notificationActionEnabled) {

						if (canWriteSettings()) {
							setRingtoneWithPermission(CONTEXT_NOTIFICATION, menuItemIndex);
						} else {
							requestSettingsPermission(CONTEXT_NOTIFICATION, menuItemIndex);
						}
					}
					break;
				}

				case CONTEXT_ALARM: {
					if(alarmActionEnabled) {

						if (canWriteSettings()) {
							setRingtoneWithPermission(CONTEXT_ALARM, menuItemIndex);
						} else {
							requestSettingsPermission(CONTEXT_ALARM, menuItemIndex);
						}
					}
					break;
				}

				case CONTEXT_PUBLISH: {
					if(shareActionEnabled) {
						// The share text comes from formatTrackTitle, or from the default share
						// text when that yields an empty string.
						String message = "";
						Intent publishIntent = null;
						AudioItem selectedItem = null;
						if (playlist != null) {
							selectedItem = playlist.getItem(menuItemIndex);
							if (selectedItem != null) {
								message = formatTrackTitle(selectedItem);
								if (message.length() == 0) {
									message = getString(R.string.share_track, ShareTextHelper.getShareText(this, defaultIconResId));
								}

								publishIntent = new Intent(android.content.Intent.ACTION_SEND);
								publishIntent.setType("text/plain");
								publishIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this,
												R.string.no_track, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
											R.string.no_playlist,
											Toast.LENGTH_LONG).show();
						}
						if (publishIntent != null) {
							startActivity(publishIntent);
						}
					}
					break;
				}

				// Group 11 downloads a track and plays it once cached; only downloadable,
				// non-stream tracks qualify.
				case 11: {
					// Download the track and play it once it is cached.
					boolean queued = false;
					if(playlist != null) {
						AudioItem track = playlist.getItem(menuItemIndex);
						if(track != null && track.isDownloadable() && !track.source.isStream()) {
							int intentId = IdGenerator.next();
							String playlistId = playlist.id;
							String trackTitle = track.title;

							// The play intent carries the position, player type, playlist id,
							// manager action prefix and, if present, the title, so the service can
							// play the track after the download finishes.
							Intent autoplayIntent = new Intent("com.mivorio.dev241078.app227891.audio.action.PLAY",
											null, this, AudioService.class);
							autoplayIntent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", menuItemIndex);
							autoplayIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
							autoplayIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_ID", playlistId);
							autoplayIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_MANAGER_PREFIX", Radio33500_PlaylistManager.getActionPrefix());
							if(trackTitle != null && !trackTitle.isEmpty()) {
								autoplayIntent.putExtra("com.mivorio.dev241078.app227891.extra.TITLE", trackTitle);
							}

							// A pending intent that reloads the playlist travels with the play
							// intent; each pending intent gets its own request code from
							// IdGenerator.next().
							Intent loadIntent = Radio33500_PlaylistManager.createLoadIntent(this, "Radio33500_playlist.json");
							PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							autoplayIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

							PendingIntent pendingIntent = PendingIntent.getService(this, intentId, autoplayIntent, 0);
							if(pendingIntent != null) {
								// With the cache service connected the download is started
								// directly; otherwise AudioCacheService is started by intent with
								// the autoplay extras.
								if(audioCacheService != null) {
									audioCacheService.startDownload(track.uri, false, true, pendingIntent);
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", track.uri);
									cacheIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
								queued = true;
							} else {
								Toast.makeText(this, R.string.cache_pending_intent_failed, Toast.LENGTH_LONG).show();
							}
						}
					}

					if(queued) {
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}

				// Group 12 downloads without autoplay, directly through the cache service or by
				// intent when it is not connected.
				case 12: {
					// Download the track.
					if(playlist != null) {
						AudioItem track = playlist.getItem(menuItemIndex);
						if(track != null && track.isDownloadable() && !track.source.isStream()) {
							if(audioCacheService == null) {
								Intent cacheIntent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", track.uri);
								cacheIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", false);
								startService(cacheIntent);
							} else {
								audioCacheService.download(track.uri);
							}
						}
					}
					break;
				}

				// Group 13 cancels a download, and only when the cache service is connected.
				case 13: {
					// Cancel the download.
					if(playlist != null && audioCacheService != null) {
						AudioItem track = playlist.getItem(menuItemIndex);
						if(track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
					break;
				}

				// Group 19 deletes the cached file, by intent when the cache service is not
				// connected.
				case 19: {
					// Delete the cached file.
					if(playlist != null) {
						AudioItem track = playlist.getItem(menuItemIndex);
						if(track != null) {
							if(audioCacheService == null) {
								Intent cacheIntent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", track.uri);
								startService(cacheIntent);
							} else {
								audioCacheService.deleteItem(track.uri);
							}
						}
					}
					break;
				}

				// Group 18 resets the cached size of the track to 0; if the track is the current
				// one of the playlist the service is playing, playback is stopped first. The list
				// is redrawn only when something changed.
				case 18: {
					boolean refreshNeeded = false;
					if(audioService != null && playlist != null) {
						boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
						boolean selected = playlistPlaying && playlist.isCurrentIndex(menuItemIndex);
						if(selected) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if(audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(menuItemIndex), 0);
							}
							refreshNeeded = true;
						} else if(audioCacheService != null){
							audioCacheService.setItemSize(playlist.getUri(menuItemIndex), 0);
							refreshNeeded = true;
						}

						if(refreshNeeded) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				// Groups 14 and 15 both start the selected track.
				case 14:
				case 15:
					playTrack(menuItemIndex);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				// Group 16 pauses, and only when the selected track is the current one of the
				// playlist the service holds.
				case 16: {
					// Pause
					if(audioService != null && playlist != null) {
						boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
						boolean selected = playlistPlaying && playlist.isCurrentIndex(menuItemIndex);
						if(selected) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
											this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				}

				// Group 17 stops, under the same current-track condition as pause.
				case 17: {
					// Stop
					if(audioService != null && playlist != null) {
						boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
						boolean selected = playlistPlaying && playlist.isCurrentIndex(menuItemIndex);
						if(selected) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null,
											this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(item);
			}
		} else {
			// Records the track and shows the progress dialog; preparing that dialog starts the
			// actual info fetch.
			if (playlist != null) {
				AudioItem track = playlist.getItem(menuItemIndex);
				if(track != null) {
					pendingTrackInfoItem = track;
					showDialog(DIALOG_PROGRESS);
				}
			}
		}

		// Every group handled here reports the selection as consumed.
		return true;
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
	 * afterwards; the PLAYLIST_EXPANDED or ERROR broadcast stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent;
		intent = new Intent("com.mivorio.dev241078.app227891.Radio33500.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Radio33500_PlaylistManager.class);
		Playlist.Builder expander = new Playlist.Builder(this);
		expander.path = "Radio33500/radio_playlist_227891_241078_33500";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		// The template playlist is handed to the manager through a static setter before the
		// service starts, so it must be set first.
		Radio33500_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID", R.array.radio_33500_files);
		intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID", R.array.radio_33500_titles);
		intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio_33500_descriptions);
		intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio_33500_track_types);
		intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio33500_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Start progress on menu
		startMenuProgress();
	}

	/**
	 * Saves the first completely visible list position (0 when none is fully visible) and, with a
	 * playlist, its player state and current index in this activity's own preferences; commit
	 * writes synchronously.
	 */
	private void savePlaybackState() {

		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the position saved by savePlaybackState, 0 when nothing was saved.
	 */
	private void restoreScrollPosition() {
		// Scroll the list back to the saved position
		int listPosition = -1;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			listPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPosition);
			}
		}
	}

	/**
	 * True only when both the service and a playlist exist and the service's playlist isSameAs
	 * this one.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean equalPlaylists = false;
		
		if (audioService != null && playlist != null) {

			Playlist servicePlaylist = audioService.getPlaylist();
			
			equalPlaylists = playlist.isSameAs(servicePlaylist);
		}
		
		return equalPlaylists;
	}

	// Hands the given playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {

				// Calls the static Playlist.prepare() before the comparisons below.
				Playlist.prepare();

				// When the service playlist does not match the activity's playlist by isEqualTo,
				// its current track is carried over to the new playlist, provided the two
				// playlists are the same by isSameAs.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					// A service playlist that is a different playlist altogether makes the method
					// return early without handing over anything.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int trackIndex = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only when it is set and points at the item
					// the service is playing; otherwise the playing item is looked up in the new
					// playlist, first as an item and then by URI, with -1 if not found.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							// Try to find the service's current item in the new playlist.
							trackIndex = newPlaylist.indexOf(currentItem);

							if (trackIndex == -1) {
								// Not found, so try again by URI.
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex)) {
						// Update the new playlist's index with the old one
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The new playlist takes over the player state of the service.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			// Assign this playlist to our service
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Refreshes the title, time, progress polling and buttons, but only while the service plays
	 * this playlist. The title is taken from the service only when no title view is cached.
	 */
	private void syncPlayerState() {
		if(audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if(titleText == null) {
					setTitleText(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(formatTime(pos));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && timeText != null) {
					// Removing pending callbacks before posting keeps a single polling loop
					// running.
					timeText.removeCallbacks(progressUpdater);
					timeText.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updateNavButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands the current playlist to the manager through the static setter and asks it to save to
	 * the JSON file; the resulting PLAYLIST_SAVED broadcast is ignored.
	 */
	private void savePlaylist() {

		Intent saveIntent = new Intent("com.mivorio.dev241078.app227891.Radio33500.PlaylistManager.action.SAVE", null,
						this, Radio33500_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME",
						"Radio33500_playlist.json");
		Radio33500_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);

	}

	/**
	 * Applies the shuffle mode to the activity's playlist, the service's playlist and the saved
	 * preference, then shows the message if one is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {

		// Save app mode
		if(playlist != null) {
			playlist.shuffleMode = playlistMode;
		}

		// Save service mode
		Playlist publicPlaylist = null;
		if (audioService != null) {
			publicPlaylist = audioService.getPlaylist();
		}
		if (publicPlaylist != null) {
			publicPlaylist.shuffleMode = playlistMode;
		}

		// Save persisted mode
		SharedPreferences preferences = getAudioPreferences();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the repeat mode to the service, the activity's playlist and the saved preference,
	 * then shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}

		// Save app mode
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}

		// Save persisted mode
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Dispatches on the view id of the clicked player control.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if(id == R.id.play_button) {
				// Start playback

				if(audioService != null) {

					// Make sure audio service has our playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					// Start audio service.
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
									this, audioService.getClass());
					// Plays the playlist's current index, or 0 when there is no playlist.
					int currentItem = 0;
					if (playlist != null) {
						currentItem = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", currentItem);
					playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.rewind_button) {
				// Pause playback

				if(audioService != null) {
					// The rewind button sends the service its pause action.
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if(id == R.id.forward_button) {
				// Stop playback

				if(audioService != null) {
					// The forward button sends the service its stop action.
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if(id == R.id.previous_track_button) {
				// Previous track

				if(isPlayingThisPlaylist()) {
					// While the service plays this playlist the service moves to the previous
					// track; otherwise only the activity's playlist index moves and the list is
					// redrawn.
					Intent audioIntent = new Intent(audioService.getPreviousAction(), null,
									this, audioService.getClass());
					startService(audioIntent);
				} else {
					if(playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.next_track_button) {
				// Next track

				if(isPlayingThisPlaylist()) {
					Intent audioIntent = new Intent(audioService.getNextAction(), null,
									this, audioService.getClass());
					startService(audioIntent);
				} else {
					if(playlist != null) {
						// Same split as for previous: the service advances while it plays this
						// playlist, otherwise the local index moves in manual mode.
						playlist.next(Playlist.PlaylistAddMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.shuffle_button) {
				// The play mode cycles between sequential and shuffle
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					// Toggles between the two modes and shows the matching toast.
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.shuffle_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.shuffle_off));
				}
				return;
			}
			else if(id == R.id.repeat_button) {
				// The current repeat mode is taken from the playlist, off when there is none.

				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Cycles the repeat mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS to
				// OFF.
				switch(repeatMode) {
					case OFF:
						// set it to repeat one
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
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.title_radio_33500);
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getAnalyticsEventName() {
		String prefix = "Radio";
		return prefix.toLowerCase() + "_event";
	}

	/**
	 * Reconciles cache records with the files on disk and with the player's state, walking the
	 * playlist in the background. Returns true when any record changed so onPostExecute redraws
	 * the list; the loops stop early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio33500 activity;

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean itemsUpdated = false;
			if(activity.playlist != null && activity.audioCacheService != null) {

				// With caching disabled no file counts as existing, so cached flags are cleared
				// and downloaded records reset.
				boolean cacheDownloads = CachePrefs.isCacheEnabled();
				boolean autodownload = CachePrefs.isAutoDownloadEnabled();

				if(activity.audioService != null) {
					boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is not playing this playlist the comparison is made against
					// AudioItem.empty().
					AudioItem selectedItem2 = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int categoryItemCount = activity.playlist.size();
					for(int i = 0; i < categoryItemCount && !isCancelled(); i++) {
						AudioItem item2 = activity.playlist.getItem(i);
						if(item2 != null) {
							String id = item2.uri;
							boolean selected = item2.isSameAs(selectedItem2);

							if(activity.audioCacheService.containsItem(id)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(id);
								// A record flagged as cached whose file is missing loses its flag;
								// a DOWNLOADED record without the flag gains it if the file
								// exists, or is reset to NONE if not.
								if(cacheItem.cached) {
									boolean fileExists = cacheDownloads && activity.cachedFileExists(cacheItem.fileName);

									if (!fileExists) {
										activity.audioCacheService.setItemFlag(id, false);
										itemsUpdated = true;
									}
								} else {
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = cacheDownloads && activity.cachedFileExists(cacheItem.fileName);

										if (fileExists) {
											activity.audioCacheService.setItemFlag(id, true);
										} else {
											activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
										}
										itemsUpdated = true;
									}
								}

								CacheItem.CacheState itemStatus = cacheItem.state;
								// Unless auto-download is on and the item is QUEUED, a PLAYING or
								// STREAMING record for an item not being played becomes STOPPED; a
								// queued item is downloaded when it is downloadable and not a
								// stream.
								if(!autodownload || itemStatus != CacheItem.CacheState.QUEUED) {
									if(itemStatus == CacheItem.CacheState.PLAYING ||
													itemStatus == CacheItem.CacheState.STREAMING) {
										if (!playlistPlaying || !selected) {
											activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
											itemsUpdated = true;
										}
									}
								} else {
									if(item2.isDownloadable() && !item2.source.isStream()) {
										activity.audioCacheService.download(item2.uri);
									}
								}
							}

							// The item the service is playing gets STREAMING or PLAYING, or
							// PAUSED, according to the service's state.
							if(playlistPlaying && selected) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
									}
									itemsUpdated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
									itemsUpdated = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file reconciliation runs.
					int categoryItemCount = activity.playlist.size();
					for(int i = 0; i < categoryItemCount && !isCancelled(); i++) {
						AudioItem item2 = activity.playlist.getItem(i);
						if(item2 != null) {
							String id = item2.uri;
							if(activity.audioCacheService.containsItem(id)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(id);
								if(cacheItem.cached) {
									boolean fileExists = cacheDownloads && activity.cachedFileExists(cacheItem.fileName);

									if(!fileExists) {
										activity.audioCacheService.setItemFlag(id, false);
										itemsUpdated = true;
									}
								} else {
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = cacheDownloads && activity.cachedFileExists(cacheItem.fileName);

										if(fileExists) {
											activity.audioCacheService.setItemFlag(id, true);
										} else {
											activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
										}
										itemsUpdated = true;
									}
								}
							}
						}
					}
				}
			}
			return itemsUpdated;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task or an unchanged cache leaves the list as it is.
			if(!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	};

	/**
	 * On return from the write-settings screen the pending request resumes through
	 * setRingtoneWithPermission, which may still ask for storage permission; if writing is still
	 * not allowed the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the context group id; a granted result sets the matching RingtoneManager
	 * type for the pending track, and the pending pair is cleared on every path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the keys that onCreate reads back, so the names on both sides must match.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is captured only while the info dialog is showing; otherwise the
		// last stored value is not written.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.track_info_scroller);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", menuProgressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Builds the info and progress dialogs on first use; the content is filled in onPrepareDialog
	 * each time a dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its child views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// User clicked OK button
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								});
				dialog = builder.create();
				break;
			}

			case DIALOG_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.loading_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the fetch and discards the
						// dialog, but only when a task exists.
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			// Other ids are left to the superclass.
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	/**
	 * For the info dialog, fills the title and hides each of the five rows (header, line and
	 * value) whose text is null or empty. For the progress dialog, starts the fetch that fits the
	 * pending track, or discards the dialog when nothing is pending.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == DIALOG_TRACK_INFO) {
			if(showingTrackInfo && trackInfoView != null) {
				TextView text;
				// The title falls back to the untitled string when no title is set.
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.track_info_title);
				if(titleView != null) {
					text = titleView;
					String title = getString(R.string.untitled);
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					}
					text.setText(title);
				}

				View separator;
				TextView value;
				View artistRow = trackInfoView.findViewById(R.id.artist_header);
				separator = trackInfoView.findViewById(R.id.artist_line);
				value = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if(artistRow != null) {
						artistRow.setVisibility(View.GONE);
					}
					if(separator != null) {
						separator.setVisibility(View.GONE);
					}
					if(value != null) {
						value.setVisibility(View.GONE);
					}
				} else {
					if(artistRow != null) {
						artistRow.setVisibility(View.VISIBLE);
					}
					if(separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if(value != null) {
						value.setText(trackInfoArtist);
						value.setVisibility(View.VISIBLE);
					}
				}

				View albumRow = trackInfoView.findViewById(R.id.album_header);
				separator = trackInfoView.findViewById(R.id.album_line);
				value = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if(albumRow != null) {
						albumRow.setVisibility(View.GONE);
					}
					if(separator != null) {
						separator.setVisibility(View.GONE);
					}
					if(value != null) {
						value.setVisibility(View.GONE);
					}
				} else {
					if(albumRow != null) {
						albumRow.setVisibility(View.VISIBLE);
					}
					if(separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if(value != null) {
						value.setText(trackInfoAlbum);
						value.setVisibility(View.VISIBLE);
					}
				}

				View yearRow = trackInfoView.findViewById(R.id.year_header);
				separator = trackInfoView.findViewById(R.id.year_line);
				value = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear == null || trackInfoYear.length() <= 0) {
					if(yearRow != null) {
						yearRow.setVisibility(View.GONE);
					}
					if(separator != null) {
						separator.setVisibility(View.GONE);
					}
					if(value != null) {
						value.setVisibility(View.GONE);
					}
				} else {
					if(yearRow != null) {
						yearRow.setVisibility(View.VISIBLE);
					}
					if(separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if(value != null) {
						value.setText(trackInfoYear);
						value.setVisibility(View.VISIBLE);
					}
				}

				View shoutcastRow = trackInfoView.findViewById(R.id.shoutcast_header);
				separator = trackInfoView.findViewById(R.id.shoutcast_line);
				value = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if(shoutcastRow != null) {
						shoutcastRow.setVisibility(View.GONE);
					}
					if(separator != null) {
						separator.setVisibility(View.GONE);
					}
					if(value != null) {
						value.setVisibility(View.GONE);
					}
				} else {
					if(shoutcastRow != null) {
						shoutcastRow.setVisibility(View.VISIBLE);
					}
					if(separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if(value != null) {
						value.setText(trackInfoShoutcast);
						value.setVisibility(View.VISIBLE);
					}
				}

				View descriptionRow = trackInfoView.findViewById(R.id.description_header);
				separator = trackInfoView.findViewById(R.id.description_line);
				value = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if(descriptionRow != null) {
						descriptionRow.setVisibility(View.GONE);
					}
					if(separator != null) {
						separator.setVisibility(View.GONE);
					}
					if(value != null) {
						value.setVisibility(View.GONE);
					}
				} else {
					if(descriptionRow != null) {
						descriptionRow.setVisibility(View.VISIBLE);
					}
					if(separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if(value != null) {
						value.setText(trackInfoDescription);
						value.setVisibility(View.VISIBLE);

						// Scrolling is posted so it runs after layout, restoring the saved offset;
						// it happens only when the description row is shown.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.track_info_scroller);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if(id == DIALOG_PROGRESS) {
			if(pendingTrackInfoItem != null) {
				final AudioItem track = pendingTrackInfoItem;

				// Stream tracks go through MediaSource, unless their URI was already recorded as
				// bad, in which case empty info is shown without a new request.
				if(track.source.isStream()) {
					// 7Digital
					if (isNewTrackHtml(track.uri)) {
						pendingTrackInfoItem = track;
						BackgroundTask.Listener callback = new BackgroundTask.Listener() {
							@Override
							public void onInfoLoaded(ItemInfo info) {
								// A null or empty result records the URI as bad, so the next
								// request for the same stream skips the fetch.
								if (info == null || info == ItemInfo.empty()) {
									// Remember the bad URI so it isn't requested again.
									lastBadHtml = track.uri;
								}
								showTrackInfo(track, info);
							}
						};

						MediaSource task = new MediaSource(callback);
						trackInfoTask = task;

						task.execute(track.uri);

					} else {
						showTrackInfo(track, ItemInfo.empty());
					}
				} else {
					pendingTrackInfoItem = track;
					// Non-7Digital
					BackgroundTask.Listener callback = new BackgroundTask.Listener() {
						@Override
						public void onInfoLoaded(ItemInfo info) {
							showTrackInfo(track, info);
						}
					};

					// Local tracks are read either as assets or through TrackLoadTask for other
					// URIs.
					if(track.isAsset()) {
						// Asset
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;

						try {
							String fileName = track.uri;
							// The playlist folder prefixes the asset name; folder "music" and URI
							// "a.mp3" give "music/a.mp3", while a null or empty folder leaves the
							// URI alone.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor desc = getAssets().openFd(fileName);
							task.execute(desc);
						}catch(IOException ioe) {
							ioe.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(track, ItemInfo.empty());
									}
								});
							}
						}
					} else {
						// HTTP file
						TrackLoadTask task = new TrackLoadTask(callback);
						trackInfoTask = task;

						task.execute(track.uri);
					}
				}
			} else {
				// Removal is posted so it runs after the dialog that is being prepared has been
				// shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Reads the playback mode, binds the audio service unless bound or already requested,
	 * registers the three receivers that are not yet registered, and syncs the UI.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlaybackMode(this);

		if (!audioServiceBound && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent("com.mivorio.dev241078.app227891.audio.action.START", null,
							this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Add audio service receiver
		if (audioServiceReceiver == null) {
			// The state, now-playing text, position, track change and error broadcasts of the
			// audio service all go to AudioServiceReceiver.
			IntentFilter stateFilter =
						new IntentFilter("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.mivorio.dev241078.app227891.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.register(audioServiceReceiver, stateFilter);
			}
		}


		// Add set ringtone receiver
		if (ringtoneReceiver == null) {
			// Ringtone results from SetRingtoneService.
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.register(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Add playlist manager receiver
		if (playlistReceiver == null) {

			// Loaded, not loaded, saved, expanded and error broadcasts from the playlist manager.
			IntentFilter playlistFilter =
							new IntentFilter("com.mivorio.dev241078.app227891.Radio33500.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev241078.app227891.Radio33500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev241078.app227891.Radio33500.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev241078.app227891.Radio33500.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev241078.app227891.Radio33500.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.register(playlistReceiver, playlistFilter);
			}
		}

		syncPlayerState();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Only for expandable playlists: a manager status of EXPANDED triggers a new expansion, and
	 * SAVED triggers a load that accepts a saved playlist up to one day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdBannerHelper.refresh();
			PlaylistStatus status = Radio33500_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(1000L * 60L * 60L * 24L);
			}
		}
	}

	/**
	 * Saves the scroll position and playlist state each time the activity leaves the foreground.
	 */
	@Override
	public void onPause(){
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause resets the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the playlist unless the manager is busy saving or expanding, cancels the cache task,
	 * unbinds the service, unregisters the receivers, and stops polling, blinking and the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if(playlistExpandable) {
			boolean expanding = Radio33500_PlaylistManager.isSavingOrExpanding(this);

			if (!expanding) {
				savePlaylist();
			}
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindRequested covers a bind still in flight, so the connection is unbound even before it
		// was established.
		if(audioServiceBound || bindRequested) {
			unbindService(playerConnection);
			audioServiceBound = false;
			bindRequested = false;
		}

		// Cleanup
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregister(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregister(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregister(playlistReceiver);
			playlistReceiver = null;
		}

		if (timeText != null) {
			timeText.removeCallbacks(progressUpdater);
		}

		stopBlinking();

		// Cached views are dropped so they are looked up again after the next start.
		titleText = null;
		seekBar = null;

		stopMenuProgress();
	}
	
	/**
	 * Cancels any info fetch and drops the service reference before the superclass is destroyed.
	 */
	@Override
	public void onDestroy() {
		
		// Make sure the task is cleaned up
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackInfoItem = null;
		
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
		// Intentionally does nothing.
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Get parent class names from an array resource.
		return getResources().getStringArray(R.array.parent_class_names);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared themeHelper whether the parent is reachable for the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);

	}

	/**
	 * Shows share as an action or removes it, and keeps the refresh item only when
	 * refreshActionNeeded is set; a spinner requested before the menu existed is started once the
	 * item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_options, menu);

		if(shareMenuVisible) {
			MenuItem publishItem = menu.findItem(R.id.action_share);
			if (publishItem != null) {
				publishItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (publishItem != null) {
					publishItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					publishItem.setIcon(R.drawable.ic_share_white_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.action_share);
		}

		if(refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.action_refresh);
			if (menuProgressActive) {
				startMenuProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.action_refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * Share prefers the service's now-playing text unless it is empty or equals not_playing, and
	 * adds the URI for streams; otherwise it uses the playlist's current track, and falls back to
	 * the default share text.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_share) {
			String message = "";
			if (audioService != null && audioService.hasTrack()) {
				String mesg = audioService.getNowPlayingText();
				if (mesg != null && mesg.length() > 0 && !mesg.equals(getString(R.string.not_playing))) {
					message = getString(R.string.share_track, mesg);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isStream()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = formatTrackTitle(playlist.getCurrentItem());
			}

			if (message.length() == 0) {
				message = getString(R.string.share_track, ShareTextHelper.getShareText(this, defaultIconResId));
			}

			Intent publishIntent = new Intent(android.content.Intent.ACTION_SEND);
			publishIntent.setType("text/plain");
			publishIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
			startActivity(publishIntent);

			return true;
		} else if (id == R.id.action_help) {
			Toast.makeText(this, R.string.feature_unavailable, Toast.LENGTH_LONG).show();
			return true;
		} else if (id == R.id.action_refresh) {
			// Refresh stores the scroll position and then asks the manager to expand the playlist
			// again.
			savePlaybackState();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		} else {

			// Shuffle and sequential leave handled false, so after changing the mode they are
			// still passed on to the superclass.
			boolean handled = false;

			if (id == R.id.action_shuffle) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			} else if (id == R.id.action_sequential) {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			} else if (id == R.id.action_repeat_one) {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			} else if (id == R.id.action_repeat_all) {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			} else if (id == R.id.action_repeat_off) {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			} else if (id == R.id.forward_button) {
				// Stop playback

				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
			}

			if (handled) {
				return true;
			}

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the refresh spinner; with no menu item yet it records the request in
	 * menuProgressActive so onCreateOptionsMenu can start it later.
	 */
	private void startMenuProgress() {

		boolean pending;

		if(refreshMenuItem != null) {
			MenuItemHelper.showProgress(refreshMenuItem);
			pending = false;
		} else {
			// Start it once the menu item exists.
			pending = true;
		}

		menuProgressActive = pending;
	}

	/**
	 * Hides the spinner if the item exists and always clears the pending flag.
	 */
	private void stopMenuProgress() {

		if(refreshMenuItem != null) {
			MenuItemHelper.hideProgress(refreshMenuItem);
		}

		menuProgressActive = false;
	}

	/**
	 * Reloads the ad banner into the same container when the superclass signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout)findViewById(R.id.ad_container);
		AdBannerHelper.loadBanner(this, layout);
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces the activity's one,
	 * gets the saved repeat and shuffle modes, is synced with the service and shown, while a
	 * missing saved playlist triggers expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev241078.app227891.Radio33500.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service against the
				// old playlist: true when the service has no playlist or a matching one.
				boolean serviceAlreadyPlaying = audioService != null &&
								(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// LOAD

				Playlist persistedPlaylist;

				// valueOf throws if the stored repeat name matches no RepeatMode constant; OFF is
				// the default when nothing is stored.
				Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode newPlaylistMode = getPlaylistMode();

				// The manager passes the playlist through a static getter rather than the
				// broadcast intent.
				persistedPlaylist = Radio33500_PlaylistManager.getCurrentPlaylist();

				if (persistedPlaylist != null) {

					// Assign this activity's playlist to the loaded one
					playlist = persistedPlaylist;

					// Update the playlist with the current play mode
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newPlaylistMode;

					// Sync the service's playlist with ours
					syncServicePlaylist(playlist);

					refreshAdapter();
					// A loaded playlist is saved again right away; the PLAYLIST_SAVED reply is
					// ignored.
					savePlaylist();

					if (serviceAlreadyPlaying) {
						// swap in new, identical playlist, which keeps it alive after this activity dies
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// The UI is synced only after the service may have received the new playlist.
					syncPlayerState();

					// Display blinking text if player is going to be paused when audio focus is regained.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}

				}

				// LOAD END

			} else if ("com.mivorio.dev241078.app227891.Radio33500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No saved playlist, so expand it.
				expandPlaylist();

			} else if ("com.mivorio.dev241078.app227891.Radio33500.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same pre-replacement check as in the load branch.
				boolean serviceAlreadyPlaying = audioService != null &&
								(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// EXPAND
				Playlist.RepeatMode origRepeat = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode origShuffle = getPlaylistMode();

				Playlist persistedPlaylist = Radio33500_PlaylistManager.getCurrentPlaylist();

				if (persistedPlaylist != null) {

					// Assign this activity's playlist to the expanded one
					playlist = persistedPlaylist;

					// Update the playlist with the current play mode
					playlist.repeatMode = origRepeat;
					playlist.shuffleMode = origShuffle;

					// Sync the service's playlist with ours
					syncServicePlaylist(playlist);

					refreshAdapter();

					if (serviceAlreadyPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// EXPAND end

				// Stop progress
				stopMenuProgress();
			} else if ("com.mivorio.dev241078.app227891.Radio33500.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev241078.app227891.Radio33500.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status arrives as an enum name; only ERROR_EXPANDING stops the spinner.
				String statusString = intent.getStringExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The playlist manager sends the status name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_EXPANDING:
							// Stop progress
							stopMenuProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Matches the two ringtone actions from SetRingtoneService but does nothing with either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET"
							.equals(action)) {
			} else if("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR"
							.equals(action)) {
			}
		}
	}

	/**
	 * Updates the player UI from audio service broadcasts, ignoring all of them unless the service
	 * is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean currentPlaylist = isPlayingThisPlaylist();
			if(currentPlaylist == false) {
				return;
			}

			if("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or matches no PlayerState constant.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
				switch (state) {
					// Preparing takes the title from the service, resets the progress to zero and
					// shows the pause control.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}

						updateNavButtons(true);
						stopBlinking();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Playing:
						// Playing restarts position polling through syncPlayerState.
						syncPlayerState();

						updateNavButtons(true);
						stopBlinking();
						break;

					// Paused makes the time text blink until playback resumes or stops.
					case Paused:
						updateNavButtons(false);
						startBlinking();
						break;

					// Stopped resets progress and buttons and blanks the title unless it already
					// shows not_playing.
					case Stopped:
						resetProgress();
						updateNavButtons(false);
						stopBlinking();

						// A stopped player clears the title, unless the title is currently the
						// R.string.not_playing string.
						if (statusText != null && !statusText.equals(getString(R.string.not_playing))) {
							setTitleText("");
						}

						break;

					default:
						break;
				}

				// Force item redraw
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws the list so items reflect the new state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 and updates the seek bar when there is one, and
				// the time text in either case.
				if (seekBar != null) {
					int seekTime = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekTime);
					setTimeText(formatTime(seekTime));
				} else {
					int seekTime = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
					setTimeText(formatTime(seekTime));
				}

			} else if ("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// A null or empty text becomes not_playing, and a new text that arrives while the
				// player is stopped becomes "" unless the title already shows not_playing.
				String title = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.NOW_PLAYING_TEXT");
				// An empty text falls back to the R.string.not_playing string. While stopped, any other new
				// text is blanked unless the title already shows that string.
				if(title == null || title.length() == 0) {
					title = getString(R.string.not_playing);
				} else {
					if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
									statusText != null &&
									!statusText.equals(getString(R.string.not_playing))) {
						title = "";
					}
				}
				setTitleText(title);

			} else if ("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev241078.app227891.broadcast.ERROR".equals(action)) {
				// An error message, when present, replaces the title.
				String message = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.ERROR_MESSAGE");
				if (message != null) {
					setTitleText(message);
				}
			}
		}
	}

	/**
	 * Receiver for cache service broadcasts whose onReceive does nothing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
