/*
 * Click handler that closes dialog 15 and then finishes the activity.
 */
package mobilepay;

import android.view.View;

class FinishClickListener implements View.OnClickListener {

    // Fields ----------------------------------------------------------------
    final MpActivity activity;

    // Constructors ----------------------------------------------------------
    FinishClickListener(MpActivity activity) {
        this.activity = activity;
    }

    // View.OnClickListener --------------------------------------------------
    @Override
    public void onClick(View view) {
        // Dialog 15 is dismissed before finishing, so the activity does not end with that dialog
        // still open.
        activity.dismissDialog(15);
        activity.finish();
    }
}
