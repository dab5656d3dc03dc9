/*
 * Handles a tap on a row of the account choice list. It first resets the shared action code, then
 * closes the list, then maps the row index to an action code on the PaymentDialog. It logs the
 * choice and reopens the dialog action URL so the dialog can act on that code.
 */
package payment.lib;

import android.content.DialogInterface;

class AccountChoiceListener implements DialogInterface.OnClickListener {
    final PaymentDialog dialog;

    AccountChoiceListener(PaymentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Resetting first means an index outside 0 to 2 leaves action at 0, with the list closed
        // and no URL opened.
        dialog.action = 0;
        dialogInterface.dismiss();
        if (which == 0) {
            dialog.logEvent("Change card clicked");
            dialog.action = 4;
            dialog.openUrl("fortumo:dialog/action");
        } else if (which == 1) {
            dialog.logEvent("Change account clicked");
            dialog.action = 1;
            dialog.openUrl("fortumo:dialog/action");
        } else if (which == 2) {
            dialog.logEvent("Create account clicked");
            dialog.action = 6;
            dialog.openUrl("fortumo:dialog/action");
        }
    }
}
