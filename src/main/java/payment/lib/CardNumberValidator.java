/*
 * A TextValidator whose check removes every space from the text and passes the rest to
 * PaymentDialog.isValidCardNumber, so "1234 5678" is checked as "12345678".
 */
package payment.lib;

import android.view.View;

class CardNumberValidator extends TextValidator {
    final PaymentDialog dialog;

    CardNumberValidator(PaymentDialog dialog, View field, int minLength) {
        super(field, minLength);
        this.dialog = dialog;
    }

    @Override
    public boolean validate(String text) {
        return PaymentDialog.isValidCardNumber(text.replace(" ", ""));
    }
}
