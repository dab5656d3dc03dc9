package mobilepay;

import android.content.DialogInterface;

/**
 * Cancelling while the service loads cancels the purchase.
 */
class LoadingCancelListener implements DialogInterface.OnCancelListener {
    final MpActivity activity;

    LoadingCancelListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Backing out of loading cancels with false, as the action dialog's cancel does.
        activity.cancelPurchase(false);
    }
}
