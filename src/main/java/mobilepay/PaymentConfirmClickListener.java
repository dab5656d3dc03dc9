/*
 * Handles the accept and decline buttons in confirmation dialog 7. Accepting shows processing
 * dialog 3 and finalizes the payment, while declining cancels the purchase and logs two decline
 * events.
 */
package mobilepay;

import android.view.View;

import mp.lib.Logger;

class PaymentConfirmClickListener implements View.OnClickListener {

    // Fields ----------------------------------------------------------------
    final MpActivity activity;

    // Constructors ----------------------------------------------------------
    PaymentConfirmClickListener(MpActivity activity) {
        this.activity = activity;
    }

    // View.OnClickListener --------------------------------------------------
    @Override
    public void onClick(View v) {
        try {
            activity.dismissDialog(7);
            // View id 4 accepts and id 5 declines; any other id only closes dialog 7.
            switch (v.getId()) {
                case 4:
                    // Dialog 3 is shown before finalizing, so it is already on screen while the
                    // payment proceeds.
                    activity.showDialog(3);
                    Statistics.logEvent("Payment confirmation accepted",
                            activity.createAnalyticsParams());
                    activity.finalizePayment();
                    break;
                case 5:
                    activity.cancelPurchase(false);
                    Statistics.logEvent("Payment confirmation declined",
                            activity.createAnalyticsParams());
                    // Declining logs both a confirmation-declined event and a general
                    // payment-declined event.
                    Statistics.logEvent("Payment declined",
                            activity.createAnalyticsParams());
                    break;
                default:
                    break;
            }
        } catch (Exception exc) {
            // Any exception thrown while dismissing, showing or finalizing is logged, and the
            // activity's current message is then passed to onPaymentProcessed.
            Logger.logException(exc);
            activity.onPaymentProcessed(activity.message);
        }
    }
}
