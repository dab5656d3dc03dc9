/*
 * Cycles through the activity's processing messages in a shown dialog, with each run showing one
 * message and asking the activity to schedule the next index.
 */
package mobilepay;

import android.app.Dialog;
import android.widget.TextView;

class DialogTextCycler implements Runnable {

    // Fields ----------------------------------------------------------------
    final MpActivity activity;
    final Dialog dialog;
    final int index;

    // Constructors ----------------------------------------------------------
    DialogTextCycler(MpActivity activity, Dialog dialog, int index) {
        this.activity = activity;
        this.dialog = dialog;
        this.index = index;
    }

    // Runnable --------------------------------------------------------------
    @Override
    public void run() {
        // The chain ends once the dialog is closed or the index runs past the array; with three
        // messages, a run at index 3 changes nothing and schedules nothing.
        if (dialog.isShowing() && index < activity.processingMessages.length) {
            TextView mpAnimText = (TextView) dialog.findViewById(1);
            mpAnimText.setText(activity.processingMessages[index]);
            // Every run advances the index by exactly one, so each message is shown once in order.
            activity.scheduleProcessingMessages(dialog, index + 1);
        }
    }
}
