/*
 * Downloads a URL to a local file, one request at a time on the IntentService worker thread, and
 * reports each stage as a local broadcast that carries the caller's extras plus the source URL.
 * onHandleIntent reads the request extras. downloadFile resolves the target, holds a Wi-Fi lock
 * and streams the body through DownloadUtils, while ProgressListener sends PROGRESS broadcasts.
 * The outcome becomes DOWNLOADED, ERROR or CANCELLED. A CANCEL action arrives through
 * onStartCommand on the main thread and sets the volatile cancelled flag and the live listener's
 * flag; the worker checks these after the download returns.
 */
package com.mivorio.dev241078.app227891;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

import unnamed.DownloadUtils;
import unnamed.LocalBroadcaster;

public class FileDownloader extends IntentService {
    /**
     * Replaced for every download, and read by onStartCommand and onDestroy to stop progress
     * reporting for the current one.
     */
    ProgressListener listener;
    LocalBroadcaster broadcaster;
    /**
     * Written on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Source URL and timestamp of the latest request, kept so onStartCommand can match CANCEL
     * requests against it.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written or already present file. It returns null when no connection was opened
     * or an IOException occurred, and in the IOException case an ERROR broadcast has already gone
     * out. Null arguments skip everything and give null.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
        Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File result = null;
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            // A directory target gets a file name guessed from the source URL.
            if (toFile.isDirectory()) {
                String name = URLUtil.guessFileName(fromUri, null, null);
                if (name == null) {
                    throw new IllegalArgumentException(this.getString(R.string.download_failed));
                }
                toFile = new File(toFile, name);
            }
            // With overwrite false, an existing file is returned untouched, so onHandleIntent
            // reports it as DOWNLOADED without any network access.
            if (!overwrite && toFile.exists()) {
                return toFile;
            }

            // The lock keeps Wi-Fi active during the transfer; "wifi" is the Context.WIFI_SERVICE
            // name.
            WifiManager.WifiLock wifiLock =
                ((WifiManager) this.getApplicationContext().getSystemService("wifi"))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (null != wifiLock) {
                    // Without reference counting, a single release frees the lock. A failed
                    // acquire is only logged, so the download still goes ahead.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String absoluteFilePath = toFile.getAbsolutePath();
                // DOWNLOADING is sent before the connection opens. TO_PATH holds the resolved
                // absolute path, so a directory target is reported with the guessed file name.
                Intent broadcastIntent = new Intent();
                broadcastIntent
                    .setAction("com.mivorio.dev241078.app227891.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                // The caller's extras are copied first, so the FROM_URI and TO_PATH put next
                // override any values under the same keys; every broadcast here follows this
                // order.
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }

                broadcastIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI",
                    fromUri);
                broadcastIntent
                    .putExtra("com.mivorio.dev241078.app227891.extra.TO_PATH", absoluteFilePath);
                broadcaster.sendBroadcast(broadcastIntent);
                // Stored in the field before the transfer, so a cancel that arrives mid-download
                // can reach it.
                listener = new FileDownloader.ProgressListener(fromUri, new Intent(intent));
                ProgressListener progressListener = listener;
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection =
                    DownloadUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    if (unacceptableMimeTypes != null
                        && DownloadUtils.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        // A rejected content type is raised as FileNotFoundException, an
                        // IOException, so it takes the ERROR path below with the message
                        // "Unacceptable content-type."
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    DownloadUtils.downloadToFile(connection, toFile, progressListener);
                    result = toFile;
                }
            } catch (IOException e) {
                e.printStackTrace();
                this.broadcastError(fromUri, e.getMessage(), intent);
            } finally {
                // isHeld guards the release because the acquire above may have failed.
                if (null != wifiLock && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return result;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent
            .setAction("com.mivorio.dev241078.app227891.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", fromUri);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev241078.app227891.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", fromUri);
        broadcastIntent
            .putExtra("com.mivorio.dev241078.app227891.extra.ERROR_MESSAGE", errorMessage);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcaster.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If a download is still running when the service is destroyed, it stops sending PROGRESS
        // and is reported as CANCELLED once it returns.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL request was handled in onStartCommand and is passed on only to keep the
        // start count; it is no download.
        if ("com.mivorio.dev241078.app227891.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Set before downloading so onStartCommand can match a cancel against this request; a
        // missing TIMESTAMP reads as 0, which matches any cancel.
        fromUri = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev241078.app227891.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.TO_PATH");
        String acceptHeader =
            intent.getStringExtra("com.mivorio.dev241078.app227891.extra.ACCEPT_HEADER");
        // Absent ACCEPT_HEADER and UNACCEPTABLE_MIME_TYPES come back as null, and a null list
        // skips the content-type check.
        ArrayList<String> unacceptableMimeTypes = intent
            .getStringArrayListExtra("com.mivorio.dev241078.app227891.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite =
            intent.getBooleanExtra("com.mivorio.dev241078.app227891.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, this.getString(R.string.invalid_params), intent);
        } else {
            File toFile =
                downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite,
                    intent);
            // Cancellation takes precedence even if the file finished. A null result without
            // cancellation sends nothing more: downloadFile sent ERROR or opened no connection.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (toFile != null) {
                broadcastDownloaded(fromUri, toFile, intent);
            }
        }
    }

    private void broadcastDownloaded(String fromUri, File file, Intent intent) {
        String absoluteFilePath = file.getAbsolutePath();
        Intent broadcastIntent = new Intent();
        broadcastIntent
            .setAction("com.mivorio.dev241078.app227891.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev241078.app227891.extra.TO_PATH", absoluteFilePath);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread while the worker may be busy downloading, so cancellation
            // works through the volatile and listener flags rather than through the intent queue.
            if (action != null
                && action.equals("com.mivorio.dev241078.app227891.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.FROM_URI");
                long timestamp =
                    intent.getLongExtra("com.mivorio.dev241078.app227891.extra.TIMESTAMP", 0L);
                // A cancel request older than the running download does not apply to it.
                boolean matches = timestamp == 0L || this.timestamp == 0L || timestamp >= this.timestamp;
                // && binds tighter than ||, so a cancel without FROM_URI stops whatever is running
                // regardless of timestamp, while an empty FROM_URI never matches. Example: a
                // cancel for the running URL with timestamp 100, against a download stamped 200,
                // gives matches false and is ignored; with timestamp 300 or 0 it cancels.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && matches) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }

                    // Names the running URL from the field. onHandleIntent sends a second
                    // CANCELLED when the interrupted download returns.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives DownloadUtils callbacks for one request and holds its URL and a copy of the request
     * intent, whose extras every PROGRESS broadcast repeats.
     */
    final class ProgressListener implements DownloadUtils.ProgressCallback {
        /**
         * Set from the main thread; onProgress hands it back to DownloadUtils.
         */
        boolean cancelled;
        private long totalBytes;
        private String url;
        private Intent intent;

