/*
 * Runs as an Android service that keeps a map of cached audio items for one cache file at a time,
 * starts downloads through FileDownloader, and saves or loads whole maps through AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, reporting everything as local broadcasts. Maps are
 * handed between components through the static caches table keyed by cache filename, while cache
 * and currentFilename name the active one. A download goes from download() to FileDownloader,
 * whose broadcasts FileDownloaderReceiver turns into item status changes, and statusListener
 * stamps each change so the map counts as unsaved. When activeDownloads falls back to zero the map
 * is saved if changed and the foreground notification is removed. onCreate must run before any
 * broadcast helper, since it sets localBroadcaster and registers all four receivers.
 */
package com.torvalin.djrelademicinta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Name of the cache file the active map belongs to, set by switchToFile. download() stamps it
	 * into each request, so the receivers can tell whether a broadcast concerns the active map.
	 */
	String currentFilename = "";
	/**
	 * Wall-clock milliseconds of the last SAVED broadcast that matched savingFilename;
	 * hasUnsavedChanges compares it with lastChangeTime.
	 */
	private long lastSaveTime;
	/**
	 * Stamped by statusListener on every item status change and after a merge or load, which marks
	 * the map as needing a save.
	 */
	private long lastChangeTime;
	/**
	 * Shared by all instances and created lazily in putCache, so it stays null until the first
	 * registration. The saver intent carries only a filename, so the map to save must already be
	 * registered here.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * File to load once the current save finishes; loadFile clears it when it starts loading that
	 * same name.
	 */
	private String queuedFilename = "";
	/**
	 * Guard against starting a second load of the same file; it is reset to an empty string in
	 * onCreate, on the loader's completion broadcasts and in onDestroy.
	 */
	private String loadingFilename;
	/**
	 * Guard against starting a second save of the same file; only saver broadcasts whose filename
	 * equals it are acted on.
	 */
	private String savingFilename;
	LocalBroadcastManager localBroadcaster;
	/**
	 * Source URIs with a download in flight. The receivers set it back to null once it empties,
	 * which is why isQueued and the remove paths check for null first.
	 */
	private Set<String> pendingDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Count of downloads that posted the foreground notification. Completion paths decrement it
	 * and clamp it at 0, and reaching 0 triggers saveIfChanged and stopForeground.
	 */
	private int activeDownloads;

	/**
	 * Size passed to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Reuses one notification id, so each call replaces the same foreground notification, and the
	 * PROGRESS handler updates it under that same id.
	 */
	private void startForegroundNotification(Notification notification) {
		this.activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Registers a map under a cache filename, or removes the entry when map is null. A null or
	 * empty filename is ignored and does not create the table.
	 */
	public static void putCache(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (caches == null) {
			caches = new ConcurrentHashMap<>();
		}
		if (map != null) {
			caches.put(filename, map);
		} else {
			caches.remove(filename);
		}
	}

	/**
	 * Sets the flag "notfound_" plus the filename in the private preferences named after this
	 * service. apply() writes it asynchronously, and nothing in this class reads the flag back.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Given to every map this service owns, so deletions the map performs come out as DELETED
	 * broadcasts, or as ERROR broadcasts with a message when they fail. It must be declared above
	 * cache, because field initializers run in textual order and cache's initializer reads this
	 * field.
	 */
	private AudioCacheMap.DeleteListener fileDeleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onFileDeleted(
			final String filename,
			final String path,
			boolean ok
		) {
			if (ok) {
				AudioCacheService.this.notifyDeleted(filename, path);
			} else {
				AudioCacheService.this.notifyErrorMessage(
					filename,
					getString(R.string.unable_to_delete_file, path)
				);
			}
		}
	};

	/**
	 * Initial map, made while the object is constructed and before onCreate. onCreate keeps it and
	 * attaches statusListener, replacing it only when it is null or AudioCacheMap.EMPTY.
	 */
	AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);

	/**
	 * Registers mapToSave under filename and starts the saver as a foreground service with only
	 * the filename. It does nothing for an empty name, a null map or the file already being saved.
	 * A save of a different name overwrites savingFilename, so the earlier save's completion
	 * broadcast no longer matches.
	 */
	private void startSaver(String filename, AudioCacheMap mapToSave) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (mapToSave == null) {
			return;
		}
		if (filename.equals(savingFilename)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// Registration has to come before the saver starts, since the saver receives only the
		// name.
		putCache(filename, mapToSave);
		intent.putExtra("com.example.djrelademicinta.extra.FILENAME", filename);
		savingFilename = filename;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Returns null for an empty name or before anything has been registered.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename == null || filename.length() <= 0) {
			return null;
		}
		if (caches != null) {
			return caches.get(filename);
		}
		return null;
	}

	/**
	 * Example: a change stamped at 5000 and a save confirmed at 4000 give true; a SAVED broadcast
	 * at 6000 makes it false. Two stamps in the same millisecond compare equal and count as saved.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves under currentFilename; startSaver ignores an empty name, so nothing is saved before a
	 * file has been chosen.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFilename, cache);
		}
	}

	private void notifyAlreadyInCache(String sourceUri, String destinationPath) {
		Intent intent = new Intent();
		intent.setAction("com.example.djrelademicinta.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.djrelademicinta.extra.FROM_URI", sourceUri);
		intent.putExtra("com.example.djrelademicinta.extra.TO_PATH", destinationPath);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Built once and reused. Callers set content text and progress on this shared builder, so
	 * those values carry into the next build() until they are set again. The channel id matches
	 * the channel made in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
				getApplicationContext(),
				"audio_cache"
			)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	/**
	 * ArraySet keeps one entry per URI, so adding a URI twice leaves a single entry.
	 */
	private void addPendingDownload(String sourceUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(sourceUri);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

	/**
	 * Saves the active map under the given name, which may differ from currentFilename.
	 */
	final void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * Like the two setters below, it does nothing once onDestroy has cleared cache.
	 */
	public final void setItemProgress(String sourceUri, int progress) {
		if (cache != null) {
			cache.setProgress(sourceUri, progress);
		}
	}

	public final void setItemState(String sourceUri, int progress, CacheItem.Status status) {
		if (cache != null) {
			cache.setProgressAndStatus(sourceUri, progress, status);
		}
	}

	public final void setItemStatus(String sourceUri, CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(sourceUri, status);
		}
	}

	final void notifyDownloaded(String sourceUri, String destinationPath) {
		Intent intent = new Intent();
		intent.setAction("com.example.djrelademicinta.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.djrelademicinta.extra.FROM_URI", sourceUri);
		intent.putExtra("com.example.djrelademicinta.extra.TO_PATH", destinationPath);
		localBroadcaster.sendBroadcast(intent);
	}

	// switches to the cache registered for filename, creating and loading it if missing;
	// merges the current cache into it if mergeCurrent is set
	final void switchToFile(String filename, boolean mergeCurrent) {
		// When no map is registered, a fresh empty map becomes current and registered at once and
		// the loader fills it later; mergeCurrent is not used on this path, so the previous map's
		// items are not copied over.
		AudioCacheMap newCache = getCache(filename);
		if (newCache == null) {
			cache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);
			cache.statusListener = statusListener;
			putCache(filename, cache);
			loadFile(filename);
		} else {
			// Listeners are reattached on every switch so status changes and deletions in the
			// adopted map reach this service's broadcasts and dirty tracking.
			newCache.deleteListener = fileDeleteListener;
			newCache.statusListener = statusListener;
			// Merging is skipped when the registered map is already the active one.
			if (mergeCurrent && cache != null && newCache != cache) {
				newCache.mergeFrom(cache);
			}
			cache = newCache;
		}
		currentFilename = filename;
	}

	/**
	 * Returns true when the URI is already queued, already cached with its file present, or a
	 * download was started. It returns false for a null cache, a null or empty URI, or storage
	 * that is not writable.
	 */
	public final boolean download(
		final String sourceUri,
		final boolean overwrite,
		boolean autoPlay,
		PendingIntent autoPlayInitiatorIntent
	) {
		if (isQueued(sourceUri)) {
			return true;
		}
		if (cache != null && sourceUri != null && sourceUri.length() > 0) {
			// The file is checked on disk because a map entry can outlive its file. Example:
			// cached and present gives READY plus ALREADY_IN_CACHE with no download; cached but
			// missing falls through to a fresh download.
			if (!overwrite && cache.isCached(sourceUri)) {
				final String cachePath = cache.getItemFile(sourceUri);
				final File check = new File(cachePath);
				if (check.exists()) {
					cache.setStatus(sourceUri, CacheItem.Status.READY);
					notifyAlreadyInCache(sourceUri, cachePath);
					return true;
				}
			}
			if (StorageState.isWritable()) {
				// Every download that starts raises activeDownloads and posts the foreground
				// notification again. A URI already in pendingDownloads returns above without
				// counting twice.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				cache.setStatus(sourceUri, CacheItem.Status.QUEUED);
				// Creates the cache directory if needed; the result of mkdirs is not checked.
				new File(cache.getDirectory()).mkdirs();
				// The new filename is stored in the map first, because TO_PATH below is read back
				// through getItemFile.
				String tmpFilename = cache.createFilename(sourceUri);
				cache.setFilename(sourceUri, tmpFilename);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.example.djrelademicinta.extra.FROM_URI", sourceUri);
				intent.putExtra("com.example.djrelademicinta.extra.TO_PATH", cache.getItemFile(sourceUri));
				intent.putExtra("com.example.djrelademicinta.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.example.djrelademicinta.extra.AUTOPLAY", autoPlay);
				// Stamps the cache file active at request time, so completion broadcasts are
				// matched against it even after a later switch.
				intent.putExtra("com.example.djrelademicinta.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.example.djrelademicinta.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayInitiatorIntent != null) {
					intent.putExtra("com.example.djrelademicinta.extra.AUTOPLAY_INTENT", autoPlayInitiatorIntent);
				}
				// The downloader always gets OVERWRITE false; the caller's overwrite flag only
				// decides whether the cached-file shortcut above is skipped.
				intent.putExtra("com.example.djrelademicinta.extra.OVERWRITE", false);
				// HTML responses are not accepted as audio:
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.example.djrelademicinta.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				// The DOWNLOADING handler also adds the URI, so the set holds it whichever happens
				// first.
				addPendingDownload(sourceUri);
				return true;
			}
		}
		return false;
	}

	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getDirectory();
		}
		return "";
	}

	/**
	 * Starts the loader for filename, whose result arrives through AudioCacheLoaderReceiver. It
	 * ignores an empty name or a file already loading.
	 */
	final void loadFile(String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (filename.equals(loadingFilename)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.example.djrelademicinta.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(intent);
		if (filename.equals(queuedFilename)) {
			queuedFilename = "";
		}
	}

	/**
	 * Used both by fileDeleteListener and by deleteItem's completion callback.
	 */
	final void notifyDeleted(String sourceUri, String destinationPath) {
		Intent intent = new Intent();
		intent.setAction("com.example.djrelademicinta.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.djrelademicinta.extra.FROM_URI", sourceUri);
		intent.putExtra("com.example.djrelademicinta.extra.TO_PATH", destinationPath);
		localBroadcaster.sendBroadcast(intent);
	}

	public final void setItemPinned(String sourceUri, boolean pinned) {
		if (cache != null) {
			cache.setPinned(sourceUri, pinned);
		}
	}

	/**
	 * Carries an empty FILE and no ERROR_MESSAGE, which is how it differs from notifyErrorMessage.
	 */
	final void notifyError() {
		Intent intent = new Intent();
		intent.setAction("com.example.djrelademicinta.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.djrelademicinta.extra.FILE", "");
		localBroadcaster.sendBroadcast(intent);
	}

	final void notifyErrorMessage(final String itemName, final String message) {
		Intent intent = new Intent();
		intent.setAction("com.example.djrelademicinta.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.djrelademicinta.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.example.djrelademicinta.extra.FILE", itemName);
		localBroadcaster.sendBroadcast(intent);
	}

	final boolean isQueued(String sourceUri) {
		return (pendingDownloads != null && sourceUri != null && pendingDownloads.contains(sourceUri));
	}

	/**
	 * Downloads without overwrite or autoplay.
	 */
	public final boolean downloadFile(String sourceUri) {
		return this.download(sourceUri, false, false, null);
	}

	/**
	 * Returns false for a null cache, an empty URI, unwritable storage or an uncached item, and
	 * otherwise true before the asynchronous delete finishes; a later failure arrives as an ERROR
	 * broadcast. An empty cache path also returns true with nothing changed.
	 */
	public final boolean deleteItem(final String sourceUri) {
		if (cache == null) {
			return false;
		}
		if (sourceUri == null || sourceUri.length() <= 0) {
			return false;
		}
		if (!StorageState.isWritable()) {
			return false;
		}
		if (!cache.isCached(sourceUri)) {
			return false;
		}
		final String cachePath = cache.getItemFile(sourceUri);
		if (cachePath != null && cachePath.length() > 0) {
			File file = new File(cachePath);
			if (file.exists()) {
				// The callback reads AudioCacheService.this.cache when it runs, so it updates
				// whichever map is current at that moment.
				new FileDeleteTask(new FileDeleteTask.Callback() {
					public void onDeleted(boolean ok) {
						if (ok) {
							AudioCacheService.this.cache.setPinned(sourceUri, false);
							// Leaves the item unpinned with status READY, as the missing-file
							// branch does, then broadcasts DELETED.
							AudioCacheService.this.cache.setStatus(sourceUri, CacheItem.Status.READY);
							AudioCacheService.this.notifyDeleted(sourceUri, cachePath);
						} else {
							AudioCacheService.this.notifyErrorMessage(
								sourceUri,
								getString(R.string.unable_to_delete_file, cachePath)
							);
						}
					}
				}).execute(cachePath);
			} else {
				// The file is already gone, so the entry is reset synchronously and no DELETED
				// broadcast is sent.
				cache.setPinned(sourceUri, false);
				cache.setStatus(sourceUri, CacheItem.Status.READY);
			}
		}
		return true;
	}

	/**
	 * Falls back to CacheItem.empty() when there is no active map.
	 */
	public final CacheItem getItem(String sourceUri) {
		if (cache != null) {
			return cache.getItem(sourceUri);
		}
		return CacheItem.empty();
	}

	public final boolean hasItem(String sourceUri) {
		if (cache != null) {
			return cache.hasItem(sourceUri);
		}
		return false;
	}

	public final boolean isCached(String sourceUri) {
		if (cache != null) {
			return cache.isCached(sourceUri);
		}
		return false;
	}

	public final String getItemFile(String sourceUri) {
		if (cache != null) {
			return cache.getItemFile(sourceUri);
		}
		return "";
	}

	public final String getItemPath(String sourceUri) {
		if (cache != null) {
			return cache.getItemPath(sourceUri);
		}
		return "";
	}

	/**
	 * Sent both for normal loads and for merge-and-delete loads.
	 */
	final void notifyLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.djrelademicinta.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.djrelademicinta.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Shared by the saver and loader receivers.
	 */
	final void notifyCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.djrelademicinta.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.djrelademicinta.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Created and registered in onCreate and unregistered and nulled in onDestroy; a non-null
	 * value means the receiver is registered.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Optional second listener, told about each status change after the broadcast; when it is null
	 * that step is skipped.
	 */
	private AudioCacheApi.StatusListener listener;

	/**
	 * Attached to each map made current. Each change stamps lastChangeTime, which is what makes
	 * hasUnsavedChanges true, then broadcasts STATUS_CHANGE.
	 */
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
		@Override
		public void onStatusChanged(final String sourceUri, CacheItem.Status itemState) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.example.djrelademicinta.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status travels as its enum name, the form that SET_ITEM parses back with
			// valueOf.
			intent.putExtra("com.example.djrelademicinta.extra.STATUS", itemState.name());
			intent.putExtra("com.example.djrelademicinta.extra.FILE", sourceUri);
			localBroadcaster.sendBroadcast(intent);
			if (AudioCacheService.this.listener != null) {
				AudioCacheService.this.listener.onStatusChanged(sourceUri, itemState);
			}
		}
	};

	/**
	 * Sets localBroadcaster, which every notify method and statusListener use, so none of them can
	 * run before this.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// On API 26 and later a notification needs a channel; this one has low importance, is
		// hidden on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW
			);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The map built by the field initializer has only the delete listener until statusListener
		// is attached here.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);
		}
		cache.statusListener = statusListener;

		// Each receiver is registered only while its field is null, so a second onCreate on the
		// same object does not register it twice.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.djrelademicinta.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.djrelademicinta.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.djrelademicinta.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.djrelademicinta.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.djrelademicinta.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcaster.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.djrelademicinta.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.djrelademicinta.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.djrelademicinta.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcaster.registerReceiver(saverReceiver, filter);
			// A new saver registration starts with no save in progress.
			savingFilename = "";
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.djrelademicinta.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.djrelademicinta.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.djrelademicinta.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.djrelademicinta.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcaster.registerReceiver(loaderReceiver, filter);
			// A new loader registration starts with no load in progress.
			loadingFilename = "";
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.djrelademicinta.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.djrelademicinta.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.djrelademicinta.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcaster.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Action blocks are separate if statements, each matching one action. A broadcast is acted on
	 * when it belongs to the active cache file or when the active map already has the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;
			filename = intent.getStringExtra("com.example.djrelademicinta.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = filename != null && filename.equals(AudioCacheService.this.currentFilename);
			if ("com.example.djrelademicinta.FileDownloader.broadcast.DOWNLOADING"
					.equals(action))
			{
				String sourceUri = intent.getStringExtra("com.example.djrelademicinta.extra.FROM_URI");
				if (sourceUri == null || sourceUri.length() <= 0) {
					return;
				}
				// A broadcast for another cache file whose URI the active map does not know is
				// ignored.
				if (!isCurrent && !cache.hasItem(sourceUri)) {
					return;
				}
				String destinationPath = intent.getStringExtra("com.example.djrelademicinta.extra.TO_PATH");
				cache.setStatus(sourceUri, CacheItem.Status.DOWNLOADING);
				// Marks the URI as queued even when the download was started elsewhere;
				// activeDownloads is not raised here.
				addPendingDownload(sourceUri);
				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("com.example.djrelademicinta.AudioCache.broadcast.DOWNLOADING");
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadingIntent.putExtra("com.example.djrelademicinta.extra.FROM_URI", sourceUri);
				downloadingIntent.putExtra("com.example.djrelademicinta.extra.TO_PATH", destinationPath);
				localBroadcaster.sendBroadcast(downloadingIntent);
			}
			PendingIntent initiator;
			if ("com.example.djrelademicinta.FileDownloader.broadcast.DOWNLOADED"
					.equals(action))
			{
				String sourceUri = intent.getStringExtra("com.example.djrelademicinta.extra.FROM_URI");
				if (sourceUri != null && sourceUri.length() > 0) {
					if (isCurrent || cache.hasItem(sourceUri)) {
						String destinationPath = intent.getStringExtra("com.example.djrelademicinta.extra.TO_PATH");
						// A finished download is pinned and marked DOWNLOADED before the autoplay
						// initiator is sent.
						cache.setPinned(sourceUri, true);
						cache.setStatus(sourceUri, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.example.djrelademicinta.extra.AUTOPLAY", false);
						if (autoplay) {
							initiator = intent.getParcelableExtra("com.example.djrelademicinta.extra.AUTOPLAY_INTENT");
							if (initiator != null) {
								try {
									initiator.send();
								} catch (PendingIntent.CanceledException e) {
									// ignore initiator canceled; this just means the initiator
									// has gone away.
								}
							}
						}
						// Computed before the removal below, because isQueued reads the set that
						// is about to lose this URI.
						boolean decrement = isCurrent || AudioCacheService.this.isQueued(sourceUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(sourceUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						AudioCacheService.this.notifyDownloaded(sourceUri, destinationPath);
						if (decrement) {
							activeDownloads--;
							// Clamping keeps extra completions from driving the count negative. At
							// zero the map is saved if changed and the foreground notification is
							// removed.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs as well as the block above when the active map has the URI but the
					// request came from another cache file, so that file's stored map is also
					// updated.
					if (!isCurrent) {
						// the download belongs to another cache file: let the updater record it
						String destinationPath = intent.getStringExtra("com.example.djrelademicinta.extra.TO_PATH");
						// Without a cache filename, URI and destination path there is nothing for
						// the updater to record.
						if (filename == null || filename.length() <= 0) {
							return;
						}
						if (sourceUri == null || sourceUri.length() <= 0) {
							return;
						}
						if (destinationPath == null || destinationPath.length() <= 0) {
							return;
						}
						// update the specified file cache
						Intent updaterIntent = new Intent(
							"com.example.djrelademicinta.AudioCacheUpdater.action.SET_DOWNLOADED",
							null,
							AudioCacheService.this.getApplicationContext(),
							AudioCacheUpdater.class
						);
						// Copies all downloader extras, including AUTOPLAY and AUTOPLAY_INTENT,
						// into the updater request before the explicit keys are set.
						updaterIntent.putExtras(intent.getExtras());
						updaterIntent.putExtra(
							"com.example.djrelademicinta.extra.AUDIO_CACHE_FILENAME",
							filename
						);
						updaterIntent.putExtra(
							"com.example.djrelademicinta.extra.KEY",
							sourceUri
						);
						updaterIntent.putExtra(
							"com.example.djrelademicinta.extra.PATH",
							destinationPath
						);
						ContextCompat.startForegroundService(
							AudioCacheService.this,
							updaterIntent
						);
					}
				}
			}
			if ("com.example.djrelademicinta.FileDownloader.broadcast.PROGRESS"
					.equals(action))
			{
				String sourceUri = intent.getStringExtra("com.example.djrelademicinta.extra.FROM_URI");
				if (sourceUri == null || sourceUri.length() <= 0) {
					return;
				}
				if (!isCurrent && !cache.hasItem(sourceUri)) {
					return;
				}
				// Missing byte counts default to 0.
				long partialSize = intent.getLongExtra("com.example.djrelademicinta.extra.PROGRESS_BYTES", 0);
				long totalSize = intent.getLongExtra("com.example.djrelademicinta.extra.TOTAL_BYTES", 0);
				String destinationPath = intent.getStringExtra("com.example.djrelademicinta.extra.TO_PATH");
				// Shows only the last path segment: "/music/song.mp3" gives "song.mp3", "a\b.mp3"
				// gives "b.mp3", and a path with no separator is shown whole.
				String displayName = "";
				if (destinationPath != null) {
					displayName = destinationPath;
					int snipPoint = destinationPath.lastIndexOf('/');
					if (snipPoint < 0) {
						snipPoint = destinationPath.lastIndexOf('\\');
					}
					if (snipPoint >= 0) {
						displayName = destinationPath.substring(snipPoint + 1);
					}
				}
				// show the notification:
				Notification notification = getNotificationBuilder()
					.setContentText(displayName)
					.setProgress((int)totalSize, (int)partialSize, false)
					.build();
				// Same id as startForeground, so this updates the existing foreground notification
				// in place.
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			if ("com.example.djrelademicinta.FileDownloader.broadcast.CANCELLED"
					.equals(action))
			{
				String sourceUri = intent.getStringExtra("com.example.djrelademicinta.extra.FROM_URI");
				if (sourceUri == null || sourceUri.length() <= 0) {
					return;
				}
				if (!isCurrent && !cache.hasItem(sourceUri)) {
					return;
				}
				// The status is set whenever the item is known, but the counter moves only for
				// current or queued downloads.
				cache.setStatus(sourceUri, CacheItem.Status.CANCELLED);
				if (isCurrent || AudioCacheService.this.isQueued(sourceUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(sourceUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			if ("com.example.djrelademicinta.FileDownloader.broadcast.ERROR"
					.equals(action))
			{
				String sourceUri = intent.getStringExtra("com.example.djrelademicinta.extra.FROM_URI");
				if (sourceUri == null || sourceUri.length() <= 0) {
					return;
				}
				if (!isCurrent && !cache.hasItem(sourceUri)) {
					return;
				}
				// A downloader message is passed on with the URI; without one the generic
				// notifyError is sent.
				cache.setStatus(sourceUri, CacheItem.Status.ERROR);
				String error = intent.getStringExtra("com.example.djrelademicinta.extra.ERROR_MESSAGE");
				if (error != null && error.length() > 0) {
					Intent errorIntent = new Intent();
					errorIntent.setAction("com.example.djrelademicinta.AudioCache.broadcast.ERROR");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.example.djrelademicinta.extra.ERROR_MESSAGE", error);
					errorIntent.putExtra("com.example.djrelademicinta.extra.FILE", sourceUri);
					localBroadcaster.sendBroadcast(errorIntent);
				} else {
					notifyError();
				}
				if (isCurrent || AudioCacheService.this.isQueued(sourceUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(sourceUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Acts only on broadcasts whose filename equals savingFilename, so results from superseded
	 * saves are ignored. Each outcome clears the guard and starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;
			if ("com.example.djrelademicinta.AudioCacheSaver.broadcast.SAVED"
					.equals(action))
			{
				filename = intent.getStringExtra("com.example.djrelademicinta.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
					// Every change stamped before this moment counts as saved, including changes
					// made while the saver ran.
					AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.example.djrelademicinta.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.example.djrelademicinta.extra.FILENAME", filename);
					AudioCacheService.this.localBroadcaster.sendBroadcast(savedIntent);
					AudioCacheService.this.savingFilename = "";
					if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
						// loadFile clears queuedFilename itself when it matches; the next line
						// clears it in every case.
						AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
						AudioCacheService.this.queuedFilename = "";
					}
				}
			}
			if ("com.example.djrelademicinta.AudioCacheSaver.broadcast.CANCELLED"
					.equals(action))
			{
				filename = intent.getStringExtra("com.example.djrelademicinta.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
					AudioCacheService.this.notifyCancelled(filename);
					AudioCacheService.this.savingFilename = "";
					if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
						AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
						AudioCacheService.this.queuedFilename = "";
					}
				}
			}
			if ("com.example.djrelademicinta.AudioCacheSaver.broadcast.ERROR"
					.equals(action))
			{
				filename = intent.getStringExtra("com.example.djrelademicinta.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
					AudioCacheService.this.notifyError();
					AudioCacheService.this.savingFilename = "";
					if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
						AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
						AudioCacheService.this.queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles two modes chosen by MERGE_AND_DELETE: absorbing another file's map into the active
	 * one, or finishing a normal load of the active file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;
			if ("com.example.djrelademicinta.AudioCacheLoader.broadcast.LOADED"
					.equals(action))
			{
				filename = intent.getStringExtra("com.example.djrelademicinta.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.example.djrelademicinta.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// The active file cannot be merged into itself.
						if (filename.equals(AudioCacheService.this.currentFilename)) {
							return;
						}
						AudioCacheMap newCache = getCache(filename);
						if (newCache == null) {
							return;
						}
						newCache.deleteListener = AudioCacheService.this.fileDeleteListener;
						newCache.statusListener = statusListener;
						if (newCache != cache && cache != null) {
							newCache.mergeFrom(cache);
						}
						cache = newCache;
						// The merged map is registered under currentFilename, so the next save
						// writes the combined items to the active file.
						putCache(currentFilename, cache);
						// The absorbed file lives in the app's private files directory; the result
						// of deleting it is ignored.
						File file = getFileStreamPath(filename);
						String cachePath = file.getAbsolutePath();
						if (file.exists()) {
							new FileDeleteTask(new FileDeleteTask.Callback() {
								public void onDeleted(boolean ok) {
									// no action
								}
							}).execute(cachePath);
						}
						// The absorbed file is flagged not found and dropped from the table, so
						// only the active file still holds its items.
						markNotFound(AudioCacheService.this, filename);
						if (caches != null) {
							caches.remove(filename);
						}
						// Stamping a change makes the merged map count as unsaved.
						lastChangeTime = System.currentTimeMillis();
						AudioCacheService.this.notifyLoaded(filename);
					} else {
						// load the cache and switch to it
						if (filename.equals(AudioCacheService.this.currentFilename)) {
							// The map found in the table absorbs items recorded in the placeholder
							// while the load ran; when the table still holds that same
							// placeholder, nothing is merged.
							AudioCacheService.this.switchToFile(filename, true);
							if (filename.equals(AudioCacheService.this.queuedFilename)) {
								AudioCacheService.this.queuedFilename = "";
							}
							lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.notifyLoaded(filename);
							AudioCacheService.this.loadingFilename = "";
						}
					}
				}
			}
			if ("com.example.djrelademicinta.AudioCacheLoader.broadcast.CANCELLED"
					.equals(action))
			{
				filename = intent.getStringExtra("com.example.djrelademicinta.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					AudioCacheService.this.notifyCancelled(filename);
					AudioCacheService.this.loadingFilename = "";
				}
			}
			if ("com.example.djrelademicinta.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
					.equals(action))
			{
				filename = intent.getStringExtra("com.example.djrelademicinta.extra.FILENAME");
				// In merge mode a missing file is only flagged; otherwise an error is reported if
				// it was the file being loaded.
				if (intent.getBooleanExtra("com.example.djrelademicinta.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						AudioCacheService.this.notifyError();
						AudioCacheService.this.loadingFilename = "";
					}
				}
			}
			if ("com.example.djrelademicinta.AudioCacheLoader.broadcast.ERROR"
					.equals(action))
			{
				filename = intent.getStringExtra("com.example.djrelademicinta.extra.FILENAME");
				// Errors in merge mode are dropped; the active map is left as it was.
				if (intent.getBooleanExtra("com.example.djrelademicinta.extra.MERGE_AND_DELETE", false)) {
					// nothing
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						AudioCacheService.this.notifyError();
						AudioCacheService.this.loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Finishes downloads that were forwarded to the updater for another cache file. The counter
	 * and pending set change only when the key is still queued here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			PendingIntent initiator;
			String key;
			String path;
			if ("com.example.djrelademicinta.AudioCacheUpdater.broadcast.SAVED"
					.equals(action))
			{
				key = intent.getStringExtra("com.example.djrelademicinta.extra.KEY");
				if (key != null && key.length() > 0) {
					path = intent.getStringExtra("com.example.djrelademicinta.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.example.djrelademicinta.extra.AUTOPLAY", false);
					if (autoplay) {
						initiator = intent.getParcelableExtra("com.example.djrelademicinta.extra.AUTOPLAY_INTENT");
						if (initiator != null) {
							try {
								initiator.send();
							} catch (PendingIntent.CanceledException e) {
								// ignore initiator canceled; this just means the initiator
								// has gone away.
							}
						}
					}
					if (isQueued(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						AudioCacheService.this.notifyDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						AudioCacheService.this.notifyDownloaded(key, path);
					}
				}
			}
			if ("com.example.djrelademicinta.AudioCacheUpdater.broadcast.CANCELLED"
					.equals(action))
			{
				key = intent.getStringExtra("com.example.djrelademicinta.extra.KEY");
				if (key != null && key.length() > 0 && isQueued(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			if ("com.example.djrelademicinta.AudioCacheUpdater.broadcast.ERROR"
					.equals(action))
			{
				key = intent.getStringExtra("com.example.djrelademicinta.extra.KEY");
				if (key != null && key.length() > 0 && isQueued(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}

	}

	/**
	 * Returning true asks Android to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Receivers are unregistered before the final save so no broadcast arrives midway.
	 * saveIfChanged runs before cache is cleared, and startSaver registers the map in the static
	 * table, where it outlives this field.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		// After this the delegating methods return their defaults or do nothing.
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	/**
	 * Dispatches on the intent's action, which must be present. START only makes sure the service
	 * is running. Every path returns START_NOT_STICKY, so the system does not restart the service
	 * on its own after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		String filename;
		if (action.equals("com.example.djrelademicinta.AudioCache.action.START")) {

		} else
		if (action.equals("com.example.djrelademicinta.AudioCache.action.SAVE_CACHE")) {
			filename = intent.getStringExtra("com.example.djrelademicinta.extra.FILENAME");
			// An empty filename falls back to currentFilename.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.example.djrelademicinta.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, nothing is saved unless a change is newer than the last
			// confirmed save.
			if (onlyIfChanged && !hasUnsavedChanges()) {
				return Service.START_NOT_STICKY;
			}
			saveCache(filename);
		} else
		if (action.equals("com.example.djrelademicinta.AudioCache.action.LOAD_CACHE")) {
			filename = intent.getStringExtra("com.example.djrelademicinta.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			loadFile(filename);
		} else
		if (action.equals("com.example.djrelademicinta.AudioCache.action.SET_ITEM")) {
			String key = intent.getStringExtra("com.example.djrelademicinta.extra.FROM_URI");
			String status = intent.getStringExtra("com.example.djrelademicinta.extra.STATUS");
			// STATUS must be an exact enum name; valueOf throws for a null or unknown name.
			setItemStatus(key, CacheItem.Status.valueOf(status));
		} else
		if (action.equals("com.example.djrelademicinta.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.example.djrelademicinta.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.example.djrelademicinta.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.example.djrelademicinta.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.djrelademicinta.extra.AUTOPLAY_INTENT");
			// The result of download() is not reported back to the sender.
			download(key, overwrite, autoplay, autoplayIntent);
		} else
		if (action.equals("com.example.djrelademicinta.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.example.djrelademicinta.extra.FROM_URI");
			deleteItem(key);
		}

		return Service.START_NOT_STICKY;
	}
}
