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
import android.content.pm.PackageManager;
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
import unnamed.MediaSource;
import unnamed.MenuItemHelper;
import android.support.v4.content.ContextCompat;
import unnamed.PlaybackMode;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.ShareTextHelper;
import unnamed.ThemeAttrs;
import unnamed.TimeFormatter;
import unnamed.TrackLoadTask;

public class Radio83684
    extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * One instance shared by every instance of this activity; isParentReachable is the only place
     * that consults it.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;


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
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Both analytics hooks return fixed values. getActivityTitleForAnalytics is also called after
     * user actions such as play, refresh and download.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.title_radio_83684);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.parent_class_names);
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the audio service's live state. It returns a Boolean telling onPostExecute whether to
     * redraw. Its activity field must be set before execute, because doInBackground dereferences
     * it on its first line.
     */
    final class CacheSyncTask
        extends AsyncTask {
        /**
         * Back-reference read on the worker thread; it is never assigned inside this class, so
         * whoever creates the task must set it first.
         */
        Radio83684 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without both a playlist and a bound cache service there is nothing to reconcile, so
            // the pass returns false and onPostExecute skips the redraw.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist == null) {
                } else {
                    AudioCacheService cacheService = activity.cacheService;
                }
                return false;
            }
            // The preferences are read once so that every item in this pass is judged against the
            // same settings, even if they change mid-loop.
            boolean cacheEnabled = CachePrefs.isCacheEnabled();
            boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
            // With no audio service there is no current track, so only the disk checks run. The
            // else branch repeats them and adds queued downloads and play-state marks.
            if (activity.audioService == null) {
                int count = activity.playlist.size();
                // isCancelled is checked on every iteration, so the cancel(true) in onStop ends a
                // long playlist pass early instead of finishing it.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cachedItem = activity.cacheService.getItem(uri);
                            // An entry flagged cached keeps the flag only if caching is on, the
                            // file name is non-empty and the file exists. For example, fileName
                            // "a.mp3" whose path is gone gives setItemFlag(uri, false) and changed
                            // = true.
                            if (cachedItem.cached) {
                                if (!cacheEnabled || activity.cacheService == null ||
                                        cachedItem.fileName == null || cachedItem.fileName.length() <= 0 ||
                                        !new File(activity.cacheService.getFilePath(cachedItem.fileName)).exists()) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry without the flag is settled either way: a
                                // valid file gets the flag, anything else resets the state to
                                // NONE. changed is set in both cases.
                                if (!cacheEnabled || activity.cacheService == null ||
                                        cachedItem.fileName == null || cachedItem.fileName.length() <= 0 ||
                                        !new File(activity.cacheService.getFilePath(cachedItem.fileName)).exists()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    activity.cacheService.setItemFlag(uri, true);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // The current item only matters when the service plays this very playlist.
                // Otherwise AudioItem.empty() is used as the current item, and the play-state
                // marks below are skipped because isOurPlaylist is false.
                boolean isOurPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem = isOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int itemCount = activity.playlist.size();
                // This loop repeats the disk checks of the first branch, then handles queued
                // downloads and stale play marks for every item with a cache entry.
                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cachedItem = activity.cacheService.getItem(uri);
                            if (cachedItem.cached) {
                                if (!cacheEnabled || activity.cacheService == null ||
                                        cachedItem.fileName == null || cachedItem.fileName.length() <= 0 ||
                                        !new File(activity.cacheService.getFilePath(cachedItem.fileName)).exists()) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!cacheEnabled || activity.cacheService == null ||
                                        cachedItem.fileName == null || cachedItem.fileName.length() <= 0 ||
                                        !new File(activity.cacheService.getFilePath(cachedItem.fileName)).exists()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    activity.cacheService.setItemFlag(uri, true);
                                }
                                changed = true;
                            }
                            // A QUEUED entry starts downloading only when auto-download is on and
                            // the item is downloadable and not a stream; other queued entries stay
                            // queued.
                            CacheItem.CacheState state = cachedItem.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.source.isStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on anything but the service's
                                // current track of this playlist is stale and becomes STOPPED. For
                                // example, after the service moves from track 2 to track 3, track
                                // 2's mark is reset here.
                                if (!isOurPlaylist || !isCurrent) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track of our playlist is marked from the live service state:
                        // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                        // service leaves the mark as it is.
                        if (isOurPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Runs on the UI thread. If any entry changed, it redraws the whole list once; a cancelled
         * pass or a missing RecyclerView skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds share text as title, then album, artist and year in brackets, joined by ", ", with
     * only the parts that are present. For example, "Song" with album "A" and year "1999" gives
     * "Song (A, 1999)". Link items get their uri appended after a space. A missing title falls
     * back to the uri, or to "" when there is none. A non-empty result goes through the share
     * format string.
     */
    private String formatTrackTitle(AudioItem audioItem) {
        String title = "";
        String artist;
        String album;
        String year;
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                album = audioItem.album;
                artist = audioItem.artist;
                year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String extra = title + " (";
                    if (hasAlbum) {
                        extra += album;
                        if (hasArtist) {
                            extra += ", " + artist;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasArtist) {
                        extra += artist;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasYear) {
                        extra += year;
                    }
                    extra += ")";
                    title = extra;
                }
                if (audioItem.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                title = "";
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        return title.length() > 0 ? getString(R.string.share_track, title) : "";
    }

    /**
     * The request code and track index go into fields first, because the rationale dialog and
     * onRequestPermissionsResult run later and read them back. Request codes 1, 2 and 3 map to
     * ringtone types 1, 2 and 4, which getRingtoneTypeName names ringtone, notification and alarm.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held. Any
        // other value takes the request path, and the method returns without touching the
        // ringtone.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showMessageDialog(getString(R.string.write_external_storage_permission_rationale), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE /* -2 */:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE /* -1 */:
                                // Uses the stored permissionRequestCode, so
                                // onRequestPermissionsResult gets the same code back and picks up
                                // the track from permissionTrackIndex.
                                ActivityCompat.requestPermissions(Radio83684.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
                return;
            }
            // The fields stay set on this path. onRequestPermissionsResult uses
            // permissionTrackIndex and then resets both to -1.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // The permission is already held, so the type is applied at once. For example, request
        // code 3 with trackIndex 5 calls setRingtone(5, 4); any other code does nothing, and the
        // fields are cleared either way.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            case 3:
                setRingtone(trackIndex, 4);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge as a millisecond
     * extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio83684.PlaylistManager.action.LOAD", null, this, Radio83684_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio83684_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The trackInfo strings hold the text of info dialog 2. showTrackInfo fills them,
     * onPrepareDialog shows them, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 should be on screen; the dialog's OK and cancel listeners clear it. A
     * restored true value makes onCreate load the playlist with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical offset of the info scroller. It is captured in onSaveInstanceState and reapplied
     * after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is loading. A non-null value is saved across recreation so onCreate knows an
     * info request was under way; showTrackInfo and cancellation clear it.
     */
    AudioItem trackInfoItem;
    /**
     * Loader that is running for dialog 3. Cancelling the loading dialog or destroying the
     * activity cancels it.
     */
    BackgroundTask infoLoadTask;
    /**
     * Uri of the last stream whose info came back null or empty, compared by differsFromLastHtml
     * so the same stream is not fetched again. It is volatile because a loader callback writes it.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe an expandable playlist. This decides loading versus
     * direct building in onCreate, saving in onStop and re-reading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * replay it once the refresh item is found.
     */
    private boolean startProgressPending;
    /**
     * Requests track 0 once both a playlist and a service are available. onCreate resets it to
     * false.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * -1 means unset; onCreate replaces it with ShareTextHelper's default. It is passed to
     * ShareTextHelper for the fallback share text.
     */
    int colorIndex = -1;
    /**
     * applyThemeColors assigns both colors during onCreate, before anything reads them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Shared preferences under the AudioActivity name, holding PLAYLIST_MODE and REPEAT_MODE. The
     * scroll position lives elsewhere, in the activity-private getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app227891.AudioActivity", 0);
    }

    /**
     * True only for a non-null uri that differs from the last failed one. A null uri gives false,
     * so dialog 3 shows empty info without fetching.
     */
    private boolean differsFromLastHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Called from loader callbacks. It clears the loader fields at once, then posts to the handler
     * so the dialogs change on the thread that created the handler.
     */
    void showTrackInfo(AudioItem trackItem, final ItemInfo info) {
        infoLoadTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final AudioItem audioItem = trackItem;
            handler.post(new Runnable() {
                public final void run() {
                    String titleText;
                    removeDialog(3);
                    String descriptionText;
                    // Real info is recognised by identity against ItemInfo.empty(). For example,
                    // title "Station" with summary "Jazz" gives "Station", two line separators,
                    // then "Jazz"; the shoutcast text lists on-air state, bitrate and sample rate,
                    // listeners, peak and maximum, one per line.
                    if (info != null && info != ItemInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        if (info.getSummary().length() > 0) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(audioItem.title).append(lineBreak).append(lineBreak).append(info.getSummary());
                            titleText = sb.toString();
                        } else {
                            titleText = audioItem.title;
                        }
                        trackInfoTitle = titleText;
                        descriptionText = "";
                        descriptionText = new StringBuilder()
                                .append(descriptionText)
                                .append(getString(info.live != 0 ? R.string.stream_info_on_air : R.string.stream_info_off_air))
                                .append(lineBreak)
                                .append(getString(R.string.stream_info_bitrate_sample_rate, info.bitrate, info.sampleRate))
                                .append(lineBreak)
                                .append(getString(R.string.stream_info_listeners, info.listenersOrChannels))
                                .append(lineBreak)
                                .append(getString(R.string.stream_info_peak_listeners, info.peakListenersOrSeconds))
                                .append(lineBreak)
                                .append(getString(R.string.stream_info_max_listeners, info.maxListenersOrBytes))
                                .toString();
                    } else {
                        // With null or empty info only the title and the item's own description
                        // are shown. Artist, album and year are blanked on every path, so their
                        // sections in dialog 2 are hidden.
                        trackInfoTitle = audioItem.title;
                        descriptionText = "";
                    }
                    trackInfoShoutcast = descriptionText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The mode is set on both the local and the service playlist, since they can be different
     * objects. It is then committed synchronously, so getPlaylistMode returns it on the next read;
     * the options-menu callers pass a null message and get no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service gets the mode through setRepeatMode while the local playlist gets the field. The
     * committed REPEAT_MODE is reapplied by PlaylistManagerReceiver to every playlist that
     * arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by which (BUTTON_POSITIVE -1,
     * BUTTON_NEGATIVE -2). Back or touching outside goes to the cancel listener instead.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The rewind_button view, held in stopButton, replaces the play_button view, held in
     * pauseButton, only when playing our own playlist. For example, isPlaying true while the
     * service plays another playlist keeps play visible. Both views are looked up lazily and
     * cached.
     */
    private void updateTransportButtons(boolean isPlaying) {
        boolean showStop = isPlaying && isPlayingOurPlaylist();
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.play_button);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showStop ? View.GONE : View.VISIBLE);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.rewind_button);
        }
        if (stopButton != null) {
            stopButton.setVisibility(showStop ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False while unbound or before any playlist exists. The comparison uses isSameAs, not object
     * identity.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Runtime write-settings grants exist from API 23; earlier versions always report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * These flags gate both the context-menu entries and their handlers. The three ringtone flags
     * start false, while sharing and the share action start enabled.
     */
    private boolean canSetRingtone;
    private boolean canSetNotification;
    private boolean canSetAlarm;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE hides and blocks the
     * ringtone type.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares against Environment.MEDIA_MOUNTED, the state meaning shared storage is readable and
     * writable.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Before the menu is inflated there is no item to animate, so only the pending flag is set.
     * onCreateOptionsMenu calls back here, and the flag is also saved across recreation.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemHelper.showProgress(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Clears the pending flag even when no menu item exists yet, so a cancelled expansion does not
     * start a spinner later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemHelper.hideProgress(refreshMenuItem);
        }
        startProgressPending = false;
    }

    private void setElapsedText(String elapsedText) {
        if (elapsedView == null) {
            elapsedView = (TextView) findViewById(R.id.time_text);
        }
        if (elapsedView != null) {
            elapsedView.setText(elapsedText);
        }
    }

    /**
     * statusText is kept even if the view is missing. It survives recreation and is compared with
     * the not_playing text when playback stops.
     */
    private void setNowPlayingText(String nowPlayingText) {
        statusText = nowPlayingText;
        if (nowPlayingView == null) {
            nowPlayingView = (TextView) findViewById(R.id.status_text);
        }
        if (nowPlayingView != null) {
            nowPlayingView.setText(nowPlayingText);
        }
    }

    private SeekBar seekBar;
    private TextView elapsedView;
    private TextView nowPlayingView;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ImageButton skipButton;
    /**
     * -1 in both fields means no ringtone request is pending. onActivityResult and the dialog
     * listeners test or reset these values.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private String statusText;
    private int statusBarColor;
    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a stream, and, for type 1 only, that the device has a phone. Each failure shows a toast
     * and returns. On success SetRingtoneService receives the item, playlist folder and type; for
     * example, a stream item with type 4 produces the not-local toast naming the alarm type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isStream()) {
                        Toast.makeText(this, getString(R.string.ringtone_not_local, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.phone_unavailable, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
        Toast.makeText(this, getString(R.string.storage_not_mounted, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The playlist's current index is set first, so the highlighted track moves even when playback
     * cannot start. Playback needs an adapter item at trackIndex and a service reference;
     * recyclerView must exist, since it is dereferenced unchecked.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached view makes syncPlayerUi refresh the now-playing text, which it
            // only does while this field is null.
            nowPlayingView = null;
            // When not bound, the play intent is reused for binding, and onServiceConnected syncs
            // the UI once the connection arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlayerUi();
        }
    }

    /**
     * Updates the UI only for our own playlist. For example, a position of 65 seconds is shown by
     * TimeFormatter, while -1 means unknown and shows "0:00".
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingOurPlaylist()) {
            if (audioService.hasTrack()) {
                if (nowPlayingView == null) {
                    setNowPlayingText(audioService.getNowPlayingText());
                }
                // removeCallbacks runs before postDelayed so repeated syncs never start a second
                // once-a-second progress chain.
                int pos = audioService.getPosition();
                setElapsedText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && elapsedView != null) {
                    elapsedView.removeCallbacks(progressUpdater);
                    elapsedView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setElapsedText("0:00");
            }
            updateTransportButtons(audioService.isPlaying());
        }
    }

    /**
     * An override of -1 takes the primary color from a theme attribute; any other value is used
     * directly, as onToolbarSwatchReady does with its text color. If the attribute does not
     * resolve, primaryColor keeps its previous value.
     */
    private void applyThemeColors(int primaryColorOverride) {
        if (primaryColorOverride == -1) {
            int themeAttr = ThemeAttrs.resolveAttribute(this, 2130969113);
            if (themeAttr != 0) {
                int themeColor = ThemeAttrs.getColor(this, themeAttr);
                primaryColor = ThemeAttrs.toColor(themeColor);
            }
        } else {
            primaryColor = primaryColorOverride;
        }
        // secondaryColor starts as primaryColor and is then blended with the theme color. Only
        // primaryColor tints the icons and texts below.
        secondaryColor = primaryColor;
        int themeAttr = ThemeAttrs.resolveAttribute(this, 2130969113);
        if (themeAttr != 0) {
            int themeColor = ThemeAttrs.getColor(this, themeAttr);
            secondaryColor = ThemeAttrs.blend(themeColor, primaryColor);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.play_button);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.rewind_button);
        if (stopIcon != null) {
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView nowPlayingText = (TextView) findViewById(R.id.status_text);
        if (nowPlayingText != null) {
            nowPlayingText.setTextColor(primaryColor);
        }
        TextView elapsedText = (TextView) findViewById(R.id.time_text);
        if (elapsedText != null) {
            elapsedText.setTextColor(primaryColor);
        }
        ImageView skipIcon = (ImageView) findViewById(R.id.forward_button);
        if (skipIcon != null) {
            skipIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass only these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;
        switch (ringtoneType) {
            case 1:
                nameRes = R.string.type_ringtone;
                break;
            case 2:
                nameRes = R.string.type_notification;
                break;
            case 4:
                nameRes = R.string.type_alarm;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(nameRes);
    }

    /**
     * Always yields "radio_event": the lower-cased literal plus the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a fresh playlist for the asset path and publishes it through setCurrentPlaylist
     * before the EXPAND intent starts. It passes the four resource arrays and asks the manager to
     * save afterwards. The spinner stops on PLAYLIST_EXPANDED or on an ERROR broadcast whose
     * status is ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio83684.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio83684_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Radio83684/radio_playlist_227891_241078_83684";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // Repeat is built as OFF here, but PlaylistManagerReceiver overwrites it with the saved
        // REPEAT_MODE when the expanded playlist arrives.
        Radio83684_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID", R.array.radio_83684_files);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID", R.array.radio_83684_titles);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio_83684_descriptions);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio_83684_track_types);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio83684_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, then restores
     * the saved scroll row. Autoplay needs both a playlist and a service; otherwise autoPlayTrack
     * and autoPlayPending are left for onServiceConnected to consume.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_item_83684));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // An explicit track from the launching intent wins over autoPlayPending. It starts
            // only if the service is stopped, or paused on another playlist. For example, paused
            // on this same playlist does not restart, yet autoPlayTrack is still cleared.
            if (autoPlayTrack >= 0) {
                boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                // With no explicit track, autoPlayPending plays track 0 under the same
                // stopped-or-paused-elsewhere rule. When it is false, the method returned above.
                boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A saved preference wins; otherwise the mode comes from the local playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
        // constant.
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

    /**
     * Reads "listIndex" from the activity-private preferences, where saveScrollPosition writes it;
     * a missing value scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }
    }

    /**
     * Runs from onPause and before a refresh. Besides the scroll row, it stores the playlist's
     * player state name and current index when a playlist exists.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
            // visible, and 0 is stored instead.
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * The playlist is published through setCurrentPlaylist before the SAVE intent, so the manager
     * finds it when the intent is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio83684.PlaylistManager.action.SAVE", null, this, Radio83684_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME", "Radio83684_playlist.json");
        Radio83684_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the loaded playlist to the service, keeping the current track if it is the same queue.
    private void mergeWithServicePlaylist(Playlist mergedPlaylist) {
        if (audioService != null && mergedPlaylist != null) {
            Playlist currentQueue = audioService.getPlaylist();
            if (currentQueue != null) {
                Playlist.prepare();
                // When the service queue equals the local playlist, index recovery is skipped and
                // only the player state is copied. When it is neither equal to the local playlist
                // nor the same playlist as the merged one, the service is left untouched.
                if (!currentQueue.isEqualTo(playlist)) {
                    if (!currentQueue.isSameAs(mergedPlaylist)) {
                        return;
                    }
                    // Recovers the playing track's position: the stored index if it still points
                    // at the service's current item, otherwise a search of the merged playlist by
                    // item and then by uri. For example, a service at index 4 whose item moved to
                    // row 2 gives 2.
                    int currentIndex = currentQueue.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(currentQueue.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = mergedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = mergedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, because the track was not found or there is no current item,
                    // leaves the merged playlist's own current index unchanged.
                    if (mergedPlaylist.isValidIndex(currentIndex)) {
                        mergedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the player state lets the list show the same playing or paused state the
                // service reports.
                mergedPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(mergedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * audioService is set on connect and nulled only in onDestroy, so it can outlive the binding,
     * which onStop ends.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound is true from connection until onStop or a disconnect.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    /**
     * bindRequested covers the gap between bindService and onServiceConnected, so onStart and
     * playTrack do not bind twice and onStop still unbinds a pending bind.
     */
    private boolean bindRequested;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcaster broadcastManager;
    private CacheSyncTask infoTask;
    private CacheBindingHolder cacheTask;
    /**
     * -1 means no explicit track to autoplay. onCreate reads it from the AutoPlayTrack extra only
     * on a fresh start.
     */
    private int autoPlayTrack = -1;
    private Toast toast = null;
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    private int lastRotation = -1;

    /**
     * On connect, takes the service from the binder's serviceRef, syncs the UI and starts blinking
     * if our playlist is paused. It then reconciles playlists and runs any pending autoplay;
     * unlike refreshPlaylistView, it does so without checking whether the service is already
     * playing.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            syncPlayerUi();
            if (audioService != null && isPlayingOurPlaylist()) {
                AudioService.PlayerState state = audioService.getPlayerState();
                if (state == AudioService.PlayerState.Paused && blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with an empty queue is given our playlist. A service holding a
                // different non-empty playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // For the same playlist the service's instance is adopted, keeping its current
                    // index and state, and the adapter is pointed at it so both views show one
                    // object.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track is consumed before autoPlayPending, and both are cleared so a
                // later reconnect does not replay them.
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
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still references the service until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connect, stores the cache service, points it at the shared cache file and merges in this
     * activity's own cache file. The other methods use cacheService only when it is non-null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio83684_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheTask = null;
        }
    };
    /**
     * Each tick flips the elapsed text between visible and invisible, making a paused time flash.
     * Every stop site sets it back to VISIBLE, because a stop can land on the hidden phase.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (elapsedView != null) {
                elapsedView.setVisibility(infoTextVisible ? View.VISIBLE : View.INVISIBLE);
                infoTextVisible = !infoTextVisible;
            }
        }
    });
    private boolean infoTextVisible = false;
    /**
     * Shows the position once a second and reschedules only while the service is playing, so the
     * chain ends by itself on pause or stop. It posts on the seek bar when one is known, otherwise
     * on the elapsed view; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setElapsedText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setElapsedText("0:00");
                    }
                    // Stops rescheduling when the service is no longer playing; a later
                    // syncPlayerUi while playing starts a new chain.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setElapsedText(TimeFormatter.format(pos));
                    } else {
                        setElapsedText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        elapsedView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Created during construction on the main thread, so posted runnables, such as dialog changes
     * from loader callbacks, run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Encodes the track index as the item id and the action as the group id: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. onContextItemSelected decodes both. Info is offered only for
     * a non-null item, and the ringtone entry also requires a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, i, 0, R.string.menu_show_info);
            } else {
                contextMenu.setHeaderTitle(R.string.context_menu_title);
            }
            if (canSetRingtone && isPhoneCapable()) {
                contextMenu.add(1, i, 0, R.string.menu_set_ringtone);
            }
            if (canSetNotification) {
                contextMenu.add(2, i, 0, R.string.menu_set_notification);
            }
            if (canSetAlarm) {
                contextMenu.add(3, i, 0, R.string.menu_set_alarm);
            }
            if (canShare) {
                contextMenu.add(4, i, 0, R.string.menu_share_track);
            }
        }
    }

    /**
     * The item id is the track index and the group id selects the action. Group 6 opens the
     * track-info flow, groups 1 to 4 are the ringtone types and sharing, and groups 11 to 19 act
     * on the cache and playback for that track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        int trackIndex = menuItem.getItemId();
        // -1 is not a track index, so the item goes to the base class unchanged.
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Groups 1 to 3 go straight to the storage permission when settings are writable;
        // otherwise askWriteSettings runs first, and onActivityResult with code 50 resumes the
        // chain.
        if (groupId != 6) {
            switch (groupId) {
                case 1:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, trackIndex);
                        } else {
                            askWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, trackIndex);
                        } else {
                            askWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, trackIndex);
                        } else {
                            askWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                // The share text is built by formatTrackTitle. Empty text falls back to the
                // helper's text for colorIndex; a missing playlist or item shows a toast instead.
                case 4:
                    if (canShare) {
                        int errorRes = 0;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String nowPlaying = formatTrackTitle(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.share_track, ShareTextHelper.getShareText(this, colorIndex));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                                if (intent != null) {
                                    startActivity(intent);
                                }
                            } else {
                                errorRes = R.string.no_track;
                            }
                        } else {
                            errorRes = R.string.no_playlist;
                        }

                        intent = null;
                        if (errorRes != 0) {
                            Toast.makeText(Radio83684.this, errorRes, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                        // Download then play: builds an AudioService PLAY intent with the track
                        // index, player type 3, playlist id, manager prefix and title. It also
                        // attaches a PendingIntent that reloads the playlist JSON, and the whole
                        // intent is handed to the cache download as the PendingIntent to fire
                        // afterwards.
                        case 11:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream()) {
                                    // Fresh request codes keep each PendingIntent from matching an
                                    // earlier one with the same action, which with flags 0 would
                                    // hand back the old extras instead of the new ones.
                                    int pendingId = IdGenerator.next();
                                    Playlist currentPlaylist = Radio83684.this.playlist;
                                    String trackTitle = audioItem.title;
                                    Intent autoPlayIntent = new Intent("com.mivorio.dev241078.app227891.audio.action.PLAY", null, Radio83684.this, AudioService.class);
                                    autoPlayIntent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", trackIndex);
                                    autoPlayIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
                                    if (currentPlaylist != null) {
                                        autoPlayIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    String className = Radio83684_PlaylistManager.getActionPrefix();
                                    autoPlayIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_MANAGER_PREFIX", className);
                                    if (trackTitle != null && !trackTitle.isEmpty()) {
                                        autoPlayIntent.putExtra("com.mivorio.dev241078.app227891.extra.TITLE", trackTitle);
                                    }
                                    Intent loadIntent = Radio83684_PlaylistManager.createLoadIntent(Radio83684.this, "Radio83684_playlist.json");
                                    autoPlayIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(Radio83684.this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent autoPlayPendingIntent = PendingIntent.getService(Radio83684.this, pendingId, autoPlayIntent, 0);
                                    if (autoPlayPendingIntent != null) {
                                        if (cacheService != null) {
                                            cacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                                        } else {
                                            Intent cacheIntent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD", null, Radio83684.this.getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", audioItem.uri);
                                            cacheIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                            startService(cacheIntent);
                                        }
                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(Radio83684.this, R.string.cache_pending_intent_failed, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        // Plain download without autoplay. A stream or non-downloadable item is
                        // ignored, and an unbound cache is reached through a DOWNLOAD intent with
                        // AUTOPLAY false.
                        case 12:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream()) {
                                    if (cacheService == null) {
                                        Intent cacheIntent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD", null, Radio83684.this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev241078.app227891.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    } else {
                                        cacheService.download(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        // Cancelling needs a bound cache service; without one the choice does
                        // nothing.
                        case 13:
                            if (playlist != null && cacheService != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    cacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            break;
                        // Both groups play the chosen track through playTrack, as a list click
                        // does.
                        case 14:
                        case 15:
                            playTrack(trackIndex);
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            break;
                        // Pause and stop, in group 17, act only when the track is the current one
                        // of the service's playlist, so they never interrupt another playlist.
                        case 16:
                            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                Intent queueIntent = new Intent(audioService.getPauseAction(), null, Radio83684.this, audioService.getClass());
                                startService(queueIntent);
                            }
                            break;
                        case 17:
                            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                Intent removeIntent = new Intent(audioService.getStopAction(), null, Radio83684.this, audioService.getClass());
                                startService(removeIntent);
                            }
                            break;
                        // For the current track, playback stops and the cache size resets to 0;
                        // for any other track only the size resets. The list is redrawn when
                        // something changed.
                        case 18:
                            if (audioService != null && playlist != null) {
                                boolean changed = false;
                                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    audioService.stopPlayback();
                                    if (cacheService != null) {
                                        cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                                    }
                                    changed = true;
                                } else if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(trackIndex), 0);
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
                        // Deletes the cache entry through the bound service, or through a DELETE
                        // intent when the cache is unbound.
                        case 19:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    if (cacheService == null) {
                                        Intent deleteIntent = new Intent("com.mivorio.dev241078.app227891.AudioCache.action.DELETE", null, Radio83684.this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                    } else {
                                        cacheService.deleteItem(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(menuItem);
                    }
                    break;
            }
        } else if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                trackInfoItem = audioItem;
                showDialog(3);
            }
        }
        return true;
    }

    /**
     * Negative positions are ignored, so only real rows start playback.
     */
    @Override
    public void onItemClick(int i) {
        if (i >= 0) {
            playTrack(i);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Handles the transport and mode buttons. Mode buttons toggle or cycle the persisted settings;
     * track buttons go through the service when it plays our playlist and otherwise only move the
     * local current index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
                // toggles between two states.
                case R.id.shuffle_button:
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.shuffle_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.shuffle_off));
                    }
                    break;
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A missing playlist
                // or repeat mode counts as OFF.
                case R.id.repeat_button:
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    }
                    break;
                // Without our playlist playing, the local index steps back and the list is redrawn
                // to move the highlight; no playback starts.
                case R.id.previous_track_button:
                    if (isPlayingOurPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous(Playlist.PlaylistAddMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.rewind_button:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // The local playlist replaces the service's queue before playing at its current
                // index; a null playlist sends index 0.
                case R.id.play_button:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev241078.app227891.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                // next_track_button mirrors previous_track_button: the service skips when it plays
                // our playlist, otherwise only the local index advances.
                case R.id.next_track_button:
                    if (isPlayingOurPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.forward_button:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
            }
        }
    }

    /**
     * The share item is either pinned as an action with a white icon or removed. The refresh item
     * is kept only when needRefreshAction is set; it is captured for the spinner, and a pending
     * spinner request is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_options, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.action_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_white_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.action_share);
        }
        // refreshMenuItem is reset to null when the item is removed, so startRefreshSpinner falls
        // back to the pending flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.action_refresh);
            if (startProgressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.action_refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Unhandled items fall to the base class. Repeat items need a playlist, refresh saves the
     * scroll row before expanding, and the shuffle items return false so the base class also sees
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.action_help:
                Toast.makeText(this, R.string.feature_unavailable, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.action_refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Without a playlist the repeat items report unhandled and reach the base class.
            case R.id.action_repeat_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.action_repeat_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.action_repeat_one:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Uses the service's now-playing text unless it equals not_playing, and appends the
            // stream uri for stream items. For example, "Song" on a stream with uri U gives the
            // formatted "Song", a space, then U. Without a service track, the local current item
            // is formatted, and empty text falls back to the helper.
            case R.id.action_share:
                String nowPlaying = "";
                String audioTitle;
                if (audioService != null && audioService.hasTrack()) {
                    audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.not_playing))) {
                        nowPlaying = getString(R.string.share_track, audioTitle);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isStream()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    audioTitle = formatTrackTitle(playlist.getCurrentItem());
                    nowPlaying = audioTitle;
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.share_track, ShareTextHelper.getShareText(this, colorIndex));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            // Both shuffle items persist the mode without a toast, then leave handled false so the
            // base class can act as well.
            case R.id.action_sequential:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.action_shuffle:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.forward_button:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    handled = true;
                    break;
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * After the base class's delayed load, places a banner into ad_container.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.ad_container);
        AdBannerHelper.loadBanner(this, adContainer);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the UI, restores dialog and spinner state, then either waits for the manager's
     * running load or expand, requests a load of the saved playlist, or builds the playlist from
     * resources. Binding to the service waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcaster.getInstance(this);
        setToolbarTitle(R.string.title_radio_83684);
        // The bottom toolbar stub is inflated with audio_toolbar; the stub is hidden if inflation
        // returns nothing.
        ViewStub bottomStub = (ViewStub) findViewById(R.id.toolbar_layout);
        if (bottomStub != null) {
            bottomStub.setLayoutResource(R.layout.audio_toolbar);
            bottomStub.setInflatedId(View.NO_ID);
            if (bottomStub.inflate() == null) {
                bottomStub.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.play_button);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.rewind_button);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        if (skipButton == null) {
            skipButton = (ImageButton) findViewById(R.id.forward_button);
        }
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }
        // The layout must contain recycler_view: many methods call recyclerView.getAdapter()
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // colorIndex starts at -1, so a fresh instance always takes the helper's default here.
        if (colorIndex == -1) {
            colorIndex = ShareTextHelper.getDefaultColor(this);
        }
        boolean needRestartInfoFlow = false;

        // Restores what onSaveInstanceState wrote, under the same keys. A saved trackInfoItem
        // marks an info request that was under way, and it changes the load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needRestartInfoFlow = true;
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
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is honoured only on a fresh start, so recreating the activity, for example
        // on rotation, does not replay it.
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is busy, no second request is started; its broadcast delivers the
        // playlist. The expandable flag is computed only on a fresh start, since restored state
        // already holds it.
        if (Radio83684_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.radio_83684_track_types, R.array.radio_83684_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio83684_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // A non-expandable playlist is built synchronously from the four resource arrays and
            // shown at once, with no manager round trip.
            playlistExpandable = Playlist.isExpandable(this, R.array.radio_83684_track_types, R.array.radio_83684_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 is passed when the info dialog or an info request is being restored,
                // otherwise 86400000 ms, which is one day.
                loadPlaylist((showingTrackInfo || needRestartInfoFlow) ? 0 : 86400000);
            } else {
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.path = "Radio83684/radio_playlist_227891_241078_83684";
                // The resource-built playlist starts with repeat OFF and the persisted shuffle
                // mode; the saved REPEAT_MODE is not applied on this path.
                Playlist.Builder playlistConfig = playlistBuilder.withResources(this, R.array.radio_83684_files, R.array.radio_83684_titles, R.array.radio_83684_descriptions, R.array.radio_83684_track_types);
                playlistConfig.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistConfig.shuffleMode = getPlaylistMode();
                playlistConfig.repeatMode = Playlist.RepeatMode.OFF;
                playlistConfig.ownerClassName = getClass().getName();
                playlist = playlistConfig.build();
                refreshPlaylistView();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume while
        // this activity is in front.
        setVolumeControlStream(3);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.ad_container);
        AdBannerHelper.loadBanner(this, adContainer);
        // The starting display rotation is recorded in lastRotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the primary color from the theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads back, and the key spellings must match on both sides. The
     * scroll offset is read from the live scroller only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // lastBadHtml is saved so a failed stream is not fetched again after recreation.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks a configuration change in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the playback mode preference, binds to AudioService once, registers the three local
     * receivers once each, then syncs the UI for a service that is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlaybackMode(this);
        // Both flags are checked so a bind still waiting for its connection is not repeated. The
        // START intent carries player type 3, the value the other intents use.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev241078.app227891.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app227891.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.register(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.register(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev241078.app227891.Radio83684.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev241078.app227891.Radio83684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev241078.app227891.Radio83684.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev241078.app227891.Radio83684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev241078.app227891.Radio83684.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.register(playlistManagerReceiver, playlistFilter);
            }
        }
        // Covers a restart where the service stayed bound; after a fresh bind, the connection
        // callback syncs instead.
        syncPlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll row and player state are saved on every pause, so restoreScrollPosition has a
     * current value.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is busy, cancels the
     * cache pass, unbinds, unregisters the receivers, drops cached views and stops the progress,
     * blink and spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager saves or expands, so two jobs do not write the JSON
        // file at once.
        if (playlistExpandable && !Radio83684_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // A bind still waiting for its connection is undone as well, so no connection arrives
        // after the activity stopped.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregister(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregister(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregister(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views forces fresh lookups after restart; the progress chain is
        // removed from elapsedView only.
        nowPlayingView = null;
        seekBar = null;
        if (elapsedView != null) {
            elapsedView.removeCallbacks(progressUpdater);
        }
        if (blinkController != null && elapsedView != null) {
            blinkController.stop();
            elapsedView.setVisibility(View.VISIBLE);
        }
        // This also clears startProgressPending, so a pending spinner is not replayed after a
        // restart.
        stopRefreshSpinner();
    }

    /**
     * Cancels a running info loader so its callback does not show dialogs for a destroyed
     * activity, then drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Code 50 returns from the write-settings screen opened by askWriteSettings. If the permission
     * was granted and a request is pending, the chain continues with the storage permission;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    ensureStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 apply ringtone types 1, 2 and 4 to the stored track when the first result is
     * granted; a denial does nothing. Both fields are reset afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * A toolbar color of -1 leaves the bottom bar unchanged. The text color goes to
     * applyThemeColors, where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            statusBarColor = toolbarColor;
            LinearLayout bottomContainer = (LinearLayout) findViewById(R.id.toolbar_layout);
            if (bottomContainer != null) {
                bottomContainer.setBackgroundColor(statusBarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For an expandable playlist, re-reads the manager status: EXPANDED expands again, SAVED
     * reloads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBannerHelper.refresh();
            PlaylistStatus status = Radio83684_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Dialog 2 gets five sections (artist, album, year, stream info and description), each shown
     * with its header and line only when its text is non-empty and hidden otherwise. Dialog 3
     * starts the info loader matching the item's source.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView headerText = (TextView) trackInfoView.findViewById(R.id.track_info_title);
                String displayTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.untitled);
                if (headerText != null) {
                    headerText.setText(displayTitle);
                }
                // The empty artist, album and year texts set by showTrackInfo keep these sections
                // hidden.
                View artistDividerTop = trackInfoView.findViewById(R.id.artist_header);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistDividerTop != null) {
                        artistDividerTop.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistDividerTop != null) {
                        artistDividerTop.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumDividerTop = trackInfoView.findViewById(R.id.album_header);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumDividerTop != null) {
                        albumDividerTop.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumDividerTop != null) {
                        albumDividerTop.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearDividerTop = trackInfoView.findViewById(R.id.year_header);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearDividerTop != null) {
                        yearDividerTop.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearDividerTop != null) {
                        yearDividerTop.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastDividerTop = trackInfoView.findViewById(R.id.shoutcast_header);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastDividerTop != null) {
                        shoutcastDividerTop.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastDividerTop != null) {
                        shoutcastDividerTop.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionDividerTop = trackInfoView.findViewById(R.id.description_header);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionDividerTop != null) {
                        descriptionDividerTop.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling at once would be limited to the old height. It is restored
                        // only when a description exists.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.track_info_scroller);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionDividerTop != null) {
                        descriptionDividerTop.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        // Starts the info loader for trackInfoItem. Streams are fetched by uri, assets through a
        // file descriptor, and anything else by uri through TrackLoadTask; each callback ends in
        // showTrackInfo, which removes this dialog.
        if (dialogId == 3) {
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.source.isStream()) {
                    // A stream that failed last time goes straight to empty info instead of
                    // another network request.
                    boolean differs = differsFromLastHtml(audioItem.uri);
                    if (differs) {
                        trackInfoItem = audioItem;
                        final AudioItem itemToPlay = audioItem;
                        MediaSource task = new MediaSource(new BackgroundTask.Listener() {
                            @Override
                            public void onInfoLoaded(ItemInfo info) {
                                // A null or empty result records the uri, so the next request for
                                // the same stream skips the network.
                                if (info == null || info == ItemInfo.empty()) {
                                    lastBadHtml = itemToPlay.uri;
                                }
                                showTrackInfo(itemToPlay, info);
                            }
                        });
                        infoLoadTask = task;
                        String[] urlParam = new String[]{itemToPlay.uri};
                        task.execute(urlParam);
                    } else {
                        showTrackInfo(audioItem, ItemInfo.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    final AudioItem itemToPlay = audioItem;
                    BackgroundTask.Listener cb = new BackgroundTask.Listener() {
                        @Override
                        public void onInfoLoaded(ItemInfo info) {
                            showTrackInfo(itemToPlay, info);
                        }
                    };
                    // Asset paths are prefixed with the playlist folder when there is one; for
                    // example, folder "radio" and uri "a.mp3" open "radio/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(cb);
                        infoLoadTask = assetTask;
                        try {
                            String path = itemToPlay.uri;
                            String folder = Radio83684.this.playlist != null ? Radio83684.this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            AssetFileDescriptor[] fdParam = new AssetFileDescriptor[]{fd};
                            assetTask.execute(fdParam);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still closes and shows
                            // empty info. The change is posted because this runs while the dialog
                            // is being prepared.
                            e.printStackTrace();
                            infoLoadTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(itemToPlay, ItemInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        TrackLoadTask loadTask = new TrackLoadTask(cb);
                        infoLoadTask = loadTask;
                        String[] urlParam = new String[]{itemToPlay.uri};
                        loadTask.execute(urlParam);
                    }
                }
            } else if (handler != null) {
                // With no item to load, the loading dialog is removed again, posted so the removal
                // happens after preparation finishes.
                handler.post(new Runnable() {
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Stores the request like ensureStoragePermission and explains it. OK opens the system
     * write-settings screen for this package with code 50, and onActivityResult resumes from
     * there; cancel or back clears the request.
     */
    private void askWriteSettings(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showMessageDialog(getString(R.string.write_settings_permission_rationale), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE /* -2 */:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE /* -1 */:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app227891"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Reuses one Toast, so quick repeated mode changes replace the text instead of queueing
     * messages.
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
     * Dialog 2 inflates the info view and keeps it in trackInfoView, which onPrepareDialog and
     * onSaveInstanceState read. Dialog 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            // Cancelling the loading dialog cancels the loader and removes the dialog, so the next
            // request recreates and re-prepares it.
            case 3:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.loading_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return loadingDialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }


    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED install the manager's
     * current playlist with saved modes, merge it with the service and redraw; LOADED also saves
     * and syncs, while EXPANDED stops the spinner. NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app227891.Radio83684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // ourQueue is computed before the playlist is replaced. It is true only with a
                // service whose queue is empty or is the old local playlist, and then the new
                // playlist is handed over as well.
                boolean ourQueue = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist localPlaylist = Radio83684_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    // The loaded playlist takes the saved repeat mode (OFF when none) and the
                    // shuffle mode from getPlaylistMode, whatever was saved with it.
                    playlist = localPlaylist;
                    Radio83684.this.playlist.repeatMode = repeatMode;
                    Radio83684.this.playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(Radio83684.this.playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (ourQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    if (audioService != null && isPlayingOurPlaylist()) {
                        AudioService.PlayerState state = audioService.getPlayerState();
                        if (state == AudioService.PlayerState.Paused && blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app227891.Radio83684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app227891.Radio83684.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded playlist is not saved here, because expandPlaylist already asked
                // the manager to save after expanding.
                boolean ourQueue = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist localPlaylist = Radio83684_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    Radio83684.this.playlist.repeatMode = repeatMode;
                    Radio83684.this.playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(Radio83684.this.playlist);
                    refreshPlaylistView();
                    if (ourQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev241078.app227891.Radio83684.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev241078.app227891.Radio83684.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the spinner. valueOf throws on a status
                // name that is not a PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result actions; neither action changes this
     * activity.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev241078.app227891.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns the audio service's broadcasts into UI updates, ignoring all of them while the service
     * plays another playlist.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist's playback must not touch this screen's buttons or
            // texts.
            if (!isPlayingOurPlaylist()) {
                return;
            }
            int pos;
            // The state name is parsed with valueOf, which throws on an unknown name or a missing
            // extra. Preparing resets the time and shows stop, Playing resyncs, Paused starts
            // blinking, and Stopped resets the seek bar and time.
            if ("com.mivorio.dev241078.app227891.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app227891.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            setNowPlayingText(audioService.getNowPlayingText());
                        }
                        updateTransportButtons(true);
                        if (blinkController != null && elapsedView != null) {
                            blinkController.stop();
                            elapsedView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        break;
                    case Playing:
                        syncPlayerUi();
                        updateTransportButtons(true);
                        if (blinkController != null && elapsedView != null) {
                            blinkController.stop();
                            elapsedView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updateTransportButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // The seek bar is looked up only here, and cached until onStop clears it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seek_bar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        updateTransportButtons(false);
                        if (blinkController != null && elapsedView != null) {
                            blinkController.stop();
                            elapsedView.setVisibility(View.VISIBLE);
                        }
                        // A real track title is cleared on stop; the not_playing text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.not_playing))) {
                            setNowPlayingText("");
                        }
                        break;
                    default:
                        break;
                }
                // The whole list is redrawn after every state change so per-item play marks follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app227891.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0 and shows "0:00".
                    pos = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setElapsedText(TimeFormatter.format(pos));
                } else {
                    pos = intent.getIntExtra("com.mivorio.dev241078.app227891.extra.SEEK_POSITION", 0);
                    setElapsedText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev241078.app227891.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes not_playing. While stopped with a real title shown, incoming
                // text is replaced by "". For example, statusText "Song" gives "", while a
                // statusText equal to not_playing lets the new text through.
                String text = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.not_playing);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.not_playing)))) {
                    text = "";
                }
                setNowPlayingText(text);
            } else if ("com.mivorio.dev241078.app227891.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev241078.app227891.broadcast.ERROR".equals(action)) {
                // Service errors replace the now-playing text with their message; a null message
                // changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.ERROR_MESSAGE");
                if (message != null) {
                    setNowPlayingText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
