/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService. The
 * playlist is built from string-array resources, or, when those resources call for expansion,
 * loaded, expanded and saved as a JSON file by Radio14491_PlaylistManager, which reports back
 * through local broadcasts. The player service is bound in onStart and unbound in onStop, and its
 * state comes back through AudioServiceReceiver, which updates the time text, the now-playing text
 * and the play buttons, while progressUpdater reposts itself every second during playback. The
 * context menu leads into several flows: ringtone setting behind storage and write-settings
 * permission steps that share pendingRequestCode and pendingTrackIndex, sharing, a two-dialog
 * track-info lookup, and cache downloads. autoPlayIndex and autoPlayPending hold a play request
 * until both the service and the playlist are present.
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
import unnamed.MediaSource;
import unnamed.MenuItemHelper;
import unnamed.PlaybackMode;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.ShareTextHelper;
import unnamed.ThemeAttrs;
import unnamed.TimeFormatter;
import unnamed.TrackLoadTask;
import unnamed.LocalBroadcaster;
import android.support.v4.content.ContextCompat;

/**
 * The activity is its own click listener for the toolbar buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter, so every user action on this screen runs through
 * the methods below.
 */
public class Radio14491 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids. showDialog(DIALOG_GETTING_TRACK_INFO) opens a progress dialog whose
     * onPrepareDialog starts the info lookup, and showTrackInfo later swaps it for
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These three codes serve as context-menu group ids, as permission request codes and as
     * selectors for the RingtoneManager type, so onRequestPermissionsResult can map a grant
     * straight back to the ringtone, notification or alarm path.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to retry the
     * pending ringtone request.
     */
    private static final int PERMISSION_GRANT_REQUEST_WRITE_SETTINGS = 50;

    private static boolean flag = true;

    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set from the LocalBinder when playerConnection connects and cleared in onDestroy; every use
     * checks it for null, because broadcasts and clicks can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Filled only by cacheConnection. While it is null, the cache context-menu actions fall back
     * to starting AudioCacheService with explicit intents.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcaster broadcastManager;
    /**
     * Cancelled and dropped in onStop so a reconciliation pass does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * Content view of the track-info dialog, inflated once in onCreateDialog and refilled by
     * onPrepareDialog each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description scroller. onSaveInstanceState reads it from the
     * live view and onPrepareDialog reapplies it after layout, so a rotation keeps the reader's
     * place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo, read by onPrepareDialog and carried
     * through the saved instance state. setTrackInfo sets artist, album and year to empty strings,
     * so those rows stay hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. It is non-null from the "show info" menu choice until
     * showTrackInfo runs, and it is saved as a parcelable so the lookup can resume after
     * recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running info loader. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    BackgroundTask loadTask;
    /**
     * Uri of the last stream whose info lookup came back empty. isNewHtml compares against it, so
     * that stream is not queried again and shows empty info at once.
     */
    volatile String lastHtml;

    /**
     * True when the resource arrays mark the playlist as expandable. It decides whether onStop
     * saves through the manager and whether onRestart reloads or re-expands, and it is kept in the
     * instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both the service and the playlist exist. onCreate
     * resets it to false, and each consumer clears it after use.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action of the options menu. It is null until onCreateOptionsMenu keeps that item,
     * and it also stays null when needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-animation request made before the menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is found.
     */
    private boolean startRefreshWhenActionReady;
    /**
     * Whether the refresh item stays in the options menu. It is set when the playlist is
     * expandable and is preserved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. Its OK and cancel handlers clear it, and
     * onPrepareDialog only fills the dialog while it is set.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheBindingHolder pendingDownload;

    /**
     * Found lazily in resetProgress and set to null in onStop. Every progress path checks it and,
     * when it is absent, falls back to updating only the time text.
     */
    private SeekBar seekBar;
    private TextView timeText;
    private TextView nowPlayingText;
    private ImageButton playPauseButton;
    private ImageButton skipBackButton;
    private ImageButton skipForwardButton;

    /**
     * -1 means not yet resolved. onCreate fills it from ShareTextHelper, and it feeds the fallback
     * share text.
     */
    int defaultTheme = -1;
    /**
     * Ringtone request code and track index carried across the permission dialogs and the system
     * settings screen. -1 means nothing is pending, and every outcome resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart with the playback mode read from PodcastPreferences.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * Both accent colours are overwritten by setAccentColor, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the swatch accent.
     */
    private int accentColor = -536870913;
    private int accentTextColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding turns true when bindService is
     * called and stays true until onStop, which stops onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches read when building the context menu and when handling its choices.
     * Ringtone, notification and alarm start false, so their items are not added unless these
     * fields are changed.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the pause blink, flipped on every blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread. Loader callbacks post through it so that dialog changes run on
     * the UI thread.
     */
    private final Handler mainHandler = new Handler();
    private int rotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" extra on a fresh start. It is consumed once,
     * either in onServiceConnected or in refreshPlaylistView, whichever finds both the service and
     * the playlist, and it is then reset to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Connection to the player service. On connect it syncs the UI, picks one shared playlist
     * object and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds a reference to the service instance, so the activity calls the
            // service directly instead of only through intents.
            audioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
            serviceBound = true;

            isTimeTextEnabled();
            updatePlaybackUi();

            // Coming back to a paused player of this playlist restarts the blinking time text, the
            // same signal the Paused broadcast gives.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // If the service already holds the same playlist, the activity takes over the
            // service's object so both sides see one current index. If the service holds none, the
            // activity's playlist is handed over. A different non-empty playlist in the service is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the active player service playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheEnabled());
                }
                isCacheEnabled();

                // A specific auto-play index wins over the generic auto-play flag, and both are
                // cleared. For example, autoPlayIndex 3 plays track 3 and returns, so track 0 is
                // not also started.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared. serviceBinding stays true, so onStart will not bind
            // again until onStop has unbound.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the shared cache file and merges this
     * screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio14491_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingDownload = null;
            isCacheEnabled();
        }
    };

    // Toggles the time text on and off while playback is paused
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeText != null) {
                // Each tick shows or hides the time text and then flips the phase, so two ticks
                // make one full blink.
                if (blinkVisible) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the player position and reposts itself after 1000 ms only while the service reports
     * playing, so the loop ends by itself on pause or stop. updatePlaybackUi starts it and onStop
     * removes it from the time text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                // A position of -1 means the player has none yet; the text then shows "0:00"
                // instead of a formatted time.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setStatusText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setStatusText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
                return;
            }
            // Without a seek bar only the time text is updated, and the repost goes through the
            // time text view instead.
            isTimeTextEnabled();
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                setStatusText(TimeFormatter.format(seekPosition));
            } else {
                setStatusText("0:00");
            }
            if (audioService.isPlaying()) {
                timeText.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * For example, title "Song", genre "Jazz", year "1999" and no artist give "Song (Jazz, 1999)".
     * A linked item then has its uri appended after a space. With no title only the uri is used,
     * without the parenthesis. A non-empty result is wrapped in a string-resource format, and a null
     * track gives an empty string.
     */
    private String formatTrackTitle(AudioItem track) {
        String trackTitle = "";
        if (track != null) {
            String format = track.title;
            if (format != null && format.length() > 0) {
                // The track's album field fills the genre slot of the title, and it comes first in
                // the parenthesis, before the year and the artist.
                boolean hasGenre = track.album != null && track.album.length() > 0;
                boolean hasYear = track.year != null && track.year.length() > 0;
                boolean hasArtist = track.artist != null && track.artist.length() > 0;
                if (hasGenre || hasYear || hasArtist) {
                    format += " (";
                    if (hasGenre) {
                        format += track.album;
                        if (hasYear) {
                            format += ", " + track.year;
                        }
                        if (hasArtist) {
                            format += ", " + track.artist;
                        }
                    } else {
                        if (hasYear) {
                            format += track.year;
                            if (hasArtist) {
                                format += ", " + track.artist;
                            }
                        } else if (hasArtist) {
                            format += track.artist;
                        }
                    }
                    format += ")";
                }
                // A stream track also gets its uri appended after the descriptive part, so the
                // shared text carries a playable address.
                if (track.isStream()) {
                    if (format.length() > 0) {
                        format += " ";
                    }
                    format += track.uri;
                }
                trackTitle = format;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = track.uri;
                }
            }
        }

        // An empty result lets the callers substitute the generic share text built by
        // ShareTextHelper.
        return trackTitle.length() > 0 ? getString(R.string.share_track, trackTitle) : "";
    }

    /**
     * Routes a ringtone, notification or alarm request through the storage permission. If the
     * permission is missing, it asks for it, first showing a rationale dialog when Android wants
     * one. The grant then arrives in onRequestPermissionsResult under the same request code. When
     * the permission is already granted, the ringtone is applied at once.
     */
    private void setRingtoneWithPermission(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.write_external_storage_permission_rationale), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // It uses the stored pendingRequestCode rather than the parameter,
                                // because this listener runs later from the dialog; the field
                                // still holds the value set on entry.
                                ActivityCompat.requestPermissions(Radio14491.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel, or any button other than OK, abandons the request, so a
                            // later permission result finds nothing pending.
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }

        // Storage permission granted, continue
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                applyRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_NOTIFICATION:
                applyRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_ALARM:
                applyRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as the
     * maximum age in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio14491.PlaylistManager.action.LOAD", null, this,
                Radio14491_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio14491_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from the loader callbacks. It clears the loader fields at once, then on the main
     * thread removes the progress dialog, stores the info, resets the scroll to the top and opens
     * the info dialog.
     */
    private void showTrackInfo(final AudioItem track, final ItemInfo shoutcast) {
        loadTask = null;
        pendingTrack = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(track, shoutcast);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, persists
     * it under PLAYLIST_MODE for getPlaylistMode, and shows a toast only for a non-empty message,
     * so the menu paths pass null and stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode. The service is told through setRepeatMode, and the value is
     * saved under REPEAT_MODE, which getRepeatMode and the repeat button read.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the trackInfo fields for onPrepareDialog. With real stream info the title gains the
     * summary after a blank line, and a five-line block is built: on or off air, bitrate and
     * sample rate, listeners, peak listeners and maximum listeners. Otherwise only the title and
     * description are used.
     */
    private void setTrackInfo(AudioItem track, ItemInfo shoutcast) {
        String shoutcastString;
        if (shoutcast != null && shoutcast != ItemInfo.empty()) {
            String lineBreak = System.getProperty("line.separator");
            // An empty summary keeps the bare title. For example, summary "Live jazz" gives the
            // title, two line separators, then "Live jazz".
            trackInfoTitle = shoutcast.getSummary().length() > 0 ? track.title + lineBreak + lineBreak + shoutcast.getSummary() : track.title;
            shoutcastString = new StringBuilder()
                    .append(getString(shoutcast.live != 0 ? R.string.stream_info_on_air : R.string.stream_info_off_air)).append(lineBreak)
                    .append(getString(R.string.stream_info_bitrate_sample_rate, Integer.valueOf(shoutcast.bitrate), Integer.valueOf(shoutcast.sampleRate)))
                    .append(lineBreak).append(getString(R.string.stream_info_listeners, Integer.valueOf(shoutcast.listenersOrChannels))).append(lineBreak)
                    .append(getString(R.string.stream_info_peak_listeners, Integer.valueOf(shoutcast.peakListenersOrSeconds))).append(lineBreak)
                    .append(getString(R.string.stream_info_max_listeners, Integer.valueOf(shoutcast.maxListenersOrBytes))).toString();
        } else {
            trackInfoTitle = track.title;
            shoutcastString = "";
        }
        trackInfoShoutcast = shoutcastString;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the button value; back or an
     * outside tap goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okCancel, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okCancel)
            .setNegativeButton(android.R.string.cancel, okCancel)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * Playing counts only when the service is playing this screen's playlist. In that case the
     * play button is hidden and the rewind button shown; otherwise the reverse, and the forward
     * button is not touched.
     */
    private void updatePlayButtons(boolean playing) {
        boolean willBePlaying = false;
        if (playing && isPlayingThisPlaylist()) {
            willBePlaying = true;
        }

        if (playPauseButton == null) {
            playPauseButton = (ImageButton) findViewById(R.id.play_button);
        }
        if (playPauseButton != null) {
            if (willBePlaying) {
                playPauseButton.setVisibility(View.GONE);
            } else {
                playPauseButton.setVisibility(View.VISIBLE);
            }
        }
        if (skipBackButton == null) {
            skipBackButton = (ImageButton) findViewById(R.id.rewind_button);
        }
        if (skipBackButton != null) {
            if (willBePlaying) {
                skipBackButton.setVisibility(View.VISIBLE);
                return;
            }
            skipBackButton.setVisibility(View.GONE);
        }
    }

    private static boolean isSeekBarEnabled() {
        return false;
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the file at the
     * service's path for that name exists on disk.
     */
    private boolean isCached(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null uri is never new. While lastHtml is null, any non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Stores the pending request and, on OK, opens the system write-settings screen for this
     * package. onActivityResult then retries setRingtoneWithPermission if the permission is
     * granted by then.
     */
    private void requestWriteSettings(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;
        showConfirmDialog(getString(R.string.write_settings_permission_rationale), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app227891"));
                        startActivityForResult(intent, PERMISSION_GRANT_REQUEST_WRITE_SETTINGS);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the player service, keeping the current track and player state
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist. When the service
        // already holds a playlist, the new one inherits its current index and player state before
        // it is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist equals the activity's previous one, the index is not
                // remapped. Otherwise the service playlist must be the same as the new one, or the
                // method returns without handing anything over.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    // When the service's index is unset or no longer points at the item being
                    // played, the new index is found by item and then by uri. For example, a track
                    // playing at index 4 in the old list that sits at index 2 in the new one gives
                    // 2.
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            position = newPlaylist.indexOf(track);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range leaves the new playlist's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses a single Toast, created lazily with empty text, so a new message replaces the text of
     * the last one. Empty and null messages are ignored.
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

    private static boolean isTimeTextEnabled() {
        return true;
    }

    /**
     * With -1 the accent is resolved from a theme attribute, and if that attribute does not
     * resolve, the previous accentColor stays. The text accent starts equal to the accent and is
     * blended with the attribute colour when there is one. Icons are tinted with SRC_IN so only
     * their shape takes the colour.
     */
    private void setAccentColor(int color) {
        if (color == -1) {
            int themeAttr = ThemeAttrs.resolveAttribute(this, 2130969113);
            if (themeAttr != 0) {
                color = ThemeAttrs.toColor(ThemeAttrs.getColor(this, themeAttr));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        accentTextColor = accentColor;
        int textAttr = ThemeAttrs.resolveAttribute(this, 2130969113);
        if (textAttr != 0) {
            accentTextColor = ThemeAttrs.blend(ThemeAttrs.getColor(this, textAttr), accentColor);
        }

        ImageView playPauseIcon = (ImageView) findViewById(R.id.play_button);
        if (playPauseIcon != null) {
            playPauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView skipBackIcon = (ImageView) findViewById(R.id.rewind_button);
        if (skipBackIcon != null) {
            skipBackIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView nowPlayingView = (TextView) findViewById(R.id.status_text);
        if (nowPlayingView != null) {
            nowPlayingView.setTextColor(accentColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_text);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }
        ImageView skipForwardIcon = (ImageView) findViewById(R.id.forward_button);
        if (skipForwardIcon != null) {
            skipForwardIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a stream, and, for a phone ringtone, that the device has a
     * phone. The first failing check shows a long toast, and when all pass SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void applyRingtone(int track, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Streams are rejected because only a local file can become a ringtone; the
                    // message names the requested type.
                    if (item.source.isStream()) {
                        Toast.makeText(this, getString(R.string.ringtone_not_local, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.phone_unavailable, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                    return;
                }
                Toast.makeText(this, R.string.no_track, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.storage_not_mounted, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Writes the position text, looking up the time view on first use.
     */
    private void setStatusText(String text) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_text);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Sets the local current index first, then starts the service's play action with that index
     * only if the adapter has an item there and the service is connected. The play request is sent
     * as a started-service intent and, when not yet bound, also used to bind.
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
            startService(intent); // Started as a service so playback persists

            // Clearing the cached view makes updatePlaybackUi look it up again and refetch the
            // now-playing text, because it only sets that text while nowPlayingText is null.
            nowPlayingText = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText mirrors what is shown; it is saved in the instance state and compared against the
     * "not playing" string by the receivers.
     */
    private void setNowPlayingText(String nowPlaying) {
        statusText = nowPlaying;
        if (nowPlayingText == null) {
            nowPlayingText = (TextView) findViewById(R.id.status_text);
        }
        if (nowPlayingText != null) {
            nowPlayingText.setText(nowPlaying);
        }
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Defaults to OFF when nothing is saved. valueOf throws for a stored name that matches no
     * RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any type other than alarm,
     * ringtone or notification throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.type_ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.type_notification;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.type_alarm;
        }
        return getString(resId);
    }

    /**
     * Produces "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty template playlist, hands it to the manager through a static setter, then
     * asks the manager to expand it from the four resource arrays and save the result to the JSON
     * file. The refresh spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops
     * it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio14491.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio14491_PlaylistManager.class);

        Playlist.Builder pb = new Playlist.Builder(this);
        pb.path = "Radio14491/radio_playlist_227891_241078_14491";
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode = getPlaylistMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.ownerClassName = getClass().getName();
        Radio14491_PlaylistManager.setPlaylist(pb.build());

        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID", R.array.radio_14491_files);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID", R.array.radio_14491_titles);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio_14491_descriptions);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio_14491_track_types);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio14491_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position and runs any deferred auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_item_14491));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // Auto-play a track requested before the playlist was ready
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped OR (paused AND another
                // playlist). A player paused on this same playlist is not restarted, and a playing
                // one is never interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayIndex);
                }
                // The index is consumed even when the player was busy, so one request never plays
                // later by surprise.
                autoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The app-wide preferences file that holds the shuffle and repeat modes; the scroll position
     * uses the activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app227891.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: the saved preference, then the activity playlist's mode, then the
     * service's mode, then SEQUENTIAL. A stored name that matches no ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedName = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode savedMode = savedName != null ? Playlist.ShuffleMode.valueOf(savedName) : null;
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.shuffleMode;
            } else if (audioService != null) {
                savedMode = audioService.getShuffleMode();
            } else {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedMode;
    }

    /**
     * Scrolls to the index saved by saveScrollPosition, or to 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, falling back to 0 when none is fully visible, plus the
     * playlist's player state and current index. It runs on pause and before a refresh.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops the blinker and forces the time text visible, so it never stays hidden mid-blink.
     */
    private void stopBlinking() {
        if (progressBlinker != null && timeText != null) {
            progressBlinker.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service's playlist is the same as this screen's; the broadcast receiver
     * and the button logic depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check for system settings, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns the seek bar, when present, and the time text to the start.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seek_bar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setStatusText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Without the menu item yet, the request is remembered and onCreateOptionsMenu starts the
     * spinner later.
     */
    private void startRefreshAnimation() {
        boolean startLater;
        if (refreshMenuItem != null) {
            MenuItemHelper.showProgress(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startRefreshWhenActionReady = startLater;
    }

    /**
     * Also clears the deferred request, so a menu built afterwards does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemHelper.hideProgress(refreshMenuItem);
        }
        startRefreshWhenActionReady = false;
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Acts only when the service plays this playlist. It shows the position, restarts the
     * one-second updater and sets the buttons; the existing callback is removed first so two
     * update loops never run at once.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (nowPlayingText == null) {
                    setNowPlayingText(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                setStatusText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                // Update the time every second
                if (audioService.isPlaying() && timeText != null) {
                    timeText.removeCallbacks(progressUpdater);
                    timeText.postDelayed(progressUpdater, 1000);
                }
            } else {
                setStatusText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter before asking it to
     * write the JSON file; PLAYLIST_SAVED reports the result.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio14491.PlaylistManager.action.SAVE", null, this,
                Radio14491_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio14491_playlist.json");
        Radio14491_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as no row, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item's group id encodes the action and its item id encodes the row, which
     * onContextItemSelected decodes. Group 6 shows info, groups 1 to 3 set sounds and group 4
     * shares; nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.menu_show_info);
            } else {
                menu.setHeaderTitle(R.string.context_menu_title);
            }
            // The ringtone entry also needs a phone, matching the check in applyRingtone.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(REQUEST_CODE_RINGTONE, position, 0, R.string.menu_set_ringtone);
            }
            if (notificationEnabled) {
                menu.add(REQUEST_CODE_NOTIFICATION, position, 0, R.string.menu_set_notification);
            }
            if (alarmEnabled) {
                menu.add(REQUEST_CODE_ALARM, position, 0, R.string.menu_set_alarm);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.menu_share_track);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.title_radio_14491);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.parent_class_names);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, the request is retried through the
        // storage-permission step when the permission is now held and a request is still pending;
        // otherwise it is dropped.
        if (requestCode == PERMISSION_GRANT_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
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
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands the activity's playlist to the service and starts its play action at the
        // current index, or at 0 without a playlist.
        if (id == R.id.play_button) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
                startService(intent); // Started as a service to persist without an active Activity
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.rewind_button) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.forward_button) {
            if (audioService != null) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.previous_track_button) {
            // When another playlist is playing, previous and next act only on the local playlist
            // and redraw the list, leaving the player untouched.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next_track_button) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.PlaylistAddMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.shuffle_button) {
            // Toggles based on the saved mode from getPlaylistMode, not on the live playlist, and
            // confirms with a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.shuffle_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.shuffle_off));
        } else if (id == R.id.repeat_button) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, a saved
            // ONE_TRACK becomes ALL_TRACKS with the "repeat all" toast.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // Items without a row index go to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 stores the track and opens the progress dialog, whose onPrepareDialog starts the
        // actual lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    pendingTrack = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            // Each sound type needs the write-settings permission first and the storage permission
            // next; when the feature is switched off the choice is consumed without effect.
            case REQUEST_CODE_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_RINGTONE, position);
                    } else {
                        requestWriteSettings(REQUEST_CODE_RINGTONE, position);
                    }
                }
                break;
            case REQUEST_CODE_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(REQUEST_CODE_NOTIFICATION, position);
                    }
                }
                break;
            case REQUEST_CODE_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_ALARM, position);
                    } else {
                        requestWriteSettings(REQUEST_CODE_ALARM, position);
                    }
                }
                break;
            // Shares the track's formatted title as plain text, or the generic text when the title
            // is empty.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String title = formatTrackTitle(track);
                            String text = title.length() == 0 ? getString(R.string.share_track, ShareTextHelper.getShareText(this, defaultTheme)) : title;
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
            // Group 11 downloads the track and plays it when done. The play intent carries the
            // row, playlist id, manager prefix, title and a PendingIntent that reloads the JSON
            // file. Fresh IdGenerator request codes keep these PendingIntents distinct, since
            // PendingIntent matching ignores extras.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.source.isStream()) {
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;

                        Intent playIntent = new Intent("com.mivorio.dev241078.app227891.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_MANAGER_PREFIX", Radio14491_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app227891.extra.TITLE", title);
                        }

                        // Lets the player reload the playlist if it was lost
                        Intent loadIntent = Radio14491_PlaylistManager.getLoadIntent(this, "Radio14491_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        // A null PendingIntent stops the download and shows a toast instead of
                        // starting it without a play hook.
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.cache_pending_intent_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads only, with AUTOPLAY false. Like group 11, it goes through the
            // bound cache service when present and through a started-service intent otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.source.isStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(track.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it this choice does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and next (groups 16 and 17) act only on the row currently playing in the
            // active playlist, and autostart is turned off first.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                break;
            // Stop halts the player when this row is the current track of the active playlist and
            // resets the cached size to 0. For any other row only the size is reset, and only if
            // the cache service is bound. The list redraws only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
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
            // Deleting goes through the bound cache service when present and otherwise through a
            // DELETE intent to AudioCacheService.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(track.uri);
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
     * Sets up the toolbar, buttons and list, restores the saved dialog and status state, then
     * either builds the playlist from resources or asks the manager to load it, and finally
     * applies colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcaster.getInstance(this);
        setToolbarTitle(R.string.title_radio_14491);

        // The toolbar stub is inflated with the audio toolbar; if inflation returns nothing, the
        // stub is hidden.
        ViewStub audioBuiltInStub = (ViewStub) findViewById(R.id.toolbar_layout);
        if (audioBuiltInStub != null) {
            audioBuiltInStub.setLayoutResource(R.layout.audio_toolbar);
            audioBuiltInStub.setInflatedId(View.NO_ID);
            if (audioBuiltInStub.inflate() == null) {
                audioBuiltInStub.setVisibility(View.GONE);
            }
        }
        if (playPauseButton == null) {
            playPauseButton = (ImageButton) findViewById(R.id.play_button);
        }
        if (playPauseButton != null) {
            playPauseButton.setOnClickListener(this);
        }
        if (skipBackButton == null) {
            skipBackButton = (ImageButton) findViewById(R.id.rewind_button);
        }
        if (skipBackButton != null) {
            skipBackButton.setOnClickListener(this);
        }
        if (skipForwardButton == null) {
            skipForwardButton = (ImageButton) findViewById(R.id.forward_button);
        }
        if (skipForwardButton != null) {
            skipForwardButton.setOnClickListener(this);
        }

        // The list uses fixed-size rows and a vertical linear layout whose scroll position is
        // saved and restored.
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTheme == -1) {
            defaultTheme = ShareTextHelper.getDefaultColor(this);
        }

        // Restore track info and status from the previous instance
        boolean hadTrackInfo;
        if (savedInstanceState != null) {
            hadTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hadTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A lookup that was still pending also counts as having had track info, which picks
            // the zero maximum age below.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                hadTrackInfo = true;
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
                setNowPlayingText(statusText);
            }
            startRefreshWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hadTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play is read only on a fresh start, so a rotation does not replay the requested
            // track.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from file with a one-day
        // maximum age (86400000 ms = 24 × 60 × 60 × 1000), or 0 when recreating with track info. A
        // non-expandable one is built from the resources at once.
        if (!Radio14491_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.radio_14491_track_types, R.array.radio_14491_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !hadTrackInfo ? 86400000L : 0L);
            } else {
                // Create playlist from the string array resources
                Playlist.Builder pb = new Playlist.Builder(this);
                pb.path = "Radio14491/radio_playlist_227891_241078_14491";
                Playlist.Builder tracksBuilder = pb.withResources(this, R.array.radio_14491_files, R.array.radio_14491_titles, R.array.radio_14491_descriptions, R.array.radio_14491_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the broadcasts will deliver the playlist. Only a fresh
            // start recomputes expandability, and a running expansion restarts the spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.radio_14491_track_types, R.array.radio_14491_files);
            }
            if (Radio14491_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_container));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks setAccentColor to resolve the accent from the theme until the toolbar swatch
        // arrives.
        setAccentColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Built once and reused; onPrepareDialog fills it on every show. OK and cancel both
            // clear showingTrackInfo so it is not reopened after recreation.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.loading_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the loader and clears the pending track,
                // so the late callback no longer reopens anything.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_options, menu);

        // The share action is pinned to the toolbar with its own icon; when sharing is off the
        // item is removed.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.action_share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_white_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.action_share);
        }

        // The refresh item exists only for expandable playlists, and a spinner request made
        // earlier is started now that the item is there.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.action_refresh);
            if (startRefreshWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.action_refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_container));
    }

    @Override
    public void onDestroy() {
        // Cancels the lookup and drops the service reference so later callbacks find nothing to
        // act on.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected;
        switch (item.getItemId()) {
            case R.id.action_help:
                Toast.makeText(this, R.string.feature_unavailable, Toast.LENGTH_LONG).show();
                itemSelected = true;
                break;
            case R.id.action_refresh:
                // Re-download the playlist
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                itemSelected = true;
                break;
            // The repeat items count as handled only when a playlist exists; otherwise the
            // superclass gets them.
            case R.id.action_repeat_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemSelected = true;
                    break;
                }
                itemSelected = false;
                break;
            case R.id.action_repeat_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemSelected = true;
                    break;
                }
                itemSelected = false;
                break;
            case R.id.action_repeat_one:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemSelected = true;
                    break;
                }
                itemSelected = false;
                break;
            // Prefers the service's now-playing text, unless it reads "not playing", with a stream
            // uri appended. Without an active track it formats the playlist's current item, and
            // when all are empty it falls back to the generic share text. For example, now-playing
            // "Song" on a stream gives the share text for "Song" followed by a space and the uri.
            case R.id.action_share: {
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.not_playing))) {
                        title = getString(R.string.share_track, nowPlaying);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isStream()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = formatTrackTitle(playlist.getCurrentItem());
                }
                String text = title.length() == 0 ? getString(R.string.share_track, ShareTextHelper.getShareText(this, defaultTheme)) : title;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                itemSelected = true;
                break;
            }
            // The shuffle items are applied silently and still reported as unhandled, so the
            // superclass also sees them.
            case R.id.action_sequential:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemSelected = false;
                break;
            case R.id.action_shuffle:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemSelected = false;
                break;
            case R.id.forward_button:
                if (audioService != null) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                itemSelected = true;
                break;
            default:
                itemSelected = false;
                break;
        }
        return itemSelected || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remember the list position and the current track
        saveScrollPosition();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section (artist, album, year, stream info, description) shows its header, line
            // and text when its value is non-empty and hides all three otherwise. An empty title
            // shows the "untitled" string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.track_info_title);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.untitled));
                }
                View artistMarginTop = trackInfoView.findViewById(R.id.artist_header);
                View artistMarginBottom = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistMarginTop != null) {
                        artistMarginTop.setVisibility(View.VISIBLE);
                    }
                    if (artistMarginBottom != null) {
                        artistMarginBottom.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistMarginTop != null) {
                        artistMarginTop.setVisibility(View.GONE);
                    }
                    if (artistMarginBottom != null) {
                        artistMarginBottom.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumMarginTop = trackInfoView.findViewById(R.id.album_header);
                View albumMarginBottom = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumMarginTop != null) {
                        albumMarginTop.setVisibility(View.VISIBLE);
                    }
                    if (albumMarginBottom != null) {
                        albumMarginBottom.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumMarginTop != null) {
                        albumMarginTop.setVisibility(View.GONE);
                    }
                    if (albumMarginBottom != null) {
                        albumMarginBottom.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearMarginTop = trackInfoView.findViewById(R.id.year_header);
                View yearMarginBottom = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearMarginTop != null) {
                        yearMarginTop.setVisibility(View.VISIBLE);
                    }
                    if (yearMarginBottom != null) {
                        yearMarginBottom.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearMarginTop != null) {
                        yearMarginTop.setVisibility(View.GONE);
                    }
                    if (yearMarginBottom != null) {
                        yearMarginBottom.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastMarginTop = trackInfoView.findViewById(R.id.shoutcast_header);
                View shoutcastMarginBottom = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastMarginTop != null) {
                        shoutcastMarginTop.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastMarginBottom != null) {
                        shoutcastMarginBottom.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastMarginTop != null) {
                        shoutcastMarginTop.setVisibility(View.GONE);
                    }
                    if (shoutcastMarginBottom != null) {
                        shoutcastMarginBottom.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View dividerMarginTop = trackInfoView.findViewById(R.id.description_header);
                View dividerMarginBottom = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (dividerMarginTop != null) {
                        dividerMarginTop.setVisibility(View.VISIBLE);
                    }
                    if (dividerMarginBottom != null) {
                        dividerMarginBottom.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once laid out
                        final ScrollView textScroll = (ScrollView) trackInfoView.findViewById(R.id.track_info_scroller);
                        if (textScroll != null) {
                            // Posting delays the scroll until the dialog has laid out its text; an
                            // immediate scrollTo on an unmeasured view would not take effect.
                            textScroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    textScroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (dividerMarginTop != null) {
                        dividerMarginTop.setVisibility(View.GONE);
                    }
                    if (dividerMarginBottom != null) {
                        dividerMarginBottom.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem track = pendingTrack;
            if (track != null) {
                // A stream is looked up only if its uri differs from the last one that gave
                // nothing; otherwise empty info is shown at once.
                if (track.source.isStream()) {
                    if (isNewHtml(track.uri)) {
                        pendingTrack = track;
                        MediaSource asyncTask = new MediaSource(new BackgroundTask.Listener() {
                            @Override
                            public void onInfoLoaded(ItemInfo result) {
                                ItemInfo info = (ItemInfo) result;
                                if (info == null || info == ItemInfo.empty()) {
                                    // An empty result records the uri, so repeated requests for
                                    // this stream skip the lookup.
                                    lastHtml = track.uri;
                                }
                                showTrackInfo(track, info);
                            }
                        });
                        loadTask = asyncTask;
                        asyncTask.execute(new String[] { track.uri });
                        return;
                    }
                    showTrackInfo(track, ItemInfo.empty());
                    return;
                }

                pendingTrack = track;
                BackgroundTask.Listener callback = new BackgroundTask.Listener() {
                    @Override
                    public void onInfoLoaded(ItemInfo result) {
                        showTrackInfo(track, result instanceof ItemInfo ? (ItemInfo) result : ItemInfo.empty());
                    }
                };
                // An asset track is read through a file descriptor inside the playlist's folder;
                // when the folder is null or empty the uri is used alone.
                if (track.isAsset()) {
                    AssetInfoTask asyncTask = new AssetInfoTask(callback);
                    loadTask = asyncTask;
                    try {
                        String fileName = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String fullPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        asyncTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        loadTask = null;
                        pendingTrack = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(track, ItemInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                TrackLoadTask asyncTask = new TrackLoadTask(callback);
                loadTask = asyncTask;
                asyncTask.execute(new String[] { track.uri });
                return;
            }
            // With nothing pending, such as after a recreation that finished the lookup, the
            // leftover progress dialog is removed.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant for one of the three codes applies the matching sound type to the stored track
        // index; denials do nothing, and the pending state is cleared in every case.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. If the manager has expanded but not saved, expansion
        // runs again; a saved playlist is reloaded with a one-day maximum age.
        if (playlistExpandable) {
            AdBannerHelper.refresh();
            PlaylistStatus status = Radio14491_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The pending lookup and the dialog text are saved so onCreate can reopen or resume the
        // info dialog. The scroll offset is read from the live view only while the dialog is
        // showing.
        if (pendingTrack != null) {
            state.putParcelable("GettingTrackInfo", pendingTrack);
        }
        state.putString("LastBad7Html", lastHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.track_info_scroller);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startRefreshWhenActionReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playback mode is reread on each start.
        streamMode = PodcastPreferences.getPlaybackMode(this);

        // Binding with the START action and PLAYER_TYPE 3; the binding flag blocks a second bind
        // until onStop resets it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev241078.app227891.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // The three receivers are registered once per start and removed in onStop, so broadcasts
        // only reach a started screen.
        if (audioReceiver == null) {
            IntentFilter audioIntent = new IntentFilter("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED");
            audioIntent.addAction("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntent.addAction("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED");
            audioIntent.addAction("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED");
            audioIntent.addAction("com.mivorio.dev241078.app227891.broadcast.ERROR");
            audioIntent.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.register(audioReceiver, audioIntent);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntent = new IntentFilter("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET");
            ringtoneIntent.addAction("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR");
            ringtoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.register(ringtoneReceiver, ringtoneIntent);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistIntent = new IntentFilter("com.mivorio.dev241078.app227891.Radio14491.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntent.addAction("com.mivorio.dev241078.app227891.Radio14491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntent.addAction("com.mivorio.dev241078.app227891.Radio14491.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntent.addAction("com.mivorio.dev241078.app227891.Radio14491.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntent.addAction("com.mivorio.dev241078.app227891.Radio14491.PlaylistManager.broadcast.ERROR");
            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.register(playlistReceiver, playlistIntent);
            }
        }

        // Brings the controls in line with a service that may have been bound during an earlier
        // start.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the current playlist to disk
        if (playlistExpandable && !Radio14491_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The unbind happens after a completed bind and also undoes a bind still in progress, so
        // the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Stops the update loop and the blink, and drops cached views so the next start looks them
        // up fresh.
        if (timeText != null) {
            timeText.removeCallbacks(progressUpdater);
        }
        stopBlinking();
        nowPlayingText = null;
        seekBar = null;

        // The spinner is stopped here, and onCreateOptionsMenu or a new refresh request starts it
        // again when needed.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int windowRGB, int accentRGB) {
        // A window colour of -1 leaves the toolbar colour unchanged; the accent is applied in
        // either case.
        if (windowRGB != -1) {
            toolbarColor = windowRGB;
            LinearLayout toolbar = (LinearLayout) findViewById(R.id.toolbar_layout);
            if (toolbar != null) {
                toolbar.setBackgroundColor(toolbarColor);
            }
        }
        setAccentColor(accentRGB);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app227891.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the activity's one,
     * "not loaded" triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app227891.Radio14491.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean attachToService = true;
                // Decided before the playlist is replaced. A missing service or a service holding
                // a different playlist blocks the direct hand-over, while a service with no
                // playlist allows it.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = false;
                }
                // The saved modes override whatever the file stored, so user choices survive a
                // reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio14491_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    // A freshly loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeTextEnabled();
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            // A playlist that could not be loaded from file is rebuilt by expansion instead.
            if ("com.mivorio.dev241078.app227891.Radio14491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev241078.app227891.Radio14491.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio14491_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
                return;
            }
            // Only an ERROR broadcast whose STATUS is ERROR_EXPANDING changes anything here.
            if (!"com.mivorio.dev241078.app227891.Radio14491.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app227891.Radio14491.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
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
            isCacheEnabled();
        }
    }

    /**
     * Mirrors player broadcasts onto the controls, but only while the service plays this playlist;
     * other playlists' events are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(stateStr)) {
                    // Preparing shows the new now-playing text, switches to the playing buttons,
                    // stops the blink and resets the progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setNowPlayingText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setStatusText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // A stop clears the now-playing text unless it already reads "not
                        // playing".
                        if (statusText != null && !statusText.equals(getString(R.string.not_playing))) {
                            setNowPlayingText("");
                        }
                        break;

                    case Playing:
                        isSeekBarEnabled();
                        isTimeTextEnabled();
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    // Pause keeps the position visible but blinks the time text.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Refresh the player buttons in the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setStatusText(TimeFormatter.format(seekPosition));
                    return;
                }
                isTimeTextEnabled();
                int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                setStatusText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "not playing". While the player is stopped and the display
                // shows something else, a new text is blanked instead.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.not_playing))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.not_playing);
                }
                setNowPlayingText(nowPlaying);
                return;
            }
            if (!"com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app227891.broadcast.ERROR".equals(action)) {
                // Errors replace the now-playing line with the service's message when one is sent.
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setNowPlayingText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * doInBackground dereferences this, so it has to be set before execute.
         */
        Radio14491 owner;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist ownerPlaylist = owner.playlist;
            boolean cacheChanged = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                boolean prefCacheAudioTracks = CachePrefs.isCacheEnabled();
                boolean prefAutoDownload = CachePrefs.isAutoDownloadEnabled();

                // With the service bound, each track's cache entry is checked against the files on
                // disk and against the player. Without it, only the file checks run.
                if (owner.audioService != null) {
                    boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentTrack = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;
                            boolean isSelectedTrack = track.isSameAs(currentTrack);
                            if (owner.audioCacheService.containsItem(trackUri)) {
                                CacheItem cache = owner.audioCacheService.getItem(trackUri);
                                // A cached flag is dropped when caching is switched off or the
                                // file is missing.
                                if (cache.cached) {
                                    if (!(prefCacheAudioTracks && owner.isCached(cache.fileName))) {
                                        owner.audioCacheService.setItemFlag(trackUri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (prefCacheAudioTracks && owner.isCached(cache.fileName)) {
                                        owner.audioCacheService.setItemFlag(trackUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState cacheState = cache.state;
                                // Queued entries start downloading when auto-download is on and
                                // the track is a downloadable non-stream.
                                if (prefAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isStream()) {
                                        owner.audioCacheService.download(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isSelectedTrack)) {
                                    owner.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The current track takes the player's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change when neither
                            // applies.
                            if (playingThisPlaylist && isSelectedTrack) {
                                CacheItem.CacheState playerState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        playerState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playerState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setItemStatus(trackUri, playerState);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;
                            if (owner.audioCacheService.containsItem(trackUri)) {
                                CacheItem cache = owner.audioCacheService.getItem(trackUri);
                                if (cache.cached) {
                                    if (prefCacheAudioTracks && owner.isCached(cache.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(trackUri, false);
                                } else {
                                    if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (prefCacheAudioTracks && owner.isCached(cache.fileName)) {
                                        owner.audioCacheService.setItemFlag(trackUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            // True when any entry changed; onPostExecute redraws the list only then.
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // A cancelled pass does not redraw the list, even if it had already changed entries.
            if (!isCancelled() && cacheChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
