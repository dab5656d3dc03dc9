/*
 * When its dialog is cancelled, it calls cancelPurchase(false) on the activity and logs a
 * payment-canceled event built from the activity's analytics parameters.
 */
package mobilepay;

import android.content.DialogInterface;

class PaymentCancelListener implements DialogInterface.OnCancelListener {

    // Fields ----------------------------------------------------------------
    final MpActivity activity;

    // Constructors ----------------------------------------------------------
    PaymentCancelListener(MpActivity activity) {
        this.activity = activity;
    }

    // DialogInterface.OnCancelListener --------------------------------------
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // The purchase is cancelled first; the analytics event follows with the activity's current
        // parameters.
        activity.cancelPurchase(false);
        Statistics.logEvent("Payment canceled", activity.createAnalyticsParams());
    }
}
