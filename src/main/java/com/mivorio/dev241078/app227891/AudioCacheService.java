/*
 * Runs an Android service that keeps a per-file map of cached audio items, hands downloads, loads
 * and saves to separate services by intent, and turns their local broadcasts back into map status
 * changes and broadcasts of its own. Clients either send action intents through onStartCommand or
 * bind and call the CacheBindingHolder methods, and both routes lead into startDownload,
 * deleteItem, startLoader and startSaver. Four receivers registered in onCreate take results from
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. They match each result
 * against currentName, loadingName, savingName and the queuedUrls set. A count of active downloads
 * keeps the service in the foreground while work is outstanding, and a pair of change and save
 * timestamps decides when the current map must be written out again.
 */
package com.mivorio.dev241078.app227891;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.CacheBindingHolder;
import unnamed.CachePrefs;
import unnamed.FileCheckTask;
import unnamed.LocalBinder;
import unnamed.LocalBroadcaster;
import unnamed.StringSet;
import android.support.v4.content.ContextCompat;

/**
 * Implements CacheBindingHolder, so bound clients reach the same download, delete and lookup
 * operations that the DOWNLOAD and DELETE actions use.
 */
public class AudioCacheService extends Service implements CacheBindingHolder {

    /**
     * Actions accepted by onStartCommand. START returns at once, so it only brings the service up,
     * and SET_ITEM is accepted but does nothing.
     */
    private static final String ACTION_START_COMMAND = "com.mivorio.dev241078.app227891.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev241078.app227891.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev241078.app227891.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.mivorio.dev241078.app227891.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev241078.app227891.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev241078.app227891.AudioCache.action.DELETE";

    /**
     * Broadcasts sent to clients through broadcastManager, each with CATEGORY_DEFAULT so that
     * filters declaring that category match them.
     */
    private static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev241078.app227891.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev241078.app227891.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev241078.app227891.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev241078.app227891.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DELETED = "com.mivorio.dev241078.app227891.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev241078.app227891.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev241078.app227891.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_LOADED = "com.mivorio.dev241078.app227891.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev241078.app227891.AudioCache.broadcast.SAVED";

    /**
     * Extra keys shared with the helper services. EXTRA_AUDIO_CACHE_FILENAME records which cache
     * file a download was started for, and the receivers compare it with currentName.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app227891.extra.FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev241078.app227891.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev241078.app227891.extra.MERGE_AND_DELETE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev241078.app227891.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev241078.app227891.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev241078.app227891.extra.TO_PATH";
    private static final String EXTRA_STATUS = "com.mivorio.dev241078.app227891.extra.STATUS";
    private static final String EXTRA_FILE = "com.mivorio.dev241078.app227891.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev241078.app227891.extra.ERROR_MESSAGE";
    private static final String EXTRA_KEY = "com.mivorio.dev241078.app227891.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev241078.app227891.extra.PATH";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev241078.app227891.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev241078.app227891.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev241078.app227891.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev241078.app227891.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev241078.app227891.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev241078.app227891.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev241078.app227891.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev241078.app227891.extra.TOTAL_BYTES";

    /**
     * The preferences file holds one boolean per cache file under NOTFOUND_PREF_PREFIX plus the
     * name. markNotFound sets it, and loadAndMerge reads it to skip files already merged or known
     * to be missing.
     */
    private static final String SHARED_PREFS = "AudioCacheService";
    private static final String NOTFOUND_PREF_PREFIX = "notfound_";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Progress updates and startForeground use the same id, so a progress notification replaces
     * the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 2131296314;

