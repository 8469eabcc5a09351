/*
 * Runs MediaSource, AssetInfoTask and TrackLoadTask against a local StreamServer, a throwaway
 * HttpServer and a closed port, and checks what their listener heard. The listener appends every
 * callback's arguments to the shared list heard. The run helper executes a task, waits for it,
 * drains the main looper so the callbacks land, then returns a snapshot of heard and clears it. A
 * fresh StreamServer, limited to 5 listeners, is started before each test and stopped after it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import server.StreamServer;

/** The info lookups against the stand-in stream server, small HTTP servers and the stand-in's audio file. */
@RunWith(RobolectricTestRunner.class)
public class InfoLookupTest {
    /**
     * Resolved against the working directory. The tests expect this file to be 16 kbit/s, 16000
     * Hz, mono and 4 seconds long.
     */
    private static final File TONE = new File("stubs/audio/tone.mp3");

    /**
     * Entries keep callback order, so an error shows up as its html, then its status, then the
     * info.
     */
    private final List<Object> heard = new ArrayList<>();
    private final MediaSource.MediaSourceListener listener = new MediaSource.MediaSourceListener() {
        @Override
        public void onError(String html, int status) {
            heard.add(html);
            heard.add(status);
        }

        @Override
        public void onItemInfo(ItemInfo itemInfo) {
            heard.add(itemInfo);
        }
    };
    private StreamServer station;
    private String base;

    @Before
    public void startStation() throws Exception {
        // Port 0 binds a free port, and base is then built from the port that was actually bound.
        station = new StreamServer(0, TONE, 5, "Night news, live");
        station.start();
        base = "http://localhost:" + station.getPort();
    }

    @After
    public void stopStation() {
        station.stop();
    }

    /** Runs the task as the screens do and gives what its listener heard once it was delivered on the main thread. */
    @SafeVarargs
    private final <P> List<Object> run(BackgroundTask<P> task, P... params) throws Exception {
        task.execute(params);
        task.get(20, TimeUnit.SECONDS);
        // get only waits for the background work. Listener calls are posted to the main looper, so
        // they run only when it is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> result = new ArrayList<>(heard);
        heard.clear();
        return result;
    }

    private static int[] numbers(ItemInfo info) {
        return new int[]{info.live, info.bitrate, info.sampleRate, info.listenersOrChannels,
                info.peakListenersOrSeconds, info.maxListenersOrBytes};
    }

    @Test
    public void streamLookupGivesTheServersListenersPeakMaximumBitrateAndTitle() throws Exception {
        // Reading one byte ensures the server has counted this connection, so the lookup sees 1
        // listener and a peak of 1, against the maximum of 5.
        try (InputStream listening = new URL(base + "/stream").openStream()) {
            listening.read();
            ItemInfo info = (ItemInfo) run(new MediaSource(listener), base + "/stream").get(0);
            // live, kbit/s, Hz of the stream's frames, listeners now, peak, maximum
            assertArrayEquals(new int[]{1, 16, 16000, 1, 1, 5}, numbers(info));
            // The title is the last field of the comma-separated statistics line, and its own
            // comma must survive.
            assertEquals("Night news, live", info.getSummary());
        }
    }

    @Test
    public void badPagesAndNoAnswerGiveTheirStatusThenEmptyInfo() throws Exception {
        String welcome = "<html><body>Welcome to the station</body></html>";
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/7.html", exchange -> {
            byte[] page = welcome.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        web.start();
        // Binding and then closing a socket yields a port that nothing listens on for the
        // no-answer case.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            String at = "http://localhost:" + web.getAddress().getPort();
            // The page carries no statistics line, so the listener hears the page html, then
            // status -1, then the empty info.
            assertEquals(List.of(welcome, -1, ItemInfo.empty()), run(new MediaSource(listener), at + "/stream"));
            // Without the page the server answers 404 with a page of its own.
            web.removeContext("/7.html");
            List<Object> notFound = run(new MediaSource(listener), at + "/stream");
            assertTrue(((String) notFound.get(0)).contains("404"));
            assertEquals(-3, notFound.get(1));
            assertSame(ItemInfo.empty(), notFound.get(2));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            web.stop(0);
        }
        // Nothing answers here, so no html arrives (null) and the status is -2.
        List<Object> noAnswer = run(new MediaSource(listener), "http://localhost:" + closedPort + "/stream");
        assertNull(noAnswer.get(0));
        assertEquals(-2, noAnswer.get(1));
        assertSame(ItemInfo.empty(), noAnswer.get(2));
    }

    @Test
    public void assetAndFileLookupsReadTheNumbersFromTheAudioFile() throws Exception {
        // The descriptor covers the whole file from offset 0, like a packaged asset.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(TONE, ParcelFileDescriptor.MODE_READ_ONLY), 0, TONE.length());
        ItemInfo fromAsset = (ItemInfo) run(new AssetInfoTask(listener), asset).get(0);
        // The same file, fetched over HTTP from /track.mp3 with its Content-Length, must give
        // identical numbers.
        ItemInfo fromUrl = (ItemInfo) run(new TrackLoadTask(listener), base + "/track.mp3").get(0);
        for (ItemInfo info : new ItemInfo[]{fromAsset, fromUrl}) {
            // not live, kbit/s, Hz, channels, seconds, bytes
            assertArrayEquals(new int[]{0, 16, 16000, 1, 4, (int) TONE.length()}, numbers(info));
            assertEquals("Test tone", info.getSummary());
        }
        // An HTML page and a 404 both give the shared empty info as the first thing heard.
        assertSame(ItemInfo.empty(), run(new TrackLoadTask(listener), base + "/page.html").get(0));
        assertSame(ItemInfo.empty(), run(new TrackLoadTask(listener), base + "/none.mp3").get(0));
    }
}
