/*
 * Runs a service's payments in the background. Each outcome is reported on the main thread to
 * whichever purchase screen is set as callback, or is handed to Payment.notifyCompleted when none
 * is set. An onStartCommand with a service bundle sets up the service and the message processor.
 * sendMessage then picks one of three routes: the card flow, where worker threads call the payment
 * server and answer parses its XML into the next dialog or a result; carrier billing, where the
 * screen shows a dialog and confirm bills the phone; or the message processor. Finished payments
 * are saved through DatabaseHelper and passed to onPaymentFinished.
 */
package mobilepay;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mp.lib.DatabaseHelper;
import mp.lib.DeviceInfo;
import mp.lib.HttpFetcher;
import mp.lib.Logger;
import mp.lib.ServiceException;
import mp.lib.UrlBuilder;
import mp.lib.model.CardStep;
import mp.lib.model.DialogStep;
import mp.lib.model.Payment;
import mp.lib.model.PaymentCallbacks;
import mp.lib.model.PaymentProcessor;
import mp.lib.model.Service;
import mp.lib.model.SmsMessageProcessor;
import payment.lib.PaymentDialog;

import org.xmlpull.v1.XmlPullParser;

/**
 * Carries the payments of a service out, whether or not a purchase screen is bound to it, and
 * reports to the screen set as its callback.
 */
public class MpService extends android.app.Service implements PaymentProcessor.Listener {
    public static final String EXTRA_SERVICE = "com.fortumo.android.extra.SERVICE";

