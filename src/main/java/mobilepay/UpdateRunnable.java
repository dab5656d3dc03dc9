package mobilepay;

/**
 * Lets trackPaymentAccepted be posted as a Runnable.
 */
class UpdateRunnable implements Runnable {

    // Fields ----------------------------------------------------------------
    final MpActivity activity;

    // Constructors ----------------------------------------------------------
    UpdateRunnable(MpActivity activity) {
        this.activity = activity;
    }

    // Runnable --------------------------------------------------------------
    @Override
    public void run() {
        activity.trackPaymentAccepted();
    }
}
