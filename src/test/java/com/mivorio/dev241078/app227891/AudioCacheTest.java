/*
 * Tests AudioCacheService, FileDownloader and SetRingtoneService under Robolectric against a local
 * HTTP server that serves one fixed audio body, a short HTML page and a body that stalls halfway.
 * Every local broadcast of the listed actions is kept in arrival order, so last() finds the newest
 * of an action. Services the app starts are taken from the shadow application by
 * runStartedServices and run one at a time by runService, which calls onHandleIntent by reflection
 * on the test thread. A test reuses one AudioCacheService through startCache, and setUp clears the
 * map held under CACHE_FILE so no earlier test's index is seen.
 */
package com.mivorio.dev241078.app227891;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import unnamed.CancelFlag;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name the services use.
     */
    private static final String P = "com.mivorio.dev241078.app227891.";
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * 3145745 bytes, filled in setUp with i * 31 cut to a byte, so a dropped or misplaced byte
     * changes the content that assertArrayEquals compares.
     */
    private static final byte[] AUDIO = new byte[3 * 1024 * 1024 + 17];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Intent> started = new ArrayList<>();
    /**
     * Counts every request the server receives; the no-overwrite check compares it before and
     * after a download.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds the /slow handler after the first half of the body until it is counted down or 10 s
     * pass.
     */
    private final CountDownLatch slowGate = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Makes Environment report external storage as mounted to the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) (i * 31);
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool rather than the default dispatcher thread, so a handler blocked on slowGate does
        // not stop other requests from being served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            boolean html = path.endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is 5 for HTML and AUDIO.length otherwise, and the body written
            // below matches it exactly.
            exchange.sendResponseHeaders(200, html ? 5 : AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (html) {
                    out.write("<p>x</p".getBytes(), 0, 5);
                } else if (path.startsWith("/slow")) {
                    // Sends half and flushes so the client has bytes on disk, which the cancel
                    // test waits for, before blocking on the gate.
                    out.write(AUDIO, 0, AUDIO.length / 2);
                    out.flush();
                    slowGate.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO, AUDIO.length / 2, AUDIO.length - AUDIO.length / 2);
                } else {
                    out.write(AUDIO);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR",
                "FileDownloader.broadcast.CANCELLED", "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR"}) {
            filter.addAction(P + action);
        }
        // An intent's categories must all appear in the filter, so this lets broadcasts that carry
        // CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        AudioCacheService.putCacheMap(CACHE_FILE, null);
    }

    @After
    public void tearDown() {
        // Releases any handler still waiting on the gate before the server stops.
        slowGate.countDown();
        server.stop(0);
    }

    @Test
    public void downloadStoresTheFileAndAutoplaysThenDeleteRemovesIt() throws Exception {
        String uri = base + "/music/track.mp3";
        PendingIntent autoplay = PendingIntent.getService(app, 1,
                new Intent(P + "audio.action.PLAY").setPackage(app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService service = startCache(new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay)).get();
        // Runs what the cache service started: the download, and the autoplay PLAY intent, which
        // is only recorded in started.
        runStartedServices();

        Intent downloaded = last("AudioCache.broadcast.DOWNLOADED");
        File file = new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), service.getFilePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertTrue(service.isCached(uri));
        assertTrue(started.stream().anyMatch(i -> (P + "audio.action.PLAY").equals(i.getAction())));

        startCache(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri));
        // Polls for up to about 5 s, idling the main looper, before checking that the file is
        // gone.
        await(() -> last("AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertEquals(file.getPath(), last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savedCacheIndexLoadsBack() throws Exception {
        AudioCacheService service = startCache(new Intent(P + "AudioCache.action.START")).get();
        service.setCurrentFile(CACHE_FILE);
        // After setCurrentFile, items are set directly on the service and then saved under
        // CACHE_FILE.
        runStartedServices(); // the file is not there yet
        service.setItemSizeAndStatus("http://a/1.mp3", 1234, CacheItem.CacheState.DOWNLOADED);
        service.setItemFlag("http://a/1.mp3", true);
        service.setItemStatus("http://a/2.mp3", CacheItem.CacheState.QUEUED);
        AudioCacheMap saved = AudioCacheService.getCacheMap(CACHE_FILE);
        startCache(new Intent(P + "AudioCache.action.SAVE_CACHE"));
        runStartedServices();
        assertEquals(CACHE_FILE, last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        // Dropping the map held in memory makes LOAD_CACHE read the saved file; assertNotSame then
        // confirms a new map was built.
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        startCache(new Intent(P + "AudioCache.action.LOAD_CACHE"));
        runStartedServices();
        assertNotNull(last("AudioCache.broadcast.LOADED"));
        AudioCacheMap loaded = AudioCacheService.getCacheMap(CACHE_FILE);
        assertNotSame(saved, loaded);
        CacheItem first = loaded.getItem("http://a/1.mp3");
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.state);
        // The flag set with setItemFlag comes back as cached.
        assertTrue(first.cached);
        assertEquals(1234, first.size);
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus("http://a/2.mp3"));
        assertFalse(loaded.isCached("http://a/2.mp3"));
    }

    @Test
    public void fileDownloaderReportsProgressRefusesHtmlAndKeepsExistingFiles() throws Exception {
        File dir = app.getCacheDir();
        File target = new File(dir, "track.mp3");
        // A plain download to a file path; the broadcasts collected during it include the progress
        // reports checked below.
        runService(download(base + "/track.mp3", target));
        assertArrayEquals(AUDIO, Files.readAllBytes(target.toPath()));
        List<Long> progress = new ArrayList<>();
        for (Intent i : broadcasts) {
            if ((P + "FileDownloader.broadcast.PROGRESS").equals(i.getAction())) {
                assertEquals(AUDIO.length, i.getLongExtra(P + "extra.TOTAL_BYTES", 0));
                progress.add(i.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
            }
        }
        assertEquals(2, progress.size()); // at 2 MiB (5 % of 3 MiB is less) and at the end
        // The first report falls at or after 2097152 bytes (2 MiB) but before the end of the
        // 3145745-byte body.
        assertTrue(progress.get(0) >= 2097152 && progress.get(0) < AUDIO.length);
        assertEquals(AUDIO.length, (long) progress.get(1));
        assertEquals(target.getAbsolutePath(), last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // A folder as target gets the file named in the URL.
        runService(download(base + "/named.mp3", dir));
        assertEquals(new File(dir, "named.mp3").getAbsolutePath(), last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));

        File page = new File(dir, "page.mp3");
        ArrayList<String> html = new ArrayList<>();
        html.add("text/html");
        // The server labels the page text/html, which is on the refused list, so the download ends
        // with an error and leaves no file.
        runService(download(base + "/page.html", page).putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", html));
        assertEquals("Unacceptable content-type.", last("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertFalse(page.exists());

        int before = requests.get();
        // Cleared so last() sees only broadcasts from the next run.
        broadcasts.clear();
        // The target already holds the earlier download; with OVERWRITE false no request reaches
        // the server, yet DOWNLOADED is still broadcast.
        runService(download(base + "/other.mp3", target).putExtra(P + "extra.OVERWRITE", false));
        assertEquals(before, requests.get());
        assertNotNull(last("FileDownloader.broadcast.DOWNLOADED"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        File target = new File(app.getCacheDir(), "slow.mp3");
        // The cancel carries a later TIMESTAMP (2000) than this request (1000).
        Intent request = download(uri, target).putExtra(P + "extra.TIMESTAMP", 1000L);
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, request).create();
        // Runs the download on its own thread, as a worker thread would, so the test thread stays
        // free to deliver the cancel.
        Thread worker = new Thread(() -> handle(controller.get(), request));
        worker.start();
        // Waits until the first half written before the stall is on disk.
        await(() -> target.length() > 0);
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL")
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TIMESTAMP", 2000L);
        // Delivers the cancel through onStartCommand, startId 2, while the download is still
        // running.
        controller.get().onStartCommand(cancel, 0, 2);
        // Lets the server finish the body so the worker's read can end and the thread can be
        // joined.
        slowGate.countDown();
        worker.join(10000);
        handle(controller.get(), cancel); // the worker's turn for the cancel request: no download
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(uri, last("FileDownloader.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
        assertNull(last("FileDownloader.broadcast.DOWNLOADED"));
        assertNull(last("FileDownloader.broadcast.ERROR"));
        assertFalse(target.exists());
    }

    @Test
    public void downloadForAnotherIndexIsMarkedThereByTheUpdater() throws Exception {
        startCache(new Intent(P + "AudioCache.action.START"));
        String uri = base + "/old.mp3";
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TO_PATH", "/cache/dir/1_old.mp3")
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat"));
        // LocalBroadcastManager delivers on the main looper, so idling hands the broadcast to the
        // cache service before the services it started are run.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();

        AudioCacheMap other = AudioCacheMap.load(app, "other_cache.dat", new CancelFlag());
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getStatus(uri));
        assertTrue(other.isCached(uri));
        // The stored name is the last path segment of TO_PATH, "/cache/dir/1_old.mp3" giving
        // "1_old.mp3".
        assertEquals("1_old.mp3", other.getStoredName(uri));
        assertEquals(uri, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void setRingtoneServiceSetsTheDefaultSoundOfTheType() throws Exception {
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // The service's own resolver numbers its first insert 1.
        Uri stored = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Collects every byte the service writes to that URI, so the stored tone can be compared
        // with AUDIO.
        resolver.registerOutputStream(stored, written);
        AudioItem tone = new AudioItem(base + "/tones/bell.mp3", "Bell", "", AudioItem.TrackType.FILE);
        app.startService(ringtone(tone, RingtoneManager.TYPE_NOTIFICATION));
        runStartedServices();

        assertNotNull(last("SetRingtoneService.RINGTONE_SET"));
        // The notification sound setting now points at the inserted media row.
        assertEquals(stored.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertArrayEquals(AUDIO, written.toByteArray());

        // A STREAM item cannot be stored as a tone; the service reports ERROR and the alarm
        // setting stays unset.
        AudioItem stream = new AudioItem(base + "/live", "Live", "", AudioItem.TrackType.STREAM);
        app.startService(ringtone(stream, RingtoneManager.TYPE_ALARM));
        runStartedServices();
        assertNotNull(last("SetRingtoneService.ERROR"));
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    private Intent ringtone(AudioItem item, int type) {
        return new Intent(app, SetRingtoneService.class).putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "tones")
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type);
    }

    private Intent download(String uri, File target) {
        return new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TO_PATH", target.getPath()).putExtra(P + "extra.ACCEPT_HEADER", "audio/*");
    }

    private ServiceController<AudioCacheService> cache;

    /** Delivers an intent to the one AudioCacheService, creating it on the first. */
    private ServiceController<AudioCacheService> startCache(Intent intent) {
        if (cache == null) {
            cache = Robolectric.buildService(AudioCacheService.class, intent).create();
        }
        // Each call uses startId 1; the idle runs main-thread work the command posted, such as
        // local broadcasts.
        cache.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return cache;
    }

    /** Runs each service the app started, as the system would, until none is left. */
    private void runStartedServices() throws Exception {
        // At most 50 rounds, so services that keep starting others cannot loop forever.
        for (int rounds = 0; rounds < 50; rounds++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                Thread.sleep(20); // a FileCheckTask may still be running
                shadowOf(Looper.getMainLooper()).idle();
                // Returns only when nothing new was started during the pause; otherwise another
                // round runs.
                if (shadowOf(app).peekNextStartedService() == null) return;
                continue;
            }
            started.add(intent);
            // An intent with no component, such as the autoplay PLAY intent that names only a
            // package, is recorded but not run.
            if (intent.getComponent() != null) runService(intent);
        }
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) throws Exception {
        // The service class is taken from the intent's component name.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        handle(controller.get(), intent);
        controller.destroy();
        // Delivers broadcasts the service posted during the run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void handle(Service service, Intent intent) {
        try {
            // getDeclaredMethod looks only at the concrete class, so onHandleIntent must be
            // declared there; it runs synchronously on the calling thread.
            Method method = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure becomes a test failure.
            throw new AssertionError(e);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 checks 10 ms apart, about 5 s, idling the main looper each time so posted
        // broadcasts arrive; the final assert fails if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent last(String action) {
        // Scans from the end so the newest broadcast of the action is returned; null when none
        // came.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((P + action).equals(broadcasts.get(i).getAction())) return broadcasts.get(i);
        }
        return null;
    }
}
