/*
 * Every message goes to android.util.Log under the one tag, so filtering on that tag shows them
 * all. The static methods and the Channel instance write to the same levels, and the only
 * difference is how callers reach them.
 */
package mp.lib;

import android.util.Log;

/**
 * The payment library's log: static calls for events, and the internal channel for tracing.
 */
public class Logger {
    /**
     * Shared by every method, so changing it changes how all of the library's log lines are
     * filtered.
     */
    static final String TAG = "MobilePay";

    /** The tracing channel. */
    public static final Channel internal = new Channel();

    public static class Channel {
        public void debug(String msg) {
            Log.d(TAG, msg);
        }

        public void debug(String msg, Throwable t) {
            Log.d(TAG, msg, t);
        }

        public void warn(String msg) {
            Log.w(TAG, msg);
        }

        public void warn(String msg, Throwable t) {
            Log.w(TAG, msg, t);
        }

        public void error(String msg) {
            Log.e(TAG, msg);
        }

        public void error(String msg, Throwable t) {
            Log.e(TAG, msg, t);
        }
    }

    /**
     * Logged at error level under the fixed text "exception", with the stack trace as the only
     * detail.
     */
    public static void logException(Throwable t) {
        Log.e(TAG, "exception", t);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * Info level, but with the stack trace attached.
     */
    public static void infoWithCause(String msg, Throwable t) {
        Log.i(TAG, msg, t);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void warn(String msg, Throwable t) {
        Log.w(TAG, msg, t);
    }
}
