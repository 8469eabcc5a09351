/*
 * Shows one radio playlist in a RecyclerView and drives its playback through a bound AudioService.
 * onCreate either builds the list from resource arrays or asks the playlist manager service to
 * load or expand it, and the answer comes back as local broadcasts that PlaylistManagerReceiver
 * applies by swapping the playlist field, syncing it with the service and refreshing the adapter.
 * Player state, position and now-playing text reach the screen through AudioServiceReceiver, which
 * only acts while the service is playing this same list. Clicks, options and context menus turn
 * into intents for AudioService, SetRingtoneService and AudioCacheService. Binding and receiver
 * registration happen in onStart and are undone in onStop, and track info is fetched and shown
 * through two managed dialogs.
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
import unnamed.IdGenerator;
import unnamed.ItemInfo;
import unnamed.LocalBinder;
import unnamed.MenuItemHelper;
import unnamed.PlaybackMode;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.ShareTextHelper;
import unnamed.MediaSource;
import unnamed.ThemeAttrs;
import unnamed.TimeFormatter;
import unnamed.TrackLoadTask;
import unnamed.LocalBroadcaster;
import android.support.v4.content.ContextCompat;

public class Radio14678 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so it is shared by every instance of this activity class.
	 */
	private static boolean enabled = true;
	/**
	 * Shared checker used by isParentReachable; one instance serves all instances of the activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Background reconciliation of cache flags with the list; onStop cancels it and clears this
	 * reference.
	 */
	private Radio14678.CacheSyncTask syncTask;
	/**
	 * Starts at -1 and is replaced in onCreate by ShareTextHelper.getDefaultColor; the sharing
	 * paths pass it to ShareTextHelper.getShareText for the fallback share text.
	 */
	int appSourceId = -1;

	/**
	 * Ringtone request kind (1 ringtone, 2 notification, 3 alarm) kept across the permission and
	 * settings round trips; -1 means no request is pending.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist position the pending ringtone request applies to; -1 when nothing is pending, and
	 * it is always reset together with pendingPermissionRequest.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences, so the STREAM default only holds until the
	 * activity first starts.
	 */
	private PlaybackMode streamMode = PlaybackMode.STREAM;
	private SeekBar progressBar;
	/**
	 * True from the moment bindService is called until onStop unbinds, so onStart and playTrack do
	 * not bind twice while the connection callback is still outstanding.
	 */
	private boolean bindRequested = false;
	/**
	 * Picks the shuffle mode from the activity's playlist first, then from the service, and falls
	 * back to SEQUENTIAL when neither exists; the saved PLAYLIST_MODE preference is not consulted
	 * here.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheBindingHolder pendingLoad;

	/**
	 * Applies the shuffle mode to the activity's list and to the list the service holds (these may
	 * be different objects), then persists it under PLAYLIST_MODE with a synchronous commit; the
	 * toast is shown only for a non-empty message, so menu actions that pass null change the mode
	 * silently.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		Playlist p = playlist;
		if (p != null) {
			p.shuffleMode = mode;
		}

		Playlist sp = null;
		AudioService as = audioService;
		if (as != null) {
			sp = as.getPlaylist();
		}

		if (sp != null) {
			sp.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}

	}

	/**
	 * Unlike the shuffle setter, this goes through the service's own setRepeatMode rather than its
	 * playlist field; the value is stored as the enum name so PlaylistManagerReceiver can turn it
	 * back into a RepeatMode with valueOf.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		AudioService as = audioService;
		if (as != null) {
			as.setRepeatMode(mode);
		}

		Playlist p = playlist;
		if (p != null) {
			p.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Receivers are created and registered in onStart and unregistered and nulled in onStop; a
	 * null field means the receiver is not registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * One reused Toast, so a new message replaces the text of the one on screen instead of queuing
	 * behind it.
	 */
	private Toast toast = null;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Local broadcast hub obtained in onCreate; every receiver here is registered with it, not
	 * with the system.
	 */
	private LocalBroadcaster broadcastManager;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every playback
	 * path checks it for null because the bind is asynchronous.
	 */
	private AudioService audioService;
	/**
	 * Tracks the cache service connection; cacheService itself is left as is on disconnect, so
	 * code checks cacheService for null rather than this flag.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Initial tint values, replaced by applyThemeColors whenever a swatch or theme colour is
	 * available.
	 */
	private int accentColor = -536870913;
	private int accentColorDark = -536870913;
	private boolean audioBound = false;

	/**
	 * Gate the context menu entries and their handlers; a false flag hides the entry and makes its
	 * handler do nothing.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetAlarm = false;
	private boolean canSetNotification = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	/**
	 * Current phase of the time-text blink; the blinker flips it on each tick.
	 */
	private boolean blinkOn = false;

	/**
	 * Created on the thread that builds the activity, so posts to it run on the UI thread;
	 * background info listeners use it to get back to the UI.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Both buttons share one listener, which tells OK from Cancel by the which argument, while the
	 * cancel listener covers back-press or outside-touch dismissal.
	 */
	private void showConfirmDialog(
			String msg,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener
	) {
		AlertDialog.Builder builder = new AlertDialog
                .Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

		AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * Binds the current playlist to the list view, creating the adapter on the first call and
	 * swapping the playlist into it afterwards, then restores the saved scroll position and runs
	 * any pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_item_14678));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();
		// Auto-play waits until both the list and the service exist; if either is missing the
		// request stays pending for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// Since && binds tighter than ||, this plays when the service is stopped, or when
				// it is paused on a different list; a service that is playing, or paused on this
				// list, is never interrupted.
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrackIndex);
				}
				// The requested index is consumed even when playback was not started, so it cannot
				// fire again on a later refresh.
				autoPlayTrackIndex = -1;
			} else {
				// With no explicit index and no pending flag there is nothing to start, and the
				// flag is left as is.
				if (!pendingAutoPlay) {
					return;
				}

				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	// Hands the list over to the service, keeping the selection of the list that is playing
	private void mergePlayingList(Playlist list) {
		// Does nothing without a bound service or a list. With no list in the service, the new
		// list is handed over as is.
		if (audioService != null && list != null) {
			Playlist np = audioService.getPlaylist();
			if (np != null) {
				Playlist.prepare();
				// When the service's list is the activity's current list object no reselection is
				// needed; otherwise the new list must describe the same playlist or the hand-over
				// is skipped entirely.
				if (!np.isEqualTo(playlist)) {
					if (!np.isSameAs(list)) {
						return;
					}

					// Keeps the service's selected index if it still points at the item the
					// service is playing; otherwise the playing item is looked up in the new list,
					// first as an item and then by its uri. For example, if the service is playing
					// item X but its index 2 now holds another item and X sits at 5 in the new
					// list, the new list gets index 5.
					int selectedIndex = np.getCurrentIndex();
					if (selectedIndex == -1 ||
							!AudioItem.areSame(np.getItem(selectedIndex), audioService.getCurrentItem())) {
						AudioItem newSelection = audioService.getCurrentItem();
						if (newSelection != null) {
							selectedIndex = list.indexOf(newSelection);
							if (selectedIndex == -1) {
								selectedIndex = list.indexOfUri(newSelection.uri);
							}
						} else {
							selectedIndex = -1;
						}
					}

					// An index of -1 or one past the end of the new list leaves the new list's
					// selection untouched.
					if (list.isValidIndex(selectedIndex)) {
						list.setCurrentIndex(selectedIndex);
					}
				}

				// Copies the player state whenever the service had a list, even when no
				// reselection was needed.
				list.playerState = audioService.getPlayerState();
			}

			audioService.setPlaylist(list);
			audioService.playerType = 3;
		}
	}

	/**
	 * Shows either the play button or the pause button, never both; playback of another list
	 * counts as not playing, so this screen then offers play.
	 */
	private void updatePlayButtons(boolean playing) {
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play_button);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (nextButton == null) {
			// The view with id rewind_button is the one onClick sends as a pause action, and this
			// field holds it.
			nextButton = (ImageButton) findViewById(R.id.rewind_button);
		}

		if (nextButton != null) {
			nextButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Builds "title (album, artist, year)", skipping empty parts, and appends a shareable URL
	 * after a space. For example, title "Song", artist "B", year "1999" gives "Song (B, 1999)".
	 * With no title the URL alone is used. A non-empty label passes through the format string, and
	 * an empty label is returned as an empty string.
	 */
	private String buildTrackLabel(AudioItem track) {
		// Stays empty for a null track or one with neither title nor uri, which makes the method
		// return an empty string.
		String label = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;

				boolean hasAlbum = album != null &&
						album.length() > 0;
				boolean hasArtist = artist != null &&
						artist.length() > 0;
				boolean hasYear = year != null &&
						year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", ";
							title += artist;
						}

						if (hasYear) {
							title += ", ";
							title += year;
						}

					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				// Stream items also carry their uri so the shared text points at the station.
				if (track.isStream()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += track.uri;
				}

				label = title;

			} else {
				title = track.uri;
				if (title != null && title.length() > 0) {
					label = track.uri;
				}
			}
		}

		// For example, the label "Song (B, 1999)" is passed as the argument of the share_track
		// format string.
		return label.length() > 0 ? getString(R.string.share_track, label) : "";
	}

	/**
	 * Selects the position locally, hands the whole list to the service and sends it a play intent
	 * carrying the index; starting the service as well as binding keeps playback going after this
	 * screen unbinds in onStop.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The item comes from the adapter, so nothing is played when no adapter has been set yet
		// or the position has no item.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			// Auto-start is turned off so the explicit play intent is what starts playback.
			audioService.setAutoStart(false);
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass()
			);
			intent.putExtra(
					"com.mivorio.dev241078.app227891.extra.TRACK_INDEX",
					position
			);

			startService(intent);

			// Dropping the cached view makes updateNowPlayingUi look it up again and refresh the
			// now-playing text for the new track.
			nowPlayingView = null;
			if (!audioBound) {
				bindRequested = true;
				// When not yet bound, the UI update waits for onServiceConnected, which calls
				// updateNowPlayingUi itself.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Sets a ringtone of the given kind once storage write permission is present. The kind (1
	 * ringtone, 2 notification, 3 alarm) doubles as the permission request code, so
	 * onRequestPermissionsResult can tell which RingtoneManager type to apply; the pending fields
	 * remember the track while the dialog or system prompt is open.
	 */
	private void requestRingtonePermission(final int type, int trackIndex) {
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog only proceeds to the system request on OK; Cancel or any
				// other button drops the pending request.
				DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Radio14678.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest
								);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
						}
					}
				};

				DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.write_external_storage_permission_rationale), l, cl);

			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type
				);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
			}

			// The request has been fully served here, so nothing is left pending for later
			// callbacks.
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Start-from-the-top request honoured by refreshList and onServiceConnected; onCreate sets it
	 * to false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Position to start playing once both list and service exist; set from the PLAYLIST_POSITION
	 * extra on a fresh start only, and -1 means no request.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Connection to AudioService used by onStart and playTrack; the connection callback is where a
	 * list and a service first meet, so it reconciles the two and runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to LocalBinder<AudioService>, so any other binder type would make
			// this cast fail.
			audioService = ((LocalBinder<AudioService>) service).serviceRef.get();
			audioBound = true;
			updateNowPlayingUi();

			// A paused player on this same list makes the elapsed time blink right away, matching
			// what the Paused broadcast does.
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist np = audioService.getPlaylist();
				// When the service already plays the same list, the activity adopts the service's
				// instance so its current index and state follow the playing copy; an empty or
				// missing service list is instead replaced by the activity's list.
				if (np != null && np.size() != 0) {
					if (playlist.isSameAs(np)) {
						playlist = np;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						// The item positions of the playing list may differ
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(np);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// An explicit index wins over the start-from-the-top flag, and both requests are
				// cleared once served.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
					return;
				}

				if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			audioBound = false;
		}
	};

	/**
	 * Connection to the cache service, through which the cached-item state for this list is read
	 * and changed.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) service;
			cacheService = binder.serviceRef.get();
			cacheBound = true;
			// The current file is set before the merge call, so the merge works against
			// audio_cache.dat.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio14678_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoad = null;
		}
	};

	/**
	 * Registered for the ringtone-set and error broadcasts, and takes no action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String a = intent.getAction();
			if ("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET".equals(a)) {
				return;
			}

			if ("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR".equals(a)) {
				return;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to the playlist manager service. On load or expand, the new list replaces the local
	 * one, inherits the current shuffle mode and gets the saved repeat mode.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String a = intent.getAction();

			if ("com.mivorio.dev241078.app227891.Radio14678.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(a)) {
				// Evaluated before the playlist field is replaced, since it compares the service's
				// list with the list that was on screen; afterwards the comparison would be
				// against the new list.
				boolean playingListUpdated = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));

				// The stored repeat mode wins over whatever the loaded list carried, defaulting to
				// OFF, while the shuffle mode is taken from the list or service in use before the
				// swap.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist list = Radio14678_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Order matters: the service's selection is transferred into the new list
					// before the adapter shows it, and the list is then written back through the
					// playlist manager.
					mergePlayingList(playlist);
					refreshList();
					savePlaylist();

					// Re-hands the list when the service had no list or was playing the list on
					// screen, so playback continues on the freshly loaded copy.
					if (playingListUpdated) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}

				return;
			}

			// No saved list usable within the age limit, so the list is rebuilt from the resource
			// arrays.
			if ("com.mivorio.dev241078.app227891.Radio14678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(a)) {
				expandPlaylist();
				return;
			}

			// Same swap as for a load, except the save is skipped here (the expand request already
			// asks the manager to save) and the refresh spinner is stopped.
			if ("com.mivorio.dev241078.app227891.Radio14678.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(a)) {
				boolean playingListUpdated = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist list = Radio14678_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlayingList(playlist);
					refreshList();
					if (playingListUpdated) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideProgressAction();
				return;
			}

			if ("com.mivorio.dev241078.app227891.Radio14678.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(a)) {
				return;
			}

			// The status extra must be a PlaylistStatus name, since valueOf throws
			// IllegalArgumentException for any other string; only an expansion error needs the
			// spinner stopped.
			if ("com.mivorio.dev241078.app227891.Radio14678.PlaylistManager.broadcast.ERROR".equals(a)) {
				String status = intent.getStringExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS");

				if (status != null) {
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch (s) {
						case ERROR_EXPANDING:
							hideProgressAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors the player into the status area; every action is ignored while the service is
	 * playing some other list, so another screen's playback never shows here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String a = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED".equals(a)) {
				String state = intent.getStringExtra(
						"com.mivorio.dev241078.app227891.extra.STATE"
				);

				intent.getIntExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 0);
				// The state extra must be an AudioService.PlayerState name for valueOf to succeed.
				AudioService.PlayerState s = AudioService.PlayerState.valueOf(state);

				switch (s) {
					// Preparing shows the pause button early and resets progress and time to the
					// start of the new track.
					case Preparing:
						if (audioService != null) {
							setNowPlayingText(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);
						stopBlinking();

						if (progressBar != null) {
							progressBar.setProgress(0);
						}

						setTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();

						// Blanks the text after a stop unless it already reads not_playing.
						if (nowPlayingText != null &&
								!nowPlayingText.equals(getString(R.string.not_playing))) {

							setNowPlayingText("");
						}
						break;

					case Playing:
						updateNowPlayingUi();
						updatePlayButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Every state change redraws all rows so the row of the playing item can show its
				// new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// The seek position drives both the bar, when it has been found, and the formatted
			// time, which is updated either way.
			if ("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED".equals(a)) {
				if (progressBar != null) {
					int pos = intent.getIntExtra(
							"com.mivorio.dev241078.app227891.extra.SEEK_POSITION",
							0
					);

					progressBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
					return;
				}

				int pos = intent.getIntExtra(
						"com.mivorio.dev241078.app227891.extra.SEEK_POSITION",
						0
				);

				setTimeText(TimeFormatter.format(pos));
				return;
			}

			if ("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(a)) {
				String text = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.NOW_PLAYING_TEXT");

				// Empty text becomes not_playing; a non-empty text arriving while the player is
				// stopped is blanked unless the screen already shows not_playing.
				if (text == null || text.length() == 0) {
					text = getString(R.string.not_playing);
				} else if (audioService != null &&
						audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
						nowPlayingText != null &&
						!nowPlayingText.equals(getString(R.string.not_playing))
						) {

					text = "";
				}

				setNowPlayingText(text);
				return;
			}

			if ("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED".equals(a)) {
				return;
			}

            if ("com.mivorio.dev241078.app227891.broadcast.ERROR".equals(a)) {
            	String msg = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.ERROR_MESSAGE");
	            if (msg != null) {
		            setNowPlayingText(msg);
	            }
            }
		}
	}

	/**
	 * Ignores null or empty messages.
	 */
	private void showToast(String message) {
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

	/**
	 * Ids of the two managed dialogs; the progress dialog runs while info is fetched and is then
	 * replaced by the info dialog.
	 */
	private static final int AUDIO_INFO_DIALOG = 2;
	private static final int GETTING_AUDIO_INFO_DIALOG = 3;

	/**
	 * Track info state kept in fields so onPrepareDialog can fill the dialog and
	 * onSaveInstanceState can carry it across recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; non-null only while the progress dialog's fetch is
	 * running, and it is saved so a recreated activity fetches again.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch; the progress dialog's cancel and onDestroy cancel it.
	 */
	BackgroundTask pendingTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// The inflated view is kept in trackInfoView, which onPrepareDialog fills and
			// onSaveInstanceState reads the scroll offset from.
			case AUDIO_INFO_DIALOG:
				trackInfoView = LayoutInflater
						.from(this)
						.inflate(R.layout.audio_track_info, null);

				AlertDialog dlg = new AlertDialog
						.Builder(this)
						.setTitle(R.string.track_info_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel end the info display, so it is not restored
								// after recreation.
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

				return dlg;

			case GETTING_AUDIO_INFO_DIALOG:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.loading_track_info));
				pd.setIndeterminate(true);

				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the spinner stops the fetch and removes the dialog so the
						// next request builds a fresh one; with no task running the dialog just
						// closes.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(GETTING_AUDIO_INFO_DIALOG);
						}
					}
				});

				return pd;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Called from the fetch listeners with the loaded info or ItemInfo.empty(); the UI work is
	 * posted to the main handler because listeners may call back off the UI thread, and it swaps
	 * the progress dialog for the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final ItemInfo info) {
		// Detach from the task regardless of whether the info was obtained
		pendingTask = null;
		pendingItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_AUDIO_INFO_DIALOG);
					String shoutcastDesc;
					// The empty marker is compared by reference, so only the shared
					// ItemInfo.empty() instance counts as no info.
					if (info != null && info != ItemInfo.empty()) {
						String br = System.getProperty("line.separator");

						// For example, title "Jazz FM" with summary "Live" gives "Jazz FM", two
						// line breaks, then "Live".
						if (info.getSummary().length() > 0) {
							trackInfoTitle = item.title +
									br + br +
									info.getSummary();
						} else {
							trackInfoTitle = item.title;
						}

						// Builds the stream details block from the info fields, one per line: on
						// or off air (from live being non-zero), bitrate and sample rate,
						// listeners, peak listeners and maximum listeners.
						shoutcastDesc = getString(info.live != 0 ? R.string.stream_info_on_air : R.string.stream_info_off_air)
								+ br
								+ getString(R.string.stream_info_bitrate_sample_rate, info.bitrate, info.sampleRate)
								+ br
								+ getString(R.string.stream_info_listeners, info.listenersOrChannels)
								+ br
								+ getString(R.string.stream_info_peak_listeners, info.peakListenersOrSeconds)
								+ br
								+ getString(R.string.stream_info_max_listeners, info.maxListenersOrBytes);

					} else {
						trackInfoTitle = item.title;
						shoutcastDesc = "";
					}

					trackInfoShoutcast = shoutcastDesc;
					// Artist, album and year are blanked so onPrepareDialog hides their sections
					// for freshly fetched info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// New info opens scrolled to the top; only a restored dialog reuses a saved
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(AUDIO_INFO_DIALOG);
					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	private View trackInfoView;

	/**
	 * False for a null uri or for the uri whose fetch last came back empty, which makes
	 * onPrepareDialog show empty info at once instead of fetching it again.
	 */
	private boolean isNewTrackInfo(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Uri of the last stream whose info fetch failed; volatile makes a write from a background
	 * callback visible to the UI thread, and it is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * Needs the bound cache service to turn the file name into a path; without it, or with an
	 * empty name, the file counts as missing.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null &&
				fileName != null && fileName.length() > 0 &&
				new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Stores the text even when the view is not found, so it is still saved in the instance state.
	 */
	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		if (nowPlayingView == null) {
			nowPlayingView = (TextView) findViewById(R.id.status_text);
		}

		if (nowPlayingView != null) {
			nowPlayingView.setText(text);
		}
	}

	/**
	 * Reads the activity's own preferences, a different store from getPrefs, so the scroll index
	 * never mixes with the mode settings.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// NO_POSITION, for example with an empty list or no fully visible row, is stored as 0.
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == RecyclerView.NO_POSITION) {
				firstIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);

					if (playlist != null) {
						// The player state and current index are stored next to the scroll index.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.type_alarm;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.type_ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.type_notification;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(resId);
	}

	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_text);
		}

		if (timeView != null) {
			timeView.setText(text);
		}
	}

	/**
	 * The blinker's runnable toggles the time text's visibility on each tick.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Makes the time visible again so it cannot stay hidden in the off phase; nothing is stopped
	 * when the time view was never found.
	 */
	private void stopBlinking() {
		if (blinker != null && timeView != null) {
			blinker.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up here if it was not already found, then both it and the time are
	 * reset to zero.
	 */
	private void resetProgress() {
		if (progressBar == null) {
			progressBar = (SeekBar) findViewById(R.id.seek_bar);
		}

		if (progressBar != null) {
			progressBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	/**
	 * Refreshes text, time and buttons from the service; it does nothing unless the service is
	 * bound and playing this list.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The text is only re-read when the cached view was dropped, which playTrack does
				// after starting a track.
				if (nowPlayingView == null) {
					setNowPlayingText(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				// A position of -1 means the service has none, shown as 0:00.
				setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

				if (audioService.isPlaying() && timeView != null) {
					// Removing before posting keeps a single one-second update chain running
					// however often this is called.
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission;
		// once writing is allowed the ringtone request continues to the storage permission step,
		// and otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(
							pendingPermissionRequest,
							pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {

		// Request codes 1 to 3 are the kinds passed by requestRingtonePermission; a denial or
		// empty result sets nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared after every result, granted or not, including codes handed to the superclass.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Each tick shows or hides the elapsed time, which makes it blink while paused.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (timeView != null) {
				timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Asks SetRingtoneService to install the track at the position as the given RingtoneManager
	 * type, after checking that storage is mounted, a list and a track exist, the track is not a
	 * stream, and for the ringtone type that the device has a phone.
	 */
	private void setRingtone(int position, int type) {
		// External storage may be unavailable
		if (isStorageMounted()) {
			AudioItem track = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					// An invalid position leaves the track null, which leads to the no_track toast
					// below.
					track = playlist.getItem(position);
				}
			} else {
				Toast.makeText(
						Radio14678.this,
						R.string.no_playlist,
						Toast.LENGTH_LONG
				).show();
				return;
			}

			if (track != null) {
			    if (track.source.isStream()) {
                    Toast.makeText(
                            Radio14678.this,
                            getString(R.string.ringtone_not_local, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG
                    ).show();

				} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(
							Radio14678.this,
							R.string.phone_unavailable,
							Toast.LENGTH_LONG
					).show();

				} else {
				    Intent intent = new Intent(
				            Radio14678.this,
                            SetRingtoneService.class
                    );

				    intent.putExtra(
				            "com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_ITEM",
                            track
                    );

					// The playlist folder is sent with the item; playlist is non-null here because
					// the null case returned earlier.
					intent.putExtra(
							"com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder
					);

                    intent.putExtra(
                            "com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_TYPE",
                            type
                    );

                    startService(intent);
                }
			} else {
				Toast.makeText(
						Radio14678.this,
						R.string.no_track,
						Toast.LENGTH_LONG
				).show();
			}

		} else {
			Toast.makeText(
			        Radio14678.this,
                    getString(R.string.storage_not_mounted, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
		}
	}

	/**
	 * A device counts as having a phone unless the telephony manager exists and reports
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService() {
		TelephonyManager systemService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (systemService != null && systemService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}

		return true;
	}

	/**
	 * Below Android M there is no write-settings permission to check, so writing counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		boolean writeAllowed = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				writeAllowed = false;
			}
		}

		return writeAllowed;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Shows the rationale and, on OK, opens the system write-settings screen for this package with
	 * request code 50; onActivityResult then resumes the pending ringtone request.
	 */
	private void requestWriteSettingsPermission(final int permission, int trackIndex) {
		pendingPermissionRequest = permission;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev241078.app227891"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
				}
			}
		};

		DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_rationale), l, cl);
	}

	/**
	 * The refresh menu item may not exist yet when expansion starts (onCreate runs before the menu
	 * is built), so the spinner is deferred through startProgressWhenReady until
	 * onCreateOptionsMenu.
	 */
	private void showProgressAction() {
		if (refreshMenuItem != null) {
			MenuItemHelper.showProgress(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred flag so a later menu build does not start a spinner that is no
	 * longer wanted.
	 */
	private void hideProgressAction() {
		if (refreshMenuItem != null) {
			MenuItemHelper.hideProgress(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Refresh action found in the current menu; null when the menu has not been built or the
	 * action was removed.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Set when the list can be expanded so the menu keeps its refresh action; saved and restored
	 * with the instance state.
	 */
	private boolean needRefreshAction;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == AUDIO_INFO_DIALOG) {
			// Fills the info dialog from the saved fields; each optional section (header, divider
			// and text) is shown only when its value is non-empty and hidden otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.track_info_title);
				if (titleView != null) {
					// An empty title falls back to the untitled string.
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.untitled));
				}

				View artistLabel = trackInfoView.findViewById(R.id.artist_header);
				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumLabel = trackInfoView.findViewById(R.id.album_header);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearLabel = trackInfoView.findViewById(R.id.year_header);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_header);
				View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.GONE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionLabel = trackInfoView.findViewById(R.id.description_header);
				View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.VISIBLE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// Restore the scroll position once the text is laid out
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.track_info_scroller);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// Returns straight after scheduling the scroll; the final return below is
						// reached for every other case.
						return;
					}
				} else {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.GONE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == GETTING_AUDIO_INFO_DIALOG) {
			// Starts the fetch that backs the progress dialog, choosing a loader by item kind;
			// every path ends in showTrackInfo, which replaces this dialog with the info dialog.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.source.isStream()) {
					// For example, a stream whose last fetch failed is not fetched again; its
					// empty info is shown at once.
					if (isNewTrackInfo(item.uri)) {
						pendingItem = item;
						BackgroundTask.Listener listener = new BackgroundTask.Listener() {
							@Override
							public void onInfoLoaded(ItemInfo info) {
								// An empty result records the uri so the next request for the same
								// stream skips the fetch.
								if (info == null || info == ItemInfo.empty()) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, info);
							}
						};
						MediaSource task = new MediaSource(listener);
						pendingTask = task;
						task.execute(new String[]{item.uri});
						return;
					}

					showTrackInfo(item, ItemInfo.empty());
					return;
				}

				pendingItem = item;
				BackgroundTask.Listener listener = new BackgroundTask.Listener() {
					@Override
					public void onInfoLoaded(ItemInfo info) {
						showTrackInfo(item, info);
					}
				};
				// Asset items are read through an asset file descriptor rather than by uri.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingTask = task;
					try {
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// For example, folder "music" with url "a.mp3" opens "music/a.mp3". With
						// an empty or null folder, or no list yet, the url alone is used.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, ItemInfo.empty());
								}
							});
						}
						return;
					}
				}

				// Items that are neither streams nor assets are loaded from their uri.
				TrackLoadTask task = new TrackLoadTask(listener);
				pendingTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// With no item to fetch, for example a progress dialog recreated after its item was
			// lost, the dialog is simply removed.
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(GETTING_AUDIO_INFO_DIALOG);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The share action is pinned to the toolbar with a white icon, and the refresh action is kept
	 * only when the list is expandable; a spinner that was deferred starts now that its item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_options, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.action_share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_white_24dp);
			}
		} else {
			menu.removeItem(R.id.action_share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.action_refresh);
			if (startProgressWhenReady) {
				showProgressAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.action_refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.action_share:
				String shareText = "";
				String text = null;
				// Sharing prefers the service's now-playing text (unless it reads not_playing),
				// plus the uri for a stream; without a track in the service it uses the label of
				// the list's current item, and if both are empty it falls back to the generic
				// share text.
				if (audioService != null && audioService.hasTrack()) {
					text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0) {
						if (!text.equals(getString(R.string.not_playing))) {
							shareText = getString(R.string.share_track, text);
						}
					}

					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isStream()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}

						shareText += track.uri;
					}

				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						shareText = buildTrackLabel(playlist.getCurrentItem());
					}
				}

				if (shareText.length() == 0) {
					shareText = getString(
							R.string.share_track,
							ShareTextHelper.getShareText(this, appSourceId)
					);
				}

				{
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(intent);
					handled = true;
				}
				break;

			// Refresh saves the scroll position first, then rebuilds the list from resources
			// through the playlist manager.
			case R.id.action_refresh:
				saveScrollPosition();
				expandPlaylist();
				getEventName();

				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.action_help:
				Toast.makeText(Radio14678.this, R.string.feature_unavailable, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The shuffle and sequential items change the mode silently and leave handled false,
			// so the superclass also sees them.
			case R.id.action_sequential:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.action_shuffle:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Repeat items need a list; without one nothing changes and the superclass gets the
			// item.
			case R.id.action_repeat_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.action_repeat_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.action_repeat_one:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// The forward_button id is the stop action, both in this menu and as a button in
			// onClick.
			case R.id.forward_button:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Brings the cache service's records for each item of the list in line with what is on disk
	 * and what the player is doing, in the background, then redraws the list if anything changed.
	 * A record marked cached whose file is gone or whose cache is disabled is unflagged; a
	 * DOWNLOADED record is flagged when its file exists and reset to NONE otherwise.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio14678 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				final boolean isCacheEnabled = CachePrefs.isCacheEnabled();
				final boolean autoCacheQueuedItems = CachePrefs.isAutoDownloadEnabled();
				AudioCacheService cacheService = activity.cacheService;

				// With a bound service the playing state is reconciled too; when the service plays
				// another list the current track is the empty item, so no row counts as current.
				if (activity.audioService != null) {
					boolean playingMyPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack = playingMyPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String url = track.uri;
							boolean isCurrent = track.isSameAs(currentTrack);
							if (cacheService.containsItem(url)) {
								CacheItem ci = cacheService.getItem(url);
								if (ci.cached) {
									// For example, an item flagged as cached whose file was
									// deleted, or whose cache is turned off, loses the flag.
									if (!(isCacheEnabled && activity.isCachedFileAvailable(ci.fileName))) {
										cacheService.setItemFlag(url, false);
										changed = true;
									}

								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (isCacheEnabled && activity.isCachedFileAvailable(ci.fileName)) {
										cacheService.setItemFlag(url, true);
									} else {
										cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// Requeue left over items
								CacheItem.CacheState status = ci.state;
								// Queued items are downloaded again only when auto-download is on,
								// and never for streams or non-downloadable items.
								if (autoCacheQueuedItems && status == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.source.isStream()) {
										cacheService.download(track.uri);
									}

								} else if ((status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) &&
										(!playingMyPlaylist || !isCurrent)) {
									// Reset any other stale playing cache items
									cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Update the current playing item
							if (playingMyPlaylist && isCurrent) {
								// The current item's record follows the player: STREAMING or
								// PLAYING while playing, PAUSED while paused, and left unchanged
								// when the player is stopped.
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}

								cacheService.setItemStatus(url, state);
								changed = true;
							}
						}
					}

				} else {
					// Without a service only the cached flag and the DOWNLOADED state are
					// reconciled; records that need no change are skipped before the changed flag
					// is set.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String url = track.uri;
							if (cacheService.containsItem(url)) {
								CacheItem ci = cacheService.getItem(url);
								if (ci.cached) {
									if (isCacheEnabled && activity.isCachedFileAvailable(ci.fileName)) {
										continue;
									}
									cacheService.setItemFlag(url, false);

								} else {
									if (ci.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (isCacheEnabled && activity.isCachedFileAvailable(ci.fileName)) {
										cacheService.setItemFlag(url, true);
									} else {
										cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// A cancelled task or an unchanged cache leaves the list as drawn.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to read the saved list file if it is no older than maxAge
	 * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter
	 * leading to expandPlaylist. A maxAge of 0 is passed when track info is being restored.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.mivorio.dev241078.app227891.Radio14678.PlaylistManager.action.LOAD",
				null,
				this,
				Radio14678_PlaylistManager.class
		);

		intent.putExtra(
				"com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME",
				"Radio14678_playlist.json"
		);

		intent.putExtra(
				"com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge
		);

		startService(intent);
	}

	/**
	 * Registers an empty list template as the manager's current list, then asks the manager to
	 * fill it from the four resource arrays and save the result; the outcome arrives as
	 * PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev241078.app227891.Radio14678.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio14678_PlaylistManager.class
		);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Radio14678/radio_playlist_227891_241078_14678";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		// OFF here is only the builder default; PlaylistManagerReceiver applies the saved repeat
		// mode when the expanded list arrives.
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();

		Radio14678_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra(
				"com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID",
				R.array.radio_14678_files
		);

		intent.putExtra(
				"com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID",
				R.array.radio_14678_titles
		);

		intent.putExtra(
				"com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.radio_14678_descriptions
		);

		intent.putExtra(
				"com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.radio_14678_track_types
		);

		intent.putExtra(
				"com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME",
				"Radio14678_playlist.json"
		);

		intent.putExtra(
				"com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
		);

		startService(intent);
		showProgressAction();
	}

	/**
	 * The manager saves whatever list is its current one, so the activity's list is registered
	 * before the request is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev241078.app227891.Radio14678.PlaylistManager.action.SAVE",
				null,
				this,
				Radio14678_PlaylistManager.class
		);

		intent.putExtra(
				"com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME",
				"Radio14678_playlist.json"
		);

		Radio14678_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity-private
	 * preferences used for the scroll index.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev241078.app227891.AudioActivity", MODE_PRIVATE);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the list to the service and plays its current index, or 0 when there is
			// no list, marking the request with player type 3.
			if (id == R.id.play_button) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass()
					);
					intent.putExtra(
							"com.mivorio.dev241078.app227891.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0
					);

					intent.putExtra(
							"com.mivorio.dev241078.app227891.extra.PLAYER_TYPE",
							3
					);

					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					return;
				}

			} else if (id == R.id.rewind_button) {
				// The rewind_button id pauses and the forward_button id stops, each only when the
				// service is bound.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}

			} else if (id == R.id.forward_button) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
			} else if (id == R.id.previous_track_button) {
				// While this list is playing, the service steps to the previous track; otherwise
				// only the local selection moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}

				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next_track_button) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}

				if (playlist != null) {
					playlist.next(Playlist.PlaylistAddMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.shuffle_button) {
				// Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new mode.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.shuffle_on));
					return;
				}

				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.shuffle_off));

			} else if (id == R.id.repeat_button) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast each
				// time; without a list the cycle starts from OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_one_track));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_all_tracks));
						return;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The menu group id selects the action in onContextItemSelected and the item id carries the
	 * list position; no entries are added for an invalid position.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				// The info entry is offered only when the position has an item.
				menu.add(6, position, Menu.NONE, R.string.menu_show_info);
			} else {
				menu.setHeaderTitle(R.string.context_menu_title);
			}

			if (canSetRingtone && hasPhoneService()) {
				// Groups 1 to 3 become ringtone request kinds 1 to 3, which
				// requestRingtonePermission maps to ringtone, notification and alarm types.
				menu.add(1, position, Menu.NONE, R.string.menu_set_ringtone);
			}

			if (canSetAlarm) {
				menu.add(2, position, Menu.NONE, R.string.menu_set_notification);
			}

			if (canSetNotification) {
				menu.add(3, position, Menu.NONE, R.string.menu_set_alarm);
			}

			if (canShare) {
				menu.add(4, position, Menu.NONE, R.string.menu_share_track);
			}
		}
	}

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.parent_class_names);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.title_radio_14678);
	}

	/**
	 * Always returns "radio_event", built by lower-casing "Radio".
	 */
	private static String getEventName() {
		String str = "Radio";
		return str.toLowerCase() + "_event";
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {

		// A swatch of -1 means none was found, and the toolbar keeps its current background.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout l = (LinearLayout) findViewById(R.id.toolbar_layout);
			if (l != null) {
				l.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	private int toolbarColor;
	/**
	 * Computes accentColor and accentColorDark and tints the play, pause and stop buttons and the
	 * status and time texts with the accent. A textColor of -1 means no swatch text colour was
	 * supplied; if the theme lookup then yields 0, accentColor keeps its previous value.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			// Fall back to the theme's accent colour
			final int colorAccentResId = ThemeAttrs.resolveAttribute(
					this,
					2130969113
			);

			if (colorAccentResId != 0) {
				textColor = ThemeAttrs.toColor(
						ThemeAttrs.getColor(this, colorAccentResId)
				);
				this.accentColor = textColor;
			}
		} else {
			this.accentColor = textColor;
		}

		// The dark accent starts equal to the accent and, when the theme attribute resolves,
		// becomes ThemeAttrs.blend of the theme colour with the accent.
		this.accentColorDark = this.accentColor;
		final int colorAccentDarkResId =
				ThemeAttrs.resolveAttribute(this, 2130969113);

		if (colorAccentDarkResId != 0) {
			this.accentColorDark = ThemeAttrs.blend(
					ThemeAttrs.getColor(this, colorAccentDarkResId),
					this.accentColor
			);
		}

		ImageView imageView = (ImageView)
				findViewById(R.id.play_button);

		if (imageView != null) {
			imageView.setColorFilter(
					this.accentColor,
					PorterDuff.Mode.SRC_IN
			);
		}

		imageView = (ImageView)
				findViewById(R.id.rewind_button);

		if (imageView != null) {
			imageView.setColorFilter(
					this.accentColor,
					PorterDuff.Mode.SRC_IN
			);
		}

		TextView nowPlayingView =
				(TextView) findViewById(R.id.status_text);

		if (nowPlayingView != null) {
			nowPlayingView.setTextColor(this.accentColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_text);
		if (timeView != null) {
			timeView.setTextColor(this.accentColor);
		}

		imageView = (ImageView) findViewById(R.id.forward_button);
		if (imageView != null) {
			imageView.setColorFilter(
					this.accentColor,
					PorterDuff.Mode.SRC_IN
			);
		}
	}

	/**
	 * The item id carries the list position from onCreateItemContextMenu and the group id selects
	 * the action; an id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		Intent intent = null;
		AudioItem track;

		switch (groupId) {
			case 6:
				// Sets the item to fetch and opens the progress dialog, whose onPrepareDialog
				// starts the fetch.
				if (playlist != null) {
					track = playlist.getItem(position);
					if (track != null) {
						pendingItem = track;
						showDialog(GETTING_AUDIO_INFO_DIALOG);
					}
				}
				break;

			case 1:
				// Ringtone kinds first need write-settings permission; without it the system
				// settings screen is offered and the request resumes in onActivityResult.
				if (canSetRingtone) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

            case 2:
                if (canSetAlarm) {
	                if (canWriteSettings()) {
		                requestRingtonePermission(2, position);
	                } else {
		                requestWriteSettingsPermission(2, position);
	                }
                }
                break;

            case 3:
                if (canSetNotification) {
	                if (canWriteSettings()) {
		                requestRingtonePermission(3, position);
	                } else {
		                requestWriteSettingsPermission(3, position);
	                }
                }
                break;

			case 4:
				if (canShare) {
					if (playlist != null) {
						track = playlist.getItem(position);
						if (track != null) {
							String message = buildTrackLabel(track);
							if (message.length() == 0) {
								message = getString(
										R.string.share_track,
										ShareTextHelper.getShareText(this, appSourceId)
								);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);

						} else {
							Toast.makeText(
									this,
									R.string.no_track,
									Toast.LENGTH_LONG
							).show();
						}
					} else {
						Toast.makeText(
								this,
								R.string.no_playlist,
								Toast.LENGTH_LONG
						).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Builds a pending play intent for the track, carrying the list id, manager prefix,
			// title and a pending reload intent, and hands it to the cache download so playback
			// starts when the file is cached; a fresh request code from IdGenerator for each
			// PendingIntent keeps them from being reused.
			case 11:
				// Download the track and play it once it is cached
				if (playlist != null) {
					track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.source.isStream()) {
						int reqId = IdGenerator.next();
						Playlist p = playlist;
						String title = track.title;
						Intent playIntent = new Intent(
								"com.mivorio.dev241078.app227891.audio.action.PLAY",
								null,
								this,
								AudioService.class
						);

						playIntent.putExtra(
								"com.mivorio.dev241078.app227891.extra.TRACK_INDEX",
								position
						);

						playIntent.putExtra(
								"com.mivorio.dev241078.app227891.extra.PLAYER_TYPE",
								3
						);

						if (p != null) {
							playIntent.putExtra(
									"com.mivorio.dev241078.app227891.extra.PLAYLIST_ID",
									p.id
							);
						}

						playIntent.putExtra(
								"com.mivorio.dev241078.app227891.extra.PLAYLIST_MANAGER_PREFIX",
								Radio14678_PlaylistManager.getActionPrefix()
						);

						if (title != null && !title.isEmpty()) {
							playIntent.putExtra(
									"com.mivorio.dev241078.app227891.extra.TITLE",
									title
							);
						}

						Intent loadIntent = Radio14678_PlaylistManager.createLoadIntent(this, "Radio14678_playlist.json");
						playIntent.putExtra(
								"com.mivorio.dev241078.app227891.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
						);

						PendingIntent pi = PendingIntent.getService(
								this,
								reqId,
								playIntent,
								0
						);

						if (pi != null) {
							// When the cache service is bound the download is started through it
							// directly; otherwise the same request goes to AudioCacheService as a
							// DOWNLOAD intent with AUTOPLAY set.
							if (cacheService != null) {
								cacheService.startDownload(
										track.uri,
										false,
										true,
										pi
								);
							} else {
								intent = new Intent(
										"com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);

								intent.putExtra(
										"com.mivorio.dev241078.app227891.extra.FROM_URI",
										track.uri
								);

								intent.putExtra(
										"com.mivorio.dev241078.app227891.extra.AUTOPLAY",
										true
								);

								intent.putExtra(
										"com.mivorio.dev241078.app227891.extra.AUTOPLAY_INTENT",
										pi
								);

								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this,
									R.string.cache_pending_intent_failed,
									Toast.LENGTH_LONG
							).show();
						}
					}
				}
				break;

			// Download without playing, through the bound service or a DOWNLOAD intent with
			// AUTOPLAY false; streams and non-downloadable items are skipped.
			case 12:
				if (playlist != null) {
					track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.source.isStream()) {
						if (cacheService == null) {
							intent = new Intent(
									"com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);

							intent.putExtra(
									"com.mivorio.dev241078.app227891.extra.FROM_URI",
									track.uri
							);

							intent.putExtra(
									"com.mivorio.dev241078.app227891.extra.AUTOPLAY",
									false
							);

							startService(intent);
						} else {
							cacheService.download(track.uri);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; otherwise nothing happens.
			case 13:
				if (playlist != null && cacheService != null) {
					track = playlist.getItem(position);
					if (track != null) {
						cacheService.cancelDownload(track.uri);
					}
				}
				break;

            case 14:
            case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when this position is the current item of the list the
			// service is playing.
			case 16:
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
					));
				}
				break;

			case 17:
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
					));
				}
				break;

			// Resets the cached size of the item to 0, stopping playback first when it is the item
			// playing; the rows are redrawn only when something was reset.
			case 18:
				if (audioService != null && playlist != null) {
					boolean needsRefresh = false;
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {

						// Stop the current item before resetting it
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(position), 0);
						}

                        needsRefresh = true;

					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(position), 0);
                        needsRefresh = true;
					}

                    if (needsRefresh) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
				}
				break;

			// Deletes the cached copy through the bound service or, when unbound, with a DELETE
			// intent to AudioCacheService.
			case 19:
				if (playlist != null) {
					track = playlist.getItem(position);
					if (track != null) {
						if (cacheService == null) {
							intent = new Intent(
									"com.mivorio.dev241078.app227891.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);

							intent.putExtra(
									"com.mivorio.dev241078.app227891.extra.FROM_URI",
									track.uri
							);

							startService(intent);
						} else {
							cacheService.deleteItem(track.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group reports true, even when its preconditions failed and nothing was
		// done.
		return true;
	}

	/**
	 * Sets up the toolbar, buttons and list, restores the saved track-info and menu state, and
	 * then either builds the list from resources or asks the playlist manager to load it, unless a
	 * load is already in progress.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcaster.getInstance(this);

		setToolbarTitle(R.string.title_radio_14678);
		// The stub is inflated once; setInflatedId with NO_ID keeps the stub's own id off the
		// inflated toolbar.
		ViewStub stub = (ViewStub) findViewById(R.id.toolbar_layout);
		if (stub != null) {
			stub.setLayoutResource(R.layout.audio_toolbar);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play_button);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (nextButton == null) {
			nextButton = (ImageButton) findViewById(R.id.rewind_button);
		}

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		if (shuffleButton == null) {
			shuffleButton = (ImageButton) findViewById(R.id.forward_button);
		}

		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appSourceId == -1) {
			appSourceId = ShareTextHelper.getDefaultColor(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means an info fetch was running, so the info state counts as
			// being restored.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			nowPlayingText = savedInstanceState.getString(STATE_NOW_PLAYING);

			if (nowPlayingText != null) {
				setNowPlayingText(nowPlayingText);
			}

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_EXISTS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Auto-play comes from the launch intent only on a fresh start, so a recreated
			// activity does not restart a track.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra(PLAYLIST_POSITION, -1) : -1;
			intent.getBooleanExtra(
					EXTRA_FROM_NOTIFICATION,
					false
			);
		}

		pendingAutoPlay = false;

		// While the manager is already loading, its broadcast will deliver the list, so no new
		// request is made here.
		if (!Radio14678_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.radio_14678_track_types,
					R.array.radio_14678_files
			);

			if (playlistExpandable) {
				// This ensures that the options menu will be created
				needRefreshAction = true;
				// Force a reload when the track info is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);

			} else {
				// A list that cannot be expanded is built directly from the resource arrays and
				// shown at once.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Radio14678/radio_playlist_227891_241078_14678";
				builder = builder.withResources(
						this,
						R.array.radio_14678_files,
						R.array.radio_14678_titles,
						R.array.radio_14678_descriptions,
						R.array.radio_14678_track_types
				);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// After recreation these flags were already restored from the saved state, so they
				// are only computed on a fresh start.
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.radio_14678_track_types,
						R.array.radio_14678_files
				);

				// This ensures that the options menu will be created
				needRefreshAction = playlistExpandable;
			}

			// Restore the expanding state
			if (Radio14678_PlaylistManager.isExpanding(this)) {
				showProgressAction();
			}
		}

		// volume control keys adjust music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_container));

		// The display rotation is stored when the display is available; otherwise the field keeps
		// -1.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no swatch text colour yet, so the theme accent is used until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	/**
	 * Binds to AudioService with a START action for player type 3 unless a bind is already in
	 * place or pending, registers each receiver that is not yet registered, and refreshes the
	 * now-playing UI to catch up on broadcasts missed while stopped.
	 */
	@Override
	public void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlaybackMode(this);

		if (!audioBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
					"com.mivorio.dev241078.app227891.audio.action.START",
					null,
					this,
					AudioService.class
			);

			intent.putExtra(
					"com.mivorio.dev241078.app227891.extra.PLAYER_TYPE",
					3
			);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev241078.app227891.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.register(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.register(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev241078.app227891.Radio14678.PlaylistManager.broadcast.PLAYLIST_LOADED"
			);

			filter.addAction("com.mivorio.dev241078.app227891.Radio14678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev241078.app227891.Radio14678.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev241078.app227891.Radio14678.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev241078.app227891.Radio14678.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.register(playlistReceiver, filter);
			}
		}

		updateNowPlayingUi();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Returning to an expandable list: a list the manager left EXPANDED is expanded again, and
		// one left SAVED is reloaded under the one-day age limit.
		if (playlistExpandable) {
			AdBannerHelper.refresh();
			PlaylistStatus status = Radio14678_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping the instance; onPause clears the mark.
        retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll offset and current track each time the screen leaves the foreground.
		saveScrollPosition();

        retainingInstance = false;
	}

	@Override
	public void onDestroy() {
		// Cancels any running info fetch and drops the item and service references.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_container));
	}

	/**
	 * Saves an expandable list unless the manager is already saving, cancels the cache sync, and
	 * unbinds when bound or when a bind is still pending, since bindService registered the
	 * connection in both cases. Receivers are unregistered, the progress chain and blinking are
	 * stopped, and the cached views are dropped so they are looked up again after restart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio14678_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

		if (audioBound || bindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregister(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregister(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregister(playlistReceiver);
			playlistReceiver = null;
		}

		if (timeView != null) {
			timeView.removeCallbacks(progressUpdater);
		}
		stopBlinking();
		nowPlayingView = null;
		progressBar = null;
		hideProgressAction();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// A pending item is saved so the recreated activity can fetch its info again.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// the saved key is left out and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollContainer = trackInfoView.findViewById(R.id.track_info_scroller);
			if (scrollContainer != null) {
				trackInfoScrollY = scrollContainer.getScrollY();
				savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_EXISTS, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATE_NOW_PLAYING, nowPlayingText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Set in onCreate; the list code reads them without null checks.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Playlist playlist;
	private boolean playlistExpandable;
	private int displayRotation = -1;

	/**
	 * Launch extra naming the track to auto-play; read in onCreate on a fresh start only.
	 */
	public static final String PLAYLIST_POSITION = "AutoPlayTrack";
	public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Instance-state keys written in onSaveInstanceState and read back in onCreate.
	 */
	protected static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	protected static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	protected static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	protected static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	protected static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	protected static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	protected static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	protected static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    protected static final String STATE_START_PROGRESS_WHEN_ACTION_EXISTS = "StartProgressWhenActionReady";
    protected static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    protected static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	protected static final String STATE_NOW_PLAYING = "StatusText";

	/**
	 * Last now-playing text, kept even when its view is missing and saved across recreation.
	 */
	private String nowPlayingText;
	private TextView nowPlayingView;
	private TextView timeView;
	/**
	 * One-second progress tick started by updateNowPlayingUi. It updates the bar and time from the
	 * service position, shows 0:00 when the position is -1, and reposts itself only while the
	 * service is playing, on the bar when it exists and on the time view otherwise.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						progressBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));

					} else {
						progressBar.setProgress(pos);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}

				int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));

				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					timeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Looked up lazily by id; playButton starts playback, nextButton holds the pause view and
	 * shuffleButton holds the stop view, matching the ids handled in onClick.
	 */
	private ImageButton playButton;
	private ImageButton nextButton;
	private ImageButton shuffleButton;
}
