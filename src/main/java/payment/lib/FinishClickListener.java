/*
 * Only the confirm button does anything: it logs the click and opens the finish URL, the same URL
 * the cancel listener opens once resultData holds __success__.
 */
package payment.lib;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
    final PaymentDialog dialog;

    FinishClickListener(PaymentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm:
                dialog.logEvent("Confirm clicked");
                dialog.openUrl("fortumo:finish");
                break;
            default:
                break;
        }
    }
}
