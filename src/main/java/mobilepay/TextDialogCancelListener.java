package mobilepay;

import android.content.DialogInterface;

/**
 * Cancelling the pending or failed notice ends the purchase screen; the result is already set.
 */
class TextDialogCancelListener implements DialogInterface.OnCancelListener {
    final MpActivity activity;

    TextDialogCancelListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Finishes without touching the result that PaymentProcessedRunnable set.
        activity.finish();
    }
}
