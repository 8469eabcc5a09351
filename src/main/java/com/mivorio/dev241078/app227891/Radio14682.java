/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, whose
 * local broadcasts reach AudioServiceReceiver and update the status text, time, seek bar and
 * buttons. The playlist is either built directly from resource arrays or loaded, expanded and
 * saved by the Radio14682_PlaylistManager service, whose results arrive at PlaylistManagerReceiver
 * and are synced into the audio service. Item context menus dispatch by group id to ringtone
 * setting behind a permission chain, sharing, cache downloads and a track info lookup shown in
 * managed dialogs. onStart binds and registers receivers, and onStop saves, unbinds and
 * unregisters them.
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
import unnamed.PlaybackMode;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.ShareTextHelper;
import unnamed.ThemeAttrs;
import unnamed.TimeFormatter;
import unnamed.TrackLoadTask;

public class Radio14682 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    /**
     * Managed dialog id for the track details dialog. showDialog, onCreateDialog and
     * onPrepareDialog all key on it, so the value must stay distinct from DIALOG_PROGRESS and from
     * any id the superclass handles in its default branch.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Managed dialog id for the indeterminate "loading track info" dialog. Showing it is what
     * starts the info lookup, because onPrepareDialog launches the background task for
     * pendingTrackItem each time the dialog is prepared.
     */
    private static final int DIALOG_PROGRESS = 3;

    /**
     * File name handed to the playlist manager for LOAD, SAVE and EXPAND requests and to
     * createLoadIntent. Every one of these requests must use the same name, or a saved playlist
     * would not be found on the next load.
     */
    public static final String PLAYLIST_FILE_NAME = "Radio14682_playlist.json";

    /**
     * Shared static checker consulted by isParentReachable with the key "material". Being static,
     * one instance serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentReachability =
        new MivorioActivity.ParentChecker();

    /**
     * Cache index file that cacheConnection passes to loadAndMerge as soon as the cache service
     * connects.
     */
    private static final String cacheFileName = "Radio14682_cache.dat";

    /**
     * Ringtone type values sent to SetRingtoneService and mapped to labels by ringtoneTypeName.
     * They differ from the request codes 1, 2 and 3 used by the permission flow: request code 3
     * maps to type RINGTONE_TYPE_ALARM, whose value is 4.
     */
    private static final int RINGTONE_TYPE_PHONE = 1;

    private static final int RINGTONE_TYPE_NOTIFICATION = 2;

    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Value passed to ShareTextHelper.getShareText for the fallback share text. It stays -1 until
     * onCreate fills it from ShareTextHelper.getDefaultColor.
     */
    int themeId = -1;

    /**
     * Request code (1, 2 or 3) of a ringtone action waiting on a rationale dialog, the system
     * write-settings screen or a permission result. -1 means nothing is pending, and each branch
     * that ends the flow resets it to -1.
     */
    private int pendingRequestCode = -1;

    /**
     * Playlist position that goes with pendingRequestCode. onActivityResult continues the flow
     * only when both values differ from -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart, so a preference change made elsewhere is
     * picked up when the activity becomes visible again.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Last vibrant swatch colour from onToolbarSwatchReady, also applied there as the background
     * of the toolbar layout.
     */
    private int toolbarColor;

    /**
     * One Toast is reused, so calling showToast quickly in a row replaces the shown text instead
     * of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Colour applied to the control icons and the status and time text. The semi-transparent white
     * default stays in effect until applyThemeColors resolves a colour.
     */
    private int themeColor = 0xdfffffff;

    /**
     * Starts as themeColor and is then blended with a theme attribute colour in applyThemeColors.
     */
    private int tintColor = 0xdfffffff;

    /**
     * Mirrors the status line text even when the view is missing. It is saved in the instance
     * state and compared with the not_playing string to decide whether the line should be cleared
     * on stop.
     */
    private String statusText;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. Together with
     * serviceBinding it keeps onStart from binding twice and tells onStop whether unbindService
     * must be called.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called, before the connection callback arrives. This covers
     * the window in which a second bind must not start, and it lets onStop unbind a connection
     * that is still pending.
     */
    private boolean serviceBinding = false;

    /**
     * Taken from the LocalBinder's serviceRef and therefore possibly null even after a connection.
     * Callers check it before use, and onDestroy drops it.
     */
    private AudioService audioService;

    /**
     * Receivers are created and registered in onStart only while their field is null, and
     * unregistered and nulled in onStop. This pairing keeps exactly one registration for each
     * visible period.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * LocalBroadcaster instance obtained in onCreate. It must exist before onStart registers the
     * receivers with it.
     */
    private LocalBroadcaster broadcastRegistry;

    /**
     * Connection for AudioService, used both by the bind in onStart and by the bind in playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service lives in the same process and returns a LocalBinder, so the binder can
            // be cast and the service object read directly from it.
            LocalBinder binder = (LocalBinder)service;

            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Brings the time, status and buttons in line with whatever the service is already
            // doing, for example a track that kept playing while the activity was stopped.
            updatePlaybackUi();

            // A paused track of this playlist makes the time text blink, which matches what
            // AudioServiceReceiver does on a Paused broadcast.
            if(audioService != null &&
               isPlayingThisPlaylist() &&
               audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                if(blinkController != null)
                    blinkController.start();
            }

            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An idle service with no or an empty playlist adopts this activity's playlist
                // without starting playback.
                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // Sets the service's player type to 3, the same value this activity sends as
                    // the PLAYER_TYPE extra in its play and start intents.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if(playlist.isSameAs(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if(adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Auto-play waits for the connection because playTrack needs the service. The
                // track is played once, and both flags are cleared so a later reconnect does not
                // restart it. For example, AutoPlayTrack 2 plays position 2, after which
                // autoPlayTrack becomes -1.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if(autoPlayFirst)
                {
                    playTrack(0);

                    autoPlayFirst = false;
                }
            }
        }

        // Only the bound flag is cleared here. audioService keeps its last value until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection state, service and binding holder for AudioCacheService. Cache actions use
     * cacheService directly while it is set and otherwise fall back to sending intents to
     * AudioCacheService.
     */
    private boolean cacheServiceBound;

    private AudioCacheService cacheService;

    private CacheBindingHolder cacheBinding;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            LocalBinder binder = (LocalBinder)service;

            // The cache service reference comes from the LocalBinder in the same way as the audio
            // service reference.
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            // Selects "audio_cache.dat" as the current cache file and then merges the entries
            // stored under cacheFileName, in that order.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge(cacheFileName);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Disconnection clears the flag and the binding holder, while the cacheService
            // reference itself stays set.
            cacheServiceBound = false;

            cacheBinding = null;
        }
    };

    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding by the
     * playlist manager. It controls the load in onCreate, the reload in onRestart and the save in
     * onStop, and it is kept in the instance state.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next connection or playlist binding plays track 0 if the service is idle.
     * onCreate sets it to false.
     */
    private boolean autoPlayFirst;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is being
     * recreated for a configuration change, and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Null until it is built or loaded. It can later be replaced by the service's instance or by
     * the playlist manager's current playlist.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Cache reconciliation task. onStop cancels it and drops the reference.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Each flag gates one context menu group both when the menu is built and when an item is
     * selected. downloadMenuEnabled gates group 2, which carries the set-notification label, and
     * removeMenuEnabled gates group 3, which carries the set-alarm label.
     */
    private boolean ringtoneMenuEnabled = false;

    private boolean downloadMenuEnabled = false;

    private boolean removeMenuEnabled = false;

    private boolean shareMenuEnabled = true;

    /**
     * Refresh action item that shows the progress animation. It is null before the menu exists and
     * when the refresh action was removed from the menu.
     */
    private MenuItem progressMenuItem;

    /**
     * Records that progress was requested before the menu item existed, so that
     * onCreateOptionsMenu can start the animation. It is saved in the instance state for the same
     * reason.
     */
    private boolean progressStarted;

    /**
     * Decides whether the refresh action stays in the options menu. It is set whenever the
     * playlist comes from the playlist manager.
     */
    private boolean needRefreshAction;

    private boolean showShareAction = true;

    /**
     * Each time the controller runs this runnable the time text toggles between visible and
     * invisible, producing the blink used while playback is paused.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if(timeView != null)
            {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * View references are looked up lazily with findViewById. seekBar and statusView are set to
     * null in onStop, and statusView also in playTrack, so the next use looks them up again.
     */
    private SeekBar seekBar;

    private TextView timeView;

    private TextView statusView;

    private ImageButton playButton;

    private ImageButton previousButton;

    private ImageButton nextButton;

    /**
     * Created with the constructing thread's Looper, which is the main thread. Background info
     * callbacks post through it so that dialog work runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Reads the service position and shows it. It reposts itself one second later only while the
     * service reports playing, so a pause ends the update chain without explicit removal.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has no position to report, and the time
                    // text shows 0:00.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);

                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);

                        setTimeText("0:00");
                    }

                    // The repost is scheduled on the seek bar here but on the time view in the
                    // other branch. onStop and updatePlaybackUi remove callbacks from timeView
                    // only.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    // Without a seek bar only the time text is updated. setTimeText looks up
                    // timeView first, so the repost below uses the view it found.
                    int position = audioService.getPosition();

                    if(position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");

                    if(audioService.isPlaying())
                        timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Display rotation recorded once in onCreate.
     */
    private int initialRotation = -1;

    /**
     * Track to auto-play, read from the AutoPlayTrack intent extra only on a fresh start so that a
     * recreated activity does not replay it. -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. For example, title "Song",
     * artist "A" and year "1999" give "Song (A, 1999)", and only "Song" with nothing else stays
     * "Song". Items that show their URL get " " plus the URI appended. Without a title, the URI
     * alone is used. With neither, the label is empty and returned as is. Otherwise the result is
     * wrapped in the copied-track string resource.
     */
    private String buildTrackLabel(AudioItem item)
    {
        // Starts empty, and an empty label makes the method return "" rather than a formatted
        // share string.
        String label = "";

        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist, album = item.album, year = item.year;
                boolean showArtist = artist != null && artist.length() > 0,
                    showAlbum = album != null && album.length() > 0, showYear = year != null &&
                                                                                year.length() > 0;

                if(showArtist || showAlbum || showYear)
                {
                    // Commas are placed only between the parts that are present. For example,
                    // album "B" with year "2001" and no artist gives "Song (B, 2001)".
                    title += " (";

                    if(showArtist)
                    {
                        title += artist;

                        if(showAlbum)
                            title += ", " + album;

                        if(showYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if(showAlbum)
                    {
                        title += album;

                        if(showYear)
                            title += ", " + year;
                    }
                    else if(showYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if(item.isStream())
                    label = title + (title.length() > 0 ? " " : "") + item.uri;
                else
                    label = title;
            }
            else
            {
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                    label = item.uri;
            }
        }

        return(label.length() > 0 ? getString(R.string.share_track, label) : "");
    }

    private void ensureWritePermission(int requestCode, int trackIndex)
    {
        // The request code and index are stored before any asynchronous step, because the
        // rationale dialog, the permission result and onActivityResult all read them later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if(ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
           PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the request waits for the user to
            // press OK. Cancel or dismissal clears the pending state instead.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.write_external_storage_permission_rationale),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int id)
                        {
                            switch(id)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio14682.this,
                                        new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // Requests the permission directly. The outcome arrives in
                // onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
        }
        else
        {
            // With the permission already granted, the request code is mapped straight to a
            // ringtone type: 1 to phone, 2 to notification and 3 to alarm. Any other code does
            // nothing, and the pending state is then cleared.
            switch(requestCode)
            {
                case 1:
                    setAsRingtone(trackIndex, RINGTONE_TYPE_PHONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Sends an explicit LOAD request to the playlist manager service. The answer comes back as
        // a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent(
            "com.mivorio.dev241078.app227891.Radio14682.PlaylistManager.action.LOAD",
            null, this, Radio14682_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILE_NAME);
        // Maximum age in milliseconds of the saved playlist. Callers pass 86400000, which is 24
        // hours, or 0 from onCreate while track info is showing or pending.
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);

        startService(intent);
    }

    /**
     * Text shown by the track info dialog. onSaveInstanceState saves these fields and onCreate
     * restores them, so the dialog content survives recreation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is saved as a Parcelable so that a lookup in progress
     * can be resumed, and it is cleared when the result is shown or the progress dialog is
     * cancelled.
     */
    AudioItem pendingTrackItem;

    /**
     * Running info task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    BackgroundTask trackInfoTask;

    /**
     * Vertical scroll offset of the track info dialog. It is captured on save and reapplied in
     * onPrepareDialog, and showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;

    private View trackInfoView;

    /**
     * URI of the last stream whose lookup returned no info, used by hasNewHtml to skip repeating
     * the lookup. It is volatile because the info callback writes it.
     */
    volatile String lastBadHtml;

    /**
     * True while the track info dialog is meant to be open. Its OK and cancel handlers clear it,
     * and it is saved in the instance state.
     */
    boolean showingTrackInfo;

    void showTrackInfo(final AudioItem item, final ItemInfo info)
    {
        // Clearing the task and item first means a later recreation will not restart the lookup
        // for this track.
        trackInfoTask = null;
        pendingTrackItem = null;

        if(handler != null)
        {
            // The work is posted to the handler because the info callback may not run on the UI
            // thread, and dialogs must be changed on it.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(DIALOG_PROGRESS) builds it again and prepares a new lookup.
                    removeDialog(DIALOG_PROGRESS);

                    String separator = System.getProperty("line.separator");

                    // from metadata
                    String shoutcastInfo;

                    // ItemInfo.empty() is compared by identity, since it serves as the shared "no
                    // info" instance.
                    if(info != null && info != ItemInfo.empty())
                    {
                        // title
                        if(info.getSummary().length() > 0)
                            trackInfoTitle = item.title + separator + separator + info.getSummary();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero live value picks the on-air text, and the bitrate, sample
                        // rate and listener counts follow on separate lines.
                        shoutcastInfo = getString((info.live != 0) ?
                            R.string.stream_info_on_air : R.string.stream_info_off_air);

                        shoutcastInfo += separator + getString(R.string.stream_info_bitrate_sample_rate,
                            info.bitrate, info.sampleRate);

                        shoutcastInfo += separator +
                                         getString(R.string.stream_info_listeners, info.listenersOrChannels);

                        shoutcastInfo += separator +
                                         getString(R.string.stream_info_peak_listeners, info.peakListenersOrSeconds);

                        shoutcastInfo += separator +
                                         getString(R.string.stream_info_max_listeners, info.maxListenersOrBytes);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are set to empty here, so onPrepareDialog hides those
                    // sections for this lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // from file
                    trackInfoDescription = item.description;

                    // reset scroll position
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog calls onCreateDialog only the first time and onPrepareDialog on
                    // each show, which is where these fields are copied into the views.
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // The mode is written both to the local playlist and to the service's playlist, because
        // the two can be different objects when the service plays another list.
        if(playlist != null)
            playlist.shuffleMode = mode;

        if(audioService != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
                servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAppPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null)
            {
                // The enum name is stored with a synchronous commit. getPlaylistMode later reads
                // it back with valueOf, so the stored string must be a ShuffleMode constant name.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        // A toast appears only for a non-empty message. The options menu passes null, while the
        // shuffle button passes the on or off text.
        if(message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service receives the repeat mode through its setter, while the local playlist has
        // its field set directly.
        if(audioService != null)
            audioService.setRepeatMode(mode);

        if(playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAppPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null)
            {
                // Saved under REPEAT_MODE. getSavedRepeatMode gives this stored value priority
                // over the playlist's own mode.
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the button id. The cancel
        // listener handles dismissal with Back or by touching outside the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    private void updateControlButtons(boolean playing)
    {
        // The controls count as playing only when the service plays this activity's playlist. For
        // example, playback of another playlist still shows the play button and hides the rewind
        // button.
        boolean thisPlaylistPlaying = playing && isPlayingThisPlaylist();

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play_button);

        if(playButton != null)
        {
            if(thisPlaylistPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(previousButton == null)
            previousButton = (ImageButton)findViewById(R.id.rewind_button);

        if(previousButton != null)
        {
            if(thisPlaylistPlaying)
                previousButton.setVisibility(View.VISIBLE);
            else
                previousButton.setVisibility(View.GONE);
        }
    }

    private boolean hasNewHtml(String siteHtml)
    {
        // Returns true for a URI that differs from the last failed lookup and false for null.
        // showTrackInfo calls it but ignores the result.
        return siteHtml != null && !siteHtml.equals(lastBadHtml);
    }

    private void showSettingsDialog(int requestCode, int trackIndex)
    {
        // The pending request is stored so that onActivityResult can resume the storage permission
        // step after the user returns from the system settings screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_rationale),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int id)
                {
                    switch(id)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system screen that grants this package permission to
                            // modify system settings. Request code 50 is the one onActivityResult
                            // checks.
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                "package:com.mivorio.dev241078.app227891"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private void showToast(String message)
    {
        // Null and empty messages are ignored, so no blank toast is ever shown.
        if(message != null)
        {
            if(message.length() > 0)
            {
                if(toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

                if(toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * -1 is the sentinel for using the theme's accent attribute. An explicit opaque white (0xFFFFFFFF
     * equals -1) therefore also falls back to the theme. If the attribute does not resolve,
     * themeColor keeps its previous value.
     */
    private void applyThemeColors(int color)
    {
        if(color == -1)
        {
            // Resolves the theme attribute into a colour. When it does not resolve, themeColor
            // keeps its current value.
            int themeColorAttr = ThemeAttrs.resolveAttribute(this, 2130969113);
            if(themeColorAttr != 0)
            {
                color = ThemeAttrs.toColor(ThemeAttrs.getColor(this, themeColorAttr));

                themeColor = color;
            }
        }
        else
            themeColor = color;

        // The tint starts equal to themeColor and is blended with the attribute colour only when
        // the attribute resolves.
        tintColor = themeColor;

        int controlHighlightAttr = ThemeAttrs.resolveAttribute(this, 2130969113);
        if(controlHighlightAttr != 0)
        {
            tintColor = ThemeAttrs.blend(ThemeAttrs.getColor(this, controlHighlightAttr),
                themeColor);
        }

        // Icons and text receive themeColor, not tintColor. The local lookups shadow the
        // statusView and timeView fields and leave them unchanged.
        ImageView playIcon = (ImageView)findViewById(R.id.play_button);
        if(playIcon != null)
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView prevIcon = (ImageView)findViewById(R.id.rewind_button);
        if(prevIcon != null)
            prevIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView statusView = (TextView)findViewById(R.id.status_text);
        if(statusView != null)
            statusView.setTextColor(themeColor);

        TextView timeView = (TextView)findViewById(R.id.time_text);
        if(timeView != null)
            timeView.setTextColor(themeColor);

        ImageView nextIcon = (ImageView)findViewById(R.id.forward_button);
        if(nextIcon != null)
            nextIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    private void setAsRingtone(int position, int type)
    {
        // The checks run in a fixed order: mounted storage, a playlist, a valid position, a local
        // track and, for the phone type only, a telephony radio. Each failure shows its own long
        // toast.
        if(isStorageMounted())
        {
            AudioItem item = null;

            if(playlist != null)
            {
                if(playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if(item != null)
                {
                    if(item.source.isStream())
                    {
                        Toast.makeText(this, getString(R.string.ringtone_not_local,
                            ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if(!isPhoneCapable() && type == RINGTONE_TYPE_PHONE)
                        Toast.makeText(this, R.string.phone_unavailable, Toast.LENGTH_LONG).show();
                    else
                    {
                        // The item, the playlist folder and the type go to SetRingtoneService. Its
                        // outcome is broadcast as RINGTONE_SET or ERROR to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                            "com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                            "com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra(
                            "com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.no_track, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.storage_not_mounted,
                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String text)
    {
        // The time view is looked up lazily and the text is dropped silently while the view is
        // missing.
        if(timeView == null)
            timeView = (TextView)findViewById(R.id.time_text);

        if(timeView != null)
            timeView.setText(text);
    }

    private void playTrack(int position)
    {
        // The current index is set before the item is read, so the playlist handed to the service
        // already points at the chosen track.
        if(playlist != null)
            playlist.setCurrentIndex(position);

        // The item is taken from the adapter rather than from the playlist. Without an adapter
        // item or a service, nothing is started after the index change.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;

        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent1 = new Intent(audioService.getPlayAction(), null, this, audioService
                .getClass());

            // The service receives the position through the TRACK_INDEX extra on its play action.
            intent1.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", position);

            startService(intent1);

            // Clearing the cached status view makes the next updatePlaybackUi call set the status
            // text again, since it only writes the text while statusView is null.
            statusView = null;

            // When the service is not bound yet, it is bound with the same intent. The connection
            // callback then refreshes the UI, so no direct refresh is needed here.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent1, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    private void setStatusText(String text)
    {
        // The text is stored before the view lookup, so it is kept and saved even when the status
        // view is missing.
        statusText = text;

        if(statusView == null)
            statusView = (TextView)findViewById(R.id.status_text);

        if(statusView != null)
            statusView.setText(text);
    }

    private String ringtoneTypeName(int type)
    {
        int typeNameId;
        switch(type)
        {
            case RINGTONE_TYPE_PHONE:
                typeNameId = R.string.type_ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                typeNameId = R.string.type_notification;
                break;
            case RINGTONE_TYPE_ALARM:
                typeNameId = R.string.type_alarm;
                break;
            default:
                // Only the three RINGTONE_TYPE values are accepted, and any other type throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameId);
    }

    @Override
    public final void onItemClick(int index)
    {
        // A negative index, meaning no valid item, is ignored.
        if(index >= 0)
        {
            playTrack(index);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null)
        {
            if(playlist.isValidIndex(position))
            {
                // The position is used as the menu item id, and the group id selects the action,
                // so onContextItemSelected can find both the track and the action.
                AudioItem selectedItem = playlist.getItem(position);

                if(selectedItem != null)
                {
                    menu.setHeaderTitle(selectedItem.title);

                    menu.add(6, position, Menu.NONE, R.string
                        .menu_show_info);
                }
                else
                    menu.setHeaderTitle(R.string.context_menu_title);

                // The set-ringtone entry also requires a device that can make calls, matching the
                // check in setAsRingtone.
                if(ringtoneMenuEnabled && isPhoneCapable())
                    menu.add(1, position, Menu.NONE, R.string.menu_set_ringtone);

                if(downloadMenuEnabled)
                    menu.add(2, position, Menu.NONE, R.string.menu_set_notification);

                if(removeMenuEnabled)
                    menu.add(3, position, Menu.NONE, R.string.menu_set_alarm);

                if(shareMenuEnabled)
                    menu.add(4, position, Menu.NONE, R.string.menu_share_track);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.title_radio_14682);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return (getResources().getStringArray(R.array.parent_class_names));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            // Return from the write-settings screen. When the permission is now granted and a
            // request is pending, the flow goes on to the storage permission; otherwise the
            // pending request is dropped.
            case 50:
                if(canWriteSettings())
                {
                    if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                        ensureWritePermission(pendingRequestCode, pendingTrackIndex);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            switch(view.getId())
            {
                // Play gives the service this playlist and starts the current track, or track 0
                // without a playlist, passing player type 3 with the intent.
                case R.id.play_button:
                    if(audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                        intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);

                        startService(intent);

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.rewind_button:
                    if(audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.forward_button:
                    if(audioService != null)
                    {
                        Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // While the service plays this playlist the previous action goes to the service.
                // Otherwise only the local current index moves back and the list is redrawn to
                // show the new selection.
                case R.id.previous_track_button:
                    if(isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next_track_button:
                    // While the service plays this playlist it receives its add action. Otherwise
                    // the local index advances in MANUAL mode and the list is redrawn.
                    if(isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(audioService.getAddAction(), null, this, audioService
                            .getClass());
                        startService(intent);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            playlist.next(Playlist.PlaylistAddMode.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.shuffle_button:
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                    // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                    // SEQUENTIAL.
                    switch(shuffleMode)
                    {
                        case SEQUENTIAL:
                            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.shuffle_on));
                            break;
                        default:
                            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.shuffle_off));
                            break;
                    }
                    break;
                case R.id.repeat_button:
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
                    // saved mode.
                    switch(repeatMode)
                    {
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
                        default:
                            break;
                    }
                    break;

            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the track position set in onCreateItemContextMenu. An id of -1 is
        // passed to the superclass unhandled.
        int itemId = item.getItemId();

        if(itemId != -1)
        {
            switch(item.getGroupId())
            {
                case 1:
                    if(ringtoneMenuEnabled)
                    {
                        // With write-settings access already granted, the flow goes straight to
                        // the storage permission check. Otherwise the settings rationale dialog
                        // comes first.
                        if(canWriteSettings())
                            ensureWritePermission(1, itemId);
                        else
                            showSettingsDialog(1, itemId);
                    }
                    break;
                case 2:
                    if(downloadMenuEnabled)
                    {
                        if(canWriteSettings())
                            ensureWritePermission(2, itemId);
                        else
                            showSettingsDialog(2, itemId);
                    }
                    break;
                case 3:
                    if(removeMenuEnabled)
                    {
                        if(canWriteSettings())
                            ensureWritePermission(3, itemId);
                        else
                            showSettingsDialog(3, itemId);
                    }
                    break;
                case 4:
                    if(shareMenuEnabled)
                    {
                        Intent shareIntent = null;

                        if(playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if(selectedItem != null)
                            {
                                String selectedTrack = buildTrackLabel(selectedItem);
                                // An empty track label falls back to the app's share text inside
                                // the same share_track format.
                                if(selectedTrack.length() == 0)
                                {
                                    String shareText = ShareTextHelper.getShareText(this,
                                        themeId);
                                    selectedTrack = getString(R.string.share_track,
                                        shareText);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, selectedTrack);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.no_track, Toast.LENGTH_LONG)
                                    .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                // Download followed by auto-play. A play intent for this track, which carries the
                // playlist id, the manager prefix, the title and a reload intent, is wrapped in a
                // PendingIntent and handed to the cache service to fire when the download
                // finishes.
                case 11:
                    if(playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(itemId);
                        if(item2 != null && item2.isDownloadable() && !item2.source.isStream())
                        {
                            PendingIntent autoPlayIntent = null;

                            // Each PendingIntent gets a fresh request code from IdGenerator. The
                            // system matches PendingIntents by request code and intent but not by
                            // extras, so a reused code would return an earlier intent with stale
                            // extras.
                            int requestCode = IdGenerator.next();
                            Playlist downloadPlaylist = playlist;
                            String downloadTitle = item2.title;

                            Intent playIntent = new Intent(
                                "com.mivorio.dev241078.app227891.audio.action.PLAY", null,
                                this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);

                            if(downloadPlaylist != null)
                            {
                                playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_ID",
                                    downloadPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio14682_PlaylistManager.getActionPrefix());

                            if(downloadTitle != null && !downloadTitle.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.dev241078.app227891.extra.TITLE", downloadTitle);
                            }

                            Intent loadIntent = Radio14682_PlaylistManager
                                .createLoadIntent(this, PLAYLIST_FILE_NAME);
                            playIntent.putExtra(
                                "com.mivorio.dev241078.app227891.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if(autoPlayIntent != null)
                            {
                                if(cacheService != null)
                                {
                                    cacheService.startDownload(item2.uri, false, true,
                                        autoPlayIntent);
                                }
                                else
                                {
                                    // Without a connected cache service, the download request is
                                    // sent as an intent with the same URI and auto-play intent.
                                    Intent cacheIntent = new Intent(
                                        "com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                    cacheIntent.putExtra(
                                        "com.mivorio.dev241078.app227891.extra.FROM_URI", item2.uri);
                                    cacheIntent.putExtra(
                                        "com.mivorio.dev241078.app227891.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra(
                                        "com.mivorio.dev241078.app227891.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                    startService(cacheIntent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.cache_pending_intent_failed,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download without auto-play, allowed only for downloadable tracks that are
                // not streams.
                case 12:
                    if(playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(itemId);
                        if(item2 != null && item2.isDownloadable() && !item2.source.isStream())
                        {
                            if(cacheService != null)
                            {
                                cacheService.download(item2.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                    "com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra(
                                    "com.mivorio.dev241078.app227891.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra(
                                    "com.mivorio.dev241078.app227891.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the connected cache service. No intent is sent
                    // as a fallback.
                    if(playlist != null && cacheService != null)
                    {
                        AudioItem item2 = playlist.getItem(itemId);
                        if(item2 != null)
                            cacheService.cancelDownload(item2.uri);
                    }
                    break;
                case 16:
                    if(audioService != null && playlist != null)
                    {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                        // Previous and next from the menu act only when the selected item is the
                        // current track of the playlist the service is playing.
                        boolean isEditable = isCurrentPlaylist && playlist.isCurrentIndex(itemId);

                        if(isEditable)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent previousIntent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                            startService(previousIntent);
                        }
                    }
                    break;
                case 17:
                    if(audioService != null && playlist != null)
                    {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                        boolean isEditable = isCurrentPlaylist && playlist.isCurrentIndex(itemId);

                        if(isEditable)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent nextIntent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                            startService(nextIntent);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemId);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 18:
                    if(audioService != null && playlist != null)
                    {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                        boolean isEditable = isCurrentPlaylist && playlist.isCurrentIndex(itemId);

                        boolean needRefresh = false;

                        // Clearing the current track stops playback first and then resets its
                        // cached size to 0. For any other track only the size is reset, and that
                        // requires the cache service.
                        if(isEditable)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();

                            if(cacheService != null)
                            {
                                cacheService.setItemSize(playlist.getUri(itemId), 0);
                            }

                            needRefresh = true;
                        }
                        else if(cacheService != null)
                        {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);

                            needRefresh = true;
                        }

                        if(needRefresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if(playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(itemId);
                        if(item2 != null)
                        {
                            // Deleting a cached file goes through the cache service when it is
                            // connected, otherwise through a DELETE intent.
                            if(cacheService == null)
                            {
                                Intent cacheIntent = new Intent(
                                    "com.mivorio.dev241078.app227891.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra(
                                    "com.mivorio.dev241078.app227891.extra.FROM_URI", item2.uri);
                                startService(cacheIntent);
                            }
                            else
                                cacheService.deleteItem(item2.uri);
                        }
                    }
                    break;
                case 6:
                    if(playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(itemId);
                        if(item2 != null)
                        {
                            // Showing info stores the track and opens the progress dialog, and
                            // onPrepareDialog then starts the lookup.
                            pendingTrackItem = item2;

                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                default:
                    return(super.onContextItemSelected(item));
            }

            // Each handled group returns true. Unknown groups returned the superclass result
            // earlier.
            return(true);
        }

        return(super.onContextItemSelected(item));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The broadcaster must be obtained before onStart registers the receivers with it.
        broadcastRegistry = LocalBroadcaster.getInstance(this);

        setToolbarTitle(R.string.title_radio_14682);

        ViewStub progressStub = (ViewStub)findViewById(R.id.toolbar_layout);

        if(progressStub != null)
        {
            // Inflates the audio toolbar into the stub. An inflated id of -1 lets the inflated
            // view keep its own id, and the stub is hidden if nothing is inflated.
            progressStub.setLayoutResource(R.layout.audio_toolbar);
            progressStub.setInflatedId(-1);
            View progress = progressStub.inflate();
            if(progress == null)
                progressStub.setVisibility(View.GONE);
        }

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play_button);

        if(playButton != null)
            playButton.setOnClickListener(this);

        if(previousButton == null)
            previousButton = (ImageButton)findViewById(R.id.rewind_button);
        if(previousButton != null)
            previousButton.setOnClickListener(this);

        if(nextButton == null)
            nextButton = (ImageButton)findViewById(R.id.forward_button);

        if(nextButton != null)
            nextButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        // A fixed size lets the RecyclerView skip relayout of its own bounds when the adapter
        // content changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // The share theme value is filled only when nothing has set it.
        if(themeId == -1)
            themeId = ShareTextHelper.getDefaultColor(this);

        boolean trackInfoPending;

        if(savedInstanceState != null)
        {
            // Track info counts as pending if the dialog was open or a lookup was running. Either
            // case keeps the playlist load from using the 24 hour max age below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is also pushed to the view right away.
            if(statusText != null)
                setStatusText(statusText);

            progressStarted = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if(intent != null)
        {
            // The AutoPlayTrack extra is read only when there is no saved state, so a rotation
            // does not restart the track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is not loading already, an expandable playlist is loaded through the
        // manager and a plain one is built here from the resource arrays and bound at once.
        if(!Radio14682_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.radio_14682_track_types,
                R.array.radio_14682_files);

            if(playlistExpandable)
            {
                needRefreshAction = true;

                // Uses a 24 hour max age normally and 0 when track info was showing or pending.
                long playlistMaxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;

                loadPlaylist(playlistMaxAge);
            }
            else
            {
                Playlist.Builder builder = new Playlist.Builder(this);

                builder.path = "Radio14682/radio_playlist_227891_241078_14682";
                builder = builder.withResources(this, R.array.radio_14682_files,
                    R.array.radio_14682_titles, R.array.radio_14682_descriptions,
                    R.array.radio_14682_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                bindPlaylistToList();
            }
        }
        else
        {
            // While the manager is still busy, a fresh start recomputes the flags, and a
            // recreation relies on the restored ones. Progress is shown if an expansion is
            // running.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.radio_14682_track_types,
                    R.array.radio_14682_files);
                needRefreshAction = playlistExpandable;
            }

            if(Radio14682_PlaylistManager.isExpanding(this))
            {
                showProgress();
            }
        }

        // set to system music, so volume controls are contextually aware
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.ad_container));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();

        if(display != null)
            initialRotation = display.getRotation();

        // -1 asks applyThemeColors to take the accent attribute from the theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
            case DIALOG_PROGRESS: {
                // Indeterminate progress for the info lookup. Cancelling it cancels the task and
                // removes the dialog, so the next show builds a new dialog and lookup.
                ProgressDialog prgDialog = new ProgressDialog(this);
                dialog = prgDialog;

                prgDialog.setMessage(getString(R.string.loading_track_info));
                prgDialog.setIndeterminate(true);

                prgDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                break;
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater infoFactory = LayoutInflater.from(this);
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = infoFactory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.track_info_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both OK and cancel mark the dialog closed, so it is not treated as
                            // showing after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });

                dialog = alertBuilder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return(dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_options, menu);

        boolean showPlaylistShare = showShareAction;
        // The share action is either removed or forced into the toolbar with its icon.
        if(!showPlaylistShare)
        {
            menu.removeItem(R.id.action_share);
        }
        else
        {
            MenuItem shareItem = menu.findItem(R.id.action_share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_white_24dp);
                }
            }
        }

        // The refresh item is kept only for manager-backed playlists. Progress requested before
        // the menu existed starts now.
        if(needRefreshAction)
        {
            progressMenuItem = menu.findItem(R.id.action_refresh);

            if(progressStarted)
                showProgress();
        }
        else
        {
            progressMenuItem = null;
            menu.removeItem(R.id.action_refresh);
        }

        // Uses the superclass's three-argument overload, passing the inflater and false.
        return(super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.ad_container));
    }

    @Override
    public void onDestroy()
    {
        // The running info task is cancelled so its callback does not post dialog work for a
        // destroyed activity.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch(item.getItemId())
        {
            case R.id.action_shuffle:
                // Shuffle and sequential leave handled false, so the superclass also receives the
                // selection.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.action_sequential:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.action_repeat_off:
                // The repeat options count as handled only when a playlist exists.
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.action_repeat_one:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.action_repeat_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.action_share:
                String shareText = "";

                // Sharing prefers the service's now-playing text unless it is the not_playing
                // text, and appends the stream URI for streams. Without a service track it uses
                // the local current item's label, and finally the app's share text.
                if(audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 &&
                       !nowPlaying.equals(getString(R.string.not_playing)))
                    {
                        shareText = getString(R.string.share_track,
                            nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isStream())
                    {
                        if(shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                }
                else if(playlist != null)
                {
                    if(playlist.getCurrentIndex() != -1)
                        shareText = buildTrackLabel(playlist.getCurrentItem());
                }

                if(shareText.length() == 0)
                {
                    String appName = ShareTextHelper.getShareText(this, themeId);
                    shareText = getString(R.string.share_track, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.action_help:
                Toast.makeText(this, R.string.feature_unavailable,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.forward_button:
                if(audioService != null)
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(nextIntent);
                }

                handled = true;
                break;
            case R.id.action_refresh:
                // The list position is saved first, so restoreListPosition returns to it after the
                // expanded playlist is bound.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;
        }

        return(handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving the list position here keeps it current whenever the activity leaves the
        // foreground.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // The views are filled only while the dialog should show and its view exists.
                if(showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView)trackInfoView.findViewById(
                        R.id.track_info_title);
                    if(titleView != null)
                    {
                        String titleText = null;

                        // An empty or missing title shows the untitled text.
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText = trackInfoTitle;
                        else
                            titleText = getString(R.string.untitled);

                        titleView.setText(titleText);
                    }

                    View labelArtist = trackInfoView.findViewById(R.id.artist_header);
                    View dividerArtist = trackInfoView.findViewById(R.id.artist_line);
                    TextView textArtist = (TextView)trackInfoView.findViewById(
                        R.id.artist_text);

                    // Header, divider and text of each section are shown together only when the
                    // text is non-empty and hidden together otherwise. The same rule repeats for
                    // album, year, stream statistics and description.
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(labelArtist != null)
                            labelArtist.setVisibility(View.VISIBLE);

                        if(dividerArtist != null)
                            dividerArtist.setVisibility(View.VISIBLE);

                        if(textArtist != null)
                        {
                            textArtist.setText(trackInfoArtist);
                            textArtist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(labelArtist != null)
                            labelArtist.setVisibility(View.GONE);

                        if(dividerArtist != null)
                            dividerArtist.setVisibility(View.GONE);

                        if(textArtist != null)
                        {
                            textArtist.setVisibility(View.GONE);
                        }
                    }

                    View labelAlbum = trackInfoView.findViewById(R.id.album_header);
                    View dividerAlbum = trackInfoView.findViewById(R.id.album_line);
                    TextView textAlbum = (TextView)trackInfoView.findViewById(
                        R.id.album_text);

                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(labelAlbum != null)
                            labelAlbum.setVisibility(View.VISIBLE);

                        if(dividerAlbum != null)
                            dividerAlbum.setVisibility(View.VISIBLE);

                        if(textAlbum != null)
                        {
                            textAlbum.setText(trackInfoAlbum);
                            textAlbum.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(labelAlbum != null)
                            labelAlbum.setVisibility(View.GONE);

                        if(dividerAlbum != null)
                            dividerAlbum.setVisibility(View.GONE);

                        if(textAlbum != null)
                        {
                            textAlbum.setVisibility(View.GONE);
                        }
                    }

                    View labelYear = trackInfoView.findViewById(R.id.year_header);
                    View dividerYear = trackInfoView.findViewById(R.id.year_line);
                    TextView textYear = (TextView)trackInfoView.findViewById(
                        R.id.year_text);

                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(labelYear != null)
                            labelYear.setVisibility(View.VISIBLE);

                        if(dividerYear != null)
                            dividerYear.setVisibility(View.VISIBLE);

                        if(textYear != null)
                        {
                            textYear.setText(trackInfoYear);
                            textYear.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(labelYear != null)
                            labelYear.setVisibility(View.GONE);

                        if(dividerYear != null)
                            dividerYear.setVisibility(View.GONE);

                        if(textYear != null)
                        {
                            textYear.setVisibility(View.GONE);
                        }
                    }

                    View labelShoutcast = trackInfoView.findViewById(R.id.shoutcast_header);
                    View dividerShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textShoutcast = (TextView)trackInfoView.findViewById(
                        R.id.shoutcast_text);

                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(labelShoutcast != null)
                            labelShoutcast.setVisibility(View.VISIBLE);

                        if(dividerShoutcast != null)
                            dividerShoutcast.setVisibility(View.VISIBLE);

                        if(textShoutcast != null)
                        {
                            textShoutcast.setText(trackInfoShoutcast);
                            textShoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(labelShoutcast != null)
                            labelShoutcast.setVisibility(View.GONE);

                        if(dividerShoutcast != null)
                            dividerShoutcast.setVisibility(View.GONE);

                        if(textShoutcast != null)
                        {
                            textShoutcast.setVisibility(View.GONE);
                        }
                    }

                    final View labelDescription = trackInfoView.findViewById(
                        R.id.description_header);
                    final View dividerDescription = trackInfoView.findViewById(
                        R.id.description_line);
                    final TextView textDescription = (TextView)trackInfoView.findViewById(
                        R.id.description_text);

                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(labelDescription != null)
                            labelDescription.setVisibility(View.VISIBLE);

                        if(dividerDescription != null)
                            dividerDescription.setVisibility(View.VISIBLE);

                        if(textDescription != null)
                        {
                            textDescription.setText(trackInfoDescription);
                            textDescription.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView
                                .findViewById(R.id.track_info_scroller);
                            if(scrollView != null)
                            {
                                // The scroll is posted so that it runs after the new description
                                // has been laid out; otherwise the offset could be applied to the
                                // old content height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(labelDescription != null)
                            labelDescription.setVisibility(View.GONE);

                        if(dividerDescription != null)
                            dividerDescription.setVisibility(View.GONE);

                        if(textDescription != null)
                        {
                            textDescription.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // The lookup starts from pendingTrackItem. Without it, for example after a cancel,
                // the progress dialog removes itself through a posted call.
                final AudioItem selectedItem = pendingTrackItem;
                if(selectedItem != null)
                {
                    if(selectedItem.source.isStream())
                    {
                        String url = selectedItem.uri;

                        // A stream that failed before is shown at once with empty info instead of
                        // being fetched again.
                        if(!hasNewHtml(url))
                        {
                            showTrackInfo(selectedItem, ItemInfo.empty());
                        }
                        else
                        {
                            pendingTrackItem = selectedItem;

                            MediaSource trackInfoEngine = new MediaSource(
                                new BackgroundTask.Listener()
                                {
                                    @Override
                                    public void onInfoLoaded(ItemInfo info)
                                    {
                                        // A missing or empty result records the stream URI so that
                                        // the next request for it is skipped.
                                        if(info == null || info == ItemInfo.empty())
                                            lastBadHtml = selectedItem.uri;

                                        showTrackInfo(selectedItem, info);
                                    }
                                });

                            trackInfoTask = trackInfoEngine;
                            trackInfoEngine.execute(new String[] { selectedItem.uri });
                        }
                    }
                    else
                    {
                        pendingTrackItem = selectedItem;

                        BackgroundTask.Listener trackInfoListener =
                            new BackgroundTask.Listener()
                            {
                                @Override
                                public void onInfoLoaded(ItemInfo info)
                                {
                                    showTrackInfo(selectedItem, info);
                                }
                            };

                        if(selectedItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                            trackInfoTask = assetTask;

                            try
                            {
                                String assetPath = selectedItem.uri;

                                // Assets are opened relative to the playlist folder when it is
                                // non-empty. For example, folder "Radio14682" and URI "a.mp3" give
                                // "Radio14682/a.mp3".
                                String folderPath = (playlist != null) ? playlist.folder : null;
                                if(folderPath != null && !"".equals(folderPath))
                                    assetPath = folderPath + "/" + assetPath;

                                assetTask.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(assetPath)
                                });
                            }
                            catch(IOException ex)
                            {
                                // A missing asset still ends with the dialog, showing empty info
                                // so the progress dialog does not stay open.
                                ex.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if(handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            showTrackInfo(selectedItem, ItemInfo.empty());
                                        }
                                    });
                            }
                        }
                        else
                        {
                            // Tracks that are neither streams nor assets are read by TrackLoadTask
                            // from their URI.
                            TrackLoadTask trackInfoEngine = new TrackLoadTask(trackInfoListener);
                            trackInfoTask = trackInfoEngine;
                            trackInfoEngine.execute(new String[] { selectedItem.uri });
                        }
                    }
                }
                else
                {
                    if(handler != null)
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return(super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                // An empty grantResults array means the request was cancelled, and nothing is set.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_PHONE);
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending state is cleared for every request code, including those handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For manager-backed playlists, returning to the activity re-expands or reloads according
        // to the manager's status. Other statuses do nothing.
        if(playlistExpandable)
        {
            AdBannerHelper.refresh();

            PlaylistStatus status = Radio14682_PlaylistManager.getStatus(this);

            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change, before the
        // superclass supplies the retained object.
        retainingConfig = true;

        return(super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when a lookup is running, and onCreate treats its
        // presence as pending track info.
        if(pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is saved and onCreate restores 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scroller = trackInfoView.findViewById(R.id.track_info_scroller);
            if(scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // BIND_AUTO_CREATE creates the service if needed. serviceBinding is set first so that no
        // second bind starts before the connection callback.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev241078.app227891.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null)
        {
            // Playback broadcasts handled by AudioServiceReceiver, all in the default category.
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app227891.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null)
                broadcastRegistry.register(audioServiceReceiver, filter);
        }

        if(ringtoneReceiver == null)
        {
            // Outcome broadcasts of SetRingtoneService.
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null)
                broadcastRegistry.register(ringtoneReceiver, filter);
        }

        if(playlistManagerReceiver == null)
        {
            // Load, expand, save and error broadcasts of the playlist manager.
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev241078.app227891.Radio14682.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio14682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio14682.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio14682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app227891.Radio14682.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if(playlistManagerReceiver != null)
                broadcastRegistry.register(playlistManagerReceiver, filter);
        }

        // Refreshes the UI right away for a service that was already bound.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // A manager-backed playlist is saved on stop unless a save is already in progress.
        if(playlistExpandable)
        {
            if(!Radio14682_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        if(cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);

            cacheRefreshTask = null;
        }

        // Unbinding also covers a bind that has not connected yet.
        if(serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioServiceReceiver != null)
        {
            broadcastRegistry.unregister(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastRegistry.unregister(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            broadcastRegistry.unregister(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        // The cached view references are dropped so the next start looks them up again.
        statusView = null;
        seekBar = null;

        // Stops the progress update chain and the blinking, and leaves the time text visible.
        if(timeView != null)
            timeView.removeCallbacks(progressUpdater);

        if(blinkController != null)
        {
            blinkController.stop();

            if(timeView != null)
                timeView.setVisibility(View.VISIBLE);
        }

        hideProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int accent)
    {
        // A vibrant value of -1 leaves the toolbar colour alone. The accent always goes to
        // applyThemeColors, where -1 falls back to the theme.
        if(vibrant != -1)
        {
            toolbarColor = vibrant;

            LinearLayout progressFrame = (LinearLayout)findViewById(R.id.toolbar_layout);

            if(progressFrame != null)
                progressFrame.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if(!isPlayingThisPlaylist())
                return;

            if("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.STATE");

                intent.getIntExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlayerState constant, since valueOf throws for any
                // other string.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);

                switch(playerState)
                {
                    // Preparing shows the now-playing text, switches the buttons to playing, stops
                    // blinking and resets the position to 0:00.
                    case Preparing:
                        if(audioService != null)
                            setStatusText(audioService.getNowPlayingText());

                        updateControlButtons(true);

                        if(blinkController != null && timeView != null)
                        {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if(seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;

                    case Playing:
                        // Playing runs a full refresh, which also restarts the one-second progress
                        // updates.
                        updatePlaybackUi();

                        updateControlButtons(true);

                        if(blinkController != null && timeView != null)
                        {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updateControlButtons(false);

                        if(blinkController != null)
                            blinkController.start();
                        break;

                    case Stopped:
                        // Stopped resets the position and buttons and clears a status line unless
                        // it already shows the not_playing text.
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seek_bar);

                        if(seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        updateControlButtons(false);

                        if(blinkController != null && timeView != null)
                        {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if(statusText != null &&
                           !statusText.equals(getString(R.string.not_playing)))
                        {
                            setStatusText("");
                        }
                        break;
                }

                // After any state change the list is redrawn so each item can show the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // The position arrives in the SEEK_POSITION extra and defaults to 0 when
                    // missing.
                    int position = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.NOW_PLAYING_TEXT");

                // An empty text shows the not_playing string. While the service is stopped, other
                // text clears the line, for example a stale title becomes "".
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.not_playing);
                else if(audioService != null)
                {
                    AudioService.PlayerState playerState = audioService.getPlayerState();
                    if(playerState == AudioService.PlayerState.Stopped)
                    {
                        if(statusText != null &&
                           !statusText.equals(getString(R.string.not_playing)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                setStatusText(nowPlayingText);
            }
            else if("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.mivorio.dev241078.app227891.broadcast.ERROR".equals(action))
            {
                // An error message replaces the status text, and a missing message is ignored.
                String message = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.ERROR_MESSAGE");

                if(message != null)
                    setStatusText(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.mivorio.dev241078.app227891.Radio14682.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action))
            {
                // Evaluated before the playlist is replaced. It is true when a service exists and
                // has no playlist or holds the current one, so a service playing another playlist
                // keeps it.
                boolean switchRequired = !(audioService == null ||
                                           audioService.getPlaylist() != null &&
                                           !audioService.getPlaylist().isSameAs(playlist));

                // The saved repeat and shuffle modes override the modes stored in the loaded file.
                Playlist.RepeatMode troubleMode = getSavedRepeatMode();
                Playlist.ShuffleMode currentMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio14682_PlaylistManager.getCurrentPlaylist();

                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = troubleMode;
                    playlist.shuffleMode = currentMode;

                    syncServicePlaylist(playlist);

                    bindPlaylistToList();
                    // A loaded playlist is written back at once, so the saved file reflects the
                    // repeat and shuffle modes applied above.
                    savePlaylist();

                    // The service takes this playlist only when switchRequired allowed it.
                    if(switchRequired)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Blinking resumes when this playlist's track is paused.
                    if(audioService != null && isPlayingThisPlaylist())
                    {
                        AudioService.PlayerState playerState = audioService.getPlayerState();
                        boolean isPaused = (playerState == AudioService.PlayerState.Paused);

                        if(isPaused)
                        {
                            if(blinkController != null)
                                blinkController.start();
                        }
                    }
                }
            }
            else if("com.mivorio.dev241078.app227891.Radio14682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {
                // No saved playlist was available, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if("com.mivorio.dev241078.app227891.Radio14682.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                // Same handling as a load but without an explicit save, because the expand request
                // asked the manager to save after expanding.
                boolean switchRequired = !(audioService == null ||
                                           audioService.getPlaylist() != null &&
                                           !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode troubleMode = getSavedRepeatMode();
                Playlist.ShuffleMode currentMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio14682_PlaylistManager.getCurrentPlaylist();

                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = troubleMode;
                    playlist.shuffleMode = currentMode;

                    syncServicePlaylist(playlist);

                    bindPlaylistToList();

                    if(switchRequired)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }
                }

                // Hides the progress animation whether or not a playlist arrived.
                hideProgress();
            }
            else if("com.mivorio.dev241078.app227891.Radio14682.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action))
            {
            }
            else if("com.mivorio.dev241078.app227891.Radio14682.PlaylistManager.broadcast.ERROR"
                .equals(action))
            {
                String playlistStatus = intent.getStringExtra(
                    "com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS");

                if(playlistStatus != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the track it is playing.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepare();

                // When the service's playlist differs from the activity's current one, the new
                // list must be the same playlist as the service's, or the method returns without
                // touching the service.
                if(!servicePlaylist.isEqualTo((Object)playlist))
                {
                    if(!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int playlistTrackIndex = servicePlaylist.getCurrentIndex();

                    // The service playlist's index is kept when it points at the service's current
                    // item. Otherwise the item is searched in the new list, first as an item and
                    // then by URI.
                    if(playlistTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if(serviceItem != null)
                        {
                            playlistTrackIndex = newPlaylist.indexOf(serviceItem);

                            if(playlistTrackIndex == -1)
                                playlistTrackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                        else
                            playlistTrackIndex = -1;
                    }

                    if(newPlaylist.isValidIndex(playlistTrackIndex))
                        newPlaylist.setCurrentIndex(playlistTrackIndex);
                }

                // The new playlist inherits the service's player state before the service receives
                // it.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);

            audioService.playerType = 3;
        }
    }

    private void updatePlaybackUi()
    {
        // The UI is changed only for this playlist, so playback of another playlist leaves the
        // controls alone.
        if(audioService != null && isPlayingThisPlaylist())
        {
            if(audioService.hasTrack())
            {
                // The status is written only when the view is not cached yet, for example after
                // playTrack cleared it.
                if(statusView == null)
                    setStatusText(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if(audioService.isPlaying() && timeView != null)
                {
                    // Removing callbacks before posting keeps only one progress update chain
                    // running.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updateControlButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.mivorio.dev241078.app227891.Radio14682.PlaylistManager.action.SAVE", null, this,
            Radio14682_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILE_NAME);

        // The playlist is handed to the manager through its static setter before the SAVE intent
        // starts the service.
        Radio14682_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void expandPlaylist()
    {
        // Asks the manager to expand the resource arrays into a playlist with the same path and
        // modes and to save the result afterwards. Progress stays visible until PLAYLIST_EXPANDED
        // or an ERROR_EXPANDING broadcast.
        Intent intent = new Intent(
            "com.mivorio.dev241078.app227891.Radio14682.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio14682_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);

        builder.path = "Radio14682/radio_playlist_227891_241078_14682";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Playlist newPlaylist = builder.build();
        Radio14682_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID",
            R.array.radio_14682_files);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID",
            R.array.radio_14682_titles);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.radio_14682_descriptions);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.radio_14682_track_types);

        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);

        showProgress();
    }

    private void bindPlaylistToList()
    {
        if(recyclerView == null)
            return;

        // The adapter is created once and later only given the new playlist, so the list and its
        // listeners persist.
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_item_14682));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());

                // Auto-play happens only when the service is stopped or paused on a different
                // playlist, so a running track is not interrupted.
                if(audioService.isStopped() || (audioService.isPaused() && !matches))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else if(autoPlayFirst)
            {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && !matches))
                    playTrack(0);
            }
            else
                return;

            // Reached after either auto-play branch, and clears the first-track request.
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getAppPrefs()
    {
        // Shuffle and repeat modes live in this private preferences file, separate from the
        // activity preferences that hold the list position.
        return(getSharedPreferences("com.mivorio.dev241078.app227891.AudioActivity", Context.MODE_PRIVATE));
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPrefs();
        if(prefs != null)
        {
            // A stored mode wins. Without one the mode falls back to the playlist, then the
            // service, then SEQUENTIAL.
            String name = prefs.getString("PLAYLIST_MODE", null);
            if(name != null)
                mode = Playlist.ShuffleMode.valueOf(name);
        }

        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return(mode);
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // The playlist's mode is the default, the stored one overrides it and OFF is the last
        // fallback.
        Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : null;

        SharedPreferences prefs = getAppPrefs();
        if(prefs != null)
        {
            String name = prefs.getString("REPEAT_MODE", null);
            if(name != null)
                mode = Playlist.RepeatMode.valueOf(name);
        }

        return(mode != null ? mode : Playlist.RepeatMode.OFF);
    }

    private void restoreListPosition()
    {
        SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);

        if(activityPrefs != null)
        {
            // Restores the saved first visible row, defaulting to 0.
            int screenPos = activityPrefs.getInt("listIndex", 0);

            if(layoutManager != null)
                layoutManager.scrollToPosition(screenPos);
        }
    }

    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            // Saves the first fully visible row, or 0 when none is fully visible. With a playlist,
            // its player state name and current index are stored too.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);

            if(activityPrefs != null)
            {
                SharedPreferences.Editor prefEdit = activityPrefs.edit();

                if(prefEdit != null)
                {
                    prefEdit.putInt("listIndex", index);

                    if(playlist != null)
                    {
                        prefEdit.putString("playerState", playlist.playerState.name());
                        prefEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefEdit.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when both objects exist and the service's playlist is the same playlist as
        // this activity's.
        return(audioService != null && playlist != null &&
               playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Below Android M apps need no separate grant to write system settings, so the check
        // passes.
        return(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true);
    }

    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
            Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as capable. Otherwise any phone type other than none
        // counts.
        return(telephonyManager == null ||
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted()
    {
        return(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    private static String getAnalyticsEvent()
    {
        // Returns "radio_event".
        return("Radio".toLowerCase() + "_event");
    }

    private boolean cachedFileExists(String path)
    {
        // True only when the cache service is connected and the file it maps the name to exists.
        return(cacheService != null && path != null && path.length() > 0 &&
               new File(cacheService.getFilePath(path)).exists());
    }

    private void showProgress()
    {
        // without the menu item yet, the animation starts once the menu is created
        if(progressMenuItem != null)
        {
            MenuItemHelper.showProgress(progressMenuItem);

            // The request flag is cleared once the animation starts, since nothing is left to
            // defer.
            progressStarted = false;
        }
        else
            progressStarted = true;
    }

    private void hideProgress()
    {
        if(progressMenuItem != null)
            MenuItemHelper.hideProgress(progressMenuItem);

        // Always clears the deferred request, so a later onCreateOptionsMenu does not restart the
        // animation.
        progressStarted = false;
    }

    // Brings the cache states of the playlist's tracks in line with the stored files and the player.
    final class CacheRefreshTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if(playlist != null && cacheService != null)
            {
                // Cache availability and auto-download settings are read once per run.
                boolean storageAvailable = CachePrefs.isCacheEnabled();
                boolean downloadEnabled = CachePrefs.isAutoDownloadEnabled();

                if(audioService != null)
                {
                    boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Tracks of another playlist are compared with the empty item, so none counts
                    // as current.
                    AudioItem currentItem = thisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    // The loop checks isCancelled on each track so that onStop can end it early.
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = playlist.getItem(i);
                        if(track != null)
                        {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);

                            if(cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if(cacheItem.cached)
                                {
                                    // A track flagged as cached loses the flag when caching is off
                                    // or its file is gone.
                                    if(!(storageAvailable && cachedFileExists(cacheItem.fileName)))
                                    {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download gains the cached flag if its file exists
                                    // and otherwise resets to NONE.
                                    if(storageAvailable && cachedFileExists(cacheItem.fileName))
                                        cacheService.setItemFlag(uri, true);
                                    else
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks start downloading when auto-download is on, but
                                // only downloadable ones that are not streams.
                                if(downloadEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if(track.isDownloadable() && !track.source.isStream())
                                        cacheService.download(track.uri);
                                }
                                else if((state == CacheItem.CacheState.PLAYING ||
                                         state == CacheItem.CacheState.STREAMING) &&
                                        (!thisPlaylist || !isCurrent))
                                {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING, PLAYING or PAUSED from the service
                            // state.
                            if(thisPlaylist && isCurrent)
                            {
                                if(audioService.isPlaying())
                                {
                                    if(audioService.isStreaming())
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);

                                    changed = true;
                                }
                                else if(audioService.isPaused())
                                {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the cached flags are reconciled, using the same file
                    // rules.
                    int count = playlist.size();

                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = playlist.getItem(i);
                        if(track != null)
                        {
                            String uri = track.uri;
                            if(cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if(cacheItem.cached)
                                {
                                    if(storageAvailable && cachedFileExists(cacheItem.fileName))
                                        continue;

                                    cacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if(storageAvailable && cachedFileExists(cacheItem.fileName))
                                        cacheService.setItemFlag(uri, true);
                                    else
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if(!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
