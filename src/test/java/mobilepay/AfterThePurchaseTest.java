/*
 * Exercises what happens around an SMS purchase after its screen is gone: a kept copy of the
 * service description, its lock file, payments left pending and settled later, and usage
 * statistics held while offline. Before each test, a hook registers SERVICE with the payment
 * server stub through Purchase.serve. Each test then drives MpActivity through dialog views found
 * by id with Purchase.showing, and polls with Purchase.waitFor. Two local helpers are shared:
 * cancelCart leaves a purchase from its cart, and statusBroadcast reads the billing status of the
 * n-th payment-status broadcast.
 */
package mobilepay;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import mp.lib.DatabaseHelper;
import mp.lib.model.Payment;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.PaymentServer;
import stubs.SystemServices;

import static mobilepay.Purchase.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Offline service data, pending payments and statistics: what goes on around and after a purchase. */
@RunWith(RobolectricTestRunner.class)
public class AfterThePurchaseTest {
    /**
     * The shared SMS template with the timeout attribute set to 1, credits="false", and
     * vat_included="true" on the first price.
     */
    static final String SERVICE = String.format(SMS_SERVICE, 1, "false", "true");
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void server() throws Exception {
        // serve clears the stub first, so counters such as getServiceRequests start from zero in
        // every test.
        serve(SERVICE);
    }

    /**
     * Waits until view 8 of the cart shows and clicks view 5. It then walks the activity through
     * pause, stop and destroy, so its teardown has run before the caller goes on.
     */
    static void cancelCart(ActivityController<MpActivity> purchase) throws InterruptedException {
        waitFor(() -> showing(8) != null);
        showing(5).performClick();
        purchase.pause().stop().destroy();
    }

    /**
     * Keeps only payment-status broadcasts sent so far, skips index of them, and returns the
     * RESULT_BILLINGSTATUS extra of the next. It returns -1 when there is no such broadcast yet or
     * the extra is missing. For example, index 1 reads the second status broadcast, so waitFor can
     * poll for a later update.
     */
    static int statusBroadcast(int index) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.stream().filter(i -> Payment.ACTION_PAYMENT_STATUS.equals(i.getAction())).skip(index).findFirst()
                .map(i -> i.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1)).orElse(-1);
    }

    @Test
    public void theKeptServiceServesWhileTheServerIsDown() throws Exception {
        // The first purchase fetches the service. With the server down, the second still reaches
        // its cart, and the request count stays at 1.
        cancelCart(start(request("gold")));
        PaymentServer.setDown(true);
        toCart(request("gold"));
        assertEquals(1, PaymentServer.getServiceRequests());
    }

    @Test
    public void theBigXmlServesUnlessLocked() throws Exception {
        PaymentServer.setDown(true);
        // The service XML is written straight into svc1.xml while the server is down, so the first
        // purchase can reach its cart only through that file.
        Files.write(app.getFileStreamPath("svc1.xml").toPath(), SERVICE.getBytes(StandardCharsets.UTF_8));
        cancelCart(start(request("gold")));
        // createNewFile returns true only if svc1.lock did not exist before. With the lock
        // present, the same file no longer serves and the purchase ends with the
        // unreachable-service toast.
        assertTrue(app.getFileStreamPath("svc1.lock").createNewFile());
        MpActivity locked = start(request("gold")).get();
        waitFor(locked::isFinishing);
        assertEquals("The payment service could not be reached.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailureSmsLocksTheBigXmlUntilANewOneIsFetched() throws Exception {
        toCart(request("gold"));
        showing(4).performClick();
        waitFor(() -> sentSms() != null);
        // The text begins with the service's sms_failure value.
        receiveSms("Payment failed");
        File cache = app.getFileStreamPath("svc1.xml");
        // Passes once svc1.xml exists again and svc1.lock is gone; the server is up, so a new
        // fetch can take the locked copy's place.
        waitFor(() -> cache.exists() && !app.getFileStreamPath("svc1.lock").exists());
    }

    @Test
    public void pendingPaymentsAreSettledAfterTheScreenCloses() throws Exception {
        // Registers StatusUpdateService with the system-service stub, so the starts it receives
        // are delivered while waitFor polls.
        SystemServices.serve(StatusUpdateService.class);
        ActivityController<MpActivity> purchase = start(request("gold"));
        waitFor(() -> showing(8) != null);
        showing(4).performClick();
        waitFor(() -> statusBroadcast(0) == 1);
        // The server learns status 2 and id T-7 before the screen closes. The second broadcast can
        // only carry 2 if that status is asked for after destroy.
        PaymentServer.setStatus(purchase.get().message.getPaymentCode(), 2, "T-7");
        showing(4).performClick();
        purchase.pause().stop().destroy();
        waitFor(() -> statusBroadcast(1) == 2);
        DatabaseHelper helper = DatabaseHelper.getInstance(app);
        // The stored payment row has picked up the server's transaction id.
        assertEquals("T-7", Payment.loadAll(helper.open()).get(0).getTransactionId());
        helper.close();
    }

    @Test
    public void anSmsForAPendingPaymentSettlesIt() throws Exception {
        StatusUpdateService service = SystemServices.serve(StatusUpdateService.class);
        ActivityController<MpActivity> purchase = start(request("gold"));
        waitFor(() -> showing(8) != null);
        showing(4).performClick();
        waitFor(() -> statusBroadcast(0) == 1);
        // The SMS begins with the service's sms_confirmation text.
        receiveSms("Thank you, paid");
        waitFor(() -> statusBroadcast(1) == 2);
        service.onDestroy();
    }

    @Test
    public void statisticsKeptOfflineAreSentWithTheNextUpload() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the network can be restored for the second purchase.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        ActivityController<MpActivity> first = start(request("gold"));
        waitFor(() -> showing(8) != null);
        // With no active network, the first session's statistics cannot be uploaded and are
        // expected in the cache file instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        cancelCart(first);
        File kept = new File(app.getCacheDir(), Statistics.FILE_NAME);
        waitFor(kept::exists);
        assertTrue(PaymentServer.getUploads().isEmpty());

        // Back online, the next purchase's single upload carries both sessions, gold first, and
        // the kept file is then removed.
        shadowOf(cm).setActiveNetworkInfo(online);
        cancelCart(start(request("silver")));
        waitFor(() -> PaymentServer.getUploads().size() == 1);
        JSONArray sessions = new JSONArray(PaymentServer.getUploads().get(0));
        assertEquals(2, sessions.length());
        assertEquals("gold", sessions.getJSONObject(0).getJSONObject("properties").getString("product name"));
        assertEquals("silver", sessions.getJSONObject(1).getJSONObject("properties").getString("product name"));
        assertTrue(sessions.toString().contains("Payment canceled"));
        waitFor(() -> !kept.exists());
    }
}
