/*
 * Validates the CVV field each time it loses focus by calling validateCvv with false as its second
 * argument. The view must be an EditText for the cast.
 */
package payment.lib;

import android.view.View;
import android.widget.EditText;

class CvvFocusListener implements View.OnFocusChangeListener {
    final PaymentDialog dialog;

    CvvFocusListener(PaymentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            dialog.validateCvv((EditText) view, false);
        }
    }
}
