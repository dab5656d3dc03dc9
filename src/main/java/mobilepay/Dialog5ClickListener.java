/*
 * Handles the buttons in dialog 5: one continues toward payment through dialog 1, dialog 3 or
 * dialog 7, and the other goes back to dialog 4.
 */
package mobilepay;

import android.text.TextUtils;
import android.view.View;

class Dialog5ClickListener implements View.OnClickListener {

    // Fields ----------------------------------------------------------------
    final MpActivity activity;

    // Constructors ----------------------------------------------------------
    Dialog5ClickListener(MpActivity activity) {
        this.activity = activity;
    }

    // View.OnClickListener --------------------------------------------------
    @Override
    public void onClick(View v) {
        // Dialog 5 is dismissed for every click, even for view ids that reach the default branch
        // and open nothing.
        activity.dismissDialog(5);
        switch (v.getId()) {
            case 4:
                // A type-4 service with a builder is sent to dialog 1 before the confirmation
                // fields are examined.
                if (activity.actionDialogBuilder != null
                        && activity.service.getType() == 4) {
                    activity.showDialog(1);
                } else {
                    // With neither confirmation text nor title there is nothing to confirm, so the
                    // processing dialog 3 is shown and the payment is finalized at once; otherwise
                    // dialog 7 asks first.
                    if (TextUtils.isEmpty(activity.service.getConfirmationText())
                            && TextUtils.isEmpty(activity.service.getConfirmationTitle())) {
                        activity.showDialog(3);
                        activity.finalizePayment();
                    } else {
                        activity.showDialog(7);
                    }
                }
                break;
            case 5:
                activity.showDialog(4);
                break;
            default:
                break;
        }
    }
}
