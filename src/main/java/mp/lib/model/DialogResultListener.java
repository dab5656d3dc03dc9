/*
 * Reacts to a fetched purchase status for the widget dialog: it closes and drops the shared
 * database helper and fetcher, removes dialog 0, then reports status 2 as success, 3 as failure
 * and anything else as a cancelled purchase.
 */
package mp.lib.model;

import mp.lib.PurchaseStatusFetcher;

class DialogResultListener implements PurchaseStatusFetcher.Listener {
    final DialogCancelListener owner;

    DialogResultListener(DialogCancelListener owner) {
        this.owner = owner;
    }

    @Override
    public void onPaymentStatus(final Payment payment) {
        owner.state.databaseHelper.close();

        owner.state.databaseHelper = null;
        owner.state.statusFetcher = null;

        owner.activity.removeDialog(0);
        int billingStatus = payment.getBillingStatus();
        if (billingStatus == 2) {
            // Success goes through the same bridge method the page calls, so saving and notifying
            // the activity happen there.
            owner.state.fortumoAndroid.onSuccess(payment.getPaymentCode(),
                    payment.getAmount(),
                    payment.getPrice(),
                    payment.getCurrency(),
                    payment.getCreditName());
        } else if (billingStatus == 3) {
            owner.state.fortumoAndroid.onFailed();
        } else {
            owner.activity.cancelPurchase(false);
        }
    }
}
