/*
 * When the widget dialog is cancelled, shows the activity's dialog 0, opens the payment database
 * and starts a PurchaseStatusFetcher for this payment. Its answer goes to a DialogResultListener
 * built from this listener. The helper and fetcher are stored in the shared WidgetState rather
 * than in locals.
 */
package mp.lib.model;

import android.content.DialogInterface;

import mobilepay.MpActivity;
import mp.lib.DatabaseHelper;
import mp.lib.PurchaseStatusFetcher;

/**
 * Closing the widget asks the payment server how the payment ended; DialogResultListener takes
 * the answer.
 */
class DialogCancelListener implements DialogInterface.OnCancelListener {
    /**
     * Shared with the widget; onCancel writes the database helper and status fetcher into it.
     */
    final Widget.WidgetState state;
    final MpActivity activity;
    final Payment payment;

    DialogCancelListener(Widget.WidgetState state, MpActivity activity, Payment payment) {
        this.state = state;
        this.activity = activity;
        this.payment = payment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showDialog(0);
        state.databaseHelper = DatabaseHelper.getInstance(activity);
        state.statusFetcher = new PurchaseStatusFetcher(activity, state.databaseHelper.open());
        state.statusFetcher.start(payment, new DialogResultListener(this), true, 1, true);
    }
}
