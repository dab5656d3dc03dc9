/*
 * On losing focus it checks the expiry date first, and only when that passes does it hand the
 * event to the inherited FieldFocusListener built with the given step and validator. Gaining focus
 * is never passed on.
 */
package payment.lib;

import android.view.View;
import android.widget.EditText;

import mp.lib.model.DialogStep;

class ExpiryFocusListener extends PaymentDialog.FieldFocusListener {
    final PaymentDialog dialog;

    ExpiryFocusListener(PaymentDialog dialog, DialogStep step, String validator) {
        // The qualified dialog.super call supplies the enclosing PaymentDialog instance that the
        // inner FieldFocusListener class needs.
        dialog.super(step, validator);
        this.dialog = dialog;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus && dialog.validateExpiryDate((EditText) view, false)) {
            super.onFocusChange(view, hasFocus);
        }
    }
}
