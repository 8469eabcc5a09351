/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a larger playlist from string-array resources, and SAVE writes the current playlist to a file.
 * The CANCEL action is handled in onStartCommand on the main thread, so it can reach a job that is
 * already running. Each step records a PlaylistStatus twice, in the volatile field and in shared
 * preferences under "STATUS", so other components can query it through the static helpers. The
 * static currentPlaylist holds the last loaded or expanded playlist. EXPAND and SAVE read it, so
 * one of them needs an earlier LOAD or setCurrentPlaylist. Results are reported as local
 * broadcasts carrying the file name, the playlist id or the status name.
 */
package com.mivorio.dev241078.app227891;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.LocalBroadcaster;
import unnamed.PlaylistStatus;

public class Radio14682_PlaylistManager
  extends IntentService
{
  private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev241078.app227891.Radio14682.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app227891.Radio14682.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev241078.app227891.Radio14682.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app227891.Radio14682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev241078.app227891.Radio14682.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_EXTRA_FILENAME = "com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME";
  private static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app227891.PlaylistManager.extra.PLAYLIST_ID";
  private static final String BROADCAST_EXTRA_STATUS = "com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS";
  private static final String PREFERENCES_NAME = "com.mivorio.dev241078.app227891.Radio14682.PlaylistManager";
  /**
   * Static, so it outlives any one service instance. It is replaced only after a successful load
   * or expand, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
   * hence volatile.
   */
  private volatile boolean cancelled;
  private LocalBroadcaster broadcaster;
  /**
   * The worker thread assigns this field and the loader below, while onStartCommand and onDestroy
   * read them on the main thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Radio14682_PlaylistManager()
  {
    super("Radio14682_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the age
   * is positive. An intent without this extra would get the 24-hour default read in onHandleIntent
   * instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev241078.app227891.Radio14682.PlaylistManager.action.LOAD", null, context, Radio14682_PlaylistManager.class);
    intent.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
    intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns a playlist only when the loader finished without being cancelled or failing, and the
   * file is within the age limit. Every other path returns null after setting the status. Example:
   * with a max age of 86400000 and a timestamp 25 hours before now, age is 90000000, so the status
   * becomes STALE and null is returned.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null) {
      return null;
    }
    Playlist playlist = null;
    PlaylistStatus failureStatus;
    try
    {
      // The time is taken before loading, so age is measured from the moment the load began.
      long now = System.currentTimeMillis();
      this.loader.load(this, fileName);
      if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
      {
        long age = now - this.loader.timestamp;
        // a positive maximum age rejects files that are too old or dated in the future
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = this.loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told before onHandleIntent stores the playlist and broadcasts it.
        AudioService.onPlaylistLoaded(playlist);
      }
      else if (this.loader.hasFailed())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      // This catch must come before the IOException catch because FileNotFoundException is a
      // subclass of IOException.
      failureStatus = PlaylistStatus.NOT_FOUND;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      failureStatus = PlaylistStatus.ERROR_LOADING;
    }
    setStatus(failureStatus);
    return playlist;
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev241078.app227891.Radio14682.PlaylistManager.";
  }
  
  /**
   * Reads the persisted status, so it reflects the last setStatus of any instance and returns
   * UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_NAME, 0);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return defaultStatus;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty file name skips the save and goes straight to ERROR_SAVING
   * with an error broadcast. An IOException falls through to the same path.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        // The return keeps a successful save from reaching the error status below.
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
    this.broadcaster.sendBroadcast(intent);
  }
  
  /**
   * Includes the current status name so receivers can tell which failure occurred. The file name
   * and playlist id are added only when they are non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(BROADCAST_EXTRA_STATUS, this.status.name());
    if (fileName != null) {
      intent.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
  }
  
  private void putStatus(String key, PlaylistStatus newStatus)
  {
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, newStatus.name());
        // commit() writes synchronously, so getStatus sees the new value as soon as setStatus
        // returns.
        editor.commit();
      }
    }
  }
  
  /**
   * Keeps the field, which the broadcasts use, in step with the stored value, which the static
   * queries use.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    putStatus("STATUS", newStatus);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * A running expansion also counts as loading.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any intent is handled, because every broadcast helper uses it.
    this.broadcaster = LocalBroadcaster.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // The loader is marked cancelled only when no save is in progress, so a save is left to
    // finish. Running or pending expanders are cancelled either way.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.mivorio.dev241078.app227891.Radio14682.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
      // Falls back to 24 hours when the intent carries no max age.
      long maxAgeMillis = intent.getLongExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // Checked after loading, because onStartCommand may have cancelled the loader or set the
      // flag while the worker was busy.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (playlist != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        // Stored before the broadcast so that receivers calling getCurrentPlaylist see the new
        // playlist.
        currentPlaylist = playlist;
        loadedIntent.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
        loadedIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcaster.sendBroadcast(loadedIntent);
        return;
      }
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, so
      // receivers can tell why nothing was loaded.
      notLoadedIntent.putExtra(BROADCAST_EXTRA_STATUS, this.status.name());
      notLoadedIntent.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
      this.broadcaster.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.mivorio.dev241078.app227891.Radio14682.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion starts from the playlist of an earlier load or of setCurrentPlaylist.
      Playlist source = currentPlaylist;
      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = source.id;
      // The four resource ids default to 0 when absent. Callers must supply real string-array ids,
      // because getStringArray throws Resources.NotFoundException for an id it cannot find.
      int filesResId = intent.getIntExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
      boolean saveAfterExpanding = false;
      // Saving after expansion needs both the flag and a file name that is not the empty string.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expanded = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
        return;
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.expander = new Playlist.PlaylistExpander(source.id, source.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander newExpander = this.expander;
            // Copies the playback state so the expanded playlist keeps the source's shuffle,
            // repeat, index and position.
            newExpander.shuffleMode = source.shuffleMode;
            newExpander.repeatMode = source.repeatMode;
            newExpander.currentIndex = source.currentIndex;
            newExpander.currentPosition = source.currentPosition;
            expanded = newExpander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Checked after build, because a CANCEL may have arrived while tracks were being added.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(source);
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
        expandedIntent.addCategory("android.intent.category.DEFAULT");
        // The expanded playlist replaces the source before the broadcast. An optional save then
        // follows and sends its own SAVED or error broadcast.
        currentPlaylist = expanded;
        expandedIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, expanded.id);
        this.broadcaster.sendBroadcast(expandedIntent);
        if (saveAfterExpanding) {
          savePlaylist(expanded, fileName);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
      return;
    }
    if ("com.mivorio.dev241078.app227891.Radio14682.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // When no current playlist exists, savePlaylist ends with ERROR_SAVING and an error
      // broadcast.
      savePlaylist(currentPlaylist, intent.getStringExtra(BROADCAST_EXTRA_FILENAME));
    }
    // the CANCEL action is handled in onStartCommand
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so the flag and loader state reach
    // the job in progress. stopSelf() then leads to onDestroy. The intent is still passed on to
    // super, and onHandleIntent ignores this action.
    if ((intent != null) && ("com.mivorio.dev241078.app227891.Radio14682.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
