/*
 * Click handler that moves from dialog 15 back to dialog 14.
 */
package mobilepay;

import android.view.View;

class ShowDialog14ClickListener implements View.OnClickListener {

    // Fields ----------------------------------------------------------------
    final MpActivity activity;

    // Constructors ----------------------------------------------------------
    ShowDialog14ClickListener(MpActivity activity) {
        this.activity = activity;
    }

    // View.OnClickListener --------------------------------------------------
    @Override
    public void onClick(View view) {
        // Dialog 15 is dismissed first, so the two dialogs are never shown together.
        activity.dismissDialog(15);
        activity.showDialog(14);
    }
}
