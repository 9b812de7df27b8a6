/*
 * Plain mutable record without locking. AudioCacheMap hands out the objects it stores, and copy
 * makes an independent one for merging.
 */
package com.torvalin.djrelademicinta;

/**
 * One entry of an AudioCacheMap: the source URI it is keyed by, the name of its file inside the
 * cache directory, its status, its download progress and whether it is pinned.
 */
public class CacheItem {

	public enum Status {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public final String key;
	/**
	 * Empty means no file: isCached and eviction test its length, and getItemFile then returns an
	 * empty path.
	 */
	public String filename = "";
	public Status status = Status.READY;
	public int progress;
	public boolean pinned;

	CacheItem(String key) {
		this.key = key;
	}

	/**
	 * The item for a key the cache doesn't hold.
	 */
	public static CacheItem empty() {
		return new CacheItem("");
	}

	CacheItem copy() {
		CacheItem item = new CacheItem(key);
		item.filename = filename;
		item.status = status;
		item.progress = progress;
		item.pinned = pinned;
		return item;
	}
}
