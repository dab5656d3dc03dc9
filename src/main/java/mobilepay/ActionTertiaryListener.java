/*
 * Acts as the payment dialog's host for the purchase screen. It builds the card-encryption helper
 * from the bound service's key, and it turns the dialog's in-app addresses into changes of the
 * screen's managed dialogs or into the end of the payment. Any other address opens in an outside
 * app. Submitted steps go to the bound MpService together with the screen's current payment and
 * request code.
 */
package mobilepay;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.braintreegateway.encryption.Braintree;

import mp.lib.Logger;
import mp.lib.model.DialogStep;
import payment.lib.PaymentDialog;

/**
 * What the action dialog asks of the purchase screen: the card encryption, its in-app addresses
 * (fortumo:dialog/..., fortumo:finish) and the steps the player submits.
 */
class ActionTertiaryListener implements PaymentDialog.Host {
    final MpActivity activity;

    ActionTertiaryListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public Braintree getBraintree() {
        // This is null when the screen has no service yet or the service gives no key, and the
        // dialog then gets no encryption helper.
        String key = activity.service == null ? null : activity.service.getEncryptionKey();
        return key == null ? null : new Braintree(key);
    }

    @Override
    public void openUrl(String url) {
        Logger.internal.debug("action dialog opens " + url);
        // Addresses are compared ignoring case, so an upper-case spelling of these in-app
        // addresses acts the same.
        if (url.equalsIgnoreCase("fortumo:dialog/terms")) {
            activity.createAcceptDialog(-1).show();
        } else if (url.equalsIgnoreCase("fortumo:dialog/action")) {
            activity.removeDialog(1);
            activity.showDialog(1);
        } else if (url.equalsIgnoreCase("fortumo:dialog/restart")) {
            // Restart drops the action dialog, shows dialog 3 and sends the same payment again
            // through the bound service.
            activity.removeDialog(1);
            activity.showDialog(3);
            activity.boundService.sendMessage(activity.message);
        } else if (url.equalsIgnoreCase("fortumo:dialog/help")) {
            activity.showDialog(4);
        } else if (url.equalsIgnoreCase("fortumo:dialog/state")) {
            activity.showDialog(16);
        } else if (url.equalsIgnoreCase("fortumo:finish")) {
            activity.removeDialog(1);
            activity.onPaymentProcessed(activity.message);
        } else {
            // With no app to handle the address, only a warning is logged and the screen stays as
            // it is.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Logger.warn("No app for " + url);
            }
        }
    }

    @Override
    public void submitStep(DialogStep step) {
        activity.boundService.submitStep(step, activity.message, activity.requestCode);
    }
}
