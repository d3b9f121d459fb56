/*
 * Static wrappers over android.util.Log. Each one prefixes the message with the version string and
 * the caller's class name. All of them are gated by one debug flag.
 */
package tv.quavetra.player.common;

import android.util.Log;

public class Logger {

	public static final String TAG = "Conket";

    public static String VERSION = "v0.01";

	/**
	 * When false, every method here drops its message; the tag-less d and e overloads check it
	 * before delegating, and the tag overloads check it again.
	 */
	static boolean debug = true;

	public static void d(String clazz, String msg) {
		if (debug) {
			d(TAG, clazz, msg);
		}
	}

	public static void d(String tag, String clazz, String msg) {
		if (debug) {
			// For example, version v0.01, clazz Player and msg start log as "[v0.01] Player :
			// start".
			Log.d(tag, "[" + VERSION + "] " + clazz + " : " + msg);
		}
	}

	public static void e(String clazz, String msg, Throwable t) {
		if (debug) {
			e(TAG, clazz, msg, t);
		}
	}

	public static void e(String tag, String clazz, String msg, Throwable t) {
		if (debug) {
			Log.e(tag, "[" + VERSION + "] " + clazz + " : " + msg,
					t);
		}
	}

	public static void w(String clazz, String msg) {
		if (debug) Log.w(TAG, "["+VERSION+"] "+clazz+" : "+msg );
	}

	public static void i(String clazz, String msg) {
		if (debug) Log.i(TAG, "["+VERSION+"] "+clazz+" : "+msg );
	}
}
