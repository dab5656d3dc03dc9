package mobilepay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import mp.lib.model.Payment;

/**
 * Ends a payment on the purchase screen: paid finishes with success (carrier billing first shows
 * its receipt, dialog 15), pending and failed set the result and show their notice (8, 9); with
 * no payment the purchase is cancelled.
 */
class PaymentProcessedRunnable implements Runnable {
    final MpActivity activity;
    final Payment payment;

    PaymentProcessedRunnable(MpActivity activity, Payment payment) {
        this.activity = activity;
        this.payment = payment;
    }

    /** The payment's details for the result, beside its status, service and product. */
    static Bundle resultExtras(Payment payment) {
        Bundle extras = new Bundle();
        extras.putString(MpActivity.RESULT_CREDIT_NAME, payment.getCreditName());
        extras.putString(MpActivity.RESULT_CREDIT_AMOUNT, payment.getAmount());
        extras.putString(MpActivity.RESULT_PRICE_AMOUNT, payment.getPrice());
        extras.putString(MpActivity.RESULT_PRICE_CURRENCY, payment.getCurrency());
        extras.putLong(MpActivity.RESULT_MESSAGEID, payment.getMessageId());
        extras.putString(MpActivity.RESULT_SKU, payment.getSku());
        extras.putString(MpActivity.RESULT_USER_ID, payment.getUserId());
        extras.putString(MpActivity.RESULT_PAYMENT_CODE, payment.getPaymentCode());
        return extras;
    }

    @Override
    public void run() {
        if (payment == null) {
            activity.cancelPurchase(false);
            return;
        }
        // Stored before branching, so it is set on every path that has a payment.
        activity.message = payment;
        int status = payment.getBillingStatus();
        // Status 2 is paid. Under carrier billing it does not finish here; it goes on to set the
        // result and show the receipt.
        if (status == 2 && !(activity.service != null && activity.service.isCarrierBilling())) {
            activity.finishWithSuccess();
            return;
        }
        // The result is set before the notice is shown, so closing dialogs 8, 9 or 15 finishes
        // with it already in place.
        Intent result = new Intent().putExtras(resultExtras(payment));
        result.putExtra(MpActivity.RESULT_BILLINGSTATUS, status);
        result.putExtra(MpActivity.RESULT_SERVICE_ID, activity.serviceId);
        result.putExtra(MpActivity.RESULT_PRODUCT_NAME, activity.productName);
        activity.setResult(Activity.RESULT_OK, result);
        Payment.broadcastStatus(activity, status, activity.serviceId, activity.productName);
        // Status 2 maps to 15, status 1 maps to 8, and any other status maps to 9.
        activity.showDialog(status == 2 ? 15 : status == 1 ? 8 : 9);
    }
}
