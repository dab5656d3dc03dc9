package payment.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * What the library asks of the network.
 */
public class NetworkUtils {
    /** How old a kept service may be before it is fetched again. */
    public static class CacheOptions {
        /**
         * Long.MAX_VALUE means any age is accepted.
         */
        public final long maxAgeMillis;

        CacheOptions(long maxAgeMillis) {
            this.maxAgeMillis = maxAgeMillis;
        }
    }

    /**
     * Volatile so that a value written on one thread is seen by reads on others.
     */
    private static volatile boolean blocked = false;
    private static volatile boolean dataDisabled = false;

    /** The widget needs a connection. */
    public static boolean isWidgetAvailable(Context context) {
        return isConnected(context);
    }

    /** True after the payment server refused the country. */
    public static boolean isBlocked() {
        return blocked;
    }

    public static void setBlocked(boolean value) {
        blocked = value;
    }

    /** The operator and network the payment goes through: "mccmnc operator-name network-type". */
    public static String getNetworkData(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The network type is the TelephonyManager constant, shown as a number.
        return tm.getNetworkOperator() + " " + tm.getNetworkOperatorName() + " " + tm.getNetworkType();
    }

    public static boolean isAirplaneModeOn(Context context) {
        // Settings.Global needs API level 17 or later.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isRoaming(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).isNetworkRoaming();
    }

    /** Also notes whether the connection is other than mobile data (isDataDisabled). */
    public static boolean isConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        // When info is null, connected is false and || stops before getType. Having no connection
        // also counts as data disabled.
        dataDisabled = !connected || info.getType() != ConnectivityManager.TYPE_MOBILE;
        return connected;
    }

    /** True when the last connection seen was not mobile data. */
    public static boolean isDataDisabled() {
        return dataDisabled;
    }

    /** Online a kept service serves a week; offline it serves however old. */
    public static CacheOptions getCacheOptions(Context context) {
        // 7 × 24 × 3600 × 1000 = 604,800,000 ms. This call also refreshes isDataDisabled.
        return new CacheOptions(isConnected(context) ? 7 * 24 * 3600 * 1000L : Long.MAX_VALUE);
    }
}
