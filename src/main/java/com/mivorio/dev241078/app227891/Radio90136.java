/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService that plays it. onCreate
 * either builds the playlist straight from resource arrays or asks Radio90136_PlaylistManager to
 * load it from a JSON file, with results arriving later through PlaylistManagerReceiver. onStart
 * binds the player service and registers three local receivers, and onStop saves, unbinds and
 * unregisters them, so view and service fields are live only between those calls. Playback
 * commands go to the service as start-service intents. Player state, position and now-playing text
 * come back as broadcasts. Context-menu actions cover track-info dialogs, ringtone setting behind
 * write-settings and storage permissions, sharing, and cache work through AudioCacheService.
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
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.ShareTextHelper;
import unnamed.PlaybackMode;
import unnamed.ThemeAttrs;
import unnamed.TimeFormatter;
import unnamed.TrackLoadTask;

/**
 * Serves as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener. PlaylistAdapter therefore routes row taps to onItemClick and long presses
 * to onCreateItemContextMenu on this activity.
 */
public class Radio90136 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * -1 means not resolved yet. onCreate fills it from ShareTextHelper.getDefaultColor, and both
     * share paths pass it to ShareTextHelper.getShareText to build the fallback share text.
     */
    int themeIndex = -1;
    /**
     * Shared by every instance. isParentReachable asks it whether the "material" parent is
     * reachable from this activity.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Set only when onToolbarSwatchReady gets a swatch other than -1; it then paints the ad frame.
     */
    private int toolbarColor;
    /**
     * Last text put in the status line, stored even when the view is missing. It is saved in
     * instance state and compared with the not_playing string before the status is blanked.
     */
    private String statusText;
    /**
     * The same file name is sent with the LOAD, SAVE and EXPAND requests, so all three work on one
     * stored playlist.
     */
    private final static String PLAYLIST_FILE_NAME = "Radio90136_playlist.json";
    /**
     * Made the cache service's current file on connect, after which COOKIE_FILE_NAME is merged in
     * by loadAndMerge.
     */
    private final static String CACHE_FILE_NAME = "audio_cache.dat";
    private final static String COOKIE_FILE_NAME = "Radio90136_cache.dat";
    /**
     * SHUFFLE_MODE_KEY and REPEAT_MODE_KEY live in the named store returned by getPrefs.
     * PLAYER_STATE_KEY, CURRENT_TRACK_KEY and LIST_POSITION_KEY live in the activity-private store
     * from getPreferences. The two stores are separate.
     */
    private final static String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private final static String REPEAT_MODE_KEY = "REPEAT_MODE";
    private final static String PLAYER_STATE_KEY = "playerState";
    private final static String CURRENT_TRACK_KEY = "currentTrack";
    private final static String LIST_POSITION_KEY = "listIndex";
    private final static String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * The same id names the ViewStub that onCreate inflates. onToolbarSwatchReady looks it up
     * again as a LinearLayout to colour it and skips the colouring when nothing is found.
     */
    private final static int ADS_FRAGMENT = R.id.toolbar_layout;
    private final static int SHARE_ICON = R.drawable.ic_share_white_24dp;
    private final static int ROW_LAYOUT = R.layout.audio_item_90136;

    // Ringtone types handed to SetRingtoneService
    private final static int SETTINGS_RINGTONE = 1;
    private final static int SETTINGS_ALARM = 2;
    /**
     * getRingtoneTypeName turns each of these three codes into a string for toasts and throws for
     * any other value.
     */
    private final static int SETTINGS_NOTIFICATION = 4;

    // Permission request codes
    private final static int WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private final static int WRITE_EXTERNAL_STORAGE_FOR_ALARM = 2;
    private final static int WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 3;
    /**
     * Kept apart from 1..3 so that onActivityResult can tell the return from the system
     * write-settings screen from other results.
     */
    private final static int CONFIRM_EXTERNAL_STORAGE_WRITE_SETTINGS = 50;

    // Context menu groups
    private final static int RINGTONE_GROUP_ID = 1;
    private final static int ALARM_GROUP_ID = 2;
    private final static int NOTIFICATION_GROUP_ID = 3;
    private final static int SHARE_GROUP_ID = 4;
    private final static int TRACK_INFO_GROUP_ID = 6;
    private final static int QUEUE_GROUP_ID = 11;
    private final static int ENQUEUE_GROUP_ID = 12;
    private final static int CACHE_GROUP_ID = 13;
    private final static int PLAY_GROUP_ID = 14;
    private final static int SET_FOCUS_GROUP_ID = 15;
    private final static int PAUSE_GROUP_ID = 16;
    private final static int STOP_GROUP_ID = 17;
    private final static int RESET_GROUP_ID = 18;
    private final static int DELETE_GROUP_ID = 19;

    /**
     * The trackInfo fields are filled by setTrackInfo and read by onPrepareDialog for dialog 2.
     * They are saved and restored so the info dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is loading. Non-null means a load is in flight. It is saved as
     * a parcelable so that onCreate can pick a max age of 0 for the playlist load.
     */
    AudioItem pendingTrack;
    /**
     * The running info loader. It is cancelled when the progress dialog is cancelled and again in
     * onDestroy, and it is cleared by showTrackInfoDialog.
     */
    BackgroundTask pendingTask;
    /**
     * Uri of the last stream whose info came back empty. isNewBadHtml compares against it, so a
     * second request for the same stream shows empty info at once instead of fetching again.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need expansion by Radio90136_PlaylistManager. It controls
     * saving in onStop and the status-driven reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or playlist refresh plays track 0. onCreate always
     * resets it to false, so only other code paths could turn it on.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null while the menu is not built or the refresh entry was removed.
     * startActionProgress uses progressActionPending to defer the spinner until the item exists.
     */
    private MenuItem actionMenuItem;
    /**
     * Records that a spinner was requested before the menu item existed. onCreateOptionsMenu
     * starts it once the item is found, and the flag survives recreation through instance state.
     */
    private boolean progressActionPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while track-info dialog 2 is meant to be visible. The OK button and cancel clear it,
     * and onSaveInstanceState records the dialog's scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    @SuppressWarnings("FieldCanBeLocal")
    private final static String PLAYLIST_INFO_ID = "Radio90136/radio_playlist_227891_241078_90136";
    private Playlist playlist;
    /**
     * Starts as STREAM and is replaced in each onStart from PodcastPreferences.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    private LocalBroadcaster receiverManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so that no background pass outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBindingHolder activeLoader;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private View trackInfoView;
    /**
     * pendingPermissionType and pendingTrackIndex hold the ringtone request across the
     * asynchronous permission dialogs. -1 in either means nothing is pending, and every deny or
     * cancel path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * A single Toast is reused by showToast, so a quick series of mode changes replaces the
     * message instead of stacking toasts.
     */
    private Toast toast = null;

    private AudioService audioService;
    /**
     * Initial accent colours, used until applyThemeColors stores the resolved ones.
     */
    private int accentColor = -536870913;
    private int accentColorAlt = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested is true from the
     * bindService call until onStop. Together they stop onStart from binding twice and let onStop
     * unbind even when the connection never completed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The ringtone, alarm and notification flags start false and the share flag true.
     * onCreateItemContextMenu adds only the entries whose flag is set, and onContextItemSelected
     * checks the same flags again.
     */
    private boolean ringtoneAllowed = false;
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Visibility to apply on the next blink tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread. Loader callbacks post through it so that
     * dialog changes run on the UI thread after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate, -1 if no display was found.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on first creation.
     * The first of onServiceConnected or refreshPlaylistView to run with a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Connection for the player service. Once connected it refreshes the UI, resumes blinking for
     * a paused track on this playlist, settles which playlist the service holds, and runs any
     * pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through the binder's serviceRef, and get() may yield null.
            // The checks that follow allow for that.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused player keeps the time text blinking after reconnection, matching what the
            // Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist == null || audioService == null) {
                return;
            }

            // If the service already holds a non-empty playlist that isSameAs ours, that instance
            // is adopted so the current index and state match, and the adapter is rebound to it. A
            // different non-empty playlist is left alone so it keeps playing. Only an empty or
            // absent one is replaced by ours.
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null && oldPlaylist.size() != 0) {
                if (playlist.isSameAs(oldPlaylist)) {
                    playlist = oldPlaylist;
                    // Player type 3 matches the PLAYER_TYPE extra that this activity sends with
                    // its start intents.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldPlaylist);
                    }
                }
            } else {
                // The service had no tracks, so it takes this playlist with auto-start off and
                // does not begin playing on its own.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            }
            // An explicit index from the intent takes priority over the generic auto-play of track
            // 0. Both are cleared here so the play happens once per launch.
            if (autoPlayTrackIndex >= 0) {
                playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                playTrack(0);
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service. Connect sets the current cache file and then merges the
     * cookie file, in that order. Disconnect clears the bound flag and the active loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(CACHE_FILE_NAME);
            audioCacheService.loadAndMerge(COOKIE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            activeLoader = null;
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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

    /**
     * A swatch of -1 means none was found, so the ad frame keeps its colour. The accent value goes
     * on to applyThemeColors, where -1 means the theme's colour is used.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout adFrame = (LinearLayout) findViewById(ADS_FRAGMENT);
            if (adFrame != null) {
                adFrame.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Resolves the accent: an explicit value is stored as is, while -1 looks up a theme attribute
     * and keeps the previous colour if that attribute does not resolve. accentColorAlt starts as
     * the accent and, if the attribute resolves, becomes a blend of that theme colour with the
     * accent. The play, rewind and forward icons are tinted with SRC_IN and the status and time
     * texts are recoloured; any view not found is skipped.
     */
    private void applyThemeColors(int accentColor) {
        // -1 means: take the accent color from the theme
        if (accentColor == -1) {
            int lightAttr = ThemeAttrs.resolveAttribute(this, 2130969113);
            if (lightAttr != 0) {
                accentColor = ThemeAttrs.toColor(ThemeAttrs.getColor(this, lightAttr));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        // accentColorAlt is recomputed on every call, so it always follows the accent stored just
        // above.
        accentColorAlt = this.accentColor;
        int darkAttr = ThemeAttrs.resolveAttribute(this, 2130969113);
        if (darkAttr != 0) {
            accentColorAlt = ThemeAttrs.blend(ThemeAttrs.getColor(this, darkAttr), this.accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play_button);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.rewind_button);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_text);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) findViewById(R.id.forward_button);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the seek bar and time text from the service position once, and reposts itself one
     * second later only while the service reports playing. A pause or stop ends the cycle. It
     * posts through the seek bar when one is held and through the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPos = audioService.getPosition();
                // A position of -1 means there is no position yet, so "0:00" is shown. The seek
                // bar clamps negative progress to its minimum.
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers all three receivers through it.
        receiverManager = LocalBroadcaster.getInstance(this);

        setToolbarTitle(R.string.title_radio_90136);

        // Replaces the toolbar stub with the audio toolbar. An inflated id of -1 keeps the
        // inflated layout's own id, and the stub is hidden if inflation yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.toolbar_layout);
        if (stub != null) {
            stub.setLayoutResource(R.layout.audio_toolbar);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields and looked up only when null. updateControlButtons uses
        // the same lazy lookup.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play_button);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (prevButton == null) {
            prevButton = (ImageButton) this.findViewById(R.id.rewind_button);
        }
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        if (nextButton == null) {
            nextButton = (ImageButton) this.findViewById(R.id.forward_button);
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // The recycler view is used without null checks from here on. A fixed size lets row
        // changes skip a full relayout of the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when an info load was in flight before recreation. The playlist load then
        // asks for max age 0 instead of the one-day window.
        boolean completeUpdate = false;
        if (themeIndex == -1) {
            themeIndex = ShareTextHelper.getDefaultColor(this);
        }

        // Restores dialog text, the status line and menu flags. The status text is pushed back
        // into the view at once, so the last now-playing text shows before the service reconnects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                completeUpdate = true;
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
            progressActionPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read only when there is no saved state, so a rotation does not replay the track
            // chosen at launch.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is requested from the stored file. A
        // fixed playlist is built directly from the title, description, file and type arrays with
        // shuffle from preferences and repeat OFF, then shown at once.
        if (!Radio90136_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.radio_90136_track_types, R.array.radio_90136_files);
            if (playlistExpandable) {
                // Enable the playlist expand menu item
                needRefreshAction = true;
                // Worked case: a fresh start with no info dialog and no pending load sends
                // 86400000 ms, which is 24 hours. An open info dialog or a pending load sends 0
                // instead.
                long maxAgeMillisecs = 0;
                if (!showingTrackInfo) {
                    if (!completeUpdate) {
                        maxAgeMillisecs = 86400000L;  // Recheck once a day
                    }
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.path = PLAYLIST_INFO_ID;
                playlistBuilder = playlistBuilder.withResources(this, R.array.radio_90136_files, R.array.radio_90136_titles,
                        R.array.radio_90136_descriptions, R.array.radio_90136_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading or expanding, so no request is sent. On a fresh start
            // the expandable flag is recomputed to decide the refresh item. A running expansion
            // shows the spinner, and PlaylistManagerReceiver delivers the result.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.radio_90136_track_types, R.array.radio_90136_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio90136_PlaylistManager.isExpanding(this)) {
                startActionProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_container));

        // Monitor rotations
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case rotation stays -1.
        if (display != null) {
            rotation = display.getRotation();
        }

        // Runs last so the toolbar and buttons it tints are already inflated. -1 asks for the
        // theme's accent colour.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_container));
    }

    /**
     * Resolves the shuffle mode in priority order: the saved preference, then the current
     * playlist, then the service, then SEQUENTIAL. valueOf throws if the saved string is not a
     * ShuffleMode name.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString(SHUFFLE_MODE_KEY, null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list position and playlist state on every pause, so restoreListScroll can
        // return to the same row later.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reread on each start, so a playback-mode change made elsewhere applies when the user
        // comes back.
        playerMode = PodcastPreferences.getPlaybackMode(this);

        // Binds only when neither connected nor already requested. The START action with player
        // type 3 is the intent bound, and BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startServiceIntent = new Intent("com.mivorio.dev241078.app227891.audio.action.START", null, this,
                    AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
            bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so registrations always pair up across start and stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app227891.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                receiverManager.register(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                receiverManager.register(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev241078.app227891.Radio90136.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio90136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio90136.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio90136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio90136.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                receiverManager.register(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls at once from a service that may already be connected, before any
        // broadcast arrives.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return from the background, an expandable playlist is synced with the manager's last
     * status. EXPANDED runs the expansion again and SAVED reloads the file with a one-day max age.
     * Any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBannerHelper.refresh();
            PlaylistStatus playlistStatus = Radio90136_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the info-dialog state and menu flags. The dialog's scroll offset is captured only
     * while the dialog is showing and its scroller exists; otherwise trackInfoScrollY keeps its
     * earlier value.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.track_info_scroller);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean(IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding, so its own write
        // is not interrupted.
        if (playlistExpandable && !Radio90136_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) interrupts the background pass, and onPostExecute skips the redraw when
        // cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind service but leave playing
        if (serviceBound || bindRequested) {
            // Unbinds when connected or still binding. Playback continues in the started service.
            // Both flags are reset so that the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            receiverManager.unregister(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            receiverManager.unregister(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            receiverManager.unregister(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are dropped so they are looked up again after restart. With titleView null,
        // updatePlaybackUi refills the title from the service.
        titleView = null;
        seekBar = null;
        if (timeView != null) {
            // Removes queued progress updates posted through the time view, then stops blinking,
            // which leaves the time visible, and hides any refresh spinner.
            timeView.removeCallbacks(progressUpdater);
        }
        stopBlinking();

        stopActionProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels any pending info load and drops the track and service references before the base
        // class tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows share as an always-visible action with its icon, or removes it. The refresh item is
     * kept only when needRefreshAction is set; it is captured as actionMenuItem, and a spinner
     * deferred earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_options, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.action_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(SHARE_ICON);
                }
            }
        } else {
            menu.removeItem(R.id.action_share);
        }

        if (needRefreshAction) {
            actionMenuItem = menu.findItem(R.id.action_refresh);

            if (progressActionPending) {
                startActionProgress();
            }
        } else {
            actionMenuItem = null;
            menu.removeItem(R.id.action_refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles menu actions. Help only shows a toast. Refresh saves the list position and reruns
     * the expansion. The repeat entries act and consume only when a playlist exists. Sequential
     * and shuffle change the mode but leave consumed false, so the base class also sees them.
     * Unhandled ids go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.action_help:
                Toast.makeText(this, R.string.feature_unavailable, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.action_refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            case R.id.action_sequential:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.action_shuffle:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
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

            // Share text is chosen in order: the service's now-playing text, unless it equals
            // not_playing, with a stream's uri appended after a space; otherwise the local current
            // item's formatted title; otherwise the app share text. Worked case: now playing "Jazz
            // FM" on a stream gives the share_track text for "Jazz FM" plus " " and the uri.
            case R.id.action_share:
                String trackMessage = "";
                boolean isPlaying = false;
                if (audioService != null) {
                    if (audioService.hasTrack()) {
                        isPlaying = true;
                        String nowPlayingText = audioService.getNowPlayingText();
                        if (nowPlayingText != null && nowPlayingText.length() > 0
                                && !nowPlayingText.equals(getString(R.string.not_playing))) {
                            trackMessage = getString(R.string.share_track, nowPlayingText);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isStream()) {
                            if (trackMessage.length() > 0) {
                                trackMessage = trackMessage + " ";
                            }
                            trackMessage = trackMessage + audioItem.uri;
                        }
                    }
                }
                // Used only when the service has no track. getCurrentIndex of -1 leaves the
                // message empty, so the app fallback below applies.
                if (!isPlaying) {
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            trackMessage = buildTrackTitle(audioItem);
                        }
                    }
                }

                if (trackMessage.length() == 0) {
                    String appName = ShareTextHelper.getShareText(this, themeIndex);
                    trackMessage = getString(R.string.share_track, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackMessage);
                startActivity(shareIntent);
                consumed = true;
                break;

            // This menu id sends the service's stop action, the same thing the forward button
            // does.
            case R.id.forward_button:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
        }
        if (consumed) {
            return consumed;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Routes button clicks. Play, rewind and forward need a connected service. Previous and next
     * move the service when it is playing this playlist, and otherwise only move the local index.
     * Shuffle toggles, and repeat cycles through three modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int buttonId = v.getId();
        if (buttonId == R.id.play_button) {

            if (audioService != null) {

                // Play always hands this playlist to the service first, then starts it at the
                // playlist's current index, or at 0 when no playlist exists, with player type 3.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent nowPlayingIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                } else {
                    trackIndex = 0;
                }
                nowPlayingIntent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", trackIndex);
                nowPlayingIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
                startService(nowPlayingIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (buttonId == R.id.rewind_button) {
            // The rewind button sends the pause action and the forward button the stop action,
            // matching updateControlButtons, which shows the rewind button while playing.
            if (audioService != null) {

                Intent prevIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            }
        } else if (buttonId == R.id.forward_button) {
            if (audioService != null) {

                Intent nextIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            }
        } else if (buttonId == R.id.previous_track_button) {
            // When the service plays this playlist, the service steps back. Otherwise only the
            // local index moves and all rows are redrawn; with no playlist a toast is shown.
            if (isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(previousIntent);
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
        } else if (buttonId == R.id.next_track_button) {
            // When the service plays this playlist, the service's add action is sent. Otherwise
            // the local index advances in MANUAL mode and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                Intent startIntent = new Intent(audioService.getAddAction(),
                        null, this, audioService.getClass());
                startService(startIntent);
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
        } else if (buttonId == R.id.shuffle_button) {
            // Reads the effective mode through getPlaylistMode, so a saved preference wins. It
            // flips SEQUENTIAL and SHUFFLE and confirms with a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.shuffle_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.shuffle_off));
            }
        } else if (buttonId == R.id.repeat_button) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the start is
            // treated as OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode newMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (newMode) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, getString(R.string.repeat_one_track));
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, getString(R.string.repeat_all_tracks));
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, getString(R.string.repeat_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Negative positions are ignored. Any other position is passed to playTrack, which itself
     * requires an adapter item at that position.
     */
    @Override
    public final void onItemClick(int trackPosition) {
        if (trackPosition < 0) {
            return;
        }
        playTrack(trackPosition);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu only for a valid index. Each entry uses its action as the group and the
     * position as the item id. The info entry needs a non-null item. The ringtone entry also needs
     * telephony, and the alarm, notification and share entries need only their flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackPosition) {
        if (playlist != null && playlist.isValidIndex(trackPosition)) {
            AudioItem audioItem = playlist.getItem(trackPosition);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_GROUP_ID, trackPosition, 0, R.string.menu_show_info);
            } else {
                menu.setHeaderTitle(R.string.context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(RINGTONE_GROUP_ID, trackPosition, 0, R.string.menu_set_ringtone);
            }
            if (alarmAllowed) {
                menu.add(ALARM_GROUP_ID, trackPosition, 0, R.string.menu_set_notification);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_GROUP_ID, trackPosition, 0, R.string.menu_set_alarm);
            }
            if (shareAllowed) {
                menu.add(SHARE_GROUP_ID, trackPosition, 0, R.string.menu_share_track);
            }
        }
    }

    /**
     * An item id of -1 carries no track index, so it goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem _item) {
        int trackIndex = _item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(_item);
        }

        switch (_item.getGroupId()) {
            // Stores the item and shows dialog 3. Its onPrepareDialog starts the matching loader,
            // which later swaps in dialog 2.
            case TRACK_INFO_GROUP_ID: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    pendingTrack = audioItem;
                    showDialog(3);
                }
                break;
            }
            // Setting a ringtone needs system write-settings permission first. Without it, a
            // rationale dialog leads to the settings screen and onActivityResult resumes. With it,
            // the storage permission is checked next. The flag is checked again because the menu
            // could be stale.
            case RINGTONE_GROUP_ID:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, trackIndex);
                    } else {
                        // onActivityResult continues once the permission is granted
                        showSettingsPermissionDialog(WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, trackIndex);
                    }
                }
                break;
            case ALARM_GROUP_ID:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(WRITE_EXTERNAL_STORAGE_FOR_ALARM, trackIndex);
                    } else {
                        showSettingsPermissionDialog(WRITE_EXTERNAL_STORAGE_FOR_ALARM, trackIndex);
                    }
                }
                break;
            case NOTIFICATION_GROUP_ID:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, trackIndex);
                    } else {
                        showSettingsPermissionDialog(WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, trackIndex);
                    }
                }
                break;
            // Builds a plain-text share intent from the row's formatted title, falling back to the
            // app share text when the title is empty. A missing track or playlist gives a toast
            // instead.
            case SHARE_GROUP_ID:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    String trackMessage = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            trackMessage = buildTrackTitle(track);
                            if (trackMessage.length() == 0) {
                                String appName = ShareTextHelper.getShareText(this, themeIndex);
                                trackMessage = getString(R.string.share_track, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackMessage);
                        } else {
                            int messageId = R.string.no_track;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int messageId = R.string.no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Queues a cached play for downloadable non-stream items. A PLAY intent for this track
            // and playlist is wrapped in a PendingIntent that fires once the download finishes,
            // together with a PendingIntent that reloads the playlist file. Each PendingIntent
            // gets its own IdGenerator request code so neither replaces the other.
            case QUEUE_GROUP_ID: {
                if (playlist == null) {
                    break;
                }
                AudioItem queuedAudioItem = playlist.getItem(trackIndex);
                if (queuedAudioItem != null && queuedAudioItem.isDownloadable()
                        && !queuedAudioItem.source.isStream()) {
                    int nextScheduledIntentId = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = queuedAudioItem.title;
                    // Played once the download has finished
                    Intent playContinuation = new Intent("com.mivorio.dev241078.app227891.audio.action.PLAY", null,
                            this, AudioService.class);
                    playContinuation.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", trackIndex);
                    playContinuation.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playContinuation.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    playContinuation.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio90136_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playContinuation.putExtra("com.mivorio.dev241078.app227891.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio90136_PlaylistManager.createLoadIntent(
                            this, PLAYLIST_FILE_NAME);
                    playContinuation.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent scheduledIntent = PendingIntent.getService(this,
                            nextScheduledIntentId, playContinuation, 0);
                    if (scheduledIntent != null) {
                        // A bound cache service receives the download directly. Otherwise the
                        // cache service is started with a DOWNLOAD intent carrying the uri,
                        // auto-play true, and the continuation to fire.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(queuedAudioItem.uri, false, true, scheduledIntent);
                        } else {
                            Intent startCacheIntent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startCacheIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI",
                                    queuedAudioItem.uri);
                            startCacheIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY",
                                    true);
                            startCacheIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY_INTENT",
                                    scheduledIntent);
                            startService(startCacheIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        // getService returned null, so nothing was queued and the user is told.
                        Toast.makeText(this, R.string.cache_pending_intent_failed, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Like the queue action but with auto-play false and no continuation. The download
            // goes to the bound service if there is one and is started by intent otherwise.
            case ENQUEUE_GROUP_ID: {
                if (playlist == null) {
                    break;
                }
                AudioItem queuedAudioItem2 = playlist.getItem(trackIndex);
                if (queuedAudioItem2 != null && queuedAudioItem2.isDownloadable()
                        && !queuedAudioItem2.source.isStream()) {
                    Intent startDownloadIntent = null;
                    if (audioCacheService == null) {
                        startDownloadIntent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        startDownloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI",
                                queuedAudioItem2.uri);
                        startDownloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY",
                                false);
                    } else {
                        audioCacheService.download(queuedAudioItem2.uri);
                    }
                    if (startDownloadIntent != null) {
                        startService(startDownloadIntent);
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service; without it the action does
            // nothing.
            case CACHE_GROUP_ID: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem cachedAudioItem = playlist.getItem(trackIndex);
                    if (cachedAudioItem != null) {
                        audioCacheService.cancelDownload(cachedAudioItem.uri);
                    }
                }
                break;
            }
            // Play and set-focus both start playback at the chosen index.
            case PLAY_GROUP_ID:
            case SET_FOCUS_GROUP_ID:
                playTrack(trackIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track, so a menu on another row cannot pause the live one.
            case PAUSE_GROUP_ID:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent startIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            case STOP_GROUP_ID:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent nextIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                }
                break;
            // Reset stops playback when the row is the live track. In both cases the cached size
            // is zeroed through the cache service, and rows are redrawn only when something
            // changed. Worked case: a non-current row with no bound cache service changes nothing
            // and redraws nothing.
            case RESET_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean activeAudio = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }
                        activeAudio = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        activeAudio = true;
                    }
                    if (activeAudio) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or by starting the cache service
            // with a DELETE intent when none is bound.
            case DELETE_GROUP_ID: {
                if (playlist == null) {
                    break;
                }
                AudioItem uncachedAudioItem = playlist.getItem(trackIndex);
                if (uncachedAudioItem != null) {
                    Intent deleteIntent = null;
                    if (audioCacheService == null) {
                        deleteIntent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI",
                                uncachedAudioItem.uri);
                    } else {
                        audioCacheService.deleteItem(uncachedAudioItem.uri);
                    }
                    if (deleteIntent != null) {
                        startService(deleteIntent);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(_item);
        }

        // Every handled group, including those that end up doing nothing, reports the item as
        // consumed.
        return true;
    }

    /**
     * Each tick applies blinkVisible to the time view and then flips it, alternating VISIBLE and
     * INVISIBLE. Ticks do nothing while the time view is null.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops only when the time view exists, then forces it VISIBLE so a stop can never leave the
     * time hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTask != null && timeView != null) {
            blinkTask.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Zeroes the seek bar, looking it up if needed, and shows "0:00". The Stopped broadcast uses
     * it.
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
     * Creates dialog 2, the track-info view with OK and cancel clearing showingTrackInfo, and
     * dialog 3, an indeterminate progress dialog. Cancelling dialog 3 cancels the running loader
     * and removes the dialog so a later request builds it fresh.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 2:
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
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
                final ProgressDialog pendingDialog = new ProgressDialog(this);
                dialog = pendingDialog;
                pendingDialog.setMessage(getString(R.string.loading_track_info));
                pendingDialog.setIndeterminate(true);
                pendingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2, fills each info section or hides its header, line and text when the value is
     * empty. For dialog 3, starts the loader that fits the pending track's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            default:
                break;
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.track_info_title);
                        if (titleView != null) {
                            String title = trackInfoTitle;
                            if (title == null || title.length() == 0) {
                                title = getString(R.string.untitled);
                            }
                            titleView.setText(title);
                        }

                        View headerView = trackInfoView.findViewById(R.id.artist_header);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Artist, album, year, stream statistics and description follow the same
                        // pattern: a non-empty value shows all three views, and an empty or null
                        // value sets them GONE. setTrackInfo always blanks artist, album and year,
                        // so those sections stay hidden.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setText(trackInfoArtist);
                                trackInfoTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setVisibility(View.GONE);
                            }
                        }

                        headerView = trackInfoView.findViewById(R.id.album_header);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setText(trackInfoAlbum);
                                trackInfoTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setVisibility(View.GONE);
                            }
                        }

                        headerView = trackInfoView.findViewById(R.id.year_header);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setText(trackInfoYear);
                                trackInfoTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setVisibility(View.GONE);
                            }
                        }

                        headerView = trackInfoView.findViewById(R.id.shoutcast_header);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setText(trackInfoShoutcast);
                                trackInfoTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setVisibility(View.GONE);
                            }
                        }

                        headerView = trackInfoView.findViewById(R.id.description_header);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setText(trackInfoDescription);
                                trackInfoTextView.setVisibility(View.VISIBLE);
                                // Posted so the saved scroll offset is applied after the text is
                                // laid out; scrolling earlier would be clamped to the old content
                                // height.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.track_info_scroller);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // A stream uses MediaSource unless its uri matches lastBadHtml, in which case empty
            // info is shown at once. An asset uses AssetInfoTask on an opened file descriptor.
            // Anything else uses TrackLoadTask on the uri. Each path stores the task in
            // pendingTask so it can be cancelled.
            case 3:
                final AudioItem track = this.pendingTrack;
                if (track != null) {
                    if (track.source.isStream()) {
                        if (isNewBadHtml(track.uri)) {
                            this.pendingTrack = track;
                            MediaSource getInfoTask = new MediaSource(new BackgroundTask.Listener() {
                                @Override
                                public void onInfoLoaded(ItemInfo itemInfo) {
                                    showTrackInfoDialog(track, itemInfo);
                                }
                            });
                            pendingTask = getInfoTask;
                            getInfoTask.execute(new String[]{track.uri});
                            return;
                        }
                        showTrackInfoDialog(track, ItemInfo.empty());
                        return;
                    }
                    this.pendingTrack = track;
                    BackgroundTask.Listener listener = new BackgroundTask.Listener() {
                        @Override
                        public void onInfoLoaded(ItemInfo itemInfo) {
                            showTrackInfoDialog(track, itemInfo);
                        }
                    };
                    if (track.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        pendingTask = assetInfoTask;
                        try {
                            String trackUri = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Worked case: folder "radio" and uri "a.mp3" open "radio/a.mp3". A
                            // null or empty folder opens "a.mp3" unchanged.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + trackUri : trackUri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            this.pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(track, ItemInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    TrackLoadTask trackLoadTask = new TrackLoadTask(listener);
                    pendingTask = trackLoadTask;
                    trackLoadTask.execute(new String[]{track.uri});
                    return;
                }
                // No pending track means nothing to load. Removing the progress dialog is posted
                // so it happens after this prepare call finishes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    /**
     * A null uri returns false, so a stream without a uri shows empty info and is never fetched.
     */
    private boolean isNewBadHtml(String trackSource) {
        return trackSource != null && !trackSource.equals(lastBadHtml);
    }

    /**
     * Builds the info-dialog fields. With real info, the summary follows the title after two line
     * separators; for example "Jazz" and "Live set" give "Jazz", a blank line, then "Live set".
     * The stream-statistics text lists on-air or off-air state, bitrate and sample rate,
     * listeners, peak and maximum, one per line. Artist, album and year are always blanked, and
     * the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, ItemInfo info) {
        String shoutcastInfo;
        if (info != null && info != ItemInfo.empty()) {
            String newLine = System.getProperty("line.separator");

            if (info.getSummary().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + info.getSummary();
            } else {
                trackInfoTitle = item.title;
            }

            // live != 0 selects the on-air text, so a value of 0 reports the stream off air.
            shoutcastInfo = getString(info.live != 0 ? R.string.stream_info_on_air : R.string.stream_info_off_air) + newLine
                    + getString(R.string.stream_info_bitrate_sample_rate, info.bitrate, info.sampleRate) + newLine
                    + getString(R.string.stream_info_listeners, info.listenersOrChannels) + newLine
                    + getString(R.string.stream_info_peak_listeners, info.peakListenersOrSeconds) + newLine
                    + getString(R.string.stream_info_max_listeners, info.maxListenersOrBytes);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the loaders' callbacks. It clears the pending task and track first, then posts the
     * dialog swap to the main thread: remove progress dialog 3, fill the fields, reset the scroll
     * and show dialog 2.
     */
    void showTrackInfoDialog(final AudioItem item, final ItemInfo info) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // A stream that returned no info is remembered, so the next request for the
                    // same uri skips the network fetch.
                    if (item.source.isStream() && (info == null || info == ItemInfo.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Worked example: title "Song", artist "A" and year "1999" give "Song (A, 1999)". Album alone
     * gives "Song (B)". A URL item then gets " " and its uri appended. With no title, the uri
     * alone is used. A non-empty result is passed through track_message.
     */
    private String buildTrackTitle(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder builder = new StringBuilder(title).append(" (");
                    if (hasArtist) {
                        builder.append(artist);
                        if (hasAlbum) {
                            builder.append(", ").append(album);
                        }
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        builder.append(album);
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                    }
                    title = builder.append(")").toString();
                }
                // Streams get a space and the uri appended after the title. The title is non-empty
                // here, so the empty-title branch of the ternary never applies.
                text = audioItem.isStream() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        // An empty result stays "", so callers see length 0 and switch to the app share text.
        return text.length() > 0 ? getString(R.string.share_track, text) : "";
    }

    /**
     * Publishes this playlist to the manager's static slot before starting SAVE with the playlist
     * file name. That order is what lets the service find the playlist to write. A PLAYLIST_SAVED
     * broadcast follows.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev241078.app227891.Radio90136.PlaylistManager.action.SAVE",
                null, this, Radio90136_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Radio90136_PlaylistManager.setLoadedPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Creates the adapter on first use and rebinds it to the current playlist otherwise, then
     * restores the saved scroll row. A pending auto-play runs only if the service is stopped, or
     * paused on another playlist, so a paused session of this playlist is not restarted. Worked
     * case: paused on this playlist with autoPlayTrackIndex 2, nothing plays, but the index is
     * still cleared to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, ROW_LAYOUT);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.title_radio_90136);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. It is seeded with an
     * empty playlist carrying the same path, mode and owner settings as onCreate's build.
     * SAVE_AFTER_EXPANDING writes the result to the playlist file. The outcome returns as
     * PLAYLIST_EXPANDED or ERROR, and the spinner starts until then.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.mivorio.dev241078.app227891.Radio90136.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio90136_PlaylistManager.class);

        // The track list itself is created by the PlaylistManager
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.path = PLAYLIST_INFO_ID;
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Radio90136_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

        expandPlaylistIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID", R.array.radio_90136_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID", R.array.radio_90136_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.radio_90136_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.radio_90136_track_types);
        expandPlaylistIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
        expandPlaylistIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandPlaylistIntent);

        startActionProgress();
    }

    /**
     * Applies the repeat mode to the service and the local playlist, then saves its enum name with
     * commit, which writes synchronously. Both playlist receivers read the saved name back when a
     * new playlist arrives, defaulting to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets shuffle on both the local playlist and the service's playlist object, which may be the
     * same instance, then saves the name that getPlaylistMode reads first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Requests the stored playlist file. The manager answers with PLAYLIST_LOADED, or with
     * PLAYLIST_NOT_LOADED, which makes the receiver run a full expansion. The max age is passed
     * through unchanged.
     */
    private void loadPlaylist(long maxAgeMillisecs) {

        Intent loadPlaylistIntent = new Intent("com.mivorio.dev241078.app227891.Radio90136.PlaylistManager.action.LOAD",
                null, this, Radio90136_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        loadPlaylistIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(loadPlaylistIntent);
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Scrolls to the row saved by saveListState in the activity-private store. With nothing saved
     * it goes to row 0.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int cachedIndex = prefs.getInt(LIST_POSITION_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(cachedIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. -1, where no row is fully visible, is saved as 0. When a
     * playlist exists, its player state name and current index are saved in the same commit.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_POSITION_KEY, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // This named store is separate from the activity-private getPreferences store used for
        // list state.
        return getSharedPreferences("com.mivorio.dev241078.app227891.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean isPlayingThisPlaylist() {
        // True only with a connected service whose playlist isSameAs this one. Every receiver and
        // control path uses this check to ignore a service busy with another playlist.
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * False unless the cache service is bound, the name is non-empty, and a file exists at the
     * path the service maps that name to.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the new playlist to the field before calling, so this compares
                // the service's playlist with the new one.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int oldTrackIndex = servicePlaylist.getCurrentIndex();
                    if (oldTrackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(oldTrackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            oldTrackIndex = newPlaylist.indexOf(audioItem);
                            if (oldTrackIndex == -1) {
                                oldTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            oldTrackIndex = -1;
                        }
                    }
                    // An index not found, -1, leaves the new playlist's current index as loaded.
                    if (newPlaylist.isValidIndex(oldTrackIndex)) {
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                    }
                }
                // The player state is copied so the new playlist reports what the service is
                // doing. When the service had no playlist, the new one is handed over without this
                // step.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows the spinner on the refresh item when it exists. Otherwise it records the request so
     * onCreateOptionsMenu can start it later.
     */
    private void startActionProgress() {
        if (actionMenuItem != null) {
            MenuItemHelper.showProgress(actionMenuItem);
            progressActionPending = false;
        } else {
            progressActionPending = true;
        }
    }

    /**
     * Hides the spinner if the item exists and always clears any deferred request.
     */
    private void stopActionProgress() {
        if (actionMenuItem != null) {
            MenuItemHelper.hideProgress(actionMenuItem);
        }
        progressActionPending = false;
    }

    /**
     * Return from the write-settings screen: with permission granted, the stored ringtone request
     * continues to the storage-permission step; without it, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CONFIRM_EXTERNAL_STORAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 &&
                        pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the stored permission type. A grant, that is a non-empty result whose
     * first entry is granted, sets the matching sound type for the stored track. Pending state is
     * cleared afterwards on every path, including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, SETTINGS_RINGTONE);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, SETTINGS_ALARM);
                }
                break;

            case WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, SETTINGS_NOTIFICATION);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request first so the asynchronous dialog and permission callbacks know what to
     * do. With storage permission granted, it sets the sound right away and clears the state.
     * Otherwise it shows a rationale dialog when the system asks for one, or requests the
     * permission directly.
     */
    private void setRingtoneWithPermission(int permissionType, final int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.write_external_storage_permission_rationale),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio90136.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation is necessary, request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // Maps each permission code to its sound type: 1 to SETTINGS_RINGTONE, 2 to
            // SETTINGS_ALARM, 3 to SETTINGS_NOTIFICATION. Any other code sets nothing.
            switch (permissionType) {
                case WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setRingtone(trackIndex, SETTINGS_RINGTONE);
                    break;
                case WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                    setRingtone(trackIndex, SETTINGS_ALARM);
                    break;
                case WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                    setRingtone(trackIndex, SETTINGS_NOTIFICATION);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item is local. A ringtone also needs telephony. It then starts SetRingtoneService with
     * the item, the playlist folder and the type. Each failed check shows its own toast, and the
     * outcome comes back to SetRingtoneReceiver.
     */
    private void setRingtone(final int trackIndex, int _ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                final boolean isValidIndex = playlist.isValidIndex(trackIndex);
                if (isValidIndex) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isStream()) {
                        Toast.makeText(Radio90136.this,
                                getString(R.string.ringtone_not_local, getRingtoneTypeName(_ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || _ringtoneType != SETTINGS_RINGTONE) {
                            Intent intent = new Intent(Radio90136.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_TYPE",
                                    _ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.phone_unavailable, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.no_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio90136.this,
                    getString(R.string.storage_not_mounted, getRingtoneTypeName(_ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument. A separate
     * listener handles cancel by back or outside tap.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog permissionDialog = builder.setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(onCancelListener).
                create();
        permissionDialog.show();
    }

    /**
     * Before API 23 there is no runtime write-settings gate, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending request, then offers the system write-settings screen. OK opens it for
     * this package with request code 50, and onActivityResult continues from there. Cancel or
     * dismissal clears the request.
     */
    private void showSettingsPermissionDialog(int dialogId, final int trackIndex) {
        this.pendingPermissionType = dialogId;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_rationale),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app227891"));
                                startActivityForResult(intent, CONFIRM_EXTERNAL_STORAGE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Empty or null text shows nothing. Otherwise the shared Toast is created once and its text
     * replaced, so rapid calls show only the newest message.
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
     * Converts a sound type into a string resource name for toast messages. Any value other than
     * the three type codes throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;
        switch (type) {
            case SETTINGS_NOTIFICATION:
                resourceId = R.string.type_alarm;
                break;
            case SETTINGS_RINGTONE:
                resourceId = R.string.type_ringtone;
                break;
            case SETTINGS_ALARM:
                resourceId = R.string.type_notification;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
        // reports false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Sets the playlist's current index, then fetches the item through the adapter, so without an
     * adapter or an item at that position nothing plays. It hands the playlist to the service and
     * starts PLAY at that index. titleView is cleared so updatePlaybackUi reloads the title, and
     * the start intent is bound if no connection exists yet.
     */
    private void playTrack(int trackPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackPosition);
        }
        if (audioItem != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", trackPosition);
                startService(startIntent);

                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Stores the text even when the view cannot be found, so it can be saved and shown again after
     * recreation.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.status_text);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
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
     * Acts only when the service plays this playlist. The title is taken from the service only
     * while titleView is null, as after onStop or playTrack. The time is shown, and while playing
     * the progress updater is removed before being reposted so only one chain runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                setTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    private void updateControlButtons(boolean isPlaying) {
        // Playing shows the rewind button, which sends pause, and hides play. Anything else, or a
        // service on another playlist, shows play and hides rewind.
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play_button);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (prevButton == null) {
            prevButton = (ImageButton) this.findViewById(R.id.rewind_button);
        }
        if (prevButton != null) {
            if (showPause) {
                prevButton.setVisibility(View.VISIBLE);
            } else {
                prevButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Neither broadcast needs any handling here
            if ("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED install the new playlist with repeat and
     * shuffle from preferences, sync the service and redraw; LOADED also saves the playlist again
     * and resumes blinking when paused. NOT_LOADED falls back to a full expansion. ERROR with
     * ERROR_EXPANDING stops the spinner, and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app227891.Radio90136.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the field is replaced. It is true when the service has no
                // playlist or holds the one being superseded, in which case the service is given
                // the new one below.
                boolean wasPlayingThisAudioList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // valueOf throws if the stored repeat name is not a RepeatMode constant.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager publishes its result in a static slot, and a null there means
                // nothing is installed.
                Playlist loadedPlaylist = Radio90136_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat mode comes from REPEAT_MODE_KEY (OFF when unset) and the shuffle mode
                    // from getPlaylistMode rather than from the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Writes the freshly loaded playlist back through the manager, with the repeat
                    // and shuffle modes just applied.
                    savePlaylist();

                    if (wasPlayingThisAudioList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev241078.app227891.Radio90136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app227891.Radio90136.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same capture as the LOADED branch. EXPANDED does not save here because the
                // expand request already asked the manager to save.
                boolean wasPlayingThisAudioList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio90136_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (wasPlayingThisAudioList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when no playlist was published, so the spinner never stays on after an
                // expansion finishes.
                stopActionProgress();
            } else if (!"com.mivorio.dev241078.app227891.Radio90136.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev241078.app227891.Radio90136.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Reached only for ERROR. The status extra names a PlaylistStatus; only
                // ERROR_EXPANDING acts, by ending the spinner, and a name that is not a constant
                // makes valueOf throw.
                String errorStr = intent.getStringExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS");
                if (errorStr != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorStr);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopActionProgress();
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
     * Reconciles cache records with the files on disk and with playback, in the background, and
     * returns whether anything changed. radio must be set before execute, and the activity's
     * fields are read live. A cancelled task stops between rows and skips the redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio90136 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = radio.playlist;
            boolean updated = false;
            if (playlist != null && radio.audioCacheService != null) {

                // The cache and auto-download settings are read once, before the loop, so a
                // setting changed mid-pass applies on the next pass.
                boolean settingEnabled = CachePrefs.isCacheEnabled();
                boolean playDuringDownload = CachePrefs.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean playingThisPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is what each row
                    // is compared against for isNowPlaying.
                    AudioItem currentTrack = playingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = radio.playlist.size();
                    // Each iteration checks isCancelled, so cancel(true) from onStop ends the pass
                    // at the next row.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem audioItem = radio.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isNowPlaying = audioItem.isSameAs(currentTrack);

                            // A row marked cached loses the flag when caching is off or its file
                            // is gone. A DOWNLOADED row that is not flagged gains the flag if the
                            // file exists, and otherwise falls back to NONE. Worked case: caching
                            // off turns every cached row into an unflagged one.
                            if (radio.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(settingEnabled && radio.isCachedFileAvailable(cacheItem.fileName))) {
                                        radio.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (settingEnabled && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // With auto-download on, QUEUED downloadable non-stream rows are
                                // started. Rows marked PLAYING or STREAMING that are not the live
                                // track are set to STOPPED.
                                if (playDuringDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isStream()) {
                                        radio.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isNowPlaying)) {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The live row is set to STREAMING or PLAYING while the service plays.
                            // It is set to PAUSED when paused, and left untouched in any other
                            // state.
                            if (playingThisPlaylist && isNowPlaying) {
                                CacheItem.CacheState playState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                radio.audioCacheService.setItemStatus(uri, playState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the file reconciliation runs, with the same
                    // rules as above, and no play states are touched.
                    int trackCount = radio.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem audioItem = radio.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (radio.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (settingEnabled && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (settingEnabled && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object objectUpdated) {
            // The result is cast back to Boolean, and the rows are redrawn only when the pass
            // finished uncancelled and changed something.
            Boolean updated = (Boolean) objectUpdated;
            if (!isCancelled() && updated && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for state, now-playing text, position, track and error broadcasts from
     * the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this activity's playlist, so
            // another screen's playback cannot change these controls.
            if (!isPlayingThisPlaylist()) {
                // The audio service belongs to a different playlist
                return;
            }

            if ("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateStr = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state string.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateStr);
                switch (playerState) {
                    // Preparing shows the pending track's title and the playing controls, stops
                    // any blink and zeroes the progress.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControlButtons(false);
                        stopBlinking();
                        // Stopped blanks the title unless it already reads not_playing, which
                        // keeps that message visible.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.not_playing))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        // Playing goes through updatePlaybackUi, which also restarts the
                        // one-second progress updater.
                        updatePlaybackUi();
                        updateControlButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the time, as
                        // onServiceConnected does for a paused track.
                        updateControlButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so the playing row reflects the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates set the seek bar when it is held and always update the time
                // text; a missing extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows not_playing. While the player is stopped, new text
                // is blanked unless the status already reads not_playing. Worked case: stopped
                // with status "Jazz FM" and new text "News" leaves the status empty.
                String name = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.NOW_PLAYING_TEXT");
                if (name == null || name.length() == 0) {
                    name = getString(R.string.not_playing);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.not_playing))) {
                    name = "";
                }
                setTitleText(name);
            } else if (!"com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app227891.broadcast.ERROR".equals(action)) {
                // ERROR shows its message in the status line. A broadcast without a message leaves
                // the status as it was.
                String status = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTitleText(status);
                }
            }
        }
    }
}
