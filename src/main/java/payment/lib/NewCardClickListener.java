/*
 * Handles the password prompt of the confirm_new_card step. Confirm hashes the non-empty field
 * text, adds it as the password param and submits the step. An empty field logs a parse error
 * naming password and shows the required error. Cancel cancels the active dialog, and forgot
 * password sets action 3 and reopens the action URL.
 */
package payment.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import mp.lib.model.DialogStep;

class NewCardClickListener implements View.OnClickListener {
    final PaymentDialog dialog;

    NewCardClickListener(PaymentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm:
                DialogStep dialogStep = dialog.findStep("confirm_new_card");
                if (dialogStep != null && dialog.activeDialog != null) {
                    EditText editText = (EditText) dialog.activeDialog.findViewById(R.id.field);
                    String value = editText.getText().toString();
                    // The text is not trimmed, so a field holding only spaces counts as filled and
                    // is hashed as typed.
                    if (!TextUtils.isEmpty(value)) {
                        dialog.logEvent("Confirm clicked");
                        dialogStep.addParam(new DialogStep.Param("password", PaymentDialog.hashPassword(value), true, null));
                        dialog.screenName = "Payment confirmation displayed";
                        dialog.submitStep(dialogStep);
                    } else {
                        // The error is logged first, then shown on the field, which also takes
                        // focus so the player can type straight away.
                        dialog.logParseError("Payment confirmation declined", "password");
                        editText.setError(Localizer.getString(editText.getContext(), "cc_error_required"));
                        editText.requestFocus();
                    }
                }
                break;
            case R.id.btn_cancel:
                if (dialog.activeDialog != null) {
                    dialog.activeDialog.cancel();
                }
                break;
            case R.id.btn_forgot_password:
                dialog.logEvent("Forgot clicked");
                dialog.action = 3;
                dialog.openUrl("fortumo:dialog/action");
                break;
            default:
                break;
        }
    }
}
