/*
 * Any click on the bound view logs a cancel and passes the active dialog straight to the
 * PaymentDialog's cancelListener.
 */
package payment.lib;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final PaymentDialog dialog;

    CancelClickListener(PaymentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.logEvent("Cancel clicked");
        dialog.cancelListener.onCancel(dialog.activeDialog);
    }
}
