/*
 * Drives a playlist screen: a RecyclerView of audio items whose playback runs in AudioService,
 * whose downloads run in AudioCacheService and whose list is loaded, expanded and saved by
 * Radio53350_PlaylistManager. onCreate either builds the list from resource arrays or asks the
 * manager to load it. onStart binds AudioService and registers local receivers, and onStop undoes
 * both. The manager answers by broadcast, and PlaylistManagerReceiver installs the manager's
 * static current playlist into currentPlaylist and syncs it into the service. Playback state comes
 * back through AudioServiceReceiver and a one-second progress runnable, while the track-info
 * fields survive recreation through the saved-state bundle.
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
import android.text.format.DateUtils;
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

import android.support.v4.content.ContextCompat;
import unnamed.LocalBroadcaster;
import unnamed.MenuItemHelper;
import unnamed.ShareTextHelper;
import unnamed.AdBannerHelper;
import unnamed.AssetInfoTask;
import unnamed.PlaylistAdapter;
import unnamed.CacheBindingHolder;
import unnamed.BlinkController;
import unnamed.BackgroundTask;
import unnamed.CachePrefs;
import unnamed.LocalBinder;
import unnamed.TimeFormatter;
import unnamed.TrackLoadTask;
import unnamed.PlaybackMode;
import unnamed.PlaylistStatus;
import unnamed.IdGenerator;
import unnamed.ItemInfo;
import unnamed.MediaSource;
import unnamed.ThemeAttrs;

/**
 * Acts as the click listener for the transport buttons and as the item-click and context-menu
 * listener for PlaylistAdapter; refreshList passes this activity three times to the adapter
 * constructor for those roles.
 */
