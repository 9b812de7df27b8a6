/*
 * One-shot AsyncTask: doInBackground deletes the first path on a worker thread, and onPostExecute
 * passes the boolean to the callback on the main thread.
 */
package com.torvalin.djrelademicinta;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path given to execute() in the background and reports the outcome on the main
 * thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface Callback {
		void onDeleted(boolean ok);
	}

	private final Callback callback;

	FileDeleteTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// File.delete returns false, without throwing, when the file is missing or can't be
		// removed. Paths after the first are ignored.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		if (callback != null) {
			callback.onDeleted(ok);
		}
	}
}
