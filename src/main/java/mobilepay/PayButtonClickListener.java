/*
 * Handles the buttons in dialog 4: one continues toward payment through dialog 1, dialog 3 or
 * dialog 7, and the other opens dialog 5.
 */
package mobilepay;

import android.text.TextUtils;
import android.view.View;

class PayButtonClickListener implements View.OnClickListener {

    final MpActivity activity;

    PayButtonClickListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dismissDialog(4);
        // View id 4 goes on toward payment, id 6 opens dialog 5, and any other id only closes
        // dialog 4.
        switch (v.getId()) {
            case 4:
                // Unlike the dialog 5 handler, this checks the confirmation fields first, so a
                // type-4 service with a confirmation text goes to dialog 7 and not to dialog 1.
                if (TextUtils.isEmpty(activity.service.getConfirmationText())
                        && TextUtils.isEmpty(activity.service.getConfirmationTitle())) {
                    if (activity.actionDialogBuilder != null
                            && activity.service.getType() == 4) {
                        activity.showDialog(1);
                    } else {
                        activity.showDialog(3);
                        activity.finalizePayment();
                    }
                } else {
                    activity.showDialog(7);
                }
                break;
            case 6:
                activity.showDialog(5);
                break;
            default:
                break;
        }
    }
}
