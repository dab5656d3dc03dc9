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
        state.smsProcessor = DatabaseHelper.getInstance(activity);
        state.billing = new PurchaseStatusFetcher(activity, state.smsProcessor.open());
        state.billing.start(payment, new DialogResultListener(this), true, 1, true);
    }
}
