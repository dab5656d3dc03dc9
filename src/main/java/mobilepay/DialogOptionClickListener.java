/*
 * Writes the item picked in an options dialog into the activity's builder under the state key,
 * after closing the dialog.
 */
package mobilepay;

import android.content.DialogInterface;

import payment.lib.CardState;

class DialogOptionClickListener implements DialogInterface.OnClickListener {

    final MpActivity activity;

    DialogOptionClickListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        // stores the chosen state, or an empty one for the first item
        dialog.dismiss();
        if (activity.actionDialogBuilder != null) {
            // The list is offset by one from CardState.getAll(): picking item 2 stores the code of
            // element 1, and item 0 stores an empty string.
            activity.actionDialogBuilder.put(
                    "__state__",
                    which > 0
                            ? CardState.getAll()[which - 1]
                            .code
                            : "");
        }
    }
}
