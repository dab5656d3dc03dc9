/*
 * Handles the create-account form. Confirm checks the email, then the password, then its
 * confirmation, stopping at the first problem with an error and focus on that field. When all
 * pass, it adds the email and hashed password to the create_account step and submits it. Cancel
 * cancels the active dialog, and the login button sets action 1 and reopens the action URL.
 */
package payment.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import mp.lib.model.DialogStep;

class CreateAccountClickListener implements View.OnClickListener {
    final PaymentDialog dialog;

    CreateAccountClickListener(PaymentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm:
                DialogStep dialogStep = dialog.findStep("create_account");
                if (dialogStep != null && dialog.activeDialog != null) {
                    // Each check returns at once, so only the first failing field shows an error
                    // and takes focus on a given click.
                    EditText editText = (EditText) dialog.activeDialog.findViewById(R.id.email);
                    String email = editText.getText().toString();
                    if (TextUtils.isEmpty(email)) {
                        editText.setError(Localizer.getString(editText.getContext(), "cc_error_required"));
                        editText.requestFocus();
                        return;
                    }
                    
                    editText = (EditText) dialog.activeDialog.findViewById(R.id.password);
                    // The password is trimmed before the checks and before hashing, so spaces
                    // around it are not part of it; the email is used as typed.
                    String pass = editText.getText().toString().trim();
                    if (TextUtils.isEmpty(pass)) {
                        editText.setError(Localizer.getString(editText.getContext(), "cc_error_required"));
                        editText.requestFocus();
                        return;
                    } else if (pass.length() < 6) {
                        editText.setError(Localizer.getString(editText.getContext(), "cc_error_password_format"));
                        editText.requestFocus();
                        return;
                    }
                    
                    editText = (EditText) dialog.activeDialog.findViewById(R.id.confirm_password);
                    String confirmPass = editText.getText().toString().trim();
                    if (TextUtils.isEmpty(confirmPass)) {
                        editText.setError(Localizer.getString(editText.getContext(), "cc_error_required"));
                        editText.requestFocus();
                        return;
                    } else if (!pass.equals(confirmPass)) {
                        editText.setError(Localizer.getString(editText.getContext(), "cc_error_password_mismatch"));
                        editText.requestFocus();
                        return;
                    }
                    dialogStep.addParam(new DialogStep.Param("email", email, true, null));
                    // Only the result of hashPassword goes into the step, not the typed password.
                    dialogStep.addParam(new DialogStep.Param("password", PaymentDialog.hashPassword(pass), true, null));
                    dialog.logEvent("Confirm clicked");
                    dialog.screenName = "Create new Account displayed";
                    dialog.submitStep(dialogStep);
                }
                break;
            case R.id.btn_cancel:
                if (dialog.activeDialog != null) {
                    dialog.activeDialog.cancel();
                }
                break;
            case R.id.btn_login:
                dialog.logEvent("Login clicked");
                dialog.action = 1;
                dialog.openUrl("fortumo:dialog/action");
                break;
            default:
                break;
        }
    }
}
