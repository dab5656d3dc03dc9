/*
 * Handles the forgot-password view. Confirm adds the non-empty field text, as typed and not
 * hashed, as the email param of the recover_password step and submits the step. An empty field
 * logs a failure naming email and shows the required error. Cancel cancels the active dialog.
 */
package payment.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import mp.lib.model.DialogStep;

class RecoverPasswordListener implements View.OnClickListener {
    final PaymentDialog dialog;

    RecoverPasswordListener(PaymentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm:
                DialogStep dialogStep = dialog.findStep("recover_password");
                if (dialogStep != null && dialog.activeDialog != null) {
                    EditText editText = (EditText) dialog.activeDialog.findViewById(R.id.field);
                    String value = editText.getText().toString();
                    // No format check is made here, so any non-empty text, even spaces only, is
                    // submitted as the email.
                    if (!TextUtils.isEmpty(value)) {
                        dialog.logEvent("Confirm clicked");
                        dialogStep.addParam(new DialogStep.Param("email", value, true, null));
                        dialog.screenName = "Forgot view displayed";
                        dialog.submitStep(dialogStep);
                    } else {
                        dialog.logParseError("Forgot failed", "email");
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
            default:
                break;
        }
    }
}
