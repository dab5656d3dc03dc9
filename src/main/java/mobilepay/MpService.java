package mobilepay;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;
import java.util.Map;

import mp.lib.DatabaseHelper;
import mp.lib.Logger;
import mp.lib.model.DialogStep;
import mp.lib.model.Payment;
import mp.lib.model.PaymentCallbacks;
import mp.lib.model.PaymentProcessor;
import mp.lib.model.Service;
import mp.lib.model.SmsMessageProcessor;

/**
 * Carries the payments of a service out, whether or not a purchase screen is bound to it, and
 * reports to the screen set as its callback.
 */
public class MpService extends android.app.Service implements PaymentProcessor.Listener {
    public static final String EXTRA_SERVICE = "com.fortumo.android.extra.SERVICE";

    public static class ServiceBinder extends Binder {
        private final MpService service;

        ServiceBinder(MpService service) {
            this.service = service;
        }

        public MpService getService() {
            return service;
        }
    }

    private final IBinder binder = new ServiceBinder(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile PaymentCallbacks.Callback callback;
    private Map<String, String> traits;
    private PaymentProcessor processor;
    Service service;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle bundle = intent == null ? null : intent.getBundleExtra(EXTRA_SERVICE);
        if (bundle != null) {
            service = new Service(this, bundle);
            if (processor == null) {
                processor = new SmsMessageProcessor();
                processor.setListener(this);
                processor.initialize(this, DatabaseHelper.getInstance(this));
            }
            processor.setService(service);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (processor != null) {
            processor.shutdown();
            processor = null;
        }
        super.onDestroy();
    }

    public void setTraits(Map<String, String> traits) {
        this.traits = traits;
    }

    public PaymentCallbacks.Callback getCallback() {
        return callback;
    }

    public void setCallback(PaymentCallbacks.Callback callback) {
        this.callback = callback;
    }

    /** True, and the callback told, when a payment for the product was already made. */
    public boolean isAlreadyPurchased(String productName, String serviceId, String appSecret) {
        DatabaseHelper helper = DatabaseHelper.getInstance(this);
        SQLiteDatabase db = helper.open();
        List<Payment> paid = Payment.load(db, "product_name = ? AND service_id = ? AND status = ?", new String[] { productName, serviceId, "2" });
        helper.close();
        if (paid.isEmpty()) {
            return false;
        }
        onPaymentFinished(paid.get(0));
        return true;
    }

    public void sendMessage(Payment payment) {
        Logger.internal.debug("MpService.sendMessage " + payment.getMessageId());
        processor.processPayment(payment, traits);
    }

    /** The screen leaves the payment: it goes on here, and its end is broadcast. */
    public void dispatchMessage(Payment payment) {
        Logger.internal.debug("MpService.dispatchMessage " + payment.getMessageId());
        callback = null;
    }

    /** Submits a card step the player filled in. */
    public void submitStep(DialogStep step, Payment payment, int requestId) {
        Logger.internal.debug("MpService.submitStep " + step.getName());
    }

    /** Confirms a carrier-billed payment with the action dialog's values. */
    public void confirm(Payment payment, Map<String, String> values) {
        Logger.internal.debug("MpService.confirm " + payment.getMessageId());
    }

    public void handleStep(DialogStep step) {
        Logger.internal.debug("MpService.handleStep " + step.getName());
    }

    @Override
    public void onPaymentFinished(final Payment payment) {
        handler.post(new Runnable() {
            public void run() {
                PaymentCallbacks.Callback c = callback;
                if (c != null) {
                    c.onPaymentProcessed(payment);
                } else {
                    payment.notifyCompleted(MpService.this);
                }
            }
        });
    }

    @Override
    public void onMessageFailed(Payment payment) {
        payment.setBillingStatus(3);
        onPaymentFinished(payment);
    }
}
