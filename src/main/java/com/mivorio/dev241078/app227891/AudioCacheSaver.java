/*
 * Saves an audio cache map to a named file on a worker thread, one request at a time, and reports
 * each outcome (saved, cancelled or error) as a local broadcast carrying the request's extras. On
 * Android O and later, each start command puts the service in the foreground with a quiet
 * notification on its own channel. The foreground state is dropped after each job, on cancel and
 * on destroy. A cancel action is handled on the main thread in onStartCommand and sets the cancel
 * flag that the running save was given, through the shared cacheTask field.
 */
package com.mivorio.dev241078.app227891;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

import unnamed.CancellableTask;
import unnamed.CancelFlag;
import unnamed.LocalBroadcaster;

public class AudioCacheSaver extends IntentService {
	public static final String ACTION_CACHE_SAVED = "com.mivorio.dev241078.app227891.AudioCacheSaver.broadcast.SAVED";
	public static final String ACTION_CACHE_CANCELLED = "com.mivorio.dev241078.app227891.AudioCacheSaver.broadcast.CANCELLED";
	public static final String ACTION_CACHE_ERROR = "com.mivorio.dev241078.app227891.AudioCacheSaver.broadcast.ERROR";
	public static final String ACTION_CACHE_CANCEL = "com.mivorio.dev241078.app227891.AudioCacheSaver.action.CANCEL";

	private static String channelId = "audio_cache";
	private static int notificationId = 2131296313;

	private LocalBroadcaster broadcaster;
	/**
	 * Written by the worker thread in onHandleIntent and read on the main thread in onStartCommand
	 * and onDestroy, so a cancel can reach the save in progress.
	 */
	private CancellableTask cacheTask;
	/**
	 * Tracks whether startForeground was called, so onDestroy and onHandleIntent stop the
	 * foreground state only when it is set.
	 */
	private boolean isForeground = false;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcaster.getInstance(this);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; the channel is low importance, hidden on
		// the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(channelId,
					getString(R.string.title_audio_cache), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	@Override
	public void onDestroy() {
		// Cancels any save still running when the service is torn down.
		if (cacheTask != null) {
			cacheTask.cancel();
			cacheTask = null;
		}

		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev241078.app227891.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
		if (cacheMap == null || fileName == null || fileName.length() <= 0) {
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_CACHE_ERROR);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null && intent.getExtras() != null) {
				broadcast.putExtras(intent.getExtras());
			}
			broadcaster.sendBroadcast(broadcast);
		} else {
			// A fresh flag for each request; the cancel branch in onStartCommand reaches it
			// through this field.
			cacheTask = new CancelFlag();

			try {
				cacheMap.save(this, fileName, cacheTask);
				Intent broadcast;
				// Checked after save returns normally, so a save that stopped because the flag was
				// set is reported as cancelled rather than saved.
				if (cacheTask.isCancelled()) {
					broadcast = new Intent();
					broadcast.setAction(ACTION_CACHE_CANCELLED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						broadcast.putExtras(intent.getExtras());
					}
					broadcaster.sendBroadcast(broadcast);
				} else {
					broadcast = new Intent();
					broadcast.setAction(ACTION_CACHE_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						broadcast.putExtras(intent.getExtras());
					}
					broadcaster.sendBroadcast(broadcast);
				}
			} catch (IOException e) {
				e.printStackTrace();

				// An IOException from the save is reported as an error broadcast, the same action
				// used for a missing cache map or file name.
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_CACHE_ERROR);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					broadcast.putExtras(intent.getExtras());
				}
				broadcaster.sendBroadcast(broadcast);
			}
		}
		// Clears the notification after each job; the next start command puts it back.
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// On O and later, even a cancel request enters the foreground first, before the action
			// is checked.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification notification = new NotificationCompat
						.Builder(getApplicationContext(), channelId)
						.setContentTitle(getString(R.string.notification_audio_cache_preparing))
						.setContentText("")
						.setCategory(Notification.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_notification)
						.setShowWhen(false)
						.build();

				isForeground = true;
				startForeground(notificationId, notification);
			}
			String action = intent.getAction();
			// Cancel is handled here instead of being queued, because queued intents run one at a
			// time and would wait until the current save finished.
			if (action != null && action.equals(ACTION_CACHE_CANCEL)) {
				if (cacheTask != null) {
					cacheTask.cancel();
				}
				stopForeground(true);
				isForeground = false;
				// Ends the service; onDestroy then also cancels the task and drops the foreground
				// state if still set.
				stopSelf();
				return START_NOT_STICKY;
			}
		}
		// Every other intent is passed on here and queued.
		return super.onStartCommand(intent, flags, startId);
	}
}
