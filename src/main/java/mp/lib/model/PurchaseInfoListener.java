/*
 * Wakes the waiting payment thread once a fetched purchase status is no longer pending.
 */
package mp.lib.model;

import mobilepay.Statistics;
import mp.lib.PurchaseStatusFetcher;

class PurchaseInfoListener implements PurchaseStatusFetcher.Listener {
    final ValidationThread owner;

    PurchaseInfoListener(ValidationThread owner) {
        this.owner = owner;
    }

    @Override
    public void onPaymentStatus(final Payment payment) {
        // Locks the payment as the SMS receivers do while changing its status; a status of 1
        // leaves the timer running.
        synchronized (payment) {
            int status = payment.getBillingStatus();
            if (status == 1) {
                // still pending
                return;
            }
            if (!owner.processor.active) {
                Statistics.logEvent("purchase info from server");
            }
            owner.processor.timer.release();
        }
    }
}
