/*
 * The registered map for the file is used when there is one, so the change reaches that map's
 * users at once. Otherwise a temporary map is built from the file, or starts empty when the file
 * is absent, and then saved. The setters run filename, then pinned, then status, so a listener
 * notified by setStatus sees the item already named and pinned. An IOException from load or save
 * leaves the result as ERROR.
 */
package com.torvalin.djrelademicinta;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that belongs to a cache file other than the current one: KEY becomes
 * downloaded and pinned, with PATH's file name, in the cache file AUDIO_CACHE_FILENAME, which is
 * written back. Works in the foreground and reports SAVED or ERROR with the start intent's extras.
 */
public class AudioCacheUpdater extends IntentService {
	/**
	 * Keeps this service's foreground notification apart from AudioCacheSaver's, while both use
	 * the same content.
	 */
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.djrelademicinta.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.djrelademicinta.extra.KEY");
		String path = intent.getStringExtra("com.example.djrelademicinta.extra.PATH");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				// A map made here is never registered and has no listeners, so it exists only for
				// this intent.
				map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				if (getFileStreamPath(filename).exists()) {
					map.load(this, filename);
				}
			}
			// Only the last path element is kept, because item names are relative to the cache
			// directory. The file itself is neither moved nor checked.
			map.setFilename(key, new File(path).getName());
			// Pinned before the status is set, so later adds can't evict the downloaded item.
			map.setPinned(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			// Rewrites the whole file with every item the map now holds.
			map.save(this, filename);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent resultIntent = new Intent("com.example.djrelademicinta.AudioCacheUpdater.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
		stopForeground(true);
	}
}