    /**
     * Passed as the first AudioCacheMap constructor argument every time this class creates a fresh
     * map.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Name of the cache file the live cacheMap belongs to. It stays empty until setCurrentFile or
     * a load switches files, and SAVE and LOAD intents without a name fall back to it.
     */
    private String currentName = "";
    /**
     * Wall-clock milliseconds compared by isDirty. For example, a change at 1000 after a save at
     * 900 is dirty, and markSaved at 1200 makes it clean again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the file whose load or save is in flight, or "" when idle. startLoader and
     * startSaver refuse to start a second job for the same name, and the receivers drop results
     * whose name does not match.
     */
    private String loadingName;
    private String savingName;
    /**
     * When non-empty, the saver receiver loads this file after the current save finishes, whether
     * the save succeeded, was cancelled or failed, and then clears it.
     */
    private String pendingName = "";
    /**
     * Raised once by showForeground for each started download and lowered by finishDownload. The
     * service leaves the foreground only when it reaches zero.
     */
    private int activeDownloads;
    /**
     * Created on first use and set back to null when it empties. A URI's presence here tells a
     * receiver that its download still owes one finishDownload call.
     */
    private Set<String> queuedUrls;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private Listener listener;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    LocalBroadcaster broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Static, so maps registered by file name outlive a destroyed service instance. putCacheMap
     * and getCacheMap are public, so other classes can hand maps in and read them out.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster has to exist before the receivers below are registered with it.
        broadcastManager = LocalBroadcaster.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. Low importance, secret on the lock
        // screen, and no badge, lights or vibration keep the progress notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_cache_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            // Configure the notification channel.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces a null or shared EMPTY map with a fresh one, so later calls can dereference
        // cacheMap. An existing map is kept and only gets this instance's status listener
        // attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        cacheMap.cacheListener = cacheListener;

