/*
 * Handles the login view. Confirm requires a non-empty email and password, then adds the email and
 * the hashed password to the login_account step and submits it. Cancel cancels the active dialog.
 * Forgot password sets action 3 and reopens the action URL.
 */
package payment.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import mp.lib.model.DialogStep;

class LoginClickListener implements View.OnClickListener {
    final PaymentDialog dialog;

    LoginClickListener(PaymentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm:
                DialogStep dialogStep = dialog.findStep("login_account");
                if (dialogStep != null && dialog.activeDialog != null) {
                    EditText editTextEmail = (EditText) dialog.activeDialog.findViewById(R.id.email);
                    EditText editTextPassword = (EditText) dialog.activeDialog.findViewById(R.id.password);
                    String email = editTextEmail.getText().toString();
                    // Unlike the create-account form, the password is not trimmed here, so any
                    // spaces typed around it are passed to hashPassword.
                    String password = editTextPassword.getText().toString();
                    // The email is checked before the password, and each check returns at once, so
                    // only one field shows an error per click.
                    if (TextUtils.isEmpty(email)) {
                        editTextEmail.setError(Localizer.getString(editTextEmail.getContext(), "cc_error_required"));
                        editTextEmail.requestFocus();
                        return;
                    }
                    if (TextUtils.isEmpty(password)) {
                        editTextPassword.setError(Localizer.getString(editTextPassword.getContext(), "cc_error_required"));
                        editTextPassword.requestFocus();
                        return;
                    }
                    // The click is logged only after both fields passed, and before the params are
                    // added.
                    dialog.logEvent("Confirm clicked");
                    dialogStep.addParam(new DialogStep.Param("email", email, true, null));
                    dialogStep.addParam(new DialogStep.Param("password", PaymentDialog.hashPassword(password), true, null));
                    dialog.screenName = "Login view displayed";
                    dialog.submitStep(dialogStep);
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
