/*
 * Discards dialog 16 from the activity when that dialog is cancelled.
 */
package mobilepay;

import android.content.DialogInterface;

class RemoveDialog16CancelListener implements DialogInterface.OnCancelListener {

    // Fields ----------------------------------------------------------------
    final MpActivity activity;

    // Constructors ----------------------------------------------------------
    RemoveDialog16CancelListener(MpActivity activity) {
        this.activity = activity;
    }

    // DialogInterface.OnCancelListener --------------------------------------
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Removing, unlike dismissing, drops the activity's managed instance, so the next
        // showDialog(16) builds the dialog anew.
        activity.removeDialog(16);
    }
}
