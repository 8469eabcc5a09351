/*
 * Parameterized end-to-end tests of every station screen. Setup starts StreamServer on port 8765,
 * retrying while the port is busy. It makes the shadow media player report a one-minute track that
 * is ready after 100 ms, routes binds to one real AudioService, opens the station by tapping its
 * tile on the dashboard, and lays out the row list. Robolectric only records the services the app
 * starts, so deliver() feeds each started intent to AudioService.onStartCommand or to a cached
 * playlist IntentService's onHandleIntent and returns the actions in order. Tests call it after
 * each tap and use idle to advance the main looper clock.
 */
package com.mivorio.dev241078.app227891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import server.StreamServer;
import unnamed.PlaylistAdapter;

/**
 * A station screen from start to end (the station job), for every station in the build.
 *
 * A station joins with one row in stations(): its screen class; the titles its rows show once its
 * list is loaded (an expandable list shows the entries of its remote playlist in place of it);
 * the AudioService action its second and third panel buttons send; the track type of the row its
 * info item is tried on ("stream", "file" or "asset"); whether its list is expandable (then it
 * has the refresh item). Its data points at the stand-in stream server on localhost:8765, and its
 * asset tracks sit in src/main/assets/RadioNNNNN/.
 *
 * The station data's URLs name port 8765, so the test's stand-in server must listen there; while
 * another run (another build of this project) holds the port, the test waits for it (up to two
 * minutes) rather than playing against someone else's server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest {
    /**
     * The "{0}" pattern labels each run with its screen class; TITLE is the same string handed to
     * the StreamServer when it is created.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][] {
                {Radio14491.class, new String[] {"Morning stream", "Evening file", TITLE, "Chime"}, "PAUSE", "NEXT", "stream", true},
                {Radio14678.class, new String[] {"Live stream", "Remote file", "Tone", TITLE}, "PAUSE", "STOP", "stream", true},
                {Radio14679.class, new String[] {"Night stream", "Remote song", "Bell"}, "PAUSE", "NEXT", "stream", false},
                {Radio14680.class, new String[] {TITLE, "Downloadable track", "Beep", "Direct stream"}, "PAUSE", "STOP", "file", true},
                {Radio14681.class, new String[] {"Live stream", "Remote file", "Tone"}, "PAUSE", "STOP", "file", false},
                {Radio14682.class, new String[] {"Live stream", "Remote file", "Tone", TITLE}, "PREVIOUS", "NEXT", "file", true},
                {Radio14683.class, new String[] {"Live stream", "Remote file", "Tone"}, "NEXT", "PREVIOUS", "asset", false},
                {Radio14684.class, new String[] {"Live stream", "Remote file", "Tone"}, "PAUSE", "NEXT", "stream", false},
                {Radio14685.class, new String[] {"Live stream", "Remote file", "Tone", TITLE}, "NEXT", "PREVIOUS", "stream", true},
                {Radio18778.class, new String[] {"Tone", "Live stream", "Remote file"}, "PREVIOUS", "NEXT", "asset", false},
                {Radio18779.class, new String[] {"Remote file", "Live stream", TITLE, "Tone"}, "PAUSE", "STOP", "file", true},
                {Radio33500.class, new String[] {"Live stream", "Remote file", "Tone"}, "PAUSE", "STOP", "stream", false},
                {Radio33503.class, new String[] {"Night stream", "Remote track", "Tone"}, "PAUSE", "STOP", "file", false},
                {Radio45424.class, new String[] {"Day stream", "Station file", TITLE}, "STOP", "NEXT", "stream", true},
                {Radio53345.class, new String[] {"Evening stream", "Archive file", "Bell", TITLE}, "REWIND", "FORWARD", "asset", true},
                {Radio53350.class, new String[] {"Live stream", "Remote file", "Tone", TITLE}, "NEXT", "PREVIOUS", "stream", true},
                {Radio59600.class, new String[] {"Live stream", "Remote file", "Tone"}, "STOP", "SKIP", "file", false},
                {Radio83683.class, new String[] {"Live stream", "Remote file", "Tone"}, "NEXT", "PREVIOUS", "asset", false},
                {Radio83684.class, new String[] {"Live stream", "Remote file", "Tone"}, "PAUSE", "STOP", "asset", false},
                {Radio88668.class, new String[] {"Live stream", "Remote file", TITLE}, "REWIND", "FORWARD", "file", true},
                {Radio89922.class, new String[] {"Live stream", "Remote file", "Tone", TITLE}, "NEXT", "PREVIOUS", "asset", true},
                {Radio90136.class, new String[] {"Tone", "Remote file", "Live stream"}, "PAUSE", "STOP", "stream", false},
        });
    }

    private static final String TITLE = "Station test";
    /** The stations whose tapped row sends the play/pause toggle rather than PLAY. */
    private static final List<Class<?>> TOGGLING = Arrays.<Class<?>>asList(Radio53345.class);
    /**
     * Handed to the server and expected again in the info dialog for a stream row.
     */
    private static final int MAX_LISTENERS = 5;
    /**
     * Handed to the server; its length in bytes is expected in the info dialog for rows that are
     * not streams. The path is relative to the working directory.
     */
    private static final File TONE = new File("stubs/audio/tone.mp3");
    /**
     * The prefix of the app's action names and preferences names.
     */
    private static final String PACKAGE = "com.mivorio.dev241078.app227891.";

    private final Class<? extends Activity> screen;
    private final String[] titles;
    private final String secondAction;
    private final String thirdAction;
    private final String lookup;
    private final boolean expandable;

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * One IntentService per class, created on first delivery and reused for the rest of the test.
     */
    private final Map<Class<?>, IntentService> managers = new HashMap<Class<?>, IntentService>();
    private final List<String> delivered = new ArrayList<String>();
    private StreamServer server;
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private RecyclerView rows;

    public StationScreenTest(Class<? extends Activity> screen, String[] titles, String secondAction,
            String thirdAction, String lookup, boolean expandable) {
        this.screen = screen;
        this.titles = titles;
        this.secondAction = secondAction;
        this.thirdAction = thirdAction;
        this.lookup = lookup;
        this.expandable = expandable;
    }

    @Before
    public void openTheStationFromTheLauncher() throws Exception {
        // Each failed bind is retried; after 120 s the last BindException is rethrown. The update
        // step sleeps 500 ms after every attempt, the successful one included, before the loop
        // condition is checked.
        for (long end = System.currentTimeMillis() + 120000; server == null; Thread.sleep(500)) {
            try {
                server = new StreamServer(8765, TONE, MAX_LISTENERS, TITLE);
            } catch (BindException busy) {
                if (System.currentTimeMillis() > end)
                    throw busy;
            }
        }
        server.start();
        // The host's part: the player plays any source for a minute after 100 ms of preparing,
        // and a bind to AudioService gets the service's binder.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Every bindService call for AudioService's component gets this binder, so the screen
        // talks to the same service instance the tests inspect.
        shadowOf((Application) app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));

        DashboardActivity launcher = Robolectric.setupActivity(DashboardActivity.class);
        RecyclerView tiles = (RecyclerView) launcher.findViewById(R.id.dashboard_list);
        // Tiles exist as children only after layout.
        layOut(tiles);
        // Tile i belongs to STATIONS[i], and only the tile for this screen is tapped.
        for (int i = 0; i < DashboardActivity.STATIONS.length; i++)
            if (DashboardActivity.STATIONS[i] == screen)
                tiles.getChildAt(i).performClick();
        // The dashboard's start is only recorded; the screen is then built from that very intent.
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), open.getComponent().getClassName());
        controller = Robolectric.buildActivity(screen, open).setup();
        activity = controller.get();
        // Runs the services the screen started during setup before the rows are read.
        deliver();
        rows = (RecyclerView) activity.findViewById(2131296494);
        layOut(rows);
    }

    @After
    public void closeTheStation() {
        // The screen is torn down before the service it is bound to, and the server stops last.
        controller.pause().stop().destroy();
        service.onDestroy();
        server.stop();
    }

    @Test
    public void rowsShowTheTitlesATapPlaysAndTheButtonsPauseAndStop() {
        // One row per expected title, in order.
        assertEquals(titles.length, rows.getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], text(rows.getChildAt(i), R.id.row_title));

        rows.getChildAt(1).performClick();
        // A tap sends exactly one intent: PLAY, or the play/pause toggle for stations in TOGGLING.
        assertEquals(Arrays.asList(TOGGLING.contains(screen) ? AudioService.ACTION_TOGGLE_PLAYBACK
                : AudioService.ACTION_PLAY), deliver());
        // The service's current index is already 1 once the tap's intent has been handled.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // 2.1 s of looper time past the 100 ms prepare puts the time text at 0:01 or 0:02.
        idle(2100);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(titles[1], text(activity, 2131296587));
        assertTrue(text(activity, 2131296574).matches("0:0[12]"));
        // Once playback runs, the two panel views swap visibility; the second of them is the
        // button tapped next.
        assertEquals(View.GONE, activity.findViewById(2131296483).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(2131296480).getVisibility());
        // Laying out again rebinds the rows, so the playing marker shows on row 1 only.
        layOut(rows);
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.row_playing).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.row_playing).getVisibility());

        activity.findViewById(2131296480).performClick();
        assertEquals(Arrays.asList(PACKAGE + "audio.action." + secondAction), deliver());
        boolean paused = secondAction.equals("PAUSE");
        // A NEXT button moves to index 2 and a PREVIOUS button to index 0.
        if (secondAction.equals("NEXT") || secondAction.equals("PREVIOUS")) {
            // A button that moves in the list plays the track beside the tapped one.
            assertEquals(secondAction.equals("NEXT") ? 2 : 0, service.getPlaylist().getCurrentIndex());
        }
        Set<Integer> blinks = new HashSet<Integer>();
        // Four 500 ms ticks sample the time text's visibility: while paused it alternates between
        // VISIBLE and INVISIBLE, otherwise it stays VISIBLE.
        for (int tick = 0; tick < 4; tick++) {
            idle(500);
            blinks.add(activity.findViewById(2131296574).getVisibility());
        }
        assertEquals(new HashSet<Integer>(paused ? Arrays.asList(View.VISIBLE, View.INVISIBLE) : Arrays.asList(View.VISIBLE)), blinks);
        // The expected state is Paused for PAUSE, Stopped for STOP, and Playing for every other
        // action.
        assertEquals(paused ? AudioService.PlayerState.Paused : secondAction.equals("STOP")
                ? AudioService.PlayerState.Stopped : AudioService.PlayerState.Playing, service.getPlayerState());

        activity.findViewById(2131296558).performClick();
        // Only the action the third button sends is checked.
        assertEquals(Arrays.asList(PACKAGE + "audio.action." + thirdAction), deliver());
    }

    @Test
    public void aTappedRowPlaysItsOwnTrackAfterAPauseAndWhileAnotherPlays() {
        // Plays the last row, pauses through the service itself, then taps row 0, which must play
        // row 0 rather than resume the paused track.
        rows.getChildAt(titles.length - 1).performClick();
        deliver();
        idle(200);
        // An intent with only the action is enough, because onStartCommand is called directly.
        service.onStartCommand(new Intent(AudioService.ACTION_PAUSE), 0, 1);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        rows.getChildAt(0).performClick();
        deliver();
        idle(200);
        assertPlays(0);
        // On toggling stations, tapping another row plays that row, and tapping the playing row
        // again pauses it.
        if (TOGGLING.contains(screen)) {
            layOut(rows);
            rows.getChildAt(1).performClick();
            deliver();
            idle(200);
            assertPlays(1);
            rows.getChildAt(1).performClick();
            deliver();
            assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        }
    }

    private void assertPlays(int row) {
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        // assertSame: the service's current item must be the very object at that index of its
        // playlist.
        assertSame(service.getPlaylist().getItem(row), service.getCurrentItem());
        assertEquals(titles[row], text(activity, 2131296587));
    }

    @Test
    public void repeatAndShuffleReachTheServiceAndShareSendsTheTrack() {
        rows.getChildAt(1).performClick();
        deliver();
        idle(200);
        // The screen stores its modes in preferences named PACKAGE + "AudioActivity".
        SharedPreferences prefs = app.getSharedPreferences(PACKAGE + "AudioActivity", Context.MODE_PRIVATE);
        // The first repeat item selected sets ALL_TRACKS both in the preferences and on the
        // service's list; the shuffle item below does the same for SHUFFLE.
        assertTrue(shadowOf(activity).clickMenuItem(2131296500));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        shadowOf(activity).clickMenuItem(2131296540);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The toolbar's buttons step on from the modes set.
        activity.findViewById(2131296422).performClick();
        // From SHUFFLE the shuffle button goes to SEQUENTIAL, and from ALL_TRACKS the repeat
        // button goes to OFF.
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        activity.findViewById(2131296420).performClick();
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);

        assertTrue(shadowOf(activity).clickMenuItem(2131296530));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is the failure message, so a mismatch shows what was sent.
        assertTrue(text, text.contains(titles[1]) && text.contains(service.getCurrentItem().uri));
    }

    @Test
    public void previousAndNextStepBackAndOnInTheServiceAndInTheList() {
        rows.getChildAt(1).performClick();
        deliver();
        idle(200);
        // From row 1, the previous button sends ACTION_PREVIOUS and plays row 0; the next button
        // then returns to row 1.
        activity.findViewById(2131296489).performClick();
        assertEquals(Arrays.asList(AudioService.ACTION_PREVIOUS), deliver());
        idle(200);
        assertPlays(0);
        activity.findViewById(2131296467).performClick();
        deliver();
        idle(200);
        assertPlays(1);

        // While the service holds no list, the buttons move the screen's own list.
        Playlist list = ReflectionHelpers.getField(rows.getAdapter(), "playlist");
        // With no list in the service, the buttons change the adapter's list and start no service,
        // so deliver returns an empty list.
        service.setPlaylist(null);
        activity.findViewById(2131296489).performClick();
        assertEquals(0, list.getCurrentIndex());
        activity.findViewById(2131296467).performClick();
        assertEquals(1, list.getCurrentIndex());
        assertEquals(new ArrayList<String>(), deliver());
    }

    @Test
    public void theInfoItemShowsWhatTheLookupReadFromTheStandIn() throws Exception {
        int row = 0;
        PlaylistAdapter adapter = (PlaylistAdapter) rows.getAdapter();
        // Finds the first row whose track type matches this station's lookup type.
        while (adapter.getItem(row).source != AudioItem.TrackType.fromString(lookup))
            row++;
        AudioItem item = adapter.getItem(row);
        // A long click opens a list dialog, and its first entry is clicked.
        assertTrue(rows.getChildAt(row).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(null, 0, 0);
        Dialog dialog = null;
        // Polls in real time as well as looper time, up to 20 s, until a showing dialog contains
        // the info text view.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle(0);
            dialog = ShadowDialog.getLatestDialog();
            if (dialog.findViewById(2131296534) != null && dialog.isShowing())
                break;
        }
        assertNotNull(dialog.findViewById(2131296534));
        String shown = text(dialog.getWindow().getDecorView(), 2131296534);
        assertTrue(text(dialog.getWindow().getDecorView(), 2131296581).startsWith(item.title));
        // The expected lines are formatted from the app's own strings: one with 16 and 16000 for
        // every row, and one with the listener limit for a stream or the tone file's byte length
        // otherwise.
        assertTrue(shown, shown.contains(activity.getString(2131558717, 16, 16000)));
        assertTrue(shown, shown.contains(activity.getString(2131558716,
                item.source == AudioItem.TrackType.STREAM ? MAX_LISTENERS : (int) TONE.length())));
    }

    @Test
    public void refreshExpandsAndSavesTheList() {
        // The saved file is named after the screen's simple class name, in the app's files
        // directory.
        File saved = new File(app.getFilesDir(), screen.getSimpleName() + "_playlist.json");
        // The options menu shows the refresh item only for an expandable list.
        assertEquals(expandable, shadowOf(activity).getOptionsMenu().findItem(2131296498) != null);
        if (!expandable)
            return;
        assertTrue(shadowOf(activity).clickMenuItem(2131296498));
        // Deleted after the click but before deliver, so only the EXPAND that deliver runs can
        // write it again.
        saved.delete();
        List<String> sent = deliver();
        // EXPAND is the first action sent.
        assertEquals(PACKAGE + screen.getSimpleName() + ".PlaylistManager.action.EXPAND", sent.get(0));
        assertTrue(saved.exists());
        assertEquals("SAVED", app.getSharedPreferences(PACKAGE + screen.getSimpleName() + ".PlaylistManager",
                Context.MODE_PRIVATE).getString("STATUS", null));
        layOut(rows);
        // After expanding, the row count still equals the number of expected titles.
        assertEquals(titles.length, rows.getChildCount());
    }

    /** The host's part: hands the intents the app started to AudioService and the playlist services. */
    private List<String> deliver() {
        List<String> actions = new ArrayList<String>();
        // The first idle runs posted work that may start services; idling after each delivery
        // picks up services started while handling the previous one.
        idle(0);
        for (Intent intent; (intent = shadowOf((Application) app).getNextStartedService()) != null; idle(0)) {
            actions.add(intent.getAction());
            try {
                // Intents for any other class have their action recorded but are not run.
                Class<?> target = Class.forName(intent.getComponent().getClassName());
                if (target == AudioService.class) {
                    service.onStartCommand(intent, 0, 1);
                } else if (IntentService.class.isAssignableFrom(target)) {
                    IntentService manager = managers.get(target);
                    if (manager == null)
                        managers.put(target, manager = (IntentService) Robolectric
                                .buildService(target.asSubclass(IntentService.class)).create().get());
                    // onHandleIntent is protected, so it is called by reflection; the request
                    // finishes before deliver moves on.
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(manager, intent);
                }
            } catch (ReflectiveOperationException e) {
                // Wraps reflection failures so the test fails with the cause attached.
                throw new AssertionError(e);
            }
        }
        return actions;
    }

    private static void idle(long millis) {
        // idleFor advances the main looper clock and runs the tasks due by then; idle(0) runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void layOut(View view) {
        // An exact 480 by 4000 size, so every row is laid out as a child.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
    }

    private static String text(View parent, int id) {
        // The cast fails if the view is not a TextView, and a missing id fails with
        // NullPointerException.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
