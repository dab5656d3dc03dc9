package mp.lib.model;

import android.os.HandlerThread;

/**
 * A processor's own worker thread.
 */
public class PaymentWorker extends HandlerThread {
    /**
     * The name identifies the thread.
     */
    public PaymentWorker(String name) {
        super(name);
    }
}
