/*
 * Sends informational lines to the Android log under one fixed tag.
 */
package ralrarex.android.resource;

import android.util.Log;

/** Writes a line to the Android log. */
public final class Logger {
	private Logger() {
	}

	public static void log(String message) {
		Log.i("ralrarex", message);
	}
}
