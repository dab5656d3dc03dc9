package mobilepay;

import android.view.View;

/**
 * Confirms the action dialog: its values go to MpService with the payment.
 */
class ActionPrimaryListener implements View.OnClickListener {
    final MpActivity activity;

    ActionPrimaryListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // removeDialog discards dialog 1, so the next showDialog(1) builds it anew instead of
        // reusing it.
        activity.removeDialog(1);
        activity.showDialog(3);
        // The values are read from the builder at click time, after the dialog was removed.
        activity.boundService.confirm(activity.message, activity.actionDialogBuilder.getValues());
    }
}
