/*
 * Runs AudioCacheService once against a real URL, with Robolectric acting as the Android system.
 * It downloads the file, prints where it landed, then saves the cache, printing each local
 * broadcast. Any service the app starts is started by hand from Robolectric's queue of
 * started-service intents until an end broadcast arrives.
 */
package com.torvalin.djrelademicinta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Start: Robolectric is the host. This does the system's part and nothing more: it starts
 * AudioCacheService, sends DOWNLOAD for the URL given as -Durl=..., starts each service that the
 * app starts with the intent the app gave, then sends SAVE_CACHE, printing every local broadcast.
 * Not part of the default test run: mvn -B -q test -Dtest=StartExample -Durl=URL
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	private static final String PREFIX = "com.example.djrelademicinta.";
	private final Application app = RuntimeEnvironment.getApplication();
	private String lastAction = "";

	@Test
	public void start() throws Exception {
		String url = System.getProperty("url");
		if (url == null) {
			// The run has no default URL and stops at once without one.
			throw new IllegalArgumentException("Give the URL to download: -Durl=http://127.0.0.1:PORT/FILE");
		}
		// Code that checks the external storage state sees it as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED", "ALREADY_IN_CACHE", "CANCELLED"}) {
			filter.addAction(PREFIX + "AudioCache.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the part of the action after its last dot, which is what
				// runStartedServicesUntil compares against.
				lastAction = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				StringBuilder line = new StringBuilder("broadcast " + lastAction);
				for (String key : intent.getExtras().keySet()) {
					// Each extra is printed under the part of its key after the last dot.
					line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
				}
				System.out.println(line);
			}
		}, filter);

		// The service is started with START as command 1, and later commands use start ids 2 and
		// 3.
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class, new Intent(PREFIX + "AudioCache.action.START"))
			.create().startCommand(0, 1).get();
		Intent download = new Intent(PREFIX + "AudioCache.action.DOWNLOAD");
		download.putExtra(PREFIX + "extra.FROM_URI", url);
		service.onStartCommand(download, 0, 2);
		runStartedServicesUntil("DOWNLOADED", "ERROR");
		// getItemFile maps the URL to the local path; a size of 0 is printed when no file was
		// written.
		File file = new File(service.getItemFile(url));
		System.out.println("file " + file.getAbsolutePath() + " size " + (file.exists() ? file.length() : 0));

		Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE");
		save.putExtra(PREFIX + "extra.FILENAME", "audio_cache");
		service.onStartCommand(save, 0, 3);
		runStartedServicesUntil("SAVED", "ERROR");
	}

	/**
	 * Starts the services the app starts, as Android would, until one of the broadcasts arrives.
	 */
	private void runStartedServicesUntil(String done, String failed) throws Exception {
		// Reset so a broadcast from the previous phase cannot end this wait early.
		lastAction = "";
		// At most 3000 rounds of at least 10 ms each, roughly 30 seconds or more, before giving up
		// without an error.
		for (int i = 0; i < 3000 && !lastAction.equals(done) && !lastAction.equals(failed); i++) {
			Intent started;
			// Drains every start request the app made since the last round; each request is built
			// as a new service instance and gets start id 1.
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				Class<? extends Service> serviceClass = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
				Robolectric.buildService(serviceClass, started).create().startCommand(0, 1);
			}
			Thread.sleep(10);
			// Running the main looper delivers pending local broadcasts, which is what updates
			// lastAction.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
