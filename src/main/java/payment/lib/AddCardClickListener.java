/*
 * Reads the add-card form when confirm is pressed and checks each field that the current card step
 * declares. The step is submitted only when every check passes. Field text goes through
 * PaymentDialog's expiry, card number, CVV and per-field validators, then into params added on the
 * CardStep, with the card values encrypted by Braintree when a provider supplies it. Cancel
 * cancels the active dialog, and tapping the state field opens the dialog/state URL.
 */
package payment.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.braintreegateway.encryption.Braintree;

import mp.lib.model.CardStep;
import mp.lib.model.DialogStep;

class AddCardClickListener implements View.OnClickListener {
    final PaymentDialog dialog;

    AddCardClickListener(PaymentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm:
                DialogStep curStep = dialog.findStep("confirm");
                // The step must be a CardStep because getParam is only called through that type;
                // with no active dialog there are no views to read, so the click does nothing.
                if (curStep != null && dialog.activeDialog != null && curStep instanceof CardStep) {
                    // param, field and encrypted are parallel arrays of nine entries, matched by index.
                    String[] param = {
                        "card_holder_name", "card_number", "card_expiration_date", "card_cvv",
                        "card_holder_state", "card_holder_zip", "card_holder_zip_numeric", "card_holder_city", "card_holder_address" };
                    // R.id.zip appears twice, so card_holder_zip and card_holder_zip_numeric both
                    // take their text from the same view.
                    int[] field = {
                        R.id.our_credit_card, R.id.card_number, R.id.exp_date, R.id.van,
                        R.id.state, R.id.zip, R.id.zip, R.id.city, R.id.street_address };
                    // Only the first four entries (name, number, expiry and CVV) are marked for
                    // encryption.
                    boolean[] encrypted = { true, true, true, true, false, false, false, false, false };
                    // Without an encryption provider braintree stays null, and the marked values
                    // are added exactly as typed.
                    Braintree braintree = null;
                    if (dialog.encryptionProvider != null) {
                        braintree = dialog.encryptionProvider.getBraintree();
                    }
                    
                    // Collects the name of each failing param followed by a space, e.g. "card_cvv
                    // card_holder_city ", for the parse error log.
                    String failed = "";
                    // anyFailed turns true on the first failure; only that field is given focus.
                    boolean anyFailed = false;
                    for (int i = 0; i < param.length; i++) {
                        DialogStep.Param p = ((CardStep) curStep).getParam(param[i]);
                        // Params the step does not declare are skipped, even when the form shows a
                        // view for them.
                        if (p != null) {
                            TextView textView = (TextView) dialog.activeDialog.findViewById(field[i]);
                            String item = "";
                            // The state is not typed; its value comes from the dialog's __state__
                            // value, empty when the player chose "not applicable": then it is left
                            // out and the fields after it are still read.
                            if (field[i] == R.id.state) {
                                item = dialog.getValue("__state__");
                                if (item != null && item.equals("")) {
                                    continue;
                                }
                            } else if (null != textView) {
                                item = textView.getText().toString();
                            }
                            // Card number, expiry and CVV never take this branch even when empty,
                            // because their own validators below decide. A null state value also
                            // lands here, since TextUtils.isEmpty treats null as empty.
                            if (TextUtils.isEmpty(item) && field[i] != R.id.exp_date && field[i] != R.id.card_number && field[i] != R.id.van) {
                                if (!p.isRequired()) {
                                    // An empty optional field is still added, with a null value
                                    // and marked not required.
                                    curStep.addParam(new DialogStep.Param(param[i], null, false, p.getValidator()));
                                } else {
                                    if (null != textView) {
                                        textView.setError(Localizer.getString(textView.getContext(), "cc_error_required"));
                                        if (!anyFailed) {
                                            textView.requestFocus();
                                        }
                                    }
                                    failed += param[i] + " ";
                                    anyFailed = true;
                                }
                            } else {
                                boolean blocked = false;
                                if (field[i] == R.id.exp_date) {
                                    // The second argument is true only while no earlier field has
                                    // failed, the same rule that decides focus above.
                                    if (!dialog.validateExpiryDate(textView, !anyFailed)) {
                                        failed += param[i] + " ";
                                        blocked = true;
                                        anyFailed = true;
                                    }
                                } else if (field[i] == R.id.card_number) {
                                    if (!dialog.validateCardNumber(textView, !anyFailed)) {
                                        failed += param[i] + " ";
                                        blocked = true;
                                        anyFailed = true;
                                    } else {
                                        // Spaces are stripped only after the number passes
                                        // validation, so a failing number keeps its spaces in the
                                        // param.
                                        item = item.replace(" ", "");
                                    }
                                } else if ((field[i] == R.id.van) && !dialog.validateCvv(textView, !anyFailed)) {
                                    failed += param[i] + " ";
                                    blocked = true;
                                    anyFailed = true;
                                }
                                // The step's own validator runs only when none of the three card
                                // checks failed, so a field adds its name to failed at most once.
                                if (!blocked && !dialog.validateField(textView, p.getValidator(), !anyFailed)) {
                                    anyFailed = true;
                                    failed += param[i] + " ";
                                }
                                String output = item;
                                if (encrypted[i] && null != braintree) {
                                    output = braintree.encrypt(item);
                                }
                                // The param is added even when a check failed; the step is
                                // submitted below only when nothing failed.
                                curStep.addParam(new DialogStep.Param(param[i], output, p.isRequired(), p.getValidator()));
                            }
                        }
                    }
                    if (!anyFailed) {
                        dialog.logEvent("Confirm clicked");
                        dialog.screenName = "Add card displayed";
                        dialog.submitStep(curStep);
                    } else {
                        dialog.logParseError("Add card declined", failed);
                    }
                }
                break;
            case R.id.btn_cancel:
                if (dialog.activeDialog != null) {
                    dialog.activeDialog.cancel();
                }
                break;
            case R.id.state:
                dialog.openUrl("fortumo:dialog/state");
                break;
            default:
                break;
        }
    }
}
