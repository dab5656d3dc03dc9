/*
 * Handles the cart's buttons by their view id, and every click closes the cart dialog 2 before its
 * button is handled.
 */
package mobilepay;

import android.text.TextUtils;
import android.view.View;

/**
 * The cart's buttons: 4 pay, 5 cancel, 6 terms, 7 choose the credits.
 */
class CartClickListener implements View.OnClickListener {
    final MpActivity activity;

    CartClickListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dismissDialog(2);
        switch (v.getId()) {
            case 4:
                // Paying skips the confirmation dialog 7 only when both its text and its title are
                // empty. In that case the processing dialog 3 shows and the payment is finalized
                // at once.
                if (TextUtils.isEmpty(activity.service.getConfirmationText())
                        && TextUtils.isEmpty(activity.service.getConfirmationTitle())) {
                    activity.showDialog(3);
                    activity.finalizePayment();
                } else {
                    activity.showDialog(7);
                }
                break;
            case 5:
                activity.cancelPurchase(false);
                Statistics.logEvent("Payment canceled", activity.createAnalyticsParams());
                break;
            case 6:
                activity.showDialog(4);
                break;
            case 7:
                activity.showDialog(6);
                break;
            default:
                break;
        }
    }
}
