/*
 * Runs the screen for one fixed radio playlist: it shows the tracks in a RecyclerView, drives
 * playback through a bound AudioService and handles caching through AudioCacheService when that
 * service is bound. onStart binds the player and registers local receivers for player, ringtone
 * and playlist-manager broadcasts, and onStop undoes all of it after saving the playlist. The
 * playlist is built straight from array resources, or, when expandable, loaded or expanded by the
 * Radio14685_PlaylistManager service, which passes it back through its static current-playlist
 * slot and a broadcast. List taps, context-menu groups, options items and toolbar buttons become
 * service intents, and shuffle and repeat choices persist in shared preferences. Ringtone-style
 * actions go through a write-settings step and then a storage-permission step, both keyed by
 * request codes 1 to 3; track details are fetched in the background behind dialog 3 and shown in
 * dialog 2.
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
 * Acts as the click listener for the toolbar buttons and as both callbacks of PlaylistAdapter, so
 * the adapter built in refreshTrackList reports row taps and context-menu requests straight back
 * to this activity.
 */
public class Radio14685 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means not chosen yet; onCreate replaces it with ShareTextHelper.getDefaultColor, and it
     * is later handed to ShareTextHelper.getShareText to build the generic share text when a track
     * gives no label.
     */
    int themeId = -1;

    /**
     * Request code of the pending set-as-sound action: 1 ringtone, 2 notification, 3 alarm, or -1
     * when nothing is pending. It must outlive the settings screen and the permission dialog, so
     * it is stored here instead of being passed along.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index that goes with permissionRequestCode; both are set together and every end of
     * the permission chain (grant, refusal, cancel, result) puts both back to -1.
     */
    private int permissionTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences.getPlaybackMode on every onStart, so the STREAM value only
     * lasts until the first start.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;

    /**
     * Obtained in onCreate; onStart and onStop register and unregister all three receivers through
     * it, so it has to exist before the first onStart.
     */
    private LocalBroadcaster broadcastManager;

    /**
     * Background colour last reported by onToolbarSwatchReady; it is only replaced when that
     * callback reports something other than -1.
     */
    private int toolbarColor;
    /**
     * Created once by showToast and then reused, so a new message replaces the text of the visible
     * toast instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Colour used to tint the player buttons and status texts; applyThemeColors keeps this
     * starting value when neither a swatch nor the theme attribute gives one.
     */
    private int accentColor = -536870913;
    /**
     * Recomputed by applyThemeColors from accentColor, blended with the theme colour when that
     * attribute resolves.
     */
    private int textColor = -536870913;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; onStart checks it
     * together with serviceBinding so it never issues a second bindService.
     */
    private boolean serviceBound = false;
    /**
     * True once bindService has been called and until onStop unbinds; onStop unbinds when either
     * flag is set, so a bind that never connected is still released.
     */
    private boolean serviceBinding = false;
    /**
     * Each of these flags is checked twice, once when onCreateItemContextMenu adds its entry and
     * again when onContextItemSelected handles that group.
     */
    private boolean canAddRingtone = false;
    private boolean canAddNotification = false;
    private boolean canAddAlarm = false;
    /**
     * Starts true, so the share entry appears in every track context menu unless it is switched
     * off.
     */
    private boolean canShareTrack = true;
    /**
     * Read by onCreateOptionsMenu: true keeps the share action pinned to the toolbar, false
     * removes it from the menu.
     */
    private boolean showShareMenu = true;

    /**
     * Flipped by the blinker on each tick; the view is given the value from before the flip, so
     * the time text alternates between shown and hidden.
     */
    private boolean titleVisible = false;

    /**
     * Created with the activity, so runnables posted to it run on the activity's thread;
     * background-task callbacks use it to change dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Each receiver field is null while unregistered; onStart creates and registers one only when
     * null, and onStop unregisters it and sets it back to null, so a receiver is never registered
     * twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Display rotation captured once in onCreate; it stays -1 if no default display is returned.
     */
    private int rotation = -1;

    /**
     * Track to start once both the playlist and the service exist; taken from the launching
     * intent's AutoPlayTrack extra only on a fresh creation. Whichever of onServiceConnected or
     * refreshTrackList sees both first consumes it and resets it to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Asks for track 0 to start under the same conditions as pendingTrackIndex; onCreate sets it
     * to false, and the consumers clear it after use.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists, and saved
     * in the instance state so a recreated activity keeps the item.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track arrays describe a playlist that the playlist manager must expand; it
     * decides whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set when refresh progress was asked for before the menu item existed, so onCreateOptionsMenu
     * can show it once the item is found; saved in the instance state.
     */
    private boolean progressPending;

    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;

    /**
     * The playlist shown in the list. onServiceConnected may swap it for the service's own
     * instance when both describe the same playlist, so current index and state are then shared
     * with the service.
     */
    private Playlist playlist;

    /**
     * The refresh item found by onCreateOptionsMenu; null before the menu is built or when the
     * item was removed, in which case progress calls only set progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Looked up lazily by setTitleText. onStop and playTrack reset it to null, and
     * updatePlayerState only writes the now-playing text while it is null, which is what makes
     * that rewrite happen once.
     */
    private TextView titleView;
    /**
     * Looked up lazily by setTimeText; its message queue also carries progressUpdater, and onStop
     * removes that runnable from it.
     */
    private TextView timeView;
    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and reset to null in onStop;
     * while it is null, positions are shown as text only.
     */
    private SeekBar seekBar;
    /**
     * Fetched from R.id.play_button; updatePlayerButtons hides it while this playlist is playing.
     */
    private ImageButton playButton;
    /**
     * Holds the view with id R.id.rewind_button; updatePlayerButtons shows it only while this
     * playlist is playing.
     */
    private ImageButton nextButton;
    /**
     * Holds the view with id R.id.forward_button; it gets the click listener but its visibility is
     * never changed here.
     */
    private ImageButton previousButton;

    /**
     * Last text passed to setTitleText; saved and restored across recreation, and compared with
     * the not_playing string to decide whether a stop clears the title.
     */
    private String statusText;

    /**
     * Background cache reconciliation; onStop cancels it and clears the field so its result is not
     * applied to a stopped screen.
     */
    private Radio14685.CacheSyncTask cacheTask;
    private CacheBindingHolder cacheListener;

    /**
     * Taken from the LocalBinder in onServiceConnected and set to null only in onDestroy; a
     * disconnect clears serviceBound but leaves this reference in place.
     */
    private AudioService audioService;
    /**
     * Bound through cacheConnection; when null, the cache actions in onContextItemSelected fall
     * back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * One instance shared by every instance of the activity; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();

    /**
     * Connection used for every AudioService bind, both from onStart and from playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs once the player service is bound: it stores the service, restores the screen state,
        // reconciles the two playlists and then starts any track queued before the binding
        // finished.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be the app's LocalBinder; any other binder type throws
            // ClassCastException here.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // Does nothing unless the service is already playing this playlist, so it is called
            // before the playlist sync below.
            updatePlayerState();

            // A paused player gets a blinking time display, so the blinker starts.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // The rest needs both an activity playlist and a service.
            if (playlist == null || audioService == null) {
                return;
            }
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without tracks takes this playlist, but with auto start off, so binding
            // alone never starts sound.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            } else if (playlist.isSameAs(servicePlaylist)) {
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            // A specific track from the launching intent wins over the generic auto-play; both
            // flags are cleared so a later reconnect does not start the track again.
            if (pendingTrackIndex >= 0) {
                playTrack(pendingTrackIndex);
                pendingTrackIndex = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                playTrack(0);
                pendingAutoPlay = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Records the cache service and points it at the shared cache file, then merges in this
        // activity's own cache file; the two calls happen in that order, current file first.
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio14685_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Clears both the bound flag and the cache listener; cacheService itself keeps its
            // reference.
            cacheBound = false;
            cacheListener = null;
        }
    };

    private static boolean enabled = true;

    /**
     * Toggles the time text between visible and invisible on each tick; start() is called when the
     * player pauses and stop() when it plays, prepares or stops, each stop being followed by
     * forcing the view visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so the chain ends
     * on its own after a pause or stop. A position of -1 shows "0:00" and is passed to the seek
     * bar, which clamps it to its minimum; without a seek bar it posts through timeView.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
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
                    seekBar.postDelayed(this, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds share text from a track's tags: title, then album, artist and year in brackets in
     * that order, joined by ", ". For example title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)". For streams a space and the uri are appended. A track with no title
     * falls back to its uri alone. The result goes through R.string.share_track; a null item or no
     * usable text returns "".
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasArtist) {
                        name += artist;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                if (item.isStream()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
                label = name;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        // Callers test for "" to switch to the generic share text.
        return label.length() > 0 ? getString(R.string.share_track, label) : "";
    }

    /**
     * Below API 23 no runtime grant is needed to write system settings, so the settings step of
     * the ringtone chain is skipped there.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no telephony; a missing TelephonyManager is treated
     * as active, so the ringtone entry is only hidden on a positive "no phone" answer.
     */
    private boolean isTelephonyActive() {
        boolean active = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                active = false;
            }
        }
        return active;
    }

    /**
     * Second step of the set-as-sound chain. The code and index are stored first because the
     * rationale dialog and the system callback answer later. When storage is already granted it
     * acts at once, mapping code 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM,
     * and clears the pending request; otherwise the answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, the request is only made after the user confirms;
            // showConfirmDialog routes both buttons to this handler, so the default branch is the
            // Cancel button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio14685.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.write_external_storage_permission_rationale), handler, cancelHandler);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted, so the sound is set right away.
            switch (requestCode) {
                case 1: {
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * First step of the chain for devices where system settings are not writable yet: a
     * confirmation dialog leads to the platform's write-settings screen for this package, opened
     * with request code 50. onActivityResult then resumes with requestStoragePermission using the
     * stored code and index; refusing or cancelling clears them.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        String action = "android.settings.action.MANAGE_WRITE_SETTINGS";
                        Intent intent = new Intent(action);
                        String packageName = "com.mivorio.dev241078.app227891";
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_rationale), handler, cancelHandler);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True only for Environment.MEDIA_MOUNTED; a read-only mount counts as not mounted, so
     * setTrackAsRingtone refuses to write.
     */
    private static boolean isStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * A swatchColor of -1 means there is no swatch, so the accent attribute from the theme is used.
     * If that attribute does not resolve, accentColor keeps its previous value. textColor falls
     * back to accentColor.
     */
    private void applyThemeColors(int swatchColor) {
        // A swatchColor of -1 means no swatch was found, so the colour comes from the theme
        // attribute instead.
        if (swatchColor == -1) {
            int tintAttr = ThemeAttrs.resolveAttribute(this, 2130969113);
            if (tintAttr != 0) {
                accentColor = ThemeAttrs.toColor(ThemeAttrs.getColor(this, tintAttr));
            }
        } else {
            accentColor = swatchColor;
        }
        textColor = accentColor;
        int themeSecondaryAttr = ThemeAttrs.resolveAttribute(this, 2130969113);
        if (themeSecondaryAttr != 0) {
            textColor = ThemeAttrs.blend(ThemeAttrs.getColor(this, themeSecondaryAttr), accentColor);
        }
        // Tints the play, rewind and forward buttons and colours the status and time texts; each
        // view is optional and skipped when the layout lacks it.
        ImageView imageView = this.<ImageView>findViewById(R.id.play_button);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = this.<ImageView>findViewById(R.id.rewind_button);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = this.<TextView>findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = this.<TextView>findViewById(R.id.time_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = this.<ImageView>findViewById(R.id.forward_button);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the array resources. The builder gets
     * the same path, expand, shuffle, repeat and owner settings as in onCreate but no resources;
     * it is placed in the manager's static slot before the service starts. The resource ids travel
     * as intent extras, the result is saved to Radio14685_playlist.json, and the answer comes back
     * as a PLAYLIST_EXPANDED or ERROR broadcast. Refresh progress is shown until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev241078.app227891.Radio14685.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio14685_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Radio14685/radio_playlist_227891_241078_14685";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist expandRequest = builder.build();
        Radio14685_PlaylistManager.setCurrentPlaylist(expandRequest);
        expandIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID", R.array.radio_14685_files);
        expandIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID", R.array.radio_14685_titles);
        expandIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio_14685_descriptions);
        expandIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio_14685_track_types);
        expandIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio14685_playlist.json");
        expandIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Brings cache entries in line with the files on disk and the player state off the UI thread,
     * returning a Boolean that says whether any entry changed; onPostExecute then redraws the
     * list. The radio field must refer to the activity before execute, because doInBackground
     * dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        Radio14685 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean statusChanged = false;
            if (radio.playlist != null && radio.cacheService != null) {
                // keep means cached files may be used; queued means queued entries may be
                // downloaded now.
                boolean keep = CachePrefs.isCacheEnabled();
                boolean queued = CachePrefs.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    // Without a matching service playlist the current item is AudioItem.empty(),
                    // so no track counts as current and every playing status gets reset.
                    boolean samePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem current = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = radio.playlist.size();
                    // Stops between items once cancelled, leaving any remaining entries as they
                    // were.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(current);
                        if (radio.cacheService.containsItem(url)) {
                            CacheItem cacheItem = radio.cacheService.getItem(url);
                            // A flagged entry whose file is missing, or any flagged entry while
                            // caching is off, loses its flag.
                            if (cacheItem.cached) {
                                if (!(keep && radio.isCachedFileAvailable(cacheItem.fileName))) {
                                    radio.cacheService.setItemFlag(url, false);
                                    statusChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keep && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                    radio.cacheService.setItemFlag(url, true);
                                } else {
                                    radio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                statusChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only while auto-download is on and
                            // only for downloadable, non-stream tracks.
                            if (queued && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isStream()) {
                                    radio.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isCurrent)) {
                                radio.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                statusChanged = true;
                            }
                        }
                        // The current track's status mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; in any other state its entry is left
                        // alone.
                        if (samePlaylist && isCurrent) {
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
                            radio.cacheService.setItemStatus(url, playState);
                            statusChanged = true;
                        }
                    }
                } else {
                    // Without a player service only the file checks run, so no playing status is
                    // touched.
                    int numItems = radio.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (radio.cacheService.containsItem(url)) {
                            CacheItem cacheItem = radio.cacheService.getItem(url);
                            if (cacheItem.cached) {
                                if (keep && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                radio.cacheService.setItemFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keep && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                    radio.cacheService.setItemFlag(url, true);
                                } else {
                                    radio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            statusChanged = true;
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }
            return statusChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast cannot fail.
            boolean statusChanged = (Boolean) result;
            if (!isCancelled() && statusChanged && radio.trackList != null) {
                RecyclerView.Adapter adapter = radio.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the player controls from service broadcasts; every broadcast is ignored unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if (("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED").equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlayerState.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state) {
                    // A new track is being prepared: show its title, reset time and seek bar to
                    // zero and stop blinking.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayerButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlayerState();
                        updatePlayerButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Pausing starts the blinking time display; the play button comes back.
                    case Paused: {
                        updatePlayerButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // The seek bar is looked up here, since onCreate never does so.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = Radio14685.this.<SeekBar>findViewById(R.id.seek_bar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayerButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows not_playing.
                        if (statusText != null && !statusText.equals(getString(R.string.not_playing))) {
                            setTitleText("");
                        }
                        break;
                    }
                }
                // Rows show per-track state, so the list is redrawn after every state change.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED").equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if (("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String titleText = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.NOW_PLAYING_TEXT");
                // An empty text shows not_playing; a text that arrives while stopped blanks the
                // title unless it already shows not_playing.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.not_playing);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.not_playing))) {
                    titleText = "";
                }
                setTitleText(titleText);
            } else if (("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED").equals(action)) {
            } else if (("com.mivorio.dev241078.app227891.broadcast.ERROR").equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET").equals(action)) {
            } else if (("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR").equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists are adopted, synced
     * to the service and shown; a failed load starts an expansion; an expansion error stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // whether the service should take over the new playlist
            boolean updateService = true;
            if (("com.mivorio.dev241078.app227891.Radio14685.PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
                // The service keeps its playlist when it has none of ours to update: no service at
                // all, or a service holding a different playlist, sets updateService to false. A
                // service with no playlist, or with the same one, takes the new playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // valueOf throws if the stored REPEAT_MODE is not a RepeatMode name; without a
                // stored value it is OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio14685_PlaylistManager.getCurrentPlaylist();
                // A loaded playlist always gets the saved repeat mode and the current shuffle mode.
                // It is then synced to the service, shown, and written back to
                // Radio14685_playlist.json.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylistToFile();
                    if (updateService) {
                        // Reached only when audioService was non-null at the check above.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerState();
                    // A paused service playing this playlist gets the blinking time display, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if (("com.mivorio.dev241078.app227891.Radio14685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resources.
                expandPlaylist();
            } else if (("com.mivorio.dev241078.app227891.Radio14685.PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Same decision as for PLAYLIST_LOADED; the expanded playlist is not saved here
                // because expandPlaylist asked the manager to save after expanding.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode rmode = Playlist.RepeatMode.valueOf(getAppPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode smode = getPlaylistMode();
                Playlist expandedPlaylist = Radio14685_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when no playlist came back.
                hideRefreshAction();
            } else if (("com.mivorio.dev241078.app227891.Radio14685.PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)) {
            } else if (("com.mivorio.dev241078.app227891.Radio14685.PlaylistManager.broadcast.ERROR").equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws if STATUS names no PlaylistStatus; only ERROR_EXPANDING has
                    // an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Negative positions are ignored; any other position is handed to playTrack, which also checks
     * it against the adapter.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the row position; onContextItemSelected decodes both. Nothing
     * is added for an invalid position, and a null item still gets a generic header plus the set
     * and share entries.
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
            // The ringtone entry also needs a device with telephony.
            if (canAddRingtone && isTelephonyActive()) {
                menu.add(1, position, 0, R.string.menu_set_ringtone);
            }
            if (canAddNotification) {
                menu.add(2, position, 0, R.string.menu_set_notification);
            }
            if (canAddAlarm) {
                menu.add(3, position, 0, R.string.menu_set_alarm);
            }
            if (canShareTrack) {
                menu.add(4, position, 0, R.string.menu_share_track);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.title_radio_14685);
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

    /**
     * Asks the shared ParentChecker whether the "material" parent can be reached from here.
     */
    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestSettingsPermission. If writing is now
     * allowed and a request is pending, the chain moves on to the storage step, for example code 2
     * and index 5 become requestStoragePermission(2, 5); otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: {
                if (canWriteSystemSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Turns toolbar button taps into service intents; every branch except shuffle and repeat
     * depends on the bound service.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // Hands this playlist to the service first, then starts its play action at the playlist's
        // current index, or 0 without a playlist, with player type 3.
        if (viewId == R.id.play_button) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.rewind_button) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.forward_button) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.previous_track_button) {
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next_track_button) {
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.PlaylistAddMode.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.shuffle_button) {
            // Any mode other than SEQUENTIAL counts as shuffled, so a tap from it returns to
            // SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.shuffle_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.shuffle_off));
            }
        } else if (viewId == R.id.repeat_button) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or repeat
            // mode is treated as OFF, so the first tap turns on ONE_TRACK.
            Playlist.RepeatMode newMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (newMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_one_track));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_all_tracks));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Decodes the entries built by onCreateItemContextMenu and the adapter: the group id chooses
     * the action and the item id is the track position. An id of -1 or an unknown group goes to
     * the superclass; every handled group returns true, even when a guard inside it skipped the
     * work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // The group number doubles as the permission request code; where system settings
                // are not yet writable the chain starts at the settings step.
                case 1: {
                    if (canAddRingtone) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermission(1, id);
                        } else {
                            requestSettingsPermission(1, id);
                        }
                    }
                    break;
                }
                case 2: {
                    if (canAddNotification) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermission(2, id);
                        } else {
                            requestSettingsPermission(2, id);
                        }
                    }
                    break;
                }
                case 3: {
                    if (canAddAlarm) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermission(3, id);
                        } else {
                            requestSettingsPermission(3, id);
                        }
                    }
                    break;
                }
                // Only stores the track and opens progress dialog 3; onPrepareDialog for 3 starts
                // the actual fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            pendingTrack = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Shares the track's label, or the generic share text when it has none; a missing
                // track or playlist shows a toast and nothing is shared.
                case 4: {
                    if (canShareTrack) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String trackLabel = buildTrackLabel(audioItem);
                                if (trackLabel.length() == 0) {
                                    trackLabel = getString(R.string.share_track, ShareTextHelper.getShareText(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                            } else {
                                Toast.makeText(this, R.string.no_track, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the chosen track, exactly as a row tap does.
                case 14:
                case 15: {
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Next and previous only act when the chosen row is the current track of the
                // playlist the service is playing; auto start is switched off first.
                case 16: {
                    boolean playable = audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                    if (playable) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case 17: {
                    boolean playable = audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                    if (playable) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                // Stops playback only when the chosen row is the service's current track of this
                // playlist; in both cases the cache entry's size is reset to 0 when the cache
                // service is bound. The list is redrawn only if something was done.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean active = false;
                        boolean playable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (playable) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(id), 0);
                            }
                            active = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(id), 0);
                            active = true;
                        }
                        if (active) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Downloads the track and then plays it. The PLAY intent carries the index, player
                // type 3, playlist id, the manager's action prefix and the title. A PendingIntent
                // that reloads Radio14685_playlist.json rides along so the service can rebuild the
                // playlist. Each PendingIntent gets a fresh request code from IdGenerator, because
                // PendingIntents that differ only in extras would otherwise match an existing one
                // and keep its old extras.
                case 11: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null && item2.isDownloadable() && !item2.source.isStream()) {
                            int requestCode2 = IdGenerator.next();
                            Playlist playlistForCache = playlist;
                            String title = item2.title;
                            Intent autoPlayIntent2 = new Intent("com.mivorio.dev241078.app227891.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent2.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", id);
                            autoPlayIntent2.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
                            if (playlistForCache != null) {
                                autoPlayIntent2.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_ID", playlistForCache.id);
                            }
                            autoPlayIntent2.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_MANAGER_PREFIX", Radio14685_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent2.putExtra("com.mivorio.dev241078.app227891.extra.TITLE", title);
                            }
                            Intent loadIntent2 = Radio14685_PlaylistManager.createLoadIntent(this, "Radio14685_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent2, 0);
                            autoPlayIntent2.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode2, autoPlayIntent2, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes to AudioCacheService as a DOWNLOAD intent with the
                                // autoplay extras.
                                if (cacheService != null) {
                                    cacheService.startDownload(item2.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent2 = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent2.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", item2.uri);
                                    cacheIntent2.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", true);
                                    cacheIntent2.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent2);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.cache_pending_intent_failed, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download without autoplay, under the same downloadable, non-stream rule as group
                // 11.
                case 12: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null && item2.isDownloadable() && !item2.source.isStream()) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri);
                            } else {
                                Intent cacheIntent2 = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent2.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", item2.uri);
                                cacheIntent2.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", false);
                                startService(cacheIntent2);
                            }
                        }
                    }
                    break;
                }
                // Cancelling only works through a bound cache service; there is no intent fallback
                // here.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                }
                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item2.uri);
                            } else {
                                Intent cacheIntent2 = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent2.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", item2.uri);
                                startService(cacheIntent2);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the views and restores saved state, then either starts a playlist load through the
     * manager or builds the playlist straight from the resources. It finishes by applying the
     * theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcaster.getInstance(this);
        setToolbarTitle(R.string.title_radio_14685);
        // The toolbar stub is filled with the audio toolbar; if inflation returns nothing the stub
        // is hidden.
        ViewStub stub = this.<ViewStub>findViewById(R.id.toolbar_layout);
        if (stub != null) {
            stub.setLayoutResource(R.layout.audio_toolbar);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Only play_button, rewind_button and forward_button get this activity as their click
        // listener here.
        if (playButton == null) {
            playButton = this.<ImageButton>findViewById(R.id.play_button);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (nextButton == null) {
            nextButton = this.<ImageButton>findViewById(R.id.rewind_button);
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        if (previousButton == null) {
            previousButton = this.<ImageButton>findViewById(R.id.forward_button);
        }
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        // The layout must contain recycler_view; a missing view would fail on the next line.
        trackList = (RecyclerView) findViewById(R.id.recycler_view);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);
        if (themeId == -1) {
            themeId = ShareTextHelper.getDefaultColor(this);
        }
        boolean savedShowingTracks = false;
        // Restores the track-info dialog state. A track whose info was still loading also counts
        // as showing, so the load below gets a maximum age of 0.
        if (savedInstanceState != null) {
            savedShowingTracks = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTracks;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                savedShowingTracks = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent initIntent = getIntent();
        if (initIntent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so a rotation does not start the
            // track again.
            pendingTrackIndex = savedInstanceState == null ? initIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            initIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        boolean loadingOrExpanding = Radio14685_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.radio_14685_track_types, R.array.radio_14685_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normal maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it drops to
                // 0 while the info dialog is showing or being fetched.
                startPlaylistLoad(!showingTrackInfo && !savedShowingTracks ? 24 * 60 * 60 * 1000 : 0);
            } else {
                // Playlists that need no expansion are built from the four resource arrays and
                // shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Radio14685/radio_playlist_227891_241078_14685";
                builder = builder.withResources(this, R.array.radio_14685_files, R.array.radio_14685_titles, R.array.radio_14685_descriptions, R.array.radio_14685_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // On a restore the saved expandable and refresh flags stand; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.radio_14685_track_types, R.array.radio_14685_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio14685_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys act on the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout bannerView = this.<LinearLayout>findViewById(R.id.ad_container);
        AdBannerHelper.loadBanner(this, bannerView);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 means no swatch yet, so the theme colour is used until onToolbarSwatchReady supplies
        // one.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track details from a freshly inflated layout kept in trackInfoView; OK and
     * cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops the running task and discards the dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog resultDialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                int layoutId = R.layout.audio_track_info;
                trackInfoView = inflater.inflate(layoutId, null);
                resultDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.loading_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancel only cleans up when a task is running; with no task the
                                // dialog is just dismissed.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrack = null;
                                    removeDialog(3);
                                }
                            }
                        });
                resultDialog = progressDialog;
                break;
            }
            default: {
                resultDialog = super.onCreateDialog(id);
                break;
            }
        }
        return resultDialog;

    }

    /**
     * Inflates the options menu. The share action is pinned with its icon or removed, and the
     * refresh item is kept only when needRefreshAction is set, in which case progress requested
     * earlier is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean processed = false;
        MenuInflater menuInflater = getMenuInflater();
        int menuId = R.menu.radio_options;
        menuInflater.inflate(menuId, menu);
        if (showShareMenu) {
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
            refreshMenuItem = menu.findItem(R.id.action_refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.action_refresh);
        }
        // Calls a base-class overload that also takes the inflater and a false flag.
        processed = super.onCreateOptionsMenu(menuInflater, menu, false);
        return processed;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout bannerView = this.<LinearLayout>findViewById(R.id.ad_container);
        AdBannerHelper.loadBanner(this, bannerView);
    }

    /**
     * Cancels any running info task and drops the pending track and the service reference before
     * the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options items. The shuffle items set the mode without a toast and leave handled
     * false, so the superclass is also called; the repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        switch (id) {
            case R.id.forward_button: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            case R.id.action_sequential: {
                handled = false;
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            }
            case R.id.action_shuffle: {
                handled = false;
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            }
            case R.id.action_repeat_all: {
                handled = false;
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.action_repeat_one: {
                handled = false;
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.action_repeat_off: {
                handled = false;
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.action_help: {
                Toast.makeText(this, R.string.feature_unavailable,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the list position before expansion replaces the list, so refreshTrackList can
            // scroll back to it.
            case R.id.action_refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Prefers the service's now-playing text, ignoring not_playing, plus the stream uri
            // for streams; with no service track it uses the playlist's current item; failing both
            // it uses the generic share text.
            case R.id.action_share: {
                String trackLabel = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.not_playing))) {
                        trackLabel = getString(R.string.share_track, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";
                        }
                        trackLabel += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackLabel = buildTrackLabel(playlist.getCurrentItem());
                }
                if (trackLabel.length() == 0) {
                    trackLabel = getString(R.string.share_track, ShareTextHelper.getShareText(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and the playlist's player state and current index whenever the
     * screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the two dialogs just before they show. Dialog 2 copies the stored track-info strings
     * into the views; dialog 3 starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.track_info_title);
                        if (titleView != null) {
                            // An empty title shows the untitled string.
                            String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.untitled);
                            titleView.setText(title);
                        }
                        View artistLabelView = trackInfoView.findViewById(R.id.artist_header);
                        View artistLabelDivider = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each optional field hides its header, divider and text together when its
                        // value is empty, and shows all three otherwise.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistLabelView != null) {
                                artistLabelView.setVisibility(View.VISIBLE);
                            }
                            if (artistLabelDivider != null) {
                                artistLabelDivider.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                String artistText = trackInfoArtist;
                                artistView.setText(artistText);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistLabelView != null) {
                                artistLabelView.setVisibility(View.GONE);
                            }
                            if (artistLabelDivider != null) {
                                artistLabelDivider.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }
                        View albumLabelView = trackInfoView.findViewById(R.id.album_header);
                        View albumLabelDivider = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumLabelView != null) {
                                albumLabelView.setVisibility(View.VISIBLE);
                            }
                            if (albumLabelDivider != null) {
                                albumLabelDivider.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                String albumText = trackInfoAlbum;
                                albumView.setText(albumText);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumLabelView != null) {
                                albumLabelView.setVisibility(View.GONE);
                            }
                            if (albumLabelDivider != null) {
                                albumLabelDivider.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }
                        View yearLabelView = trackInfoView.findViewById(R.id.year_header);
                        View yearLabelDivider = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearLabelView != null) {
                                yearLabelView.setVisibility(View.VISIBLE);
                            }
                            if (yearLabelDivider != null) {
                                yearLabelDivider.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                String yearText = trackInfoYear;
                                yearView.setText(yearText);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearLabelView != null) {
                                yearLabelView.setVisibility(View.GONE);
                            }
                            if (yearLabelDivider != null) {
                                yearLabelDivider.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_header);
                        View shoutcastLabelDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastLabelView != null) {
                                shoutcastLabelView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLabelDivider != null) {
                                shoutcastLabelDivider.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                String shoutcastText = trackInfoShoutcast;
                                shoutcastView.setText(shoutcastText);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastLabelView != null) {
                                shoutcastLabelView.setVisibility(View.GONE);
                            }
                            if (shoutcastLabelDivider != null) {
                                shoutcastLabelDivider.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionLabelView = trackInfoView.findViewById(R.id.description_header);
                        View descriptionLabelDivider = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionLabelView != null) {
                                descriptionLabelView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLabelDivider != null) {
                                descriptionLabelDivider.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                String descriptionText = trackInfoDescription;
                                descriptionView.setText(descriptionText);
                                descriptionView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.track_info_scroller);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after layout, when the
                                    // description's height is known.
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionLabelView != null) {
                                descriptionLabelView.setVisibility(View.GONE);
                            }
                            if (descriptionLabelDivider != null) {
                                descriptionLabelDivider.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                if (pendingTrack != null) {
                    // Streams that failed last time, whose uri equals lastBadHtml, are not fetched
                    // again; the dialog then shows only title and description.
                    if (pendingTrack.source.isStream()) {
                        final AudioItem trackItem = pendingTrack;
                        String uri = trackItem.uri;
                        if (isNewInfoHtml(uri)) {
                            pendingTrack = trackItem;
                            BackgroundTask.Listener taskCallback = new BackgroundTask.Listener() {

                                @Override
                                public final void onInfoLoaded(ItemInfo info) {
                                    // An empty or missing result records this uri as failed so the
                                    // next request for it skips the fetch.
                                    if (info == null || info == ItemInfo.empty()) {
                                        lastBadHtml = trackItem.uri;
                                    }
                                    showTrackInfo(trackItem, info);
                                }
                            };
                            MediaSource source = new MediaSource(taskCallback);
                            trackInfoTask = source;
                            source.execute(uri);
                        } else {
                            showTrackInfo(trackItem, ItemInfo.empty());
                        }
                    } else {
                        final AudioItem trackItem = pendingTrack;
                        pendingTrack = trackItem;
                        BackgroundTask.Listener taskCallback = new BackgroundTask.Listener() {

                            @Override
                            public final void onInfoLoaded(ItemInfo info) {
                                showTrackInfo(trackItem, info);
                            }
                        };
                        // Asset tracks are opened from the APK assets, prefixed with the playlist
                        // folder when there is one; on success this returns and the task's
                        // callback finishes the work.
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(taskCallback);
                            trackInfoTask = assetTask;
                            try {
                                String uri = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                assetTask.execute(fd);
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackInfoTitle = trackItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = trackItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other tracks are read by uri with TrackLoadTask.
                            TrackLoadTask trackLoadTask = new TrackLoadTask(taskCallback);
                            trackInfoTask = trackLoadTask;
                            String uri = trackItem.uri;
                            trackLoadTask.execute(uri);
                        }
                    }
                } else {
                    // No track to describe, so dialog 3 is removed; the removal is posted so it
                    // runs after this method returns.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 mirror the ones from requestStoragePermission and use the stored track
     * index. A refusal does nothing, and the pending request is cleared whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * For expandable playlists, reacts to the manager's last status: EXPANDED asks for a new
     * expansion, SAVED reloads the saved file with the one-day maximum age of 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBannerHelper.refresh();
            PlaylistStatus status = Radio14685_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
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
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the ones read in onCreate. The scroll offset is only captured while dialog 2
     * shows; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START intent and player type 3, creating the service if needed,
     * unless a bind is already made or pending. It then registers the three receivers and
     * refreshes the controls, which does nothing until the service is bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev241078.app227891.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        IntentFilter intentFilter;
        if (audioReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app227891.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.register(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.register(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev241078.app227891.Radio14685.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app227891.Radio14685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app227891.Radio14685.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev241078.app227891.Radio14685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev241078.app227891.Radio14685.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.register(playlistReceiver, intentFilter);
            }
        }
        updatePlayerState();
    }

    /**
     * Saves an expandable playlist unless the manager is still saving or expanding, then cancels
     * cache work, unbinds, unregisters every receiver, stops the progress and blink updates and
     * leaves the time text visible. titleView and seekBar are forgotten so they are looked up
     * again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio14685_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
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
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }
        if (blinker != null) {
            blinker.stop();
            if (timeView != null) {
                timeView.setVisibility(View.VISIBLE);
            }
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 leaves the toolbar colour as it was; the swatch colour always goes to
     * applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout whiteboxLayout = (LinearLayout) findViewById(R.id.toolbar_layout);
            if (whiteboxLayout != null) {
                whiteboxLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot rather than the
     * intent, so the slot is filled before the service starts.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.mivorio.dev241078.app227891.Radio14685.PlaylistManager.action.SAVE",
                null, this, Radio14685_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio14685_playlist.json");
        Radio14685_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Compares by isSameAs, so a separate instance describing the same playlist still counts as
     * current.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Only true with a bound cache service, a non-empty stored name and a file that exists at the
     * service's path for it.
     */
    private boolean isCachedFileAvailable(String storedName) {
        return cacheService != null && storedName != null && storedName.length() > 0
                && new File(cacheService.getFilePath(storedName)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track and state where it matches.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // The index is only carried over when the service's playlist differs from the
                // activity's but is the same playlist as the new one; an unrelated service
                // playlist stops here and is not replaced.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    // The service's index is kept when its item matches the service's current
                    // item; otherwise the current item is looked up by item, then by uri. For
                    // example, index 4 holding a different track while the current track sits at 2
                    // in the new list gives 2.
                    if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's player state, whatever happened to the
                // index.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter or swaps its playlist, scrolls back to the saved position, then consumes
     * any queued start. A queued track plays only when the service is stopped, or paused on
     * another playlist, so a playing or paused session of this playlist is never interrupted. The
     * queued index is cleared even when nothing starts.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_item_14685);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (pendingTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(pendingTrackIndex);
                }
                pendingTrackIndex = -1;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Private preferences holding PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity
     * file used for the list position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app227891.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Order of preference: the saved PLAYLIST_MODE, then the playlist's mode, then the service's,
     * then SEQUENTIAL. valueOf throws if the saved text names no ShuffleMode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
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
     * Applies the mode to both the activity's and the service's playlist, then saves it with a
     * synchronous commit so the next getPlaylistMode sees it; a null or empty message skips the
     * toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPrefs();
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
     * Same pattern as setPlaylistMode, but the service gets the mode through setRepeatMode rather
     * than through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPrefs();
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
     * Both buttons share one click handler, which tells them apart by the which argument; back or
     * outside touches go to the cancel handler.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler).create().show();

    }

    /**
     * Defaults to row 0 when no position was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is
     * stored as 0.
     */
    private void saveListPosition() {
        if (listLayoutManager != null) {
            int position = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * The file name and maximum age travel as extras; the answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev241078.app227891.Radio14685.PlaylistManager.action.LOAD",
                null, this, Radio14685_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio14685_playlist.json");
        loadIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * With the menu item present, progress shows immediately and nothing stays pending; otherwise
     * progressPending stays true until onCreateOptionsMenu finds the item.
     */
    private void showRefreshAction() {
        boolean started = true;
        if (refreshMenuItem != null) {
            MenuItemHelper.showProgress(refreshMenuItem);
            started = false;
        }
        progressPending = started;
    }

    /**
     * Clears the pending flag too, so a menu built later does not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemHelper.hideProgress(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Moves the playlist's current index first, so the service receives the updated playlist.
     * Nothing starts unless the adapter has a track at that index and a service exists, though the
     * index has already moved. titleView is reset so updatePlayerState writes the new title, and a
     * bind is started if the service is not bound yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerState();
            }
        }
    }

    /**
     * Updates title, time and buttons only while the service plays this playlist. The pending
     * progressUpdater is removed before reposting, so at most one update chain runs.
     */
    private void updatePlayerState() {
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            return;
        }
        if (audioService.hasTrack()) {
            if (titleView == null) {
                setTitleText(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1) {
                setTimeText(TimeFormatter.format(position));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                if (timeView != null) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayerButtons(audioService.isPlaying());
    }

    /**
     * The play button is visible unless this playlist is playing; the rewind_button view is
     * visible only then.
     */
    private void updatePlayerButtons(boolean isPlaying) {
        boolean playingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = this.<ImageButton>findViewById(R.id.play_button);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (nextButton == null) {
            nextButton = this.<ImageButton>findViewById(R.id.rewind_button);
        }
        if (nextButton != null) {
            if (playingCurrentPlaylist) {
                nextButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the text even when no view is found, so it survives into the saved instance state.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = this.<TextView>findViewById(R.id.status_text);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTimeText(String time) {
        if (timeView == null) {
            timeView = this.<TextView>findViewById(R.id.time_text);
        }
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the one shared toast is reused.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * True only for a non-null uri that differs from the last failed stream.
     */
    private boolean isNewInfoHtml(String uri) {
        if (uri != null && !uri.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Final step of the chain: checks storage, playlist, index and track kind, then hands the
     * track and folder to SetRingtoneService. ringtoneType != 1 uses the platform's TYPE_RINGTONE
     * value of 1, so only ringtones need a phone; notification and alarm work without one. Streams
     * and a missing track or playlist end in a toast.
     */
    private void setTrackAsRingtone(int trackIndex, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.storage_not_mounted, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (track != null) {
                if (track.source.isStream()) {
                    Toast.makeText(this, getString(R.string.ringtone_not_local, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (isTelephonyActive() || ringtoneType != 1) {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_ITEM", track);
                    ringtoneIntent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.phone_unavailable, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.no_track, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                labelId = R.string.type_alarm;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                labelId = R.string.type_notification;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                labelId = R.string.type_ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(labelId);
    }

    /**
     * Clears the task and pending track right away, then posts the dialog swap to the handler.
     * With real info, the title gains two line breaks and the summary when it is not empty, and
     * the detail text lists on or off air (live not 0 means on air), bitrate and sample rate,
     * listeners, peak and maximum. Empty or missing info keeps only the title and description.
     */
    void showTrackInfo(final AudioItem item, final ItemInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    String msg;
                    // ItemInfo.empty() is compared by reference.
                    if (info != null && info != ItemInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        String description = info.getSummary();
                        String title = item.title;
                        if (description.length() > 0) {
                            title += newline + newline + description;
                        }
                        trackInfoTitle = title;
                        msg = getString(info.live != 0 ?
                                R.string.stream_info_on_air :
                                R.string.stream_info_off_air) + newline
                                + getString(R.string.stream_info_bitrate_sample_rate, info.bitrate, info.sampleRate)
                                + newline
                                + getString(R.string.stream_info_listeners, info.listenersOrChannels)
                                + newline
                                + getString(R.string.stream_info_peak_listeners, info.peakListenersOrSeconds)
                                + newline
                                + getString(R.string.stream_info_max_listeners, info.maxListenersOrBytes);
                    } else {
                        trackInfoTitle = item.title;
                        msg = "";
                    }
                    trackInfoShoutcast = msg;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * The running info fetch, or null when none runs; dialog 3's cancel and onDestroy cancel it.
     */
    BackgroundTask trackInfoTask;
    /**
     * Layout inflated for dialog 2; onPrepareDialog and onSaveInstanceState read their views from
     * it.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is meant to show; it is saved, and it turns the playlist load's maximum
     * age to 0.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the details text, restored by a posted scrollTo once the description is
     * laid out.
     */
    int trackInfoScrollY;
    /**
     * Text fields shown by dialog 2 and saved in the instance state; showTrackInfo empties album,
     * artist and year.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info dialog 3 is loading; saved as GettingTrackInfo so a recreated activity can
     * resume the fetch.
     */
    AudioItem pendingTrack;

    /**
     * Uri of the last stream whose info came back empty; saved under LastBad7Html so the skip
     * survives recreation.
     */
    volatile String lastBadHtml;
}
