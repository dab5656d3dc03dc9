package mp.lib.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import mobilepay.Statistics;
import mp.lib.DatabaseHelper;
import mp.lib.DeviceInfo;
import mp.lib.Logger;
import mp.lib.WaitLock;

/**
 * Base for processors that handle one payment per thread. The thread waits on timer until a
 * receiver releases it or the timeout passes, then reports the payment to the listener.
 */
public abstract class BasePaymentProcessor implements PaymentProcessor {
    protected SQLiteDatabase database; // db used for processing
    // payment details
    protected volatile PaymentWorker worker; 
    protected Service service;
    protected Context context;
    protected Thread paymentThread = null; // this thread is started for each payment
    protected Thread secondaryThread = null;
    protected PaymentProcessor.Listener listener = null;
    // timer waits, until payment information appears (confirmation). Status
    // report of UpdateServices is not enough -> what if status succeeded, but
    // payment info is not there because the confirmation did not arrive ?
    protected WaitLock timer = new WaitLock(60000L);

    /**
     * Static, so shared by every processor instance and by the receivers. Every access locks on
     * the list itself.
     */
    protected static List<Payment> pendingPayments = new LinkedList<Payment>();
    private DatabaseHelper dbHelper;

    @Override
    public final void setListener(PaymentProcessor.Listener listener) {
        this.listener = listener;
    }

    /**
     * Initialises the payment processor.
     */
    @Override
    public final void initialize(Context ctxt, DatabaseHelper helper) {
        dbHelper = helper;
        context = ctxt;
        // An already open database is reused, so calling initialize again does not open a second
        // one.
        if (database == null || !database.isOpen()) {
            database = helper.open();
        }
        start();
    }

    @Override
    public final void setService(Service newValue) {
        Logger.internal.debug("BasePaymentProcessor.setService " + (newValue == null ? null : newValue.getServiceId()));
        service = newValue;
    }

    @Override
    public final void shutdown() {
        stop();
        // close provided worker thread
        if (worker != null) {
            worker.quit();
        }
        try {
            // Release comes before the interrupts so a thread blocked in await returns normally.
            // Any exception here is swallowed so that dbHelper.close and clearing context always
            // run.
            timer.release(); // stops waiting of the payment thread
            if (secondaryThread != null) {
                secondaryThread.interrupt();
            }
            if (paymentThread != null) {
                paymentThread.interrupt();
                // Waits at most 500 ms; shutdown then continues even if the thread is still
                // running.
                paymentThread.join(500L);
            }
        } catch (Exception e) {
        }
        dbHelper.close();
        context = null;
    }
    
    @Override
    public void onEvent(ProcessorEvent event) {
    }

    /**
     * Process the payment, after this listener should get call when payment is complete.
     * @param payment
     * @param extras - various extras used by different implementations, may be null.
     */
    @Override
    public void processPayment(Payment payment, Map extras) {
        Logger.internal.debug("Starting payment, sending message");
        synchronized (pendingPayments) {
            pendingPayments.add(payment);
        }
        // This only logs. The new payment still gets its own thread and a fresh timer.
        if (paymentThread != null && paymentThread.isAlive()) {
            Logger.internal.error("By now processor doesn't support concurent payment");
        }
        // timeout for payment
        if (service != null) {
            // The service timeout is in seconds, e.g. 90 gives 90000 ms. The long literal keeps
            // the product from overflowing int.
            timer = new WaitLock(service.getTimeoutSeconds() * 1000L);
        } else { // default timeout
            timer = new WaitLock(60000L);
            Logger.internal.warn("Service is null");
        }
        paymentThread = new Thread(new PaymentRunnable(this, payment));
        paymentThread.start();
    }

    void logPaymentStatus(Payment payment, Service service) {
        Map<String, String> map = new HashMap<String, String>();
        int status = payment.getBillingStatus();
        // Elapsed seconds, rounded down to a multiple of 10: 47300 ms / 10000 = 4, times 10 = 40.
        long duration = 10 * ((System.currentTimeMillis() - payment.getStartTime()) / 10000);
        map.put("time", String.valueOf(duration));
        map.put("Double opt-in", Boolean.toString(payment.getDoubleOptinType() != 0));
        Statistics.setProperty("payment code", payment.getPaymentCode());
        map.put("credits multiplier", String.valueOf(payment.getMultiplier()));
        if (payment.getDoubleOptinType() != 0) {
            if (status == 2 && payment.getDoubleOptinType() == 3) {
                // successful payment with optional opt-in is reported as status 0
                map.put("Double opt-in status", Integer.toString(0));
            } else {
                map.put("Double opt-in status", Integer.toString(payment.getDoubleOptinType()));
            }
        }
        map.put("price", payment.getPrice() + payment.getCurrency());
        map.put("pricecode", payment.getPriceCode());
        map.put("user id", DeviceInfo.getUserId(context));

        // Only statuses 1 to 3 produce an event; any other status logs nothing.
        switch(status) {
        case 1:
            Statistics.logEvent("Purchase pending", map);
            break;
        case 2:
            Statistics.logEvent("Purchase successful", map);
            break;
        case 3:
            Statistics.logEvent("Purchase failed", map);
            break;
        default:
            break;
        }
    }

    /**
     * Called when payment processor initialised and should start waiting for payment requests.
     */
    protected abstract void start();

    /**
     * Called when payment processor should stop it's job in possibly smart way.
     */
    protected abstract void stop();
}
