/*
 * Runs one radio playlist screen: it shows the tracks in a RecyclerView, sends play, next and
 * previous requests to AudioService as intents, and follows playback through local broadcasts
 * handled by AudioServiceReceiver. The playlist is either built from resource arrays at once or
 * loaded and expanded by Radio89922_PlaylistManager, whose answer arrives at
 * PlaylistManagerReceiver, replaces the playlist field and is pushed on to the service and the
 * adapter. onStart binds the service and registers the receivers, and onStop saves the playlist,
 * unbinds and unregisters, so broadcasts reach the screen only between those two calls. Track info
 * lookups, ringtone setting with its two permission steps, sharing and cache downloads run from
 * the context menu, and pending fields carry their state across dialogs, permission answers and
 * recreation through the saved bundle.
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
import unnamed.IdGenerator;
import unnamed.ItemInfo;
import unnamed.LocalBinder;
import unnamed.LocalBroadcaster;
import unnamed.MenuItemHelper;
import android.support.v4.content.ContextCompat;
import unnamed.PlaybackMode;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.ShareTextHelper;
import unnamed.MediaSource;
import unnamed.ThemeAttrs;
import unnamed.TimeFormatter;
import unnamed.TrackLoadTask;

/**
 * Acts as its own click, item-click and context-menu listener, so the buttons wired in onCreate
 * and the PlaylistAdapter built in refreshList both call back into this class.
 */
