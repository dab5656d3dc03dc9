/*
 * Opens dialog 2 on the activity when the dialog this is attached to is cancelled.
 */
package mobilepay;

import android.content.DialogInterface;

class ShowDialog2CancelListener implements DialogInterface.OnCancelListener {

    // Fields ----------------------------------------------------------------
    final MpActivity activity;

    // Constructors ----------------------------------------------------------
    ShowDialog2CancelListener(MpActivity activity) {
        this.activity = activity;
    }

    // DialogInterface.OnCancelListener --------------------------------------
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Nothing is dismissed here, because cancelling has already closed the calling dialog.
        activity.showDialog(2);
    }
}
