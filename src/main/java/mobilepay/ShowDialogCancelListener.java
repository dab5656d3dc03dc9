/*
 * Cancel listener that opens whichever dialog id it was built with, so one class can serve many
 * dialogs.
 */
package mobilepay;

import android.content.DialogInterface;

class ShowDialogCancelListener implements DialogInterface.OnCancelListener {

    // Fields ----------------------------------------------------------------
    final MpActivity activity;
    final int dialogId;

    // Constructors ----------------------------------------------------------
    ShowDialogCancelListener(MpActivity activity, int dialogId) {
        this.activity = activity;
        // The target id is fixed when the listener is built and is not checked against any known
        // dialog.
        this.dialogId = dialogId;
    }

    // DialogInterface.OnCancelListener --------------------------------------
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        activity.showDialog(dialogId);
    }
}
