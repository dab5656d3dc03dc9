package com.tw;

import android.util.Log;

/**
 * The shell's debug log.
 */
public class RLog {
	/**
	 * Unlike Debug, this always logs and has no switch to silence it.
	 */
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
