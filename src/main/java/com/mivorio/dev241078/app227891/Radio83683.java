/*
 * Shows one radio playlist in a RecyclerView and controls the bound AudioService by sending it
 * start-service intents, while the service's local broadcasts keep the status text, position, seek
 * bar and buttons up to date. onStart binds the service and registers three local receivers, and
 * onStop saves the playlist, unbinds and unregisters them again. The playlist is either built
 * straight from resource arrays or, when it is expandable, loaded and expanded by
 * Radio83683_PlaylistManager. That manager passes the result back through a static slot plus a
 * broadcast that PlaylistManagerReceiver handles. A long press on a row opens a context menu whose
 * group id selects the action (track info, ringtone, share, cache download or delete) and whose
 * item id is the track index. Most handlers share the playlist, audioService,
 * pendingItem/pendingTask and permissionRequestCode/pendingTrackIndex fields, so each one checks
 * them for null or -1 first.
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
 * Acts as the click listener for the transport buttons, the row click listener and the row
 * context-menu listener of PlaylistAdapter. All three interfaces end up in playTrack or in intents
 * sent to AudioService and AudioCacheService.
 */
public class Radio83683 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean sharedFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Builds "radio_event" by lowercasing "Radio" and appending "_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Ids for the old managed-dialog API: showDialog creates each dialog once through
     * onCreateDialog, and onPrepareDialog refills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_BUSY = 3;

    /**
     * These three values do three jobs: context-menu group id, runtime-permission request code,
     * and the key that onRequestPermissionsResult and requestStoragePermission map to a
     * RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Set only in audioConnection.onServiceConnected, so it stays null until binding completes,
     * and each use checks it first; onDestroy drops it.
     */
    private AudioService audioService;
    /**
     * Assigned only by cacheConnection; while it is null, the cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is true after onServiceConnected, and serviceBinding is true from bindService
     * until onStop. onStart needs both to be false before it binds, so it never binds twice.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;

    private Playlist playlist;

    /**
     * True when the playlist comes from the playlist manager's file and expansion rather than
     * straight from resources. It is kept across recreation and controls the save in onStop and
     * the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack is -1 when no track was requested. It is read from the launching intent only
     * on a fresh create and is consumed by refreshPlaylistView or onServiceConnected, whichever
     * can play first.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item. progressPending
     * records a progress request made before that item existed, so the spinner can be started once
     * the menu is built.
     */
    private boolean refreshNeeded;
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    /**
     * Feature switches for the context menu and share actions; the ringtone, notification and
     * alarm entries are added only when their switch is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu forces the share item into the action bar with its own icon;
     * when false, it removes the item.
     */
    private boolean showActionIcon = true;

    private LocalBroadcaster broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private ImageButton playButton;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private TextView positionView;
    private TextView nowPlayingView;
    private SeekBar seekBar;
    private boolean titleBlinkVisible = false;
    private String statusText;
    private Toast toast = null;

    private Radio83683.CacheSyncTask cacheSyncTask;
    private CacheBindingHolder cacheLoader;

    /**
     * -1 means not resolved yet; onCreate fills it from ShareTextHelper.getDefaultColor, and the
     * share fallbacks pass it to ShareTextHelper.getShareText.
     */
    int defaultIconRes = -1;

    /**
     * Starting tint values; applyThemeColor replaces primaryColor when it is given a color or can
     * resolve one from the theme, and derives secondaryColor from it.
     */
    private int primaryColor = -0x20000001;
    private int secondaryColor = -0x20000001;
    /**
     * Last toolbar background passed to onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Pending ringtone-style request across the permission steps; both are -1 when nothing is
     * pending. They are set by requestSettingsPermission and requestStoragePermission and reset on
     * refusal, cancel, permission result or completion.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * State of the track-info dialog, written to the instance state and read back in onCreate so
     * the dialog and its scroll position survive recreation. pendingItem is non-null while a
     * lookup for the busy dialog is running.
     */
    boolean showingTrackInfo;
    private View infoDialogView;
    int infoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    AudioItem pendingItem;
    BackgroundTask pendingTask;
    /**
     * URI of the last stream whose info lookup came back empty; isDifferentHtml compares against
     * it so that stream is not queried again. It is volatile and is written from a posted
     * runnable.
     */
    volatile String lastBadHtml;

    /**
     * Guards against a second bindService while the first is still connecting.
     */
    private boolean serviceBinding = false;

    /**
     * Created when the activity is constructed and used to post dialog changes, so removeDialog
     * and showDialog run on the thread that owns this handler, not inside the calling callback.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate.
     */
    private int screenRotation = -1;

    /**
     * Request 50 is the system write-settings screen opened by requestSettingsPermission. If the
     * permission is now granted and a request is pending, the flow continues with the
     * storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Each service action is sent as a start-service
     * intent whose action string and target class come from the bound AudioService instance.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play_button) {
                // The play button first hands the local playlist to the service, then asks it to
                // play the playlist's current index, or index 0 when there is no playlist. Nothing
                // happens until the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.rewind_button) {
                // Like the play branch, this and the next branch do nothing before binding,
                // because the intent's action and class are read from the bound instance.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.forward_button) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.previous_track_button) {
                // Previous and next go through the service when it plays this list. Otherwise they
                // change the local list and redraw it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next_track_button) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getAddAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.PlaylistAddMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.shuffle_button) {
                // Toggles between the two shuffle modes: SEQUENTIAL becomes SHUFFLE, and any other
                // mode becomes SEQUENTIAL. The new mode is stored in the shared preferences and
                // confirmed with a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.shuffle_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.shuffle_off));
                }
            } else if (viewId == R.id.repeat_button) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or a null
                // repeatMode counts as OFF, so the first tap then gives ONE_TRACK. return and
                // break have the same effect here because nothing follows the switch.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_one_track));
                    return;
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
     * Builds the row menu. The group id encodes the action (6 info, 1 to 3 ringtone types, 4
     * share) and the item id carries the track index, which onContextItemSelected reads back. An
     * invalid index gives an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // Only a row with an item gets the info entry and a title header; a null item gets
                // the generic header and no info entry.
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.menu_show_info);
            } else {
                menu.setHeaderTitle(R.string.context_menu_title);
            }

            // The ringtone entry also needs a phone radio; isPhoneAvailable is false only when the
            // device reports no phone type.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(REQUEST_RINGTONE, index, 0, R.string.menu_set_ringtone);
            }
            if (notificationAllowed) {
                menu.add(REQUEST_NOTIFICATION, index, 0, R.string.menu_set_notification);
            }
            if (alarmAllowed) {
                menu.add(REQUEST_ALARM, index, 0, R.string.menu_set_alarm);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.menu_share_track);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Decodes the entry built in onCreateItemContextMenu: the group picks the action and the item
     * id is the track index. An item id of -1 and unknown groups go to super. Every handled group
     * returns true, even when its guards meant nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
            switch (groupId) {
            default:
                return super.onContextItemSelected(item);
            case 1:
                if (ringtoneAllowed) {
                    // When the app may already write system settings, only storage permission is
                    // left to check. Otherwise the write-settings screen comes first, and
                    // onActivityResult resumes the same request afterwards.
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestSettingsPermission(REQUEST_RINGTONE, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_NOTIFICATION, trackIndex);
                    } else {
                        requestSettingsPermission(REQUEST_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_ALARM, trackIndex);
                    } else {
                        requestSettingsPermission(REQUEST_ALARM, trackIndex);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Shares the formatted label of the row's track. When the label is empty, the share
            // text falls back to the app's own share text; a missing playlist or item shows a
            // toast and nothing is sent.
            case 4: {
                if (shareAllowed) {
                    AudioItem audioitem = null;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioitem = playlist.getItem(trackIndex);
                        if (audioitem != null) {
                            String shareText = formatTrackLabel(audioitem);
                            if (shareText.length() == 0) {
                                String appShareText = ShareTextHelper.getShareText(this, defaultIconRes);
                                shareText = getString(R.string.share_track, new Object[] {appShareText});
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            int messageRes = R.string.no_track;
                            Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        int messageRes = R.string.no_playlist;
                        Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Groups 16 and 17 act only when the row is the current track of the same playlist the
            // service holds. Auto-start is switched off before the service action is sent.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                }
                break;
            // When the row is the service's current track, playback is stopped and the cached size
            // for the URI is reset to 0. Any other row only has its size reset, and only when the
            // cache service is bound. The list is redrawn only when one of the two branches ran.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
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
            // Only items that are downloadable and not streams can be queued. A bound cache
            // service is called directly; otherwise a DOWNLOAD intent starts AudioCacheService
            // with auto-play off.
            case 12:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(trackIndex);
                    boolean downloadable = false;
                    if (audioitem != null) {
                        if (audioitem.isDownloadable() && !audioitem.source.isStream()) {
                            downloadable = true;
                        }
                    }
                    if (!downloadable) {
                        break;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.download(audioitem.uri);
                    }
                    else {
                        Intent downloadIntent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", audioitem.uri);
                        downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it this entry does nothing.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioitem = playlist.getItem(trackIndex);
                        if (audioitem != null) {
                            audioCacheService.cancelDownload(audioitem.uri);
                        }
                    }
                }
                break;
            // Builds a PendingIntent that would play this track on AudioService once the download
            // completes. It carries the playlist id, the manager's action prefix, the title and a
            // nested PendingIntent that reloads the saved playlist file.
            case 11: // download, then play
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(trackIndex);
                    boolean downloadable = false;
                    if (audioitem != null) {
                        if (audioitem.isDownloadable() && !audioitem.source.isStream()) {
                            downloadable = true;
                        }
                    }
                    if (!downloadable) {
                        break;
                    }
                    // Each PendingIntent gets its own request code from IdGenerator, so it is not
                    // matched to and reused for an earlier PendingIntent with an equal intent.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioitem.title;
                    Intent playIntent = new Intent("com.mivorio.dev241078.app227891.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_MANAGER_PREFIX", Radio83683_PlaylistManager.getActionPrefix());
                    // The title extra is left out when it is null or empty.
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev241078.app227891.extra.TITLE", title);
                    }
                    Intent intent = Radio83683_PlaylistManager.createLoadIntent(this, "Radio83683_playlist.json");
                    playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));
                    // The PendingIntent is handed to the cache service with auto-play on. When it
                    // cannot be created, a toast is shown and no download starts.
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioitem.uri, false, true, pendingIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", audioitem.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.cache_pending_intent_failed, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Deletes the cached copy, either through the bound service or with a DELETE intent
            // when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(trackIndex);
                    if (audioitem != null) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", audioitem.uri);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.deleteItem(audioitem.uri);
                        }
                    }
                }
                break;
            }

            } else if (playlist != null) {
                AudioItem audioitem = playlist.getItem(trackIndex);
                if (audioitem != null) {
                    pendingItem = audioitem;
                    showDialog(DIALOG_BUSY);
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: the toolbar stub is inflated before the buttons are looked up, the
     * RecyclerView gets its layout manager before any adapter, and the saved state is read before
     * the playlist source is chosen, because that choice depends on showingTrackInfo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcaster.getInstance(this);

        setToolbarTitle(R.string.title_radio_83683);

    	// The stub is inflated from audio_toolbar with an inflated id of -1 (View.NO_ID), so the
    	// inflated view keeps the id from its own layout; if inflation returns null, the stub is
    	// hidden.
    	ViewStub toolbarStub = (ViewStub) findViewById(R.id.toolbar_layout);
    	if (toolbarStub != null) {
    		toolbarStub.setLayoutResource(R.layout.audio_toolbar);
    		toolbarStub.setInflatedId(-1);
    		if (toolbarStub.inflate() == null) {
    			toolbarStub.setVisibility(View.GONE);
    		}
    	}

        // The button fields are looked up only when empty. nextButton holds the view with id
        // rewind_button and previousButton the one with id forward_button, and all three use this
        // activity as their click listener.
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

        // The layout must contain recycler_view, because the result is used without a null check.
        // Fixed size lets RecyclerView skip relayout when only row contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (defaultIconRes == -1) {
            defaultIconRes = ShareTextHelper.getDefaultColor(this);
        }

        boolean showInfo = false;

        // showInfo becomes true when the info dialog was open or a lookup was in flight, and the
        // load below uses it. The saved status text is shown again straight away.
        if (savedInstanceState != null) {
            showingTrackInfo = showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setNowPlayingText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent deepLinkIntent = getIntent();
        if (deepLinkIntent != null) {
            // The auto-play request is read only on a fresh create, so rotating the screen does
            // not start the track again.
            autoPlayTrack = savedInstanceState == null ? deepLinkIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            deepLinkIntent.getBooleanExtra("fromNotification", false);
        }

        // Load the playlist.
        autoPlayPending = false;
        // When the manager is not busy, an expandable playlist is loaded from its saved file with
        // a maximum age of 86,400,000 ms (24 hours). When the info dialog is showing or pending, 0
        // is passed instead, and the result arrives later in PlaylistManagerReceiver.
        boolean loading = Radio83683_PlaylistManager.isLoadingOrExpanding(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.radio_83683_track_types, R.array.radio_83683_files);
            if (playlistExpandable) {
                long maxAgeMillis = showingTrackInfo || showInfo ? 0 : 86400000L;
                refreshNeeded = true;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Radio83683/radio_playlist_227891_241078_83683";
                builder = builder.withResources(this, R.array.radio_83683_files, R.array.radio_83683_titles, R.array.radio_83683_descriptions, R.array.radio_83683_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView(); // set adapter
            }
        } else {
            // While the manager is still busy from an earlier instance, a fresh start only works
            // out whether the list is expandable and waits for the broadcast. An expansion in
            // progress shows the menu spinner, or marks it as pending if the menu does not exist
            // yet.
            if (savedInstanceState == null) {
                // Already loading or expanding.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.radio_83683_track_types, R.array.radio_83683_files);
            }
            if (Radio83683_PlaylistManager.isExpanding(this)) {
                startMenuProgress();
            }
        }

        // Volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.ad_container);
        AdBannerHelper.loadBanner(this, adContainer);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the tint from the theme attribute.
        applyThemeColor(-1);
    }

    /**
     * The info dialog keeps a reference to its inflated view so onPrepareDialog can fill it each
     * time. Its OK button and cancel both clear showingTrackInfo, so a closed dialog is not
     * restored later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
    	case DIALOG_TRACK_INFO:
            infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(Radio83683.this)
		        .setTitle(R.string.track_info_title)
		        .setView(infoDialogView)
		        .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
                            }
                        })
		        .setOnCancelListener(new DialogInterface.OnCancelListener() {
		        		public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
		        	})
		        .create();
    	case DIALOG_BUSY:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
			dialog.setIndeterminate(true);
			// Cancelling the busy dialog stops the lookup and removes the dialog, so the next
			// showDialog creates a new one; this clean-up runs only while a task is set.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
			            	pendingTask.cancel(true);
			            	pendingTask = null;
			            	pendingItem = null;
			            	removeDialog(DIALOG_BUSY);
			            }
    				}
				});
    		return dialog;
    	}
    	return super.onCreateDialog(id);
    }

    /**
     * Inflates the radio menu, then adjusts it. The refresh item is kept only when refreshNeeded
     * is true, and a spinner requested earlier (progressPending) is started on it now. The
     * three-argument super call belongs to MivorioActivity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();

    	inflater.inflate(R.menu.radio_options, menu);

        if (showActionIcon) {
            MenuItem item = menu.findItem(R.id.action_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_white_24dp);
                }
            }
        } else {
            // hide the action button
            menu.removeItem(R.id.action_share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.action_refresh);
            if (progressPending) {
                startMenuProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.action_refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the banner into the same container when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_container));
    }

    /**
     * Cancels any info lookup so its callback cannot show a dialog on a finished activity; the
     * binding itself was already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. consumed decides whether super also sees the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	String shareText;
        boolean consumed = false;

        switch (item.getItemId()) {
    	case R.id.action_help:
            Toast.makeText(this, R.string.feature_unavailable, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
    	case R.id.action_share:
                // Share text priority: the service's now-playing text wrapped in share_track,
                // unless it is empty or equals not_playing. A stream then appends a space and its
                // URI, for example now playing "X" on stream "u" gives share_track("X") + " u".
                // Without a service track, the label of the local current item is used, and an
                // empty result falls back to the app share text.
                shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    shareText = audioService.getNowPlayingText();

                    if (shareText == null || shareText.length() <= 0 || shareText.equals(getString(R.string.not_playing))) {
                        shareText = "";
                    } else {
                        shareText = getString(R.string.share_track, new Object[] {shareText});
                    }

                    AudioItem audioitem  = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.isStream()) {
                        String url = audioitem.uri;
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioitem = playlist.getCurrentItem();
                    shareText = formatTrackLabel(audioitem);
                }

                if (shareText.length() == 0) {
                    String appShareText = ShareTextHelper.getShareText(this, defaultIconRes);
                    shareText = getString(R.string.share_track, new Object[] {appShareText});
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                consumed = true;

                break;
    	// The scroll position is saved before expanding, so refreshPlaylistView can scroll back to
    	// it when the expanded list arrives.
    	case R.id.action_refresh:
    		saveListPosition();
    		expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
    	case R.id.forward_button:
    		if (audioService != null) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
    		}
    		consumed = true;
    		break;
    	// These two cases leave consumed false, so the item is also passed to super.
    	case R.id.action_sequential:
    		setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		break;
    	case R.id.action_shuffle:
    		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
    		break;
    	// The repeat items are consumed only when a playlist exists; otherwise they fall through
    	// to super.
    	case R.id.action_repeat_all:
    		if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;
    	case R.id.action_repeat_off:
    		if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
            break;
    	case R.id.action_repeat_one:
    		if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;
    	}

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list scroll position, player state and current track in the activity's
     * preferences every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
    	super.onPause();

        saveListPosition();
        
        retainingInstance = false;
    }

    /**
     * Fills the dialogs just before they are shown. The info dialog shows each optional section
     * only when its text is non-empty, and the busy dialog starts the lookup that ends in
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (infoDialogView != null) {
                    TextView labelView;

                    labelView = (TextView) infoDialogView.findViewById(R.id.track_info_title);
                    if (labelView != null) {
                        // A null or empty title shows the untitled string instead.
                        labelView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.untitled));
                    }

                    // Each optional section has a header, a divider line and a text view, and all
                    // three are shown or hidden together so no empty heading is left behind.
                    View headerView = infoDialogView.findViewById(R.id.artist_header);
                    View lineView = infoDialogView.findViewById(R.id.artist_line);
                    labelView = (TextView) infoDialogView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (labelView != null) {
                            labelView.setText(trackArtist);
                            labelView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (labelView != null) labelView.setVisibility(View.GONE);
                    }

                    headerView = infoDialogView.findViewById(R.id.album_header);
                    lineView = infoDialogView.findViewById(R.id.album_line);
                    labelView = (TextView) infoDialogView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (labelView != null) {
                            labelView.setText(trackAlbum);
                            labelView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (labelView != null) labelView.setVisibility(View.GONE);
                    }

                    headerView = infoDialogView.findViewById(R.id.year_header);
                    lineView = infoDialogView.findViewById(R.id.year_line);
                    labelView = (TextView) infoDialogView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (labelView != null) {
                            labelView.setText(trackYear);
                            labelView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (labelView != null) labelView.setVisibility(View.GONE);
                    }

                    headerView = infoDialogView.findViewById(R.id.shoutcast_header);
                    lineView = infoDialogView.findViewById(R.id.shoutcast_line);
                    labelView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (labelView != null) {
                            labelView.setText(trackShoutcast);
                            labelView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (labelView != null) labelView.setVisibility(View.GONE);
                    }

                    headerView = infoDialogView.findViewById(R.id.description_header);
                    lineView = infoDialogView.findViewById(R.id.description_line);
                    labelView = (TextView) infoDialogView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (labelView != null) {
                            labelView.setText(trackDescription);
                            labelView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // dialog has been laid out; scrolling before layout would have no
                            // content height to scroll into. infoScrollY is 0 for new info.
                            final ScrollView scroll = (ScrollView) infoDialogView.findViewById(R.id.track_info_scroller);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, infoScrollY);
                                        }
                                    });
                            }
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (labelView != null) labelView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_BUSY) {
            // Picks the lookup by item type. A stream uses MediaSource unless its URI is the last
            // one that failed, in which case empty info is shown at once. An asset gets an
            // AssetInfoTask on its file descriptor, and anything else gets a TrackLoadTask on the
            // URI. Each task is stored in pendingTask so cancel and onDestroy can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isStream()) {
                     if (isDifferentHtml(item.uri)) {
                         pendingItem = item;
                         MediaSource source = new MediaSource(new MediaSource.Listener() {
                                 @Override
                                 public void onInfoLoaded(ItemInfo info) {
                                     showTrackInfo(item, info);
                                 }
                             });
                         pendingTask = source;
                         source.execute(item.uri);
                     } else {
                         showTrackInfo(item, ItemInfo.empty());
                     }
                } else {
                    pendingItem = item;

                    TrackLoadTask.Listener listener = new TrackLoadTask.Listener() {
                            @Override
                            public void onInfoLoaded(ItemInfo info) {
                                showTrackInfo(item, info);
                            }
                        };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String file = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder plus the URI, for example
                            // folder "music" and URI "a.mp3" give "music/a.mp3"; an empty or null
                            // folder uses the URI alone.
                            if (folder != null && !"".equals(folder)) {
                                file = folder + "/" + file;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(file);
                            task.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ItemInfo.empty());
                                        }
                                    });
                            }
                        }
                    }
                    else {
                        TrackLoadTask task = new TrackLoadTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, there is nothing to look up, so removal of the busy dialog
                // is posted and runs after the current showDialog call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_BUSY);
        			}
        		    });
		}
            }
	}
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted request runs the ringtone service for the stored track with the type that matches
     * the request code. The pending request is cleared in every case, including codes handled by
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_RINGTONE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
        } break;
        case REQUEST_NOTIFICATION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
        } break;
        case REQUEST_ALARM: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
        } break;
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only an expandable playlist is refreshed here. The manager's stored status picks the step:
     * EXPANDED expands again, SAVED reloads the file with a 24-hour maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBannerHelper.refresh();
            PlaylistStatus status = Radio83683_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Records that the instance is being kept through a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate, including "LastBad7Html". The
     * scroll offset is read live from the dialog's scroller while it is showing, so the restored
     * dialog reopens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);

    	AudioItem item = pendingItem;
    	if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View scroll = infoDialogView.findViewById(R.id.track_info_scroller);
            if (scroll != null) {
                infoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START intent and player type 3 unless a binding exists or is
     * under way. It then registers the service, ringtone and playlist-manager receivers once each;
     * onStop unregisters them and sets the fields back to null.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a preference changed elsewhere takes effect when the user
        // returns.
        playerMode = PodcastPreferences.getPlaybackMode(this);


        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev241078.app227891.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app227891.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.register(audioServiceReceiver, filter);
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app227891.Radio83683.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio83683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio83683.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio83683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio83683.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.register(playlistManagerReceiver, filter);
            }
        }

        // NB. Service binding calls sync inside onServiceConnected.
        syncPlaybackState();

    }

    /**
     * Tears down what onStart set up. An expandable playlist is saved unless the manager is
     * already saving or expanding. The cache sync task is cancelled, the service is unbound even
     * if binding had not finished, receivers are removed, and the view fields are cleared so the
     * next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio83683_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is called whenever bindService was called, even before onServiceConnected,
        // so both flags are reset together.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregister(audioServiceReceiver);
            audioServiceReceiver = null;
        }


        if (ringtoneReceiver != null) {
            broadcastManager.unregister(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregister(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        nowPlayingView = null;
        seekBar = null;
        // Removes the pending once-a-second position update and stops the blink, leaving the
        // position text visible.
        if (positionView != null) {
            positionView.removeCallbacks(progressUpdater);
        }
        if (titleBlinker != null && positionView != null) {
            titleBlinker.stop();
            positionView.setVisibility(View.VISIBLE);
        }

        stopMenuProgress();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        int titleRes = R.string.title_radio_83683;
        return getString(titleRes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 leaves the toolbar color as it was; otherwise the color is stored and
     * painted on the toolbar_layout view. primaryText then goes to applyThemeColor, where -1 again
     * means use the theme attribute.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int primaryText) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout transport = (LinearLayout) findViewById(R.id.toolbar_layout);
            if (transport != null) {
                transport.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(primaryText);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before Android 6.0 (API 23) apps cannot be refused write-settings access at runtime, so the
     * check counts as passed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] array = getResources().getStringArray(R.array.parent_class_names);
        return array;
    }

    /**
     * A null path counts as not different, so a stream with a null URI skips the lookup and gets
     * empty info.
     */
    private boolean isDifferentHtml(String path) {
        return path != null && !path.equals(lastBadHtml);
    }

    /**
     * Treats the device as a phone when no TelephonyManager is returned; only PHONE_TYPE_NONE
     * makes it false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager != null ? manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
    }

    /**
     * Needs the bound cache service and a non-empty file name, then checks whether the file exists
     * at the path the cache service builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Applies the repeat mode to the service and the local playlist, then writes its name to the
     * shared preferences with commit, which writes synchronously. The menu passes a null prompt,
     * so no toast is shown there.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String prompt) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, which may be
     * the same object after onServiceConnected, and stores its name for getPlaylistMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String prompt) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws, and all callers here
     * pass one of the three types.
     */
    private String getRingtoneTypeName(int type) {
        int nameRes = 0;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            nameRes = R.string.type_ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameRes = R.string.type_notification;
            break;
        case RingtoneManager.TYPE_ALARM:
            nameRes = R.string.type_alarm;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(nameRes);
    }

    /**
     * Reuses one Toast, so quick repeated taps replace its text instead of queueing several
     * toasts.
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
     * Tints the play, rewind and forward buttons and colors the status and time texts. A color of
     * -1 resolves the tint from the theme attribute, and if that fails primaryColor keeps its
     * previous value. secondaryColor starts as primaryColor and becomes a blend of the theme color
     * with it when the attribute resolves.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int attr = ThemeAttrs.resolveAttribute(this, 2130969113);
            if (attr != 0) {
                color = ThemeAttrs.toColor(ThemeAttrs.getColor(this, attr));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;

        int attr = ThemeAttrs.resolveAttribute(this, 2130969113);
        if (attr != 0) {
            secondaryColor = ThemeAttrs.blend(ThemeAttrs.getColor(this, attr), primaryColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play_button);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.rewind_button);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_text);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        button = (ImageView) findViewById(R.id.forward_button);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Looks up the time text view lazily, because onStop clears other view fields and this one may
     * be asked for before it is cached.
     */
    private void setPositionText(String text) {
        if (positionView == null) {
            positionView = (TextView) findViewById(R.id.time_text);
        }
        if (positionView != null) {
            positionView.setText(text);
        }
    }

    /**
     * Refreshes the position text, and the seek bar when it is cached, then schedules itself again
     * one second later only while the service is playing, so the chain stops by itself on pause or
     * stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                AudioService audio = audioService;
                if (audio != null) {
                    if (seekBar != null) {
                        int position = audio.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setPositionText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setPositionText("0:00");
                        }
                        boolean playing = audio.isPlaying();
                        if (playing) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        int position = audio.getPosition();
                        if (position != -1) {
                            setPositionText(TimeFormatter.format(position));
                        } else {
                            setPositionText("0:00");
                        }
                        boolean playing = audio.isPlaying();
                        if (playing) {
                            positionView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }

        };

    /**
     * Toggles the visibility of the position text on each tick.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (positionView != null) {
                    // Each tick shows the text if the flag is true and then flips the flag, so the
                    // text alternates between visible and invisible; the stop paths set it back to
                    // VISIBLE.
                    positionView.setVisibility(titleBlinkVisible == true ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });

    /**
     * Updates the UI from the service only when the service holds this playlist. Pending updater
     * callbacks are removed before a new one is posted, so repeated calls cannot start two
     * once-a-second chains. It is also called from onServiceConnected, because at onStart the
     * binding usually has not finished.
     */
    private void syncPlaybackState() {
        AudioService audio = audioService;
        if (audio != null && isPlayingThisPlaylist()) {
            if (audio.hasTrack()) {
                // The now-playing text is fetched only when the view is not cached yet; playTrack
                // and onStop clear the field to force this.
                if (nowPlayingView == null) {
                    setNowPlayingText(audio.getNowPlayingText());
                }

                int position = audio.getPosition();
                if (position != -1) {
                    setPositionText(TimeFormatter.format(position));
                } else {
                    setPositionText("0:00");
                }
                if (audio.isPlaying() && positionView != null) {
                    positionView.removeCallbacks(progressUpdater);
                    positionView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setPositionText("0:00");
            }
            updateTransportButtons(audio.isPlaying());
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so onSaveInstanceState and the
     * Stopped handling still know what was shown.
     */
    private void setNowPlayingText(String text) {
        statusText = text;

        if (nowPlayingView == null) {
            nowPlayingView = (TextView) findViewById(R.id.status_text);
        }
        if (nowPlayingView != null) {
            nowPlayingView.setText(text);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, item not a stream, and a
     * phone for the ringtone type; each failure shows its own toast. Only then is
     * SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void startRingtoneService(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.storage_not_mounted, new Object[] {
                        getRingtoneTypeName(type)
                    }), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isStream()) {
                        Toast.makeText(this, getString(R.string.ringtone_not_local, new Object[] {
                                    getRingtoneTypeName(type)
                                }), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.phone_unavailable, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.no_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles; the negative button,
     * any other button id and cancel drop the request.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_rationale);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app227891"));
                        startActivityForResult(intent, 50);
                    } break;
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    } break;
                    default: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Stores the request, then makes sure storage-write permission is granted. Without it, a
     * rationale dialog or the system prompt asks for it, and the answer arrives in
     * onRequestPermissionsResult under the same code. With it, the ringtone service starts at once
     * and the request is cleared.
     */
    private void requestStoragePermission(final int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.write_external_storage_permission_rationale);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored request code as it is when OK is clicked, which
                                // is the code set at the start of this method unless another
                                // request replaced it in the meantime.
                                ActivityCompat.requestPermissions(Radio83683.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            } break;
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            } break;
                            default: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
            case REQUEST_RINGTONE: {
                startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
            } break;
            case REQUEST_NOTIFICATION: {
                startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            } break;
            case REQUEST_ALARM: {
                startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
            } break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id; the cancel
     * listener covers back or an outside touch.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    /**
     * For title "Song", artist "A" and year "1999", the text is "Song (A, 1999)". A stream adds "
     * " and then the URL. With no title, only the URL is used. A non-empty result goes through
     * share_text_with_extra, and an empty one is returned as it is.
     */
    private String formatTrackLabel(AudioItem audioitem) {
        StringBuilder result = new StringBuilder();
        if (audioitem != null) {
            String title = audioitem.title;
            if (title != null && title.length() > 0) {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the parts that are present go inside the brackets, separated by commas:
                // title "Song" with album "B" and year "1999" but no artist gives "Song (B,
                // 1999)", and title alone gives "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String label = title + " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                    result.append(label);
                } else {
                    result.append(title);
                }

                // Only streams get the URI appended after a space, since their URI is a playable
                // address.
                if (audioitem.isStream()) {
                    if (result.length() > 0) {
                        result.append(' ');
                    }
                    result.append(audioitem.uri);
                }
            } else {
                String url = audioitem.uri;
                if (url != null && url.length() > 0) {
                    result.append(audioitem.uri);
                }
            }
        }

        if (result.length() == 0) {
            return "";
        }
        return getString(R.string.share_track, new Object[] {result.toString()});
    }

    /**
     * While this playlist is playing, the play button is hidden and the rewind_button view is
     * shown; otherwise it is the other way round. Passing true still shows the stopped layout when
     * the service holds another playlist.
     */
    private void updateTransportButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play_button);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (nextButton == null) {
            nextButton = (ImageButton) findViewById(R.id.rewind_button);
        }
        if (nextButton != null) {
            if (playing) {
                nextButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True when the service is bound and holds a playlist that isSameAs the local one; it does not
     * check whether audio is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        AudioService audio = audioService;
        Playlist list = playlist;
        return audio != null && list != null && list.isSameAs(audio.getPlaylist());
    }
    
    /**
     * Scrolls back to the row stored by saveListPosition, or to the top when nothing was stored.
     */
    private void applyPreferences() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * When no row is fully visible, NO_POSITION is stored as 0. These values go to the activity's
     * own preferences, apart from the modes stored by getPrefs.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state and current track are stored next to the scroll
                        // position in the activity's own preferences.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A shared preference file, separate from getPreferences, that holds the repeat and shuffle
     * mode names.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app227891.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored mode name wins; Enum.valueOf throws for a name that is not a ShuffleMode constant.
     * Without a stored name, the mode comes from the local playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", null);
            if (name != null) {
                mode = Playlist.ShuffleMode.valueOf(name);
            }
        }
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
     * Puts a template playlist (path, modes, owner class) into the manager's static slot, then
     * asks the manager to expand the resource arrays into the JSON file and save it afterwards.
     * The result comes back as PLAYLIST_EXPANDED or ERROR, and the menu spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio83683.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio83683_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Radio83683/radio_playlist_227891_241078_83683";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio83683_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID", R.array.radio_83683_files);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID", R.array.radio_83683_titles);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio_83683_descriptions);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio_83683_track_types);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio83683_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startMenuProgress();
    }

    /**
     * Can be called from a lookup task's callback, so it clears the pending fields at once and
     * posts all dialog work to the handler. The posted code closes the busy dialog, fills the info
     * fields and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ItemInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_BUSY);

                    String shoutcastText = "";
                    String title = item.title;
                    // ItemInfo.empty() is compared by identity; any other info object adds its
                    // summary below the title after two line separators and builds the stream
                    // text. That text holds, one per line, on or off air, bitrate and sample rate,
                    // listeners, peak listeners and maximum listeners.
                    if (info != null && info != ItemInfo.empty()) {
                        final String LINE_BREAK = System.getProperty("line.separator");
                        String summary = info.getSummary();
                        if (summary.length() > 0) {
                            title += LINE_BREAK + LINE_BREAK + summary;
                        }
                        trackTitle = title;

                        int formatRes = info.live != 0 ? R.string.stream_info_on_air : R.string.stream_info_off_air;
                        shoutcastText += getString(formatRes);
                        shoutcastText += LINE_BREAK;
                        shoutcastText += getString(R.string.stream_info_bitrate_sample_rate,
                                new Object[] {
                                    Integer.valueOf(info.bitrate),
                                    Integer.valueOf(info.sampleRate)
                                });
                        shoutcastText += LINE_BREAK;
                        shoutcastText += getString(R.string.stream_info_listeners,
                                new Object[] {
                                    Integer.valueOf(info.listenersOrChannels)
                                });
                        shoutcastText += LINE_BREAK;
                        shoutcastText += getString(R.string.stream_info_peak_listeners,
                                new Object[] {
                                    Integer.valueOf(info.peakListenersOrSeconds)
                                });
                        shoutcastText += LINE_BREAK;
                        shoutcastText += getString(R.string.stream_info_max_listeners,
                                new Object[] {
                                    Integer.valueOf(info.maxListenersOrBytes)
                                });
                    } else {
                        trackTitle = title;
                    }
                    trackShoutcast = shoutcastText;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // and shows only title, stream info and description.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A stream that produced no info is remembered, so the next info request for
                    // the same URI skips the lookup.
                    if (item.source.isStream() && (info == null || info == ItemInfo.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Asks the manager to load the saved file if it is not older than maxAgeMillis. The answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio83683.PlaylistManager.action.LOAD", null,
                this, Radio83683_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio83683_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hides the spinner if the menu item exists and always clears the deferred request.
     */
    private void stopMenuProgress() {
        if (refreshMenuItem != null) {
            MenuItemHelper.hideProgress(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Without the menu item, the request is only recorded in progressPending, so
     * onCreateOptionsMenu can start the spinner once the item exists.
     */
    private void startMenuProgress() {
        boolean pending = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemHelper.showProgress(refreshMenuItem);
        }
        progressPending = pending;
    }

    /**
     * The manager reads the playlist from its static slot, so it must be set before the SAVE
     * intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio83683.PlaylistManager.action.SAVE", null,
                this, Radio83683_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio83683_playlist.json");
        Radio83683_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track.
     */
    private void syncPlaylists(Playlist newPlaylist) {
        // If the service already holds a playlist equal to the local one, only the player state is
        // copied before the hand-over. If the service's playlist is neither equal to the local one
        // nor the same list as the new one, the service is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when the item there is still the service's current
                    // item. Otherwise it looks for that item in the new list, first by item and
                    // then by URI; for example, a current item that moved from index 3 to index 5
                    // is found at 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one beyond the new list, leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
       Reads AudioService data and updates the UI.
    */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(state)) {
                // Stopped resets the seek bar and time, shows the play button, ends the blink and
                // blanks the status text unless it already reads not_playing.
                case Stopped: {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seek_bar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setPositionText("0:00");
                    updateTransportButtons(false);
                    if (titleBlinker != null && positionView != null) {
                        titleBlinker.stop();
                        positionView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.not_playing))) {
                        setNowPlayingText("");
                    }
                } break;
                case Preparing:
                    if (audioService != null) {
                        setNowPlayingText(audioService.getNowPlayingText());
                    }
                    updateTransportButtons(true);
                    if (titleBlinker != null && positionView != null) {
                        titleBlinker.stop();
                        positionView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setPositionText("0:00");
                    break;
                // Playing calls syncPlaybackState to restart the once-a-second updater and refresh
                // the text; Paused starts the blink so the frozen time flashes.
                case Playing: {
                    syncPlaybackState();
                    updateTransportButtons(true);
                    if (titleBlinker != null && positionView != null) {
                        titleBlinker.stop();
                        positionView.setVisibility(View.VISIBLE);
                    }
                } break;
                case Paused:
                    updateTransportButtons(false);
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                    break;
                default:
                    break;
                }

                // Every state change redraws all rows, so each row is bound again with the new
                // player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; the seek bar is updated only when it has been
                // looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setPositionText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                    setPositionText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.NOW_PLAYING_TEXT");
                // An empty text becomes not_playing. While the service is stopped and the status
                // shows something other than not_playing, the new text is replaced with an empty
                // string, so a late broadcast does not bring back a stopped track's title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.not_playing);
                }
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.not_playing))) {
                    nowPlaying = "";
                }
                setNowPlayingText(nowPlaying);
            }
            else if (!"com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app227891.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setNowPlayingText(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-item flags with the files on disk
     * and, when the service is bound, with its playback state. It returns a Boolean telling
     * whether anything changed, and onPostExecute redraws the list when it did. The activity field
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio83683 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged = false;
            Playlist list = activity.playlist;
            if (list != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean same = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = same ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each item, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item =  activity.playlist.getItem(i);
                        if (item != null) {
                            final String path = item.uri;
                            final boolean current = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                // A cached flag is cleared when caching is off or the file has
                                // gone. A DOWNLOADED item that is not flagged is flagged when its
                                // file exists, and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    boolean keep = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (!keep) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keep = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (keep) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item is downloaded when auto-download is on and the
                                // item is downloadable and not a stream. PLAYING or STREAMING on
                                // any item other than the service's current one in this playlist
                                // is changed to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !(same && current)) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED to
                            // match the service; when it is neither playing nor paused, continue
                            // leaves its status as it was.
                            if (same && current) {
                                final AudioCacheService cacheService = activity.audioCacheService;
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                cacheService.setItemStatus(path, state);
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file-based flag checks run, and items
                    // with no cache entry are skipped.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item =  activity.playlist.getItem(i);
                        if (item != null) {
                            final String path = item.uri;
                            if (activity.audioCacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.cached) {
                                    boolean keep = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (keep) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean keep = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (keep) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    final AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            return playlistChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the pass changed something and was not cancelled.
            Boolean playlistChanged = (Boolean) result;
            if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
     * Handles replies from the playlist manager. A loaded or expanded playlist replaces the local
     * one, gets its repeat and shuffle modes back from preferences and is handed to the service; a
     * failed load leads to an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app227891.Radio83683.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or holds the old local one, so the new list should replace it there
                // too.
                boolean serviceSamePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored repeat name defaults to OFF; Enum.valueOf throws for a name that is
                // not a RepeatMode constant.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newPlaylist = Radio83683_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylists(playlist);
                    refreshPlaylistView();
                    // A loaded list is written back at once.
                    savePlaylist();
                    if (serviceSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackState();
                    // A list that arrives while the service is paused on it starts the blink, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app227891.Radio83683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app227891.Radio83683.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceSamePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                // No save here, because expandPlaylist set SAVE_AFTER_EXPANDING. The spinner is
                // stopped even when the manager had no playlist to return.
                Playlist newPlaylist = Radio83683_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylists(playlist);
                    refreshPlaylistView();
                    if (serviceSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopMenuProgress();
            } else if ("com.mivorio.dev241078.app227891.Radio83683.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev241078.app227891.Radio83683.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by stopping the spinner;
                // PlaylistStatus.valueOf throws for a status name it does not know.
                String stateText = intent.getStringExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS");
                if (stateText != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateText);
                    switch (state) {
                    case ERROR_EXPANDING: {
                        stopMenuProgress();
                    } break;
                    default:
                        break;
                    }
                }
            }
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
     * Creates the adapter on the first call and otherwise swaps in the new playlist, then restores
     * the scroll position. Auto-play runs only once the service is bound; before that,
     * onServiceConnected handles it.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView rv = recyclerView;

        RecyclerView.Adapter adapter = rv.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_item_83683);
            rv.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        applyPreferences();

        if (playlist != null && audioService != null) {
            // A track requested by the intent plays only while the service is stopped, or paused
            // on a different playlist. The request is consumed in either case.
            if (autoPlayTrack >= 0) {
                boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a requested track, the first track plays only when autoPlayPending is
                // set.
                if (!autoPlayPending) {
                    return;
                }
                boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Sets the local current index even when the service is missing. The item is read through the
     * adapter, so an index with no item there sends nothing. The play intent carries the index,
     * and nowPlayingView is cleared so the status text is fetched again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Class serviceClass = audioService.getClass();
            Intent intent = new Intent(audioService.getPlayAction(), null, this, serviceClass);
            intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", index);
            startService(intent);
            nowPlayingView = null;
            // If the service is not bound yet, the same play intent is used to bind it, and
            // onServiceConnected refreshes the UI; otherwise the UI is synced right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackState();
            }
        }
    }

    /**
     * Gets the service from the LocalBinder's serviceRef, then updates the UI and works out which
     * playlist object the activity and the service share. A pending auto-play request is carried
     * out last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
    	@Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            syncPlaybackState();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one gets the local list. When the service
                // holds the same list, the activity adopts the service's object so both sides
                // share one current index and state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only serviceBound is reset; the audioService reference is kept until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connecting, it keeps the cache service, sets its current file to "audio_cache.dat" and
     * merges in this activity's "Radio83683_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
    	@Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio83683_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Disconnecting clears the bound flag and cacheLoader but leaves the audioCacheService
            // reference in place.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

}
