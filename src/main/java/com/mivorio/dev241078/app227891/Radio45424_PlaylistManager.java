/*
 * Runs playlist work on the single worker thread of an IntentService: LOAD reads a playlist file
 * and checks its age, EXPAND builds a larger playlist from string-array resources, and SAVE writes
 * the current playlist to a file. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static queries can read progress from any Context, and each
 * outcome is sent as a local broadcast. The static currentPlaylist is shared with callers, and the
 * worker replaces it only after a load or expansion succeeds. CANCEL is acted on in
 * onStartCommand, on the main thread, through volatile flags that the worker checks.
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

import com.mivorio.dev241078.app227891.Playlist.PlaylistExpander;
import com.mivorio.dev241078.app227891.Playlist.PlaylistLoader;

import unnamed.LocalBroadcaster;
import unnamed.PlaylistStatus;

public class Radio45424_PlaylistManager extends IntentService {

	/**
	 * Every action name, every broadcast name and the preference file name are built from this
	 * prefix; the preference file name drops the trailing dot.
	 */
	private static final String ACTION_PREFIX="com.mivorio.dev241078.app227891.Radio45424.PlaylistManager.";

	/**
	 * Shared by every instance and by callers through the static accessors; the worker writes it
	 * only after a load or expansion ends without cancellation.
	 */
	private static Playlist currentPlaylist=null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader loader=null;
	private volatile PlaylistExpander expander=null;
	private volatile boolean cancelled=false;
	/**
	 * Mirrors the last value written to preferences, and is what broadcasts report in their STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

	private LocalBroadcaster broadcaster=null;

	public Radio45424_PlaylistManager() {
		super("Radio45424_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so the file is read however
	 * old it is; an intent without this extra would use one day instead.
	 */
	static Intent createLoadIntent(Context ctx,String filename) {
		Intent intent;

		intent=new Intent(ACTION_PREFIX+"action.LOAD",null,ctx,Radio45424_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME",filename);
		intent.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS",0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist=pl;
	}

	/**
	 * Reads the status the worker persisted, so callers without a service reference can query it;
	 * returns UNKNOWN if the preference file or key is absent.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;

		prefs=ctx.getSharedPreferences("com.mivorio.dev241078.app227891.Radio45424.PlaylistManager",Context.MODE_PRIVATE);
		if(prefs!=null&&prefs.contains("STATUS")) {
			status=PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void setStatus(PlaylistStatus newStatus) {

		// Save status.
		status=newStatus;
		saveStatusPref("STATUS",newStatus);
	}

	private void saveStatusPref(String key,PlaylistStatus status) {
		SharedPreferences prefs;

		// Dropping the last character removes the trailing dot of ACTION_PREFIX, which gives the
		// same file name that getStatus reads.
		prefs=getSharedPreferences(ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1),Context.MODE_PRIVATE);
		if(prefs!=null) {
			SharedPreferences.Editor editor;

			editor=prefs.edit();
			if(editor!=null) {
				editor.putString(key,status.name());
				// commit() writes synchronously, so the value is stored before the worker moves on
				// and a static query sees it.
				editor.commit();
			}
		}
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status;

		status=getStatus(ctx);
		return ((status==PlaylistStatus.LOADING)||(status==PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx)==PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status;

		status=getStatus(ctx);
		return ((status==PlaylistStatus.SAVING)||(status==PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster=LocalBroadcaster.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader being used for a save is left to finish; only a loading loader is marked
		// cancelled, by setting its state directly.
		if(status!=PlaylistStatus.SAVING) {
			if(loader!=null&&(loader.isRunning()||loader.isPending())) {
				loader.state=PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander!=null&&(expander.isPending()||expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent!=null) {
			String action,filename;

			action=intent.getAction();
			if((ACTION_PREFIX+"action.LOAD").equals(action)) {
				// Status becomes LOADING before the filename is checked, so a missing name still
				// passes through LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				filename=intent.getStringExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME");
				// 86400000 ms is one day; createLoadIntent sets 0 instead, which accepts a file of
				// any age.
				long age=intent.getLongExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
				if(filename!=null&&!"".equals(filename)) {
					Playlist pl;
					Intent msg;

					// loadPlaylist returns a playlist only on its FRESH path; otherwise it leaves
					// STALE, NOT_FOUND, ERROR_LOADING or, after a cancel, LOADING.
					pl=loadPlaylist(filename,age);

					// Check cancelled.
					if(cancelled||(loader!=null&&loader.isCancelled())||(expander!=null&&expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else {
						// A stale, missing or unreadable file lands here, and the STATUS extra
						// tells receivers which.
						if(pl==null) {
							msg=new Intent();
							msg.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED");
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							msg.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS",status.name());
							msg.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME",filename);
							broadcaster.sendBroadcast(msg);
						} else {
							// Broadcast that the playlist is loaded.
							if(pl!=null) {
								msg=new Intent();
								msg.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_LOADED");
								msg.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist=pl;	// only set when fully loaded
								msg.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME",filename);
								msg.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.PLAYLIST_ID",pl.id);
								broadcaster.sendBroadcast(msg);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			} else if((ACTION_PREFIX+"action.EXPAND").equals(action)) {
				Playlist pl,newPlaylist;
				String playlistId;

				// Expansion works on the current playlist, and its id is kept in playlistId so
				// that failure broadcasts can name it.
				setStatus(PlaylistStatus.EXPANDING);
				pl=currentPlaylist;
				if(pl!=null) {
					playlistId=pl.id;
					newPlaylist=null;
					// Each id must name a string-array resource, and the four arrays are handed to
					// addTracks together.
					int filesId=intent.getIntExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILES_RES_ID",0);
					int titlesId=intent.getIntExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TITLES_RES_ID",0);
					int descriptionsId=intent.getIntExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					int trackTypesId=intent.getIntExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					filename=intent.getStringExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off, but a null one still reads the flag, and
					// savePlaylist then reports ERROR_SAVING for the missing name.
					boolean saveAfterExpanding="".equals(filename)?false:intent.getBooleanExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);

					// A cancel that arrived before the expander was built is reported here, and
					// the status it sets keeps the later cancel check from broadcasting a second
					// time.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,pl.id);
					} else {
						if(pl!=null) {
							Resources res=getResources();
							if(res!=null) {
								// Kept in the field so onStartCommand and onDestroy can cancel it
								// while addTracks runs; the copied description, author, image and
								// category carry the old playlist's details into the new one.
								expander=new PlaylistExpander(pl.id,pl.name);
								if(expander!=null) {
									String[] files,titles,descriptions,trackTypes;

									files=res.getStringArray(filesId);
									titles=res.getStringArray(titlesId);
									descriptions=res.getStringArray(descriptionsId);
									trackTypes=res.getStringArray(trackTypesId);
									expander.description=pl.description;
									expander.author=pl.author;
									expander.imageUrl=pl.imageUrl;
									expander.category=pl.category;
									newPlaylist=expander.addTracks(files,titles,descriptions,trackTypes).build();
								}
							}
						}
					}

					// Check cancelled.
					if(cancelled||(expander!=null&&expander.isCancelled())) {
						if(status!=PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null,playlistId);
						}
					} else {
						if(newPlaylist!=null) {
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(pl);

							// Broadcast that the playlist is expanded.
							if(newPlaylist!=null) {
								Intent msg;

								msg=new Intent();
								msg.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED");
								msg.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist=newPlaylist;	// only set when fully expanded
								msg.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.PLAYLIST_ID",newPlaylist.id);
								broadcaster.sendBroadcast(msg);
							}

							// Save the expanded playlist if requested.
							if(saveAfterExpanding) {
								// Runs on the same worker thread, so SAVING follows EXPANDED and
								// the save gets its own broadcast.
								savePlaylist(newPlaylist,filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,playlistId);
						}
					}
				} else {
					// There is no current playlist to expand, so the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if((ACTION_PREFIX+"action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename=intent.getStringExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds at this moment; a null playlist or filename
				// is reported as ERROR_SAVING.
				savePlaylist(currentPlaylist,filename);
			} else if((ACTION_PREFIX+"action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		// IntentService runs onStartCommand on the main thread before queueing the intent, so a
		// CANCEL acts here at once instead of waiting behind the job in onHandleIntent. The flag
		// stays set for the rest of this instance's life.
		if(intent!=null&&(ACTION_PREFIX+"action.CANCEL").equals(intent.getAction())) {
			cancelled=true;
			if(loader!=null) {
				loader.state=PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander!=null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return (super.onStartCommand(intent,flags,startId));
	}

	private Playlist loadPlaylist(String filename,long age) {
		Playlist pl;

		pl=null;
		loader=new PlaylistLoader();
		if(loader!=null) {
			try {
				long now;

				// The time is taken before the load, so time spent loading is not counted in the
				// file's age.
				now=System.currentTimeMillis();
				// load can leave the loader cancelled or failed without throwing; a cancelled load
				// that has not failed sets no status here, which leaves LOADING for onHandleIntent
				// to turn into CANCELLED_LOADING.
				loader.load(this,filename);

				// Continue only if neither cancelled nor failed.
				if(!loader.isCancelled()&&!loader.hasFailed()) {
					long fileAge;

					fileAge=now-loader.timestamp;
					// Example: with age 86400000 and a timestamp two hours old, fileAge is
					// 7200000, so the file is FRESH; a timestamp later than now gives a negative
					// fileAge and STALE.
					if(age<=0||(fileAge>=0&&fileAge<=age)) {

						// New enough, so read it.
						pl=loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Hand the loaded playlist to AudioService.
						AudioService.onPlaylistLoaded(pl);
					} else {

						// Too old.
						setStatus(PlaylistStatus.STALE);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {

				// Doesn't exist.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {

				// Failure.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (pl);
	}

	/**
	 * Ends with a PLAYLIST_SAVED broadcast on success; otherwise it sets ERROR_SAVING and
	 * broadcasts an error, also when pl or filename is null or empty.
	 */
	private void savePlaylist(Playlist pl,String filename) {
		boolean saved;

		saved=false;
		if(pl!=null&&filename!=null&&!"".equals(filename)) {

			// We're going to need a loader.
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees status SAVING and leaves this loader
			// running.
			loader=new PlaylistLoader(pl);
			if(loader==null) {
				return;
			}

			// Save it.
			try {
				loader.save(this,filename);

				// Success.
				setStatus(PlaylistStatus.SAVED);
				saved=true;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		if(saved) {
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent msg;

		msg=new Intent();
		msg.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_SAVED");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME",filename);
		broadcaster.sendBroadcast(msg);
	}

	/**
	 * STATUS carries the status set just before the call, which is how receivers tell the kinds of
	 * failure apart; FILENAME and PLAYLIST_ID are added only when they are known.
	 */
	private void broadcastError(String filename,String playlistId) {
		Intent msg;

		msg=new Intent();
		msg.setAction(ACTION_PREFIX+"broadcast.ERROR");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.STATUS",status.name());
		if(filename!=null) {
			msg.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.FILENAME",filename);
		}
		if(playlistId!=null) {
			msg.putExtra("com.mivorio.dev241078.app227891.PlaylistManager.extra.PLAYLIST_ID",playlistId);
		}
		broadcaster.sendBroadcast(msg);
	}
}
