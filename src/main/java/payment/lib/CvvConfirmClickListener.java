/*
 * Handles the CVV re-entry view. Confirm reads the single field and accepts only 3 or 4
 * characters. It encrypts the value with Braintree when a provider supplies it, adds it as
 * card_cvv to the confirm_cvv step and submits the step. Cancel cancels the active dialog.
 */
package payment.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.braintreegateway.encryption.Braintree;

import mp.lib.model.DialogStep;

class CvvConfirmClickListener implements View.OnClickListener {
    final PaymentDialog dialog;

    CvvConfirmClickListener(PaymentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm:
                DialogStep dialogStep = dialog.findStep("confirm_cvv");
                if (dialogStep != null && dialog.activeDialog != null) {
                    Braintree braintree = null;
                    if (dialog.encryptionProvider != null) {
                        braintree = dialog.encryptionProvider.getBraintree();
                    }
                    
                    EditText editText = (EditText) dialog.activeDialog.findViewById(R.id.field);
                    String cardCvv = editText.getText().toString();
                    if (TextUtils.isEmpty(cardCvv)) {
                        editText.setError(Localizer.getString(editText.getContext(), "cc_error_required"));
                        editText.requestFocus();
                    } else if (cardCvv.length() == 3 || cardCvv.length() == 4) {
                        // Without an encryption provider the CVV is added as typed.
                        if (null != braintree) {
                            cardCvv = braintree.encrypt(cardCvv);
                        }
                        dialogStep.addParam(new DialogStep.Param("card_cvv", cardCvv, true, null));
                        dialog.logEvent("Confirm clicked");
                        dialog.screenName = "Payment cvv displayed";
                        dialog.submitStep(dialogStep);
                    } else {
                        editText.setError(Localizer.getString(editText.getContext(), "cc_error_cvv_length"));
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
