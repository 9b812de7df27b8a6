/*
 * Runs on the IntentService worker thread, one intent at a time, and always ends with exactly one
 * local broadcast whose action ends in the result name.
 */
package com.torvalin.djrelademicinta;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME, registers its map with AudioCacheService.putCache
 * and reports LOADED, FILE_NOT_FOUND or ERROR; every broadcast carries the start intent's extras,
 * MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.djrelademicinta.extra.FILENAME");
		File file = getFileStreamPath(filename);
		// Stays FILE_NOT_FOUND when the file is absent, so no map is created or registered in that
		// case.
		String result = "FILE_NOT_FOUND";
		if (file.exists()) {
			// The map has no delete listener. If the file lists more unpinned items than the
			// default size, load evicts the oldest ones and deletes their files, and nothing
			// reports it.
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			try {
				map.load(this, filename);
				// Registered only after load returns, so a map that failed partway through is
				// never published.
				AudioCacheService.putCache(filename, map);
				result = "LOADED";
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent resultIntent = new Intent("com.example.djrelademicinta.AudioCacheLoader.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
