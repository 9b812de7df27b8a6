/*
 * Each intent runs on the IntentService worker thread. onStartCommand puts the service in the
 * foreground before the intent is queued. The map must already be registered through
 * AudioCacheService.putCache; a name with no registered map ends in ERROR. The result broadcast
 * carries only FILENAME, not the start intent's other extras.
 */
package com.torvalin.djrelademicinta;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's private file
 * of that name, in the foreground, and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * AudioCacheUpdater uses 2, so both services can be in the foreground at once with separate
	 * notifications.
	 */
	static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification that the cache's file services show while they work in the foreground.
	 */
	static Notification createNotification(Context context) {
		// The builder only names the channel audio_cache; it does not create it.
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setOnlyAlertOnce(true)
			.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start, before the intent is queued, so the service is
		// already in the foreground when onHandleIntent begins.
		startForeground(NOTIFICATION_ID, createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.djrelademicinta.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent resultIntent = new Intent("com.example.djrelademicinta.AudioCacheSaver.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.example.djrelademicinta.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
		// Removes the notification along with the foreground state after each intent.
		stopForeground(true);
	}
}
