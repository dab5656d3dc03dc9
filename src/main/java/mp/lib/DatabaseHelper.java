/*
 * One helper per process, built on the application context, with a reference count so that several
 * threads share a single open connection.
 */
package mp.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The payments database. Each open() must be matched by a close(); the database closes when the
 * last user is done.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;
    /**
     * Counts open() calls that have not yet been matched by close().
     */
    private int users = 0;

    private DatabaseHelper(Context context) {
        super(context, "payments.db", null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE payments (id INTEGER PRIMARY KEY, service_id TEXT, product_name TEXT,"
                + " status INTEGER, timestamp INTEGER, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized SQLiteDatabase open() {
        users++;
        return getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        // An extra close at zero is ignored. With two opens, the first close takes the count from
        // 2 to 1 and leaves the database open, and the second really closes it.
        if (users > 0 && --users == 0) {
            super.close();
        }
    }
}