    /**
     * Lets a screen bound in the same process reach this instance directly through getService.
     */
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
    /**
     * Every callback call is posted here, so the screen hears of results on the main thread
     * whichever worker thread produced them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set and cleared by the screen. Every reader copies it to a local first, so a clear that
     * lands after the null check cannot turn the call into a null dereference.
     */
    private volatile PaymentCallbacks.Callback callback;
    private Map<String, String> traits;
    private PaymentProcessor processor;
    Service service;
    /**
     * Holds the dialog from the last card answer that came after the start request, and is null
     * after a result answer. handleStep shows it.
     */
    private PaymentDialog nextDialog;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without an intent or without a bundle leaves the current service and processor
        // unchanged.
        Bundle bundle = intent == null ? null : intent.getBundleExtra(EXTRA_SERVICE);
        if (bundle != null) {
            service = new Service(this, bundle);
            // The processor is created and initialized once per service instance and is then only
            // pointed at each new Service. onDestroy shuts it down.
            if (processor == null) {
                processor = new SmsMessageProcessor();
                processor.setListener(this);
                processor.initialize(this, DatabaseHelper.getInstance(this));
            }
            processor.setService(service);
        }
        // The service is not sticky, so if the process is killed the system does not restart it
        // with a null intent.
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
        // Looks up stored payments with status 2 for this product name and service id.
        List<Payment> paid = Payment.load(db, "product_name = ? AND service_id = ? AND status = ?", new String[] { productName, serviceId, "2" });
        helper.close();
        if (paid.isEmpty()) {
            return false;
        }
        // Only the first match is reported, and it is posted through onPaymentFinished like a
        // fresh result.
        onPaymentFinished(paid.get(0));
        return true;
    }

    public void sendMessage(Payment payment) {
        Logger.internal.debug("MpService.sendMessage " + payment.getMessageId());
        // A null service skips both special routes and falls through to the message processor.
        if (service != null && service.getType() == 4) {
            card(payment, null, 0);
        } else if (service != null && service.isCarrierBilling()) {
            // The carrier route only asks the screen to show an empty carrier dialog. Billing
            // happens later in confirm, once the player confirms.
            final PaymentDialog dialog = new PaymentDialog("carrier", null, new ArrayList<DialogStep>(), null, null);
            handler.post(new Runnable() {
                public void run() {
                    PaymentCallbacks.Callback c = callback;
                    if (c != null) {
                        c.onActionDialogReady(dialog);
                    }
                }
            });
        } else {
            processor.processPayment(payment, traits);
        }
    }

    /**
     * The screen leaves the payment: it is told the payment is still pending, and the payment goes
     * on here, its end broadcast.
     */
    public void dispatchMessage(Payment payment) {
        Logger.internal.debug("MpService.dispatchMessage " + payment.getMessageId());
        PaymentCallbacks.Callback c = callback;
        // The callback is cleared before the screen is told, so later results go to
        // notifyCompleted instead of the screen that left.
        callback = null;
        if (c != null) {
            c.onPaymentProcessed(payment);
        }
    }

    /** Submits a card step the player filled in. */
    public void submitStep(DialogStep step, Payment payment, int requestId) {
        Logger.internal.debug("MpService.submitStep " + step.getName());
        card(payment, step, requestId);
    }

    /** Confirms a carrier-billed payment: the payment server bills it to the phone's account. */
    public void confirm(final Payment payment, final Map<String, String> values) {
        Logger.internal.debug("MpService.confirm " + payment.getMessageId());
        new Thread(new Runnable() {
            public void run() {
                // This runs on the worker thread because the HTTP fetch below blocks.
                UrlBuilder url = paymentUrl("carrier", payment);
                url.addParam("msisdn", DeviceInfo.getMsisdn(MpService.this));
                for (Map.Entry<String, String> value : values.entrySet()) {
                    url.addParam(value.getKey(), value.getValue());
                }
                HttpFetcher.Result result = HttpFetcher.get(url.build().toString());
                try {
                    // A network error, an unparsable answer or a missing billing attribute
                    // (Integer.parseInt(null) throws) all end in status 3. For example, an answer
                    // whose first tag is <r billing="2" transaction_id="t1"/> stores status 2 with
                    // transaction id t1.
                    if (result.error != null) {
                        throw result.error;
                    }
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(new ByteArrayInputStream(result.data), "UTF-8");
                    parser.nextTag();
                    synchronized (payment) {
                        payment.setBillingStatus(Integer.parseInt(parser.getAttributeValue(null, "billing")));
                        payment.setTransactionId(parser.getAttributeValue(null, "transaction_id"));
                    }
                } catch (Exception e) {
                    Logger.warn("carrier billing failed", e);
                    payment.setBillingStatus(3);
                }
                // The payment is saved and finished whether billing succeeded or failed, so the
                // screen or notifyCompleted always receives an outcome.
                DatabaseHelper helper = DatabaseHelper.getInstance(MpService.this);
                payment.save(helper.open());
                helper.close();
                onPaymentFinished(payment);
            }
        }).start();
    }

    /** The payment server's address for the payment's action. */
    private static UrlBuilder paymentUrl(String action, Payment payment) {
        // Every request carries the service id, payment code, price and currency, and callers add
        // their own parameters afterwards.
        UrlBuilder url = new UrlBuilder(HttpFetcher.resolveUrl("https://a.fortumo.com/"));
        url.setAction(action);
        url.addParam("service_id", payment.getServiceId());
        url.addParam("payment_code", payment.getPaymentCode());
        url.addParam("price", payment.getPrice());
        url.addParam("currency", payment.getCurrency());
        return url;
    }

    /** Shows the screen of the step the payment server gave next. */
    public void handleStep(DialogStep step) {
        Logger.internal.debug("MpService.handleStep " + step.getName());
        PaymentCallbacks.Callback c = callback;
        // The step itself is only logged. What shows is the dialog stored by the last card answer,
        // and nothing shows when there is no such dialog or no screen is listening.
        if (nextDialog != null && c != null) {
            c.onActionDialogReady(nextDialog);
        }
    }

    /**
     * Starts a card payment (step null) or submits one of its steps to the payment server, which
     * answers with the next screen (&lt;card view="..."&gt; and its &lt;step&gt;s) or the end of
     * the payment (&lt;result success="..." status="..."/&gt; or &lt;result error="..."/&gt;).
     */
    private void card(final Payment payment, final DialogStep step, final int requestId) {
        new Thread(new Runnable() {
            public void run() {
                UrlBuilder url = paymentUrl("card", payment);
                // The first request names the step start. Later requests send the step's name and
                // each parameter that has a value, leaving out those whose value is null.
                url.addParam("step", step == null ? "start" : step.getName());
                if (step != null) {
                    for (DialogStep.Param param : step.getParams()) {
                        if (param.getValue() != null) {
                            url.addParam(param.getName(), param.getValue());
                        }
                    }
                }
                HttpFetcher.Result result = HttpFetcher.get(url.build().toString());
                try {
                    // A fetch error becomes a ServiceException with code -73. Other failures, such
                    // as parse errors in answer, are wrapped with code -2. Either one is posted to
                    // the screen, if one is set.
                    if (result.error != null) {
                        throw new ServiceException(false, -73, "The card payment server was not reached");
                    }
                    answer(payment, step, requestId, result.data);
                } catch (final Exception e) {
                    Logger.warn("card step failed", e);
                    handler.post(new Runnable() {
                        public void run() {
                            PaymentCallbacks.Callback c = callback;
                            if (c != null) {
                                c.onServiceError(e instanceof ServiceException ? (ServiceException) e : new ServiceException(false, -2, e.toString()));
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private void answer(final Payment payment, final DialogStep step, final int requestId, byte[] data) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new ByteArrayInputStream(data), "UTF-8");
        parser.nextTag();
        final CardStep answer;
        final PaymentDialog dialog;
        // For example, <card view="v"><step name="a" card="true"><param name="n"
        // required="true"/></step></card> yields one CardStep a with one required param n.
        if (parser.getName().equals("card")) {
            String view = parser.getAttributeValue(null, "view");
            String message = parser.getAttributeValue(null, "message");
            String termsUrl = parser.getAttributeValue(null, "terms_url");
            String terms = parser.getAttributeValue(null, "terms");
            List<DialogStep> steps = new ArrayList<DialogStep>();
            // Each loop runs until nextTag meets an end tag: the outer loop reads steps until
            // </card>, and the inner loop reads params until </step>.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                String name = parser.getAttributeValue(null, "name");
                DialogStep next = "true".equals(parser.getAttributeValue(null, "card")) ? new CardStep(name, view, null, null, null)
                        : new DialogStep(name, view);
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    next.addParam(new DialogStep.Param(parser.getAttributeValue(null, "name"), null,
                            "true".equals(parser.getAttributeValue(null, "required")), parser.getAttributeValue(null, "validator")));
                    // Consumes the param's own end tag, so the next nextTag lands on the following
                    // param or on </step>.
                    parser.nextTag();
                }
                steps.add(next);
            }
            dialog = new PaymentDialog(view, message, steps, termsUrl, terms);
            // For a card page, answer is a CardStep named after the view. For a result, it carries
            // the success and error attributes instead.
            answer = new CardStep(view, view, new DialogStep(view, view), null, null);
        } else {
            // A result without a status saves nothing and leaves the billing status as it was.
            String status = parser.getAttributeValue(null, "status");
            if (status != null) {
                synchronized (payment) {
                    payment.setBillingStatus(Integer.parseInt(status));
                    payment.setTransactionId(parser.getAttributeValue(null, "transaction_id"));
                    DatabaseHelper helper = DatabaseHelper.getInstance(this);
                    payment.save(helper.open());
                    helper.close();
                }
            }
            dialog = null;
            answer = new CardStep("result", null, null, parser.getAttributeValue(null, "success"), parser.getAttributeValue(null, "error"));
        }
        handler.post(new Runnable() {
            public void run() {
                PaymentCallbacks.Callback c = callback;
                // The answer to the start request shows its dialog as the action dialog and leaves
                // nextDialog untouched. Later answers are stored for handleStep and passed to the
                // screen as a card step.
                if (step == null && dialog != null) {
                    if (c != null) {
                        c.onActionDialogReady(dialog);
                    }
                    return;
                }
                nextDialog = dialog;
                if (c != null) {
                    c.onCardStep(answer, payment, requestId);
                } else if (payment.getBillingStatus() != 1) {
                    payment.notifyCompleted(MpService.this);
                }
            }
        });
    }

    @Override
    public void onPaymentFinished(final Payment payment) {
        // Posted to the main thread; the screen receives the payment if one is set, and
        // notifyCompleted receives it otherwise.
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
        // A failed message is marked with status 3 and then finishes like any other payment.
        payment.setBillingStatus(3);
        onPaymentFinished(payment);
    }
}
