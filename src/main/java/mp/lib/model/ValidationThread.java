/*
 * Background thread that takes one Payment through validation, saving, sending and status polling
 * for an SmsMessageProcessor. It sets billing status 1, then validates and saves under the
 * message's lock. A failed check marks it rejected and cancels the processor's timer. Otherwise it
 * prepares and sends the SMS and starts a PurchaseStatusFetcher that reports to a
 * PurchaseInfoListener.
 */
package mp.lib.model;

import mp.lib.PurchaseStatusFetcher;
import mp.lib.Logger;

class ValidationThread extends Thread {

    final SmsMessageProcessor processor;
    final Payment message;

    ValidationThread(SmsMessageProcessor processor, Payment message) {
        this.processor = processor;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            Logger.internal.debug("confirmation pattern:" + message.getConfirmationPattern());
            Logger.internal.debug("failed pattern:" + message.getFailurePattern());

            message.setBillingStatus(1);

            // The lock on the message is shared with rejectMessage, so the checks and the reject
            // status change do not interleave.
            synchronized (message) {
                if (!message.isValid()) {
                    rejectMessage(false, "message does not validate");
                    return;
                }
                if (!message.save(processor.database)) {
                    rejectMessage(false, "message does not compute");
                    return;
                }
            }

            message.prepare(processor.context);
            processor.sendMessage(message);
            PurchaseStatusFetcher confirmation = new PurchaseStatusFetcher(processor.context, processor.database);
            confirmation.setVerbose(false);
            confirmation.start(message, new PurchaseInfoListener(this), false, 12, false);

        } catch (Exception ex) {
            // An interrupt is not logged, but the listener is still told the message failed.
            if (!(ex instanceof InterruptedException)) {
                Logger.logException(ex);

            }
            if (processor.listener != null) {
                processor.listener.onMessageFailed(message);
            }
        }
    }

    private void rejectMessage(boolean shouldVisitServer, String reason) {
        Logger.internal.error(reason);
        synchronized (message) {
            message.setBillingStatus(3);
            // Both calls in this class pass false, so the rejected status is not saved.
            if (shouldVisitServer) {
                message.save(processor.database);
            }
            processor.timer.cancel();
        }
    }
}
