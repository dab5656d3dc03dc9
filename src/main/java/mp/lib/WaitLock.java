package mp.lib;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Lets one thread wait, at most the given time, until another releases or cancels it.
 */
public class WaitLock {
    private final long millis;
    /**
     * The count is one, so only the first release or cancel counts, and an await after it returns
     * at once.
     */
    private final CountDownLatch latch = new CountDownLatch(1);

    public WaitLock(long millis) {
        this.millis = millis;
    }

    /**
     * Returns on release, cancel or timeout; the caller can't tell which.
     */
    public void await() throws InterruptedException {
        latch.await(millis, TimeUnit.MILLISECONDS);
    }

    public void release() {
        latch.countDown();
    }

    /**
     * Same effect as release.
     */
    public void cancel() {
        latch.countDown();
    }
}
