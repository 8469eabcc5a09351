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

public class Radio14683 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog. The
     * progress dialog stays up while a background task loads track info, and showTrackInfo swaps
     * it for the info dialog. Dialog ids and permission request codes are separate namespaces, so
     * sharing the value 3 with the alarm request code does not clash.
     */
    private static final int DIALOG_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Keys inside the shared preferences file returned by getPrefs. Both store an enum constant's
     * name(), which is read back later with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_NEEDS_WRITE_SETTINGS = 50;
    /**
     * Codes 1 to 3 serve three roles at once: the pending request type, the storage-permission
     * request code, and the selector that setRingtoneWithPermission and onRequestPermissionsResult
     * map to a RingtoneManager type.
     */
    private static final int REQUEST_WRITE_ALARMTONE_PERMISSION = 3;
    private static final int REQUEST_WRITE_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_WRITE_RINGTONE_PERMISSION = 1;
    /**
     * Returned as the analytics type, and lowercased by getEventPrefix into "radio_event".
     */
    private static final String TYPE_PREFIX = "Radio";
    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Filled from the local binder in onServiceConnected and cleared only in onDestroy. Almost
     * every playback path null-checks it because it stays null until the first bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service connects. While it is null, the cache actions in
     * onContextItemSelected fall back to starting the service with an action intent, and
     * cancelling a download is skipped.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcaster broadcastManager;
    /**
     * Cancelled and dropped in onStop so its result cannot reach a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once for the info dialog in onCreateDialog. onPrepareDialog fills it again on each
     * show, and onSaveInstanceState reads the scroller position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroller. It is saved only while the dialog is showing
     * and is reapplied by a posted scrollTo after the description is set.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog, written by showTrackInfo and kept in instance state.
     * onPrepareDialog hides every section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showing the progress dialog, consumed in
     * onPrepareDialog, and saved as a parcelable so a recreated activity can restart the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running info loader. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by showTrackInfo once results arrive.
     */
    BackgroundTask pendingTask;
    /**
     * URI of the last stream whose info lookup came back empty. isNewTrackInfo compares against it
     * so the same stream is not queried again; volatile makes a write from the loader callback
     * visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager service must expand. It
     * decides whether onCreate loads from file, whether onStop saves, and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready.
     * refreshPlaylistView and onServiceConnected clear it after acting on it.
     */
    private boolean playOnLoad;
    private boolean lastRotation;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action captured in onCreateOptionsMenu. It is null before the menu exists or when
     * the action has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it late; it is also kept in instance state across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. Only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible. The OK and cancel handlers clear it, and
     * onCreate restores it from saved state.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBindingHolder cacheBinding;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView nowPlayingView;
    private ImageButton playButton;
    private ImageButton nextButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate fills it from ShareTextHelper, and the share fallbacks
     * use it.
     */
    int defaultColor = -1;
    /**
     * Ringtone request waiting on a permission step: the type (1 to 3) and the playlist index. -1
     * in either means nothing is pending, and every dialog cancel or permission result resets
     * both.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    /**
     * Reloaded from preferences in each onStart.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the playback controls and texts, and the blended companion colour. applyThemeColors
     * replaces both.
     */
    private int currentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true between connect and disconnect or onStop. bindRequested is set as soon
     * as bindService is called, so onStart does not bind twice and onStop still unbinds when the
     * connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showOptionsIcon = true;
    /**
     * Visibility phase of the blinking time text, flipped on every blink tick.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread. Loader callbacks post dialog and toast work
     * through it so that work runs on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotationIndex = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, on fresh creation only.
     * -1 means none, and the value is consumed by the first path that can play it.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles playlists when the audio service binds. If the service already holds a non-empty
     * playlist that isSameAs this one, the activity adopts the service's instance; if the service
     * holds none or an empty one, it is given the activity's playlist. After that, a pending
     * autoplay or playOnLoad request starts a track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a LocalBinder whose serviceRef points at the AudioService; any
            // other binder type makes this cast throw.
            Radio14683.this.audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            Radio14683.this.serviceBound = true;
            Radio14683.this.updatePlaybackUi();
            // A service that is already paused on this playlist starts the time display blinking
            // as soon as the screen binds.
            if (Radio14683.this.audioService != null && Radio14683.this.isPlaylistPlaying()
                    && Radio14683.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                Radio14683.this.startBlinking();
            }
            if (Radio14683.this.playlist != null && Radio14683.this.audioService != null) {
                Playlist servicePlaylist = Radio14683.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object means the activity and the service share one
                    // playlist, so index and state changes made by the service show up in the
                    // list.
                    if (Radio14683.this.playlist.isSameAs(servicePlaylist)) {
                        Radio14683.this.playlist = servicePlaylist;
                        // Player type 3 is the value this activity sends as PLAYER_TYPE in all of
                        // its intents. Autostart is turned off so handing over the playlist does
                        // not by itself begin playback.
                        Radio14683.this.audioService.playerType = 3;
                        Radio14683.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio14683.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio14683.this.audioService.setPlaylist(Radio14683.this.playlist);
                    Radio14683.this.audioService.playerType = 3;
                    Radio14683.this.audioService.setAutoStart(false);
                }
                // An explicit autoplay index wins over playOnLoad. The early return keeps track 0
                // from also starting, and clearing both flags stops a later reconnect from
                // replaying.
                if (Radio14683.this.autoPlayTrack >= 0) {
                    Radio14683.this.playTrack(Radio14683.this.autoPlayTrack);
                    Radio14683.this.autoPlayTrack = -1;
                    Radio14683.this.playOnLoad = false;
                    return;
                }
                if (Radio14683.this.playOnLoad) {
                    Radio14683.this.playTrack(0);
                    Radio14683.this.playOnLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            Radio14683.this.serviceBound = false;
        }
    };

    /**
     * When the cache service binds, it is pointed at "audio_cache.dat" and asked to load and merge
     * this activity's own cache file. Disconnecting clears the flag and the binding holder.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio14683.this.audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            Radio14683.this.cacheBound = true;
            Radio14683.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio14683.this.audioCacheService.loadAndMerge("Radio14683_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio14683.this.cacheBound = false;
            Radio14683.this.cacheBinding = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible, so repeated ticks make it
     * flash. The first tick hides it because blinkState starts false, and stopBlinking forces it
     * visible again.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Radio14683.this.timeView != null) {
                if (Radio14683.this.blinkState) {
                    Radio14683.this.timeView.setVisibility(View.VISIBLE);
                } else {
                    Radio14683.this.timeView.setVisibility(View.INVISIBLE);
                }
                Radio14683.this.blinkState = !Radio14683.this.blinkState;
            }
        }
    });

    /**
     * Polls the service position once a second. It re-posts itself only while the service reports
     * playing, so a pause or stop ends the loop without removing callbacks. A position of -1 means
     * none is known and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio14683.this.audioService != null) {
                if (Radio14683.this.seekBar != null) {
                    int currentPosition = Radio14683.this.audioService.getPosition();
                    if (currentPosition != -1) {
                        Radio14683.this.seekBar.setProgress(currentPosition);
                        Radio14683.this.setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // A ProgressBar clamps values below zero, so the -1 here leaves the seek
                        // bar empty.
                        Radio14683.this.seekBar.setProgress(currentPosition);
                        Radio14683.this.setTimeText("0:00");
                    }
                    if (Radio14683.this.audioService.isPlaying()) {
                        Radio14683.this.seekBar.postDelayed(Radio14683.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar, only the time text is updated and the next poll is posted on
                // the time view instead.
                int currentPosition = Radio14683.this.audioService.getPosition();
                if (currentPosition != -1) {
                    Radio14683.this.setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    Radio14683.this.setTimeText("0:00");
                }
                if (Radio14683.this.audioService.isPlaying()) {
                    Radio14683.this.timeView.postDelayed(Radio14683.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as the age
     * limit. The outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * PlaylistManagerReceiver answers the second by calling expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio14683.PlaylistManager.action.LOAD", null, this,
                Radio14683_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio14683_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name. The playlist object itself is placed in the manager's
     * static slot before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio14683.PlaylistManager.action.SAVE", null, this,
                Radio14683_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio14683_playlist.json");
        Radio14683_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service, with
     * SAVE_AFTER_EXPANDING set. The template playlist takes its path, owner class, the stored
     * shuffle mode and repeat OFF. The result arrives as PLAYLIST_EXPANDED, and both that
     * broadcast and an ERROR_EXPANDING status stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio14683.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio14683_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Radio14683/radio_playlist_227891_241078_14683";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The template goes into the manager's static slot before the intent is sent, beside the
        // resource array ids passed as extras.
        Radio14683_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID", R.array.radio_14683_files);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID", R.array.radio_14683_titles);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio_14683_descriptions);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio_14683_track_types);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio14683_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards just swaps in the current playlist; then it
     * restores the saved scroll row. A pending autoplay or playOnLoad runs only when the service
     * is stopped, or paused on a different playlist, so a track already playing from this list is
     * not restarted. Example: autoPlayTrack 2 while the service is paused on this same list plays
     * nothing, but autoPlayTrack is still reset to -1.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_item_14683));
        } else {
            PlaylistAdapter plainAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (plainAdapter != null) {
                plainAdapter.setPlaylist(this.playlist);
            }
        }
        restoreScrollPosition();
        // With no bound service the flags stay set, and onServiceConnected acts on them once the
        // binding arrives.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (!this.playOnLoad) {
                return;
            } else {
                boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            // Reached after either branch acts, so a playOnLoad request is used at most once.
            this.playOnLoad = false;
        }
    }

    /**
     * Chooses the shuffle mode in a fixed order: the stored preference, then the activity's
     * playlist, then the service, and finally SEQUENTIAL. A stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString(PREF_PLAYLIST_MODE, null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, which may be the same
     * object. It persists the name synchronously with commit and shows the message only when it is
     * non-empty; the options menu passes null to stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except the service is updated through its own setRepeatMode
     * call rather than by writing its playlist field.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A file keyed to a fixed name rather than to this class, unlike getPreferences, which
     * savePlaylistState uses for per-activity scroll data.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app227891.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Builds share text as "title (artist, album, year)", keeping only the non-empty parts, and
     * adds the URI for streams. Example: title "Song", artist "A", no album, year "1999" gives
     * "Song (A, 1999)"; with only album "B" it gives "Song (B)". An item with no title falls back
     * to its URI, and the result is wrapped in share_track, or is "" when nothing is left.
     */
    private String formatTrackTitle(AudioItem audioItem) {
        String label;
        if (audioItem != null && (label = audioItem.title) != null && label.length() > 0) {
            label = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                String text = label + " (";
                // The artist branch builds the prefix in label and then moves it back into text,
                // so every branch leaves the open bracket's contents in text before the closing
                // bracket is added.
                if (hasArtist) {
                    label = text + artist;
                    if (hasAlbum) {
                        text = label + ", " + album;
                    } else {
                        text = label;
                    }
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasAlbum) {
                    text = text + album;
                    if (hasYear) {
                        album = ", ";
                        text = text + album + year;
                    }
                } else if (hasYear) {
                    text = text + year;
                }
                label = text + ")";
            }
            // A stream's address is appended after a space so a shared stream can be opened.
            // Untitled items skip this because their label is already the URI.
            if (audioItem.isStream()) {
                if (label.length() > 0) {
                    label = label + " ";
                }
                label = label + audioItem.uri;
            }
        } else if (audioItem == null) {
            label = "";
        } else {
            label = audioItem.uri;
            if (label == null || label.length() <= 0) {
                label = "";
            } else {
                label = audioItem.uri;
            }
        }
        return label.length() > 0 ? getString(R.string.share_track, label) : "";
    }

    /**
     * statusText is stored even while the view is missing, so it can be saved in instance state
     * and compared in AudioServiceReceiver.
     */
    private void setNowPlayingText(String text) {
        this.statusText = text;
        if (this.nowPlayingView == null) {
            this.nowPlayingView = (TextView) findViewById(R.id.status_text);
        }
        if (this.nowPlayingView != null) {
            this.nowPlayingView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (this.timeView == null) {
            this.timeView = (TextView) findViewById(R.id.time_text);
        }
        if (this.timeView != null) {
            this.timeView.setText(text);
        }
    }

    /**
     * Sets the activity's current index, then plays only if the adapter has an item at that index
     * and the service is bound. The service gets the playlist and a play intent carrying
     * TRACK_INDEX. Clearing nowPlayingView makes updatePlaybackUi fetch the new now-playing text,
     * and recyclerView must already exist because its adapter is read without a null check.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", index);
            startService(intent);
            this.nowPlayingView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                // Flag 1 is Context.BIND_AUTO_CREATE. When the service was not bound yet, the UI
                // is refreshed later by onServiceConnected instead of here.
                bindService(intent, this.audioServiceConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * When the menu item does not exist yet, the request is remembered in startProgressWhenReady
     * so onCreateOptionsMenu can start the animation.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemHelper.showProgress(this.refreshMenuItem);
        }
        this.startProgressWhenReady = this.refreshMenuItem == null;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemHelper.hideProgress(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this activity's playlist. The now-playing text is
     * pulled only when nowPlayingView is null, which is the case after playTrack or onStop clear
     * it. While the service plays, the one-second poll is restarted.
     */
    private void updatePlaybackUi() {
        if (this.audioService == null || !isPlaylistPlaying()) {
            return;
        }
        if (this.audioService.hasTrack()) {
            if (this.nowPlayingView == null) {
                setNowPlayingText(this.audioService.getNowPlayingText());
            }
            int position = this.audioService.getPosition();
            if (position != -1) {
                setTimeText(TimeFormatter.format(position));
            } else {
                setTimeText("0:00");
            }
            if (this.audioService.isPlaying() && this.timeView != null) {
                // Removing before posting keeps at most one poll queued. Repeated calls would
                // otherwise stack pollers that each re-post, and the time would update faster than
                // once a second.
                this.timeView.removeCallbacks(this.progressUpdater);
                this.timeView.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * Saves the first fully visible row to per-activity preferences, storing 0 when no row is
     * fully visible (-1, as with an empty list), together with the playlist's player state name
     * and current index. Only the row is read back, by restoreScrollPosition.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int idx = pref.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(idx);
            }
        }
    }

    /**
     * The play button and the rewind_button view swap places: play shows while idle and the other
     * shows while playing. A service that plays a different playlist counts as idle here, because
     * isPlaylistPlaying must also be true.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play_button);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.nextButton == null) {
            this.nextButton = (ImageButton) findViewById(R.id.rewind_button);
        }
        if (this.nextButton != null) {
            if (playing) {
                this.nextButton.setVisibility(View.VISIBLE);
            } else {
                this.nextButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service holds a playlist isSameAs this activity's, whether it is playing,
     * paused or stopped. Every receiver and UI update uses this to ignore playback that belongs to
     * another screen.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Duration 0 is Toast.LENGTH_SHORT. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * False for a null URI or for the stream whose last lookup returned no info, which makes
     * onPrepareDialog skip the network fetch.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    // Stops the blinking of the time display and leaves it visible.
    private void stopBlinking() {
        if (this.blinkTimer != null && this.timeView != null) {
            this.blinkTimer.stop();
            this.timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pairs with the PlayerState.Paused checks; stopBlinking ends it on Preparing, Playing,
     * Stopped and onStop.
     */
    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Used when playback stops so the bar and the time both return to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seek_bar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Checks that the cache service's path for the file exists on disk. It is false while the
     * cache service is unbound or the name is null or empty, and CacheSyncTask calls it from its
     * background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands a freshly loaded playlist to the service, keeping the track that is currently playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not isEqualTo the activity's, the playing
                // position is carried over only if the lists are isSameAs; an unrelated service
                // playlist makes the method return, so the service keeps what it is playing.
                if (!oldPlaylist.isEqualTo(this.playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is kept only if it still points at the item the service is
                    // playing. Otherwise that item is looked up in the new list, first with
                    // indexOf and then by URI. Example: a track playing at old index 4 that now
                    // sits at index 2 leaves the new list on 2.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the live player state lets the list draw the playing row correctly after
                // the swap.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            // Reached also when the service held no playlist, so a first load is always handed
            // over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * A colour of -1 means resolve it from the theme attribute; if that resolves to nothing,
     * currentColor keeps its previous value. The secondary colour is a blend of the same
     * attribute's colour with currentColor. The result tints the play, rewind_button and
     * forward_button images and the status and time texts.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int attrRes = ThemeAttrs.resolveAttribute(this, 2130969113);
            if (attrRes != 0) {
                color = ThemeAttrs.toColor(ThemeAttrs.getColor(this, attrRes));
                this.currentColor = color;
            }
        } else {
            this.currentColor = color;
        }
        // Starts equal to currentColor and is replaced by the blend only when the attribute
        // resolves.
        this.secondaryColor = this.currentColor;
        int backgroundRes = ThemeAttrs.resolveAttribute(this, 2130969113);
        if (backgroundRes != 0) {
            this.secondaryColor = ThemeAttrs.blend(ThemeAttrs.getColor(this, backgroundRes), this.currentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play_button);
        if (playView != null) {
            playView.setColorFilter(this.currentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.rewind_button);
        if (nextView != null) {
            nextView.setColorFilter(this.currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView nowPlaying = (TextView) findViewById(R.id.status_text);
        if (nowPlaying != null) {
            nowPlaying.setTextColor(this.currentColor);
        }
        TextView position = (TextView) findViewById(R.id.time_text);
        if (position != null) {
            position.setTextColor(this.currentColor);
        }
        ImageView previousView = (ImageView) findViewById(R.id.forward_button);
        if (previousView != null) {
            previousView.setColorFilter(this.currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called from loader callbacks, which may arrive off the UI thread, so the dialog work is
     * posted to the handler. The pending task and item are cleared at once so onDestroy or a
     * cancel does not act on a finished task. The posted step swaps the progress dialog for the
     * info dialog.
     */
    void showTrackInfo(final AudioItem item, final ItemInfo itemInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio14683.this.removeDialog(3);
                    String shoutcastText = "";
                    // ItemInfo.empty() is a sentinel compared by reference; only a real result
                    // adds the summary and the stream block.
                    if (itemInfo != null && itemInfo != ItemInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // The summary follows the title after a blank line. Example: title "News"
                        // with summary "Talk" gives "News", an empty line, then "Talk".
                        Radio14683.this.trackInfoTitle = itemInfo.getSummary().length() > 0 ? item.title + lineSeparator + lineSeparator + itemInfo.getSummary() : item.title;
                        shoutcastText = Radio14683.this.getString(itemInfo.live != 0 ? R.string.stream_info_on_air : R.string.stream_info_off_air) + lineSeparator;
                        shoutcastText += Radio14683.this.getString(R.string.stream_info_bitrate_sample_rate, itemInfo.bitrate, itemInfo.sampleRate) + lineSeparator;
                        shoutcastText += Radio14683.this.getString(R.string.stream_info_listeners, itemInfo.listenersOrChannels) + lineSeparator;
                        shoutcastText += Radio14683.this.getString(R.string.stream_info_peak_listeners, itemInfo.peakListenersOrSeconds) + lineSeparator;
                        shoutcastText += Radio14683.this.getString(R.string.stream_info_max_listeners, itemInfo.maxListenersOrBytes);
                    } else {
                        Radio14683.this.trackInfoTitle = item.title;
                    }
                    Radio14683.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for this dialog.
                    Radio14683.this.trackInfoArtist = "";
                    Radio14683.this.trackInfoAlbum = "";
                    Radio14683.this.trackInfoYear = "";
                    Radio14683.this.trackInfoDescription = item.description;
                    // A new dialog opens at the top; a saved scroll offset only applies when an
                    // activity is recreated with the dialog showing.
                    Radio14683.this.trackInfoScrollY = 0;
                    Radio14683.this.showingTrackInfo = true;
                    Radio14683.this.showDialog(2);
                    Radio14683.this.isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * The same listener handles both buttons and switches on which. The cancel listener covers
     * back and outside touches, so every way out of the dialog reaches one of them.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Defaults to true and becomes false only when the telephony service exists and reports
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean has = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            has = false;
        }
        return has;
    }

    /**
     * Throws for any value other than the three RingtoneManager types; every caller passes one of
     * them.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.type_ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.type_notification);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.type_alarm);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * Before Android 6.0, WRITE_SETTINGS is granted at install time, so the check only applies
     * from API 23.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step for a device that cannot write settings. It stores the pending request, explains
     * why, and on OK opens the system screen for this package; onActivityResult resumes from
     * there. A negative answer or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        this.pendingRequestType = ringtoneType;
        this.pendingRequestIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_rationale),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any button other than positive falls through to the negative case,
                            // so a neutral answer also clears the pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio14683.this.pendingRequestType = -1;
                                Radio14683.this.pendingRequestIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app227891"));
                                startActivityForResult(intent, REQUEST_NEEDS_WRITE_SETTINGS);
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio14683.this.pendingRequestType = -1;
                        Radio14683.this.pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * Second step, which needs WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog or a direct
     * request is used, with the request type itself (1 to 3) as the permission request code, so
     * onRequestPermissionsResult can recover the ringtone kind and the saved index. With it
     * granted, the type maps straight to a RingtoneManager type; for example 2 becomes
     * TYPE_NOTIFICATION.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        this.pendingRequestType = ringtoneType;
        this.pendingRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.write_external_storage_permission_rationale),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        Radio14683.this.pendingRequestType = -1;
                                        Radio14683.this.pendingRequestIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is read from the field rather than the
                                        // parameter; both hold the same type while the dialog is
                                        // open.
                                        ActivityCompat.requestPermissions(Radio14683.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                Radio14683.this.pendingRequestType);
                                        break;
                                    }
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio14683.this.pendingRequestType = -1;
                                Radio14683.this.pendingRequestIndex = -1;
                            }

                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
            // The pending type and index stay set so the permission callback can finish the
            // request.
            return;
        }
        switch (ringtoneType) {
            case REQUEST_WRITE_RINGTONE_PERMISSION:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_NOTIFICATION_PERMISSION:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_ALARMTONE_PERMISSION:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after a direct run so a later settings-screen return cannot repeat it.
        this.pendingRequestType = -1;
        this.pendingRequestIndex = -1;
    }

    /**
     * Checks in order that storage is mounted, that a playlist exists, that the index holds a
     * track, that the track is not a stream, and, for a ringtone only, that the device has
     * telephony; each failure shows a long toast. On success, SetRingtoneService receives the
     * item, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            AudioItem track = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    track = this.playlist.getItem(index);
                }
                if (track != null) {
                    if (track.source.isStream()) {
                        Toast.makeText(this, getString(R.string.ringtone_not_local, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.phone_unavailable, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.no_track, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.storage_not_mounted, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String getEventPrefix() {
        return TYPE_PREFIX.toLowerCase() + "_event";
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id encodes the row, and onContextItemSelected
     * decodes both. Only groups 1 to 4 and 6 are added here, each behind its feature flag; the
     * info entry needs a non-null item and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.menu_show_info);
            } else {
                contextMenu.setHeaderTitle(R.string.context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.menu_set_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.menu_set_notification);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.menu_set_alarm);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.menu_share_track);
            }
        }
    }

    /**
     * Item id -1 carries no row and goes to the base class. For group 6 the track is stored as
     * pendingItem and the progress dialog is shown, whose onPrepareDialog starts the info loader.
     * All other groups act on the row held in the item id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(position);
                if (track != null) {
                    this.pendingItem = track;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        // Set by the actions that start playback or a download; those are followed by the
        // analytics lookups at the end.
        boolean tracked = false;
        AudioItem item;
        switch (groupId) {
            // Groups 1 to 3 share one chain. If settings are writable it goes straight to the
            // storage-permission step, otherwise it opens the write-settings screen first; both
            // paths end in setRingtone.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_RINGTONE_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE_PERMISSION, position);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_NOTIFICATION_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION_PERMISSION, position);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_ALARMTONE_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_ALARMTONE_PERMISSION, position);
                    }
                }
                break;
            // Shares the formatted title, falling back to the default share text when the track
            // has no title or URI.
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            String title = formatTrackTitle(track);
                            if (title.length() == 0) {
                                title = getString(R.string.share_track, ShareTextHelper.getShareText(this, this.defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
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
            // Downloads a track and then plays it. The play intent carries the index, player type,
            // playlist id, manager prefix, title and a PendingIntent that reloads the playlist
            // file. It is wrapped in its own PendingIntent and passed to the cache service as the
            // autoplay intent.
            case 11:
                if (this.playlist != null) {
                    item = this.playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.source.isStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents whose intent and request code match would be treated as
                        // one and replace each other.
                        int autoplayId = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app227891.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_MANAGER_PREFIX", Radio14683_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app227891.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio14683_PlaylistManager.createLoadIntent(this, "Radio14683_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, autoplayId, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with the AUTOPLAY extras.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent action = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                action.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", item.uri);
                                action.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", true);
                                action.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(action);
                            }
                            tracked = true;
                        } else {
                            Toast.makeText(this, R.string.cache_pending_intent_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without autoplay, again through a direct call or a DOWNLOAD intent
            // depending on whether the cache service is bound.
            case 12:
                if (this.playlist != null) {
                    item = this.playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.source.isStream()) {
                        if (this.audioCacheService == null) {
                            Intent action = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            action.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", item.uri);
                            action.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", false);
                            startService(action);
                        } else {
                            this.audioCacheService.download(item.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; with none bound this group does nothing.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    item = this.playlist.getItem(position);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                tracked = true;
                break;
            // Next and previous act only when the chosen row is the current track of the playlist
            // the service holds.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Stops playback when the row is the one playing, and in every case with a bound cache
            // service resets that item's cached size to 0. The list is then redrawn so the row
            // shows the change.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, through the bound service or a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    item = this.playlist.getItem(position);
                    if (item != null) {
                        if (this.audioCacheService == null) {
                            Intent action = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            action.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", item.uri);
                            startService(action);
                        } else {
                            this.audioCacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        if (tracked) {
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.title_radio_14683);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return TYPE_PREFIX;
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

    /**
     * Delegated to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs on return from the write-settings screen. If writing is now allowed and a request is
     * pending, the storage-permission step resumes with it; otherwise the pending request is
     * dropped. super is called in both cases.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_NEEDS_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingRequestIndex != -1) {
                    setRingtoneWithPermission(this.pendingRequestType, this.pendingRequestIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * play_button hands the playlist to the service and plays its current index, or 0 when there
     * is no playlist. rewind_button sends the service's next action and forward_button its
     * previous action. The previous and next track buttons go through the service when it holds
     * this playlist; otherwise they move the activity's own index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play_button) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playIntent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.rewind_button) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.forward_button) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.previous_track_button) {
            if (isPlaylistPlaying()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next_track_button) {
            if (isPlaylistPlaying()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.PlaylistAddMode.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.shuffle_button) {
            // Toggles between sequential and shuffle, with a toast naming the new mode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.shuffle_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.shuffle_off));
            }
        } else if (id == R.id.repeat_button) {
            // A missing playlist or repeat mode counts as OFF. Repeat then cycles OFF to ONE_TRACK
            // to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * The order matters here. The broadcaster is fetched before onStart registers receivers, and
     * the recycler and its layout manager exist before refreshPlaylistView uses them. Saved state
     * is then restored, and the playlist comes from one of three paths: the manager is already
     * busy, an expandable list is loaded from file, or a plain list is built from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcaster.getInstance(this);
        setToolbarTitle(R.string.title_radio_14683);
        ViewStub viewStub = (ViewStub) findViewById(R.id.toolbar_layout);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.audio_toolbar);
            // -1 is View.NO_ID, so the inflated toolbar layout keeps the id it has in its own
            // layout file.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play_button);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.nextButton == null) {
            this.nextButton = (ImageButton) findViewById(R.id.rewind_button);
        }
        if (this.nextButton != null) {
            this.nextButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.forward_button);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultColor == -1) {
            this.defaultColor = ShareTextHelper.getDefaultColor(this);
        }
        boolean hasSavedInstance = false;
        // Restores the dialog, loader and menu flags. A restored pendingItem marks
        // hasSavedInstance, which later forces a zero-age playlist load.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                hasSavedInstance = true;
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
                setNowPlayingText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay is read only on fresh creation, so a rotation does not restart the
            // requested track.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playOnLoad = false;
        // While the manager is still loading or expanding, no second request is sent. On fresh
        // creation the refresh action is worked out from the resources, and a running expansion
        // shows the spinner.
        if (Radio14683_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.needRefreshAction = Playlist.isExpandable(this, R.array.radio_14683_track_types, R.array.radio_14683_files);
                this.playlistExpandable = this.needRefreshAction;
            }
            if (Radio14683_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // An expandable list is loaded from file with an age limit of 0 when info-dialog state
            // is being restored and one day otherwise. A fixed list is built straight from the
            // four resource arrays and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.radio_14683_track_types, R.array.radio_14683_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                if (this.showingTrackInfo || hasSavedInstance) {
                    maxAgeMillis = 0;
                } else {
                    // one day
                    maxAgeMillis = 86400000L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Radio14683/radio_playlist_227891_241078_14683";
                Playlist.Builder loaded = builder.withResources(this, R.array.radio_14683_files, R.array.radio_14683_titles, R.array.radio_14683_descriptions, R.array.radio_14683_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                this.playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_container));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stores the rotation at creation time.
            this.lastRotationIndex = display.getRotation();
        }
        // -1 makes applyThemeColors resolve the colours from the theme.
        applyThemeColors(-1);
    }

    /**
     * The info dialog's view is inflated once and kept in trackInfoView for onPrepareDialog; both
     * OK and cancel clear showingTrackInfo so the dialog is not restored later. Cancelling the
     * progress dialog cancels the running loader and removes the dialog, so the next showDialog
     * builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Radio14683.this.showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        Radio14683.this.showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.loading_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // The cancel only acts while a loader is running.
                                if (Radio14683.this.pendingTask != null) {
                                    Radio14683.this.pendingTask.cancel(true);
                                    Radio14683.this.pendingTask = null;
                                    Radio14683.this.pendingItem = null;
                                    Radio14683.this.removeDialog(DIALOG_PROGRESS);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * When showOptionsIcon is set, share is pinned to the bar with a white icon; otherwise it is
     * removed. Refresh is kept only for expandable playlists, and an animation requested before
     * the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_options, menu);
        if (this.showOptionsIcon) {
            MenuItem share = menu.findItem(R.id.action_share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_white_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.action_share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.action_refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.action_refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_container));
    }

    /**
     * Cancels any info loader before the activity goes away and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh first saves the scroll state and then re-expands. Each repeat choice needs a
     * playlist. Sequential and shuffle leave handled false, so the base class also sees those
     * items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_help:
                Toast.makeText(this, R.string.feature_unavailable, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.action_refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.action_repeat_all: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.action_repeat_off: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.action_repeat_one: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Prefers the service's now-playing text, skipping it when it equals the not_playing
            // string, and adds the URI of a stream. Without a service track it formats the
            // playlist's current item, and the default share text covers an empty result.
            case R.id.action_share: {
                String title = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String name = this.audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.not_playing))) {
                        title = getString(R.string.share_track, name);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    title = formatTrackTitle(this.playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.share_track, ShareTextHelper.getShareText(this, this.defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.action_sequential:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.action_shuffle:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.forward_button:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The base class is asked only when the item was not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position before the activity may be killed, and resets the rotation marker
     * that onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        this.lastRotation = false;
    }

    /**
     * For the info dialog, each of the five sections shows its header, divider and text only when
     * its field is non-empty, and the title falls back to "untitled". For the progress dialog this
     * is where the background lookup for pendingItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = (TextView) this.trackInfoView.findViewById(R.id.track_info_title);
                if (title != null) {
                    title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.untitled));
                }
                View artistPanel = this.trackInfoView.findViewById(R.id.artist_header);
                View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistPanel != null) {
                        artistPanel.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                } else {
                    if (artistPanel != null) {
                        artistPanel.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(this.trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                View albumPanel = this.trackInfoView.findViewById(R.id.album_header);
                View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumPanel != null) {
                        albumPanel.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                } else {
                    if (albumPanel != null) {
                        albumPanel.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(this.trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                View yearPanel = this.trackInfoView.findViewById(R.id.year_header);
                View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearPanel != null) {
                        yearPanel.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                } else {
                    if (yearPanel != null) {
                        yearPanel.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(this.trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastPanel = this.trackInfoView.findViewById(R.id.shoutcast_header);
                View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastPanel != null) {
                        shoutcastPanel.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastPanel != null) {
                        shoutcastPanel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(this.trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionPanel = this.trackInfoView.findViewById(R.id.description_header);
                View descriptionDivider = this.trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionPanel != null) {
                        descriptionPanel.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionPanel != null) {
                        descriptionPanel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(this.trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; it is restored only when a
                        // description is shown.
                        final ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(R.id.track_info_scroller);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroller.scrollTo(0, Radio14683.this.trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                        return;
                    }
                }
                return;
            }
        } else if (id == DIALOG_PROGRESS) {
            // Streams are queried with MediaSource unless the URI last came back empty, in which
            // case empty info is shown at once. Assets are read through a file descriptor by
            // AssetInfoTask, and other tracks are loaded by URI with TrackLoadTask.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.source.isStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        this.pendingItem = item;
                        BackgroundTask.Listener listener = new BackgroundTask.Listener() {
                            @Override
                            public void onInfoLoaded(ItemInfo info) {
                                // An empty result records the URI, so the next request for this
                                // stream skips the lookup.
                                if (info == null || info == ItemInfo.empty()) {
                                    Radio14683.this.lastBadHtml = item.uri;
                                }
                                Radio14683.this.showTrackInfo(item, info != null ? info : ItemInfo.empty());
                            }
                        };
                        MediaSource infoTask = new MediaSource(listener);
                        this.pendingTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ItemInfo.empty());
                    return;
                }
                this.pendingItem = item;
                BackgroundTask.Listener listener = new BackgroundTask.Listener() {
                    @Override
                    public void onInfoLoaded(ItemInfo info) {
                        Radio14683.this.showTrackInfo(item, info != null ? info : ItemInfo.empty());
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.pendingTask = assetTask;
                    try {
                        String fileId = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The path is relative to the assets folder. Example: folder "music" and
                        // URI "a.mp3" give "music/a.mp3", and a null or empty folder gives
                        // "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileId : fileId;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        // Posting defers removing the progress dialog until this preparation call
                        // has returned.
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio14683.this.removeDialog(DIALOG_PROGRESS);
                                    Toast.makeText(Radio14683.this.getApplicationContext(), Radio14683.this.getString(R.string.info_load_error_fmt, item.uri), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                TrackLoadTask loadTask = new TrackLoadTask(listener);
                this.pendingTask = loadTask;
                loadTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for example after a recreation without one, the dialog is
            // closed and an error toast with an empty name appears.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio14683.this.removeDialog(DIALOG_PROGRESS);
                        Toast.makeText(Radio14683.this.getApplicationContext(), Radio14683.this.getString(R.string.info_load_error_fmt, ""), Toast.LENGTH_LONG).show();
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
     * The request code names the ringtone kind, and the saved index says which track. A denied or
     * empty result does nothing, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_ALARMTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingRequestIndex = -1;
    }

    /**
     * For an expandable playlist, the manager's saved status decides what happens on return:
     * EXPANDED expands again, and SAVED reloads the file with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdBannerHelper.refresh();
            PlaylistStatus status = Radio14683_PlaylistManager.readStatus(this);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        this.lastRotation = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is written only while the info dialog is showing, so otherwise the key is
     * missing and onCreate falls back to 0. A pending info request is saved so the lookup can
     * restart after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.track_info_scroller);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service once, with the START action and player type 3; the bindRequested
     * guard prevents a second bind before the first connects. Each receiver is registered only if
     * it is null, and onStop nulls it, so registrations never stack. The UI is then refreshed from
     * whatever is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlaybackMode(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev241078.app227891.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, this.audioServiceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app227891.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.register(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.register(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.mivorio.dev241078.app227891.Radio14683.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.mivorio.dev241078.app227891.Radio14683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.mivorio.dev241078.app227891.Radio14683.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.mivorio.dev241078.app227891.Radio14683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.mivorio.dev241078.app227891.Radio14683.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.register(this.playlistManagerReceiver, managerFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. The
     * method then cancels the sync task, unbinds the audio service if bound or pending, and
     * unregisters all three receivers. It also stops the poll, the blinking and the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio14683_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioServiceConnection);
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
        // Dropping the cached views makes them be looked up again, and a null nowPlayingView makes
        // the next updatePlaybackUi fetch fresh now-playing text.
        this.nowPlayingView = null;
        this.seekBar = null;
        if (this.timeView != null) {
            this.timeView.removeCallbacks(this.progressUpdater);
        }
        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * A toolbar colour of -1 is ignored. The swatch background is passed on, where -1 means
     * resolve from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchBgColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout infoPanel = (LinearLayout) findViewById(R.id.toolbar_layout);
            if (infoPanel != null) {
                infoPanel.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(swatchBgColor);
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
     * LOADED and EXPANDED both adopt the manager's playlist with the stored repeat and shuffle
     * modes, sync it into the service and redraw. LOADED also saves the list, refreshes the
     * playback UI and starts blinking if paused, while EXPANDED stops the spinner even when no
     * playlist arrived. NOT_LOADED triggers an expansion, an ERROR carrying ERROR_EXPANDING stops
     * the spinner, and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app227891.Radio14683.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // against the previous list; a service with no playlist also counts.
                boolean isSame = Radio14683.this.audioService != null && (Radio14683.this.audioService.getPlaylist() == null || Radio14683.this.audioService.getPlaylist().isSameAs(Radio14683.this.playlist));
                // A stored name that matches no RepeatMode constant makes valueOf throw.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio14683.this.getPrefs().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = Radio14683.this.getPlaylistMode();
                Playlist newPlaylist = Radio14683_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Radio14683.this.playlist = newPlaylist;
                    Radio14683.this.playlist.repeatMode = repeatMode;
                    Radio14683.this.playlist.shuffleMode = shuffleMode;
                    Radio14683.this.syncServicePlaylist(Radio14683.this.playlist);
                    Radio14683.this.refreshPlaylistView();
                    Radio14683.this.savePlaylist();
                    // When the service held no playlist or the old one, it is handed the new
                    // instance as well.
                    if (isSame) {
                        Radio14683.this.audioService.setPlaylist(Radio14683.this.playlist);
                        Radio14683.this.audioService.playerType = 3;
                    }
                    Radio14683.this.updatePlaybackUi();
                    if (Radio14683.this.audioService != null && Radio14683.this.isPlaylistPlaying()
                            && Radio14683.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Radio14683.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev241078.app227891.Radio14683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio14683.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev241078.app227891.Radio14683.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSame = Radio14683.this.audioService != null && (Radio14683.this.audioService.getPlaylist() == null || Radio14683.this.audioService.getPlaylist().isSameAs(Radio14683.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio14683.this.getPrefs().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = Radio14683.this.getPlaylistMode();
                Playlist newPlaylist = Radio14683_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Radio14683.this.playlist = newPlaylist;
                    Radio14683.this.playlist.repeatMode = repeatMode;
                    Radio14683.this.playlist.shuffleMode = shuffleMode;
                    Radio14683.this.syncServicePlaylist(Radio14683.this.playlist);
                    Radio14683.this.refreshPlaylistView();
                    if (isSame) {
                        Radio14683.this.audioService.setPlaylist(Radio14683.this.playlist);
                        Radio14683.this.audioService.playerType = 3;
                    }
                }
                Radio14683.this.stopRefreshAnimation();
                return;
            }
            // Taken together, the condition is true only for the ERROR action.
            if (!"com.mivorio.dev241078.app227891.Radio14683.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app227891.Radio14683.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status extra names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio14683.this.stopRefreshAnimation();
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
     * Broadcasts are ignored unless the service holds this activity's playlist. POSITION_CHANGED
     * moves the bar and the time, NOW_PLAYING_TEXT_CHANGED updates the status text, ERROR shows
     * the error message, and TRACK_CHANGED is ignored. STATE_CHANGED drives the buttons, blinking
     * and progress reset, and then redraws the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio14683.this.isPlaylistPlaying()) {
                return;
            }
            if (!"com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED".equals(action)) {
                if ("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio14683.this.seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                        Radio14683.this.seekBar.setProgress(pos);
                        Radio14683.this.setTimeText(TimeFormatter.format(pos));
                        return;
                    }
                    int pos = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                    Radio14683.this.setTimeText(TimeFormatter.format(pos));
                    return;
                } else if ("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes "not playing". While the service is stopped and the
                    // status shows something other than that, new text is blanked. Example: a
                    // stopped player that reports "Song" while the status still reads a title
                    // leaves the status empty.
                    if (title == null || title.length() == 0) {
                        title = Radio14683.this.getString(R.string.not_playing);
                    } else if (Radio14683.this.audioService != null && Radio14683.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Radio14683.this.statusText != null && !Radio14683.this.statusText.equals(Radio14683.this.getString(R.string.not_playing))) {
                        title = "";
                    }
                    Radio14683.this.setNowPlayingText(title);
                    return;
                } else if ("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                } else {
                    if ("com.mivorio.dev241078.app227891.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Radio14683.this.setNowPlayingText(errorMessage);
                        }
                    }
                    return;
                }
            }
            // The STATE extra must name a PlayerState constant; valueOf throws on a null or
            // unknown name.
            String state = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.STATE");
            intent.getIntExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 0);
            switch (AudioService.PlayerState.valueOf(state)) {
                // Preparing shows the incoming track's text and the playing-style buttons, stops
                // blinking and zeroes the bar and the time.
                case Preparing: {
                    if (Radio14683.this.audioService != null) {
                        Radio14683.this.setNowPlayingText(Radio14683.this.audioService.getNowPlayingText());
                    }
                    Radio14683.this.updatePlayPauseButtons(true);
                    Radio14683.this.stopBlinking();
                    if (Radio14683.this.seekBar != null) {
                        Radio14683.this.seekBar.setProgress(0);
                    }
                    Radio14683.this.setTimeText("0:00");
                    break;
                }
                case Stopped:
                    Radio14683.this.resetProgress();
                    Radio14683.this.updatePlayPauseButtons(false);
                    Radio14683.this.stopBlinking();
                    // The status is blanked only if it does not already say "not playing".
                    if (Radio14683.this.statusText != null && !Radio14683.this.statusText.equals(Radio14683.this.getString(R.string.not_playing))) {
                        Radio14683.this.setNowPlayingText("");
                    }
                    break;
                // updatePlaybackUi restarts the one-second poll for the newly playing track.
                case Playing:
                    Radio14683.this.updatePlaybackUi();
                    Radio14683.this.updatePlayPauseButtons(true);
                    Radio14683.this.stopBlinking();
                    break;
                case Paused:
                    Radio14683.this.updatePlayPauseButtons(false);
                    Radio14683.this.startBlinking();
                    break;
                default:
                    break;
            }
            // Redrawn on every state change so rows can show the new player state.
            RecyclerView.Adapter adapter = Radio14683.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with live playback,
     * returning a Boolean that says whether anything changed. owner must be set before execute,
     * because every step reads through it. onPostExecute redraws the list only when something
     * changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio14683 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = this.owner.playlist;
            boolean changed = false;
            // With the audio service bound, each item is checked in turn. A cached flag is cleared
            // when caching is off or the file is gone. A DOWNLOADED record is flagged if its file
            // exists and reset to NONE if not. QUEUED items are downloaded when auto-download is
            // on, and PLAYING or STREAMING records that are not the current track become STOPPED.
            if (ownerPlaylist != null && this.owner.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean downloadQueued = CachePrefs.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    boolean isPlaying = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // comparison target in place of the current item.
                    AudioItem currentItem = isPlaying ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int plCount = this.owner.playlist.size();
                    // The loop checks isCancelled on each pass so onStop's cancel ends it early.
                    for (int p = 0; p < plCount && !isCancelled(); p++) {
                        AudioItem playlistItem = this.owner.playlist.getItem(p);
                        if (playlistItem != null) {
                            String playlistUrl = playlistItem.uri;
                            boolean current = playlistItem.isSameAs(currentItem);
                            if (this.owner.audioCacheService.containsItem(playlistUrl)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(playlistUrl);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && this.owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setItemFlag(playlistUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemFlag(playlistUrl, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(playlistUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.source.isStream()) {
                                        this.owner.audioCacheService.download(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !current)) {
                                    this.owner.audioCacheService.setItemStatus(playlistUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record is then set from live playback: STREAMING
                            // or PLAYING while the service plays, PAUSED while it is paused.
                            if (isPlaying && current) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setItemStatus(playlistUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(playlistUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.audioCacheService.setItemStatus(playlistUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the flag and file checks run; queued
                    // downloads and play states are left alone.
                    int size = this.owner.playlist.size();
                    for (int j = 0; j < size && !isCancelled(); j++) {
                        AudioItem item = this.owner.playlist.getItem(j);
                        if (item != null) {
                            String playlistUrl = item.uri;
                            if (this.owner.audioCacheService.containsItem(playlistUrl)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(playlistUrl);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        // A record that already matches its file is skipped, so it
                                        // does not set changed.
                                        continue;
                                    }
                                    this.owner.audioCacheService.setItemFlag(playlistUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemFlag(playlistUrl, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(playlistUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean returned by doInBackground is unboxed here.
            Boolean changedResult = (Boolean) result;
            if (!isCancelled() && changedResult && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
