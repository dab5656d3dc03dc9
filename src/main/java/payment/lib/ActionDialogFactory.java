package payment.lib;

import android.content.Context;
import android.os.Bundle;

import mp.lib.model.Service;

/**
 * Makes the action dialog again from what PaymentDialog.toBundle kept.
 */
public class ActionDialogFactory {
    public static PaymentDialog restore(Context context, Service service, Bundle bundle) {
        // Only the bundle shapes the restored dialog. Its host and listeners have to be set again.
        return PaymentDialog.fromBundle(bundle);
    }
}
