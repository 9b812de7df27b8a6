/*
 * Drives AudioCacheService under Robolectric without a real device. Each test creates the service,
 * records every local broadcast it sends, and either calls its methods directly or feeds it action
 * intents through onStartCommand. Work the service hands to other services (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) is not run automatically. runStarted pulls
 * each started intent from the shadow application and runs it, playing the host's part. Background
 * results come back through the main looper, so waits poll while idling it. Downloads hit a local
 * HttpServer that serves either an audio body or an HTML page.
 */
package com.torvalin.djrelademicinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Extras, actions and broadcasts are all named by appending a short name to one of these
	 * prefixes, so a name in a test maps to a full name here.
	 */
	private static final String EXTRA = "com.example.djrelademicinta.extra.";
	private static final String ACTION = "com.example.djrelademicinta.AudioCache.action.";
	private static final String BROADCAST = "com.example.djrelademicinta.AudioCache.broadcast.";
	/**
	 * The body served for audio URLs and written for cached items; its length is compared with the
	 * downloaded file to show the whole body arrived.
	 */
	private static final byte[] AUDIO = new byte[100000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds every recorded broadcast in arrival order across a whole test unless cleared;
	 * received() returns the first match, so a repeated broadcast name reports the earliest one.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private HttpServer server;

	@Before
	public void setUp() {
		// Puts external storage in the mounted state, which is the only state
		// StorageState.isWritable accepts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter();
		// The filter must list every broadcast name a test waits for; a name missing here would
		// never be recorded, and awaitBroadcast would fail after its timeout.
		for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED", "ALREADY_IN_CACHE"}) {
			filter.addAction(BROADCAST + name);
		}
		// With the default category in the filter, broadcasts that carry that category still
		// match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		// The service is only created, never started; tests send commands by calling
		// onStartCommand themselves.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		// Destroys the service before removing the receiver, so broadcasts sent while it shuts
		// down are still recorded.
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		// Only the download tests start a server; stop(0) closes it without waiting for open
		// exchanges.
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Takes extras as name/value pairs, so an odd count throws. A value that is not a Boolean or a
	 * PendingIntent is cast to String.
	 */
	private void start(String action, Object... extras) {
		Intent intent = new Intent(ACTION + action);
		for (int i = 0; i < extras.length; i += 2) {
			if (extras[i + 1] instanceof Boolean) {
				intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
			} else if (extras[i + 1] instanceof PendingIntent) {
				intent.putExtra(EXTRA + extras[i], (PendingIntent) extras[i + 1]);
			} else {
				intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
			}
		}
		// Delivers the intent as the system would, with start id 1. Idling then runs whatever the
		// service posted to the main looper, such as its broadcasts.
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The host's part: starts the next service of that class that the app started, with its
	 * intent, as Android would.
	 */
	private void runStarted(Class<? extends Service> serviceClass) throws InterruptedException {
		// A one-element array lets the polling lambda hand the found intent back out.
		Intent[] started = new Intent[1];
		await(() -> {
			Intent intent = shadowOf(app).getNextStartedService();
			// Started intents for other service classes are taken off the queue and dropped while
			// searching, so the order of runStarted calls matters.
			while (intent != null && !intent.getComponent().getClassName().equals(serviceClass.getName())) {
				intent = shadowOf(app).getNextStartedService();
			}
			started[0] = intent;
			return intent != null;
		});
		// Creating a fresh service with that intent and running startCommand matches what Android
		// does for startService.
		Robolectric.buildService(serviceClass, started[0]).create().startCommand(0, 1);
	}

	/**
	 * Polls up to 1000 times, 10 ms apart, so it waits about ten seconds before the assertion
	 * fails. Each pass idles the main looper so results posted from worker threads get delivered.
	 */
	private void await(BooleanSupplier done) throws InterruptedException {
		boolean result = done.getAsBoolean();
		for (int i = 0; i < 1000 && !result; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			result = done.getAsBoolean();
		}
		assertTrue(result);
	}

	private Intent received(String name) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(BROADCAST + name)) {
				return intent;
			}
		}
		return null;
	}

	private void awaitBroadcast(String name) throws InterruptedException {
		await(() -> received(name) != null);
	}

	/**
	 * Puts a real file in the cache directory under the item's filename, so deletion and eviction
	 * can be checked against the disk. It sets no status.
	 */
	private File cachedFile(String key, String filename) throws Exception {
		service.cache.setFilename(key, filename);
		new File(service.getCacheDirectory()).mkdirs();
		File file = new File(service.getItemFile(key));
		Files.write(file.toPath(), AUDIO);
		return file;
	}

	private void writeCacheFile(String filename, String... keys) throws Exception {
		// The map holds at most 10 items; every key is stored as DOWNLOADED before the map is
		// saved under that filename.
		AudioCacheMap map = new AudioCacheMap(10, null);
		for (String key : keys) {
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
		}
		map.save(app, filename);
	}

	private AudioCacheMap readCacheFile(String filename) throws Exception {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.load(app, filename);
		return map;
	}

	private String serve() throws Exception {
		// Port 0 lets the system pick a free port; the returned base URL is built from the port
		// actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Paths ending in .html get a small HTML page with an HTML content type; every other
			// path gets AUDIO as audio/mpeg.
			boolean html = exchange.getRequestURI().getPath().endsWith(".html");
			byte[] body = html ? "<html></html>".getBytes("UTF-8") : AUDIO;
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			// The length is sent up front, so the body is not chunked.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@Test
	public void boundServiceSetsAndReadsItems() {
		// Binding returns the ServiceBinder holding this same service, so changes through the
		// bound reference show up directly.
		AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		bound.setItemState("song", 40, CacheItem.Status.DOWNLOADING);
		bound.setItemPinned("song", true);
		bound.cache.setFilename("song", "song.mp3");

		CacheItem item = bound.getItem("song");
		assertEquals(CacheItem.Status.DOWNLOADING, item.status);
		assertEquals(40, item.progress);
		assertTrue(item.pinned);
		assertTrue(bound.hasItem("song") && bound.isCached("song"));
		// getItemPath gives the bare filename, while getItemFile joins it to the cache directory;
		// an unknown key gives an empty string.
		assertEquals("song.mp3", bound.getItemPath("song"));
		assertEquals(new File(bound.getCacheDirectory(), "song.mp3").getAbsolutePath(), bound.getItemFile("song"));
		assertFalse(bound.hasItem("other"));
		assertEquals("", bound.getItemFile("other"));

		bound.setItemStatus("song", CacheItem.Status.READY);
		shadowOf(Looper.getMainLooper()).idle();
		Intent last = broadcasts.get(broadcasts.size() - 1);
		assertEquals(BROADCAST + "STATUS_CHANGE", last.getAction());
		assertEquals("READY", last.getStringExtra(EXTRA + "STATUS"));
		assertEquals("song", last.getStringExtra(EXTRA + "FILE"));
		// Only the two status changes (DOWNLOADING, then READY) are expected to broadcast; pinning
		// and setting the filename send nothing.
		assertEquals(2, broadcasts.size());
	}

	@Test
	public void deleteRemovesFileAndKeepsItemReady() throws Exception {
		File file = cachedFile("song", "song.mp3");
		service.setItemPinned("song", true);
		// Deleting a key the cache does not hold sends no broadcast at all.
		start("DELETE", "FROM_URI", "nothing");
		assertTrue(broadcasts.isEmpty());

		start("DELETE", "FROM_URI", "song");
		awaitBroadcast("DELETED");
		assertFalse(file.exists());
		// DELETED reports the absolute path of the removed file and the key it belonged to.
		assertEquals(file.getAbsolutePath(), received("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals("song", received("DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(service.getItem("song").pinned);
		// Deleting removes the file and the pin but keeps the entry, now READY and still counted
		// as cached.
		assertEquals(CacheItem.Status.READY, service.getItem("song").status);
		assertTrue(service.isCached("song"));
	}

	@Test
	public void setItemIntentSetsStatus() {
		start("SET_ITEM", "FROM_URI", "song", "STATUS", "CANCELLED");
		assertEquals(CacheItem.Status.CANCELLED, service.getItem("song").status);
		assertEquals("CANCELLED", received("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void fullMapDropsLeastRecentlyUsedUnpinnedItem() throws Exception {
		// A map that holds two items is registered under "small" and made current, so a third item
		// forces an eviction.
		AudioCacheService.putCache("small", new AudioCacheMap(2, null));
		service.switchToFile("small", false);
		cachedFile("pinned", "pinned.mp3");
		service.setItemPinned("pinned", true);
		File dropped = cachedFile("old", "old.mp3");
		// Adding the third item must evict one entry. The pinned one is passed over, so "old"
		// goes, together with its file.
		service.setItemStatus("new", CacheItem.Status.QUEUED);

		awaitBroadcast("DELETED");
		assertEquals("old", received("DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(dropped.exists());
		assertFalse(service.hasItem("old"));
		assertTrue(service.hasItem("pinned") && service.hasItem("new"));
	}

	@Test
	public void downloadFetchesIntoCache() throws Exception {
		String url = serve() + "song.mp3";
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		// The second request for the same URL arrives while the first is pending, and must not
		// start a second downloader.
		start("DOWNLOAD", "FROM_URI", url, "AUTOPLAY", true, "AUTOPLAY_INTENT", autoplay);
		start("DOWNLOAD", "FROM_URI", url);
		runStarted(FileDownloader.class);
		// Only one FileDownloader start is expected for both requests.
		assertNull(shadowOf(app).getNextStartedService());

		awaitBroadcast("DOWNLOADED");
		assertTrue(received("DOWNLOADING") != null);
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
		// The finished item is expected to be pinned, to keep the .mp3 extension from the URL, and
		// to be as long as the served body.
		assertTrue(service.getItem(url).pinned);
		assertTrue(service.getItemFile(url).endsWith(".mp3"));
		assertEquals(AUDIO.length, new File(service.getItemFile(url)).length());
		// The autoplay PendingIntent is fired once the download finishes.
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());

		broadcasts.clear();
		// A URL already downloaded gets ALREADY_IN_CACHE and starts no new service.
		start("DOWNLOAD", "FROM_URI", url);
		assertTrue(received("ALREADY_IN_CACHE") != null);
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void htmlAnswerIsRefused() throws Exception {
		// The server answers .html paths with text/html, which the download must refuse.
		String url = serve() + "page.html";
		start("DOWNLOAD", "FROM_URI", url);
		runStarted(FileDownloader.class);
		awaitBroadcast("ERROR");
		assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
		// A refused download leaves no file behind and ends in ERROR rather than DOWNLOADED.
		assertFalse(new File(service.getItemFile(url)).exists());
		assertNull(received("DOWNLOADED"));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		String url = serve() + "song.mp3";
		service.switchToFile("first", false);
		start("DOWNLOAD", "FROM_URI", url);
		// The target path is fixed while "first" is current; switching to "second" afterwards
		// makes the download finish for a cache that is no longer current.
		String path = service.getItemFile(url);
		service.switchToFile("second", false);
		runStarted(FileDownloader.class);
		// Because the download's cache is no longer current, its result is recorded by an
		// AudioCacheUpdater that writes the "first" file.
		runStarted(AudioCacheUpdater.class);

		awaitBroadcast("DOWNLOADED");
		assertEquals(path, received("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		CacheItem item = readCacheFile("first").getItem(url);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertTrue(item.pinned);
		assertEquals(new File(path).getName(), item.filename);
		// The item lands in the saved "first" file with the same filename, and the now current
		// "second" cache never gets it.
		assertFalse(service.hasItem(url));
	}

	@Test
	public void saveCacheWritesFile() throws Exception {
		service.setItemStatus("song", CacheItem.Status.DOWNLOADED);
		// SAVE_CACHE starts an AudioCacheSaver; SAVED echoes the filename, and the written file
		// reads back with the item's status.
		start("SAVE_CACHE", "FILENAME", "saved");
		runStarted(AudioCacheSaver.class);
		awaitBroadcast("SAVED");
		assertEquals("saved", received("SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(CacheItem.Status.DOWNLOADED, readCacheFile("saved").getItem("song").status);

		// Nothing has changed since the last save, so ONLY_IF_CHANGED starts no service.
		start("SAVE_CACHE", "FILENAME", "saved", "ONLY_IF_CHANGED", true);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void loadedCacheFileBecomesCurrent() throws Exception {
		writeCacheFile("stored", "fromFile", "both");
		start("LOAD_CACHE", "FILENAME", "stored");
		runStarted(AudioCacheLoader.class);
		// The loader puts the loaded map in the static registry under its filename; switching can
		// only use it once it is there.
		await(() -> AudioCacheService.getCache("stored") != null);
		service.setItemStatus("both", CacheItem.Status.QUEUED);
		// Switching to a loaded map keeps the in-memory entry for "both" (QUEUED) over the file's
		// DOWNLOADED, and adds "fromFile" from disk.
		service.switchToFile("stored", true);
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("fromFile").status);
		assertEquals(CacheItem.Status.QUEUED, service.getItem("both").status);

		writeCacheFile("other", "fromOther");
		// "other" is not in the registry yet, so this switch must start a loader, and LOADED marks
		// the moment its items are available.
		service.switchToFile("other", true);
		runStarted(AudioCacheLoader.class);
		awaitBroadcast("LOADED");
		assertTrue(service.hasItem("fromOther"));

		// Loading a filename that does not exist ends in an ERROR broadcast.
		start("LOAD_CACHE", "FILENAME", "missing");
		runStarted(AudioCacheLoader.class);
		awaitBroadcast("ERROR");
	}

	@Test
	public void mergeAndDeleteJoinsOldFile() throws Exception {
		writeCacheFile("old", "fromOld");
		service.setItemStatus("inMemory", CacheItem.Status.READY);
		Intent intent = new Intent(app, AudioCacheLoader.class);
		intent.putExtra(EXTRA + "FILENAME", "old");
		intent.putExtra(EXTRA + "MERGE_AND_DELETE", true);
		// The loader is started directly, with a merge-and-delete flag, to join the old file into
		// the current cache.
		Robolectric.buildService(AudioCacheLoader.class, intent).create().startCommand(0, 1);

		awaitBroadcast("LOADED");
		assertTrue(service.hasItem("fromOld") && service.hasItem("inMemory"));
		// The file is removed only after LOADED may already be seen, so its removal is waited for
		// separately.
		await(() -> !app.getFileStreamPath("old").exists());
		// After the merge, the service's preferences mark the old filename as not found, under a
		// key built as "notfound_" plus the filename.
		assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old", false));
	}
}
