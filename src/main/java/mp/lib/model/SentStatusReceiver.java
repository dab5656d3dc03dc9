/*
 * Handles the broadcast that reports whether an outgoing SMS was sent. A successful send is only
 * logged. Any other result marks the first pending payment with the same message id as failed (3),
 * saves it when it should persist, and releases the processor's timer so the waiting payment
 * thread finishes. The payment stays in the pending list; that thread removes it.
 */
package mp.lib.model;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import java.util.Iterator;

import mp.lib.Logger;

class SentStatusReceiver extends BroadcastReceiver {
    final SmsMessageProcessor processor;

    SentStatusReceiver(SmsMessageProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without the message id extra read as -1 and are ignored, since no payment could
        // match.
        long messageId = intent.getLongExtra("com.fortumo.android.extra.MESSAGE_ID", -1L);
        if (messageId == -1L) {
            return;
        }
        // Codes not listed below fall to default, are not logged, and are still treated as a
        // failure afterwards.
        int result = getResultCode();

        switch (result) {
        default:
            break;
        case Activity.RESULT_OK:
            Logger.info("SMS sent");
            break;
        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            Logger.error("SMS not sent - generic failure");
            break;
        case SmsManager.RESULT_ERROR_NO_SERVICE:
            Logger.error("SMS not sent - no service");
            break;
        case SmsManager.RESULT_ERROR_NULL_PDU:
            Logger.error("SMS not sent - null pdu");
            break;
        case SmsManager.RESULT_ERROR_RADIO_OFF:
            Logger.error("SMS not sent - radio off");
            break;
        }
        if (result == Activity.RESULT_OK) {
            return;
        }
        // sending of request message failed, so the payment has failed as well
        // and must not stay pending.
        boolean deletedPendingPayment = false;
        synchronized (BasePaymentProcessor.pendingPayments) {
            Iterator<Payment> pendingIter = BasePaymentProcessor.pendingPayments.iterator();
            while (pendingIter.hasNext()) {
                Payment payment = pendingIter.next();
                if (payment.getMessageId() != messageId) {
                    continue;
                }
                // we found corresponding payment -
                // update billingStatus according to received status
                synchronized (payment) {
                    payment.setBillingStatus(3);
                    if (payment.shouldPersist()) {
                        // A failed save is only logged; the payment still counts as failed and the
                        // timer is still released.
                        if (!payment.save(processor.database)) {
                            Logger.error("Could not persist failed payment");
                        }
                    }
                }
                deletedPendingPayment = true;
                // Only the first matching payment is handled.
                break;
            }
        }
        if (deletedPendingPayment) {
            Logger.internal.warn("Aborting payment for message id=" + messageId + " because of SMS send failure ..");
            processor.timer.release(); // payment info appeared, we can stop waiting
        }
    }
}
