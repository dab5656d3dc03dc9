/*
 * Runnable wrapper that calls trackPaymentAccepted on the activity, so that call can be posted to
 * run later or on another thread.
 */
package mobilepay;

class TrackPaymentAcceptedRunnable implements Runnable {

    // Fields ----------------------------------------------------------------
    final MpActivity activity;

    // Constructors ----------------------------------------------------------
    TrackPaymentAcceptedRunnable(MpActivity activity) {
        this.activity = activity;
    }

    // Runnable --------------------------------------------------------------
    @Override
    public void run() {
        // No other work is done here; any timing or threading depends entirely on where this
        // runnable is posted.
        activity.trackPaymentAccepted();
    }
}
