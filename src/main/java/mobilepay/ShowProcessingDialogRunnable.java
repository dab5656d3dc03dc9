package mobilepay;

/**
 * Starts a carrier-billed payment once the processing dialog shows.
 */
class ShowProcessingDialogRunnable implements Runnable {
    final MpActivity activity;

    ShowProcessingDialogRunnable(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finalizePayment();
    }
}
