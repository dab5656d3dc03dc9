/*
 * Click handler that moves from dialog 14 on to dialog 15.
 */
package mobilepay;

import android.view.View;

class ShowDialog15ClickListener implements View.OnClickListener {

    // Fields ----------------------------------------------------------------
    final MpActivity activity;

    // Constructors ----------------------------------------------------------
    ShowDialog15ClickListener(MpActivity activity) {
        this.activity = activity;
    }

    // View.OnClickListener --------------------------------------------------
    @Override
    public void onClick(View view) {
        // Dialog 14 is dismissed first, so only dialog 15 remains open.
        activity.dismissDialog(14);
        activity.showDialog(15);
    }
}
