/*
 * Handles the setup view's buttons by setting an action code and reopening the action URL. Confirm
 * sets 6 on the setup_account view and 2 elsewhere, and change card sets 4 without logging. Cancel
 * cancels the active dialog instead.
 */
package payment.lib;

import android.view.View;

class SetupConfirmClickListener implements View.OnClickListener {
    final PaymentDialog dialog;

    SetupConfirmClickListener(PaymentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm:
                dialog.logEvent("Confirm clicked");
                // viewName must not be null here, since equals is called on it.
                dialog.action = dialog.viewName.equals("setup_account") ? 6 : 2;
                dialog.openUrl("fortumo:dialog/action");
                break;
            case R.id.btn_cancel:
                if (dialog.activeDialog != null) {
                    dialog.activeDialog.cancel();
                }
                break;
            case R.id.btn_change_card:
                dialog.action = 4;
                dialog.openUrl("fortumo:dialog/action");
                break;
            default:
                break;
        }
    }
}
