/*
 * Makes the cancel and confirm buttons do the same thing: log a cancel, reset the action code to 0
 * and reopen the dialog action URL. Clicks from any other view id are ignored.
 */
package payment.lib;

import android.view.View;

class CancelActionListener implements View.OnClickListener {
    final PaymentDialog dialog;

    CancelActionListener(PaymentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
            case R.id.btn_confirm:
                dialog.logEvent("Cancel clicked");
                dialog.action = 0;
                dialog.openUrl("fortumo:dialog/action");
                break;
        }
    }
}
