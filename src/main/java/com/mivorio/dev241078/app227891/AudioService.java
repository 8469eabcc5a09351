package com.mivorio.dev241078.app227891;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

import unnamed.LocalBinder;
import unnamed.LocalBroadcaster;

/**
 * Plays the current item of the playlist it is given through a MediaPlayer: streams and remote
 * files by URL, assets from folder + "/" + uri. Screens bind it (action START) and send it commands
 * with startService; it answers with local broadcasts. It keeps the very Playlist instance it is
 * given, so index and state are shared with the screen that handed it over.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The screens read the STATE extra back with PlayerState.valueOf, so the names are exact. */
    public enum PlayerState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev241078.app227891.audio.action.";
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_TOGGLE_PLAYBACK = ACTION_PREFIX + "TOGGLE_PLAYBACK";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    public static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    public static final String ACTION_SKIP = ACTION_PREFIX + "SKIP";
    public static final String ACTION_REWIND = ACTION_PREFIX + "REWIND";
    public static final String ACTION_FORWARD = ACTION_PREFIX + "FORWARD";
    public static final String ACTION_ADD = ACTION_PREFIX + "ADD";
    public static final String ACTION_MANUAL = ACTION_PREFIX + "MANUAL";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev241078.app227891.broadcast.";
    public static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app227891.extra.";
    public static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    public static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /** Rewind and forward move the position by this many milliseconds. */
    public static final int SEEK_STEP_MILLISECS = 10000;
    private static final int POSITION_INTERVAL_MILLISECS = 1000;
    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    /** The running service, for the static hooks of the playlist services. */
    private static volatile AudioService instance;

    /** Written by the screens (always 3) and sent back with every state broadcast. */
    public int playerType;

    private final LocalBinder<AudioService> binder = new LocalBinder<AudioService>(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcaster broadcaster;
    private MediaPlayer mediaPlayer;
    private PlayerState playerState = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText;
    private boolean autoStart;
    /** Set when a playlist service expanded the list held here; a later PLAY reloads it. */
    private boolean playlistReplaced;
    /** The playlist id and track a PLAY waits for while its playlist is being reloaded. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerState == PlayerState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLISECS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcaster.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this)
            instance = null;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null)
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();

            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action))
                handlePlay(intent);
            else if (ACTION_TOGGLE_PLAYBACK.equals(action))
                handleTogglePlayback(intent);
            else if (ACTION_PAUSE.equals(action))
                pause();
            else if (ACTION_STOP.equals(action))
                stopPlayback();
            else if (ACTION_NEXT.equals(action) || ACTION_ADD.equals(action) || ACTION_MANUAL.equals(action))
                moveTo(true, Playlist.PlaylistAddMode.MANUAL);
            else if (ACTION_PREVIOUS.equals(action))
                moveTo(false, Playlist.PlaylistAddMode.MANUAL);
            else if (ACTION_SKIP.equals(action))
                moveTo(true, Playlist.PlaylistAddMode.AUTOMATIC);
            else if (ACTION_REWIND.equals(action))
                seekBy(-SEEK_STEP_MILLISECS);
            else if (ACTION_FORWARD.equals(action))
                seekBy(SEEK_STEP_MILLISECS);
        }
        return START_NOT_STICKY;
    }

    // ----- Action names -----

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getTogglePlayAction() {
        return ACTION_TOGGLE_PLAYBACK;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    public String getForwardAction() {
        return ACTION_FORWARD;
    }

    public String getAddAction() {
        return ACTION_ADD;
    }

    public String getManualAction() {
        return ACTION_MANUAL;
    }

    // ----- State for the screens -----

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the given instance: the screen and the service share its index and modes. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        playlistReplaced = false;
        if (autoStart && playlist != null && playerState == PlayerState.Stopped)
            playIndex(playlist.getCurrentIndex() < 0 ? 0 : playlist.getCurrentIndex());
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    /** The position in the current track in ms, or -1 when there is none. */
    public int getPosition() {
        if (mediaPlayer != null && (playerState == PlayerState.Playing || playerState == PlayerState.Paused))
            return mediaPlayer.getCurrentPosition();
        return -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** True while a track is being prepared or played. */
    public boolean isPlaying() {
        return playerState == PlayerState.Playing || playerState == PlayerState.Preparing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.source == AudioItem.TrackType.STREAM;
    }

    /** True when the service holds a current track. */
    public boolean hasTrack() {
        return currentItem != null;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The mode lives in the playlist, which the screen and the service share. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    /** With auto start on, a playlist handed over while stopped starts playing at once. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** Stops and releases the player; the current track is kept. */
    public void stopPlayback() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        stopForeground(true);
        setState(PlayerState.Stopped);
    }

    // ----- Hooks for the playlist services -----

    /** A playlist service loaded a fresh list; a PLAY waiting for its id plays it now. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;

        if (service != null && playlist != null)
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeUpLoadedPlaylist(playlist);
                }
            });
    }

    /**
     * A playlist service expanded the given list (the list before expansion). If it is the one held
     * here, the next PLAY that names its id reloads it from its file.
     */
    public static void onPlaylistExpanded(final Playlist original) {
        final AudioService service = instance;

        if (service != null && original != null)
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.playlist == original)
                        service.playlistReplaced = true;
                }
            });
    }

    private void takeUpLoadedPlaylist(Playlist loaded) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            int index = pendingTrackIndex;

            pendingPlaylistId = null;
            playlist = loaded;
            playlistReplaced = false;
            playIndex(index >= 0 ? index : Math.max(loaded.getCurrentIndex(), 0));
        }
    }

    // ----- Commands -----

    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

        if (playlistId != null && loadIntent != null
                && (playlist == null || playlistReplaced || !playlistId.equals(playlist.id))) {
            // The list this track belongs to is not held here any more: reload it and play the
            // track when onPlaylistLoaded hands it over.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException canceledException) {
                pendingPlaylistId = null;
                broadcastError(canceledException.toString());
            }
            return;
        }
        if (playerState == PlayerState.Paused && isHeldTrack(index)) {
            resume();
            return;
        }
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        playIndex(index >= 0 ? index : (playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : -1));
    }

    private void handleTogglePlayback(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);

        if (playerState == PlayerState.Playing && isHeldTrack(index))
            pause();
        else
            handlePlay(intent);
    }

    /**
     * True when a request names no track or the track the player holds. The screens set the
     * shared list's index before they send, so the index alone can't tell.
     */
    private boolean isHeldTrack(int index) {
        return index < 0 || (playlist != null && AudioItem.areSame(playlist.getItem(index), currentItem));
    }

    private void pause() {
        if (mediaPlayer != null && playerState == PlayerState.Playing) {
            mediaPlayer.pause();
            handler.removeCallbacks(positionUpdater);
            stopForeground(true);
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        if (mediaPlayer != null && playerState == PlayerState.Paused)
            start();
    }

    /** Starts the prepared or paused player, in the foreground, with position broadcasts. */
    private void start() {
        mediaPlayer.start();
        setState(PlayerState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
        handler.post(positionUpdater);
    }

    private void seekBy(int milliseconds) {
        if (mediaPlayer != null && !isStreaming()
                && (playerState == PlayerState.Playing || playerState == PlayerState.Paused)) {
            int position = Math.max(0, mediaPlayer.getCurrentPosition() + milliseconds);
            int duration = mediaPlayer.getDuration();

            if (duration > 0 && position > duration)
                position = duration;
            mediaPlayer.seekTo(position);
            broadcastPosition();
        }
    }

    // ----- Track order -----

    /**
     * Moves by the playlist's shuffle and repeat modes, as the user (MANUAL) or as the end of a
     * track (AUTOMATIC) does, and plays the track it lands on. A user's move that ends where it
     * started leaves the player alone; the end of the list stops it.
     */
    private void moveTo(boolean forward, Playlist.PlaylistAddMode mode) {
        if (playlist == null)
            return;
        int index = playlist.getCurrentIndex();

        if (forward)
            playlist.next(mode);
        else
            playlist.previous(mode);
        if (mode == Playlist.PlaylistAddMode.AUTOMATIC || playlist.getCurrentIndex() != index)
            playIndex(playlist.getCurrentIndex());
    }

    // ----- Playback -----

    /** Starts the track at index of the playlist; an index out of range stops playback. */
    private void playIndex(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            stopPlayback();
            return;
        }
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        broadcastTrackChanged();
        setNowPlayingText(pendingTitle != null && !pendingTitle.isEmpty() ? pendingTitle : titleOf(currentItem));
        pendingTitle = null;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(assetPath(playlist.folder, currentItem.uri));

                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                mediaPlayer.setDataSource(currentItem.uri);
            }
            setState(PlayerState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException exception) {
            releasePlayer();
            stopForeground(true);
            setState(PlayerState.Stopped);
            broadcastError(currentItem.uri + ": " + exception.getMessage());
        }
    }

    /** Folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder gives the uri. */
    private static String assetPath(String folder, String uri) {
        return (folder == null || folder.isEmpty()) ? uri : folder + "/" + uri;
    }

    private static String titleOf(AudioItem item) {
        return (item.title != null && !item.title.isEmpty()) ? item.title : item.uri;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        if (player == mediaPlayer)
            start();
    }

    /** Moves on by the repeat and shuffle modes: the same track, the next one, or a stop. */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (player == mediaPlayer) {
            if (playlist != null)
                moveTo(true, Playlist.PlaylistAddMode.AUTOMATIC);
            else
                stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (player == mediaPlayer) {
            String uri = currentItem != null ? currentItem.uri : "";

            stopPlayback();
            broadcastError(uri + ": MediaPlayer error " + what + " (" + extra + ")");
        }
        return true;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private Notification buildNotification() {
        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    NOTIFICATION_CHANNEL, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .build();
    }

    // ----- Broadcasts -----

    private void setState(PlayerState state) {
        playerState = state;
        if (playlist != null)
            playlist.playerState = state;

        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;

        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPosition() {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, Math.max(getPosition(), 0));
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        broadcaster.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