public class Radio89922 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it with the string "material".
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * When true, track 0 is played at the next service connection or list refresh that is able to
     * run it; autoPlayTrack takes precedence over it, and both are cleared once handled.
     */
    private boolean autoPlayPending;
    /**
     * Set in onCreate from the track type and file arrays and kept across recreation; it decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item in onCreateOptionsMenu; when false the item is removed and
     * refreshMenuItem stays null.
     */
    private boolean refreshNeeded;

    /**
     * True from the moment bindService is called until onStop; onStart checks it together with
     * serviceBound so a bind that has not connected yet is not issued twice, and onStop unbinds
     * when either flag is set.
     */
    private boolean bindPending;
    private boolean cacheBound;
    /**
     * Remembers a progress request made while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu replays it once the item is found, and it survives recreation in the
     * bundle.
     */
    private boolean progressPending;
    /**
     * Set true when a non-configuration instance is retained and reset to false in onPause.
     */
    private boolean retainedInstance;
    private boolean serviceBound;
    private boolean showShareMenu;
    /**
     * Phase of the blinking time text: each blink step shows the view when this is true and hides
     * it otherwise, then flips the flag.
     */
    private boolean titleVisible;
    /**
     * Vertical scroll offset of the track info dialog, read from the live view in
     * onSaveInstanceState and applied again by onPrepareDialog after layout.
     */
    int trackInfoScrollY;

    /**
     * Null until onCreateOptionsMenu runs, and null again when refresh is not wanted, so both
     * progress helpers check it before use.
     */
    private MenuItem refreshMenuItem;

    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy; nearly every playback
     * path checks it for null, because taps and broadcasts can arrive before the connection is up.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set only by cacheConnection; while it is null, download and delete requests go to
     * AudioCacheService as intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list the screen shows; it may become the very instance the service holds, after which
     * changes to its current index or modes are seen by both sides.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private CacheBindingHolder cacheListener;
    private LocalBroadcaster broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a sync result does not reach a stopped screen.
     */
    private CacheSyncTask refreshTask;

    /**
     * Lazily found from the time_text view by setStatusText; it carries the position text and is
     * also the view that blinks and that hosts the position updater callbacks.
     */
    private TextView statusView;
    /**
     * Lazily found from the status_text view; playTrack and onStop set it to null, which makes the
     * next updateNowPlaying write the service's now-playing text again.
     */
    private TextView nowPlayingView;
    /**
     * Looked up only when a Stopped state arrives and cleared in onStop, so position updates often
     * run with it null and set only the text.
     */
    private SeekBar seekBar;

    /**
     * Found by id on first use; updatePlayButtons shows playButton while this list is not playing
     * and nextButton while it is.
     */
    private ImageButton playButton;
    private ImageButton nextButton;
    private ImageButton previousButton;

    /**
     * Each of the three starts false in the constructor; together they gate the ringtone,
     * notification and alarm entries of the context menu and the handling of groups 1 to 3.
     */
    private boolean ringtoneOneEnabled;
    private boolean ringtoneTwoEnabled;
    private boolean ringtoneThreeEnabled;

    private boolean shareEnabled;
    /**
     * True while the track info dialog should be shown; the dialog's OK and cancel handlers clear
     * it, and it is saved so a recreated screen can show the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Inflated each time dialog 2 is created in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState read its rows and its scroller.
     */
    private View trackInfoView;

    /**
     * Texts for the track info dialog, written by showTrackInfo or restored from the bundle and
     * read by onPrepareDialog; an empty or null value hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text given to setNowPlayingText, kept even when the view is missing, so it can be
     * saved, restored and compared with the not_playing string.
     */
    private String statusText;

    private PlaybackMode playerType;

    /**
     * One toast reused by showToast, so a second message replaces the first at once instead of
     * waiting in a queue behind it.
     */
    private Toast toast;
    private int accentColor;
    private int textColor;
    /**
     * -1 means not fetched yet; onCreate fills it from ShareTextHelper, and both share fallbacks
     * pass it back there.
     */
    int defaultColor;

    /**
     * Group and track index of a ringtone request waiting for a permission answer; -1 in both
     * means nothing is waiting, and each end of the permission flow resets them.
     */
    private int pendingPermissionType;
    private int pendingTrackIndex;
    /**
     * Toolbar background colour from the last swatch that was not -1.
     */
    private int toolbarColor;

    /**
     * Item whose info is being fetched behind progress dialog 3; it is saved as GettingTrackInfo
     * so a recreated screen restarts the lookup, and showTrackInfo clears it.
     */
    AudioItem pendingItem;
    /**
     * Lookup task started by onPrepareDialog; the progress dialog's cancel handler and onDestroy
     * cancel it.
     */
    BackgroundTask runningTask;
    /**
     * Marks the last stream whose info lookup failed, so isNewBadHtml can skip another lookup for
     * it; volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
     * and onPrepareDialog use it to move dialog work onto that thread.
     */
    private final Handler handler;
    private ServiceConnection playlistConnection;
    private ServiceConnection cacheConnection;
    /**
     * Blinks the time text while playback of this list is paused; its runnable toggles statusView.
     */
    private BlinkController blinkHelper;
    /**
     * Refreshes the position text once a second while the service plays, and stops rescheduling
     * itself as soon as isPlaying is false.
     */
    private Runnable positionUpdater;

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and,
     * when the audio service is bound, with playback state, then tells the adapter to redraw if
     * any record changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Screen the task reads and writes through, both in the background and on the UI thread.
         */
        Radio89922 activity;

        /**
         * Nothing to undo on cancel: onPostExecute is skipped, and records changed before the
         * cancel stay changed.
         */
        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread with the Boolean from doInBackground; nothing is redrawn when the
         * task was cancelled, nothing changed, or the list view is gone.
         */
        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean refresh= (Boolean) obj;
            if (isCancelled() || !refresh || activity.recyclerView == null)
                return;
            RecyclerView.Adapter adapter= activity.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }

        /**
         * Runs off the UI thread over the whole playlist and returns true if any cache record was
         * modified along the way.
         */
        @Override
        protected final Object doInBackground(Object ovarargs[])
        {
            // Becomes true whenever a cache record is changed, and is what onPostExecute receives.
            boolean refresh= false;

            // Without a playlist or a bound cache service there is nothing to compare, so false is
            // returned and no redraw follows.
            if (activity.playlist == null || activity.cacheService == null)
                return refresh;

            refresh= false;

            // Sync the file cache flag with the item. The file may have been deleted.
            boolean cached = CachePrefs.isCacheEnabled();
            // When auto-download is on, items left QUEUED are handed to download again, but only
            // in the branch with a bound audio service.
            boolean queue = CachePrefs.isAutoDownloadEnabled();
            AudioItem current = null;

            // Without an audio service only the file flags are synced; queued downloads and
            // playing states are left as they are.
            if (activity.audioService == null)
            {
                int count = activity.playlist.size();
                // isCancelled is checked on each step, so a cancel from onStop ends the loop
                // early, keeping whatever was changed so far.
                for (int i = 0; i < count && ! isCancelled(); i++)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;

                    String url = item.uri;

                    // Items with no cache record are skipped, since there is nothing to correct
                    // for them.
                    if (activity.cacheService.containsItem(url))
                    {
                        CacheItem cacheItem = activity.cacheService.getItem(url);

                        // A record flagged as cached stays so only if caching is enabled and its
                        // file exists; for example with caching turned off the flag is cleared and
                        // refresh becomes true even when the file is still there.
                        if (cacheItem.cached)
                        {
                            boolean itemCached = cached && activity.isFileCached(cacheItem.fileName);
                            if (! itemCached)
                            {
                                activity.cacheService.setItemFlag(url, false);

                                refresh = true;
                            }
                        }
                        else
                        { // Not flagged
                            // A downloaded record without the flag gets the flag when its file
                            // exists and falls back to NONE when it does not; both outcomes count
                            // as a change.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean itemCached = cached && activity.isFileCached(cacheItem.fileName);
                                if (itemCached)
                                {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                refresh = true;
                            }
                        }
                    }
                } // each track
            }
            else
            {
                // When the service plays some other list, current is AudioItem.empty(), and
                // current_list below is false for every item anyway because sameList is false.
                boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();
                for (int i = 0; i < count && ! isCancelled(); i++)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;

                    String url = item.uri;
                    // Compared with the service's current item, so exactly one matching row drives
                    // the playback status updates below.
                    boolean current_item = item.isSameAs(current);
                    if (activity.cacheService.containsItem(url))
                    {
                        CacheItem cacheItem = activity.cacheService.getItem(url);

                        if (cacheItem.cached)
                        {
                            boolean itemCached = cached && activity.isFileCached(cacheItem.fileName);
                            if (! itemCached)
                            {
                                activity.cacheService.setItemFlag(url, false);

                                refresh = true;
                            }
                        }
                        else
                        { // Not flagged
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean itemCached = cached && activity.isFileCached(cacheItem.fileName);
                                if (itemCached)
                                {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                refresh = true;
                            }
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Resuming a QUEUED download needs auto-download on, and only downloadable
                        // items that are not streams are sent, since download takes the item's
                        // URI.
                        if (queue && state == CacheItem.CacheState.QUEUED
                            )
                        {
                            // Resume queued downloads
                            if (item.isDownloadable() && !item.source.isStream())
                            {
                                activity.cacheService.download(item.uri);
                            }
                        }
                        else if (state == CacheItem.CacheState.PLAYING
                            || state == CacheItem.CacheState.STREAMING)
                        {
                            // A record left PLAYING or STREAMING for an item that is not the
                            // service's current one in this list is stale, so it is marked
                            // STOPPED.
                            if (! sameList || ! current_item)
                            {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);

                                refresh = true;
                            }
                        }
                    }

                    // Only the item the service is currently on, in this very list, goes on to
                    // have its status set from the player.
                    boolean current_list = sameList && current_item;
                    if (! current_list)
                    {
                        continue;
                    }

                    // Playing maps to STREAMING when the service streams and to PLAYING otherwise,
                    // paused maps to PAUSED, and any other player state leaves the record
                    // untouched.
                    if (activity.audioService.isPlaying())
                    {
                        CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                        if (activity.audioService.isStreaming())
                            status = CacheItem.CacheState.STREAMING;
                        activity.cacheService.setItemStatus(url, status);
                        refresh = true;
                    }
                    else if (activity.audioService.isPaused())
                    {
                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                        refresh = true;
                    }
                }
            }

            return refresh;
        }

        CacheSyncTask()
        {
        }
    }

    /**
     * Sets the sentinels the rest of the class tests for and builds the four callbacks, so they
     * exist before onCreate and onStart use them.
     */
    public Radio89922()
    {
        // -1 in these three means unset: no default colour yet, and no ringtone request waiting
        // for permission.
        defaultColor = -1;
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
        playerType= PlaybackMode.STREAM;
        toast = null;
        // Both colours start from the same constant and are replaced by applyThemeColors, which
        // onCreate calls.
        accentColor = -536870913;
        textColor = -536870913;
        serviceBound = false;
        bindPending = false;
        ringtoneOneEnabled = false;
        ringtoneTwoEnabled = false;
        ringtoneThreeEnabled = false;
        shareEnabled = true;
        showShareMenu= true;
        titleVisible = false;
        handler = new Handler();
        // -1 until onCreate reads the display rotation.
        lastRotation = -1;
        // -1 means no track was asked for; onCreate sets it from the AutoPlayTrack intent extra,
        // and only on a fresh start.
        autoPlayTrack = -1;
        // Connection to AudioService, bound in onStart and in playTrack and unbound in onStop.
        playlistConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The reference read from the binder may be null, which is why each use below
                // checks audioService again.
                audioService = (AudioService)((LocalBinder)ibinder).serviceRef.get();
                serviceBound = true;
                // Runs before the playlist is reconciled, so the text shown reflects the service
                // as it is at connection time.
                updateNowPlaying();
                // A service paused on this list restarts the blinking that onStop had stopped.
                if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                {
                    if (blinkHelper != null)
                        blinkHelper.start();
                }
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no tracks is given this screen's list, with playerType 3 and
                    // auto-start turned off.
                    if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistadapter != null)
                            playlistadapter.setPlaylist(servicePlaylist);
                    }
                    // A requested track wins over autoPlayPending and clears both; for example an
                    // AutoPlayTrack extra of 4 plays index 4 and nothing else. If playlist or
                    // service was null, both requests stay for refreshList.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                        return;
                    }
                    if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                serviceBound = false;
            }
        };

        // Connection to AudioCacheService; on disconnect it clears the bound flag and
        // cacheListener.
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                cacheService = (AudioCacheService) ((LocalBinder)ibinder).serviceRef.get();
                cacheBound = true;
                // The shared cache file is made current before this screen's own file is merged,
                // so the merge lands in audio_cache.dat.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadAndMerge("Radio89922_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                cacheBound = false;
                cacheListener = null;
            }
        };

        // Each tick flips statusView between visible and invisible; invisible keeps the view's
        // space, so the views around it do not move while it blinks.
        blinkHelper = new BlinkController(new Runnable() {

            @Override
            public final void run()
            {
                if (statusView != null)
                {
                    TextView textview;
                    int visibility;
                    if (titleVisible)
                        visibility = 0;
                    else
                        visibility = 4;
                    textview = statusView;
                    textview.setVisibility(visibility);
                    titleVisible = !titleVisible;
                }
            }
        });
        positionUpdater = new Runnable() {

            @Override
            public final void run()
            {
                // Without a service there is no position, and the loop ends because nothing is
                // posted again.
                if (audioService == null)
                    return;
                if (seekBar != null)
                {
                    int positionMillis = audioService.getPosition();
                    // -1 is the service's value for no position; the text then reads 0:00 while
                    // the bar still receives -1.
                    if (positionMillis != -1)
                    {
                        seekBar.setProgress(positionMillis);
                        String positionText = TimeFormatter.format(positionMillis);
                        setStatusText(positionText);
                    } else
                    {
                        seekBar.setProgress(positionMillis);
                        setStatusText("0:00");
                    }
                    // Reposting only while playing turns this into a one-second loop that ends by
                    // itself on pause or stop; updateNowPlaying removes a pending run from
                    // statusView before posting a new one.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(positionUpdater, 1000L);
                } else
                {
                    int positionMillis = audioService.getPosition();
                    if (positionMillis != -1)
                    {
                        String positionText = TimeFormatter.format(positionMillis);
                        setStatusText(positionText);
                    } else
                    {
                        setStatusText("0:00");
                    }
                    // Same one-second loop, posted on statusView when no seek bar has been found.
                    if (audioService.isPlaying())
                    {
                        statusView.postDelayed(positionUpdater, 1000L);
                        return;
                    }
                }
            }
        };
    }

    /**
     * Sets accentColor from color, or from a theme attribute when color is -1, derives textColor
     * from it, and tints the player buttons and two text views with accentColor.
     */
    private void applyThemeColors(int color)
    {
        // With -1 the accent comes from the resolved theme attribute; if that attribute resolves
        // to 0, accentColor keeps its earlier value.
        if(color == -1)
        {
            int colorRes = ThemeAttrs.resolveAttribute(this, 2130969113);
            if(colorRes != 0)
            {
                color = ThemeAttrs.toColor(ThemeAttrs.getColor(this, colorRes));
                accentColor = color;
            }
        } else
        {
            accentColor = color;
        }
        // textColor defaults to the accent and is replaced by a blend of the same theme
        // attribute's colour with the accent whenever the attribute resolves.
        textColor = accentColor;
        int colorRes = ThemeAttrs.resolveAttribute(this, 2130969113);
        if(colorRes != 0)
        {
            textColor = ThemeAttrs.blend(ThemeAttrs.getColor(this, colorRes), accentColor);
        }
        // SRC_IN draws the accent only where the drawable has pixels, so each icon keeps its shape
        // and takes the accent colour; views that are not in the layout are skipped.
        ImageView playView = (ImageView)findViewById(R.id.play_button);
        if(playView != null)
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView rewindView = (ImageView)findViewById(R.id.rewind_button);
        if(rewindView != null)
            rewindView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if(statusTextView != null)
            statusTextView.setTextColor(accentColor);
        TextView timeView = (TextView)findViewById(R.id.time_text);
        if(timeView != null)
            timeView.setTextColor(accentColor);
        ImageView forwardView = (ImageView)findViewById(R.id.forward_button);
        if(forwardView != null)
            forwardView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Returns "radio_event": "Radio" is lower-cased to "radio" and "_event" is appended.
     */
    private static String getEventName()
    {
        return "Radio"
            .toLowerCase() + "_event";
    }

    /**
     * Private preferences (mode 0) holding PLAYLIST_MODE and REPEAT_MODE; the file name is fixed
     * rather than taken from this class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev241078.app227891.AudioActivity", 0);
    }

    /**
     * Picks the shuffle mode from the screen's playlist first, then from the service, and only
     * then from PLAYLIST_MODE in preferences, defaulting to SEQUENTIAL; a stored name that is not
     * a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shufflemode= null;
        if (shufflemode== null)
            if (playlist != null)
                shufflemode = playlist.shuffleMode;
            else if (audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode= Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shufflemode;
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their labels and throws for anything else; callers turn
     * menu group 3 into type 4 before calling.
     */
    private String getRingtoneTypeName(int type)
    {
        switch(type)
        {
        case 1: // '\001'
            return getString(R.string.type_ringtone);

        case 4: // '\004'
            return getString(R.string.type_alarm);

        case 2: // '\002'
            return getString(R.string.type_notification);
        }
        throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(type).toString());
    }

    /**
     * Builds "title (artist, album, year)" with only the non-empty parts, then appends the URL.
     * For example, title "T", artist "A", album "B" and url "u" give "T (A, B) u". With no title
     * only the URL is used, and with neither (or a null item) "" is returned.
     */
    private String trackDisplayName(AudioItem audioitem)
    {
        // Stays empty for a null item or one with neither title nor URI, and the method then
        // returns "" instead of the share_track text.
        String displayName = "";
        if (audioitem != null)
        {
            String title = audioitem.title;
            String url= audioitem.uri;
            int hasArtist;
            int hasAlbum;
            if (title != null && title.length() > 0)
            {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                if (artist != null && artist.length() > 0)
                    hasArtist = 1;
                else
                    hasArtist = 0;
                if (album != null && album.length() > 0)
                    hasAlbum = 1;
                else
                    hasAlbum = 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is built only when at least one of artist, album and year
                // is present, joined by ", "; for example album "B" and year "Y" with no artist
                // give "T (B, Y)".
                if (hasArtist != 0 || hasAlbum != 0 || hasYear)
                {
                    title = (new StringBuilder()).append(title).append(" (").toString();
                    if (hasArtist != 0)
                    {
                        title = (new StringBuilder()).append(title).append(artist).toString();
                        if (hasAlbum != 0)
                            title = (new StringBuilder()).append(title).append(", ").append(album).toString();
                        if (hasYear)
                            title = (new StringBuilder()).append(title).append(", ").append(year).toString();
                    } else
                    if (hasAlbum != 0)
                    {
                        title = (new StringBuilder()).append(title).append(album).toString();
                        if (hasYear)
                            title = (new StringBuilder()).append(title).append(", ").append(year).toString();
                    } else
                    if (hasYear)
                        title = (new StringBuilder()).append(title).append(year).toString();
                    title = (new StringBuilder()).append(title).append(")").toString();
                }
                displayName = title;
                // The URI is added only for stream items, after a space; a non-stream item titled
                // "T" yields just "T" inside the share text.
                if (audioitem.isStream())
                {
                    if (displayName.length() > 0)
                        displayName = (new StringBuilder()).append(displayName).append(" ").toString();
                    displayName = (new StringBuilder()).append(displayName).append(url).toString();
                }
            } else
            if (url != null && url.length() > 0)
                displayName = audioitem.uri;
        }

        // The assembled name is wrapped in the share_track string resource.
        return displayName.length() > 0 ? getString(R.string.share_track, displayName) : "";
    }

    /**
     * Scrolls to the listIndex saved by saveScrollPosition in this activity's own preferences, or
     * to 0 when none was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null)
        {
            int listIndex = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * True only when the service is bound and its playlist is the same list as the screen's;
     * playback views and broadcasts are applied to the screen only in that case.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True for any non-null value other than lastBadHtml, so a lookup runs for a stream unless it
     * is the one that failed last.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * An item counts as cached only with a bound cache service, a non-empty file name and an
     * existing file at the path the service maps that name to.
     */
    private boolean isFileCached(String path)
    {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    // Hands the reloaded playlist to the service, keeping the track it is on.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing is handed over without a bound service and a new list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist, the new list is handed over directly without carrying any
            // index or state across.
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Called after the playlist field already holds newPlaylist, so this compares the
                // service's list with the new one; when they differ but are the same list, the
                // playing track's position is carried into the new list.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A service playing a different list keeps it: the method returns before
                    // setPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the
                    // service's current item; otherwise that item is searched in the new list with
                    // indexOf and then by URI, and -1 means it is gone.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if (audioitem != null)
                        {
                            currentIndex = newPlaylist.indexOf(audioitem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(audioitem.uri);
                        } else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index the new list cannot hold, including -1, is not applied, so the new
                    // list keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The player state is copied so the new list reports the same playing or paused
                // state as the list it replaces.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows the current playlist, restores the saved scroll position, then carries out a pending
     * auto-play request if the service is in a state to accept it.
     */
    private void refreshList()
    {
        if(recyclerView == null)
            return;
        // The adapter is created on the first call only; later calls swap the playlist into the
        // existing adapter.
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_item_89922));
        } else
        {
            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(playlistadapter != null)
                playlistadapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        // Without a list or a service, any auto-play request is kept for onServiceConnected.
        if(playlist == null || audioService == null)
            return;
        // A requested track is played only when the service is stopped, or paused on another list;
        // a service playing, or paused on this list, is left alone, and the request is dropped
        // either way.
        if(autoPlayTrack >= 0)
        {
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isStopped())
                playTrack(autoPlayTrack);
            else
            if(audioService.isPaused() && !sameList)
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else
        if(autoPlayPending)
        {
            // Same rule with track 0: for example a service paused on this very list keeps its
            // track and the flag is still cleared.
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isStopped())
                playTrack(0);
            else
            if(audioService.isPaused() && !sameList)
                playTrack(0);
            autoPlayPending = false;
            return;
        }
    }

    /**
     * The current index is set before the service is given the list, so the list it receives
     * already points at track index. recyclerView must already exist, because its adapter is read
     * without a null check.
     */
    private void playTrack(int index)
    {
        // The index is stored even if nothing is played below, because the adapter or the service
        // may be missing.
        if(playlist != null)
            playlist.setCurrentIndex(index);
        // The item is read through the adapter, so with no adapter yet nothing is sent to the
        // service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioitem;
        if(adapter != null)
            audioitem = ((PlaylistAdapter)adapter).getItem(index);
        else
            audioitem = null;
        if(audioitem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType= 3;
            audioService.setAutoStart(false);
            // The play action and class come from the service instance and TRACK_INDEX names the
            // row; starting the service keeps it running after this screen unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the view reference makes updateNowPlaying write the service's now-playing
            // text again for the new track.
            nowPlayingView = null;
            // If the connection is not up, the same intent is used to bind, and updateNowPlaying
            // waits for onServiceConnected.
            if(!serviceBound)
            {
                bindPending = true;
                bindService(intent, playlistConnection, 1);
                return;
            }
            updateNowPlaying();
        }
    }


    /**
     * Refreshes now-playing text, position text and play buttons, but only when the service is
     * playing from this screen's list.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            String positionText;
            if (audioService.hasTrack())
            {
                // The now-playing text is fetched only when the view reference was cleared, so
                // routine refreshes do not overwrite text set by broadcasts.
                if (nowPlayingView == null)
                    setNowPlayingText(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                if (pos != -1)
                    positionText = TimeFormatter.format(pos);
                else
                    positionText = "0:00";
                setStatusText(positionText);
                // Any pending updater run is removed before a new one is posted, so repeated calls
                // leave a single one-second loop on statusView.
                if (audioService.isPlaying() && statusView != null)
                {
                    statusView.removeCallbacks(positionUpdater);
                    statusView.postDelayed(positionUpdater, 1000L);
                }
            } else
            {
                setStatusText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The text is stored in statusText before the view is looked up, so it is kept for the bundle
     * even when the layout has no status_text view.
     */
    private void setNowPlayingText(String text)
    {
        statusText = text;
        if(nowPlayingView == null)
            nowPlayingView = (TextView)findViewById(R.id.status_text);
        if(nowPlayingView != null)
            nowPlayingView.setText(text);
    }

    /**
     * Writes the position text into time_text, looking the view up on first use.
     */
    private void setStatusText(String text)
    {
        if(statusView == null)
            statusView = (TextView)findViewById(R.id.time_text);
        if(statusView != null)
            statusView.setText(text);
    }

    /**
     * trackIndex is the track index and type the ringtone type. Checks run in order: external storage,
     * playlist, item, supported source, then type 1 only on a phone.
     */
    private void startSetRingtone(int trackIndex, int type)
    {
        // Each failed check shows a long toast and stops; only a request passing all of them
        // reaches SetRingtoneService.
        if(isStorageMounted())
        {
            if(playlist != null)
            {
                AudioItem audioitem;
                if(playlist.isValidIndex(trackIndex))
                    audioitem = playlist.getItem(trackIndex);
                else
                    audioitem = null;
                if(audioitem != null)
                {
                    // Stream items are refused with a toast naming the ringtone type, so only
                    // non-stream tracks reach the service.
                    if(audioitem.source.isStream())
                    {
                        Toast.makeText(this, getString(R.string.ringtone_not_local, new Object[] {
                            getRingtoneTypeName(type)
                        }), 1).show();
                        return;
                    }
                    // Type 1 is refused on a device without phone hardware; types 2 and 4 go
                    // ahead.
                    if(!isPhone() && type == 1)
                    {
                        Toast.makeText(this, R.string.phone_unavailable, 1).show();
                        return;
                    }
                    // The item, the playlist folder and the type travel in the intent;
                    // SetRingtoneReceiver is registered in onStart for the service's RINGTONE_SET
                    // and ERROR actions.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else
                {
                    Toast.makeText(this, R.string.no_track, 1).show();
                }
            } else
            {
                Toast.makeText(this, R.string.no_playlist, 1).show();
            }
            return;
        } else
        {
            Toast.makeText(this, getString(R.string.storage_not_mounted, new Object[] {
                getRingtoneTypeName(type)
            }), 1).show();
            return;
        }
    }

    /**
     * Asks Radio89922_PlaylistManager to load Radio89922_playlist.json with the given maximum age;
     * PlaylistManagerReceiver listens for PLAYLIST_LOADED and PLAYLIST_NOT_LOADED. onCreate passes
     * 0 or one day and onRestart one day.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio89922.PlaylistManager.action.LOAD", null, this, Radio89922_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio89922_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * "mounted" is the state Environment reports when external storage is mounted with read and
     * write access.
     */
    private static boolean isStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Applies the shuffle mode to the screen's list and the service's list, which may be the same
     * object, persists it as PLAYLIST_MODE, and shows message when it is not empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shufflemode, String message)
    {
        Playlist servicePlaylist = null;
        if (playlist != null)
            playlist.shuffleMode = shufflemode;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        servicePlaylist.shuffleMode = shufflemode;
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                // commit writes synchronously, so the mode is stored before the method returns;
                // the name is what getPlaylistMode later reads back with valueOf.
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }


    /**
     * Same pattern as setPlaylistMode for repeat, except that the service gets the mode through
     * its own setter; REPEAT_MODE is read back when a reloaded or expanded playlist arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Saves the first fully visible row, with -1 (no such row) stored as 0, plus the playlist's
     * player state and current index.
     */
    private void saveScrollPosition()
    {
        if(layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1)
                listIndex = 0;
            SharedPreferences sharedpreferences = getPreferences(0);
            if(sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist reaches the manager through a static setter rather than the intent; it is set
     * before startService so it is in place when the SAVE request is handled.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio89922.PlaylistManager.action.SAVE", null, this, Radio89922_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio89922_playlist.json");
        Radio89922_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the radio_89922 resource arrays and save it
     * afterwards, passing a bare playlist that carries path, modes and owner class; the progress
     * indicator stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio89922.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio89922_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        // The same path onCreate gives the playlist it builds from resources.
        builder.path = (new StringBuilder()).append("Radio89922").append("/").append("radio_playlist_227891_241078_89922").toString();
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio89922_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID", R.array.radio_89922_files);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID", R.array.radio_89922_titles);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio_89922_descriptions);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio_89922_track_types);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio89922_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressAction();
    }

    /**
     * Narrows playing to playback of this screen's list, then shows playButton only when not
     * playing and nextButton only when playing; 8 is GONE and 0 is VISIBLE.
     */
    private void updatePlayButtons(boolean playing)
    {
        if(playing && isPlayingThisPlaylist())
            playing = true;
        else
            playing = false;
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play_button);
        if(playButton != null)
            if(playing)
                playButton.setVisibility(8);
            else
                playButton.setVisibility(0);
        if(nextButton == null)
            nextButton = (ImageButton)findViewById(R.id.rewind_button);
        if(nextButton != null)
            if(playing)
            {
                nextButton.setVisibility(0);
                return;
            } else
            {
                nextButton.setVisibility(8);
                return;
            }
    }

    /**
     * Starts the refresh item's progress, or, while the menu does not exist yet, sets
     * progressPending so onCreateOptionsMenu starts it later.
     */
    private void showProgressAction()
    {
        boolean pending;
        if(refreshMenuItem != null)
        {
            MenuItemHelper.showProgress(refreshMenuItem);
            pending = false;
        } else
        {
            pending = true;
        }
        progressPending = pending;

    }

    /**
     * Clears progressPending on every call, so a request deferred before the menu existed is
     * dropped too.
     */
    private void hideProgressAction()
    {
        if(refreshMenuItem != null)
            MenuItemHelper.hideProgress(refreshMenuItem);
        progressPending = false;
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than 0 (none)
     * does.
     */
    private boolean isPhone()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }

    /**
     * Null and empty messages are ignored; the shared toast is created once with short duration
     * and only its text is replaced on later calls.
     */
    private void showToast(String message)
    {
        if(message != null)
            if(message.length() > 0)
            {
                if(toast == null)
                    toast = Toast.makeText(this, "", 0);
                if(toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
    }

    /**
     * One listener handles both OK and Cancel, telling them apart by its which argument; the
     * cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertdialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create();
        alertdialog.show();
    }

    /**
     * Turns a finished lookup into the texts of dialog 2 and shows it; the work is posted to
     * handler so it runs on the thread that owns the dialogs, whichever thread the lookup reported
     * from.
     */
    private void showTrackInfo(final AudioItem item, final ItemInfo info)
    {
        // Cleared at once, so neither the progress dialog's cancel handler nor a recreation
        // restarts a lookup that has already finished.
        runningTask = null;
        pendingItem = null;
        if(handler != null)
            handler.post(new Runnable() {

                        @Override
                        public final void run()
                        {
                            String shoutcastText;
                            // removeDialog discards the managed progress dialog, so a later
                            // showDialog(3) creates it anew.
                            removeDialog(3);
                            // ItemInfo.empty() is the no-result value and is treated like null.
                            if(info != null && info != ItemInfo.empty())
                            {
                                String lineSeparator = System.getProperty("line.separator");
                                // A summary follows the title after a blank line; title "T" and
                                // summary "S" give T, two line separators, then S.
                                if(info.getSummary().length() > 0)
                                {
                                    trackInfoTitle = (new StringBuilder()).append(item.title).append(lineSeparator).append(lineSeparator).append(info.getSummary()).toString();
                                } else
                                {
                                    trackInfoTitle = item.title;
                                }
                                int statusRes;
                                // Any non-zero live value reads as on air.
                                if(info.live != 0)
                                    statusRes = R.string.stream_info_on_air;
                                else
                                    statusRes = R.string.stream_info_off_air;
                                // Five lines: on or off air, bitrate with sample rate, listeners,
                                // peak listeners and maximum listeners, each filled from the
                                // matching info field.
                                shoutcastText = (new StringBuilder())
                                        .append(getString(statusRes))
                                        .append(lineSeparator)
                                        .append(getString(R.string.stream_info_bitrate_sample_rate, new Object[] {
                                            Integer.valueOf(info.bitrate), Integer.valueOf(info.sampleRate)
                                        }))
                                        .append(lineSeparator)
                                        .append(getString(R.string.stream_info_listeners, new Object[] {
                                            Integer.valueOf(info.listenersOrChannels)
                                        }))
                                        .append(lineSeparator)
                                        .append(getString(R.string.stream_info_peak_listeners, new Object[] {
                                            Integer.valueOf(info.peakListenersOrSeconds)
                                        }))
                                        .append(lineSeparator)
                                        .append(getString(R.string.stream_info_max_listeners, new Object[] {
                                            Integer.valueOf(info.maxListenersOrBytes)
                                        })).toString();
                            } else
                            {
                                trackInfoTitle = item.title;
                                shoutcastText = "";
                            }
                            trackInfoShoutcast = shoutcastText;
                            // Artist, album and year are blanked, so those rows of dialog 2 are
                            // hidden for every lookup shown through here.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            // A stream whose lookup gave nothing is remembered, so onPrepareDialog
                            // does not query it again next time.
                            if(item.source.isStream() && (info == null || info == ItemInfo.empty()))
                                lastBadHtml = item.uri;
                        }

                    });
    }

    @Override
    public final void onItemClick(int i)
    {
        // Negative positions are ignored; any other tap plays that row through playTrack.
        if(i < 0)
            return;
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentChecker with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.parent_class_names);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.title_radio_89922);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained; onPause resets the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        // A swatch of -1 leaves the toolbar colour alone; the second swatch goes to
        // applyThemeColors, where -1 selects the theme fallback.
        if(i != -1)
        {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.toolbar_layout);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(j);
    }

    /**
     * Builds the toolbar and controls, restores dialog and progress state from the bundle, then
     * either starts an asynchronous playlist load or builds the playlist from resources at once.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        boolean restoringInfo = false;
        super.onCreate(bundle);
        broadcastManager = LocalBroadcaster.getInstance(this);
        setToolbarTitle(R.string.title_radio_89922);
        // The views below are looked up right after super.onCreate, with no setContentView call in
        // this method.
        ViewStub viewstub = (ViewStub)findViewById(R.id.toolbar_layout);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.audio_toolbar);
            // -1 is View.NO_ID, so the inflated toolbar keeps the id from its own layout; a failed
            // inflate hides the stub.
            viewstub.setInflatedId(-1);
            if(viewstub.inflate() == null)
                viewstub.setVisibility(8);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play_button);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(nextButton == null)
            nextButton = (ImageButton)findViewById(R.id.rewind_button);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        if(previousButton == null)
            previousButton = (ImageButton)findViewById(R.id.forward_button);
        if(previousButton != null)
            previousButton.setOnClickListener(this);
        // The recycler view is required: setHasFixedSize is called on it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        // Tells the recycler view its own size does not depend on the adapter contents, so item
        // changes need not relayout the whole view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled once; a value other than -1 is kept.
        if(defaultColor == -1)
            defaultColor = ShareTextHelper.getDefaultColor(this);
        // restoringInfo ends up true when the track info dialog was showing, or when an info fetch was
        // pending. That forces the playlist load below to use a maximum age of 0.
        if(bundle != null)
        {
            // Starts from the saved dialog flag; a pending lookup item below also sets it.
            restoringInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringInfo;
            // This key must match the one written in onSaveInstanceState for the value to survive
            // recreation.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                restoringInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Restored text is written straight into the status view, so it shows before the
            // service connects.
            if(statusText != null)
                setNowPlayingText(statusText);
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if(intent != null)
        {
            // Read only on a fresh start; after recreation the extra is ignored, so a rotation
            // does not play the track again.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        long maxAgeMillis;
        // When the manager is already loading, no new request is sent; its broadcast fills the
        // playlist.
        if(!Radio89922_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.radio_89922_track_types, R.array.radio_89922_files);
            // An expandable playlist is loaded asynchronously, so refreshNeeded keeps the refresh
            // item and the list is filled later by PlaylistManagerReceiver.
            if(playlistExpandable)
            {
                refreshNeeded = true;
                if(showingTrackInfo || restoringInfo)
                    maxAgeMillis = 0L;
                else
                    maxAgeMillis = 86400000L;
                startPlaylistLoad(maxAgeMillis);
            } else
            {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = (new StringBuilder()).append("Radio89922").append("/").append("radio_playlist_227891_241078_89922").toString();
                // Settings are applied to the builder withResources returns, which then builds the
                // playlist synchronously so refreshList can show it right away.
                Playlist.Builder resourcesBuilder = builder.withResources(this, R.array.radio_89922_files, R.array.radio_89922_titles, R.array.radio_89922_descriptions, R.array.radio_89922_track_types);
                resourcesBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourcesBuilder.shuffleMode = getPlaylistMode();
                resourcesBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourcesBuilder.ownerClassName = getClass().getName();
                playlist = resourcesBuilder.build();
                refreshList();
            }
        } else
        {
            // On recreation both flags were restored from the bundle, so they are recomputed only
            // on a fresh start.
            if(bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.radio_89922_track_types, R.array.radio_89922_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running gets its progress indicator back.
            if(Radio89922_PlaylistManager.isExpanding(this))
                showProgressAction();
        }
        // 3 is the music stream, so the hardware volume keys change playback volume on this
        // screen.
        setVolumeControlStream(3);
        AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.ad_container));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        // Rotation of the default display is stored in lastRotation.
        if(display != null)
            lastRotation = display.getRotation();
        // -1 resolves the accent from the theme before any toolbar swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int i)
    {
        // Dialog 2 is the track info view and dialog 3 the lookup progress; other ids go to the
        // superclass.
        switch(i)
        {
        case 2:
            // trackInfoView is replaced whenever dialog 2 is created, so onPrepareDialog fills the
            // view that the current dialog shows.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialoginterface, int which)
                        {
                            // Both OK and cancel clear showingTrackInfo, so the dialog is not
                            // shown again after recreation.
                            showingTrackInfo = false;
                        }

                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialoginterface)
                        {
                            showingTrackInfo = false;
                        }

                    }).create();

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.loading_track_info));
            progressdialog.setIndeterminate(true);
            // Cancelling while a lookup runs cancels the task and removes the dialog, so a later
            // showDialog(3) starts over; with no task running the cancel does nothing more.
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    if(runningTask != null)
                    {
                        runningTask.cancel(true);
                        runningTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }

            });
            return progressdialog;

        default:
            return super.onCreateDialog(i);
        }
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        // Runs on every showDialog: for 2 it fills the rows from the track info fields, for 3 it
        // starts the lookup for pendingItem.
        super.onPrepareDialog(i, dialog);
        if(i == 2)
        {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if(!showingTrackInfo || trackInfoView == null)
                return;
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.track_info_title);
            // A null or empty title shows the untitled string.
            if(titleView != null)
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.untitled));

            View artistLabel = trackInfoView.findViewById(R.id.artist_header);
            View artistDivider = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section shows its header, divider line and text only when its value is
            // non-empty and is set to GONE otherwise, so empty sections leave no gap.
            if(trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if(artistLabel != null)
                    artistLabel.setVisibility(0);
                if(artistDivider != null)
                    artistDivider.setVisibility(0);
                if(artistView != null)
                {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(0);
                }
            } else
            {
                if(artistLabel != null)
                    artistLabel.setVisibility(8);
                if(artistDivider != null)
                    artistDivider.setVisibility(8);
                if(artistView != null)
                    artistView.setVisibility(8);
            }

            View albumLabel = trackInfoView.findViewById(R.id.album_header);
            View albumDivider = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if(albumLabel != null)
                    albumLabel.setVisibility(0);
                if(albumDivider != null)
                    albumDivider.setVisibility(0);
                if(albumView != null)
                {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(0);
                }
            } else
            {
                if(albumLabel != null)
                    albumLabel.setVisibility(8);
                if(albumDivider != null)
                    albumDivider.setVisibility(8);
                if(albumView != null)
                    albumView.setVisibility(8);
            }

            View yearLabel = trackInfoView.findViewById(R.id.year_header);
            View yearDivider = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if(yearLabel != null)
                    yearLabel.setVisibility(0);
                if(yearDivider != null)
                    yearDivider.setVisibility(0);
                if(yearView != null)
                {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(0);
                }
            } else
            {
                if(yearLabel != null)
                    yearLabel.setVisibility(8);
                if(yearDivider != null)
                    yearDivider.setVisibility(8);
                if(yearView != null)
                    yearView.setVisibility(8);
            }

            View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_header);
            View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if(shoutcastLabel != null)
                    shoutcastLabel.setVisibility(0);
                if(shoutcastDivider != null)
                    shoutcastDivider.setVisibility(0);
                if(shoutcastView != null)
                {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(0);
                }
            } else
            {
                if(shoutcastLabel != null)
                    shoutcastLabel.setVisibility(8);
                if(shoutcastDivider != null)
                    shoutcastDivider.setVisibility(8);
                if(shoutcastView != null)
                    shoutcastView.setVisibility(8);
            }

            View descriptionLabel = trackInfoView.findViewById(R.id.description_header);
            View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if(descriptionLabel != null)
                    descriptionLabel.setVisibility(0);
                if(descriptionDivider != null)
                    descriptionDivider.setVisibility(0);
                if(descriptionView != null)
                {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(0);
                    // The scroll is posted so it runs after the dialog has laid out its content,
                    // when the saved offset can be reached.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.track_info_scroller);
                    if(scrollView != null)
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }

                        });
                    return;
                }
            } else
            {
                if(descriptionLabel != null)
                    descriptionLabel.setVisibility(8);
                if(descriptionDivider != null)
                    descriptionDivider.setVisibility(8);
                if(descriptionView != null)
                    descriptionView.setVisibility(8);
            }
            return;
        } else
        if(i == 3)
        {
            // With no pendingItem there is nothing to fetch, and the dialog is removed by a posted
            // runnable below.
            final AudioItem item = pendingItem;
            if(item != null)
            {
                if(item.source.isStream())
                {
                    // A stream whose last lookup failed is not queried again; dialog 2 opens
                    // straight away with empty info.
                    if(isNewBadHtml(item.uri))
                    {
                        pendingItem = item;
                        BackgroundTask.Listener streamListener = new BackgroundTask.Listener() {

                            @Override
                            public void onInfoLoaded(ItemInfo info)
                            {
                                showTrackInfo(item, info);
                            }

                        };
                        // MediaSource looks the stream up by URI and reports through onInfoLoaded,
                        // which goes to showTrackInfo.
                        MediaSource streaminfotask = new MediaSource(streamListener);
                        runningTask = streaminfotask;
                        streaminfotask.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    showTrackInfo(item, ItemInfo.empty());
                    return;
                }
                pendingItem = item;
                BackgroundTask.Listener listener = new BackgroundTask.Listener() {

                    @Override
                    public void onInfoLoaded(ItemInfo info)
                    {
                        showTrackInfo(item, info);
                    }

                };
                // Asset items are read through an AssetFileDescriptor; other non-stream items fall
                // through to TrackLoadTask with their URI.
                if(item.isAsset())
                {
                    AssetInfoTask assetinfotask = new AssetInfoTask(listener);
                    runningTask = assetinfotask;
                    try
                    {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder, when set and non-empty, is prefixed; for folder "f"
                        // and uri "a.mp3" the asset path is "f/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetinfotask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch(IOException ioexception)
                    {
                        // An asset that cannot be opened clears the lookup state and still opens
                        // dialog 2 with empty info through the handler.
                        ioexception.printStackTrace();
                        runningTask = null;
                        pendingItem = null;
                        if(handler != null)
                            handler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    showTrackInfo(item, ItemInfo.empty());
                                }

                            });
                        return;
                    }
                }
                TrackLoadTask trackloadtask = new TrackLoadTask(listener);
                runningTask = trackloadtask;
                trackloadtask.execute(new String[] {
                    item.uri
                });
                return;
            }
            // Removal is posted instead of done inline, so it happens after the current showDialog
            // call has finished.
            if(handler != null)
                handler.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }

                });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the radio menu, shows share as a permanent action with the white share icon or
        // removes it, and keeps refresh only when refreshNeeded.
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_options, menu);
        if(showShareMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.action_share);
            if(shareItem != null)
            {
                // 2 is SHOW_AS_ACTION_ALWAYS, so share sits in the toolbar rather than in the
                // overflow.
                shareItem.setShowAsAction(2);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_white_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.action_share);
        }
        if(refreshNeeded)
        {
            // The item is kept so progress can be shown on it; a progress request made before the
            // menu existed is replayed here.
            refreshMenuItem = menu.findItem(R.id.action_refresh);
            if(progressPending)
                showProgressAction();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.action_refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        // Items handled here set handled; the rest, and repeat items while no playlist exists, go
        // to the superclass.
        boolean handled = false;
        switch(menuitem.getItemId())
        {
        case R.id.action_help:
            Toast.makeText(this, R.string.feature_unavailable, 1).show();
            handled = true;
            break;
        case R.id.action_refresh:
            // The scroll position is saved before the expansion replaces the list, so refreshList
            // can restore it.
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.action_repeat_all:
            // Repeat changes need a playlist; without one the item falls through to the
            // superclass.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.action_repeat_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.action_repeat_one:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.action_share:
            {
                String shareText = "";
                // Share text prefers the service's now-playing text unless it is empty or the
                // not_playing string, adds the stream URI for streams, and otherwise falls back to
                // the screen's current item and then to ShareTextHelper.
                if(audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.not_playing)))
                        shareText = getString(R.string.share_track, nowPlaying);
                    AudioItem audioitem = audioService.getCurrentItem();
                    if(audioitem != null && audioitem.isStream())
                    {
                        if(shareText.length() > 0)
                            shareText = (new StringBuilder()).append(shareText).append(" ").toString();
                        shareText = (new StringBuilder()).append(shareText).append(audioitem.uri).toString();
                    }
                }
                else
                if(playlist != null && playlist.getCurrentIndex() != -1)
                    shareText = trackDisplayName(playlist.getCurrentItem());
                String text = shareText;
                if(text.length() == 0)
                    text = getString(R.string.share_track, ShareTextHelper.getShareText(this, defaultColor));
                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }
        // The shuffle cases leave handled false, so the superclass also sees these items.
        case R.id.action_sequential:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.action_shuffle:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.forward_button:
            // forward_button as a menu item sends the previous action, as the button does in
            // onClick.
            if (audioService != null)
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            handled = true;
            break;
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(menuitem);
    }



    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i)
    {
        // The group id carries the action and the item id carries the track index, which
        // onContextItemSelected reads back; entries are added only for a valid index.
        if(playlist != null && playlist.isValidIndex(i))
        {
            AudioItem audioitem = playlist.getItem(i);
            if(audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                // Show info (group 6) is offered only when the item exists; the ringtone and share
                // entries are added even when it does not.
                contextmenu.add(6, i, 0, R.string.menu_show_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.context_menu_title);
            }
            // The ringtone entry also needs phone hardware; notification, alarm and share depend
            // only on their flags.
            if(ringtoneOneEnabled && isPhone())
                contextmenu.add(1, i, 0, R.string.menu_set_ringtone);
            if(ringtoneTwoEnabled)
                contextmenu.add(2, i, 0, R.string.menu_set_notification);
            if(ringtoneThreeEnabled)
                contextmenu.add(3, i, 0, R.string.menu_set_alarm);
            if(shareEnabled)
                contextmenu.add(4, i, 0, R.string.menu_share_track);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        // The group id picks the action and the item id is the track index set in
        // onCreateItemContextMenu; handled groups return true whether or not anything was done.
        int itemId = menuitem.getItemId();
        // An item id of -1 carries no track index, so the item goes to the superclass.
        if(itemId == -1)
            return super.onContextItemSelected(menuitem);
        switch(menuitem.getGroupId())
        {
        case 1:
            // Ringtone groups first need the system settings write grant; with it the storage
            // permission step follows, without it the user is sent to the settings screen.
            if(ringtoneOneEnabled)
                if(canWriteSettings())
                    setRingtoneWithPermission(1, itemId);
                else
                    showSettingsPermissionDialog(1, itemId);
            break;

        case 2:
            if(ringtoneTwoEnabled)
                if(canWriteSettings())
                    setRingtoneWithPermission(2, itemId);
                else
                    showSettingsPermissionDialog(2, itemId);
            break;

        case 3:
            if(ringtoneThreeEnabled)
                if(canWriteSettings())
                    setRingtoneWithPermission(3, itemId);
                else
                    showSettingsPermissionDialog(3, itemId);
            break;

        case 4:
            if(shareEnabled)
            {
                Intent intent = null;
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if(item != null)
                    {
                        // Sharing uses trackDisplayName and falls back to the ShareTextHelper text
                        // when the item yields nothing.
                        String shareText = trackDisplayName(item);
                        if(shareText.length() == 0)
                            shareText = getString(R.string.share_track, ShareTextHelper.getShareText(this, defaultColor));
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    } else
                    {
                        Toast.makeText(this, R.string.no_track, 1).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.no_playlist, 1).show();
                }
                if(intent != null)
                    startActivity(intent);
            }
            break;

        case 6:
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(itemId);
                if(item != null)
                {
                    // pendingItem is set before showDialog(3), so onPrepareDialog finds the item
                    // to look up.
                    pendingItem = item;
                    showDialog(3);
                }
            }
            break;

        case 11:
            // Downloads a downloadable non-stream item and plays it afterwards through a
            // PendingIntent for AudioService that carries index, player type, playlist id, manager
            // prefix, optional title and a second PendingIntent that reloads the playlist.
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(itemId);
                if(item != null && item.isDownloadable() && !item.source.isStream())
                {
                    // Separate request codes from IdGenerator keep the play and load
                    // PendingIntents distinct, since PendingIntents differing only in extras are
                    // treated as the same one.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = item.title;
                    Intent playIntent = new Intent("com.mivorio.dev241078.app227891.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
                    if(currentPlaylist != null)
                        playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_MANAGER_PREFIX", Radio89922_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty())
                        playIntent.putExtra("com.mivorio.dev241078.app227891.extra.TITLE", title);
                    Intent loadIntent = Radio89922_PlaylistManager.createLoadIntent(this, "Radio89922_playlist.json");
                    playIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // With a bound cache service the download starts directly; otherwise a
                    // DOWNLOAD intent with AUTOPLAY carries the play PendingIntent.
                    if(playPendingIntent != null)
                    {
                        if(cacheService != null)
                        {
                            cacheService.startDownload(item.uri, false, true, playPendingIntent);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else
                    {
                        Toast.makeText(this, R.string.cache_pending_intent_failed, 1).show();
                    }
                }
            }
            break;

        case 12:
            // Plain download without auto-play, through the bound cache service or a DOWNLOAD
            // intent.
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(itemId);
                if(item != null && item.isDownloadable() && !item.source.isStream())
                {
                    if(cacheService == null)
                    {
                        Intent downloadIntent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else
                    {
                        cacheService.download(item.uri);
                    }
                }
            }
            break;

        case 13:
            // Cancelling needs the bound cache service; without it the item is left alone.
            if(playlist != null && cacheService != null)
            {
                AudioItem item = playlist.getItem(itemId);
                if(item != null)
                    cacheService.cancelDownload(item.uri);
            }
            break;

        case 14:
        case 15:
            // Groups 14 and 15 both play the row.
            playTrack(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case 16:
            // Next acts only when the row is the service's current track in this same list.
            if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.playerType= 3;
                audioService.setAutoStart(false);
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            break;

        case 17:
            // Previous follows the same rule as next above.
            if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.playerType= 3;
                audioService.setAutoStart(false);
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            }
            break;

        case 18:
            // Stops the service when the row is its current track in this list, and resets the
            // item's cached size to 0 when a cache service is bound; the list is redrawn only if
            // something changed.
            if(audioService != null && playlist != null)
            {
                int changed = 0;
                if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType= 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();
                    if(cacheService != null)
                        cacheService.setItemSize(playlist.getUri(itemId), 0);
                    changed = 1;
                } else
                if(cacheService != null)
                {
                    cacheService.setItemSize(playlist.getUri(itemId), 0);
                    changed = 1;
                }
                if(changed != 0)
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
                AudioItem item = playlist.getItem(itemId);
                if(item != null)
                {
                    // Deletion goes through the bound cache service when there is one, else
                    // through a DELETE intent.
                    if(cacheService == null)
                    {
                        Intent deleteIntent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    } else
                    {
                        String url = item.uri;
                        cacheService.deleteItem(url);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running lookup and drops the service reference before the superclass tears
        // down.
        if(runningTask != null)
        {
            runningTask.cancel(true);
            runningTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int i, String as[], int ai[])
    {
        // The request code is the ringtone group from setRingtoneWithPermission; group 3 maps to
        // type 4, and a first result of 0 means granted. Pending values are cleared whatever the
        // outcome.
        switch(i)
        {
        case 1: // '\001'
            // An empty results array, as when the request is interrupted, counts as denied.
            if(ai.length > 0 && ai[0] == 0)
                startSetRingtone(pendingTrackIndex, 1);
            break;

        case 2: // '\002'
            if(ai.length > 0 && ai[0] == 0)
                startSetRingtone(pendingTrackIndex, 2);
            break;

        case 3: // '\003'
            if(ai.length > 0 && ai[0] == 0)
                startSetRingtone(pendingTrackIndex, 4);
            break;

        default:
            super.onRequestPermissionsResult(i, as, ai);
            break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Rotation of the default display, read in onCreate; -1 until then.
     */
    private int lastRotation;
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Before API 23 writing system settings needs no runtime grant, so true is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * group is the ringtone menu group (1 to 3) and trackIndex is the track index. Both are kept in the pending
     * fields because the permission request and the rationale dialog answer later.
     */
    private void setRingtoneWithPermission(int group, int trackIndex)
    {
        // Stored before any check, because the rationale dialog and the permission answer arrive
        // later and read them.
        pendingPermissionType = group;
        pendingTrackIndex = trackIndex;
        // 0 is PERMISSION_GRANTED; any other value starts the storage permission flow.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.write_external_storage_permission_rationale), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // -1 is the positive button and requests the permission with the stored
                        // group as request code; the negative button and anything else drop the
                        // pending request.
                        switch( which ) {
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case -2:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Radio89922.this, new String[] {
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingPermissionType);
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }

                }
                );
            } else
            {
                // Requested directly with group as request code, so onRequestPermissionsResult
                // knows which type to set.
                String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                ActivityCompat.requestPermissions(this, new String[] {
                    permission
                }, group);
            }
        } else
        {
            // Already granted: groups 1 to 3 become types 1, 2 and 4, the request runs at once and
            // the pending values are cleared.
            switch(group)
            {
            case 1: // '\001'
                startSetRingtone(trackIndex, 1);
                break;

            case 2: // '\002'
                startSetRingtone(trackIndex, 2);
                break;

            case 3: // '\003'
                startSetRingtone(trackIndex, 4);
                break;

            default:
                break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showSettingsPermissionDialog(int group, int trackIndex)
    {
        // Explains the system settings grant, then on OK opens the write settings screen for this
        // package with request code 50; onActivityResult resumes from the pending fields.
        pendingPermissionType = group;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_rationale), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int which)
            {
                switch( which ) {
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case -2:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app227891"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }

        }
        );
    }

    @Override
    public void onActivityResult(int i, int j, Intent intent)
    {
        // Back from the settings screen, a grant resumes with the stored group and index, which
        // then also pass the storage permission check; no grant drops them.
        if(i == 50)
        {
            if(canWriteSettings())
            {
                if(pendingPermissionType != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
            } else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    /**
     * Track requested by the launching intent, -1 for none; refreshList or onServiceConnected
     * plays it and resets it.
     */
    private int autoPlayTrack;

    @Override
    public void onClick(View view)
    {
        // Transport buttons act only with a bound service, while previous and next track also work
        // on the local list.
        if(view != null) {

            int viewId = view.getId();
            switch (viewId) {
                case R.id.play_button:
                    if (audioService != null) {
                        // The screen's list is handed to the service first, then played from its
                        // current index, or from 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null)
                            trackIndex = playlist.getCurrentIndex();
                        intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.rewind_button:
                    if (audioService != null) {
                        // rewind_button sends the next action and forward_button the previous
                        // action.
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    break;
                case R.id.forward_button:
                    if (audioService != null) {
                        Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(previousIntent);
                    }
                    break;
                case R.id.previous_track_button: {
                    // When the service plays this list the service moves; otherwise only the local
                    // current index moves and the rows are redrawn, without starting playback.
                    if (isPlayingThisPlaylist()) {
                        Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(previousIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.no_playlist, 1).show();
                    }
                    break;
                }
                case R.id.next_track_button:
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.PlaylistAddMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.no_playlist, 1).show();
                    }
                    break;
                case R.id.shuffle_button:
                    Playlist.ShuffleMode shufflemode = getPlaylistMode();
                    // Toggles between sequential and shuffle with a toast for the new state; any
                    // mode other than SEQUENTIAL counts as shuffled.
                    if (shufflemode == Playlist.ShuffleMode.SEQUENTIAL)
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.shuffle_on));
                else
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.shuffle_off));
                    break;
                case R.id.repeat_button: {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist or
                    // mode the cycle starts from OFF, so the first tap gives ONE_TRACK.
                    Playlist.RepeatMode repeatmode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatmode) {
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
                    break;
                }
                default:
                    break;
            }
        }

    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For an expandable playlist, refreshes the ad banner and, from the manager's stored
        // status, re-expands an EXPANDED playlist or reloads a SAVED one with a one-day maximum
        // age.
        if(playlistExpandable)
        {
            AdBannerHelper.refresh();
            PlaylistStatus playliststatus = Radio89922_PlaylistManager.readStatus(this);
            if(playliststatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(playliststatus == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the banner into ad_container again when the base class signals a delayed ad load.
        AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.ad_container));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Scroll position and current track are saved each time the screen leaves the foreground.
        saveScrollPosition();
        retainedInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // Saves the fields onCreate restores, under the same keys; the dialog scroll is read from
        // the live view only while the dialog is showing.
        super.onSaveInstanceState(bundle);
        // Only a pending item is written, so onCreate gets null and does not restart a lookup when
        // none was running.
        if(pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.track_info_scroller);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart(){
        // Binds AudioService and registers the three receivers on each start, then refreshes the
        // now-playing views; onStop undoes each of these.
        super.onStart();

        // The playback mode preference is read again on each start.
        playerType = PodcastPreferences.getPlaybackMode(this)
        ;
        // bindPending prevents a second bind while the first has not connected; bind flag 1
        // creates the service if it is not running.
        if(!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev241078.app227891.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistConnection, 1);
        }
        // Each receiver is registered only when its field is null, so a start without a matching
        // stop does not register it twice.
        if(audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app227891.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.register(audioReceiver, audioFilter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.register(ringtoneReceiver, ringtoneFilter);
        }
        if(playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev241078.app227891.Radio89922.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev241078.app227891.Radio89922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev241078.app227891.Radio89922.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev241078.app227891.Radio89922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev241078.app227891.Radio89922.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.register(playlistReceiver, playlistFilter);
        }
        updateNowPlaying();
    }

    @Override
    public void onStop()
    {
        // Saves the playlist unless a save is already running, cancels the sync task, unbinds,
        // unregisters, and resets views and indicators.
        super.onStop();
        if(playlistExpandable && !Radio89922_PlaylistManager.isSaving(this))
            savePlaylist();
        if(refreshTask != null)
        {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        // Unbinding also covers a bind that has not connected yet, so a late connection does not
        // arrive at a stopped screen.
        if(serviceBound || bindPending)
        {
            unbindService(playlistConnection);
            serviceBound = false;
            bindPending = false;
        }
        if(audioReceiver != null)
        {
            broadcastManager.unregister(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregister(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregister(playlistReceiver);
            playlistReceiver = null;
        }
        nowPlayingView = null;
        seekBar = null;
        if(statusView != null)
            statusView.removeCallbacks(positionUpdater);
        // The blinking stops with the time text left visible, so it is not stuck hidden when the
        // screen returns.
        if(blinkHelper != null && statusView != null)
        {
            blinkHelper.stop();
            statusView.setVisibility(View.VISIBLE);
        }
        // Also drops a deferred progress request.
        hideProgressAction();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev241078.app227891.SetRingtoneService.ERROR".equals(action);
            }
        }

    }


    /**
     * Receives the playlist manager's broadcasts and installs the resulting playlist on the screen
     * and, when moveService allows, on the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // moveService is computed before the playlist field is replaced. It is true when the service
            // has no playlist, or when its playlist matches the old one, so only a service already
            // on this screen's list is moved to the reloaded one.
            if ("com.mivorio.dev241078.app227891.Radio89922.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean moveService;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    moveService = false;
                else
                    moveService = true;
                // Repeat is taken from the saved REPEAT_MODE (OFF when none). Shuffle is taken
                // from getPlaylistMode.
                Playlist.RepeatMode repeatmode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                // The manager hands over the result through a static getter; a null result leaves
                // the current list untouched.
                Playlist newPlaylist = Radio89922_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // syncServicePlaylist runs before refreshList, so the service may already hold
                    // the new list when refreshList checks for auto-play.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is saved back straight away through savePlaylist.
                    savePlaylist();
                    if (moveService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A service paused on the reloaded list restarts the blinking.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        if (blinkHelper != null)
                            blinkHelper.start();
                }
                return;
            } else
            if ("com.mivorio.dev241078.app227891.Radio89922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is built by expansion instead.
                expandPlaylist();
                return;
            }
            else
            {
                // Expansion results are installed the same way as a load, but without saving again
                // and without the now-playing refresh; the progress indicator goes away either
                // way.
                if ("com.mivorio.dev241078.app227891.Radio89922.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                {
                    boolean moveService;
                    if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                        moveService = false;
                    else
                        moveService = true;
                    Playlist.RepeatMode repeatmode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                    Playlist.ShuffleMode shufflemode = getPlaylistMode();
                    Playlist newPlaylist = Radio89922_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null)
                    {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatmode;
                        playlist.shuffleMode = shufflemode;
                        syncServicePlaylist(playlist);
                        refreshList();
                        if (moveService)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }
                    hideProgressAction();
                } else
                if (!"com.mivorio.dev241078.app227891.Radio89922.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev241078.app227891.Radio89922.PlaylistManager.broadcast.ERROR".equals(action))
                {
                    // Only ERROR_EXPANDING acts, by clearing the progress indicator; the status
                    // string must be a PlaylistStatus name or valueOf throws.
                    String status = intent.getStringExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS");
                    if (status != null)
                    {
                        PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                        switch (playliststatus)
                        {
                            case ERROR_EXPANDING:
                                hideProgressAction();
                                break;
                            default:
                                break;
                        }
                    }
                }
                return;
            }
        }

    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }


    /**
     * Mirrors AudioService broadcasts in the views, ignoring each of them unless the service is
     * playing from this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            // State changes update text, buttons and blinking, then every row is redrawn so the
            // rows follow the new state.
            if ("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState playerstate = AudioService.PlayerState.valueOf(state);
                switch (playerstate)
                {
                    // Preparing already shows the playing buttons and resets the position, so the
                    // screen reacts before sound starts.
                    case Preparing:
                        if (audioService != null)
                            setNowPlayingText(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        if (blinkHelper != null && statusView != null)
                        {
                            blinkHelper.stop();
                            statusView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setStatusText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seek_bar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setStatusText("0:00");
                        updatePlayButtons(false);
                        if (blinkHelper != null && statusView != null)
                        {
                            blinkHelper.stop();
                            statusView.setVisibility(View.VISIBLE);
                        }
                        // The now-playing text is cleared on stop unless it is already null or the
                        // not_playing string.
                        if (statusText == null || statusText.equals(getString(R.string.not_playing)))
                            break;
                        setNowPlayingText("");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinkHelper != null && statusView != null)
                        {
                            blinkHelper.stop();
                            statusView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the time text; Playing and
                    // Preparing stop it again.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED".equals(action))
            {
                // SEEK_POSITION defaults to 0; the bar is moved only when it has been found.
                if (seekBar != null)
                {
                    int positionMillis = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(positionMillis);
                    String positionText = TimeFormatter.format(positionMillis);
                    setStatusText(positionText);
                    return;
                } else
                {
                    int positionMillis = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                    String positionText = TimeFormatter.format(positionMillis);
                    setStatusText(positionText);
                    return;
                }
            }
            if ("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the not_playing string; while the service is stopped and the
                // screen shows something else, incoming text is replaced by "", so a stopped
                // player does not get a title back.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.not_playing);
                else
                if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.not_playing)))
                    nowPlaying = "";
                setNowPlayingText(nowPlaying);
                return;
            }
            // ERROR shows its message in place of the now-playing text; TRACK_CHANGED needs
            // nothing here.
            if (!"com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev241078.app227891.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setNowPlayingText(errorMessage);
                    return;
                }
            }
        }

    }

    /**
     * Routes MediaSource callbacks for one item back to the screen: errors may update lastBadHtml,
     * and info opens the track info dialog.
     */
    static final class TrackSourceListener implements MediaSource.MediaSourceListener
    {
      final Radio89922 radio;
      final AudioItem item;

      TrackSourceListener(Radio89922 radio, AudioItem item)
      	{
      		this.radio = radio;
      		this.item = item;
      	}

      /// Keeps the text received with reason -3 or -1.
      @Override
      public final void onError(String html, int reason)
      	{
      		// Any other reason leaves lastBadHtml as it was.
      		if (
      				reason == -3
      				||
      				reason == -1
      				)
          	{
      				radio.lastBadHtml = html;
      		} // reason
      	}
      

      @Override
      public final void onItemInfo(ItemInfo item_info)
      	{
      		// showTrackInfo posts its work to the screen's handler, so the dialog work runs on
      		// that handler's thread whichever thread calls this.
      		radio.showTrackInfo(item, item_info);
      	}		
    } // TrackSourceListener

}
