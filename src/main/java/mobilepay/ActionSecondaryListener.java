/*
 * When the action dialog is cancelled, removes managed dialog 1 so that a later showDialog(1)
 * builds it anew, then cancels the purchase.
 */
package mobilepay;

import android.content.DialogInterface;

/**
 * Cancelling the action dialog cancels the purchase.
 */
class ActionSecondaryListener implements DialogInterface.OnCancelListener {
    final MpActivity activity;

    ActionSecondaryListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.removeDialog(1);
        activity.cancelPurchase(false);
    }
}
