package mp;

import android.content.Context;
import android.content.pm.PackageManager;

public class MpUtils {
    /** The permission under which the app receives the payment status broadcast. */
    public static String permission(Context context) {
        // For example, package "com.example.app" gives
        // "com.example.app.PAYMENT_BROADCAST_PERMISSION".
        return context.getPackageName() + ".PAYMENT_BROADCAST_PERMISSION";
    }

    /** True when the app holds its PAYMENT_BROADCAST_PERMISSION, so the status broadcast reaches it. */
    public static boolean isPaymentBroadcastEnabled(Context context) {
        return context.checkCallingOrSelfPermission(permission(context)) == PackageManager.PERMISSION_GRANTED;
    }
}
