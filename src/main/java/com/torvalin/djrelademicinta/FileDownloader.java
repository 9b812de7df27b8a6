/*
 * IntentService queues start intents and handles them in order. A cancel intent sent during a
 * download is therefore seen twice: first in onStartCommand on the main thread, which sets
 * cancelled, and later in onHandleIntent, which ignores it. The two volatile flags are the only
 * state shared between those threads. onHandleIntent checks the target file, the HTTP status and
 * the content type before streaming through transfer. Each download ends in one of DOWNLOADED,
 * CANCELLED or ERROR, possibly after DOWNLOADING and PROGRESS broadcasts.
 */
package com.torvalin.djrelademicinta;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into the file TO_PATH, one download at a time on a worker thread, and reports
 * it as local broadcasts that carry the start intent's extras. A cancel action stops the running
 * download and deletes its partial file.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.example.djrelademicinta.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.example.djrelademicinta.FileDownloader.broadcast.";
	private static final String EXTRA_PREFIX = "com.example.djrelademicinta.extra.";
	/**
	 * The minimum gap between PROGRESS broadcasts. Because lastReport starts at 0, the first chunk
	 * always reports.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	/**
	 * True only while onHandleIntent works on a download, so a cancel that arrives while idle or
	 * queued is dropped instead of stopping the next download.
	 */
	private volatile boolean downloading;
	/**
	 * Set on the main thread and read between chunks in transfer.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it reaches the download running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && downloading) {
			cancelled = true;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents arrive here only after onStartCommand has already acted on them.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// Reset first, so a cancel aimed at an earlier download can't stop this one.
		cancelled = false;
		downloading = true;
		File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
		HttpURLConnection connection = null;
		try {
			// Without OVERWRITE, an existing file is reported as an error and left in place,
			// because this return comes before the delete in the catch.
			if (file.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
				broadcastError(intent, "File exists: " + file.getPath());
				return;
			}
			URL url = new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
			connection = (HttpURLConnection) url.openConnection();
			String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any code outside 200 to 299, for example 304 or 404, becomes an error before any
			// file is created.
			if (code < 200 || code > 299) {
				broadcastError(intent, "HTTP " + code + " for " + url);
				return;
			}
			String type = connection.getContentType();
			// Parameters are dropped and the type is lower-cased, so "Audio/MPEG; charset=x"
			// becomes audio/mpeg. Entries in UNACCEPTABLE_MIME_TYPES must therefore be lower case
			// to match.
			type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(type)) {
				broadcastError(intent, "Unacceptable content type " + type + " for " + url);
				return;
			}
			// The value is -1 when the server sends no length, in which case done == total never
			// holds in transfer.
			long total = connection.getContentLengthLong();
			broadcast("DOWNLOADING", intent);
			// transfer closes this input stream itself.
			boolean complete = transfer(connection.getInputStream(), file, intent, total);
			if (complete) {
				broadcast("DOWNLOADED", intent);
			} else {
				// A cancelled download leaves no partial file behind.
				file.delete();
				broadcast("CANCELLED", intent);
			}
		} catch (IOException e) {
			// With OVERWRITE set, this also deletes a file that existed before, even when the
			// failure came before any byte was written.
			file.delete();
			broadcastError(intent, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Cleared in finally, so every return path closes the window in which a cancel is
			// accepted.
			downloading = false;
		}
	}

	/**
	 * Copies the answer into file; false when a cancel stopped it.
	 */
	private boolean transfer(InputStream in, File file, Intent intent, long total) throws IOException {
		// FileOutputStream empties an existing file as soon as it opens it.
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[16384];
			long done = 0;
			long lastReport = 0;
			int count;
			while ((count = in.read(buffer)) > 0) {
				// Checked after each read and before the write, so the chunk read when the cancel
				// is seen is not written.
				if (cancelled) {
					return false;
				}
				out.write(buffer, 0, count);
				done += count;
				long now = System.currentTimeMillis();
				// The done == total test forces a final report. Example: with total 40000 and full
				// 16384-byte reads, reports go out at 16384 (lastReport is 0), at 32768 only if
				// 250 ms have passed, and always at 40000.
				if (now - lastReport >= PROGRESS_INTERVAL_MILLIS || done == total) {
					lastReport = now;
					// The progress extras go on a fresh intent; broadcast then copies the start
					// intent's extras onto it as well.
					Intent progress = new Intent();
					progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
					progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
					broadcast("PROGRESS", intent, progress);
				}
			}
			// A cancel that arrives after the last read still counts, so the finished file is
			// deleted and CANCELLED is sent.
			return !cancelled;
		} finally {
			// Both streams are closed even when a write fails, but if out.close throws, in.close
			// is skipped.
			out.close();
			in.close();
		}
	}

	private void broadcastError(Intent intent, String message) {
		Intent error = new Intent();
		error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		broadcast("ERROR", intent, error);
	}

	private void broadcast(String name, Intent intent) {
		broadcast(name, intent, new Intent());
	}

	/**
	 * The start intent's extras are added last, so one with the same key, such as ERROR_MESSAGE,
	 * would replace the value set here.
	 */
	private void broadcast(String name, Intent intent, Intent broadcastIntent) {
		broadcastIntent.setAction(BROADCAST_PREFIX + name);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent.getExtras());
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
