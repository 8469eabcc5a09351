/*
 * Runs each load request on the IntentService worker thread, one at a time. It reads the named
 * index through AudioCacheMap.load under a fresh cancel flag and hands a completed map to
 * AudioCacheService. It then replies with a local broadcast. onDestroy runs on the main thread and
 * reaches the running load only through the shared loadTask flag.
 */
package com.mivorio.dev241078.app227891;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.CancelFlag;
import unnamed.CancellableTask;
import unnamed.LocalBroadcaster;

/**
 * Loads a cache index file (extra FILENAME) and registers it with AudioCacheService.putCacheMap,
 * then answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.mivorio.dev241078.app227891.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev241078.app227891.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev241078.app227891.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev241078.app227891.AudioCacheLoader.broadcast.ERROR";

    private LocalBroadcaster broadcaster;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent replaces it on
     * the worker thread for every request.
     */
    private volatile CancellableTask loadTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcaster.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a load still running when the service is destroyed.
        if (loadTask != null) {
            loadTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.FILENAME");
        String result;
        loadTask = new CancelFlag();
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName, loadTask);
            // load returns null only when the flag was cancelled mid-read, so null means
            // cancelled, never an empty index.
            if (map == null) {
                result = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.putCacheMap(fileName, map);
                result = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, FILENAME included, so a receiver can tell which load the
        // reply answers.
        broadcast.putExtras(intent);
        broadcaster.sendBroadcast(broadcast);
    }
}
