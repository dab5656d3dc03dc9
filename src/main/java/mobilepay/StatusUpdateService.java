/*
 * A started service, not a bound one, that gives each start request a background thread. That
 * thread polls the server for every payment PendingMessages loads, up to ROUNDS times and
 * PurchaseStatusFetcher.INTERVAL apart, and stops early once the list is empty. An SMS receiver
 * registered for the service's lifetime checks each incoming body against the same pending list.
 * Both paths give a settled payment its new status, save it and call notifyCompleted. The list is
 * reloaded on every round and for every SMS, so each one sees the latest saved state.
 */
package mobilepay;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.telephony.SmsMessage;

import mp.lib.DatabaseHelper;
import mp.lib.PurchaseStatusFetcher;
import mp.lib.model.Payment;
import mp.lib.model.PendingMessages;
import mp.lib.model.SmsMessageProcessor;
import mp.lib.model.SmsBroadcastReceiver;

/**
 * Asks the payment server about the payments still pending after the purchase screen closed,
 * takes the SMS that answer them (SmsBroadcastReceiver), and broadcasts each final status.
 */
public class StatusUpdateService extends android.app.Service {
    /**
     * At the 5000 ms interval, 12 rounds poll for about 12 × 5 s = 60 s, plus the time each
     * request takes.
     */
    static final int ROUNDS = 12;

    public static void start(Context context) {
        context.startService(new Intent(context, StatusUpdateService.class));
    }

    private SmsBroadcastReceiver smsReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind and must use start.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        smsReceiver = new SmsBroadcastReceiver();
        smsReceiver.setListener(new SmsBroadcastReceiver.SmsListener() {
            public boolean onMessage(SmsMessage sms) {
                return settle(sms.getMessageBody());
            }
        });
        // The receiver stays registered from onCreate to onDestroy, and the two calls must stay
        // paired.
        registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(smsReceiver);
        super.onDestroy();
    }

    /** Settles the pending payment that the SMS confirms or refuses; false when none. */
    boolean settle(String body) {
        PendingMessages pending = new PendingMessages(this);
        pending.load();
        for (Payment payment : pending.getPayments()) {
            // A confirmation match is checked first, so it wins over a failure match: 2 means
            // paid, 3 failed, and 1 means this SMS matched neither.
            int status = SmsMessageProcessor.matchesConfirmation(body, payment) ? 2 : SmsMessageProcessor.matchesFailure(body, payment) ? 3 : 1;
            if (status != 1) {
                // Only the first payment the SMS matches is settled; the rest are left untouched.
                payment.setBillingStatus(status);
                DatabaseHelper helper = DatabaseHelper.getInstance(this);
                payment.save(helper.open());
                // This close matches the open just above, which keeps the helper's user count
                // balanced.
                helper.close();
                payment.notifyCompleted(this);
                return true;
            }
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // onStartCommand runs on the main thread, so the network and database work happens on a
        // new thread.
        new Thread(new Runnable() {
            public void run() {
                DatabaseHelper helper = DatabaseHelper.getInstance(StatusUpdateService.this);
                // One database reference is held for the whole loop and released by the close
                // after it.
                SQLiteDatabase db = helper.open();
                PurchaseStatusFetcher fetcher = new PurchaseStatusFetcher(StatusUpdateService.this, db);
                PendingMessages pending = new PendingMessages(StatusUpdateService.this);
                for (int round = 0; round < ROUNDS; round++) {
                    pending.load();
                    if (pending.count() == 0) {
                        break;
                    }
                    for (Payment payment : pending.getPayments()) {
                        // update saves any status it receives, and any result other than 1 (still
                        // pending) triggers the payment's completion notice.
                        if (fetcher.update(payment, true) != 1) {
                            payment.notifyCompleted(StatusUpdateService.this);
                        }
                    }
                    try {
                        Thread.sleep(PurchaseStatusFetcher.INTERVAL);
                    } catch (InterruptedException e) {
                        // An interrupt ends the polling, but the database is still closed and the
                        // service still stopped.
                        break;
                    }
                }
                helper.close();
                // stopSelf with this startId stops the service only if no later start has arrived,
                // so an overlapping start keeps it running.
                stopSelf(startId);
            }
        }).start();
        // If the process is killed, the service is not restarted.
        return START_NOT_STICKY;
    }
}
