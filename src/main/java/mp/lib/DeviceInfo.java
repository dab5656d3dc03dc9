package mp.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * What the library knows of the device: its user id, SIM operator and phone number.
 */
public class DeviceInfo {

    public static class SimInfo {
        private final String mcc;
        private final String mnc;

        SimInfo(String mcc, String mnc) {
            this.mcc = mcc;
            this.mnc = mnc;
        }

        public String getMcc() {
            return mcc;
        }

        public String getMnc() {
            return mnc;
        }
    }

    /** A random id made on first use and kept. */
    public static synchronized String getUserId(Context context) {
        // The id lives in private preferences, so it lasts across restarts until the app's data is
        // cleared.
        SharedPreferences prefs = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
        String id = prefs.getString("user_id", null);
        // Synchronized so that two first calls cannot each create and keep a different id.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("user_id", id).commit();
        }
        return id;
    }

    /** The SIM's country and network codes, "0" each when there is no SIM. */
    public static SimInfo getSimInfo(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        // A SIM operator needs 3 digits of mcc and at least 2 of mnc. For example, "12345" gives
        // "123" and "45", and "123456" gives "123" and "456".
        if (operator == null || operator.length() < 5) {
            return new SimInfo("0", "0");
        }
        return new SimInfo(operator.substring(0, 3), operator.substring(3));
    }

    public static String getMsisdn(Context context) {
        try {
            // Returns null on any RuntimeException, including a missing TelephonyManager or
            // permission. The number itself may also come back null or empty.
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