        // Each receiver is registered once, with the actions of its helper service. A null field
        // means not registered yet, and onDestroy sets the fields back to null.
        if (downloaderReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev241078.app227891.FileDownloader.broadcast.DOWNLOADED");
            f.addAction("com.mivorio.dev241078.app227891.FileDownloader.broadcast.DOWNLOADING");
            f.addAction("com.mivorio.dev241078.app227891.FileDownloader.broadcast.PROGRESS");
            f.addAction("com.mivorio.dev241078.app227891.FileDownloader.broadcast.CANCELLED");
            f.addAction("com.mivorio.dev241078.app227891.FileDownloader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.register(downloaderReceiver, f);
            }
        }
        if (saverReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev241078.app227891.AudioCacheSaver.broadcast.SAVED");
            f.addAction("com.mivorio.dev241078.app227891.AudioCacheSaver.broadcast.CANCELLED");
            f.addAction("com.mivorio.dev241078.app227891.AudioCacheSaver.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.register(saverReceiver, f);
                // Starts with no save in flight, so startSaver does not refuse a name left over
                // from earlier.
                savingName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev241078.app227891.AudioCacheLoader.broadcast.LOADED");
            f.addAction("com.mivorio.dev241078.app227891.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            f.addAction("com.mivorio.dev241078.app227891.AudioCacheLoader.broadcast.CANCELLED");
            f.addAction("com.mivorio.dev241078.app227891.AudioCacheLoader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.register(loaderReceiver, f);
                // Starts with no load in flight, so startLoader does not refuse a name left over
                // from earlier.
                loadingName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev241078.app227891.AudioCacheUpdater.broadcast.SAVED");
            f.addAction("com.mivorio.dev241078.app227891.AudioCacheUpdater.broadcast.CANCELLED");
            f.addAction("com.mivorio.dev241078.app227891.AudioCacheUpdater.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.register(updaterReceiver, f);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder around this instance, through which clients call the
        // CacheBindingHolder methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // return true means that onRebind will be called
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, because dispatch calls equals on it.
        final String action = intent.getAction();
        if (action.equals(ACTION_START_COMMAND))  {
            return START_NOT_STICKY;
        }
        if (action.equals(ACTION_SAVE_CACHE)) {
            String name = intent.getStringExtra(EXTRA_FILENAME);
            // With no name in the intent the current file is used. If both are empty, saveCurrent
            // reaches startSaver with an empty name, and startSaver does nothing.
            if ((name == null || name.length() == 0) && currentName != null && currentName.length() > 0) {
                name = currentName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // When onlyIfChanged is false the save always runs. When it is true, the save runs
            // only if a status change came after the last completed save.
            if  (onlyIfChanged == false || isDirty()) {
                saveCurrent(name);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String name = intent.getStringExtra(EXTRA_FILENAME);
            if ((name == null || name.length() == 0) && currentName != null && currentName.length() > 0) {
                name = currentName;
            }
            startLoader(name);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // not handled
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // Pending intent passed along to the downloader and fired once the file has arrived.
            PendingIntent i = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(uri, overwrite, autoplay, i);
        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(uri);
        }
        // Not sticky, so the system does not restart the service by itself after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first. Any result arriving after this point, including the reply
        // to the save started below, is not handled by this instance.
        if(downloaderReceiver != null) {
            broadcastManager.unregister(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregister(saverReceiver);
            saverReceiver = null;
            savingName = "";

        }
        if(loaderReceiver != null) {
            broadcastManager.unregister(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregister(updaterReceiver);
            updaterReceiver = null;
        }

        // Writes the live map one last time if it changed. startSaver also registers it in the
        // static cacheMaps under currentName, where a later instance can find it.
        saveIfChanged();

        if (cacheMap != null) {
            // Detaches the map's callbacks, because the map can live on in the static cacheMaps
            // after this service is gone.
            cacheMap.cacheListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Hands a finished download for a cache file other than the current one to AudioCacheUpdater,
     * keyed by URI and path. If the file name, key or path is null or empty, nothing happens.
     */
    private void startUpdater(String filename, String key, String path, Intent inputIntent) {
        if(filename == null || filename.isEmpty() ||
                key  == null || key.isEmpty() ||
                path == null || path.isEmpty()) {
            return;
        }
        Intent in = new Intent("com.mivorio.dev241078.app227891.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if(inputIntent != null) {
            // Copies every extra of the downloader's intent first, so the autoplay flag and
            // pending intent travel along. The three puts below then override the file name, key
            // and path.
            in.putExtras(inputIntent.getExtras());
        }
        in.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
        in.putExtra(EXTRA_KEY, key);
        in.putExtra(EXTRA_PATH, path);
        // On API 26 and later this starts the updater as a foreground service, which then has to
        // post its own notification.
        ContextCompat.startForegroundService(this, in);
    }

    // ==================================================
    // Receivers
    // ==================================================

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * inCache is true when the download was started for the file that is current now. In that
         * case the URI is accepted without a map lookup; otherwise it must still be present in
         * cacheMap.
         */
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean inCache = audioCacheFileName != null && audioCacheFileName.equals(currentName);

            if ("com.mivorio.dev241078.app227891.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Dropped when the URI is missing, or when the download is neither for the current
                // file nor still present in the live map.
                if (fromUri == null || fromUri.length() <= 0 || (!inCache && !cacheMap.contains(fromUri))) {
                    // ignore: not in cache anymore
                } else {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Adding is harmless if startDownload already queued the URI, because a set
                    // keeps one copy.
                    addQueued(fromUri);
                    Intent downloading = new Intent();
                    downloading.setAction(BROADCAST_DOWNLOADING);
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra(EXTRA_FROM_URI, fromUri);
                    downloading.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastManager.sendBroadcast(downloading);
                }
            }

            if ("com.mivorio.dev241078.app227891.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 ) {
                    // ignore
                } else if (inCache || cacheMap.contains(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Setting the flag true here and false in deleteItem brackets the time the
                    // downloaded file sits on disk for this entry.
                    cacheMap.setFlag(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    // The autoplay intent is fired before the broadcasts, so playback can start
                    // without waiting for clients to react.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent i = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (i != null) {
                            try {
                                i.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // Evaluated before removeQueued, because afterwards isQueued would always be
                    // false and the foreground count would never be released.
                    boolean isQueued = inCache || isQueued(fromUri);
                    removeQueued(fromUri);
                    broadcastDownloaded(fromUri, toPath);
                    if (isQueued) {
                        finishDownload();
                    }
                }

                // Downloads tagged with another cache file go to the updater, even when the URI is
                // also in the live map. A null file name gives inCache false, and startUpdater
                // then returns without doing anything.
                if(!inCache) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    startUpdater(audioCacheFileName, fromUri, toPath, intent);
                }
            }
            // Progress is shown in the foreground notification, using the last path segment as its
            // text.
            if ("com.mivorio.dev241078.app227891.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // progress only when in cache
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 || (!inCache && !cacheMap.contains(fromUri))) {
                    // ignore
                } else {
                    // Both values default to 0 when absent, and setProgress with a maximum of 0
                    // shows no bar.
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    long count = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // getFileName cuts the path to its last path segment.
                    String text = toPath != null ? getFileName(toPath) : "";
                    Notification n = getNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int) total, (int) count, false)
                            .build();
                    notificationManager.notify(NOTIFICATION_ID, n);
                }
            }
            if ("com.mivorio.dev241078.app227891.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // cancelled only when in cache
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 || (!inCache && !cacheMap.contains(fromUri))) {
                    // ignore
                } else {
                    // Status is set to CANCELLED even for a URI no longer queued, but only a
                    // queued URI releases the foreground count.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    // ignore if not in queue anymore
                    if (inCache || isQueued(fromUri)) {
                        removeQueued(fromUri);
                        finishDownload();
                    }
                }
            }
            if ("com.mivorio.dev241078.app227891.FileDownloader.broadcast.ERROR".equals(action)) {
                // errors only relevant to cache
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 || (!inCache && !cacheMap.contains(fromUri))) {
                    // ignore
                } else {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // broadcast (general message) error to clients
                    if (msg != null && msg.length() > 0) {
                        Intent error = new Intent();
                        error.setAction(BROADCAST_ERROR);
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra(EXTRA_FILE, msg);
                        broadcastManager.sendBroadcast(error);
                    } else {
                        broadcastError();
                    }
                    // ignore if not in queue anymore
                    if (inCache || isQueued(fromUri)) {
                        removeQueued(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Only replies for the file in savingName are acted on. Each of SAVED, CANCELLED and ERROR
         * clears savingName and then starts any pending load.
         */
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app227891.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null name, or a reply for a file that is no longer the one being saved, is
                // ignored.
                if (fileName == null || !fileName.equals(savingName)) {
                    // ignore
                } else {
                    // Only a successful save marks the map clean. After a cancel or error isDirty
                    // stays true, so saveIfChanged tries again later.
                    markSaved();
                    Intent saved = new Intent();
                    saved.setAction(BROADCAST_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(saved);
                    savingName = "";
                    if (pendingName != null && pendingName.length() > 0) {
                        startLoader(pendingName);
                        pendingName = "";
                    }
                }
            }
            if ("com.mivorio.dev241078.app227891.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(savingName)) {
                    // ignore
                } else {
                    // Clients are told the save was cancelled, and the map stays dirty.
                    broadcastCancelled(fileName);
                    savingName = "";
                    if (pendingName != null && pendingName.length() > 0) {
                        startLoader(pendingName);
                        pendingName = "";
                    }
                }
            }
            if ("com.mivorio.dev241078.app227891.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(savingName)) {
                    // ignore
                } else {
                    // Clients get the generic error with an empty file extra, and the map stays
                    // dirty.
                    broadcastError();
                    savingName = "";
                    if (pendingName != null && pendingName.length() > 0) {
                        startLoader(pendingName);
                        pendingName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles two kinds of load. Plain loads come from startLoader and are tracked by
         * loadingName. Merge loads come from loadAndMerge with EXTRA_MERGE_AND_DELETE set and are
         * not tracked.
         */
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app227891.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // For a merge load, the loaded file's map absorbs the current entries and becomes
                // the live map. LOADED is broadcast only if mergeAndRemove actually merged.
                if (mergeAndDelete) {
                    if (mergeAndRemove(fileName)) {
                        markChanged();
                        broadcastLoaded(fileName);
                    }
                } else {
                    // A plain load is accepted only if its file is still current. A load for a
                    // file the user has left is dropped, but loadingName is cleared so that name
                    // can be loaded again.
                    if (fileName == null || fileName.length() <= 0 || !fileName.equals(currentName)) {
                        // ignore
                        if (fileName != null && fileName.equals(loadingName)) {
                            loadingName = "";
                        }
                    } else {
                        // Takes the map registered under this name and merges the current entries
                        // into it. If no map is registered, switchCache starts with an empty map
                        // and starts another load.
                        switchCache(fileName, true);
                        if (fileName.equals(pendingName)) {
                            pendingName = "";
                        }
                        // The merged result counts as a change, so the next saveIfChanged writes
                        // it.
                        markChanged();
                        broadcastLoaded(fileName);
                        loadingName = "";
                    }
                }
            }
            if ("com.mivorio.dev241078.app227891.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null name, or a cancellation for a load no longer tracked, is ignored.
                if (fileName == null || !fileName.equals(loadingName)) {
                    // ignore
                } else {
                    broadcastCancelled(fileName);
                    loadingName = "";
                }
            }
            if ("com.mivorio.dev241078.app227891.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    // A merge source that does not exist is remembered, so loadAndMerge never
                    // requests it again.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName == null || !fileName.equals(loadingName)) {
                        // ignore
                    } else {
                        broadcastError();
                        loadingName = "";
                    }
                }
            }
            if ("com.mivorio.dev241078.app227891.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are not reported to clients.
                if (!mergeAndDelete) {
                    if (fileName == null || !fileName.equals(loadingName)) {
                        // ignore
                    } else {
                        broadcastError();
                        loadingName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Results of AudioCacheUpdater are keyed by URI. Each reply fires the autoplay intent
         * copied from the downloader and releases the foreground count only for URIs still queued.
         */
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app227891.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra(EXTRA_PATH);

                if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent i = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (i != null) {
                        try {
                            i.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignore
                        }
                    }
                }

                // Example: a download for another file whose URI is also in the live map was
                // already dequeued and released by the downloader receiver, so here it is only
                // broadcast. A URI absent from the live map is still queued and is released here.
                if(isQueued(key)) {
                    removeQueued(key);
                    broadcastDownloaded(key, path);
                    finishDownload();
                } else {
                    broadcastDownloaded(key, path);
                }
            }
            if ("com.mivorio.dev241078.app227891.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key == null || key.length() <= 0) {
                    return;
                }
                // A cancelled update releases the count only for URIs still queued, and sends
                // clients nothing.
                if(isQueued(key)) {
                    removeQueued(key);
                    finishDownload();
                }
            }
            if ("com.mivorio.dev241078.app227891.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key == null || key.length() <= 0) {
                    return;
                }
                // A failed update releases the count only for URIs still queued, and sends clients
                // nothing.
                if(isQueued(key)) {
                    removeQueued(key);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Each call must be matched by exactly one finishDownload, or the service stays in the
     * foreground.
     */
    private void showForeground(Notification n) {
        activeDownloads += 1;
        startForeground(NOTIFICATION_ID, n);
    }

    /**
     * Clamps at zero, so extra calls cannot drive the count negative. With two downloads the count
     * goes 2, then 1, and the service stays in the foreground. At 0 it saves if dirty and removes
     * the notification.
     */
    private void finishDownload() {
        activeDownloads -= 1;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * The builder is created once and shared. Text and progress set for one notification remain on
     * later builds unless overwritten, which is why startDownload clears the content text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.loading_media))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true) // only beep the 1st time
                    .setOngoing(true)       // keep alive
                    .setShowWhen(false)     // no time
            ;
        }
        return notificationBuilder;
    }

    // ==================================================
    // Cache Maps
    // ==================================================

    private void markChanged() {
        // Called on every item status change and after each accepted load.
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * True only when the latest change is strictly newer than the latest completed save.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    private void markSaved() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Ignores empty names, and a null map removes the entry. Both checks come before the
     * ConcurrentHashMap calls, because that map rejects null keys and values.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(fileName, map);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when no map is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        } else {
            return null;
        }
    }

    /**
     * Static, so it only needs a Context. apply writes the flag to disk asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(NOTFOUND_PREF_PREFIX + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Returns the part after the last separator. For example, "/a/b/song.mp3" gives "song.mp3". A
     * backslash is looked for only when there is no slash, and a path with neither comes back
     * unchanged.
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int i = path.lastIndexOf('/');
        if (i < 0) {
            i = path.lastIndexOf('\\');
        }
        if (i >= 0) {
            path = path.substring(i+1);
        }
        return path;
    }

    /**
     * Drops the set once it empties, and isQueued treats a null set as empty.
     */
    private void removeQueued(String url) {
        if (queuedUrls != null) {
            queuedUrls.remove(url);
            if (queuedUrls.isEmpty()) {
                queuedUrls = null;
            }
        }
    }

    private void addQueued(String url) {
        if (queuedUrls == null) {
            queuedUrls = new StringSet<>();
        }
        queuedUrls.add(url);
    }

    /**
     * A null URL is never queued.
     */
    final boolean isQueued(final String url) {
        return queuedUrls != null && url != null && queuedUrls.contains(url);
    }

    /**
     * Skips empty names and a name already being loaded. loadingName is set before the service
     * starts, so the loader's reply can be matched.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (fileName.equals(loadingName)) {
            return;
        }
        Intent s = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        s.putExtra(EXTRA_FILENAME, fileName);
        loadingName = fileName;
        startService(s);
        if (fileName.equals(pendingName)) {
            pendingName = "";
        }
    }

    /**
     * Saves the live map under the given name. startSaver ignores an empty name and a name already
     * being saved.
     */
    private void saveCurrent(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * If a map is registered under fileName, it becomes live with this service's listeners,
     * optionally absorbing the old live map's entries first. Otherwise a fresh empty map is
     * registered and a load is started, and the old entries are not carried over even when merge
     * is true.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
            cacheMap.cacheListener = cacheListener;
            putCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            map.mapListener = mapListener;
            map.cacheListener = cacheListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // currentName changes in both branches, so a loader reply for this name is accepted
        // afterwards.
        currentName = fileName;
    }

    /**
     * Merges the current entries into the map registered under fileName, then puts that map back
     * under currentName. It then runs FileCheckTask on fileName's stored file and ignores its
     * result, marks fileName not found, and unregisters it. Returns false when fileName is empty,
     * equals currentName, or has no registered map.
     */
    private boolean mergeAndRemove(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return false;
        }
        // Merging the current file into itself is refused.
        if (fileName.equals(currentName)) {
            return false;
        }
        AudioCacheMap map = getCacheMap(fileName);
        if (map != null) {
            if (map != null) {
                // merge the current entries into the loaded map
                map.mapListener = mapListener;
                map.cacheListener = cacheListener;
                if (map != cacheMap && cacheMap != null) {
                    map.mergeFrom(cacheMap);
                }
                cacheMap = map;
                putCacheMap(currentName, cacheMap);
            }
            // getFileStreamPath resolves the name inside the app's private files directory.
            File file = getFileStreamPath(fileName);
            final String path = file.getAbsolutePath();
            if (file.exists()) {
                new FileCheckTask(new FileCheckTask.Callback() {
                    @Override
                    public void onResult(boolean success) {
                    }
                }).execute(path);
            }
            // mark not found, so we don't try to load it again
            markNotFound(AudioCacheService.this, fileName);
            // drop the map
            if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                cacheMaps.remove(fileName);
            }
            return true;
        }
        return false;
    }

    /**
     * Refuses an empty name, a name already being saved, or a null map. The map is registered
     * under the name before the saver starts, so getCacheMap(fileName) returns it while the save
     * runs.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (fileName.equals(savingName)) {
            return;
        }
        if (map == null) {
            return;
        }

        //  Attach our (new) map to the file.
        Intent s = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        putCacheMap(fileName, map);
        s.putExtra(EXTRA_FILENAME, fileName);
        // Set before the start call, so the saver's reply is matched against this name.
        savingName = fileName;
        ContextCompat.startForegroundService(AudioCacheService.this, s);
    }

    /**
     * Saves under currentName only when dirty. startSaver then drops the request if currentName is
     * empty.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentName, cacheMap);
        }
    }

    // ==================================================
    // Listeners
    // ==================================================

    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {

        // Relays AudioCacheMap results. errorFlag true sends a DELETED broadcast, and false sends
        // an error broadcast carrying the can't-delete text with the path.
        @Override
        public void onResult(String key, String path, boolean errorFlag) {
            if(errorFlag) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.cannot_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so mapListener, declared above, is already set when
     * this map is built.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);

    /**
     * Every item status change marks the map dirty, broadcasts STATUS_CHANGE with the status name
     * and key, and then calls listener if one is set.
     */
    private CacheBindingHolder.Listener cacheListener = new CacheBindingHolder.Listener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            markChanged();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    // ==================================================
    // CacheBindingHolder
    // ==================================================

    public final void setItemSize(String fileName, int size) {
        // These setters forward to the live map. The resulting status changes come back through
        // cacheListener, which marks the map dirty.
        if (cacheMap != null) {
            cacheMap.setSize(fileName, size);
        }
    }

    public final void setItemSizeAndStatus(String fileName, int size, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(fileName, size, status);
        }
    }

    public final void setItemStatus(String fileName, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fileName, status);
        }
    }

    public final void setItemFlag(String fileName, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(fileName, flag);
        }
    }

    /**
     * An empty name is ignored, and the current name is a no-op. Otherwise the current map is
     * saved under its own name first. Entries are merged into the new file only when no file was
     * current before. For example, switching from "" merges, while switching from "a" to "b" saves
     * "a" and does not merge.
     */
    public final void setCurrentFile(String name) {
        if (name.length() > 0) {
            if (cacheMap != null) {
                if (name.equals(currentName)) {
                    return;
                }
                if (currentName != null && currentName.length() > 0) {
                    putCacheMap(currentName, cacheMap);
                    saveCurrent(currentName);
                }
            }
            switchCache(name, currentName == null || currentName.length() <= 0);
        }
    }

    /**
     * Starts a merge load unless preferences record the file as already handled or the file is the
     * current one. The reply is handled by mergeAndRemove in the loader receiver. Merge loads are
     * not tracked, so repeated calls start repeated loads.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, 0);
                if (prefs != null) {
                    notFound = prefs.getBoolean(NOTFOUND_PREF_PREFIX + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentName)) {
                Intent s = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                s.putExtra(EXTRA_FILENAME, fileName);
                s.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(s);
            }
        }
    }

    @Override
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns before showForeground, so a duplicate request does not raise the count a second
        // time.
        if (isQueued(fromUri)) {
            return true;
        }
        // immediately put notification in foreground, but no text yet
        Notification n = getNotificationBuilder()
                .setContentText("")
                .build();
        showForeground(n);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            // An entry that is cached but whose file is gone falls through and is downloaded
            // again. overwrite only skips this check.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                // we may already be cached...
                String toPath = cacheMap.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    finishDownload();
                    return true; // return true if download was already in cache
                }
            }
            // If CachePrefs reports the cache unavailable, nothing is queued and the method ends
            // with false.
            if (CachePrefs.isAvailable()) {
                // queue download and scan results in file downloader
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // make sure directory exists
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // set cached name from url
                String storedName = cacheMap.generatePath(fromUri);
                cacheMap.setStoredName(fromUri, storedName);
                // Launch the parallel file downloader that will do the work
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra(EXTRA_FROM_URI, fromUri);
                i.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
                i.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                i.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the current file. The receivers later use this tag to
                // tell a current-file download from one that must go through the updater.
                i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentName);
                i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    i.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader always gets false here, whatever the overwrite argument was.
                i.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // HTML responses are rejected.
                unacceptableMimeTypes.add("text/html");
                i.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                startService(i);
                // Queued after the start call. Membership later makes the receivers call
                // finishDownload exactly once for this URI.
                addQueued(fromUri);
                return true; // is queued
            }
        }

        // Returns false when the map is missing, the URI is empty, or CachePrefs reports the cache
        // unavailable. The foreground count raised above is released first.
        finishDownload();
        return false;
    }

    @Override
    public final boolean download(String fromUri) {
        // Plain download with no overwrite and no autoplay.
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING entries send a cancel. The downloader's CANCELLED reply then
        // releases the queue entry and the foreground count.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev241078.app227891.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentName);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteItem(final String fileName) {
        if (cacheMap != null && fileName != null && fileName.length() > 0 && CachePrefs.isAvailable()) {
            if (cacheMap.isCached(fileName)) {
                final String filePath = cacheMap.getFilePath(fileName);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        FileCheckTask task = new FileCheckTask(new FileCheckTask.Callback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    cacheMap.setFlag(fileName, false);
                                    cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
                                    broadcastDeleted(fileName, filePath);
                                } else {
                                    broadcastErrorMessage(fileName, getString(R.string.cannot_delete_file, filePath));
                                }
                            }
                        });
                        task.execute(filePath);
                    } else {
                        cacheMap.setFlag(fileName, false);
                        cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final String getCacheDirectory() {
        // Each getter below falls back to an empty value ("", false or CacheItem.empty()) when
        // there is no live map.
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    @Override
    public final String getStoredName(String fileName) {
        if (cacheMap != null) {
            return cacheMap.getStoredName(fileName);
        }
        return "";
    }

    @Override
    public final String getFilePath(String fileName) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fileName);
        }
        return "";
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    @Override
    public final boolean containsItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    // ==================================================
    // Broadcasts
    // ==================================================

    private void broadcastAlreadyInCache(final String key, final String path) {
        // Tells clients a requested URI was already present on disk, with the URI and its path.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells clients a download finished, with the URI and its path.
     */
    final void broadcastDownloaded(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Tells clients a file was deleted, with the URI and its path.
     */
    final void broadcastDeleted(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error without a message, with an empty file extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with a message in EXTRA_ERROR_MESSAGE and the affected key in EXTRA_FILE.
     */
    final void broadcastErrorMessage(String fileName, String msg) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, msg);
        intent.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled load or save of the named cache file.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports that the named cache file was loaded or merged into the live map.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

}
