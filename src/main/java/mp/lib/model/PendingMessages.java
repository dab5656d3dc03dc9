/*
 * Loads on request the saved payments whose status column is 1 (pending) and keeps them in memory
 * for counting and listing.
 */
package mp.lib.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import mp.lib.DatabaseHelper;

/**
 * The saved payments that are still pending.
 */
public class PendingMessages {
    private final Context context;
    private List<Payment> payments = new ArrayList<Payment>();

    public PendingMessages(Context context) {
        this.context = context;
    }

    /**
     * Each call replaces the list with a fresh query, newest first, and closes the helper
     * afterwards. Before the first call the list is empty.
     */
    public void load() {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = helper.open();
        payments = Payment.load(db, "status = ?", new String[] { "1" });
        helper.close();
    }

    public int count() {
        return payments.size();
    }

    /**
     * Returns the field itself, so changes to it affect this object's count.
     */
    public List<Payment> getPayments() {
        return payments;
    }
}
