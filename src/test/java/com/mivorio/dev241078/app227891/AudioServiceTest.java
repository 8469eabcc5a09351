/*
 * Tests AudioService by calling onStartCommand with its own action strings and watching the local
 * broadcasts it sends. The STATE extra of each STATE_CHANGED is appended to states, and
 * assertStates compares the states seen since the last clear. ShadowMediaPlayer gives every URL
 * 5000 ms of audio after 100 ms of preparing, so send's 200 ms of looper time is enough to reach
 * Playing, and 5200 ms more runs a track to completion. Before each test a three-track playlist is
 * built and set on the service.
 */
package com.mivorio.dev241078.app227891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String[] URLS = {"http://localhost:8000/a.mp3", "http://localhost:8000/b.mp3", "http://localhost:8000/c.mp3"};
    private static final String EXTRA = "com.mivorio.dev241078.app227891.extra.";

    private final List<String> states = new ArrayList<String>();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The host's part: each URL plays for 5 s after 100 ms of preparing.
        for (String url : URLS)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 100));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Titles A, B and C; the first and last tracks are streams and the middle one a file.
        playlist = new Playlist.PlaylistExpander("Radio14678/radio_playlist", "Radio14678")
                .addTracks(URLS, new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"stream", "file", "stream"})
                .build();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction("com.mivorio.dev241078.app227891.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                // Only state changes are recorded in states; every matching broadcast goes into
                // broadcasts.
                if (intent.getAction().endsWith("STATE_CHANGED"))
                    states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }, filter);
        service.setPlaylist(playlist);
    }

    @Test
    public void playGoesPreparingToPlayingAndTransportChangesStateAndTrack() {
        send(service.getPlayAction(), 1);
        assertStates("Preparing", "Playing");
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals("B", service.getNowPlayingText());
        assertTrue(received("TRACK_CHANGED") && received("NOW_PLAYING_TEXT_CHANGED"));
        // Moves the looper clock 1 s into playback, enough for a position update and a position of
        // at least 1000 ms.
        idle(1000);
        assertTrue(received("POSITION_CHANGED"));
        assertTrue(service.getPosition() >= 1000);

        send(service.getPauseAction(), -1);
        assertStates("Paused");
        // Play on the same paused track gives only Playing, with no new Preparing.
        send(service.getPlayAction(), 1);
        assertStates("Playing");

        send(service.getNextAction(), -1);
        assertStates("Preparing", "Playing");
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertStates("Preparing", "Playing");
        assertSame(playlist.getItem(1), service.getCurrentItem());

        send(service.getStopAction(), -1);
        assertStates("Stopped");
        // After stop the service reports position -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        states.clear();
        // 5200 ms covers the rest of the 5000 ms track and the 100 ms prepare of the track that
        // follows.
        idle(5200);
        assertStates("Preparing", "Playing");
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(5200);
        assertStates("Preparing", "Playing");
        // ALL_TRACKS after the last track (index 2) starts again at index 0.
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        states.clear();
        idle(5200);
        assertStates("Stopped");
    }

    @Test
    public void anUnplayableUrlGivesAnError() {
        // Setting the data source for this URL throws, so play ends in Stopped and an ERROR naming
        // the URL.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[0]), new IOException("unreachable"));
        send(service.getPlayAction(), 0);
        assertStates("Stopped");
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.mivorio.dev241078.app227891.broadcast.ERROR", error.getAction());
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(URLS[0]));
    }

    @Test
    public void aPlayForAListNoLongerHeldReloadsItAndPlaysWhenItIsLoaded() {
        // With no list held, the play intent carries the list's id and a PendingIntent that loads
        // it.
        service.setPlaylist(null);
        Intent load = new Intent("com.mivorio.dev241078.app227891.Radio14678.PlaylistManager.action.LOAD", null,
                service, Radio14678_PlaylistManager.class);
        Intent play = new Intent(service.getPlayAction(), null, service, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        idle(0);
        // The service fires the load intent instead of playing, so the manager start is the next
        // started service and no state has changed yet.
        assertEquals(load.getAction(), shadowOf(service.getApplication()).getNextStartedService().getAction());
        assertStates();

        // Handing the loaded list to the service plays the track index kept from the play intent.
        AudioService.onPlaylistLoaded(playlist);
        idle(200);
        assertStates("Preparing", "Playing");
        assertSame(playlist, service.getPlaylist());
        assertEquals(2, playlist.getCurrentIndex());
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        // A negative index sends the intent without TRACK_INDEX.
        if (index >= 0)
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        states.clear();
        service.onStartCommand(intent, 0, 1);
        // 200 ms is more than the 100 ms prepare, so a play reaches Playing before send returns.
        idle(200);
    }

    private void idle(long millis) {
        // Advances the main looper's clock, running everything due by then, including media player
        // callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private boolean received(String name) {
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith("." + name))
                return true;
        return false;
    }

    private void assertStates(String... expected) {
        assertEquals(Arrays.asList(expected), states);
        // Clears so the next check sees only later states.
        states.clear();
    }
}
