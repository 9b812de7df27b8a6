/*
 * Reports whether external storage is currently mounted, which is the only state treated as
 * writable here.
 */
package com.torvalin.djrelademicinta;

import android.os.Environment;

final class StorageState {

	private StorageState() {
	}

	/**
	 * External storage is mounted and writable.
	 */
	static boolean isWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
