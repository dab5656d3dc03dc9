/*
 * Handles a pick in the credits price dialog by logging the change, storing the new index on the
 * activity and returning to dialog 2.
 */
package mobilepay;

import android.content.DialogInterface;

import java.util.Map;

class CreditsPriceChangeListener implements DialogInterface.OnClickListener {

    // Fields ----------------------------------------------------------------
    final MpActivity activity;

    // Constructors ----------------------------------------------------------
    CreditsPriceChangeListener(MpActivity activity) {
        this.activity = activity;
    }

    // DialogInterface.OnClickListener ---------------------------------------
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        Map<String, String> params = activity.createAnalyticsParams();
        params.put("tc", Integer.toString(which));
        // The direction is the signed step from the old index: moving from index 1 to 3 logs 2,
        // and from 3 to 0 logs -3.
        params.put("direction", Integer.toString(which - activity.creditPriceIndex));
        Statistics.logEvent("Virtual Credits Price Changed", params);
        // The index is overwritten only after both analytics values are built, because the
        // direction reads the previous index.
        activity.creditPriceIndex = which;
        dialogInterface.dismiss();
        activity.showDialog(2);
    }
}
