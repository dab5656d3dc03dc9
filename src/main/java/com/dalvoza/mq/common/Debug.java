package com.dalvoza.mq.common;

import android.util.Log;

/**
 * The banner library's log: silent until STATUS is set above 0.
 */
public class Debug {
	/**
	 * It is public and static, so any caller can switch logging on for the whole process.
	 */
	public static int STATUS = 0;

	public static void i(String tag, String msg) {
		if (STATUS > 0)
			Log.i(tag, msg);
	}
}
