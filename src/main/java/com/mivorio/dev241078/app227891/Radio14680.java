/*
 * Runs one radio screen: it lists a playlist in a RecyclerView and steers a bound AudioService
 * that does the playing. The playlist either comes straight from four resource arrays or, when
 * expandable, through the playlist manager service, which loads a saved JSON file, expands from
 * resources when that fails, and reports back by local broadcast to PlaylistManagerReceiver. The
 * fields playlist and audioService are the shared state: syncPlaylistWithService and
 * playerConnection keep the service's list and this one aligned, while AudioServiceReceiver and a
 * one-second poll keep the buttons, status and time text current. onStart binds and registers
 * receivers and onStop saves, unbinds and unregisters, so each broadcast path works only between
 * those two calls.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v4.content.ContextCompat;

/**
 * Acts as click listener for its own transport buttons and as the adapter's item-click and
 * context-menu listener, so user input on the list and the toolbar buttons arrives in onClick,
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio14680 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean verbose = true;
	/**
	 * One checker is shared by every instance; isParentReachable passes it this activity and the
	 * key "material".
	 */
	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Holds the last toolbar background from onToolbarSwatchReady; a white swatch never reaches
     * it, so it keeps its earlier value.
     */
    private int toolbarColor;

    /**
     * Takes -1 to mean "resolve from the theme attribute": the resolved colour becomes textColor,
     * and if the attribute resolves to 0 the previous textColor stays. Any other value is used as
     * is. secondaryColor then starts as textColor and, when the attribute resolves, becomes the
     * blend of the theme colour with textColor. Because Color.WHITE is the int -1, a white
     * argument also takes the theme branch, which is how onCreate picks up the theme colour.
     */
    private void applyThemeColors(int defaultTextColor) {
	    if (defaultTextColor == -1) {
		    int styleResId = ThemeAttrs.resolveAttribute(this, 2130969113);
		    if (styleResId != 0) {
                defaultTextColor = ThemeAttrs.toColor(ThemeAttrs.getColor(this, styleResId));
                textColor = defaultTextColor;
		    }
	    }
	    else {
		    textColor = defaultTextColor;
	    }

	    secondaryColor = textColor;
	    int styleResId = ThemeAttrs.resolveAttribute(this, 2130969113);
	    if (styleResId != 0) {
		    secondaryColor = ThemeAttrs.blend(ThemeAttrs.getColor(this, styleResId), textColor);
	    }

	    // Only the play, rewind and forward buttons and the status and time text are tinted; each
	    // lookup may return null when the layout lacks that view, so every one is guarded.
	    ImageView imageView = (ImageView)findViewById(R.id.play_button);
	    if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	    imageView = (ImageView)findViewById(R.id.rewind_button);
	    if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.status_text);
	    if (textView != null) textView.setTextColor(textColor);
	    textView = (TextView)findViewById(R.id.time_text);
	    if (textView != null) textView.setTextColor(textColor);
	    imageView = (ImageView)findViewById(R.id.forward_button);
	    if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

	/**
	 * Lower-casing the literal yields "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Local broadcast hub, fetched in onCreate and used by onStart and onStop to register and
	 * unregister the three receivers.
	 */
	private LocalBroadcaster broadcastManager;
	/**
	 * Cancelled and cleared in onStop when set.
	 */
	private PlaylistCacheTask loadTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Starts as white so onCreate can tell it has not yet been replaced by ShareTextHelper's
     * default; it then feeds the fallback share text.
     */
    int defaultColor = Color.WHITE;

    /**
     * Pending ringtone request: the menu group (1 ringtone, 2 notification, 3 alarm) while a
     * permission dialog or the write-settings screen is open, otherwise -1; the same value is used
     * as the runtime permission request code.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position of the track waiting on the ringtone permission flow; -1 when nothing is
     * pending. It is reset together with permissionRequestCode on every exit path.
     */
    private int pendingItemId = -1;
    /**
     * Refresh action from the options menu; null until onCreateOptionsMenu runs or when that
     * action was removed, in which case progress calls only set flags.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when progress was asked for before the refresh item existed; onCreateOptionsMenu
     * replays it, and it is saved under StartProgressWhenActionReady across recreation.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist goes through the playlist manager rather than being built straight
     * from resources; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    private TextView nowPlayingTextView;
    private ImageButton playButton;
    private ImageButton previousButton;
    private ImageButton nextButton;
    /**
     * Starting colour, kept until applyThemeColors resolves or receives one.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Re-read from PodcastPreferences at every onStart.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBindingHolder pendingJob;
    /**
     * The list this screen shows; replaced whole when the manager broadcasts a loaded or expanded
     * list, or by the service's own instance when both describe the same list.
     */
    private Playlist playlist;

    /**
     * Shows the spinner on the refresh item when it exists; otherwise records the request so the
     * menu can start it later. The flag is cleared once the spinner is shown, so the menu does not
     * start it a second time.
     */
    private void startProgressUpdates() {
        if (refreshMenuItem != null) {
            MenuItemHelper.showProgress(refreshMenuItem);
            progressRunning = false;
        }
        else progressRunning = true;
	}

    /**
     * Clears the deferred flag even without a menu item, so a menu built after expansion has
     * finished does not show a stale spinner.
     */
    private void stopProgressUpdates() {
        if (refreshMenuItem != null) {
            MenuItemHelper.hideProgress(refreshMenuItem);
        }
        progressRunning = false;
	}

    /**
     * Writes the mode into the local playlist and into the service's playlist (which may be the
     * same object), then persists its enum name under PLAYLIST_MODE with commit, which writes
     * synchronously. Menu callers pass a null message to stay silent; the shuffle button passes a
     * toast text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist p;
        if (audioService != null) p = audioService.getPlaylist();
        else p = null;
        if (p != null) p.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

	/**
	 * The stored preference wins, and valueOf throws IllegalArgumentException if the stored name
	 * is not a constant. Without a stored value the mode falls back to the local playlist, then to
	 * the service, then to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode;
        String modeName = getPrefs().getString("PLAYLIST_MODE", null);
        shuffleMode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;
        if (shuffleMode == null) {
	        if (playlist != null) shuffleMode = playlist.shuffleMode;
	        else if (audioService != null) shuffleMode = audioService.getShuffleMode();
	        else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    }
        return shuffleMode;
    }

    /**
     * Only the preference counts here; with nothing stored the result is OFF, whatever the
     * playlist holds.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String modeName = getPrefs().getString("REPEAT_MODE", null);
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    /**
     * Unlike setPlaylistMode, the service is updated through its setter rather than by writing its
     * playlist's field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes; the list scroll position lives
     * separately in getPreferences, the file private to this activity.
     */
    private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev241078.app227891.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file; the outcome arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes 86400000 ms (24 hours)
	 * normally and 0 when the track info dialog is being restored, and onRestart passes 24 hours.
	 */
	private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio14680.PlaylistManager.action.LOAD", null,
                this, Radio14680_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio14680_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
	}

	/**
	 * The intent carries only the file name, so the playlist is handed over through the manager's
	 * static setter before the service is started.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio14680.PlaylistManager.action.SAVE", null,
                this, Radio14680_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio14680_playlist.json");
        Radio14680_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	/**
	 * Sets a skeleton playlist (path, automatic expansion, current shuffle mode, repeat off, this
	 * class as owner) as the manager's current list, then sends EXPAND with the ids of the four
	 * resource arrays and asks for a save afterwards. The spinner runs until PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING status arrives. The receiver overwrites both modes with the stored ones,
	 * so the OFF set here does not last.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio14680.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio14680_PlaylistManager.class);

        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Radio14680/radio_playlist_227891_241078_14680";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio14680_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID", R.array.radio_14680_files);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID", R.array.radio_14680_titles);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio_14680_descriptions);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio_14680_track_types);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio14680_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

		startProgressUpdates();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, so the list keeps
	 * one adapter across reloads; the saved scroll position is then reapplied.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_item_14680));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        // A pending auto-play needs both a playlist and a bound service; if either is missing the
        // request stays for playerConnection to replay. autoPlayTrackIndex wins over
        // autoPlayPending, which plays index 0. Playback only starts when the service is stopped,
        // or paused on a different list, but the request is cleared either way so it is acted on
        // once.
        if (playlist != null && audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
                        // If the audio service is stopped *or* paused and the playlist
                        // is different, start the new one playing
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
                        // If the audio service is stopped *or* paused and the playlist
                        // is different, start the new one playing
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
	    }
	}

	/**
	 * Runs as the info tasks' result callback: it drops the task and item references, then posts
	 * to the main handler, which swaps the progress dialog for the track info dialog with its
	 * scroll reset to the top.
	 */
	void loadTrackInfo(final AudioItem file, final ItemInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(ITEM_INFO_PROGRESS_DIALOG);
                setTrackInfo(file, info);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);

                isNewHtml(file.uri);
            }
        });
	}

    /**
     * ItemInfo.empty() is compared by identity, so only that shared instance counts as no info.
     * With info, a non-empty summary goes under the title after a blank line, and five lines are
     * built: on or off air (non-zero live means on air), bitrate with sample rate, listeners, peak
     * listeners and maximum listeners. Artist, album and year are cleared so onPrepareDialog hides
     * their rows.
     */
    private void setTrackInfo(AudioItem item, ItemInfo itemInfo) {
        String details;
        if (itemInfo != null && itemInfo != ItemInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = itemInfo.getSummary().length() > 0 ?
                    item.title + newline + newline + itemInfo.getSummary() : item.title;
            details = getString(itemInfo.live != 0 ? R.string.stream_info_on_air : R.string.stream_info_off_air) + newline +
                    getString(R.string.stream_info_bitrate_sample_rate, Integer.valueOf(itemInfo.bitrate), Integer.valueOf(itemInfo.sampleRate)) + newline +
                    getString(R.string.stream_info_listeners, Integer.valueOf(itemInfo.listenersOrChannels)) + newline +
                    getString(R.string.stream_info_peak_listeners, Integer.valueOf(itemInfo.peakListenersOrSeconds)) + newline +
                    getString(R.string.stream_info_max_listeners, Integer.valueOf(itemInfo.maxListenersOrBytes));
        }
        else {
            trackInfoTitle = item.title;
            details = "";
        }
        trackInfoShoutcast = details;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True while the track info dialog is up; both dialog exits clear it, and it is saved so a
     * recreated activity knows to show it again.
     */
    boolean showingTrackInfo;
    /**
     * Stream URI whose last info lookup returned nothing; isNewHtml uses it to skip a second
     * lookup for that URI. Saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int ITEM_INFO_PROGRESS_DIALOG = 3;
    /**
     * Track whose info is being fetched; set from the context menu, cleared when the result
     * arrives or the load is cancelled, and saved as a Parcelable so onCreate can tell a fetch was
     * under way.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Running info loader, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    BackgroundTask trackInfoTask;

    /**
     * Any non-null URI counts as new until one lookup fails; after that only that URI is refused.
     * A null URI is never new.
     */
    private boolean isNewHtml(String htmlUri) {
        return htmlUri != null && (! htmlUri.equals(lastBadHtml));
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    /**
     * Stores type and item first so the dialog callbacks and onRequestPermissionsResult can finish
     * the job; the type also serves as the request code. Without storage permission it either
     * explains why (OK requests, Cancel or dismiss drops the request) or asks at once. With
     * permission it calls setRingtone straight away and clears the pending pair.
     */
    private void setRingtoneWithPermission(int type, int item) {
	    permissionRequestCode = type;
	    pendingItemId = item;
	    int permissionCheck = ContextCompat.checkSelfPermission(this,
			    Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageDialog(getString(R.string.write_external_storage_permission_rationale),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
	                            switch (which) {
	                                case DialogInterface.BUTTON_POSITIVE:
		                                ActivityCompat.requestPermissions(Radio14680.this,
				                                new String[] {
						                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                                permissionRequestCode);
		                                // permissionRequestCode and pendingItemId will be reset
		                                // in onRequestPermissionsResult
	                                    break;
		                            case DialogInterface.BUTTON_NEGATIVE:
                                    default:
			                            permissionRequestCode = -1;
			                            pendingItemId = -1;
			                            break;
	                            }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
	                            permissionRequestCode = -1;
	                            pendingItemId = -1;
                            }
                        });
            }
            else {
	            ActivityCompat.requestPermissions(this,
			            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
			            type);
	            // permissionRequestCode and pendingItemId will be reset
	            // in onRequestPermissionsResult
            }
	    }
	    else {
		    // Maps menu groups to the ringtone types used by setRingtone: 1 stays 1, 2 stays 2 and
		    // 3 becomes 4, matching the only values getRingtoneTypeName accepts.
		    switch (type) {
			    case 1:
				    setRingtone(item, 1);
				    break;
			    case 2:
				    setRingtone(item, 2);
				    break;
			    case 3:
				    setRingtone(item, 4);
				    break;
			    default:
				    break;
		    }
		    permissionRequestCode = -1;
		    pendingItemId = -1;
	    }
    }

    /**
     * Shown when the app may not write system settings; OK opens the system screen for this app
     * with request code 50, and onActivityResult checks again and resumes with the stored type and
     * item. Cancel or dismiss clears them.
     */
    private void requestWriteSettings(int type, int item) {
        permissionRequestCode = type;
        pendingItemId = item;
        showMessageDialog(getString(R.string.write_settings_permission_rationale),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app227891"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons, so callbacks branch on which; the cancel listener covers a
     * back press or an outside touch, which fire no button.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    private static boolean isStateLogging() {
        return false;
    }

    private static boolean isPositionLogging() {
        return true;
    }

    private static boolean isNowPlayingLogging() {
        return true;
    }

    private static boolean isDebugLogging() {
        return false;
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * False without a bound cache service or with an empty name; otherwise checks that the file at
     * the service's path for that name exists. PlaylistCacheTask calls it off the main thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void startBlinking() {
        if (titleBlinkRunnable != null) titleBlinkRunnable.start();
    }

    /**
     * Forces the text visible after stopping, since blinking may stop during an invisible phase.
     * Nothing happens until the now-playing view has been looked up.
     */
    private void stopBlinking() {
        if (titleBlinkRunnable != null && nowPlayingTextView != null) {
            titleBlinkRunnable.stop();
            nowPlayingTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again here because onStop sets the field to null.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seek_bar);
        }
        if (seekBar != null) seekBar.setProgress(0);
        setNowPlayingText("0:00");
    }

    /**
     * Hands newPlaylist to the service while keeping playback where it is. A service with no list
     * simply receives it. If the service's list differs from the activity's field but is the same
     * list as newPlaylist, the position carries over: the service list's index when its item
     * matches the service's current item, else the current item looked up in newPlaylist by item,
     * then by URI. If the service holds another list altogether, the method returns and the
     * service keeps that list.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (! current.isEqualTo((Object) playlist)) {
                    if (! current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service list's index is 4 but its item at 4 is not the one
                    // playing; the playing item is found at 6 in newPlaylist, so newPlaylist's
                    // index becomes 6. A lookup giving -1 fails isValidIndex and leaves the index
                    // untouched.
                    int index = current.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a list, including when the
                // lists are already equal.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds share text in forms like "T (Artist, Album, 1999)", "T (Album, 1999)" or "T (1999)".
     * The track URI is appended after a space when it is shareable. With no title, only the URI is
     * used. A non-empty result is wrapped in the share format string, an empty one is returned as is.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // A title with no artist, album or year stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    }
                    else if (! hasAlbum) {
                        if (hasYear) details = details + year;
                    }
                    else {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // Stream URIs are appended after a space; the title is non-empty in this branch,
                // so a stream yields "title URI".
                text = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.share_track, text) : "";
    }

    /**
     * Captures broadcasts sent by {@link AudioService}
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // playback started elsewhere does not touch this screen.
            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 0);
                // Preparing resets the time and shows the service's title; Stopped resets progress
                // and blanks the title unless it already shows the not-playing text; Playing
                // refreshes from the service, which also restarts the one-second poll; Paused
                // starts the blinking time text.
                switch (AudioService.PlayerState.valueOf(stateStr)) {
                    case Preparing:
                        if (audioService != null) setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
	                    setNowPlayingText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
		                updatePlayPauseButtons(false);
                        stopBlinking();
			            if (statusText != null && ! statusText.equals(getString(R.string.not_playing)))
			                setTitleText("");
                        break;
                    case Playing:
                        isStateLogging();
                        isPositionLogging();
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
		                updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Each state change redraws all rows, so the adapter can reflect the new state on
                // the playing item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED".equals(action)) {
                // onStop drops the seek bar, so while it is null only the time text follows the
                // position.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setNowPlayingText(formatTime(position));
                }
                else {
                    isPositionLogging();
                    int position = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                    setNowPlayingText(formatTime(position));
                }
            } else if ("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingLogging();
                // An empty text becomes the not-playing string. When the service has stopped, its
                // text is blanked while the title shows anything other than the not-playing
                // string.
                String nowPlayingMsg = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.NOW_PLAYING_TEXT");
                if (nowPlayingMsg == null || nowPlayingMsg.length() == 0) {
                    nowPlayingMsg = getString(R.string.not_playing);
                }
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && ! statusText.equals(getString(R.string.not_playing)))
                        nowPlayingMsg = "";
                }
                setTitleText(nowPlayingMsg);
            } else if ("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev241078.app227891.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message changes nothing.
                String msg = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTitleText(msg);
                }
            }
        }
    }

    /**
     * Captures broadcasts sent by {@link AudioCacheService}
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isDebugLogging();
        }
    }

	/**
     * Captures broadcasts sent by {@link SetRingtoneService}
	 */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

	/**
     * Captures broadcasts sent by the playlist manager
	 */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app227891.Radio14680.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before the playlist field is replaced: true when the service has no
                // list or is playing the old one, so the new list can take its place. Without a
                // service it is false.
                boolean playlistWasActive = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
	            // The stored shuffle and repeat modes override whatever the loaded file holds.
	            Playlist.RepeatMode repeatMode = getRepeatMode();
	            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio14680_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                        playlist = p;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
	                    // Order matters: the service is synced first, then the adapter refresh may
	                    // start a pending auto-play against the synced service, and the list is
	                    // saved back with the applied modes.
	                    syncPlaylistWithService(playlist);
		                refreshPlaylistAdapter();
		                savePlaylist();
		                if (playlistWasActive) {
		                    audioService.setPlaylist(playlist);
		                    audioService.playerType = 3;
		                }
		                isStateLogging();
		                isPositionLogging();
		                refreshPlayerState();

                        // Blinking stopped in onStop, so a paused track gets it back here once the
                        // list is known.
                        if (audioService != null && isPlayingThisPlaylist() &&
				                audioService.getPlayerState() == AudioService.PlayerState.Paused) {
			                // Resume the blinking now playing text
			                startBlinking();
                        }
                        isDebugLogging();
                }
            } else if ("com.mivorio.dev241078.app227891.Radio14680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	            // No saved list could be loaded, so it is rebuilt from resources; that answer
	            // comes back as PLAYLIST_EXPANDED.
	            expandPlaylist();
            } else if ("com.mivorio.dev241078.app227891.Radio14680.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            // Same handling as a load, minus the save: the expand request already asked the
	            // manager to save afterwards.
	            boolean playlistWasActive = audioService != null &&
			            (audioService.getPlaylist() == null ||
					            audioService.getPlaylist().isSameAs(playlist));
	            Playlist.RepeatMode repeatMode = getRepeatMode();
	            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
	            Playlist p = Radio14680_PlaylistManager.getCurrentPlaylist();
	            if (p != null) {
			            playlist = p;
			            playlist.repeatMode = repeatMode;
			            playlist.shuffleMode = shuffleMode;
			            syncPlaylistWithService(playlist);
			            refreshPlaylistAdapter();
			            if (playlistWasActive) {
			                audioService.setPlaylist(playlist);
			                audioService.playerType = 3;
			            }
			            isDebugLogging();
                }
                // The spinner stops whether or not a playlist arrived.
                stopProgressUpdates();
            } else if ("com.mivorio.dev241078.app227891.Radio14680.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev241078.app227891.Radio14680.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only an expansion error ends the spinner; other statuses are ignored here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
	                switch (status) {
		                case ERROR_EXPANDING:
			                stopProgressUpdates();
			                break;
		                default:
			                break;
	                }
                }
            }
        }
    }

    /**
     * Defines callbacks for service binding, passed to #bindService()
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a LocalBinder, so the service instance is taken from its reference.
            // The shared cache file becomes current first, then this screen's own cache file is
            // merged into it.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio14680_cache.dat");
            isDebugLogging();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
	        pendingJob = null;
	        isDebugLogging();
        }
    };

	/*
	 * Defines callbacks for service binding, passed to bindService()
	 */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The UI is refreshed at once, since the service may already be playing this list when
            // the binding completes.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            isPositionLogging();
            refreshPlayerState();

            if (audioService != null && isPlayingThisPlaylist() &&
		            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                // Resume the blinking now playing text
                startBlinking();
            }

	        // An empty service receives this playlist. If it holds the same list, this screen
	        // adopts the service's instance so both share one position and state, and the adapter
	        // is pointed at it. A different list is left alone. setAutoStart receives
	        // isDebugLogging(), which returns false.
	        if (playlist != null && audioService != null) {
		        Playlist p = audioService.getPlaylist();
		        if (p == null || p.size() == 0) {
			        audioService.setPlaylist(playlist);
			        audioService.playerType = 3;
			        audioService.setAutoStart(isDebugLogging());
		        }
		        else {
			        if (playlist.isSameAs(p)) {
				        playlist = p;
						audioService.playerType = 3;
				        audioService.setAutoStart(isDebugLogging());
				        isDebugLogging();
				        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				        if (adapter != null) {
					        adapter.setPlaylist(p);
				        }
			        }
		        }
		        isDebugLogging();
		        // Auto-play requests wait here when onCreate ran before the service was bound;
		        // unlike refreshPlaylistAdapter, this path plays without checking the service's
		        // state.
		        if (autoPlayTrackIndex >= 0) {
			        playTrack(autoPlayTrackIndex);
			        autoPlayTrackIndex = -1;
                    autoPlayPending = false;
		        }
		        else if (autoPlayPending) {
			        playTrack(0);
			        autoPlayPending = false;
                }
	        }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * One toast reused by showToast so a new message replaces the last one instead of queueing
     * behind it.
     */
    private Toast toast = null;

    private boolean autoPlayPending;
    private boolean configChanging;
    /**
     * Mirrors the title text; saved in onSaveInstanceState and shown again by onCreate.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * With these three false, onCreateItemContextMenu adds no ringtone, notification or alarm
     * entries.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * Read by onCreateOptionsMenu: true keeps the share action always in the toolbar, false
     * removes it.
     */
    private boolean showShareAction = true;
    private boolean audioCacheBound;
    private SeekBar seekBar;
    /**
     * Visibility phase for the blink runnable: true means the next run shows the text.
     */
    private boolean titleBlinkOn = false;

    private AudioCacheService audioCacheService;
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Track number to open (-1 = don't open any track)
	 */
    private int autoPlayTrackIndex = -1;

    /**
     * Display rotation, read once in onCreate.
     */
    private int rotation = -1;

    /**
     * Each run flips the time text between visible and invisible, so successive runs make it
     * blink; it does nothing while the text view is null.
     */
    private BlinkController titleBlinkRunnable = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (nowPlayingTextView != null) {
                if (titleBlinkOn) {
                    nowPlayingTextView.setVisibility(View.VISIBLE);
                } else {
                    nowPlayingTextView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = ! titleBlinkOn;
            }
        }
    });

    @Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Uses the same string resource as the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.title_radio_14680);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        // Fetched here because onStart needs it to register the receivers.
        broadcastManager = LocalBroadcaster.getInstance(this);

        setToolbarTitle(R.string.title_radio_14680);

        // Fills the toolbar stub with the audio toolbar; setInflatedId(-1), the value of
        // View.NO_ID, leaves the inflated root with its own layout id.
        ViewStub stub = (ViewStub)findViewById(R.id.toolbar_layout);
        if (stub != null) {
            stub.setLayoutResource(R.layout.audio_toolbar);
            stub.setInflatedId(-1);
            View inflatedLayout = stub.inflate();
            if (inflatedLayout == null) stub.setVisibility(View.GONE);
        }

        // Only play, rewind and forward get this activity as click listener here.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play_button);
        if (playButton != null) playButton.setOnClickListener(this);
        if (previousButton == null) previousButton = (ImageButton) findViewById(R.id.rewind_button);
        if (previousButton != null) previousButton.setOnClickListener(this);
        if (nextButton == null) nextButton = (ImageButton) findViewById(R.id.forward_button);
        if (nextButton != null) nextButton.setOnClickListener(this);

	    recyclerView = (RecyclerView)findViewById(R.id.recycler_view);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Replaced only while still at its starting white, so a value set earlier in this instance
        // is kept.
        if (defaultColor == Color.WHITE) defaultColor = ShareTextHelper.getDefaultColor(this);

        boolean trackInfoRestored;
        // trackInfoRestored becomes true if the info dialog was showing or a track info fetch was
        // in progress; it selects a zero max age for the playlist load below.
        if (savedInstanceState != null) {
            trackInfoRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
	        showingTrackInfo = trackInfoRestored;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) trackInfoRestored = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null) setTitleText(statusText);
		    // Restores the deferred spinner, refresh action and expandable flag so the menu and
		    // onStop behave as they did before recreation.
		    progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoRestored = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
	        // Auto-play is taken from the intent only on a fresh launch; a recreated activity gets
	        // -1, so rotating the screen does not start the track again.
	        autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
	        intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file and
        // answered by broadcast; otherwise the playlist is built right away from the four resource
        // arrays and shown. When the manager is still busy, a fresh launch recomputes the
        // expandable flag, a restored one keeps its saved flags, and the spinner resumes if the
        // manager is expanding.
        if (! Radio14680_PlaylistManager.isLoadingOrExpanding(this)) {
		    playlistExpandable = Playlist.isExpandable(this, R.array.radio_14680_track_types,
                    R.array.radio_14680_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(! showingTrackInfo && ! trackInfoRestored ? 86400000L : 0L);
            }
            else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Radio14680/radio_playlist_227891_241078_14680";
                Playlist.Builder trackBuilder = builder.withResources(this, R.array.radio_14680_files,
                    R.array.radio_14680_titles,
                    R.array.radio_14680_descriptions,
                    R.array.radio_14680_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
	    }
        else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.radio_14680_track_types,
                        R.array.radio_14680_files);
            }
	        if (Radio14680_PlaylistManager.isExpanding(this)) startProgressUpdates();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.ad_container));

	    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) rotation = display.getRotation();

	    // Color.WHITE is -1, which makes applyThemeColors take the colour from the theme.
	    applyThemeColors(Color.WHITE);
    }

    /**
     * A white background means there is no swatch to use, so the toolbar colour is left alone; the
     * text colour is applied either way, and a white one again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != Color.WHITE) {
            toolbarColor = backgroundColor;
            LinearLayout l = (LinearLayout) findViewById(R.id.toolbar_layout);
            if (l != null) l.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

	@Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.parent_class_names);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.ad_container));
    }

	/**
	 * Keys must match the ones read in onCreate. The info dialog's scroll is read from the live
	 * view only while it is shown; otherwise no scroll entry is written and onCreate falls back to
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
	    if (trackInfoItem != null) {
		    outState.putParcelable("GettingTrackInfo", trackInfoItem);
	    }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.track_info_scroller);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
	    outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

	    streamType = PodcastPreferences.getPlaybackMode(this);

        // Bind to the audio service
        if (! serviceBound && ! bindRequested) {
			// Set before binding, so a second onStart before the connection arrives does not bind
			// again. It is reset in onStop, which also unbinds a bind still in progress.
			bindRequested = true;
            // The START action with player type 3 is bound with BIND_AUTO_CREATE, which creates
            // the service when it is not running; playerConnection receives the binder.
            Intent serviceIntent = new Intent("com.mivorio.dev241078.app227891.audio.action.START", null, this,
                    AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

	    // Listen to broadcasts from the AudioService
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null; onStop
            // unregisters and nulls them, so every onStart registers each one once.
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app227891.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.register(audioServiceReceiver, filter);
        }

        // Listen to broadcasts from SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.register(ringtoneReceiver, filter);
        }

        // Listen to broadcasts from the playlist manager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app227891.Radio14680.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio14680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio14680.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio14680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio14680.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.register(playlistReceiver, filter);
        }

        // Updates the screen from a service still bound from earlier; a fresh binding refreshes
        // again in onServiceConnected.
        refreshPlayerState();
    }

	@Override
	protected void onRestart() {
	    super.onRestart();

	    // Returning from the stopped state re-reads the manager's status: after an expansion the
	    // list is expanded again, after a save it is reloaded with the 24-hour max age; other
	    // statuses do nothing.
	    if (playlistExpandable) {
		    AdBannerHelper.refresh();
		    PlaylistStatus status = Radio14680_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
		    else if (status == PlaylistStatus.SAVED) {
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
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
	    super.onPause();
        // Saves the scroll position on every pause so restoreListPosition can bring it back.
        savePlaylistState();
		configChanging = false;
	}

    /**
     * False without a service or playlist; otherwise whether the service's playlist is the same
     * list as this one.
     */
    private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no item is fully visible, for example in an empty list, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;

	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		    if (prefs != null) {
			    SharedPreferences.Editor editor = prefs.edit();
			    if (editor != null) {
				    editor.putInt("listIndex", index);
	                // When there's a playlist, save the index of the current track and its state
	                if (playlist != null) {
	                    editor.putString("playerState", playlist.playerState.name());
	                    editor.putInt("currentTrack", playlist.getCurrentIndex());
	                }
				    editor.commit();
			    }
		    }
        }
    }

	private boolean canWriteSettings() {
        // Before API 23 the permission is granted at install, so the check always passes there.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettings. With the permission now granted and a
        // request still pending, it continues to the storage permission step; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemId != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingItemId);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
	public void onStop() {
        super.onStop();

		// Saves the list unless the manager is already saving or expanding, so two writes of the
		// same file are not started.
		if (playlistExpandable &&
                ! Radio14680_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

	    if (loadTask != null) {
		    loadTask.cancel(true);
		    loadTask = null;
	    }

	    // Unbind from the service
	    if (serviceBound || bindRequested) {
		    // A bind still in progress is unbound as well, so onServiceConnected is not called
		    // after onStop.
		    unbindService(playerConnection);
		    serviceBound = false;
			bindRequested = false;
	    }

	    // Unregister broadcast listeners
        if (audioServiceReceiver != null) {
			broadcastManager.unregister(audioServiceReceiver);
			audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
			broadcastManager.unregister(ringtoneReceiver);
			ringtoneReceiver = null;
        }
	    if (playlistReceiver != null) {
		    broadcastManager.unregister(playlistReceiver);
		    playlistReceiver = null;
	    }

	    // Cached views are dropped so the next use looks them up again; refreshPlayerState sets
	    // the title only while titleView is null.
	    titleView = null;
	    seekBar = null;
	    // Ends the one-second position poll and stops the blink, leaving the time text visible.
	    if (nowPlayingTextView != null) nowPlayingTextView.removeCallbacks(progressRunnable);
	    stopBlinking();

        stopProgressUpdates();
	}

	@Override
	public void onDestroy() {
        // Cancels a running info load; the reference to the service is dropped here, not in
        // onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
	    trackInfoItem = null;
	    audioService = null;
	    super.onDestroy();
	}

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
	}

	/**
	 * Does nothing unless the service is playing this list. The title is taken from the service
	 * only when titleView is null, which is after onStop or playTrack dropped it. Position -1
	 * shows "0:00". While playing, any queued poll is removed before a new one is posted, so only
	 * one chain runs.
	 */
	private void refreshPlayerState() {
		if (audioService != null && isPlayingThisPlaylist()) {
	        if (audioService.hasTrack()) {
                if (titleView == null) setTitleText(audioService.getNowPlayingText());
		        int position = audioService.getPosition();
		        setNowPlayingText(position != -1 ?
				        TimeFormatter.format(position) :
				        "0:00");
		        if (audioService.isPlaying() && nowPlayingTextView != null) {
			        nowPlayingTextView.removeCallbacks(progressRunnable);
			        nowPlayingTextView.postDelayed(progressRunnable, 1000);
		        }
	        } else {
		        setNowPlayingText("0:00");
	        }
	        updatePlayPauseButtons(audioService.isPlaying());
        }
	}

	/**
	 * Reschedules itself every 1000 ms only while the service is playing, so the chain ends on
	 * pause or stop until refreshPlayerState starts it again. It posts on the seek bar when
	 * present and on the time text otherwise.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
                if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setNowPlayingText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setNowPlayingText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
                else {
                    isPositionLogging();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setNowPlayingText(formatTime(position));
                    } else {
                        setNowPlayingText("0:00");
                    }
	                if (audioService.isPlaying()) {
		                nowPlayingTextView.postDelayed(progressRunnable, 1000);
	                }
                }
			}
		}
	};

	/** Update the Play/Pause buttons:
	 *   if this list's playlist is playing, hide the Play button and show the other one;
	 *   otherwise show the Play button and hide the other one
	 */
	private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only for this screen's list: if the service plays another list, the play
        // button shows and the rewind button hides.
        boolean isPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play_button);
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (previousButton == null) previousButton = (ImageButton)findViewById(R.id.rewind_button);
		if (previousButton != null) {
			if (isPlaying) {
				previousButton.setVisibility(View.VISIBLE);
			} else {
				previousButton.setVisibility(View.GONE);
			}
		}
	}

	private void setNowPlayingText(String text) {
		// Looked up lazily, since onStop and other paths may run before the view has been found.
		if (nowPlayingTextView == null) nowPlayingTextView = (TextView)findViewById(R.id.time_text);
		if (nowPlayingTextView != null) nowPlayingTextView.setText(text);
	}

    private TextView titleView;

    private void setTitleText(String text) {
        // statusText is updated even when the view is missing, so onSaveInstanceState still keeps
        // the latest text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.status_text);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Moves the playlist to index before the service gets it, so the service receives the list
     * already positioned. Nothing is sent unless the adapter has an item at index and the service
     * is bound. titleView is dropped so the next refresh takes the title from the service. If the
     * binding has lapsed, the play intent also binds it and the refresh waits for
     * onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (! serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerState();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id carries the list position, which onContextItemSelected reads back. An
        // invalid position adds nothing.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.menu_show_info);
            } else {
                menu.setHeaderTitle(R.string.context_menu_title);
            }
            // Ringtone is offered only on a device with telephony.
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.menu_set_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.menu_set_notification);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.menu_set_alarm);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.menu_share_track);
            }
        }
    }

	@Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Hands the current playlist to the service and plays its current index, or index
                // 0 without a playlist.
                case R.id.play_button: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                Radio14680.this, audioService.getClass());
						intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                }
                // This button sends the service's pause action.
                case R.id.rewind_button: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Radio14680.this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }
                // This button sends the service's stop action.
                case R.id.forward_button: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Radio14680.this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }
		        case R.id.next_track_button:
			        // When the service plays this list it advances itself; otherwise only the
			        // local index moves and the rows redraw.
			        if (isPlayingThisPlaylist()) {
				        Intent intent = new Intent(audioService.getNextAction(), null,
						        Radio14680.this, audioService.getClass());
				        startService(intent);
			        } else {
                        if (playlist != null) {
                            playlist.next();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                        else {
                            Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
                        }
			        }
			        break;
		        // Mirrors the next button: the service goes back a track when this list is playing,
		        // otherwise the local index moves back manually.
		        case R.id.previous_track_button:
			        if (isPlayingThisPlaylist()) {
				        Intent intent = new Intent(audioService.getPreviousAction(), null,
						        Radio14680.this, audioService.getClass());
				        startService(intent);
			        } else {
				        if (playlist != null) {
					        playlist.previous(Playlist.PlaylistAddMode.MANUAL);
					        RecyclerView.Adapter adapter = recyclerView.getAdapter();
					        if (adapter != null) adapter.notifyDataSetChanged();
				        }
				        else {
					        Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
				        }
			        }
			        break;
                case R.id.shuffle_button:
					// If the current playback mode is sequential, switch to shuffle; if it's
					// shuffle, switch to sequential
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
	                    String msg = getString(R.string.shuffle_on);
	                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, msg);
					}
					else {
	                    String msg = getString(R.string.shuffle_off);
	                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
					}
	                break;
                case R.id.repeat_button:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode
                    // each time.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            String msg = getString(R.string.repeat_one_track);
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                            break;
                        }
                        case ONE_TRACK: {
                            String msg = getString(R.string.repeat_all_tracks);
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                            break;
                        }
                        case ALL_TRACKS: {
                            String msg = getString(R.string.repeat_off);
                            setRepeatMode(Playlist.RepeatMode.OFF, msg);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 means the item carries no position, so it goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Info only records the track and shows the progress dialog; onPrepareDialog then starts
        // the loader.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    trackInfoItem = track;
                    showDialog(ITEM_INFO_PROGRESS_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            // Ringtone, notification and alarm each need write-settings first (on API 23 and up),
            // then storage permission, then setRingtone.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) setRingtoneWithPermission(1, itemId);
                    else requestWriteSettings(1, itemId);
                }
                break;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) setRingtoneWithPermission(2, itemId);
                    else requestWriteSettings(2, itemId);
                }
                break;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) setRingtoneWithPermission(3, itemId);
                    else requestWriteSettings(3, itemId);
                }
                break;
            case 4:
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String text = getShareText(track);
                            // An empty share text falls back to the generic text from
                            // ShareTextHelper.
                            if (text.length() == 0) {
                                text = getString(R.string.share_track, ShareTextHelper.getShareText(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.no_track, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads the track and plays it when done: the play intent carries track index,
            // player type, playlist id, the manager's action prefix, the title and a PendingIntent
            // that reloads the saved playlist file. Streams and non-downloadable tracks are
            // skipped.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && ! track.source.isStream()) {
                        // A fresh request code keeps this PendingIntent distinct, since
                        // PendingIntents with equal intents and the same request code are shared.
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app227891.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio14680_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app227891.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio14680_PlaylistManager.createLoadIntent(this,
                                "Radio14680_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service gets the request directly; otherwise the same
                            // request goes to the cache service as a DOWNLOAD intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.cache_pending_intent_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playback, through the bound service or a DOWNLOAD intent with
            // autoplay false.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && ! track.source.isStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(track.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause here and stop in the next group act only on the service's current track of
            // this same list.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // On the playing track, playback stops before the cached size is reset to 0; on any
            // other track only the size is reset. The rows redraw only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteFile(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The managed-dialog API calls this once per id and reuses the dialog until removeDialog, so
     * per-show content goes in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag on OK or cancel keeps a recreated activity
                                // from reopening the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case ITEM_INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.loading_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling acts only while a loader is running: the task is cancelled and the
                // dialog removed so the next show builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(ITEM_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Each of artist, album, year, stream details and description shows its header,
            // divider and text when non-empty and hides all three otherwise. An empty title shows
            // the untitled string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.track_info_title);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.untitled));
                }
                View artistLabel = trackInfoView.findViewById(R.id.artist_header);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) artistLabel.setVisibility(View.VISIBLE);
                    if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) artistLabel.setVisibility(View.GONE);
                    if (artistDivider != null) artistDivider.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumLabel = trackInfoView.findViewById(R.id.album_header);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) albumLabel.setVisibility(View.VISIBLE);
                    if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) albumLabel.setVisibility(View.GONE);
                    if (albumDivider != null) albumDivider.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearLabel = trackInfoView.findViewById(R.id.year_header);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) yearLabel.setVisibility(View.VISIBLE);
                    if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) yearLabel.setVisibility(View.GONE);
                    if (yearDivider != null) yearDivider.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_header);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.VISIBLE);
                    if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.GONE);
                    if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionLabel = trackInfoView.findViewById(R.id.description_header);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) descriptionLabel.setVisibility(View.VISIBLE);
                    if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.track_info_scroller);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionLabel != null) descriptionLabel.setVisibility(View.GONE);
                    if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == ITEM_INFO_PROGRESS_DIALOG) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Streams use MediaSource unless the URI already failed once, in which case empty
                // info is shown at once.
                if (item.source.isStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        MediaSource streamTask = new MediaSource(new BackgroundTask.Listener() {
                            @Override
                            public void onInfoLoaded(ItemInfo itemInfo) {
                                // A null or empty result records the URI as bad, so the next
                                // request for it skips the lookup.
                                if (itemInfo == null || itemInfo == ItemInfo.empty()) lastBadHtml = item.uri;
                                loadTrackInfo(item, itemInfo);
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    loadTrackInfo(item, ItemInfo.empty());
                    return;
                }
                trackInfoItem = item;
                BackgroundTask.Listener listener = new BackgroundTask.Listener() {
                    @Override
                    public void onInfoLoaded(ItemInfo itemInfo) {
                        loadTrackInfo(item, itemInfo);
                    }
                };
                if (item.isAsset()) {
                    // Assets are read from a file descriptor opened through the AssetManager.
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // With folder "radio" and uri "a.mp3" the asset path is "radio/a.mp3"; a
                        // null or empty folder leaves "a.mp3".
                        String path = folder != null && ! "".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // A missing asset still ends in the info dialog, with empty info, posted
                        // to the handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadTrackInfo(item, ItemInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Tracks that are neither streams nor assets go to TrackLoadTask by URI.
                TrackLoadTask fileTask = new TrackLoadTask(listener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // With no track pending, the progress dialog is removed from a posted runnable instead
            // of staying up.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(ITEM_INFO_PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_options, menu);
        // The share action is forced into the toolbar with a white share icon.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.action_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_white_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.action_share);
        }
        // The refresh item is kept only for expandable playlists; storing it lets
        // startProgressUpdates show the spinner, and a spinner requested earlier is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.action_refresh);
            if (progressRunning) {
                startProgressUpdates();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.action_refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_help:
                Toast.makeText(this, R.string.feature_unavailable, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position, then rebuilds the list from resources with the spinner
            // running.
            case R.id.action_refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.action_repeat_all:
                // Repeat actions are handled only with a playlist; otherwise they fall to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.action_repeat_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.action_repeat_one:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.action_share: {
                String text = "";
                // With a track in the service, the share text is its now-playing text unless empty
                // or the not-playing placeholder, followed by the URI for a stream. Without one,
                // the playlist's current item is described through getShareText; an empty result
                // falls back to ShareTextHelper's generic text.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.not_playing))) {
                        text = getString(R.string.share_track, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isStream()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ?
                        getString(R.string.share_track, ShareTextHelper.getShareText(this, defaultColor)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.action_sequential:
                // The mode is applied but handled stays false, so the superclass also receives the
                // item.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.action_shuffle:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Sends the service's stop action.
            case R.id.forward_button:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Only 1, 2 and 4 are valid; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.type_ringtone);
            case 2:
                return getString(R.string.type_notification);
            case 4:
                return getString(R.string.type_alarm);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid index, a local (non-stream) track, and
     * telephony for ringtone type 1. Each failure shows its own toast; success starts
     * SetRingtoneService with the track, the playlist folder and the type.
     */
    private void setRingtone(int itemId, int type) {
	    if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
	            if (playlist.isValidIndex(itemId)) {
                    track = playlist.getItem(itemId);
	            }
	            if (track != null) {
                    if (track.source.isStream()) {
                        String msg = getString(R.string.ringtone_not_local, getRingtoneTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if (! hasTelephony() && type == 1) {
                            Toast.makeText(this, R.string.phone_unavailable,
                                    Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
	            else {
		            Toast.makeText(this, R.string.no_track, Toast.LENGTH_LONG).show();
	            }
            }
		    else {
			    Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
		    }
	    }
	    else {
		    String msg = getString(R.string.storage_not_mounted,
				    getRingtoneTypeName(type));
		    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	    }
    }

    private boolean hasTelephony() {
	    // PHONE_TYPE_NONE means the device has no phone radio; a missing manager is treated as
	    // having one.
	    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    if (tm != null) {
		    return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	    }
	    return true;
    }

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

    /**
     * 1 to 3 are the menu groups used as request codes, and group 3 sets type 4. An empty
     * grantResults, which the platform returns when a request is interrupted, counts as refusal.
     * Every result clears the pending pair.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
		    case 1:
			    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    setRingtone(pendingItemId, 1);
			    }
			    break;
		    case 2:
			    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    setRingtone(pendingItemId, 2);
			    }
			    break;
		    case 3:
			    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    setRingtone(pendingItemId, 4);
			    }
			    break;
		    default:
			    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			    break;
	    }
	    permissionRequestCode = -1;
	    pendingItemId = -1;
    }

	/**
	 * Reconciles the cache service's entries for this playlist with the files on disk on a
	 * background thread and returns whether anything changed; onPostExecute then redraws the list.
	 * It reads the activity's fields directly, so activity must be set before execute. With the
	 * audio service bound it also starts queued downloads, demotes stale PLAYING or STREAMING
	 * entries to STOPPED, and stamps the current track's live state.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Radio14680 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Update the cache status info in all tracks in the playlist
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // Read once per run; a disabled cache treats every cached file as missing.
                boolean storageAvailable = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Tracks are matched against the service's current item only when the service
                    // plays this list; otherwise the placeholder AudioItem.empty() stands in.
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem = isCurrent ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && ! isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String key = track.uri;
                            boolean sameTrack = track.isSameAs(audioItem);
                            // If the cached file was deleted, make the necessary updates
                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem item = activity.audioCacheService.getItem(key);
                                // Cached but with a missing file or a disabled cache: the cached
                                // flag is cleared. Downloaded but not flagged: a present file sets
                                // the flag, a missing one resets the state to NONE.
                                if (item.cached) {
                                    if (! (storageAvailable && activity.cachedFileExists(item.fileName))) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = item.state;
                                // With auto-download on, queued local downloadable tracks are
                                // started; otherwise an entry marked PLAYING or STREAMING that is
                                // not the service's current track becomes STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && ! track.source.isStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) && (! isCurrent || ! sameTrack)) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the current track, set the cache service's status as well in
                            // case things are out of sync
                            if (isCurrent && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && ! isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String key = track.uri;
                            // If the cached file was deleted, make the necessary updates
                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem item = activity.audioCacheService.getItem(key);
                                if (item.cached) {
                                    // Cached with its file present means nothing to change, so the
                                    // loop moves on without setting changed; entries in other
                                    // states are skipped the same way.
                                    if (storageAvailable && activity.cachedFileExists(item.fileName)) continue;
                                    activity.audioCacheService.setItemFlag(key, false);
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            // Redraws only for a true result from a task that was not cancelled.
            if (! isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

	@Override
	protected void onUserLeaveHint() {
	}
}
