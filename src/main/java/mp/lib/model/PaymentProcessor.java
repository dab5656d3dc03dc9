/*
 * Interface only. An implementation receives a context and database helper, a service, events,
 * payments to carry out and status updates keyed by message id. It reports finished payments and
 * failed messages to its Listener.
 */
package mp.lib.model;

import android.content.Context;

import java.util.Map;

import mp.lib.DatabaseHelper;

/**
 * Carries payments out and reports how each ended.
 */
public interface PaymentProcessor {
    interface Listener {
        void onPaymentFinished(Payment payment);

        void onMessageFailed(Payment payment);
    }

    void setListener(Listener listener);

    void initialize(Context context, DatabaseHelper helper);

    void setService(Service service);

    void shutdown();

    void onEvent(ProcessorEvent event);

    void processPayment(Payment payment, Map extras);

    void onStatusUpdate(String messageId, String tag);
}
