/*
 * Decides what cancelling the payment dialog does, using the shared result data, action code and
 * view name. After a success it opens the finish URL. With no action pending it either hands the
 * cancel to the dialog's cancelListener or restarts the flow. Otherwise it steps the action code
 * back and reopens the action URL.
 */
package payment.lib;

import android.content.DialogInterface;

class BackCancelListener implements DialogInterface.OnCancelListener {
    final PaymentDialog dialog;

    BackCancelListener(PaymentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (dialog.resultData != null && dialog.resultData.get("__success__") != null) {
            dialog.openUrl("fortumo:finish");
        } else if (dialog.action == 0) {
            // With no action pending, the add_credit_card and verify_cvv views restart the flow
            // unless resultData holds noRestart; every other view goes to the cancel listener. If
            // that listener is null, nothing is logged or done.
            if ((!dialog.viewName.equals("add_credit_card") && !dialog.viewName.equals("verify_cvv")) || (dialog.resultData != null && dialog.resultData.get("noRestart") != null)) {
                if (dialog.cancelListener != null) {
                    dialog.logEvent("Cancel clicked");
                    dialog.cancelListener.onCancel(dialogInterface);
                }
            } else {
                dialog.logEvent("Back clicked");
                dialog.openUrl("fortumo:dialog/restart");
            }
        } else if (dialog.viewName.equals("setup_account")) {
            // Stepping back from action 4 is the only case that is not logged.
            if (dialog.action != 4) {
                dialog.logEvent("Back clicked");
            }
            // step back: forgot password -> login, login -> create account, anything else -> start
            dialog.action = dialog.action == 3 ? 1 : dialog.action == 1 ? 6
                    : 0;
            // Opened after the step back, e.g. action 3 becomes 1, 1 becomes 6, and 4 or 6 becomes
            // 0.
            dialog.openUrl("fortumo:dialog/action");
        } else {
            dialog.logEvent("Back clicked");
            dialog.action = 0;
            dialog.openUrl("fortumo:dialog/action");
        }
    }
}
