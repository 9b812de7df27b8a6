/*
 * Declares the callback that AudioCacheMap uses to report each item's status change, keyed by
 * source URI.
 */
package com.torvalin.djrelademicinta;

/**
 * What the audio cache offers its clients.
 */
public interface AudioCacheApi {

	interface StatusListener {
		void onStatusChanged(String sourceUri, CacheItem.Status status);
	}
}
