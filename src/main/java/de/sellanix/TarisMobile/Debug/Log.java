/*
 * Static wrappers that callers use in place of android.util.Log, so a single switch silences the
 * chatty levels across the app.
 */
package de.sellanix.TarisMobile.Debug;

/**
 * Hands the app's log lines on to android.util.Log. Info and debug lines are written only while
 * DEBUG.Flag is set; errors always.
 */
public class Log {

	public static void i(String tag, String msg) {
		if (DEBUG.Flag)
			android.util.Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (DEBUG.Flag)
			android.util.Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		// A null message is logged as the text null rather than passed on.
		android.util.Log.e(tag, msg == null ? "null" : msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		// Unlike the two-argument form, this one passes the message on as given, null included.
		android.util.Log.e(tag, msg, tr);
	}
}
