/*
 * Reacts to a confirmation dialog being cancelled by opening dialog 1 or dialog 2 on the shared
 * activity, depending on the state of its loaded service.
 */
package mobilepay;

import android.content.DialogInterface;

class ConfirmCancelListener implements DialogInterface.OnCancelListener {

    final MpActivity activity;

    ConfirmCancelListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // Dialog 1 is chosen only when a service is loaded, a builder exists and the service type
        // is 4; every other case falls back to dialog 2.
        if (activity.service != null && activity.actionDialogBuilder != null
                && activity.service.getType() == 4) {
            activity.showDialog(1);
        } else {
            activity.showDialog(2);
        }
    }
}
