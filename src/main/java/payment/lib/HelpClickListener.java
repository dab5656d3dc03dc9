/*
 * Handles the help and terms links. The view with id back logs a help click and opens the help
 * URL. Terms switches to action 7 when termsContent is set, and otherwise opens termsUrl directly.
 */
package payment.lib;

import android.view.View;

class HelpClickListener implements View.OnClickListener {
    final PaymentDialog dialog;

    HelpClickListener(PaymentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                dialog.logEvent("Help clicked");
                dialog.openUrl("fortumo:dialog/help");
                break;
            case R.id.terms:
                dialog.logEvent("T&C clicked");
                if (dialog.termsContent != null) {
                    dialog.action = 7;
                    dialog.openUrl("fortumo:dialog/action");
                } else {
                    dialog.openUrl(dialog.termsUrl);
                }
                break;
        }
    }
}