        ProgressListener(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        // Report progress every 5% of the total, but at least 2 MB apart.
        @Override
        public final int getProgressInterval() {
            // Example: a 100 MB total gives 5,242,880 bytes, while a 10 MB total gives 524,288 and
            // is raised to the 2,097,152 floor, as is a zero or negative total.
            return Math.max((int) ((double) totalBytes * 0.05D), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long totalBytesRead) {
            // Once cancelled, no more PROGRESS is sent, and the true return value passes the
            // cancellation on to DownloadUtils.
            if (!cancelled) {
                String fromUri = url;
                long totalBytes = this.totalBytes;
                Intent intent = this.intent;
                Intent broadcastIntent = new Intent();
                broadcastIntent
                    .setAction("com.mivorio.dev241078.app227891.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }

                broadcastIntent.putExtra("com.mivorio.dev241078.app227891.extra.FROM_URI", fromUri);
                broadcastIntent
                    .putExtra("com.mivorio.dev241078.app227891.extra.PROGRESS_BYTES", totalBytesRead);
                broadcastIntent
                    .putExtra("com.mivorio.dev241078.app227891.extra.TOTAL_BYTES", totalBytes);
                broadcaster.sendBroadcast(broadcastIntent);
            }

            return cancelled;
        }
    }
}
