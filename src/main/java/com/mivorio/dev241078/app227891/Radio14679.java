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

public class Radio14679
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares the value that isToolbarEnabled reports.
     */
    private static boolean enabled = true;
    /**
     * Static helper that isParentReachable queries with the "material" key; shared by all
     * instances.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    // Background color for toolbar
    private int toolbarColor;

    /**
     * -1 means no color chosen yet; onCreate replaces it with ShareTextHelper's default, and the
     * share paths pass it to ShareTextHelper.getShareText for fallback text.
     */
    int themeColor = -1;

    // Status text
    private String statusText;

    // Audio
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; playTrack
     * binds again when it finds this false.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so that a second onStart or playTrack does not bind again
     * while the first connection is still pending; onStop unbinds when either flag is set.
     */
    private boolean bindPending = false;

    // Audio cache
    private AudioCacheService cacheService;
    /**
     * Set by cacheConnection when AudioCacheService connects and cleared when it disconnects; code
     * that needs the cache checks cacheService itself.
     */
    private boolean cacheBound;
    /**
     * Background reconciliation of cache entries; onStop cancels it so it does not outlive the
     * visible activity.
     */
    private CacheSyncTask cacheTask;

    // Broadcast
    private LocalBroadcaster localBroadcastManager;
    /**
     * Each receiver is non-null only while registered, between onStart and onStop; the null checks
     * in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Content view of track-info dialog 2, inflated in onCreateDialog and read later by
     * onPrepareDialog and onSaveInstanceState to fill rows and capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info scroller; saved across recreation, reapplied when the dialog
     * is prepared, and reset to 0 whenever fresh info is shown.
     */
    int infoScrollY;

    /**
     * True when the resource arrays say the playlist must be expanded by the playlist manager; it
     * decides whether onRestart reloads and whether onStop saves through the manager.
     */
    private boolean playlistExpandable;

    // After playlist refresh, autoplay the first item if a track wasn't tapped
    private boolean autoPlayFirst;

    /**
     * Set when the activity is about to be recreated with a retained instance and cleared again in
     * every onPause.
     */
    private boolean retainingInstance;
    /**
     * Looked up in onCreate; the click, state and cache code dereference it without a null check,
     * so the layout has to provide it.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used by savePlaybackState and restoreScrollPosition to record and restore the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null when the menu was not created or the refresh
     * item was removed; startProgress and stopProgress only animate it when present.
     */
    private MenuItem expandMenuItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean progressActive;
    /**
     * Whether the refresh action stays in the options menu; true only for expandable playlists.
     */
    private boolean refreshAction;

    /**
     * Item whose details are being fetched for progress dialog 3; saved as a Parcelable so a
     * recreated activity can restart the lookup.
     */
    AudioItem pendingItem;
    /**
     * True while dialog 2 is meant to be on screen; OK and cancel clear it, and onCreate uses it
     * to request the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * The running info lookup; listeners compare their source against it and treat a null value as
     * a cancelled lookup whose results must be dropped.
     */
    BackgroundTask infoTask;
    /**
     * URI of the last stream whose lookup returned no info, so isNewTrackHtml can skip asking
     * again; volatile because a background callback may write it while the UI thread reads it.
     */
    volatile String lastHtml;

    /**
     * The activity's playlist; onServiceConnected may swap it for the service's own instance and
     * PlaylistManagerReceiver for the manager's loaded copy, so other references to the old object
     * can go stale.
     */
    private Playlist playlist;
    // Auto play track from ID
    private int autoPlayTrack = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBindingHolder pendingTask;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    // Track item to set as ringtone until the required permissions are granted
    private int pendingType = -1;
    /**
     * Track index paired with pendingType; both are -1 when no ringtone request is waiting for a
     * permission or settings result.
     */
    private int pendingTrack = -1;
    /**
     * Single toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Color used to tint the player controls; applyThemeColors overwrites it, except when it is
     * asked to use the theme and the theme attribute does not resolve.
     */
    private int controlColor = -536870913;
    /**
     * Blend of the theme color with controlColor, computed in applyThemeColors; starts equal to
     * controlColor there when the attribute does not resolve.
     */
    private int secondaryColor = -536870913;

    /**
     * Handler bound to the thread that creates the activity; background info callbacks post dialog
     * changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * These six strings fill the rows of track-info dialog 2; setTrackInfo writes them and they
     * are saved and restored with the instance state.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Holds the time_text view; it also carries the once-a-second progress updates and is what the
     * blink controller hides and shows.
     */
    private TextView nowPlayingView;
    /**
     * Cleared in playTrack and onStop so that updateNowPlaying writes the service's now-playing
     * text again on its next run.
     */
    private TextView titleView;
    /**
     * These flags decide which context-menu entries are added and which selections act: group 1
     * sets the ringtone, group 2 the notification sound, group 3 the alarm and group 4 shares.
     */
    private boolean ringtoneEnabled = false;
    private boolean saveEnabled = false;
    private boolean deleteEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blink: each blink tick applies this visibility and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Looked up lazily by resetProgress; while it is null, progress updates show time text only.
     */
    private SeekBar seekBar;

    /**
     * Display rotation captured in onCreate, -1 if no display was available.
     */
    private int lastRotation = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton nextButton;

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one item. A non-empty title gets whichever of artist, album and year
     * are non-empty in brackets, for example title "Song", artist "A", no album, year "1999" gives
     * "Song (A, 1999)"; a stream also gets its URI appended after a space. Without a title the URI
     * alone is used. The result is wrapped in the share_track format string, or "" when nothing
     * was found so that callers can substitute their fallback text.
     */
    private String buildTrackLabel(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    // The opening bracket is written only when at least one of the three parts
                    // exists, so a bare title never ends with "()".
                    text = title + " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text = text + ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // Streams are shared by address, so the URI is appended even after the bracketed
                // details.
                if (item.isStream()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text += item.uri;
                }
            } else {
                // No title: the URI alone is used, and for a stream it is not appended a second
                // time.
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result tells the caller to use its own fallback instead of an empty formatted
        // string.
        return text.length() > 0 ? getString(R.string.share_track, text) : "";

    }

    /**
     * Starts setting a track as ringtone (type 1), notification sound (2) or alarm (3) once
     * storage write permission is held. The pair is stored first because the permission dialog
     * returns asynchronously; the type doubles as the permission request code so
     * onRequestPermissionsResult can tell the three apart. When permission is already granted the
     * sound is set at once and the pair is cleared.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingType = type;
        pendingTrack = index;
        // Even though the service writes the ringtone, it's context is the
        // main activity's, so we need to check permission here
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // A rationale is shown only when the platform says the user has declined before; OK
            // then asks again and Cancel or Back drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.write_external_storage_permission_rationale),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is read from the field here because the
                                        // dialog closes after this method has returned.
                                        ActivityCompat.requestPermissions(
                                                Radio14679.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining in the rationale dialog abandons the request,
                                        // so a later permission result will not act on a stale
                                        // track.
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        }
                );
            } else {
                // First request: the system dialog is shown directly with the ringtone type as the
                // request code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Proceed; the request code selects the ringtone type
            switch (type) {
                // Maps the internal type 1, 2 or 3 onto the RingtoneManager constant that
                // setRingtone expects; any other value sets nothing.
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is complete, so the pair is cleared to keep later callbacks from acting
            // on it again.
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Explains why the system write-settings permission is needed and, on OK, opens the system
     * screen that grants it for this package. Request code 50 ties the return to onActivityResult,
     * which retries the stored type and track; cancelling clears them.
     */
    private void showWriteSettingsDialog(int type, int index) {
        pendingType = type;
        pendingTrack = index;
        showConfirmDialog(getString(R.string.write_settings_permission_rationale),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The action string opens the per-app page for allowing
                                // modification of system settings.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app227891"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Shows an OK/Cancel dialog; both buttons share one listener that tells them apart by the
     * which argument, and dismissing with Back or outside the dialog goes to cancelListener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Refreshes title, elapsed time and play/pause buttons from the service, but only when the
     * service is playing this activity's playlist. The title is rewritten only when titleView was
     * cleared, which playTrack and onStop do. While playing it schedules progressRunner one second
     * ahead, so the timer runs only while sound plays.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                // getPosition returns -1 when there is no position yet, which is shown as "0:00".
                int timeRemaining = audioService.getPosition();
                if (timeRemaining != -1) {
                    String timeString = TimeFormatter.format(timeRemaining);
                    setTimeText(timeString);
                } else {
                    setTimeText("0:00");
                }
                // Posting the next update myself avoids multiple updates stacking
                if (audioService.isPlaying()) {
                    if (nowPlayingView != null) {
                        // Removing the pending callback first keeps repeated calls from stacking
                        // several once-a-second loops.
                        nowPlayingView.removeCallbacks(progressRunner);
                        nowPlayingView.postDelayed(progressRunner, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Shows the pause button only while playing and while the service's playlist is this one;
     * otherwise the play button shows. Either view may be missing from the layout and is then
     * skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play_button);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            // The pause control is the view with id rewind_button.
            pauseButton = (ImageButton) findViewById(R.id.rewind_button);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tints the play, pause and next buttons and the status and time text. A color of -1 means
     * take the color from the theme attribute; when that attribute does not resolve, the previous
     * controlColor stays. secondaryColor is then derived by blending the theme color with
     * controlColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int attr = ThemeAttrs.resolveAttribute(this, 2130969113);
            if (attr != 0) {
                controlColor = ThemeAttrs.toColor(ThemeAttrs.getColor(this, attr));
            }
        } else {
            controlColor = color;
        }
        // Starts equal to controlColor and is replaced only when the theme attribute resolves.
        secondaryColor = controlColor;
        int attr = ThemeAttrs.resolveAttribute(this, 2130969113);
        if (attr != 0) {
            secondaryColor = ThemeAttrs.blend(ThemeAttrs.getColor(this, attr), controlColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play_button);
        if (play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.rewind_button);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.status_text);
        if (title != null) {
            title.setTextColor(controlColor);
        }
        TextView time = (TextView) findViewById(R.id.time_text);
        if (time != null) {
            time.setTextColor(controlColor);
        }
        ImageView next = (ImageView) findViewById(R.id.forward_button);
        if (next != null) {
            next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A row tap plays that track; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the track index, so onContextItemSelected switches on the group and reads the index
     * back from the item id. Entries are added only for a valid index, and the info entry only
     * when the item exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.menu_show_info);
            } else {
                menu.setHeaderTitle(R.string.context_menu_title);
            }
            // The ringtone entry needs both the flag and a device with telephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.menu_set_ringtone);
            }
            if (saveEnabled) {
                menu.add(2, index, 0, R.string.menu_set_notification);
            }
            if (deleteEnabled) {
                menu.add(3, index, 0, R.string.menu_set_alarm);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.menu_share_track);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.title_radio_14679);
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
        // Asks the shared parent checker whether a parent screen can be reached, passing the
        // "material" key.
        return parentHelper.isReachable(this, "material");
    }



    @Override
    protected boolean isToolbarEnabled() {
        return enabled;
    }

    /**
     * Receives colors picked for the toolbar. A dark color of -1 leaves the toolbar background as
     * it is; the light color goes to applyThemeColors, where -1 again means fall back to the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(
            int primaryColorDark, int primaryColorLight) {
        if (primaryColorDark != -1) {
            toolbarColor = primaryColorDark;
            // This id belonged to the ViewStub in onCreate; inflation keeps the inflated layout's
            // own id, so the lookup may return null and is checked.
            LinearLayout verse = (LinearLayout) findViewById(R.id.toolbar_layout);
            if (verse != null) {
                verse.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColorLight);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.parent_class_names);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Request code 50 is the return from the write-settings screen opened by
     * showWriteSettingsDialog. If writing is now allowed, the stored request continues through
     * setRingtoneWithPermission, which still checks the storage permission; otherwise the stored
     * request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    setRingtoneWithPermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons by view id; each playback action is sent to AudioService as an
     * intent rather than by a direct call.
     */
    @Override
    public void onClick(View view) {

        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play_button) {
            if (audioService != null) {
                // The play button gives the service this playlist and starts at the local current
                // index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction()
                        , null
                        , this
                        , audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra(
                        "com.mivorio.dev241078.app227891.extra.TRACK_INDEX"
                        , trackIndex);
                playIntent.putExtra(
                        "com.mivorio.dev241078.app227891.extra.PLAYER_TYPE"
                        , 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();

            }
        } else if (id == R.id.rewind_button) {
            // The pause action needs only a connected service; no playlist check is made.
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction()
                        , null
                        , this
                        , audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.forward_button) {
            if (audioService != null) {
                Intent nextIntent = new Intent(audioService.getNextAction()
                        , null
                        , this
                        , audioService.getClass());
                startService(nextIntent);
            }
        } else if (id == R.id.previous_track_button) {
            // When the service is playing this list, the service moves back; otherwise only the
            // local current index moves and the list is redrawn to highlight it.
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
                    Toast.makeText(Radio14679.this,
                            R.string.no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next_track_button) {
            if (isPlayingThisPlaylist()) {
                Intent manualIntent = new Intent(audioService.getManualAction(),
                        null, this, audioService.getClass());
                startService(manualIntent);
            } else {
                if (playlist != null) {
                    // MANUAL mode tells the playlist the step came from the user.
                    playlist.next(Playlist.PlaylistAddMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio14679.this,
                            R.string.no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.shuffle_button) {
            // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, with a
            // toast naming the new mode.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.shuffle_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.shuffle_off));
            }
        } else if (id == R.id.repeat_button) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeat_one_track));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeat_all_tracks));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_off));
                    break;

            }
        }
    }

    /**
     * Carries out a long-press menu choice. The item id is the track index from
     * onCreateItemContextMenu and the group id selects the action; an id of -1 or an unknown group
     * goes to the superclass. Returns true once this class has handled the choice, even when a
     * guard inside it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Group 6 stores the item and shows progress dialog 3; onPrepareDialog then starts the
            // lookup for pendingItem.
            case 6:
                // Track details
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 1 to 3 need two grants in turn: the system write-settings permission first
            // (API 23 and up), then storage write permission inside setRingtoneWithPermission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        showWriteSettingsDialog(1, index);
                    }
                }
                break;
            case 2:
                if (saveEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        showWriteSettingsDialog(2, index);
                    }
                }
                break;
            case 3:
                if (deleteEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        showWriteSettingsDialog(3, index);
                    }
                }
                break;
            // Group 11 downloads a non-stream item and plays it afterwards. The play intent is
            // wrapped in a PendingIntent that the cache service sends when the download ends; it
            // also carries a PendingIntent that reloads the saved playlist file. IdGenerator gives
            // each PendingIntent its own request code so that two built from similar intents are
            // not merged into one.
            case 11:
                // Download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.source.isStream()
                            ) {
                        int pid = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent autoPlayIntent = new Intent("com.mivorio.dev241078.app227891.audio.action.PLAY",
                                null,
                                Radio14679.this,
                                AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE",
                                3);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio14679_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra(
                                    "com.mivorio.dev241078.app227891.extra.TITLE", title);
                        }

                        // Load intent for the same playlist file that loadPlaylistIfStale and
                        // savePlaylist use.
                        Intent loadIntent =
                                Radio14679_PlaylistManager.createLoadIntent(
                                        this, "Radio14679_playlist.json") ;
                        int lid = IdGenerator.next() ;
                        PendingIntent loadPendingIntent =
                                PendingIntent.getService(
                                        this, lid, loadIntent, 0) ;
                        autoPlayIntent.putExtra(
                                "com.mivorio.dev241078.app227891.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent) ;

                        PendingIntent playPendingIntent = PendingIntent.getService(
                                Radio14679.this, pid, autoPlayIntent, 0);

                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a start intent that carries the autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(
                                        audioItem.uri,
                                        false,
                                        true,
                                        playPendingIntent);
                            } else {
                                // Send request directly to AudioCacheService
                                Intent intent = new Intent(
                                        "com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio14679.this,
                                    R.string.cache_pending_intent_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 queues a download with no autoplay, either directly through the bound cache
            // service or through a start intent.
            case 12:
                // Queue download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.source.isStream()
                            ) {
                        // Send request directly to AudioCacheService
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                    "com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                // fall through
            case 15:
                // Groups 14 and 15 both simply play the chosen track.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Group 16 pauses only when the chosen row is the current item of the playlist the
            // service is playing; autostart is turned off first.
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean useThisList = (playlist.isSameAs(audioService.getPlaylist()))
                                && playlist.isCurrentIndex(index);
                        if (useThisList) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(), null,
                                    this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;
            // Group 17 skips ahead under the same rule as pause: the chosen row must be the
            // current item of the service's playlist.
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean useThisList = (playlist.isSameAs(audioService.getPlaylist()))
                                && playlist.isCurrentIndex(index);
                        if (useThisList) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent nextIntent = new Intent(
                                    audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(nextIntent);
                        }
                    }
                }
                break;
            // Group 18 stops playback when the row is the service's current item and sets the
            // cached size of the item's URI to 0 whenever the cache service is bound; the list is
            // redrawn when either happened.
            case 18:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean useThisList = (playlist.isSameAs(audioService.getPlaylist()))
                                && playlist.isCurrentIndex(index);
                        boolean reload = false;
                        if (useThisList) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();

                            if (cacheService != null) {
                                cacheService.setItemSize(
                                        playlist.getUri(index), 0);
                            }
                            reload = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemSize(
                                        playlist.getUri(index), 0);
                                reload = true;
                            }
                        }
                        if (reload) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Group 4 shares the item as plain text, falling back to the generic share text when
            // buildTrackLabel finds nothing.
            case 4:
                // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String label = buildTrackLabel(audioItem);
                            if (label.length() == 0) {
                                label = getString(R.string.share_track,
                                        ShareTextHelper.getShareText(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(
                                    Intent.EXTRA_TEXT, label);
                        } else {
                            Toast.makeText(this, R.string.no_track,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Group 19 deletes the cached copy, through the bound service or by a start intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            // Send request directly to AudioCacheService
                            Intent intent2 = new Intent(
                                    "com.mivorio.dev241078.app227891.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", audioItem.uri);
                            startService(intent2);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group ends here, so the menu choice counts as consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first; everything below looks up views, so the layout must already
        // be set.
        super.onCreate(savedInstanceState);

        // Local broadcaster used by onStart and onStop to register and unregister the receivers.
        localBroadcastManager = LocalBroadcaster.getInstance(this);

        setToolbarTitle(R.string.title_radio_14679);

        // Inflates the player toolbar into the stub; NO_ID lets the inflated layout keep its own
        // id, and the stub is hidden if nothing was inflated.
        ViewStub toolbarStub = (ViewStub) findViewById(R.id.toolbar_layout);
        if (toolbarStub != null) {
            toolbarStub.setLayoutResource(R.layout.audio_toolbar);
            toolbarStub.setInflatedId(View.NO_ID);
            View inflated = toolbarStub.inflate();
            if (inflated == null) {
                toolbarStub.setVisibility(View.GONE);
            }
        }
        // Play, pause and next route their clicks to onClick.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play_button);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.rewind_button);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if(nextButton == null) {
            nextButton = (ImageButton) findViewById(R.id.forward_button);
        }
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // Row changes do not change the list's size, so the RecyclerView can skip remeasuring
        // itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ShareTextHelper.getDefaultColor(this);
        }

        // Only onServiceConnected and refreshPlaylist read this, and they clear it once they have
        // tried to start the first track.
        autoPlayFirst = false;

        boolean reloadingTrackInfo = false;
        // Restores the values written by onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString(
                    "LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup was running when the activity was recreated; the flag is used below to
            // request the playlist with a zero max age.
            if (pendingItem != null) {
                reloadingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The launch intent's track is autoplayed only on a fresh start, so rotating the
            // screen does not start it again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        // When the playlist manager is idle, an expandable playlist is requested from it (the
        // result arrives by broadcast), and any other playlist is built here from the resource
        // arrays and shown at once.
        if (!Radio14679_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this
                    , R.array.radio_14679_track_types
                    , R.array.radio_14679_files);
            if (playlistExpandable) {
                refreshAction = true;
                // 86,400,000 ms is 24 hours; 0 is sent instead while the track-info dialog is
                // shown or being restored.
                long msTimeout = 86400000L;
                if (showingTrackInfo || reloadingTrackInfo) {
                    msTimeout = 0;
                }
                loadPlaylistIfStale(msTimeout);

            } else {
                // Builder settings match those in expandPlaylist, so both routes produce playlists
                // with the same path, modes and owner class.
                Playlist.Builder expander = new Playlist.Builder(this);

                expander.path = "Radio14679/radio_playlist_227891_241078_14679";
                Playlist.Builder resources = expander.withResources(this
                        , R.array.radio_14679_files
                        , R.array.radio_14679_titles
                        , R.array.radio_14679_descriptions
                        , R.array.radio_14679_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = getPlaylistMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.ownerClassName = this.getClass().getName();
                playlist = resources.build();

                refreshPlaylist();
            }
        } else {
            // The manager is already working: the flags are recomputed only on a fresh start, and
            // the spinner starts if it is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this
                        , R.array.radio_14679_track_types
                        , R.array.radio_14679_files);
                refreshAction = playlistExpandable;
            }
            if (Radio14679_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView =
                (LinearLayout) findViewById(R.id.ad_container);

        AdBannerHelper.loadBanner(this, adView);

        Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colors are applied now, and again when onToolbarSwatchReady delivers picked
        // colors.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs: 2 shows track info and 3 is an indeterminate progress
     * dialog shown while the info loads. Both are filled or started in onPrepareDialog each time
     * they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Track info
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {


                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Closing the info dialog clears the flag so it is not restored
                                // after recreation.
                                showingTrackInfo = false;

                            }

                        })


                        .setOnCancelListener(new DialogInterface.OnCancelListener() {


                            public void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;


                            }

                        })


                        .create();

                break;
            case 3:
                // Fetching track info
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(
                        getString(R.string.loading_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Cancelling the progress dialog cancels the lookup and removes the dialog, so
                    // the next showDialog(3) builds a new one; a null infoTask means the lookup is
                    // already over.
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the options menu; the share action is kept and always shown in the bar when
     * showShareAction is set, and the refresh action only when refreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_options, menu);
        if (showShareAction) {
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
        if (refreshAction) {
            expandMenuItem = menu.findItem(R.id.action_refresh);
            // A spinner requested before the menu existed is started now that the refresh item
            // exists.
            if (progressActive) {
                startProgress();
            }
        } else {
            expandMenuItem = null;
            menu.removeItem(R.id.action_refresh);
        }
     return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the banner again when the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adView =
                (LinearLayout) findViewById(R.id.ad_container);
        AdBannerHelper.loadBanner(this, adView);
    }

    @Override
    public void onDestroy() {
        // The running lookup is cancelled and references are dropped so a late callback finds no
        // task and closes nothing.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();

    }

    /**
     * Handles options menu choices. handled starts true; paths that set it false also let the
     * superclass see the item, which the shuffle choices always do after changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.action_sequential:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.action_shuffle:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.action_repeat_off:
                // Repeat choices need a playlist; without one the superclass handles the item.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.action_repeat_one:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.action_repeat_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.action_refresh:
                // The scroll position is saved before the playlist is rebuilt, so refreshPlaylist
                // can restore it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.action_share:
                String label = "";
                // Share text prefers the service's now-playing text unless it is the "not playing"
                // string, adding the stream URI for streams; otherwise the local current item is
                // described; otherwise generic text is used.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.not_playing))) {
                        label = getString(R.string.share_track, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isStream()) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += item2.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    label = buildTrackLabel(item2);
                }
                if (label.length() == 0) {
                    label = getString(R.string.share_track,
                            ShareTextHelper.getShareText(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, label);
                this.startActivity(intent);
                break;
            case R.id.action_help:
                Toast.makeText(this, R.string.feature_unavailable, Toast.LENGTH_LONG).show();
                break;
            case R.id.forward_button:
                if (audioService != null) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                }
                break;
            default:
                handled = false;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For 2 it writes the title and shows each of
     * the artist, album, year, stream and description rows only when its text is non-empty. For 3
     * it starts the background lookup for pendingItem, or closes the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Set title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.track_info_title);
                if (textView != null) {
                    String title = infoTitle;
                    // An empty or missing title shows the untitled string.
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.untitled);
                    }
                    textView.setText(title);
                }
                View divider;
                View tableRow = trackInfoView.findViewById(R.id.artist_header);
                divider = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // setTrackInfo stores artist, album and year as empty strings, so after a fresh
                // lookup those rows are hidden; the stream row shows only for streams that
                // returned info.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(infoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                tableRow = trackInfoView.findViewById(R.id.album_header);
                divider = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(infoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                tableRow = trackInfoView.findViewById(R.id.year_header);
                divider = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(infoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                tableRow = trackInfoView.findViewById(R.id.shoutcast_header);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(infoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                tableRow = trackInfoView.findViewById(R.id.description_header);
                divider = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(infoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.track_info_scroller);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's views are laid
                            // out; a scroll applied before layout would have no content to move
                            // through.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Lookup for progress dialog 3: streams are queried with MediaSource unless their URI
            // matches the last one that gave nothing, assets are read through a file descriptor,
            // and other files go through TrackLoadTask. Each listener shows the result only while
            // infoTask is still set, otherwise it only closes the progress dialog.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.source.isStream()) {
                    // A stream that returned no info last time is not queried again; its empty
                    // info is shown straight away.
                    if (isNewTrackHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        BackgroundTask.Listener loader = new BackgroundTask.Listener() {
                            public void onInitialized(BackgroundTask source) {
                                // Don't retain stale items
                                if (source == infoTask) {
                                    infoTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            }

                            public void onLoadStarted(BackgroundTask source) {
                                // Shown already
                            }

                            public void onInfoLoaded(ItemInfo info) {
                                // Remembers a stream that gave nothing so isNewTrackHtml skips it
                                // next time.
                                if (info == null || info == ItemInfo.empty()) {
                                    lastHtml = audioItem.uri;
                                }
                                // Ignore results for an old track
                                if (infoTask != null) {
                                    showTrackInfo(audioItem, info);
                                } else {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            }
                        };

                        // The task is stored before it runs so the listener can recognise it as
                        // current.
                        MediaSource htmlTask = new MediaSource(loader);
                        infoTask = htmlTask;
                        htmlTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ItemInfo.empty());
                } else {
                    pendingItem = audioItem;
                    BackgroundTask.Listener loader = new BackgroundTask.Listener() {
                        public void onInitialized(BackgroundTask source) {
                            if (source == infoTask) {
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }

                        public void onLoadStarted(BackgroundTask source) {
                            // Shown already
                        }

                        public void onInfoLoaded(
                                ItemInfo info) {
                            // Ignore results for an old track
                            if (infoTask != null) {
                                showTrackInfo(audioItem, info);
                            } else {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3) ;
                                        }
                                    });
                                }
                            }
                        }
                    };
                    // Assets are opened relative to the playlist folder, for example folder
                    // "radio" and URI "a.mp3" give "radio/a.mp3". When opening fails, the lookup
                    // state is cleared and the progress dialog closed.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(loader) ;
                        infoTask = assetTask ;
                        try {
                            String filename = audioItem.uri ;
                            String folder = playlist != null ? playlist.folder : null ;
                            if(folder != null && ! "".equals(folder)){
                                filename = folder + "/" + filename ;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)}) ;
                            return ;
                        } catch (IOException e) {
                            e.printStackTrace() ;
                            infoTask = null ;
                            pendingItem = null ;
                            if(handler != null){
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3) ;
                                    }
                                }) ;
                            }
                            return ;
                        }
                    }
                    // Non-asset local items are passed to TrackLoadTask by URI.
                    TrackLoadTask trackTask = new TrackLoadTask(loader) ;
                    infoTask = trackTask ;
                    trackTask.execute(new String[]{audioItem.uri}) ;
                }
            } else {
                // Nothing to look up, so the progress dialog is closed on the next message-loop
                // turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);

        return handled;
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types used by setRingtoneWithPermission; a grant
     * sets the sound for pendingTrack, a denial does nothing. Other codes go to the superclass.
     * The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode
            , String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        // There can only be one pending request at a time,
        // so no need to pass arguments
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * When coming back to an expandable playlist, the manager's stored status decides: EXPANDED
     * expands again, SAVED reloads the file if it is older than 24 hours, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBannerHelper.refresh();
            PlaylistStatus status = Radio14679_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long msTimeout = 86400000L;
                loadPlaylistIfStale(msTimeout);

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
        // Marks that the activity is being recreated with a retained instance; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The track-info scroll offset is stored only while the
     * info dialog is showing; otherwise onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        View scrollView;
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.track_info_scroller);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                        infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction",
                refreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        savedInstanceState.putString("StatusText",
                statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Playback mode is read on every start.
        playbackMode = PodcastPreferences.getPlaybackMode(this) ;
        // Binds with the START action and player type 3; bindPending keeps a second bind from
        // being made before the first connects.
        if (!serviceBound && !bindPending) {
            bindPending = true ;
            Intent audioIntent = new Intent("com.mivorio.dev241078.app227891.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE",
                    3);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receives service state, now-playing text, position, track-change and error broadcasts.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app227891.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.register(
                        audioReceiver, filter);
            }
        }
        // Receives success and error broadcasts from the ringtone service.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.register(
                        ringtoneReceiver, filter);
            }
        }
        // Receives the playlist manager's results, which is how loaded or expanded playlists reach
        // this activity.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev241078.app227891.Radio14679.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev241078.app227891.Radio14679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev241078.app227891.Radio14679.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev241078.app227891.Radio14679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev241078.app227891.Radio14679.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.register(
                        playlistReceiver, filter);
            }
        }

        // Nothing is drawn yet if the service has not connected; onServiceConnected calls it
        // again.
        updateNowPlaying();

    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved through the manager unless it is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio14679_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when a bind succeeded or is still pending, then resets both flags so onStart
        // binds again.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregister(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregister(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregister(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped so they are looked up again after restart, and the progress
        // and blink timers are stopped.
        titleView = null;
        seekBar = null;
        if (nowPlayingView != null) {
            nowPlayingView.removeCallbacks(progressRunner);
        }
        stopBlinking();

        stopProgress();
    }


    /**
     * Stores the first fully visible row (0 when no row is fully visible) in the activity's own
     * preferences, with the playlist's player state and current index when there is a playlist.
     * Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", index);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be stopped.
                    e.commit();
                }
            }
        }
    }

    /**
     * Connection to AudioService. On connect it stores the service, refreshes the display and
     * starts the blink if this list is paused. It then shares playlists: an empty service gets
     * this playlist, a service holding the same list has its instance adopted here and in the
     * adapter, and a different list is left alone. Finally it plays the launch intent's track, or
     * the first track if that was requested.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // The binder holds a reference to the service; get can return null, which the code
            // below checks.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlayerState state = audioService.getPlayerState();
                if (state == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {

                Playlist playerPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this whole playlist, with
                // autostart off.
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    // Take the whole playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // Same list: both sides now share one Playlist object, so index and mode
                    // changes made here are seen by the service.
                    if (playlist.isSameAs(playerPlaylist)) {
                        playlist = playerPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }

                    }
                }
                // autoPlayTrack takes priority over autoPlayFirst; either is consumed once tried.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else {
                    if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: on connect it sets the service's current file to
     * "audio_cache.dat" and merges this activity's cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio14679_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Stores the text in statusText, which is saved with the instance state, before writing it to
     * the view.
     */
    private void setTitleText(String s) {
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.status_text);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * True only when the service is connected and holds a playlist the local one reports as the
     * same list; most UI updates from the service are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void setTimeText(String s) {
        if (nowPlayingView == null) {
            nowPlayingView = (TextView) findViewById(R.id.time_text);
        }
        if (nowPlayingView != null) {
            nowPlayingView.setText(s);
        }
    }

    /**
     * Null or empty messages are ignored.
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
     * Plays one row: the local current index moves first, then the service gets this playlist and
     * a play intent for the index. The item is looked up through the adapter, and nothing is sent
     * when it is missing or the service is not connected. When the service is not bound yet, the
     * same intent binds it and updateNowPlaying waits for onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes updateNowPlaying rewrite the title for the new track.
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Ends a lookup by clearing infoTask and pendingItem right away, so cancel handlers see it
     * finished, then posts the UI work to the handler's thread: close the progress dialog, store
     * the fields, reset the scroll and show dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ItemInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real info the title gets the summary after a blank line, for example "Song" and "Jazz"
     * give "Song", two line separators, then "Jazz", and a five-line stream block lists on-air
     * state, bitrate and sample rate, listeners, peak and maximum. Without info only the title and
     * an empty stream block remain. Artist, album and year are cleared, and the description comes
     * from the item.
     */
    private void setTrackInfo(AudioItem item, ItemInfo info) {
        String shoutcast;
        if (info != null && info != ItemInfo.empty()) {
            String separator = System.getProperty("line.separator");
            infoTitle = info.getSummary().length() > 0
                    ? item.title + separator + separator + info.getSummary()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.live != 0 ? R.string.stream_info_on_air : R.string.stream_info_off_air)).append(separator)
                    .append(getString(R.string.stream_info_bitrate_sample_rate, Integer.valueOf(info.bitrate), Integer.valueOf(info.sampleRate)))
                    .append(separator).append(getString(R.string.stream_info_listeners, Integer.valueOf(info.listenersOrChannels))).append(separator)
                    .append(getString(R.string.stream_info_peak_listeners, Integer.valueOf(info.peakListenersOrSeconds))).append(separator)
                    .append(getString(R.string.stream_info_max_listeners, Integer.valueOf(info.maxListenersOrBytes))).toString();
        } else {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * False when the cache service is missing or the name is empty; otherwise checks the file at
     * the path the service gives for that name.
     */
    private boolean cachedFileExists(String name) {
        return cacheService != null && name != null && name.length() > 0
                && new File(cacheService.getFilePath(name)).exists();
    }

    /**
     * Zeroes the seek bar, looking it up first if needed, and the time text.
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
     * The time view is made visible after stopping, so the blink cannot leave it hidden.
     */
    private void stopBlinking() {
        if (blinkRunner != null && nowPlayingView != null) {
            blinkRunner.stop();
            nowPlayingView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    /**
     * Once-a-second tick: shows the service's position on the seek bar and time text, then
     * schedules itself again while playing. It posts through the seek bar when one exists and
     * through the time view otherwise.
     */
    private Runnable progressRunner = new Runnable() {

        public void run() {
            if (audioService != null) {
                int timeRemaining;
                if (seekBar != null) {
                    timeRemaining = audioService.getPosition();
                    if (timeRemaining != -1) {
                        seekBar.setProgress(timeRemaining);
                        String timeString =
                                TimeFormatter.format(timeRemaining);
                        setTimeText(timeString);
                    } else {
                        seekBar.setProgress(timeRemaining);
                        setTimeText("0:00");
                    }
                    // Posting the next update myself avoids multiple updates stacking
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                } else {
                    timeRemaining = audioService.getPosition();
                    if (timeRemaining != -1) {
                        String timeString =
                                TimeFormatter.format(timeRemaining);
                        setTimeText(timeString);
                    } else {
                        setTimeText("0:00");
                    }
                    // Posting the next update myself avoids multiple updates stacking
                    if (audioService.isPlaying()) {
                        nowPlayingView.postDelayed(progressRunner, 1000);
                    }
                }
            }
        }
    };
    /**
     * Each tick applies the current blink phase to the time view and flips the phase; the timing
     * is up to BlinkController.
     */
    private BlinkController blinkRunner = new BlinkController(
            new Runnable() {
                public void run() {
                    if (nowPlayingView != null) {
                        if (blinkVisible) {
                            nowPlayingView.setVisibility(View.VISIBLE);
                        } else {
                            nowPlayingView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Sets one track as a system sound through SetRingtoneService. It needs mounted external
     * storage, a valid index and a non-stream item, and a ringtone also needs telephony; each
     * failed check shows a toast naming the reason and the sound type.
     */
    private void setRingtone(int position, int type) {

        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position)
                        ? playlist.getItem(position)
                        : null;
                if (item != null) {
                    if (item.source.isStream()) {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(
                                this,
                                getString(R.string.ringtone_not_local, typeName),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.phone_unavailable,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item, the playlist folder that asset paths
                            // are relative to, and the RingtoneManager type.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            ringtoneIntent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            this.startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.no_track,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(
                    R.string.storage_not_mounted, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.type_ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.type_notification;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.type_alarm;
        }
        return getString(resId);
    }

    private boolean canWriteSettings() {
        // Before API 23 no separate grant exists, so writing settings counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; phone type 0 is PHONE_TYPE_NONE,
        // meaning no phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Animates the refresh item if it exists; otherwise records the request so onCreateOptionsMenu
     * can start it later.
     */
    private void startProgress() {
        if (expandMenuItem != null) {
            MenuItemHelper.showProgress(expandMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    private void stopProgress() {
        if (expandMenuItem != null) {
            MenuItemHelper.hideProgress(expandMenuItem);
        }
        progressActive = false;
    }

    /**
     * Asks the playlist manager to load the saved JSON file when it is not older than msTimeout;
     * the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistIfStale(long msTimeout) {
        Intent intent = new Intent(
                "com.mivorio.dev241078.app227891.Radio14679.PlaylistManager.action.LOAD",
                null,
                this,
                Radio14679_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME",
                "Radio14679_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS",
                msTimeout);
        startService(intent);
    }

    /**
     * The playlist is placed in the manager's static slot before the save intent is started, so
     * the manager has it when it runs.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent =
                new Intent("com.mivorio.dev241078.app227891.Radio14679.PlaylistManager.action.SAVE"
                        , null, this, Radio14679_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME",
                "Radio14679_playlist.json");
        Radio14679_PlaylistManager.setCurrentPlaylist(playlist) ;
        startService(savePlaylistIntent);
    }

    /**
     * Rebuilds the playlist in the manager from the resource arrays. The builder settings are
     * placed in the static slot first, the resource ids and file name travel as extras, and the
     * manager is asked to save after expanding. The spinner started here stops on
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent =
                new Intent("com.mivorio.dev241078.app227891.Radio14679.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Radio14679_PlaylistManager.class);

        Playlist.Builder expander = new Playlist.Builder(this);

        expander.path = "Radio14679/radio_playlist_227891_241078_14679";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio14679_PlaylistManager.setCurrentPlaylist(expander.build());

        expandPlaylistIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID",
                R.array.radio_14679_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID",
                R.array.radio_14679_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.radio_14679_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.radio_14679_track_types);
        expandPlaylistIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME",
                "Radio14679_playlist.json");
        expandPlaylistIntent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandPlaylistIntent);
        startProgress();
    }

    /**
     * Shows the playlist by creating the adapter the first time or swapping its playlist, then
     * restores the saved scroll position. A pending autoplay starts only when the service is
     * stopped, or paused on a different list; autoPlayTrack is consumed either way and
     * autoPlayFirst is cleared after its attempt. Without a connected service both stay for
     * onServiceConnected.
     */
    private void refreshPlaylist() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this
                    , this, this, playlist, R.layout.audio_item_14679));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean useThisList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !useThisList)
                ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean useThisList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !useThisList)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }

    }

    /**
     * Null counts as not new; otherwise the URI is new unless it equals the last stream that
     * returned no info.
     */
    private boolean isNewTrackHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its position. If the service's
     * list differs from the local one but is the same list as remote, the current index carries
     * over when it still points at the playing item; otherwise the playing item is found in remote
     * by identity and then by URI. A service list that matches neither is left alone and remote is
     * not handed over.
     */
    private void mergePlaylist(Playlist remote) {
        if (audioService != null && remote != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (!audioServicePlaylist.isEqualTo((Object) playlist)) {
                    if (!audioServicePlaylist.isSameAs(remote)) {
                        return;
                    }
                    // Try to resume the last state
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(
                            audioServicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = remote.indexOf(currentItem);
                            if (index == -1) {
                                index = remote.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (remote.isValidIndex(index)) {
                        remote.setCurrentIndex(index);
                    }
                }
                // The player state is copied so remote reports whether playback is running or
                // paused.
                remote.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(remote);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and the service's playlist, which may be the
     * same object, and stores it under PLAYLIST_MODE so getPlaylistMode prefers it later. A null
     * or empty message shows no toast, which is how menu choices change modes silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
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
     * Same pattern for repeat: the service, the local playlist and the REPEAT_MODE preference all
     * receive the new mode.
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
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins; without one the local playlist's mode, then the service's, then
     * SEQUENTIAL is used.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getPrefs().getString("REPEAT_MODE", null);
        if (savedMode != null) {
            return Playlist.RepeatMode.valueOf(savedMode);
        }
        // With no stored value, the local playlist's mode is used, or OFF.
        return (playlist != null && playlist.repeatMode != null)
                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls back to the row savePlaybackState stored, or to row 0 when nothing was stored.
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
     * Shared preference file for modes, separate from the activity-private one used for list
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app227891.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the manager's playlist with the
     * stored repeat and shuffle modes, merge it into the service, show it, and point the service
     * at it when it had no list or this one; LOADED also saves it again and refreshes the player
     * display. NOT_LOADED falls back to expanding, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app227891.Radio14679.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because the comparison must use
                // the list that was shown before.
                boolean useThisList = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentPlaylistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentPlaylistShuffleMode = getPlaylistMode();
                Playlist savedPlaylist
                        = Radio14679_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = currentPlaylistRepeatMode;
                    playlist.shuffleMode = currentPlaylistShuffleMode;

                    mergePlaylist(playlist);
                    refreshPlaylist();
                    // The freshly loaded list is saved back through the manager.
                    savePlaylist();
                    if (useThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev241078.app227891.Radio14679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app227891.Radio14679.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean useThisList = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentPlaylistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentPlaylistShuffleMode = getPlaylistMode();
                Playlist savedPlaylist
                        = Radio14679_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = currentPlaylistRepeatMode;
                    playlist.shuffleMode = currentPlaylistShuffleMode;

                    mergePlaylist(playlist);
                    refreshPlaylist();
                    if (useThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the spinner even when the manager had no playlist to give.
                stopProgress();
            } else if ("com.mivorio.dev241078.app227891.Radio14679.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev241078.app227891.Radio14679.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The manager sends the status as an enum name; only ERROR_EXPANDING causes a
                    // change here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app227891.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns service broadcasts into UI changes, ignoring all of them unless the service is playing
     * this activity's playlist. State changes set the title, buttons, blinking and progress and
     * then redraw the list; position, now-playing text and error broadcasts update the matching
     * text.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is converted back here.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    // While preparing, the pause button already shows and the progress is reset to
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already reads "not playing".
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.not_playing))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A paused player shows the play button and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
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
                    // The seek position is shown on the seek bar when one exists and as formatted
                    // time in any case.
                    int position = intent.getIntExtra(
                            "com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setTimeText(timeString);
                } else {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                    String timeString = TimeFormatter.format(position);
                    setTimeText(timeString);
                }
            } else if ("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.mivorio.dev241078.app227891.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "not playing"; while the service is stopped, other text is
                // blanked unless the current title already reads "not playing".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.not_playing);
                } else if (audioService != null) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.not_playing))) {
                            text = "";
                        }
                    }
                }
                setTitleText(text);
            } else if ("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev241078.app227891.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String text = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTitleText(text);
                }
            }
        }
    }

    /**
     * Background task that reconciles AudioCacheService entries with the files on disk and with
     * the player's state for each playlist item, returning whether anything changed so
     * onPostExecute can redraw the list. Everything is reached through the activity field, which
     * has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio14679 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refresh = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Whether cached files are kept, and whether queued items start downloading, come
                // from CachePrefs.
                boolean keepCached = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service is playing another list, the current item is replaced by an
                    // empty item and currentTrack is false, so no row in this list counts as
                    // active.
                    boolean currentTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentTrack ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The cancellation check runs on every pass, so cancelling in onStop ends the
                    // loop early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean active = item.isSameAs(currentItem);

                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cachedItem = activity.cacheService.getItem(uri);
                            // A flagged entry loses its flag when caching is off or its file is
                            // gone.
                            if (cachedItem.cached) {
                                boolean match = keepCached
                                        && activity.cachedFileExists(cachedItem.fileName);
                                if (!match) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    refresh = true;
                                }
                            } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean match = keepCached
                                        && activity.cachedFileExists(cachedItem.fileName);
                                if (match) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                refresh = true;
                            }

                            CacheItem.CacheState state = cachedItem.state;
                            // Queued entries start downloading only with auto-download on and only
                            // for downloadable non-stream items; a PLAYING or STREAMING entry that
                            // is not the active item is set to STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                                    && (!currentTrack || !active)) {
                                activity.cacheService.setItemStatus(
                                        uri, CacheItem.CacheState.STOPPED);
                                refresh = true;
                            }
                        }
                        // Only the active item of the service's current list gets its state from
                        // the player below.
                        if (!(currentTrack && active)) {
                            continue;
                        }
                        CacheItem.CacheState newState;
                        // Playing sets STREAMING or PLAYING, paused sets PAUSED, and any other
                        // player state leaves the entry untouched.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                newState = CacheItem.CacheState.STREAMING;
                            } else {
                                newState = CacheItem.CacheState.PLAYING;
                            }
                        } else if (activity.audioService.isPaused()) {
                            newState = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }


                        activity.cacheService.setItemStatus(uri, newState);
                        refresh = true;
                    }
                } else {
                    // Without a service only the file checks run; player-related states are not
                    // touched.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cachedItem = activity.cacheService.getItem(uri);
                            if (cachedItem.cached) {
                                boolean match = keepCached
                                        && activity.cachedFileExists(cachedItem.fileName);
                                if (!match) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    refresh = true;
                                }
                            } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean match = keepCached
                                        && activity.cachedFileExists(cachedItem.fileName);
                                if (match) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            }
            return refresh;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and reported a change.
            Boolean refreshFlag = (Boolean) result;
            if (!isCancelled()) {
                if (refreshFlag && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

}
