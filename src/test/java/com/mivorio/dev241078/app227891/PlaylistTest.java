/*
 * Robolectric unit tests for Playlist and its helper types. They cover building a list from four
 * parallel string arrays, stepping with next and previous under each shuffle and repeat mode,
 * saving and loading through PlaylistLoader, expanding remote m3u and pls lists with
 * PlaylistExpander against a local HTTP server, and parcelling an AudioItem. withArrays gives the
 * builder a context whose string arrays come from test data by position. That lets three() build a
 * list of one stream, one asset and one file without app resources.
 */
package com.mivorio.dev241078.app227891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Array ids are 1-based positions in the withArrays argument list: FILES is the first array
     * and TYPES the fourth.
     */
    private static final int FILES = 1, TITLES = 2, DESCRIPTIONS = 3, TYPES = 4;
    private final Context app = RuntimeEnvironment.getApplication();

    /** A context whose string arrays are the given ones, by id. */
    private Context withArrays(String[]... arrays) {
        // Array i is stored under id i + 1; any other id makes getStringArray return null.
        final Map<Integer, String[]> byId = new HashMap<>();
        for (int i = 0; i < arrays.length; i++)
            byId.put(i + 1, arrays[i]);
        final Resources base = app.getResources();
        // Built on the app's own assets, display metrics and configuration, so only the string
        // arrays differ.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return byId.get(id);
            }
        };
        // Only getResources is overridden; every other call goes to the application context.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    private Playlist build(Context context) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.path = "Radio14678/radio_playlist_227891_241078_14678";
        builder = builder.withResources(context, FILES, TITLES, DESCRIPTIONS, TYPES);
        builder.ownerClassName = "com.mivorio.dev241078.app227891.Radio14678";
        return builder.build();
    }

    private Playlist three() {
        // The types "stream", "asset" and "file" make item 0 a stream, item 1 an asset and item 2
        // a downloadable file.
        return build(withArrays(new String[]{"http://h/a", "b.mp3", "http://h/c.mp3"},
                new String[]{"A", "B", "C"}, new String[]{"dA", "dB", "dC"},
                new String[]{"stream", "asset", "file"}));
    }

    @Test
    public void builtFromFourArraysHasTheirItemsInOrder() {
        Playlist playlist = three();
        assertEquals(3, playlist.size());
        assertEquals("Radio14678", playlist.folder);
        assertEquals("b.mp3", playlist.getItem(1).uri);
        assertEquals("C", playlist.getItem(2).title);
        assertEquals("dA", playlist.getItem(0).description);
        assertTrue(playlist.getItem(0).source.isStream());
        assertTrue(playlist.getItem(1).isAsset());
        assertTrue(playlist.getItem(2).isDownloadable() && !playlist.getItem(2).source.isStream());
        assertFalse(playlist.getItem(1).isDownloadable());
        assertEquals(2, playlist.indexOfUri("http://h/c.mp3"));
        assertTrue(playlist.isSameAs(three()));
        // Two lists built separately from the same arrays pass isSameAs but fail isEqualTo, so
        // isEqualTo is the stricter check.
        assertFalse(playlist.isEqualTo(three()));
        // An index past the end gives null rather than an exception.
        assertNull(playlist.getItem(3));
        // Only the second case counts as expandable, where the type array with id 2 has a
        // "playlist" entry.
        assertFalse(Playlist.isExpandable(withArrays(new String[]{"x"}, new String[]{"stream"}), 2, 1));
        assertTrue(Playlist.isExpandable(withArrays(new String[]{"x", "y"}, new String[]{"stream", "playlist"}), 2, 1));
    }

    @Test
    public void nextAndPreviousFollowShuffleAndRepeatModes() {
        Playlist playlist = three();
        for (int i = 0; i < 4; i++)
            playlist.next();
        assertEquals("the user stays on the last track with repeat off", 2, playlist.getCurrentIndex());
        // An AUTOMATIC step past the end with repeat off gives -1, meaning no current track.
        playlist.next(Playlist.PlaylistAddMode.AUTOMATIC);
        assertEquals("the player ends the list", -1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        playlist.currentPosition = 500;
        // With ONE_TRACK an automatic step stays on index 1, while a manual step moves on to 2 and
        // resets the position from 500 to 0.
        playlist.next(Playlist.PlaylistAddMode.AUTOMATIC);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.next(Playlist.PlaylistAddMode.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(0, playlist.currentPosition);

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps: an automatic step from 2 goes to 0, and previous from 0 goes back to
        // 2.
        playlist.next(Playlist.PlaylistAddMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat off, a manual previous from 0 stays at 0.
        playlist.previous(Playlist.PlaylistAddMode.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Starting from -1, three automatic steps must visit all three tracks; a set of size 3
        // shows that none repeated.
        playlist.setCurrentIndex(-1);
        Set<Integer> visited = new HashSet<>();
        int last = -1;
        for (int i = 0; i < 3; i++) {
            playlist.next(Playlist.PlaylistAddMode.AUTOMATIC);
            visited.add(playlist.getCurrentIndex());
            if (i == 1)
                last = playlist.getCurrentIndex();
        }
        assertEquals("shuffle plays each track once", 3, visited.size());
        // In shuffle mode, previous returns to the track picked just before the current one, which
        // is the second pick saved in last.
        playlist.previous();
        assertEquals(last, playlist.getCurrentIndex());
        // After stepping back, two more automatic steps run past the end of the shuffled order,
        // leaving -1.
        playlist.next(Playlist.PlaylistAddMode.AUTOMATIC);
        playlist.next(Playlist.PlaylistAddMode.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void savedAndLoadedIsTheSameListAndAMissingFileIsNotFound() throws Exception {
        Playlist playlist = three();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        playlist.currentPosition = 12345;
        long before = System.currentTimeMillis();
        // A loader built from the list writes it to the app's files under this name.
        new Playlist.PlaylistLoader(playlist).save(app, "Radio14678_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "Radio14678_playlist.json");
        assertFalse(loader.hasFailed());
        // The loaded timestamp lies between the moment just before saving and now.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // load reads the file; readPlaylist then builds the list from what was read.
        Playlist loaded = loader.readPlaylist(app);
        assertTrue(loaded.isSameAs(playlist));
        assertEquals(3, loaded.size());
        for (int i = 0; i < 3; i++)
            assertTrue(loaded.getItem(i).isSameAs(playlist.getItem(i)));
        // The current index, position and both modes come back along with the items.
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(12345, loaded.currentPosition);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Radio14678", loaded.folder);

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // A loader already marked CANCELLED still runs load without an exception, but readPlaylist
        // then gives null.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.load(app, "Radio14678_playlist.json");
        assertNull(cancelled.readPlaylist(app));
        try {
            // A missing file throws FileNotFoundException from load itself.
            new Playlist.PlaylistLoader().load(app, "Radio99999_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void expandableListExpandsItsRemotePlaylists() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One titled entry, plus a bare relative line "backup" that has no EXTINF line before it.
        serve(server, "/radio.m3u", 200, "#EXTM3U\n#EXTINF:-1,Main\nhttp://127.0.0.1/live?id=1\nbackup\n");
        serve(server, "/radio.pls", 200, "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1/pls\nTitle1=Pls\n");
        serve(server, "/gone.m3u", 404, "");
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio14678/x", "owner");
            // The index set on the expander before building is carried into the built list.
            expander.currentIndex = 1;
            assertTrue(expander.isPending());
            Playlist playlist = expander.addTracks(new String[]{base + "/radio.m3u", "a.mp3", base + "/radio.pls"},
                    new String[]{"Radio", "Asset", "Other"}, new String[]{"d1", "d2", "d3"},
                    new String[]{"playlist", "asset", "playlist"}).build();
            // Three source entries become four items: two from the m3u, one asset and one from the
            // pls.
            assertEquals(4, playlist.size());
            assertEquals("http://127.0.0.1/live?id=1", playlist.getItem(0).uri);
            assertEquals("Main", playlist.getItem(0).title);
            // The relative "backup" line is resolved against the m3u's own URL, keeps its source
            // row's title "Radio" because it has no EXTINF line, and becomes a stream.
            assertEquals(base + "/backup", playlist.getItem(1).uri);
            assertEquals("Radio", playlist.getItem(1).title);
            assertTrue(playlist.getItem(1).source.isStream());
            assertTrue(playlist.getItem(2).isAsset());
            assertEquals("Pls", playlist.getItem(3).title);
            assertEquals(1, playlist.getCurrentIndex());
            // The built list's name is the expander's second constructor argument.
            assertEquals("owner", playlist.name);

            // A playlist URL that answers 404 makes build return null.
            assertNull(new Playlist.PlaylistExpander("i", "n").addTracks(new String[]{base + "/gone.m3u"},
                    new String[]{"t"}, new String[]{"d"}, new String[]{"playlist"}).build());
            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("i", "n");
            // Cancelled before addTracks, the expander builds null and stays cancelled.
            cancelled.cancel();
            assertNull(cancelled.addTracks(new String[]{base + "/radio.m3u"}, new String[]{"t"},
                    new String[]{"d"}, new String[]{"playlist"}).build());
            assertTrue(cancelled.isCancelled());
        } finally {
            // stop(0) ends the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    private static void serve(HttpServer server, String path, final int status, String body) {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        server.createContext(path, exchange -> {
            // A length of -1 tells HttpServer to send no body, which is used for the empty 404;
            // otherwise the response has a fixed length.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @Test
    public void audioItemSurvivesAParcel() {
        // An asset item with artist and year set; album is left unset.
        AudioItem item = new AudioItem("b.mp3", "B", "dB", AudioItem.TrackType.ASSET);
        item.artist = "Artist";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel to the start before reading back what was written.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertTrue(copy.isSameAs(item));
        assertEquals("dB", copy.description);
        assertEquals("Artist", copy.artist);
        assertEquals("1999", copy.year);
        // The unset album comes back as null.
        assertNull(copy.album);
        assertTrue(copy.isAsset());
        // The copy is not the same as the empty item.
        assertFalse(AudioItem.areSame(copy, AudioItem.empty()));
    }
}
