/*
 * Cache entries live in a LinkedHashMap kept in access order, so iteration starts at the least
 * recently used entry. Every setter goes through obtain, which creates a missing entry and may
 * evict another. Status changes are pushed to statusListener. Deletions of evicted files run in
 * FileDeleteTask and are reported to deleteListener. save and load turn the map into and out of a
 * JSON array in an app-private file, and mergeFrom copies items in from another map under a lock
 * taken on each map in turn.
 */
package com.torvalin.djrelademicinta;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * The cache's items by source URI, at most size of them. Items are kept in the order they were
 * last used; past the size the least recently used unpinned item is dropped and its file deleted.
 */
public class AudioCacheMap {

	interface DeleteListener {
		void onFileDeleted(String sourceUri, String path, boolean ok);
	}

	/**
	 * With size 0, add still keeps the new item, because add never evicts the key it just put.
	 * Instead it drops one older unpinned item, so this map can still hold entries.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Read once into a local in notifyStatus and called on whatever thread made the change,
	 * outside the map's lock.
	 */
	AudioCacheApi.StatusListener statusListener;
	/**
	 * Called from FileDeleteTask.onPostExecute, so on the main thread, after an evicted item's
	 * file deletion has been tried.
	 */
	DeleteListener deleteListener;
	/**
	 * The item count above which add starts evicting. Pinned items can keep the count above it.
	 */
	private final int size;
	/**
	 * The third argument, true, selects access order: get and put move an entry to the newest end,
	 * but containsKey, as hasItem uses it, does not.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int size, DeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
	}

	/**
	 * Returns the stored item itself, so the setters change the live object. A new key starts as a
	 * default CacheItem, and adding it may push another item out.
	 */
	private synchronized CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			add(item);
		}
		return item;
	}

	/**
	 * put replaces an item with the same key without growing the map. When the map is over size,
	 * only the first unpinned item other than the new one is removed, so at most one item is
	 * evicted per call. Example: size 2 holding pinned A and unpinned B; adding C removes B. If
	 * every other item is pinned, nothing is removed and the map stays over size.
	 */
	private synchronized void add(CacheItem item) {
		items.put(item.key, item);
		if (items.size() <= size) {
			return;
		}
		Iterator<CacheItem> it = items.values().iterator();
		while (it.hasNext()) {
			final CacheItem eldest = it.next();
			if (!eldest.pinned && !eldest.key.equals(item.key)) {
				it.remove();
				// An item without a file name has no file to delete, and no delete callback fires
				// for it.
				if (eldest.filename.length() > 0) {
					// The path is computed before the task starts, so the callback reports exactly
					// the path that was deleted.
					final String path = new File(getDirectory(), eldest.filename).getAbsolutePath();
					// The item is already out of the map when its file deletion begins on the
					// background thread.
					new FileDeleteTask(new FileDeleteTask.Callback() {
						public void onDeleted(boolean ok) {
							if (deleteListener != null) {
								deleteListener.onFileDeleted(eldest.key, path, ok);
							}
						}
					}).execute(path);
				}
				return;
			}
		}
	}

	/**
	 * obtain takes the lock, but the field write and the listener call happen after the lock is
	 * released.
	 */
	public void setStatus(String key, CacheItem.Status status) {
		obtain(key).status = status;
		notifyStatus(key, status);
	}

	/**
	 * Progress changes fire no notification.
	 */
	public void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	/**
	 * Both fields are set on the same item before the single notification, so a listener reading
	 * the item sees the new progress with the status.
	 */
	public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
		CacheItem item = obtain(key);
		item.progress = progress;
		item.status = status;
		notifyStatus(key, status);
	}

	/**
	 * Pinning only protects the item from later evictions. It cannot bring back an item that was
	 * already dropped.
	 */
	public void setPinned(String key, boolean pinned) {
		obtain(key).pinned = pinned;
	}

	/**
	 * The name is relative to getDirectory, as getItemFile joins them. An empty name makes
	 * isCached false.
	 */
	public void setFilename(String key, String filename) {
		obtain(key).filename = filename;
	}

	private void notifyStatus(String key, CacheItem.Status status) {
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	/**
	 * True even for an item with no file name. Unlike the other lookups, it leaves the access
	 * order unchanged.
	 */
	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	/**
	 * Held and given a file name; the file itself may be gone.
	 */
	public synchronized boolean isCached(String key) {
		// get moves the item to the newest end, so a lookup alone protects it from the next
		// eviction.
		CacheItem item = items.get(key);
		return item != null && item.filename.length() > 0;
	}

	/**
	 * Never null. A missing key yields a fresh empty item that is not added to the map, so
	 * changing that item has no effect on the cache.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The audio files live on external storage, apart from the app-private file that save and load
	 * use for the index.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "djrelademicinta/audio").getAbsolutePath();
	}

	/**
	 * Returns an empty string, not null, when the key is missing or has no file name.
	 */
	public String getItemFile(String key) {
		String path = getItemPath(key);
		return path.length() > 0 ? new File(getDirectory(), path).getAbsolutePath() : "";
	}

	public synchronized String getItemPath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.filename : "";
	}

	/**
	 * A new name on every call, with the URI's file extension.
	 */
	public String createFilename(String key) {
		String extension = "";
		// Example: the segment song.mp3 gives .mp3, and a.tar.gz gives .gz. For .hidden the dot is
		// at index 0 and is rejected, and a URI with no path gives a null segment; both get no
		// extension.
		String segment = Uri.parse(key).getLastPathSegment();
		if (segment != null && segment.lastIndexOf('.') > 0) {
			extension = segment.substring(segment.lastIndexOf('.'));
		}
		return UUID.randomUUID().toString() + extension;
	}

	/**
	 * Copies other's items in; on a key both hold, other's item wins.
	 */
	public void mergeFrom(AudioCacheMap other) {
		CacheItem[] others;
		synchronized (other) {
			others = other.items.values().toArray(new CacheItem[0]);
		}
		synchronized (this) {
			for (CacheItem item : others) {
				add(item.copy());
			}
		}
	}

	/**
	 * Writes the map to the app's private file filename.
	 */
	public synchronized void save(Context context, String filename) throws IOException {
		// The file is opened before the JSON is built and is replaced from the start. Items are
		// written least recently used first, so load restores the same order.
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			JSONArray array = new JSONArray();
			for (CacheItem item : items.values()) {
				JSONObject json = new JSONObject();
				json.put("key", item.key);
				json.put("filename", item.filename);
				// Stored by enum name, which load reads back with valueOf. Renaming a Status
				// constant makes files written before the rename fail to load.
				json.put("status", item.status.name());
				json.put("progress", item.progress);
				json.put("pinned", item.pinned);
				array.put(json);
			}
			out.write(array.toString().getBytes("UTF-8"));
		} catch (JSONException e) {
			throw new IOException(e);
		} finally {
			out.close();
		}
	}

	/**
	 * Adds the items that save wrote to the app's private file filename; a missing file throws
	 * FileNotFoundException, content it can't read IOException.
	 */
	public synchronized void load(Context context, String filename) throws IOException {
		// The whole file is read into memory and the stream is closed before parsing, so bad JSON
		// never leaves it open.
		InputStream in = context.openFileInput(filename);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		try {
			JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				// Items go through add in file order, so the last ones in the file become the most
				// recently used. Items already in the map are kept unless evicted.
				CacheItem item = new CacheItem(json.getString("key"));
				item.filename = json.getString("filename");
				item.status = CacheItem.Status.valueOf(json.getString("status"));
				item.progress = json.getInt("progress");
				item.pinned = json.getBoolean("pinned");
				add(item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
