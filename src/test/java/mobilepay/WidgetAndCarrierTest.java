/*
 * Tests the web widget path for a service of type 3, the fallback to the widget when the service
 * fetch fails, the mapping from device status codes to widget strings, and carrier billing with
 * its receipt and history list. Each test serves its own XML through Purchase.serve; PRICE closes
 * a one-price service element. widget waits for view 1 to be a WebView, and findList searches a
 * dialog's view tree for its first ListView.
 */
package mobilepay;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import mp.lib.HttpFetcher;
import mp.lib.model.Widget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import payment.lib.R;
import stubs.PaymentServer;

import static mobilepay.Purchase.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetAndCarrierTest {
    /**
     * Ends with the closing service tag, so callers prepend an opening tag.
     */
    static final String PRICE = "<price amount=\"1.99\" currency=\"EUR\" credit_amount=\"100\" credit_name=\"gold\"/></service>";

    /**
     * Polls until view 1 in the top dialog is a WebView and returns it; it fails once waitFor's
     * limit runs out.
     */
    static WebView widget() throws InterruptedException {
        waitFor(() -> showing(1) instanceof WebView);
        return (WebView) showing(1);
    }

    @Test
    public void theWidgetPageTakesThePayment() throws Exception {
        serve("<service id=\"svc1\" name=\"Gold\" type=\"3\">" + PRICE);
        // The German locale writes decimals with a comma, yet the URL must still carry
        // multiplier=1.00 with a dot.
        Locale.setDefault(Locale.GERMANY); // a decimal comma
        MpActivity activity = Robolectric.buildActivity(MpActivity.class, request("gold")).setup().get();
        WebView web = widget();
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:6566/mobile_widget?service_name=Gold&service_id=svc1"));
        assertTrue(url, url.contains("&multiplier=1.00&"));
        assertTrue("the stand-in serves the widget page", new String(HttpFetcher.get(url).data).contains("FortumoAndroid.sendSms"));
        // Called by hand, since Robolectric's WebView loads no page; afterwards
        // Widget.widgetInitialized is expected to be true.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertTrue(Widget.widgetInitialized);

        // The JavaScript interface object that the page would call.
        Widget.FortumoAndroid bridge = (Widget.FortumoAndroid) shadowOf(web).getJavascriptInterface("FortumoAndroid");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        // With SEND_SMS granted but no SIM operator, the bridge refuses. Once an operator code is
        // set, the same call sends.
        assertFalse("no SIM", bridge.sendSms("12345", "GOLD x1"));
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("24001");
        assertTrue(bridge.sendSms("12345", "GOLD x1"));
        assertEquals("12345: GOLD x1", sentSms());
        // The page's success callback finishes the activity with result 4 and leaves billing
        // status 2 on the message.
        bridge.onSuccess("x1", "100", "1.99", "EUR", "gold");
        waitFor(activity::isFinishing);
        assertEquals(4, shadowOf(activity).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, 0));
        assertEquals(2, activity.message.getBillingStatus());
    }

    @Test
    public void closingTheWidgetAsksTheServerAndAFailedFetchFallsBackToIt() throws Exception {
        serve(String.format(SMS_SERVICE, 30, "false", "true"));
        // The flag set to true and the server down make the failed fetch fall back to the widget.
        Widget.widgetInitialized = true;
        PaymentServer.setDown(true);
        MpActivity activity = Robolectric.buildActivity(MpActivity.class, request("gold")).setup().get();
        widget();
        // The server holds status 3 for this payment; cancelling the widget leads to a finish with
        // result 0.
        PaymentServer.setStatus(activity.message.getPaymentCode(), 3, null);
        ShadowDialog.getLatestDialog().cancel();
        waitFor(activity::isFinishing);
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
    }

    @Test
    public void deviceStatusCodes() {
        // -73 and 0 map to tablet, 31 and 72 to not_supported, and -1 to unknown.
        assertEquals("tablet", Widget.getDeviceStatus(-73));
        assertEquals("tablet", Widget.getDeviceStatus(0));
        assertEquals("not_supported", Widget.getDeviceStatus(31));
        assertEquals("not_supported", Widget.getDeviceStatus(72));
        assertEquals("unknown", Widget.getDeviceStatus(-1));
    }

    @Test
    public void carrierBillingShowsTheReceiptAndTheHistory() throws Exception {
        serve("<service id=\"svc1\" name=\"Gold\" type=\"1\" carrier_billing=\"true\">" + PRICE);
        MpActivity activity = Robolectric.buildActivity(MpActivity.class, request("gold")).setup().get();
        waitFor(() -> showing(R.id.btn_confirm) != null);
        // The server reports 2 with T-42 before confirm, so the receipt that follows shows that
        // id.
        PaymentServer.setStatus(activity.message.getPaymentCode(), 2, "T-42");
        showing(R.id.btn_confirm).performClick();
        waitFor(() -> showing(301) != null);
        assertTrue(((TextView) showing(301)).getText().toString().contains("Transaction id: T-42"));
        ((ViewGroup) showing(301).getParent()).getChildAt(1).performClick();
        ListView history = findList(ShadowDialog.getLatestDialog());
        // getView(0, null, ...) builds the first row from scratch; its views 203 and 204 hold the
        // id and the price.
        ViewGroup row = (ViewGroup) history.getAdapter().getView(0, null, history);
        assertEquals("id: T-42", ((TextView) row.findViewById(203)).getText().toString());
        assertEquals("1.99 EUR", ((TextView) row.findViewById(204)).getText().toString());
        // Two clicks of view 4 are needed before the activity finishes with status 2.
        showing(4).performClick();
        showing(4).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, 0));
    }

    /**
     * Breadth-first search from the decor view. It returns the first ListView reached, so a
     * shallower list wins over a deeper one, and null when the dialog has none.
     */
    static ListView findList(Dialog dialog) {
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<android.view.View>();
        views.add(dialog.getWindow().getDecorView());
        while (!views.isEmpty()) {
            android.view.View view = views.poll();
            if (view instanceof ListView) {
                return (ListView) view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    views.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        return null;
    }
}
