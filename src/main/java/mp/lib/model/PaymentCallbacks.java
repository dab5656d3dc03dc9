package mp.lib.model;

import mp.lib.ServiceException;
import payment.lib.PaymentDialog;

/**
 * What MpService reports to the screen that runs a purchase.
 */
public class PaymentCallbacks {
    /**
     * Each call hears one outcome of the running purchase.
     */
    public interface Callback {
        void onPaymentProcessed(Payment payment);

        void onCardStep(CardStep cardStep, Payment payment, int requestId);

        void onServiceError(ServiceException exception);

        void onActionDialogReady(PaymentDialog dialog);
    }
}
