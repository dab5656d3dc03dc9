/*
 * Shared helpers for the mobilepay tests: they set up the stub payment server with a service,
 * build the intent an app sends to start a purchase, start MpActivity, poll for asynchronous
 * results, find views in the top dialog, and fake SMS traffic. serve has to run before a purchase
 * starts, since it resets the stub and registers MpService. waitFor moves the main looper and
 * delivers service starts while it polls.
 */
package mobilepay;

import android.app.Dialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.view.View;

import java.util.function.BooleanSupplier;

import mp.MpUtils;
import mp.lib.model.Widget;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.PaymentServer;
import stubs.SystemServices;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: a purchase started as an app starts it, and the SMS the network would deliver. */
class Purchase {
    /**
     * A format template with three placeholders: the timeout, the credits flag, and vat_included
     * on the first price. %% gives a literal percent sign, so vat reads 20%. For example,
     * String.format(SMS_SERVICE, 30, "false", "true") gives timeout 30 and prices of 1.99, 4.99
     * and 9.99 EUR, worth 100, 300 and 700 gold.
     */
    static final String SMS_SERVICE = "<service id=\"svc1\" name=\"Gold\" type=\"1\" timeout=\"%d\" recipient=\"12345\" keyword=\"GOLD\""
            + " sms_confirmation=\"Thank you\" sms_failure=\"Payment failed\" credits=\"%s\" vat=\"20%%\">"
            + "<price amount=\"1.99\" currency=\"EUR\" credit_amount=\"100\" credit_name=\"gold\" price_code=\"P1\" vat_included=\"%s\"/>"
            + "<price amount=\"4.99\" currency=\"EUR\" credit_amount=\"300\" credit_name=\"gold\" price_code=\"P2\"/>"
            + "<price amount=\"9.99\" currency=\"EUR\" credit_amount=\"700\" credit_name=\"gold\" price_code=\"P3\"/></service>";

    static void serve(String xml) throws Exception {
        // Uses svc1 and secret1, the same pair that request puts into its intent.
        serve("svc1", "secret1", xml);
    }

    static void serve(String serviceId, String appSecret, String xml) throws Exception {
        PaymentServer.start();
        PaymentServer.clear();
        // Widget.widgetInitialized is static, so it is reset on every setup.
        Widget.widgetInitialized = false;
        // Swaps the quoted "svc1" in the XML for the given id, so one template serves any id.
        PaymentServer.addService(serviceId, appSecret, xml.replace("\"svc1\"", "\"" + serviceId + "\""));
        SystemServices.serve(MpService.class);
        // The system grants the app the permission it declares and uses.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MpUtils.permission(RuntimeEnvironment.getApplication()));
    }

    static Intent request(String product) {
        // Any extra a test needs to differ, such as a wrong secret, is replaced afterwards with
        // putExtra.
        return new Intent(RuntimeEnvironment.getApplication(), MpActivity.class).putExtra(MpActivity.EXTRA_SERVICE_ID, "svc1")
                .putExtra(MpActivity.EXTRA_APP_SECRET, "secret1").putExtra(MpActivity.EXTRA_PRODUCT_NAME, product)
                .putExtra(MpActivity.EXTRA_DISPLAY_STRING, "Gold for the game");
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds. Each round sleeps 25 ms, advances the main looper by 25 ms and
        // delivers pending service starts, so about 10 s in all. The final assertTrue fails the
        // test if the condition never held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, java.util.concurrent.TimeUnit.MILLISECONDS);
            SystemServices.deliverStarts();
        }
        assertTrue(done.getAsBoolean());
    }

    static ActivityController<MpActivity> start(Intent request) {
        return Robolectric.buildActivity(MpActivity.class, request).setup();
    }

    /** Starts the purchase and waits for its cart (dialog 2). */
    static MpActivity toCart(Intent request) throws InterruptedException {
        MpActivity activity = Robolectric.buildActivity(MpActivity.class, request).setup().get();
        waitFor(() -> showing(8) != null);
        return activity;
    }

    /** The view with this id in the dialog on top, when it shows. */
    static View showing(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown yet or the latest one is no longer showing, so
        // callers can poll for != null.
        return dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
    }

    /** The SMS the purchase sent, once sent. */
    static String sentSms() {
        SmsManager sms = SmsManager.getDefault();
        // Null until a message has been sent; after that, "destination: text", such as "12345:
        // GOLD" followed by a code.
        return shadowOf(sms).getLastSentTextMessageParams() == null ? null
                : shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress() + ": "
                        + shadowOf(sms).getLastSentTextMessageParams().getText();
    }

    /** An incoming SMS, as the network delivers it. */
    static void receiveSms(String text) {
        // A submit PDU with 12345 as the address, which is the service's recipient.
        SmsMessage.SubmitPdu submit = SmsMessage.getSubmitPdu(null, "12345", text, false);
        // Copies the PDU one byte to the right, leaving a leading zero byte: the SMSC-length byte
        // that a received 3gpp PDU starts with.
        byte[] pdu = new byte[submit.encodedMessage.length + 1];
        System.arraycopy(submit.encodedMessage, 0, pdu, 1, submit.encodedMessage.length);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu }).putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
