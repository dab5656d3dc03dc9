package mobilepay;

import android.content.DialogInterface;

import java.util.Hashtable;

/**
 * Hands the payment over to the service and, when a message exists, reports the elapsed seconds, the double opt-in flag
 * and the service id.
 */
class PurchaseCancelListener implements DialogInterface.OnCancelListener {

    // Fields ----------------------------------------------------------------
    final MpActivity activity;

    // Constructors ----------------------------------------------------------
    PurchaseCancelListener(MpActivity activity) {
        this.activity = activity;
    }

    // DialogInterface.OnCancelListener --------------------------------------
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        activity.dispatchPurchase();

        if (activity.message != null) {
            // Analytics
            Hashtable<String, String> params = new Hashtable<String, String>();
            // Integer division truncates to whole seconds, so 2999 ms reports "2".
            params.put("time", String.valueOf((System.currentTimeMillis() - activity.message.getStartTime()) / 1000));
            // Any non-zero value counts as double opt-in.
            params.put("Double opt-in", Boolean.toString(activity.message.getDoubleOptinType() != 0));
            params.put("service id", activity.serviceId);
            Statistics.logEvent("Purchase canceled", params);
        }
    }
}
