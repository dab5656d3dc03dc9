/*
 * Builds a "status" request from the payment's service id, message id and payment code, GETs it
 * through HttpFetcher and reads the billing and transaction_id attributes of the reply's first
 * element. A changed status is written into the payment and, when asked, into the database. update
 * runs synchronously and the polling loops call it directly, while start wraps it in a daemon
 * thread that retries as long as the status stays 1.
 */
package mp.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;

import mp.lib.model.Payment;

import org.xmlpull.v1.XmlPullParser;

/**
 * Asks the payment server for the status of a payment (&lt;status billing="..."
 * transaction_id="..."/&gt;), on its own thread.
 */
public class PurchaseStatusFetcher {
    /**
     * The pause between requests, in milliseconds (5 s).
     */
    public static final long INTERVAL = 5000L;

    public interface Listener {
        void onPaymentStatus(Payment payment);
    }

    private final SQLiteDatabase database;
    /**
     * Off by default, so failed lookups go unlogged.
     */
    private boolean verbose = false;

    public PurchaseStatusFetcher(Context context, SQLiteDatabase database) {
        this.database = database;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Asks up to tries times, INTERVAL apart, until the payment is no longer pending; the listener
     * hears the last answer, on the UI thread when onUiThread. The new status is saved when save.
     */
    public void start(final Payment payment, final Listener listener, final boolean onUiThread, final int tries, final boolean save) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                for (int i = 0; i < tries; i++) {
                    // The first try is immediate, and the sleep comes only between tries. With
                    // tries = 3, requests go out at about 0, 5 and 10 s. With tries = 0 no request
                    // is made, but the listener still hears the unchanged payment.
                    if (i > 0) {
                        try {
                            Thread.sleep(INTERVAL);
                        } catch (InterruptedException e) {
                            // An interrupt returns without telling the listener.
                            return;
                        }
                    }
                    // 1 means still pending, and any other status ends the retries.
                    if (update(payment, save) != 1) {
                        break;
                    }
                }
                if (onUiThread) {
                    // Posting to the main looper lets the listener touch views.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            listener.onPaymentStatus(payment);
                        }
                    });
                } else {
                    listener.onPaymentStatus(payment);
                }
            }
        });
        // Daemon, so this thread never keeps the process from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /** The status the server gave, or the payment's own when it could not be asked. */
    public int update(Payment payment, boolean save) {
        // resolveUrl keeps only the path, so the request goes to the configured server.
        UrlBuilder url = new UrlBuilder(HttpFetcher.resolveUrl("https://a.fortumo.com/"));
        url.setAction("status");
        url.addParam("service_id", payment.getServiceId());
        url.addParam("message_id", Long.toString(payment.getMessageId()));
        url.addParam("payment_code", payment.getPaymentCode());
        HttpFetcher.Result result = HttpFetcher.get(url.build().toString());
        try {
            if (result.error != null) {
                // Rethrowing the network error sends it down the same catch path as a parse
                // failure.
                throw result.error;
            }
            XmlPullParser parser = android.util.Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(result.data), "UTF-8");
            parser.nextTag();
            // nextTag moves to the first start tag. If it has no billing attribute, parseInt(null)
            // throws, the catch handles it and the payment stays as it was.
            int status = Integer.parseInt(parser.getAttributeValue(null, "billing"));
            // Locking the payment keeps concurrent updaters from mixing one answer's status with
            // another's transaction id.
            synchronized (payment) {
                // An unchanged status leaves the transaction id and the database untouched.
                if (status != payment.getBillingStatus()) {
                    payment.setBillingStatus(status);
                    payment.setTransactionId(parser.getAttributeValue(null, "transaction_id"));
                    if (save) {
                        payment.save(database);
                    }
                }
            }
        } catch (Exception e) {
            if (verbose) {
                Logger.warn("Payment status not available", e);
            }
        }
        // After a failure this is the previous status, so an unreachable server reads as still
        // pending (1) and the loops keep trying.
        return payment.getBillingStatus();
    }
}
