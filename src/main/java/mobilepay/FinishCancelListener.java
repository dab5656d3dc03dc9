/*
 * Finishes the activity when the dialog it is attached to is cancelled.
 */
package mobilepay;

import android.content.DialogInterface;

class FinishCancelListener implements DialogInterface.OnCancelListener {

    // Fields ----------------------------------------------------------------
    final MpActivity activity;

    // Constructors ----------------------------------------------------------
    FinishCancelListener(MpActivity activity) {
        this.activity = activity;
    }

    // DialogInterface.OnCancelListener --------------------------------------
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // No result or cleanup happens here beyond the finish call itself.
        activity.finish();
    }
}
