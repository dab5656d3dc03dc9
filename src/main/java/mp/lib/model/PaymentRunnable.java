/*
 * Body of the per-payment thread that BasePaymentProcessor.processPayment starts. It blocks on the
 * processor's timer until a receiver releases it or the timeout passes, fails an unanswered type 1
 * opt-in, removes the payment from the shared pending list, logs statistics and hands the payment
 * to the listener.
 */
package mp.lib.model;

import mp.MpUtils;
import mp.lib.Logger;

class PaymentRunnable implements Runnable {
    final BasePaymentProcessor processor;
    final Payment payment;

    PaymentRunnable(BasePaymentProcessor processor, Payment payment) {
        this.processor = processor;
        this.payment = payment;
    }

    @Override
    public void run() {
        try {
            // A payment already ended as 2 or 3 does not wait at all.
            boolean confirmationReceived = payment.getBillingStatus() == 2;
            boolean confirmationError = payment.getBillingStatus() == 3;
            if (!confirmationReceived && !confirmationError) {
                // wait until confirmation is received from server
                try {
                    // An interrupt or other wait failure, e.g. from shutdown, is only logged; the
                    // payment then finishes with whatever status it has.
                    processor.timer.await();
                } catch (Exception e) {
                    Logger.internal.debug("Waiting thread was interrupted.", e);
                }
            }
            if (payment.getDoubleOptinType() == 1 && payment.getBillingStatus() == 1) {
                // A type 1 opt-in still pending after the wait becomes failed unless payment
                // broadcasts are enabled or the service uses the new API.
                if (!MpUtils.isPaymentBroadcastEnabled(processor.context) && processor.service.getNewApi() == 0) {
                    Logger.warn("Double optin message was not sent, payment status overridden to MESSAGE_STATUS_FAILED");
                    payment.setBillingStatus(3);
                }
            } else if (payment.getDoubleOptinType() == 3) {
                Logger.internal.debug("Double optin message was optional, and there was no opt-in message sent");
            }

            // remove from pending
            synchronized (BasePaymentProcessor.pendingPayments) {
                BasePaymentProcessor.pendingPayments.remove(payment);
            }

            // log event
            processor.logPaymentStatus(payment, processor.service);
            // notify listener
            if (processor.listener != null) {
                processor.listener.onPaymentFinished(payment);
            }
            Logger.internal.debug("Payment completed with billingstatus: " + payment.getBillingStatus());
            Logger.internal.debug("Time taken: " + (System.currentTimeMillis() - payment.getStartTime()) + "ms");
        } catch (Exception e) {
            // notify listener
            if (processor.listener != null) {
                // The listener hears about the payment even when processing throws, so callers are
                // never left waiting; interrupts are not logged as errors.
                processor.listener.onPaymentFinished(payment);
            }
            if (!(e instanceof InterruptedException)) {
                Logger.logException(e);
            }
        }
    }
}
