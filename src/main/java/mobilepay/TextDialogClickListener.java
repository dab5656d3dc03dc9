package mobilepay;

import android.view.View;

/**
 * The pending and failed notices end the purchase screen; the result is already set.
 */
class TextDialogClickListener implements View.OnClickListener {
    final MpActivity activity;

    TextDialogClickListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Finishes with the result that PaymentProcessedRunnable already set.
        activity.finish();
    }
}
