package mobilepay;

/**
 * Starts a carrier-billed payment once the processing dialog shows.
 */
class FinalizePaymentRunnable implements Runnable {
    final MpActivity activity;

    FinalizePaymentRunnable(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Runs on whatever thread runs this Runnable; finalizePayment is called with no further
        // check.
        activity.finalizePayment();
    }
}
