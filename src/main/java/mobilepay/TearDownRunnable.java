package mobilepay;

/**
 * Uploads the session's statistics once the purchase screen has finished.
 */
class TearDownRunnable implements Runnable {
    final MpActivity activity;

    TearDownRunnable(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Uses the application context because the activity has already finished. The upload runs
        // on this runnable's thread.
        Statistics.upload(activity.getApplicationContext());
    }
}
