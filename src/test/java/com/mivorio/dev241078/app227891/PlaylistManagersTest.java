/*
 * Parameterized tests drive each station's playlist IntentService through load, expand, save and
 * cancel by calling its protected onHandleIntent directly and then draining the main looper. A
 * local broadcast receiver, registered before each test, collects every status broadcast sent
 * under the station's prefix; handle clears that list first, so each check sees only one request's
 * broadcasts. Results are read three ways: the broadcast actions and extras, the STATUS string in
 * the shared preferences named by the prefix, and the service's static Playlist field, found by
 * reflection from its type. Each station id maps to the class name Radio<id>_PlaylistManager.
 */
package com.mivorio.dev241078.app227891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

/** Load, expand and save through each of the 22 playlist services. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys are this prefix plus a name; unlike actions, the prefix is the same for every
     * station.
     */
    private static final String EXTRA = "com.mivorio.dev241078.app227891.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        List<Object[]> stations = new ArrayList<Object[]>();
        for (String id : new String[] {"14491", "14678", "14679", "14680", "14681", "14682", "14683", "14684",
                "14685", "18778", "18779", "33500", "33503", "45424", "53345", "53350", "59600", "83683",
                "83684", "88668", "89922", "90136"})
            stations.add(new Object[] {id});
        return stations;
    }

    private final String station;
    private final String prefix;
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private IntentService manager;

    public PlaylistManagersTest(String station) {
        this.station = station;
        // Actions are prefix + ".action." + name and broadcasts are prefix + ".broadcast." + name,
        // while the preferences file is named by the prefix alone.
        this.prefix = "com.mivorio.dev241078.app227891.Radio" + station + ".PlaylistManager";
    }

    @Before
    public void startTheService() throws Exception {
        // The class is looked up by name so that one test body serves every station; a missing
        // class fails setup with ClassNotFoundException.
        Class<? extends IntentService> managerClass = Class.forName("com.mivorio.dev241078.app227891.Radio" + station + "_PlaylistManager").asSubclass(IntentService.class);
        manager = (IntentService) Robolectric.buildService(managerClass).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + ".broadcast." + name);
        // An intent's categories must all be in the filter for it to match, so broadcasts carrying
        // the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper, which is why handle idles that
        // looper after each request.
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void expandsSavesAndLoadsWithStatus() throws Exception {
        // EXPAND: the screen's still empty list becomes the list of the four arrays, then is saved.
        Playlist empty = new Playlist("Radio" + station + "/radio_playlist", "Radio" + station);
        setCurrentPlaylist(empty);
        handle(expandRequest());
        // EXPAND with SAVE_AFTER_EXPANDING sends EXPANDED and then SAVED, in that order.
        assertBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(empty.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = currentPlaylist();
        // The expanded list still counts as the same list under isSameAs but now holds four items,
        // one per entry of the array.
        assertTrue(expanded.isSameAs(empty));
        assertEquals(4, expanded.size());
        assertEquals("SAVED", status());

        // SAVE writes the current list to the named file and sends the file name back in its
        // broadcast.
        handle(request("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        assertBroadcasts("PLAYLIST_SAVED");
        assertEquals("saved.json", broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));

        handle(request("LOAD").putExtra(EXTRA + "FILENAME", "saved.json"));
        assertBroadcasts("PLAYLIST_LOADED");
        assertEquals(empty.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The second entry of the files array became the second item's uri.
        assertEquals("Work", currentPlaylist().getItem(1).uri);
        // A good load stores FRESH, where expanding stored SAVED.
        assertEquals("FRESH", status());

        handle(request("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        // A missing file is reported as NOT_FOUND both in the broadcast and in the preferences.
        assertBroadcasts("PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", status());

        // A file older than the max age is STALE; a max age of 0 still reads it.
        Thread.sleep(10);
        // After the 10 ms sleep the saved file is older than a 1 ms max age, so the load is
        // refused as STALE.
        handle(request("LOAD").putExtra(EXTRA + "FILENAME", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertBroadcasts("PLAYLIST_NOT_LOADED");
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("STALE", status());
        handle(request("LOAD").putExtra(EXTRA + "FILENAME", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertBroadcasts("PLAYLIST_LOADED");
    }

    @Test
    public void aCorruptFileIsALoadErrorAndACancelledExpandIsReportedOnce() throws Exception {
        // The file is written through the service's own openFileOutput, so LOAD finds it in the
        // same private files directory; its content is not a list the loader can read.
        OutputStream out = manager.openFileOutput("corrupt.json", Context.MODE_PRIVATE);
        out.write("no header\n{}\n".getBytes("UTF-8"));
        out.close();
        handle(request("LOAD").putExtra(EXTRA + "FILENAME", "corrupt.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertBroadcasts("PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", status());

        // A CANCEL that arrives before a queued EXPAND is handled stops it with one error.
        setCurrentPlaylist(new Playlist("Radio" + station + "/radio_playlist", "Radio" + station));
        // onStartCommand only queues the CANCEL on the IntentService's worker looper, and idling
        // that looper (read from the private mServiceLooper field) runs it before the EXPAND is
        // handled directly. handle clears the broadcasts the CANCEL sent, so the single ERROR
        // belongs to the EXPAND.
        manager.onStartCommand(request("CANCEL"), 0, 1);
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(manager)).idle();
        handle(expandRequest());
        assertBroadcasts("ERROR");
        assertEquals("CANCELLED_EXPANDING", status());
    }

    /**
     * The framework's email address types (Home, Work, Other, Custom) stand in for a station's
     * arrays: unknown track types are streams.
     */
    private Intent expandRequest() {
        // The same array fills all four extras, so each item's uri, title, description and type
        // text are one and the same string.
        int array = android.R.array.emailAddressTypes;
        return request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array).putExtra(EXTRA + "TITLES_RES_ID", array)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array).putExtra(EXTRA + "TRACK_TYPES_RES_ID", array)
                .putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent request(String action) {
        // An explicit intent for this service that carries the station's action and no data.
        return new Intent(prefix + ".action." + action, null, manager, manager.getClass());
    }

    private void handle(Intent intent) throws Exception {
        // Cleared first so assertBroadcasts sees only what this request sends.
        broadcasts.clear();
        // onHandleIntent is protected on IntentService, so it is called by reflection; running it
        // on the test thread makes each request finish before the call returns.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        // Idling delivers the local broadcasts the service sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertBroadcasts(String... names) {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction().substring(prefix.length() + ".broadcast.".length()));
        assertEquals(Arrays.asList(names), actions);
    }

    private String status() {
        // Gives null when no status has been stored yet.
        return manager.getSharedPreferences(prefix, Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /** The manager's static current list, whatever its field is called. */
    private Field playlistField() {
        // Takes the first static field of type Playlist in getDeclaredFields order and fails with
        // AssertionError if there is none.
        for (Field field : manager.getClass().getDeclaredFields())
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == Playlist.class) {
                field.setAccessible(true);
                return field;
            }
        throw new AssertionError("no static Playlist in " + manager.getClass());
    }

    private Playlist currentPlaylist() throws Exception {
        // The receiver is null because the field is static.
        return (Playlist) playlistField().get(null);
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        playlistField().set(null, playlist);
    }
}
