package mobilepay;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import mp.lib.DatabaseHelper;
import mp.lib.PurchaseStatusFetcher;
import mp.lib.model.Payment;
import mp.lib.model.PendingMessages;

/**
 * Asks the payment server about the payments still pending after the purchase screen closed,
 * and broadcasts each final status.
 */
public class StatusUpdateService extends android.app.Service {
    static final int ROUNDS = 12;

    public static void start(Context context) {
        context.startService(new Intent(context, StatusUpdateService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            public void run() {
                DatabaseHelper helper = DatabaseHelper.getInstance(StatusUpdateService.this);
                SQLiteDatabase db = helper.open();
                PurchaseStatusFetcher fetcher = new PurchaseStatusFetcher(StatusUpdateService.this, db);
                PendingMessages pending = new PendingMessages(StatusUpdateService.this);
                for (int round = 0; round < ROUNDS; round++) {
                    pending.load();
                    if (pending.count() == 0) {
                        break;
                    }
                    for (Payment payment : pending.getPayments()) {
                        if (fetcher.update(payment, true) != 1) {
                            payment.notifyCompleted(StatusUpdateService.this);
                        }
                    }
                    try {
                        Thread.sleep(PurchaseStatusFetcher.INTERVAL);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                helper.close();
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }
}
