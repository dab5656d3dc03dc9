/*
 * On cancel of dialog 14, it swaps to dialog 15 on the activity.
 */
package mobilepay;

import android.content.DialogInterface;

class DismissAndShowDialog15CancelListener implements DialogInterface.OnCancelListener {

    // Fields ----------------------------------------------------------------
    final MpActivity activity;

    // Constructors ----------------------------------------------------------
    DismissAndShowDialog15CancelListener(MpActivity activity) {
        this.activity = activity;
    }

    // DialogInterface.OnCancelListener --------------------------------------
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Dialog 14 is dismissed before dialog 15 is shown, so only one of the pair is open after
        // the swap.
        activity.dismissDialog(14);
        activity.showDialog(15);
    }
}