public class Radio53350 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Registers the three receivers in onStart and unregisters them in onStop, so broadcasts only
     * reach this screen while it is started.
     */
    private LocalBroadcaster localBroadcaster;
    private static boolean resumeEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    private MenuItem refreshMenuItem;
    /**
     * Set by startRefreshAnimation when the refresh menu item does not exist yet, so
     * onCreateOptionsMenu can start the progress once the item is inflated; it is kept in the
     * saved-state bundle across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It becomes true when the
     * playlist is expandable from its resource arrays, and it is restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding by the
     * manager; only then do onRestart reload the list and onStop save it.
     */
    private boolean playlistExpandable;

    private int toolbarColor;

    private String statusText;
    /**
     * -1 means not yet resolved; onCreate fills it from ShareTextHelper.getDefaultColor, and both
     * share paths pass it to ShareTextHelper.getShareText for the fallback text.
     */
    int defaultTitleRes = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Dialog ids for the legacy showDialog API: DIALOG_TRACK_INFO shows the gathered info, and
     * DIALOG_GET_TRACK_INFO is the progress dialog whose preparation starts the fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled. onPrepareDialog
     * fills the views only while it is set, and onCreate loads the playlist with a zero max age
     * when it was restored as true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog is pending and is
     * saved as a parcelable, so a recreated activity knows a request was under way; showTrackInfo
     * and a cancel clear it.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task (MediaSource, AssetInfoTask or TrackLoadTask). It is cancelled when
     * the progress dialog is cancelled and in onDestroy.
     */
    BackgroundTask backgroundTask;
    /**
     * Uri of the last stream whose info came back null or empty. isNewSource refuses to fetch that
     * uri again; the field is written from an info-loaded callback and is also saved in the
     * bundle.
     */
    volatile String lastBadHtml;

    /**
     * These two hold one pending ringtone request across the permission and settings screens: the
     * type (1 ringtone, 2 notification, 3 alarm) and the playlist position. -1 means none, and
     * every end path resets both.
     */
    private int pendingItemPosition = -1;
    private int permissionRequestCode = -1;
    private boolean retainingInstance;

    /**
     * Gate the context-menu entries in onCreateItemContextMenu, and onContextItemSelected checks
     * them again before acting.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when neither is set, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioCacheService audioCacheService;
    private CacheBindingHolder cacheBinding;
    private boolean cacheBound;

    private TextView nowPlayingText;
    private TextView timeText;
    private SeekBar seekBar;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop so its loop stops at the next isCancelled check.
     */
    private CacheSyncTask cacheSyncTask;

    private ImageButton playButton;
    private ImageButton nextButton;
    private ImageButton previousButton;

    private Playlist currentPlaylist;
    /**
     * Track index from the "AutoPlayTrack" intent extra, read only on a fresh creation. Whichever
     * of onServiceConnected or refreshList first has both the service and the list consumes it,
     * and then it is reset to -1.
     */
    private int autoPlayTrack = -1;
    private boolean playFirstOnConnect;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;

    /**
     * Placeholder colours that applyTheme overwrites in onCreate and again when the toolbar swatch
     * arrives.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    private boolean blinkOn = false;
    /**
     * Used to move the info-dialog work onto the thread that created the activity, since
     * showTrackInfo can be reached from background-task callbacks.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;

    /**
     * On connect, takes the service instance from the LocalBinder, refreshes the controls and
     * resumes blinking if this list is paused. It then reconciles the playlists: an empty service
     * gets this list, while a service holding the same list replaces the local copy so both share
     * one object. Finally it starts any track requested by the launch intent.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            // serviceRef.get() can yield null here; updatePlaybackState and the checks below test
            // audioService before using it.
            Radio53350.this.audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            Radio53350.this.serviceBound = true;
            updatePlaybackState();

            if ((audioService != null) && isPlaylistActive() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                startBlink();
            }

            if (currentPlaylist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks takes this list without auto-starting, so binding alone
                // never starts sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already plays an equal list, its instance is adopted
                    // together with its current index and state, and the adapter is pointed at it
                    // so highlighted rows match what is playing.
                    if (currentPlaylist.isSameAs(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A launch-intent track wins over playFirstOnConnect, and both flags are cleared
                // so a reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    Radio53350.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    Radio53350.this.playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect, keeps the cache service and points it at "audio_cache.dat", then merges in this
     * screen's "Radio53350_cache.dat". The disconnect handler drops the binding holder.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio53350_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each tick flips timeText between visible and invisible, which makes a paused position blink;
     * stopBlink restores visibility after stopping the controller.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeText != null) {
                timeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Shows the service position and reschedules itself one second later only while the service
     * reports playing, so it stops by itself on pause or stop. It posts through the seek bar when
     * one exists and otherwise through timeText. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Completes a fetch started from DIALOG_GET_TRACK_INFO. It first clears backgroundTask and
     * trackInfoItem so the finished request is not saved or restarted, then on the UI thread
     * removes the progress dialog, fills the track-info fields and shows DIALOG_TRACK_INFO.
     */
    void showTrackInfo(final AudioItem item, final ItemInfo info) {
        backgroundTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Radio53350.this.removeDialog(DIALOG_GET_TRACK_INFO);

                    // ItemInfo.empty() is compared by reference, so only that shared instance or
                    // null counts as "no info".
                    if (info == null || info == ItemInfo.empty()) {
                        Radio53350.this.trackInfoTitle = item.title;
                        Radio53350.this.trackInfoShoutcast = "";
                    } else {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A non-empty summary goes after a blank line: title "Song" with summary
                        // "Live set" becomes "Song", two separators, then "Live set".
                        Radio53350.this.trackInfoTitle = info.getSummary().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSummary() : item.title;

                        // Builds five lines, one per string resource: on or off air depending on
                        // info.live, bitrate with sample rate, listeners, peak listeners and
                        // maximum listeners.
                        String shoutcastText = Radio53350.this.getString(info.live != 0 ? R.string.stream_info_on_air : R.string.stream_info_off_air) +
                                lineSeparator +
                                Radio53350.this.getString(R.string.stream_info_bitrate_sample_rate, info.bitrate, info.sampleRate) +
                                lineSeparator +
                                Radio53350.this.getString(R.string.stream_info_listeners, info.listenersOrChannels) +
                                lineSeparator +
                                Radio53350.this.getString(R.string.stream_info_peak_listeners, info.peakListenersOrSeconds) +
                                lineSeparator +
                                Radio53350.this.getString(R.string.stream_info_max_listeners, info.maxListenersOrBytes);

                        Radio53350.this.trackInfoShoutcast = shoutcastText;
                    }

                    // Artist, album and year are emptied, so onPrepareDialog hides those three
                    // sections for every item shown here.
                    Radio53350.this.trackInfoArtist = "";
                    Radio53350.this.trackInfoAlbum = "";
                    Radio53350.this.trackInfoYear = "";
                    Radio53350.this.trackInfoDescription = item.description;
                    Radio53350.this.trackInfoScrollY = 0;
                    Radio53350.this.showingTrackInfo = true;
                    Radio53350.this.showDialog(DIALOG_TRACK_INFO);
                    Radio53350.this.isNewSource(item.uri);
                }
            });
        }
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for the setRingtone toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeName(int mediaType) {
        switch (mediaType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.type_ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.type_notification);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.type_alarm);

            default:
                throw new IllegalArgumentException("Invalid type: " + mediaType);
        }
    }

    /**
     * From Android M on, the system's write-settings grant decides; on older versions the method
     * returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Radio53350.this);
        }

        return true;
    }

    /**
     * First step when settings cannot be written. It stores the request, explains why, and on OK
     * opens the system write-settings screen with request code 50. onActivityResult then resumes
     * through requestSetRingtone. Cancel or the negative button drops the pending request.
     */
    private void requestWriteSettings(int type, final int position) {
        permissionRequestCode = type;
        pendingItemPosition = position;

        String messageText = getString(R.string.write_settings_permission_rationale);
        showConfirmDialog(messageText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the write-settings page for this package only.
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app227891"));
                        Radio53350.this.startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, so callers tell them apart by the whichButton value in
     * their switch.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second step: needs WRITE_EXTERNAL_STORAGE. Without it the method shows a rationale or asks
     * directly, using the type (1 to 3) as the request code so onRequestPermissionsResult can map
     * the answer back. With the permission it sets the sound at once and clears the pending
     * request.
     */
    private void requestSetRingtone(int type, final int position) {
        permissionRequestCode = type;
        pendingItemPosition = position;

        if (ContextCompat.checkSelfPermission(Radio53350.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio53350.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String messageText = getString(R.string.write_external_storage_permission_rationale);
                showConfirmDialog(messageText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio53350.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingItemPosition = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(Radio53350.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and then only
     * has its text replaced.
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
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored before playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry carries the playlist position as its item id and the action as its group id (6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes.
     * Info needs a non-null item and ringtone also needs telephony. Invalid positions add nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            final AudioItem item = currentPlaylist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.menu_show_info);
            } else {
                menu.setHeaderTitle(R.string.context_menu_title);
            }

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

    /**
     * Decodes the group id as the action and the item id as the playlist position. Every handled
     * group returns true; an id of -1 or an unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int id = menuItem.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 6:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        // trackInfoItem must be set before showDialog, because onPrepareDialog
                        // reads it to choose and start the fetch.
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            case 1:
                if (canSetRingtone) {
                    // If settings are already writable, the flow goes straight to the
                    // storage-permission step; otherwise the write-settings screen comes first and
                    // onActivityResult continues it.
                    if (canWriteSettings()) {
                        requestSetRingtone(1, id);
                    } else {
                        requestWriteSettings(1, id);
                    }
                }
                break;

            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestSetRingtone(2, id);
                    } else {
                        requestWriteSettings(2, id);
                    }
                }
                break;

            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestSetRingtone(3, id);
                    } else {
                        requestWriteSettings(3, id);
                    }
                }
                break;

            case 4:
                if (canShare) {
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(id);
                        if (audioItem != null) {
                            String shareMessage = buildTrackTitle(audioItem);
                            // buildTrackTitle returns "" for an item with neither title nor uri,
                            // and then the generic share text is used.
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.share_track, ShareTextHelper.getShareText(this, defaultTitleRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(Radio53350.this, R.string.no_track, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio53350.this, R.string.no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download-then-play for downloadable non-stream items. It builds a PendingIntent to
            // AudioService's PLAY action with track index, player type, playlist id, manager
            // prefix and title, plus a nested PendingIntent that reloads
            // "Radio53350_playlist.json". Both are handed to the cache service, directly when
            // bound or through a DOWNLOAD intent otherwise.
            case 11:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream()) {
                        Intent playIntent;
                        // Each PendingIntent gets its own IdGenerator.next() request code; the
                        // system treats PendingIntents with equal intents and equal request codes
                        // as the same one.
                        int requestCode = IdGenerator.next();

                        Playlist playlist = currentPlaylist;
                        String trackTitle = audioItem.title;
                        playIntent = new Intent("com.mivorio.dev241078.app227891.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_MANAGER_PREFIX", Radio53350_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app227891.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Radio53350_PlaylistManager.createLoadIntent(this, "Radio53350_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // A null PendingIntent leaves nothing to hand to the cache service, so the
                        // user is told instead.
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY_INTENT", autoPlayIntent);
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

            // Same eligibility as group 11, but a plain download with AUTOPLAY false and no play
            // intent.
            case 12:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; with no binding this does nothing.
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Skips ahead only when the chosen row is the service's current track in this same
            // list; for other rows nothing happens.
            case 16:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                break;

            // For the current track in the active list, playback stops first; in both branches the
            // cached size of the uri is set to 0 when the cache service is bound. The list is
            // redrawn only when something changed.
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    boolean handled = false;

                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(currentPlaylist.getUri(id), 0);
                        }
                        handled = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(currentPlaylist.getUri(id), 0);
                            handled = true;
                        }
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the cached copy, through the bound service or through a DELETE intent when
            // unbound.
            case 19:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.title_radio_53350);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Creates the progress dialog, whose cancel aborts the running fetch and clears the request,
     * and the info dialog, whose OK and cancel both clear showingTrackInfo. Views are filled later
     * in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                d = pd;
                pd.setMessage(getString(R.string.loading_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a dialog with a live task clears the request here; showTrackInfo
                        // clears it on normal completion.
                        if (backgroundTask != null) {
                            backgroundTask.cancel(true);
                            backgroundTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                // Kept in a field because onPrepareDialog fills its children and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                d = new AlertDialog.Builder(Radio53350.this)
                        .setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Radio53350.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Radio53350.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                d = super.onCreateDialog(id);
        }

        return d;
    }

    /**
     * Runs on each showDialog. For DIALOG_TRACK_INFO it copies the fields into the view; for
     * DIALOG_GET_TRACK_INFO it starts the fetch that ends in showTrackInfo, or dismisses itself
     * when no item is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section has a header, a separator and a text view; all three are shown when
                // the value is non-empty and all three are set to GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View separator;
                    View box;

                    textView = (TextView) trackInfoView.findViewById(R.id.track_info_title);
                    if (textView != null) {
                        // A null or empty title shows the "untitled" string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.untitled));
                    }

                    box = trackInfoView.findViewById(R.id.artist_header);
                    separator = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (box != null) { box.setVisibility(View.VISIBLE); }
                        if (separator != null) { separator.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (box != null) { box.setVisibility(View.GONE); }
                        if (separator != null) { separator.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }

                    box = trackInfoView.findViewById(R.id.album_header);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (box != null) { box.setVisibility(View.VISIBLE); }
                        if (separator != null) { separator.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (box != null) { box.setVisibility(View.GONE); }
                        if (separator != null) { separator.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }

                    box = trackInfoView.findViewById(R.id.year_header);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (box != null) { box.setVisibility(View.VISIBLE); }
                        if (separator != null) { separator.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (box != null) { box.setVisibility(View.GONE); }
                        if (separator != null) { separator.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }

                    box = trackInfoView.findViewById(R.id.shoutcast_header);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (box != null) { box.setVisibility(View.VISIBLE); }
                        if (separator != null) { separator.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (box != null) { box.setVisibility(View.GONE); }
                        if (separator != null) { separator.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }

                    box = trackInfoView.findViewById(R.id.description_header);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (box != null) { box.setVisibility(View.VISIBLE); }
                        if (separator != null) { separator.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; trackInfoScrollY is 0 for a fresh fetch and the saved value
                            // after recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.track_info_scroller);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Radio53350.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (box != null) { box.setVisibility(View.GONE); }
                        if (separator != null) { separator.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }
                }
                break;

            case DIALOG_GET_TRACK_INFO: {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // A web-page uri that failed before (lastBadHtml) is not fetched again; empty
                    // info is shown instead. A null or empty result records its uri as failed.
                    if (audioItem.source.isStream()) {
                        // isNewSource is false for a null uri as well as for the last failed one.
                        if (Radio53350.this.isNewSource(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            BackgroundTask.Listener pageListener = new BackgroundTask.Listener() {
                                @Override
                                public void onInfoLoaded(ItemInfo info) {
                                    if (info == null || info == ItemInfo.empty()) {
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, info);
                                }
                            };
                            MediaSource mediaSource = new MediaSource(pageListener);
                            backgroundTask = mediaSource;
                            mediaSource.execute(new String[]{ audioItem.uri });
                            return;
                        }
                        // A stream that is blocked by isNewSource still opens the info dialog,
                        // with title and description only.
                        showTrackInfo(audioItem, ItemInfo.empty());
                        return;
                    }

                    // Non-stream items: assets are read from the APK and other uris by
                    // TrackLoadTask, and both report to the same listener.
                    trackInfoItem = audioItem;
                    BackgroundTask.Listener listener = new BackgroundTask.Listener() {
                        @Override
                        public void onInfoLoaded(ItemInfo info) {
                            showTrackInfo(audioItem, info);
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        backgroundTask = assetInfoTask;
                        try {
                            String assetUri = audioItem.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // With folder "music" and uri "a.mp3" the asset opened is
                                // "music/a.mp3"; a null or empty folder leaves the uri as it is.
                                assetUri = folder + "/" + assetUri;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetUri) });
                            return;
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the request is cleared and the dialog
                            // still shows empty info, posted to the UI thread like the other
                            // paths.
                            ex.printStackTrace();
                            backgroundTask = null;
                            trackInfoItem = null;

                            if (Radio53350.this.uiHandler != null) {
                                Radio53350.this.uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, ItemInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    TrackLoadTask trackLoadTask = new TrackLoadTask(listener);
                    backgroundTask = trackLoadTask;
                    trackLoadTask.execute(new String[]{ audioItem.uri });
                    return;
                }

                // No pending item, for example after recreation without a request, so the progress
                // dialog is removed by a posted call.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Radio53350.this.removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True for any non-null uri other than lastBadHtml; with lastBadHtml "x", "x" gives false and
     * "y" gives true.
     */
    private boolean isNewSource(String theUri) {
        return (theUri != null && !theUri.equals(lastBadHtml));
    }

    /**
     * Needs a bound cache service and a non-empty name; the name is resolved by the service's
     * getFilePath and checked on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Publishes a fresh builder-made playlist to the manager's static slot, then asks the manager
     * service to expand it from the four resource arrays and save it to
     * "Radio53350_playlist.json". The answer arrives as PLAYLIST_EXPANDED or ERROR, and both stop
     * the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio53350.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio53350_PlaylistManager.class);

        Playlist.Builder expander = new Playlist.Builder(this);
        expander.path = "Radio53350/radio_playlist_227891_241078_53350";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The shuffle mode carries over from the current list or the service, so expanding does
        // not reset it.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio53350_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID", R.array.radio_53350_files);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID", R.array.radio_53350_titles);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio_53350_descriptions);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio_53350_track_types);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio53350_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager for the saved JSON no older than maxAge milliseconds. PLAYLIST_LOADED
     * installs it, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio53350.PlaylistManager.action.LOAD", null, this,
                Radio53350_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio53350_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Applies the mode to the service and the local list, then persists its enum name under
     * "REPEAT_MODE", which PlaylistManagerReceiver reads back with valueOf after a load or expand.
     * commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Precedence: the local list's mode, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Updates the local list and the service's list, which can be the same object, and stores the
     * name under "PLAYLIST_MODE".
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Worked example: title "Song", album "Best", artist "Band" and year "1999" give "Song (Best,
     * Band, 1999)", and year alone gives "Song (1999)". Streams append the uri after a space.
     * Without a title the uri alone is used, and with neither an empty string is returned.
     */
    private String buildTrackTitle(AudioItem item) {
        String s = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        title += hasArtist ? ", " + artist : "";
                        title += hasYear ? ", " + year : "";
                    } else if (hasArtist) {
                        title += artist;
                        title += hasYear ? ", " + year : "";
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isStream()) {
                    title = (title.length() > 0 ? title + " " : title) + item.uri;
                }

                s = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }

        // The result is wrapped in the share_track string; an empty result stays "" so callers can
        // substitute their own fallback.
        return s.length() > 0 ? getString(R.string.share_track, s) : "";
    }

    // Adopts the service's current track into the new playlist when both hold the same list.
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service already holds an equal list, index adoption is skipped and only
                // the player state is copied.
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    // A different list stays with the service untouched: the method returns before
                    // setPlaylist.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // Finds the service's track in the new list. The service's index is kept if
                    // its item matches the current item; otherwise the item is searched, then its
                    // uri. For example, index 4 holding a different item than the one playing
                    // falls back to indexOf and indexOfUri, and -1 leaves the index unchanged.
                    int newPlace = servicePlaylist.getCurrentIndex();
                    if (newPlace == -1 || !AudioItem.areSame(servicePlaylist.getItem(newPlace), audioService.getCurrentItem())) {
                        AudioItem newItem = audioService.getCurrentItem();
                        if (newItem != null) {
                            newPlace = playlist.indexOf(newItem);
                            if (newPlace == -1) {
                                newPlace = playlist.indexOfUri(newItem.uri);
                            }
                        } else {
                            newPlace = -1;
                        }
                    }

                    if (playlist.isValidIndex(newPlace)) {
                        playlist.setCurrentIndex(newPlace);
                    }
                }

                playlist.playerState = audioService.getPlayerState();
            }

            // Reached with the service holding no list or an equal one; the new list replaces it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is, as "listIndex" in the activity's private
     * preferences, plus the player state and current track when a list exists. restoreScroll reads
     * "listIndex" back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int id = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (id == -1) {
                id = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", id);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, defaulting to 0; refreshList calls it after each adapter update.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-stream item, and
     * telephony for the ringtone type. Each failure shows its own toast. Otherwise
     * SetRingtoneService receives the item, the list folder and the type, and reports through
     * RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtone(final int position, final int type) {
        if (isStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.source.isStream()) {
                        Toast.makeText(Radio53350.this, getString(R.string.ringtone_not_local, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Radio53350.this, R.string.phone_unavailable, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Radio53350.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Radio53350.this, R.string.no_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio53350.this, R.string.no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio53350.this, getString(R.string.storage_not_mounted, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request codes 1 to 3 are the types passed by requestSetRingtone; only a granted first result
     * continues to setRingtone with the stored position. The pending pair is cleared after any
     * result, including codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingItemPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings. If writing is now allowed and a
        // request is pending, the flow continues with the storage-permission step; otherwise the
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingItemPosition != -1)) {
                    requestSetRingtone(permissionRequestCode, pendingItemPosition);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One preferences file holds the repeat and shuffle modes; it is separate from getPreferences,
     * which holds the scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app227891.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Hands currentPlaylist to the manager's static slot and asks it to write
     * "Radio53350_playlist.json"; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio53350.PlaylistManager.action.SAVE", null, this,
                Radio53350_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio53350_playlist.json");

        Radio53350_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio53350.themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.parent_class_names);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleColor) {
        // -1 means no body colour was found, so the toolbar keeps its background; the title colour
        // goes to applyTheme, where -1 means resolve it from the theme.
        if (bodyColor != -1) {
            toolbarColor = bodyColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.toolbar_layout);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_container));
    }

    /**
     * statusText keeps the text for the bundle and for "not playing" comparisons. The view is
     * looked up lazily because onStop nulls the field.
     */
    private void setNowPlayingText(String text) {
        statusText = text;

        if (nowPlayingText == null) {
            nowPlayingText = (TextView) findViewById(R.id.status_text);
        }
        if (nowPlayingText != null) {
            nowPlayingText.setText(text);
        }
    }

    /**
     * Order matters: toolbar and views first, then saved state, then the playlist, since loading
     * decisions read the restored showingTrackInfo and trackInfoItem. A busy manager leaves the
     * list empty until its broadcast arrives after onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcaster = LocalBroadcaster.getInstance(this);
        setToolbarTitle(R.string.title_radio_53350);
        ViewStub stub = (ViewStub) findViewById(R.id.toolbar_layout);
        if (stub != null) {
            stub.setLayoutResource(R.layout.audio_toolbar);
            // View.NO_ID leaves the inflated toolbar with the id from its own layout.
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

        if (previousButton == null) {
            previousButton = (ImageButton) findViewById(R.id.forward_button);
        }
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        boolean trackInfoRequested = false;

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleRes == -1) {
            defaultTitleRes = ShareTextHelper.getDefaultColor(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a fetch was pending when the activity was destroyed, which also
            // forces a fresh load below.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoRequested = (trackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setNowPlayingText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh creation, so a recreated activity does not start the track a
            // second time.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        if (!Radio53350_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.radio_53350_track_types, R.array.radio_53350_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A zero max age is passed while an info dialog is open or pending; otherwise a
                // saved list up to DateUtils.DAY_IN_MILLIS (86,400,000 ms) old is accepted.
                loadPlaylist(showingTrackInfo || trackInfoRequested ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Non-expandable lists are built synchronously from the resource arrays and shown
                // at once.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.path = "Radio53350/radio_playlist_227891_241078_53350";
                Playlist.Builder loaded = expander.withResources(this,
                        R.array.radio_53350_files,
                        R.array.radio_53350_titles,
                        R.array.radio_53350_descriptions,
                        R.array.radio_53350_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();

                currentPlaylist = loaded.build();
                refreshList();
            }
        } else {
            // The manager is still working and its result will come by broadcast. Without saved
            // state the expandable flags are recomputed here; with saved state they came from the
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.radio_53350_track_types, R.array.radio_53350_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio53350_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_container));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyTheme(-1);
    }

    /**
     * Binds AudioService with the START action and player type 3, and registers each receiver only
     * if it is not already registered. The playback refresh at the end does nothing until
     * onServiceConnected has set audioService.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent playIntent = new Intent("com.mivorio.dev241078.app227891.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);

            bindService(playIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app227891.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcaster.register(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcaster.register(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app227891.Radio53350.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio53350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio53350.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio53350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio53350.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcaster.register(playlistManagerReceiver, filter);
            }
        }

        // Without a connected service this returns at once; onServiceConnected calls it again.
        updatePlaybackState();
    }

    @Override
    public void onPause() {
        super.onPause();
        savePosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For expandable lists, coming back re-syncs with the manager: status EXPANDED expands again,
     * and status SAVED reloads a saved list no older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBannerHelper.refresh();
            PlaylistStatus status = Radio53350_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Cancels any info fetch so its callback does not post to a destroyed activity, and drops the
     * service reference.
     */
    @Override
    public void onDestroy() {
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Acts only when the service holds this list. The now-playing text is set only while
     * nowPlayingText is null; the time is shown, and while playing the progress runnable is
     * removed and rescheduled so only one copy runs. The play buttons are updated in every case.
     */
    private void updatePlaybackState() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (nowPlayingText == null) {
                    setNowPlayingText(audioService.getNowPlayingText());
                }

                final int position = audioService.getPosition();

                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeText != null) {
                    timeText.removeCallbacks(progressUpdater);
                    timeText.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters all three receivers and drops view references. It then
     * stops the progress runnable, the blink and the refresh animation.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio53350_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still in progress is unbound too, since bindService already registered the
        // connection.
        if (serviceBound || serviceBindRequested) {
            unbindService(playServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcaster.unregister(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcaster.unregister(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcaster.unregister(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling these forces the lazy lookups in setNowPlayingText and resetProgress to find the
        // views again after the next start.
        nowPlayingText = null;
        seekBar = null;
        if (timeText != null) {
            timeText.removeCallbacks(progressUpdater);
        }
        stopBlink();

        stopRefreshAnimation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // 1 means handled here. Shuffle items and unknown ids leave 0, so super is also consulted
        // and its answer returned.
        int handled;

        switch (item.getItemId()) {
            case R.id.action_help:
                Toast.makeText(this, R.string.feature_unavailable, Toast.LENGTH_LONG).show();
                handled = 1;
                break;

            case R.id.action_refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = 1;
                break;

            case R.id.action_repeat_all:
                // The repeat items need a playlist; without one they fall through to super.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                } else {
                    handled = 0;
                }
                break;

            case R.id.action_repeat_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                } else {
                    handled = 0;
                }
                break;

            case R.id.action_repeat_one:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                } else {
                    handled = 0;
                }
                break;

            // Prefers the service's now-playing text unless it equals "not playing", appends the
            // uri for streams, and otherwise builds the text from the list's current item. An
            // empty result gets the generic share text.
            case R.id.action_share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String message = audioService.getNowPlayingText();
                    if (message != null && message.length() > 0 && !message.equals(getString(R.string.not_playing))) {
                        text = getString(R.string.share_track, message);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    text = buildTrackTitle(currentPlaylist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.share_track, ShareTextHelper.getShareText(this, defaultTitleRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = 1;
                break;
            }

            case R.id.action_sequential:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = 0;
                break;

            case R.id.action_shuffle:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = 0;
                break;

            case R.id.forward_button:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = 1;
                break;

            default:
                handled = 0;
                break;
        }

        return handled != 0 || super.onOptionsItemSelected(item);
    }

    /**
     * The share action is either always shown with its icon or removed. The refresh item is kept
     * only when needRefreshAction is set, and any progress requested before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean handled = false;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_options, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.action_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_white_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.action_share);
        }

        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.action_refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.action_refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, handled);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Without a menu item, the request is remembered in startProgressWhenReady for
     * onCreateOptionsMenu; with one, progress shows at once and the flag is cleared.
     */
    private void startRefreshAnimation() {
        boolean needProgress = true;

        if (refreshMenuItem != null) {
            MenuItemHelper.showProgress(refreshMenuItem);
            needProgress = false;
        }

        startProgressWhenReady = needProgress;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemHelper.hideProgress(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The view is found lazily and a missing one is ignored.
     */
    private void setTimeText(String time) {
        if (this.timeText == null) {
            this.timeText = (TextView) findViewById(R.id.time_text);
        }

        if (timeText != null) {
            timeText.setText(time);
        }
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stops blinking and makes the time visible again, since the blink may have left it invisible.
     * Without a timeText the controller is left running.
     */
    private void stopBlink() {
        if (blinkController != null && timeText != null) {
            blinkController.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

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
     * True only when the service holds a list equal to currentPlaylist. The receivers, the button
     * states and blinking all depend on it.
     */
    private boolean isPlaylistActive() {
        return (audioService != null &&
                currentPlaylist != null &&
                currentPlaylist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Selects the index in the list, fetches the item from the adapter and, when both item and
     * service exist, hands the list to the service and sends its play action with the index. An
     * unbound service is bound with the same intent; a bound one refreshes the controls.
     */
    private void playTrack(final int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (audioItem != null) {
            if (audioService != null) {
                Intent intent;

                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the field lets updatePlaybackState read the new track's now-playing
                // text, which it sets only while the field is null.
                nowPlayingText = null;

                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackState();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys here must match those read in onCreate, including "LastBad7Html". The scroll offset is
     * read live from the info view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.track_info_scroller);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll.
     * When the service is bound it consumes a pending autoplay, or plays the first track if
     * playFirstOnConnect is set.
     */
    private void refreshList() {
        PlaylistAdapter adapter;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    currentPlaylist,
                    R.layout.audio_item_53350));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreScroll();

        if (currentPlaylist != null) {
            if (audioService != null) {
                // A requested track plays only if the service is stopped or is paused on
                // another list, so a track already playing is not restarted. autoPlayTrack is
                // cleared either way.
                if (autoPlayTrack >= 0) {
                    boolean isActive = currentPlaylist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (playFirstOnConnect) {
                    boolean isActive = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
                        playTrack(0);
                    }
                } else {
                    // With no pending request, the method returns and playFirstOnConnect is left
                    // as it is.
                    return;
                }
                playFirstOnConnect = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Plays the list's current index, or 0 without a list, after handing the list to the
            // service.
            if (id == R.id.play_button) {
                if (audioService != null) {
                    Intent intent;

                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.rewind_button) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.forward_button) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.previous_track_button) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio53350.this, R.string.no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next_track_button) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.PlaylistAddMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio53350.this, R.string.no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.shuffle_button) {
                // Toggles between SEQUENTIAL and SHUFFLE starting from getPlaylistMode and toasts
                // the new state.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.shuffle_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.shuffle_off));
                }
            } else if (id == R.id.repeat_button) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF; a missing list or mode
                // counts as OFF.
                Playlist.RepeatMode repeatMode = (currentPlaylist != null && currentPlaylist.repeatMode != null) ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
            }
        }
    }

    /**
     * Active means playing this list. The play button is hidden while active and visible
     * otherwise; the rewind_button (nextButton) does the opposite.
     */
    private void updatePlayButtons(boolean playing) {
        final boolean active = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play_button);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (nextButton == null) {
            nextButton = (ImageButton) findViewById(R.id.rewind_button);
        }
        if (nextButton != null) {
            if (active) {
                nextButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A textColor of -1 resolves the colour from a theme attribute and keeps the previous value
     * when the attribute is missing. The accent starts as the text colour and is blended with the
     * theme colour when that resolves. The three transport buttons are tinted and both text views
     * recoloured.
     */
    private void applyTheme(int textColor) {
        if (textColor == -1) {
            int textColorAttr = ThemeAttrs.resolveAttribute(this, 2130969113);
            if (textColorAttr != 0) {
                this.textColor = ThemeAttrs.toColor(ThemeAttrs.getColor(this, textColorAttr));
            }
        } else {
            this.textColor = textColor;
        }

        this.accentColor = this.textColor;
        int accentAttr = ThemeAttrs.resolveAttribute(this, 2130969113);
        if (accentAttr != 0) {
            this.accentColor = ThemeAttrs.blend(ThemeAttrs.getColor(this, accentAttr), this.textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play_button);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.rewind_button);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) findViewById(R.id.time_text);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        imageView = (ImageView) findViewById(R.id.forward_button);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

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
     * Handles the manager's outcomes: LOADED and EXPANDED install its static playlist, NOT_LOADED
     * falls back to expanding, and ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app227891.Radio53350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;

                // The service's list is replaced afterwards only if the service exists and holds
                // no list or one equal to the current one, so a different list it is playing is
                // left alone.
                if (Radio53350.this.audioService == null ||
                        (Radio53350.this.audioService.getPlaylist() != null && !Radio53350.this.audioService.getPlaylist().isSameAs(currentPlaylist))) {
                    updateService = false;
                }

                // Repeat comes from the saved mode (OFF when none) and shuffle keeps the current
                // mode. The loaded list's own values are overwritten.
                final Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                final Playlist playlist = Radio53350_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = oldRepeatMode;
                    currentPlaylist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    // The loaded list is written back at once, carrying the modes that were just
                    // applied.
                    Radio53350.this.savePlaylist();

                    if (updateService) {
                        Radio53350.this.audioService.setPlaylist(currentPlaylist);
                        Radio53350.this.audioService.playerType = 3;
                    }

                    updatePlaybackState();
                    if (Radio53350.this.audioService != null && isPlaylistActive()
                            && Radio53350.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev241078.app227891.Radio53350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the list is rebuilt from its resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app227891.Radio53350.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install as for LOADED, without the save: expandPlaylist already asked the
                // manager to save after expanding. The refresh animation stops even when the
                // playlist is null.
                boolean updateService = true;

                if (Radio53350.this.audioService == null ||
                        (Radio53350.this.audioService.getPlaylist() != null && !Radio53350.this.audioService.getPlaylist().isSameAs(currentPlaylist))) {
                    updateService = false;
                }

                final Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                final Playlist playlist = Radio53350_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = oldRepeatMode;
                    currentPlaylist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(currentPlaylist);
                    refreshList();

                    if (updateService) {
                        Radio53350.this.audioService.setPlaylist(currentPlaylist);
                        Radio53350.this.audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev241078.app227891.Radio53350.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev241078.app227891.Radio53350.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Maps service broadcasts onto the controls. Every broadcast is ignored unless the service
     * holds this list, so another screen's playback never changes these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlayerState constant, because valueOf rejects any
                // other name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setNowPlayingText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlink();

                        // On stop, a status that is not "not playing" is cleared to empty.
                        if (statusText != null && !statusText.equals(getString(R.string.not_playing))) {
                            setNowPlayingText("");
                        }
                        break;

                    case Playing:
                        updatePlaybackState();
                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra defaults to 0, shown as the start of the track.
                    final int position = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.NOW_PLAYING_TEXT");
                // Empty text shows "not playing". While stopped, a status other than "not playing"
                // is kept instead of the new text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.not_playing);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.not_playing))) {
                            // An error message is already shown, so keep it
                            text = statusText;
                        }
                    }
                }
                setNowPlayingText(text);
            } else if ("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev241078.app227891.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.ERROR_MESSAGE");
                // Only non-null messages replace the status line.
                if (errorMessage != null) {
                    setNowPlayingText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each list item's cache record in the background. Flags follow whether the cached
     * file exists and caching is enabled, queued items download when auto-download is on, and the
     * current item's status follows the service. It returns whether anything changed, so
     * onPostExecute redraws only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio53350 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isActive = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When this list is not the service's, comparing against AudioItem.empty()
                    // keeps every item from counting as the current one.
                    final AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int len = activity.currentPlaylist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean active = item.isSameAs(currentItem);

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A record marked cached whose file is gone, or whose caching is
                                // disabled, loses its flag; a DOWNLOADED record is flagged when
                                // its file checks out and reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    boolean cacheValid = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (!cacheValid) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheValid = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (cacheValid) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Auto-download only starts queued items that are downloadable and
                                // not streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !active)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item gets STREAMING or PLAYING while the service plays
                            // and PAUSED while paused; a stopped service leaves it as it is.
                            if (isActive && active) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only file checks run. A valid cached record or a
                    // record not in DOWNLOADED state is skipped, and every other known record
                    // counts as a change.
                    int len = activity.currentPlaylist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean cacheValid = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (cacheValid) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean cacheValid = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (cacheValid) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * No redraw after cancellation, when nothing changed, or when the list view is gone.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
