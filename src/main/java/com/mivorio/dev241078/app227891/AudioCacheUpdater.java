/*
 * Records a finished download in the index named by the AUDIO_CACHE_FILENAME extra. It takes the
 * map from AudioCacheService if one is registered there, else loads it from its file, else starts
 * an empty one. It marks the key as downloaded, registers the map and saves it under a cancel
 * flag. onDestroy can trip that flag from the main thread. Every request, of any action, ends with
 * a reply broadcast and leaves the foreground.
 */
package com.mivorio.dev241078.app227891;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.CancelFlag;
import unnamed.CancellableTask;
import unnamed.LocalBroadcaster;

/**
 * Records a finished download in a cache index that is no longer the current one (action
 * SET_DOWNLOADED, extras AUDIO_CACHE_FILENAME, KEY, PATH), saves that index and answers SAVED,
 * CANCELLED or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev241078.app227891.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev241078.app227891.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev241078.app227891.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev241078.app227891.AudioCacheUpdater.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 3;

    private LocalBroadcaster broadcaster;
    /**
     * Volatile for the same reason as in the loader: onDestroy cancels it from the main thread.
     */
    private volatile CancellableTask saveTask;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcaster.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so the service goes foreground at once, on the
        // channel AudioCacheService (its only starter) made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later a service started with startForegroundService must call
            // startForeground promptly; onStartCommand runs on the main thread before the intent
            // reaches the worker.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.notification_audio_cache_preparing))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setShowWhen(false)
                    .build());
        }
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (saveTask != null) {
            saveTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.PATH");
        // Stays ERROR for any other action and for any exception thrown below.
        String result = BROADCAST_ERROR;
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            saveTask = new CancelFlag();
            try {
                // The in-memory map is preferred, so the change lands on the instance other code
                // already holds.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, fileName, saveTask);
                    } catch (FileNotFoundException e) {
                        // A missing index file gives an empty map of the default size, so the
                        // first download still creates an index.
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // Null only when load was cancelled; nothing is marked or saved, and the flag
                // makes the reply CANCELLED.
                if (map != null) {
                    // Only the file name is kept: "/dir/song.mp3" is stored as "song.mp3", and
                    // getFilePath rebuilds the full path from getDirectory.
                    map.setStoredName(key, new File(path).getName());
                    map.setFlag(key, true);
                    map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    // Registered before saving, so a cancelled save still leaves the service
                    // holding the updated map.
                    AudioCacheService.putCacheMap(fileName, map);
                    map.save(this, fileName, saveTask);
                }
                // A cancelled save removes its temp file and keeps the old index file, so
                // CANCELLED means nothing was written.
                result = saveTask.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        broadcaster.sendBroadcast(broadcast);
        // Drops the notification once the reply has been sent.
        stopForeground(true);
    }
}
