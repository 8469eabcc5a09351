/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * keeping a toolbar of play, rewind and forward buttons and a status and time text in step with
 * the service. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded and expanded by Radio88668_PlaylistManager, whose broadcasts reach
 * PlaylistManagerReceiver and hand the result over through that manager's shared playlist slot.
 * onStart binds the service and registers three local receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so broadcast-driven updates arrive only between those two calls.
 * Context menu items open a two-stage track info dialog (progress id 3, then result id 2), share a
 * track, manage cached downloads, or set a ringtone after a WRITE_SETTINGS and storage permission
 * round trip carried by pendingRequestType and pendingRequestValue.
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
import unnamed.MediaSource;
import unnamed.IdGenerator;
import unnamed.ItemInfo;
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
import android.support.v4.content.ContextCompat;

public class Radio88668 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the "material" parent can be reached.
     */
    private static MivorioActivity.ParentChecker adHelper = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTitleText. It is saved and restored with the instance state, and the
     * Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the not_playing string to
     * decide whether to blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcaster broadcastManager;
    /**
     * Cancelled and cleared in onStop; while it runs it reads playlist, audioService and
     * audioCacheService from the activity on a background thread.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's scroller. onSaveInstanceState reads it from the
     * live view, onPrepareDialog reapplies it after layout, and showTrackInfo resets it to 0 for a
     * fresh lookup.
     */
    int trackInfoScrollY;
    /**
     * Track info texts filled by showTrackInfo, rendered by onPrepareDialog for dialog 2 and
     * carried through the saved instance state under the TrackInfo keys; a null or empty value
     * hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup runs under dialog 3. It is set before showDialog(3) so
     * onPrepareDialog knows what to query, and cleared by showTrackInfo, by cancelling and by
     * failure. It is saved as GettingTrackInfo, and a restored non-null value makes onCreate load
     * an expandable playlist with max age 0.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfo nulls it once a result arrives.
     */
    BackgroundTask loadTask;
    /**
     * URL of the last stream whose lookup came back with no info. isDifferentHtml compares against
     * it, so asking again for that same stream shows the empty result at once instead of starting
     * another MediaSource task. It survives recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe an expandable playlist. When true the playlist comes
     * from the manager service, onStop saves it and onRestart reloads or re-expands it; when false
     * onCreate builds it directly and none of that runs.
     */
    private boolean playlistExpandable;
    /**
     * When true and both a playlist and the service are present, the first track is started once
     * and the flag is cleared; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for non-configuration data and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the inflated options menu, or null before the menu is built or when
     * the menu has no refresh action; the spinner helpers act on it only when present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed. onCreateOptionsMenu replays
     * it, and it is saved with the instance state so the spinner reappears after recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it follows playlistExpandable
     * and is saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 shows track info. The dialog's OK and cancel listeners clear it, and a
     * restored true value makes onCreate load an expandable playlist with max age 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBindingHolder cacheBindingHolder;
    private SeekBar seekBar;
    private TextView nowPlayingView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton rewindButton;
    private ImageButton forwardButton;
    /**
     * -1 means not chosen yet; onCreate replaces it with ShareTextHelper's default, and both share
     * actions pass it to ShareTextHelper.getShareText for their fallback text.
     */
    int accentColor = -1;
    /**
     * Request type and track index of a ringtone request waiting for a permission answer. -1 in
     * both means nothing is pending, and the paths that finish or abandon the request put both
     * back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestValue = -1;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * Both are recomputed by applyThemeColor, which onCreate calls; textColor keeps this initial
     * value only while neither a colour argument nor the theme attribute supplies one, and
     * secondaryColor starts from textColor.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true when audioConnection reports the service, bindRequested as soon as
     * bindService is called. onStop unbinds when either is set, so a bind that has not connected
     * yet is released too, and onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean downloadEnabled = false;
    private boolean removeEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the blink: the blink runnable shows the time text while this is true, hides it
     * otherwise, and flips it after each tick.
     */
    private boolean titleBlinking = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 when no default display is found.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. The service
     * connection or refreshPlaylistView consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, takes the service from the binder's serviceRef, syncs the toolbar and starts
     * blinking if the service is paused on our playlist. It then reconciles playlists: a non-empty
     * service playlist that isSameAs ours replaces our instance, so index and state come from the
     * service; an empty or missing one receives ours; a different one is left as it is. Finally a
     * pending auto-play fires once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            // A paused service shows the now-playing text blinking.
            if ((audioService != null) && isPlaylistPlaying() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if ((Radio88668.this.playlist != null) && (audioService != null)) {
                Playlist playlist = audioService.getPlaylist();
                if ((playlist != null) && (playlist.size() != 0)) {
                    if (Radio88668.this.playlist.isSameAs(playlist)) {
                        Radio88668.this.playlist = playlist;
                        // Player type 3 is the value this activity gives the service each time it
                        // hands over a playlist, here, in playTrack, in onClick and in the context
                        // actions.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Radio88668.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // autoPlayTrack wins over autoPlayPending; both are cleared here so the start
                // happens once even if refreshPlaylistView runs later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio88668.this.serviceBound = false;
        }
    };

    /**
     * Marks the cache service as bound, after which onContextItemSelected and CacheSyncTask call
     * it directly instead of sending DOWNLOAD or DELETE intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio88668_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheBindingHolder = null;
        }
    };

    /**
     * Each tick flips the time text between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the
     * view's layout space, so neighbouring toolbar views do not move while it blinks. Each stop in
     * this class is followed by setting the view visible, so it is not left hidden mid-blink.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Radio88668.this.nowPlayingView != null) {
                if (Radio88668.this.titleBlinking) {
                    Radio88668.this.nowPlayingView.setVisibility(0);

                } else {
                    Radio88668.this.nowPlayingView.setVisibility(4);
                }
                Radio88668.this.titleBlinking = !Radio88668.this.titleBlinking;
            }
        }
    });

    /**
     * Polls the service position, shows it as elapsed time, and reposts itself after 1000 ms while
     * the service reports playing, so the chain ends on its own after a pause or stop. A position
     * of -1 shows "0:00". When the seek bar is present it gets the same value and does the
     * posting; after onStop clears seekBar, the time view posts instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio88668.this.audioService != null) {
                if (Radio88668.this.seekBar != null) {
                    SeekBar seekBar = Radio88668.this.seekBar;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setNowPlayingText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setNowPlayingText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio88668.this.progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setNowPlayingText(TimeFormatter.format(position));
                    } else {
                        setNowPlayingText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        nowPlayingView.postDelayed(Radio88668.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track. Example: title "Song", album "Live", no artist and year
     * "1999" give "Song (Live, 1999)". Without a title the URL is used alone, and named items get
     * a space and their URL appended. A null item gives empty text. A non-empty result goes through
     * a format string resource.
     */
    private String formatTrackLabel(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            text = audioItem.title;
            if ((text != null) && (text.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Only the parts present go inside the brackets, comma-separated in album, artist,
                // year order; e.g. artist "Band" and year "2001" with no album give "Song (Band,
                // 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    String concat = text + " (";
                    if (hasAlbum) {
                        concat += album;
                        if (hasArtist) {
                            concat = concat + ", " + artist;
                        }
                        if (hasYear) {
                            concat = concat + ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            concat += artist;
                            if (hasYear) {
                                concat = concat + ", " + year;
                            }
                        } else if (hasYear) {
                            concat = concat + year;
                        }
                    }
                    text = concat + ")";
                }
                // The URL is appended for stream items only; a file item keeps just its title and
                // bracket, e.g. "Song (Live)".
                if (audioItem.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                // Without a title the URL alone becomes the text, or the text stays empty when the
                // URL is null or empty.
                text = "";
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                    text = audioItem.uri;
                }
            }
        }
        // An empty result stays empty instead of being formatted, which lets the share actions
        // detect it and fall back to ShareTextHelper's text.
        return text.length() > 0 ? getString(R.string.share_track, text) : "";
    }

    /**
     * Before API 23 there is no runtime WRITE_SETTINGS check, so this returns true; from 23 on it
     * asks Settings.System.canWrite. onContextItemSelected and onActivityResult use it to choose
     * between the ringtone path and the settings screen.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * requestType is a request type (1, 2 or 3) and trackIndex a track index. Both are stored first because the
     * answer arrives later, in onRequestPermissionsResult or onActivityResult, which read them
     * back. Types 1, 2 and 3 map to ringtone types 1, 2 and 4. Any other type does nothing here
     * but still clears the pending values.
     */
    private void setRingtoneWithPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingRequestValue = trackIndex;
        // 0 is PERMISSION_GRANTED. With storage access granted the ringtone is applied at once in
        // the else branch; otherwise storage access is requested first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When a rationale is due, the request is made only after OK (which == -1,
            // BUTTON_POSITIVE); Cancel or dismissing the dialog drops the pending pair. The
            // request code is pendingRequestType, read back in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.write_external_storage_permission_rationale), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case -1: {
                                ActivityCompat.requestPermissions(Radio88668.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio88668.this.pendingRequestType);
                                break;
                            }
                            default: {
                                Radio88668.this.pendingRequestType = -1;
                                Radio88668.this.pendingRequestValue = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio88668.this.pendingRequestType = -1;
                        Radio88668.this.pendingRequestValue = -1;
                    }
                });
                return;
            }
            // Request codes 1 to 3 equal the request types, so onRequestPermissionsResult can map
            // them to ringtone types 1, 2 and 4 and take the track from pendingRequestValue.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        else {
            // Types 1, 2 and 3 become ringtone types 1, 2 and 4, the values setRingtone and
            // getRingtoneTypeLabel accept.
            switch (requestType) {
                case 1: {
                    this.setRingtone(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.setRingtone(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.setRingtone(trackIndex, 4);
                    break;
                }
            }
            this.pendingRequestType = -1;
            this.pendingRequestValue = -1;
        }
    }

    /**
     * Stores the request, then asks through showConfirmDialog for WRITE_SETTINGS. OK opens the
     * system's manage-write-settings screen for this package with request code 50;
     * onActivityResult then re-checks canWriteSettings and, if granted, continues with
     * setRingtoneWithPermission using the stored type and index. Cancel or dismissal clears the
     * pending pair.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingRequestValue = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_rationale), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app227891"));
                        Radio88668.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Radio88668.this.pendingRequestType = -1;
                        Radio88668.this.pendingRequestValue = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio88668.this.pendingRequestType = -1;
                Radio88668.this.pendingRequestValue = -1;
            }
        });
    }

    /**
     * Asks the playlist manager service to load Radio88668_playlist.json, passing maxAgeMillis on
     * to it. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and NOT_LOADED triggers expandPlaylist. Callers pass 86400000 (24
     * hours) normally and 0 when onCreate restores an open or pending track info dialog.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio88668.PlaylistManager.action.LOAD", null, this, Radio88668_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio88668_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Called by the lookup task's listener with its result. loadTask and pendingTrack are cleared
     * at once, so a state save after this point does not restart the lookup. The UI work is posted
     * to handler, created with the activity and so bound to its thread, where dialog 3 is removed
     * and dialog 2 shown with the new texts.
     */
    void showTrackInfo(final AudioItem audioItem, final ItemInfo itemInfo) {
        this.loadTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastText;
                    Radio88668.this.removeDialog(3);
                    // The check uses reference identity, so only null or the very object
                    // ItemInfo.empty() returns counts as no info; then the title is the item's
                    // title alone and the stream section stays empty.
                    if ((itemInfo == null) || (itemInfo == ItemInfo.empty())) {
                        Radio88668.this.trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    else {
                        // With info, a non-empty summary goes under the title after a blank line,
                        // e.g. "Jazz FM", separator, separator, "Now: Song".
                        final String lineSeparator = System.getProperty("line.separator");
                        if (itemInfo.getSummary().length() > 0) {
                            Radio88668.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + itemInfo.getSummary();
                        }
                        else {
                            Radio88668.this.trackInfoTitle = audioItem.title;
                        }
                        // Five lines joined by the system line separator: on-air or off-air,
                        // bitrate with sample rate, listeners, peak listeners and max listeners,
                        // each from its own format string.
                        shoutcastText = Radio88668.this.getString((itemInfo.live != 0 ? R.string.stream_info_on_air : R.string.stream_info_off_air)) + lineSeparator + Radio88668.this.getString(R.string.stream_info_bitrate_sample_rate, new Object[] { itemInfo.bitrate, itemInfo.sampleRate }) + lineSeparator + Radio88668.this.getString(R.string.stream_info_listeners, new Object[] { itemInfo.listenersOrChannels }) + lineSeparator + Radio88668.this.getString(R.string.stream_info_peak_listeners, new Object[] { itemInfo.peakListenersOrSeconds }) + lineSeparator + Radio88668.this.getString(R.string.stream_info_max_listeners, new Object[] { itemInfo.maxListenersOrBytes });
                    }
                    Radio88668.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are reset to empty, so onPrepareDialog hides those
                    // three sections for any lookup that goes through here.
                    Radio88668.this.trackInfoArtist = "";
                    Radio88668.this.trackInfoAlbum = "";
                    Radio88668.this.trackInfoYear = "";
                    Radio88668.this.trackInfoDescription = audioItem.description;
                    Radio88668.this.trackInfoScrollY = 0;
                    Radio88668.this.showingTrackInfo = true;
                    Radio88668.this.showDialog(2);
                    // A stream that returned no info is remembered here, so the next request for
                    // it skips the network task through isDifferentHtml.
                    if (audioItem.source.isStream() && ((itemInfo == null) || (itemInfo == ItemInfo.empty()))) {
                        Radio88668.this.lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * True when there is a URL and it is not the last stream that returned no info; a null URL
     * gives false, so onPrepareDialog shows empty info without starting a task.
     */
    private boolean isDifferentHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument (-1 for
     * OK, -2 for Cancel); back or outside dismissal goes to the cancel listener instead. Callers
     * use the three outcomes to keep the pending-request fields consistent.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * visibility 1 means the service is playing our playlist: play is then hidden and rewind
     * shown; in every other case play is shown and rewind hidden. Callers pass the service's
     * playing state and the playlist check is added here; the forward button is not touched.
     */
    private void updateButtonVisibility(boolean isPlaying) {
        int visibility = 1;
        if (!isPlaying || !isPlaylistPlaying()) {
            visibility = 0;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play_button);
        }
        if (this.playButton != null) {
            if (visibility != 0) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.rewindButton == null) {
            this.rewindButton = (ImageButton) this.findViewById(R.id.rewind_button);
        }
        if (this.rewindButton != null) {
            if (visibility != 0) {
                this.rewindButton.setVisibility(View.VISIBLE);
            }
            else {
                this.rewindButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves the cache file name through the cache service, so it returns false when that
     * service is not bound, as well as for a null or empty name; CacheSyncTask uses it to check
     * that a cached entry still has its file.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    // Carries the service's current track and player state over to a freshly loaded playlist.
    private void mergePlaylistState(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // In the shown callers this.playlist is already the argument, so this asks whether
                // the service's list equals the new one; if so the new list keeps its own index
                // and only the player state is copied.
                if (!current.isEqualTo(this.playlist)) {
                    // A service list that is not the same playlist at all is left alone: nothing
                    // is copied and the service is not given the new list.
                    if (!current.isSameAs(playlist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the
                    // service's current item. Otherwise the item is searched in the new list,
                    // first as an item and then by URI; e.g. an index 2 that no longer matches,
                    // with the item now at position 5, gives 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 (item not found, or no current item) leaves the new list's
                    // current index as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = this.audioService.getPlayerState();
            }
            // Also reached when the service had no playlist, so the service adopts the new one.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, then stores it under
     * PLAYLIST_MODE, which getPlaylistMode reads before any playlist value; commit writes
     * synchronously, so a following read sees it. The toast appears only for a non-empty message,
     * and the options menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode: the service, our playlist and the
     * REPEAT_MODE preference are updated, and PlaylistManagerReceiver applies that preference to
     * each playlist it receives, defaulting to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }
    }

    /**
     * One Toast instance is created lazily and reused, so repeated taps replace its text instead
     * of queueing several toasts; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * color is a colour, or -1 to take it from the theme attribute; when that attribute does not
     * resolve, textColor keeps its previous value. The secondary colour falls back to textColor.
     * Icons are tinted with SRC_IN, so only their shape keeps, in the text colour.
     */
    private void applyThemeColor(final int color) {
        if (color == -1) {
            final int colorRes = ThemeAttrs.resolveAttribute(this, 2130969113);
            if (colorRes != 0) {
                this.textColor = ThemeAttrs.toColor(ThemeAttrs.getColor(this, colorRes));
            }
        }
        else {
            this.textColor = color;
        }
        this.secondaryColor = this.textColor;
        // The attribute is resolved again whichever branch ran; when it resolves, the secondary
        // colour comes from ThemeAttrs.blend of that colour and textColor, otherwise it equals
        // textColor.
        final int colorRes = ThemeAttrs.resolveAttribute(this, 2130969113);
        if (colorRes != 0) {
            this.secondaryColor = ThemeAttrs.blend(ThemeAttrs.getColor(this, colorRes), this.textColor);
        }
        // The buttons are tinted and the two texts coloured with the final textColor; views
        // missing from the layout are skipped.
        final ImageView playView = (ImageView) this.findViewById(R.id.play_button);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView rewindView = (ImageView) this.findViewById(R.id.rewind_button);
        if (rewindView != null) {
            rewindView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView statusTextView = (TextView) this.findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(this.textColor);
        }
        final TextView timeView = (TextView) this.findViewById(R.id.time_text);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }
        final ImageView forwardView = (ImageView) this.findViewById(R.id.forward_button);
        if (forwardView != null) {
            forwardView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * trackIndex is a track index and type a ringtone type (1, 2 or 4). The checks run in order: storage
     * mounted, playlist present, valid index, source not blocked, and a phone for type 1. Each
     * failure ends with a long toast. SetRingtoneService does the work and receives the item, the
     * playlist folder and the type.
     */
    private void setRingtone(final int trackIndex, final int type) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem itemAt;
                if (this.playlist.isValidIndex(trackIndex)) {
                    itemAt = this.playlist.getItem(trackIndex);
                }
                else {
                    itemAt = null;
                }
                if (itemAt != null) {
                    // Stream items are refused with a long toast naming the requested ringtone
                    // type.
                    if (itemAt.source.isStream()) {
                        Toast.makeText(this, this.getString(R.string.ringtone_not_local, new Object[]{ this.getRingtoneTypeLabel(type) }), 1).show();
                        return;
                    }
                    // Call ringtones (type 1) need a phone; notification and alarm types skip this
                    // check.
                    if (!hasPhone() && type == 1) {
                        Toast.makeText(this, R.string.phone_unavailable, 1).show();
                        return;
                    }
                    // onStart registers SetRingtoneReceiver for this service's RINGTONE_SET and
                    // ERROR broadcasts.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_ITEM", itemAt);
                    intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.no_track, 1).show();
                return;
            }
            Toast.makeText(this, R.string.no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.storage_not_mounted, new Object[]{ this.getRingtoneTypeLabel(type) }), 1).show();
    }

    /**
     * Looks up time_text on first use and caches it in nowPlayingView, the field the blink and
     * progress runnables also use.
     */
    private void setNowPlayingText(final String text) {
        if (this.nowPlayingView == null) {
            this.nowPlayingView = (TextView) this.findViewById(R.id.time_text);
        }
        if (this.nowPlayingView != null) {
            this.nowPlayingView.setText(text);
        }
    }

    /**
     * Marks the index as current on our playlist, then reads the item from the adapter, so
     * playback starts only after refreshPlaylistView has attached one and only with the service
     * available; playlistView from onCreate is dereferenced directly. titleView is nulled because
     * syncPlaybackUi sets the title only while it is null. If not bound yet, the same intent binds
     * the service (flag 1, BIND_AUTO_CREATE) and audioConnection syncs on connect.
     */
    private void playTrack(int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(currentIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, 1);
            }
            else {
                this.syncPlaybackUi();
            }
        }
    }

    /**
     * Keeps the text in statusText for saving and for comparison with not_playing, and writes it
     * to status_text, looked up and cached on first use.
     */
    private void setTitleText(String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.status_text);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelRes;
        if (type != 4) {
            switch (type) {
                default: {
                    throw new IllegalArgumentException("Invalid type: " + type);
                }
                case 1: {
                    labelRes = R.string.type_ringtone;
                    break;
                }
                case 2: {
                    labelRes = R.string.type_notification;
                    break;
                }
            }
        }
        else {
            labelRes = R.string.type_alarm;
        }
        return this.getString(labelRes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.title_radio_88668);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the parent_class_names string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.parent_class_names);
    }

    /**
     * Builds an empty playlist shell (path, AUTOMATIC expand mode, saved shuffle mode, repeat OFF,
     * owner class) and places it in the manager's static shared slot; the intent itself carries
     * only the four resource array ids, the file name and the save-after-expanding flag. The
     * refresh spinner starts here and stops on PLAYLIST_EXPANDED or an ERROR whose status is
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio88668.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio88668_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Radio88668/radio_playlist_227891_241078_88668";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio88668_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID", R.array.radio_88668_files);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID", R.array.radio_88668_titles);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio_88668_descriptions);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio_88668_track_types);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio88668_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showProgressAction();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return adHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Creates the adapter on first use, passing this activity for three of its arguments, or swaps
     * the playlist into the existing adapter, then restores the saved scroll position.
     */
    private void refreshPlaylistView() {
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_item_88668));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();
        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // a session already playing, or paused on our list, is not interrupted. autoPlayTrack is
        // consumed even when nothing was started; autoPlayPending is cleared after its check.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Named preference file under the AudioActivity name, holding PLAYLIST_MODE and REPEAT_MODE;
     * scroll position and player state go to getPreferences instead, which belongs to this
     * activity class alone.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev241078.app227891.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode wins; without one, our playlist's mode, then the service's, then SEQUENTIAL.
     * Enum valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else {
                if (this.audioService != null) {
                    mode = this.audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Scrolls to the index saved by saveScrollPosition, or to 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, returned when no row is fully visible, is stored as
     * 0. The playlist's player state and current index go into the same commit.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", first);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist isSameAs ours, whatever the player state; e.g. the service
     * paused on our list still gives true. The broadcast handlers and button state rely on it to
     * ignore playback of other playlists.
     */
    private boolean isPlaylistPlaying() {
        boolean playing;
        final boolean initial = playing = false;
        if (this.audioService != null) {
            playing = initial;
            if (this.playlist != null) {
                playing = initial;
                if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                    playing = true;
                }
            }
        }
        return playing;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE. A missing TelephonyManager counts as having a phone, so
     * only a device reporting no phone type loses the ringtone menu entry and the type 1 path.
     */
    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED; read-only or absent storage fails the check.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the spinner on the refresh action now, or, before the menu exists, sets
     * startProgressWhenReady so onCreateOptionsMenu shows it later.
     */
    private void showProgressAction() {
        if (this.refreshMenuItem != null) {
            MenuItemHelper.showProgress(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Hides the spinner if the action exists and drops any deferred request, so a later menu
     * creation does not show a finished operation as running.
     */
    private void hideProgressAction() {
        if (this.refreshMenuItem != null) {
            MenuItemHelper.hideProgress(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds our playlist. The title is taken from the service only
     * while titleView is null (after playTrack or onStop), so text set by broadcasts is not
     * replaced on every sync. The progress runnable is removed before being posted again, keeping
     * a single one-second chain however often this runs.
     */
    private void syncPlaybackUi() {
        if (this.audioService != null && this.isPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                if (this.titleView == null) {
                    this.setTitleText(this.audioService.getNowPlayingText());
                }
                int positionMillis = this.audioService.getPosition();
                if (positionMillis != -1) {
                    this.setNowPlayingText(TimeFormatter.format(positionMillis));
                } else {
                    this.setNowPlayingText("0:00");
                }
                if (this.audioService.isPlaying() && this.nowPlayingView != null) {
                    this.nowPlayingView.removeCallbacks(this.progressUpdater);
                    this.nowPlayingView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setNowPlayingText("0:00");
            }
            this.updateButtonVisibility(this.audioService.isPlaying());
        }
    }

    /**
     * Hands this.playlist over through the manager's static shared slot and asks for a save to
     * Radio88668_playlist.json; onStop and PlaylistManagerReceiver's load handling call it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio88668.PlaylistManager.action.SAVE", null, this, Radio88668_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio88668_playlist.json");
        Radio88668_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions are ignored; any other position goes to playTrack.
     */
    @Override
    public void onItemClick(final int n) {
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Group ids carry the action and item ids the track index, which onContextItemSelected reads
     * back. Group 6 (info) is added only for a real item. Group 1 needs ringtoneEnabled and a
     * phone, group 2 (notification) downloadEnabled, group 3 (alarm) removeEnabled and group 4
     * (share) shareEnabled.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist == null || !this.playlist.isValidIndex(n)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(n);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, n, 0, R.string.menu_show_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.context_menu_title);
        }
        if (this.ringtoneEnabled && hasPhone()) {
            contextMenu.add(1, n, 0, R.string.menu_set_ringtone);
        }
        if (this.downloadEnabled) {
            contextMenu.add(2, n, 0, R.string.menu_set_notification);
        }
        if (this.removeEnabled) {
            contextMenu.add(3, n, 0, R.string.menu_set_alarm);
        }
        if (this.shareEnabled) {
            contextMenu.add(4, n, 0, R.string.menu_share_track);
        }
    }

    /**
     * Request code 50 comes from requestWriteSettings. If the permission is now granted and a
     * request is pending, the flow continues into the storage permission step; if not granted, the
     * pending pair is cleared. Every result still goes on to the superclass.
     */
    @Override
    public void onActivityResult(final int n, final int n2, final Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingRequestValue != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestType, this.pendingRequestValue);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingRequestValue = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Resumes at our current index, or 0 without a playlist. Player type 3 matches the
        // playerType 3 set everywhere else in this class.
        if (id == R.id.play_button) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex;
                if (this.playlist != null) {
                    trackIndex = this.playlist.getCurrentIndex();
                }
                else {
                    trackIndex = 0;
                }
                intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.rewind_button) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.forward_button) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getForwardAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.previous_track_button) {
            // When the service is not on our playlist, previous and next only move our playlist's
            // index and redraw the rows, without starting playback; with no playlist a long toast
            // says so.
            if (this.isPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.no_playlist, 1).show();
            }
        }
        else if (id == R.id.next_track_button) {
            if (this.isPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.PlaylistAddMode.MANUAL);
                final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.no_playlist, 1).show();
            }
        }
        else if (id == R.id.shuffle_button) {
            // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles between
            // the two with a toast each time.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.shuffle_on));
            }
            else {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.shuffle_off));
            }
        }
        else if (id == R.id.repeat_button) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
            // there is no playlist.
            Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeat_one_track));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeat_all_tracks));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Item ids are track indexes and group ids actions; an item id of -1 goes to the
        // superclass, as do unknown groups through the default case.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // The track is stored in pendingTrack before showDialog(3), because onPrepareDialog for id
        // 3 reads it to start the lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingTrack = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 are the ringtone, notification and alarm requests; without WRITE_SETTINGS
        // the settings screen is asked for first, otherwise the storage permission step runs
        // directly.
        switch (groupId) {
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettings(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.downloadEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettings(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.removeEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettings(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (!this.shareEnabled) {
                    break;
                }
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        String text = this.formatTrackLabel(audioItem);
                        // An empty label falls back to ShareTextHelper's text in the share_track
                        // format.
                        if (text.length() == 0) {
                            text = this.getString(R.string.share_track, new Object[]{ ShareTextHelper.getShareText(this, this.accentColor) });
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", text);
                    }
                    else {
                        Toast.makeText(this, R.string.no_track, 1).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_playlist, 1).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                }
                break;
            }
            // Download then play: builds an AudioService PLAY intent for this track with the
            // playlist id, the manager's action prefix, the title and a PendingIntent that reloads
            // the playlist file, and wraps it in a PendingIntent handed to the download. Fresh
            // request codes from IdGenerator keep these PendingIntents apart, since the system
            // reuses an existing one whose request code and intent match.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream()) {
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev241078.app227891.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_MANAGER_PREFIX", Radio88668_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev241078.app227891.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio88668_PlaylistManager.createLoadIntent(this, "Radio88668_playlist.json");
                        intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service starts the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent to
                            // the service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.cache_pending_intent_failed, 1).show();
                        }
                    }
                }
                break;
            }
            // Plain download with AUTOPLAY false, through the bound cache service or a DOWNLOAD
            // intent when it is not bound; streams and non-downloadable items are skipped.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream()) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", false);
                            this.startService(intent);
                            break;
                        }
                        this.audioCacheService.download(audioItem.uri);
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Rewind and forward act only when the service's playlist is ours and the item is its
            // current one.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getForwardAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // If the item is the one playing from our list, playback stops and its cache size is
            // reset to 0; for any other item only the size reset happens, and only with the cache
            // service bound. The rows are redrawn when anything changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    if (this.audioCacheService == null) {
                        Intent intent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                        break;
                    }
                    this.audioCacheService.deleteItem(audioItem.uri);
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcaster.getInstance(this);
        this.setToolbarTitle(R.string.title_radio_88668);
        // The toolbar stub is replaced by audio_toolbar; an inflated id of -1 (View.NO_ID) leaves
        // the inflated root with the id from its own layout.
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.toolbar_layout);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.audio_toolbar);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play_button);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.rewindButton == null) {
            this.rewindButton = (ImageButton) this.findViewById(R.id.rewind_button);
        }
        if (this.rewindButton != null) {
            this.rewindButton.setOnClickListener(this);
        }
        if (this.forwardButton == null) {
            this.forwardButton = (ImageButton) this.findViewById(R.id.forward_button);
        }
        if (this.forwardButton != null) {
            this.forwardButton.setOnClickListener(this);
        }
        // The RecyclerView from audio_main is dereferenced directly here and in several handlers.
        this.playlistView = (RecyclerView) this.findViewById(R.id.recycler_view);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ShareTextHelper.getDefaultColor(this);
        }
        boolean restoringInfo = false;
        // Saved state restores the dialog texts, spinner and refresh flags and the status text;
        // the key names must stay in step with onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // restoringInfo records that a track-info dialog was open or a lookup was pending; the playlist is
            // then loaded with max age 0 instead of 24 hours.
            restoringInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                restoringInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only when there is no saved state, so recreation after
            // rotation does not start the track a second time.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is loading or expanding, no request is sent and the result arrives
        // later through PlaylistManagerReceiver; a fresh start then recomputes whether the
        // playlist is expandable, and the spinner is shown whenever an expansion is under way.
        if (!Radio88668_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.radio_88668_track_types, R.array.radio_88668_files);
            // A non-expandable playlist is built here synchronously from the four resource arrays
            // and shown at once.
            if (!this.playlistExpandable) {
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Radio88668/radio_playlist_227891_241078_88668";
                final Playlist.Builder resourcesBuilder = builder.withResources(this, R.array.radio_88668_files, R.array.radio_88668_titles, R.array.radio_88668_descriptions, R.array.radio_88668_track_types);
                resourcesBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourcesBuilder.shuffleMode = this.getPlaylistMode();
                resourcesBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourcesBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourcesBuilder.build();
                this.refreshPlaylistView();
            }
            else {
                // needRefreshAction is set so the refresh action stays in the options menu for
                // expandable playlists.
                this.needRefreshAction = true;
                long maxage = 0L;
                if (!this.showingTrackInfo && !restoringInfo) {
                    maxage = 86400000L;
                }
                this.loadPlaylist(maxage);
            }
        }
        else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.radio_88668_track_types, R.array.radio_88668_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio88668_PlaylistManager.isExpanding(this)) {
                this.showProgressAction();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume
        // while this screen is in front.
        this.setVolumeControlStream(3);
        AdBannerHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.ad_container));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 takes the text colour from the theme; onToolbarSwatchReady may apply another colour
        // later.
        this.applyThemeColor(-1);
    }

    /**
     * Id 3 is an indeterminate progress dialog for the lookup; cancelling it stops loadTask and
     * drops the pending track. Id 2 inflates audio_track_info into trackInfoView, which
     * onPrepareDialog fills and onSaveInstanceState reads the scroll from; OK and cancel both
     * clear showingTrackInfo. Texts are not set here because managed dialogs are created once and
     * onPrepareDialog runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        Dialog dialog = null;
        switch (n) {
            default: {
                dialog = super.onCreateDialog(n);
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.loading_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio88668.this.loadTask != null) {
                            Radio88668.this.loadTask.cancel(true);
                            Radio88668.this.loadTask = null;
                            Radio88668.this.pendingTrack = null;
                            Radio88668.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio88668.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio88668.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
        }
        return dialog;
    }

    /**
     * The player type is read from PodcastPreferences on each start. The service is bound with a
     * START intent unless a binding exists or is pending. Each receiver is created and registered
     * with the local broadcaster only when its field is null, and onStop nulls them, giving one
     * registration per start. A final sync shows the state the service already has.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlaybackMode(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev241078.app227891.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app227891.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.register(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.register(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev241078.app227891.Radio88668.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev241078.app227891.Radio88668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev241078.app227891.Radio88668.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev241078.app227891.Radio88668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev241078.app227891.Radio88668.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.register(this.playlistManagerReceiver, playlistFilter);
            }
        }
        this.syncPlaybackUi();
    }

    /**
     * An expandable playlist is saved unless the manager is still saving or expanding. The service
     * is unbound when bound or pending, and the three receivers are unregistered and nulled for
     * onStart to recreate. Cached title and seek bar views are dropped, the progress runnable is
     * removed, and the blink is stopped with the time text forced visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio88668_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregister(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregister(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregister(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        if (this.nowPlayingView != null) {
            this.nowPlayingView.removeCallbacks(this.progressUpdater);
        }
        if (this.blinkController != null && this.nowPlayingView != null) {
            this.blinkController.stop();
            this.nowPlayingView.setVisibility(0);
        }
        this.hideProgressAction();
    }

    /**
     * Share is pinned to the toolbar with the white share icon when shareMenuVisible, otherwise
     * removed. The refresh action is kept only with needRefreshAction; its item is stored for the
     * spinner helpers and a deferred spinner is shown now. Without it refreshMenuItem is null, so
     * later spinner calls only set the deferred flag.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_options, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.action_share);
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.action_refresh);
            if (this.startProgressWhenReady) {
                this.showProgressAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.action_refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.ad_container));
    }

    /**
     * Cancels any running lookup and drops the service reference before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.action_share: {
                // Uses the service's now-playing text when it has a track and that text is not the
                // not_playing string, adding the stream URL for stream items; e.g. "Song" on a
                // stream gives the share_track text for "Song" followed by a space and the URL.
                // Otherwise our current item goes through formatTrackLabel, and an empty result
                // falls back to ShareTextHelper.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.not_playing))) {
                        text = this.getString(R.string.share_track, new Object[]{ currentTitle });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        text = this.formatTrackLabel(this.playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.share_track, new Object[]{ ShareTextHelper.getShareText(this, this.accentColor) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                break;
            }
            // Shuffle and sequential leave handled false, so the superclass also gets the item
            // after the mode change.
            case R.id.action_shuffle: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.action_sequential: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.forward_button: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getForwardAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            // Repeat choices need a playlist; without one they fall through to the superclass.
            case R.id.action_repeat_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.action_repeat_one: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.action_repeat_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            // The scroll position is saved before expanding, so the rebuilt list reopens at the
            // same row when refreshPlaylistView restores it.
            case R.id.action_refresh: {
                this.saveScrollPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.action_help: {
                Toast.makeText(this, R.string.feature_unavailable, 1).show();
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and player state are persisted each time the activity leaves the
        // foreground.
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            // Fills dialog 2 from the trackInfo fields each time it is shown. The title falls back
            // to the untitled string; each other section (header, rule and text) is shown only
            // when its text is non-empty and set to GONE otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.track_info_title);
                if (titleTextView != null) {
                    String trackInfoTitle;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackInfoTitle = this.trackInfoTitle;
                    }
                    else {
                        trackInfoTitle = this.getString(R.string.untitled);
                    }
                    titleTextView.setText(trackInfoTitle);
                }
                final View artistHeader = this.trackInfoView.findViewById(R.id.artist_header);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                final View albumHeader = this.trackInfoView.findViewById(R.id.album_header);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                final View yearHeader = this.trackInfoView.findViewById(R.id.year_header);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeader = this.trackInfoView.findViewById(R.id.shoutcast_header);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeader = this.trackInfoView.findViewById(R.id.description_header);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, after the description
                        // has been laid out and the scroller knows its content height; only this
                        // branch restores scrolling.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.track_info_scroller);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio88668.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (n == 3) {
            // Dialog 3 starts the lookup for pendingTrack. Streams use MediaSource unless
            // their URL is lastBadHtml, assets read their file descriptor, and anything else uses
            // TrackLoadTask. Every path ends in showTrackInfo or in removing the dialog.
            final AudioItem pendingTrack = this.pendingTrack;
            if (pendingTrack != null) {
                if (pendingTrack.source.isStream()) {
                    if (this.isDifferentHtml(pendingTrack.uri)) {
                        this.pendingTrack = pendingTrack;
                        final MediaSource task = new MediaSource(new BackgroundTask.Listener() {
                            @Override
                            public void onInfoLoaded(ItemInfo itemInfo) {
                                Radio88668.this.showTrackInfo(pendingTrack, itemInfo);
                            }
                        });
                        this.loadTask = task;
                        task.execute(new String[]{pendingTrack.uri});
                        return;
                    }
                    this.showTrackInfo(pendingTrack, ItemInfo.empty());
                    return;
                }
                this.pendingTrack = pendingTrack;
                final BackgroundTask.Listener listener = new BackgroundTask.Listener() {
                    @Override
                    public void onInfoLoaded(ItemInfo itemInfo) {
                        Radio88668.this.showTrackInfo(pendingTrack, itemInfo);
                    }
                };
                if (pendingTrack.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.loadTask = assetTask;
                    try {
                        String url = pendingTrack.uri;
                        // Asset paths are relative to the playlist folder when it is set, e.g.
                        // folder "radio" and uri "a.mp3" open "radio/a.mp3".
                        final String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            url = folder + "/" + url;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(url)});
                        return;
                    }
                    catch (IOException ex) {
                        // On failure the lookup state is cleared and dialog 3 is removed in a
                        // posted runnable, so the removal runs after the current showDialog call
                        // has finished.
                        ex.printStackTrace();
                        this.loadTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio88668.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither streams nor assets are read by TrackLoadTask from their
                // URI.
                final TrackLoadTask trackTask = new TrackLoadTask(listener);
                this.loadTask = trackTask;
                trackTask.execute(new String[]{pendingTrack.uri});
                return;
            }
            // With no pending track the progress dialog is removed, again through a posted
            // runnable.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio88668.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        // Grant result 0 is PERMISSION_GRANTED; request codes 1 to 3 map to ringtone types 1, 2
        // and 4 for the stored track index. A denied request does nothing more, and the pending
        // pair is cleared for every code, including those passed to the superclass.
        switch (n) {
            case 1:
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingRequestValue, 1);
                }
                break;
            case 2:
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingRequestValue, 2);
                }
                break;
            case 3:
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingRequestValue, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(n, array, array2);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingRequestValue = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the stopped state, an expandable playlist follows the manager's last status:
        // EXPANDED triggers a new expansion, SAVED a load with a 24-hour max age, and other
        // statuses change nothing.
        if (this.playlistExpandable) {
            AdBannerHelper.refresh();
            final PlaylistStatus status = Radio88668_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // pendingTrack is written only when non-null, which is what onCreate tests to detect a
        // pending lookup.
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured from the live dialog view only while dialog 2 is showing;
        // otherwise the key is left out and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.track_info_scroller);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        // A toolbar colour of -1 is ignored and the layout keeps its background; the second value
        // is passed on to applyThemeColor, where -1 again means the theme's colour.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.toolbar_layout);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(n);
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app227891.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles manager results. LOADED and EXPANDED both adopt the shared playlist with the saved
     * repeat and current shuffle modes, merge the service's state into it and redraw; LOADED also
     * saves it again and EXPANDED also stops the spinner. NOT_LOADED starts an expansion, and an
     * ERROR carrying status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app227891.Radio88668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced: false when there is no service or the
                // service holds a playlist that is not the same as our old one, so the service is
                // handed the new list only when it had none or was on ours.
                boolean matches = true;
                if (Radio88668.this.audioService == null || (Radio88668.this.audioService.getPlaylist() != null && !Radio88668.this.audioService.getPlaylist().isSameAs(Radio88668.this.playlist))) {
                    matches = false;
                }
                // Loaded playlists get the saved repeat mode (OFF when none) and the current
                // shuffle mode, whatever the file held.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio88668.this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode playlistMode = Radio88668.this.getPlaylistMode();
                final Playlist sharedPlaylist = Radio88668_PlaylistManager.getSharedPlaylist();
                // A null shared playlist leaves the current one and the UI as they were.
                if (sharedPlaylist != null) {
                    Radio88668.this.playlist = sharedPlaylist;
                    Radio88668.this.playlist.repeatMode = repeatMode;
                    Radio88668.this.playlist.shuffleMode = playlistMode;
                    Radio88668.this.mergePlaylistState(Radio88668.this.playlist);
                    Radio88668.this.refreshPlaylistView();
                    Radio88668.this.savePlaylist();
                    if (matches) {
                        Radio88668.this.audioService.setPlaylist(Radio88668.this.playlist);
                        Radio88668.this.audioService.playerType = 3;
                    }
                    Radio88668.this.syncPlaybackUi();
                    // After the sync, a service paused on our list restarts the blink, as on
                    // service connection.
                    if (Radio88668.this.audioService != null && Radio88668.this.isPlaylistPlaying() && Radio88668.this.audioService.getPlayerState() == AudioService.PlayerState.Paused && Radio88668.this.blinkController != null) {
                        Radio88668.this.blinkController.start();
                    }
                }
                return;
            }
            if ("com.mivorio.dev241078.app227891.Radio88668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio88668.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev241078.app227891.Radio88668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matches = true;
                if (Radio88668.this.audioService == null || (Radio88668.this.audioService.getPlaylist() != null && !Radio88668.this.audioService.getPlaylist().isSameAs(Radio88668.this.playlist))) {
                    matches = false;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio88668.this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode playlistMode = Radio88668.this.getPlaylistMode();
                final Playlist sharedPlaylist = Radio88668_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Radio88668.this.playlist = sharedPlaylist;
                    Radio88668.this.playlist.repeatMode = repeatMode;
                    Radio88668.this.playlist.shuffleMode = playlistMode;
                    Radio88668.this.mergePlaylistState(Radio88668.this.playlist);
                    Radio88668.this.refreshPlaylistView();
                    if (matches) {
                        Radio88668.this.audioService.setPlaylist(Radio88668.this.playlist);
                        Radio88668.this.audioService.playerType = 3;
                    }
                }
                Radio88668.this.hideProgressAction();
                return;
            }
            // PLAYLIST_SAVED fails the first test, so only ERROR reaches the status check; enum
            // valueOf throws for a status name outside PlaylistStatus.
            if (!"com.mivorio.dev241078.app227891.Radio88668.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app227891.Radio88668.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            Radio88668.this.hideProgressAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the toolbar, but only while the service's playlist is ours;
     * broadcasts about another playlist are dropped before the action is examined.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio88668.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 0);
                // Preparing shows the now-playing title and resets time and seek bar, Stopped
                // resets them and blanks a title other than not_playing, Playing resyncs and
                // restarts the progress chain, and Paused starts the blink; the other three stop
                // the blink and force the time text visible.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing: {
                        if (Radio88668.this.audioService != null) {
                            Radio88668.this.setTitleText(Radio88668.this.audioService.getNowPlayingText());
                        }
                        Radio88668.this.updateButtonVisibility(true);
                        if (Radio88668.this.blinkController != null && Radio88668.this.nowPlayingView != null) {
                            Radio88668.this.blinkController.stop();
                            Radio88668.this.nowPlayingView.setVisibility(0);
                        }
                        if (Radio88668.this.seekBar != null) {
                            Radio88668.this.seekBar.setProgress(0);
                        }
                        Radio88668.this.setNowPlayingText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Radio88668.this.seekBar == null) {
                            Radio88668.this.seekBar = (SeekBar) Radio88668.this.findViewById(R.id.seek_bar);
                        }
                        if (Radio88668.this.seekBar != null) {
                            Radio88668.this.seekBar.setProgress(0);
                        }
                        Radio88668.this.setNowPlayingText("0:00");
                        Radio88668.this.updateButtonVisibility(false);
                        if (Radio88668.this.blinkController != null && Radio88668.this.nowPlayingView != null) {
                            Radio88668.this.blinkController.stop();
                            Radio88668.this.nowPlayingView.setVisibility(0);
                        }
                        if (Radio88668.this.statusText != null && !Radio88668.this.statusText.equals(Radio88668.this.getString(R.string.not_playing))) {
                            Radio88668.this.setTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio88668.this.syncPlaybackUi();
                        Radio88668.this.updateButtonVisibility(true);
                        if (Radio88668.this.blinkController != null && Radio88668.this.nowPlayingView != null) {
                            Radio88668.this.blinkController.stop();
                            Radio88668.this.nowPlayingView.setVisibility(0);
                        }
                        break;
                    }
                    case Paused: {
                        Radio88668.this.updateButtonVisibility(false);
                        if (Radio88668.this.blinkController != null) {
                            Radio88668.this.blinkController.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The rows are redrawn after each state change so the adapter rebinds them with
                // the new player state.
                final RecyclerView.Adapter adapter = Radio88668.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio88668.this.seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0 and shows "0:00".
                    final int positionMillis = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                    Radio88668.this.seekBar.setProgress(positionMillis);
                    Radio88668.this.setNowPlayingText(TimeFormatter.format(positionMillis));
                    return;
                }
                final int positionMillis = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                Radio88668.this.setNowPlayingText(TimeFormatter.format(positionMillis));
                return;
            }
            if ("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the not_playing string. Non-empty text is blanked
                // while the service is stopped and the title is not already not_playing, matching
                // the Stopped handler.
                if (text != null && text.length() != 0) {
                    if (Radio88668.this.audioService != null && Radio88668.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Radio88668.this.statusText != null && !Radio88668.this.statusText.equals(Radio88668.this.getString(R.string.not_playing))) {
                        text = "";
                    }
                } else {
                    text = Radio88668.this.getString(R.string.not_playing);
                }
                Radio88668.this.setTitleText(text);
                return;
            }
            // TRACK_CHANGED fails the first test; an ERROR with a message shows that message as
            // the title.
            if (!"com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app227891.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio88668.this.setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with the player state for the playlist's
     * items on a background thread, stopping early when cancelled. The activity field must be set
     * before execute, since doInBackground dereferences it. It returns whether any entry changed,
     * and onPostExecute then redraws the rows unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Owning activity, assigned by whoever creates the task; all reads of playlist and
         * services go through it.
         */
        Radio88668 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                final boolean cacheEnabled = CachePrefs.isCacheEnabled();
                final boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // An item counts as current only when the service plays our playlist and its
                    // current item isSameAs this one; for another playlist the comparison is
                    // against AudioItem.empty(), and isCurrent only matters together with matches.
                    final boolean matches = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (matches) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    final int size = this.activity.playlist.size();
                    for (int n = 0; n < size && !this.isCancelled(); ++n) {
                        final AudioItem item = this.activity.playlist.getItem(n);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.containsItem(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // Cached flag set but caching disabled or the file gone: the flag
                                // is cleared. DOWNLOADED without the flag: the flag is set if the
                                // file exists, otherwise the state drops to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED downloadable non-stream item
                                // starts downloading; a PLAYING or STREAMING mark on anything but
                                // the service's current item becomes STOPPED.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!matches || !isCurrent) {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item then gets STREAMING, PLAYING or PAUSED from the
                            // service, even when the cache had no entry for it.
                            if (matches && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached flags are reconciled, with the same file
                    // checks; continue skips entries that are already consistent, so changed is
                    // set only after a real update.
                    for (int size = this.activity.playlist.size(), i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (this.activity.audioCacheService.containsItem(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(url, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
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
            else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            // The result is the Boolean from doInBackground; true means at least one entry
            // changed.
            if (!this.isCancelled() && (Boolean) o && this.activity.playlistView != null) {
                final RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
