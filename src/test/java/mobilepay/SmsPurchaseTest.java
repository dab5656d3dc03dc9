/*
 * Covers SMS purchases through MpActivity: confirmation and failure messages, a failed delivery
 * report, the timeout, handing the payment to the service, an owned non-consumable, fetch errors,
 * the terms link, a credit multiplier, and a purchase started from the host app's shell. Before
 * each test, a hook serves SMS_SERVICE with timeout 30, and tests that need other attributes call
 * serve again. paid and failedNoticeEndsWithStatus3 are the shared endings: the first sends and
 * confirms the SMS, the second clicks OK on the failure notice and checks status 3.
 */
package mobilepay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.tw.ShandaUtils;
import com.tw.miletec.Application;
import com.tw.miletec.R;

import mp.lib.DatabaseHelper;
import mp.lib.ServiceException;
import mp.lib.model.Payment;
import mp.lib.model.Service;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.PaymentServer;
import stubs.ShadowShandaUtils;

import static mobilepay.Purchase.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsPurchaseTest {
    @Before
    public void server() throws Exception {
        serve(String.format(SMS_SERVICE, 30, "false", "true"));
    }

    /**
     * Clicks view 4 and waits for the SMS, which must go to 12345 as GOLD followed by a lowercase
     * alphanumeric code. It then answers with text beginning with the confirmation phrase and
     * waits for the activity to finish, returning it unchanged.
     */
    static MpActivity paid(MpActivity activity) throws Exception {
        showing(4).performClick();
        waitFor(() -> sentSms() != null);
        assertTrue(sentSms(), sentSms().matches("12345: GOLD [0-9a-z]+"));
        receiveSms("Thank you for buying gold");
        waitFor(activity::isFinishing);
        return activity;
    }

    @Test
    public void aConfirmationSmsPaysThePurchase() throws Exception {
        MpActivity activity = toCart(request("gold"));
        // The first price, 1.99 EUR with VAT included, is shown with no VAT suffix.
        assertEquals("Pay 1.99 EUR", ((TextView) showing(8)).getText().toString());
        paid(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(4, result.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, 0));
        // 100 is the credit_amount of the first price.
        assertEquals("100", result.getStringExtra(MpActivity.RESULT_CREDIT_AMOUNT));
        assertEquals(activity.message.getPaymentCode(), result.getStringExtra(MpActivity.RESULT_PAYMENT_CODE));
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Payment.ACTION_PAYMENT_STATUS.equals(i.getAction())).findFirst().get();
        assertEquals(4, broadcast.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, 0));
        SQLiteDatabase db = DatabaseHelper.getInstance(activity).open();
        // The database row stores 2, while the result intent carries 4.
        assertEquals(2, Payment.loadAll(db).get(0).getBillingStatus());
        DatabaseHelper.getInstance(activity).close();
    }

    /**
     * Waits until view 4 reads OK, clicks it, and expects the activity to finish at once with
     * status 3.
     */
    static void failedNoticeEndsWithStatus3(MpActivity activity) throws Exception {
        waitFor(() -> showing(4) != null && ((Button) showing(4)).getText().equals("OK"));
        showing(4).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, 0));
    }

    @Test
    public void theFailureSmsFailsThePurchase() throws Exception {
        MpActivity activity = toCart(request("gold"));
        showing(4).performClick();
        waitFor(() -> sentSms() != null);
        // The text begins with the service's sms_failure value and then goes on past it.
        receiveSms("Payment failed: no credit");
        failedNoticeEndsWithStatus3(activity);
    }

    @Test
    public void aFailedSendFailsThePurchase() throws Exception {
        MpActivity activity = toCart(request("gold"));
        showing(4).performClick();
        waitFor(() -> sentSms() != null);
        // A delivery report matched to the sent message by its message id. The ordered broadcast's
        // result code RESULT_ERROR_NO_SERVICE reports the send as failed.
        Intent report = new Intent("com.fortumo.android.intent.MESSAGE_DELIVERY").putExtra("com.fortumo.android.extra.MESSAGE_ID", activity.message.getMessageId());
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(report, null, null, null, SmsManager.RESULT_ERROR_NO_SERVICE, null, null);
        failedNoticeEndsWithStatus3(activity);
    }

    @Test
    public void noAnswerBeforeTheTimeoutLeavesThePaymentPending() throws Exception {
        // Timeout 1 instead of 30, so the OK notice comes with no SMS answer and the result
        // carries 1.
        serve(String.format(SMS_SERVICE, 1, "false", "true"));
        MpActivity activity = toCart(request("gold"));
        showing(4).performClick();
        waitFor(() -> showing(4) != null && ((Button) showing(4)).getText().equals("OK"));
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, 0));
    }

    @Test
    public void leavingTheProcessingHandsThePaymentToTheService() throws Exception {
        MpActivity activity = toCart(request("gold"));
        showing(4).performClick();
        waitFor(() -> sentSms() != null);
        // Cancels the processing dialog after the SMS has gone out. The result is already 1, and a
        // later confirmation SMS still produces a broadcast with status 2.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().cancel();
        waitFor(() -> showing(4) != null && ((Button) showing(4)).getText().equals("OK"));
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, 0));
        receiveSms("Thank you");
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> i.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, 0) == 2));
    }

    @Test
    public void aNonConsumableAlreadyBoughtIsNotFetchedAgain() throws Exception {
        // A sword payment of product type 1, stored with status 2 before the purchase, so the
        // activity finishes with 4 without asking the server.
        Payment.Builder builder = new Payment.Builder(new Service("svc1", "Gold"));
        builder.setProduct("sword", 1);
        Payment sword = builder.build();
        sword.setBillingStatus(2);
        DatabaseHelper helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        sword.save(helper.open());
        helper.close();
        MpActivity activity = Robolectric.buildActivity(MpActivity.class,
                request("sword").putExtra(MpActivity.EXTRA_PRODUCT_TYPE, 1)).setup().get();
        waitFor(activity::isFinishing);
        assertEquals(4, shadowOf(activity).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, 0));
        assertEquals(0, PaymentServer.getServiceRequests());
    }

    @Test
    public void fetchFailuresShowTheirMessages() throws Exception {
        // With a wrong app secret, the fetch is refused and the activity finishes with status 0
        // and that toast.
        MpActivity activity = Robolectric.buildActivity(MpActivity.class, request("gold").putExtra(MpActivity.EXTRA_APP_SECRET, "wrong")).setup().get();
        waitFor(activity::isFinishing);
        assertEquals("Unknown service or app secret", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        // Error code to toast text. For -9, the exception's message is shown with the code
        // appended; 99, like an IOException, gets the generic text.
        Object[][] cases = { { 5, "Payments are not supported in your country." }, { 72, "Payments are not supported on your network." },
                { -72, "Turn airplane mode off to pay." }, { -74, "The payment service could not be reached." },
                { -9, "Disabled here (-9)" }, { 99, "The payment could not be started." } };
        for (Object[] c : cases) {
            activity.onFailure(new ServiceException(false, (Integer) c[0], "Disabled here"));
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        activity.onFailure(new java.io.IOException("reset"));
        assertEquals("The payment could not be started.", ShadowToast.getTextOfLatestToast());

        int asked = PaymentServer.getServiceRequests();
        // An empty secret has to finish with no request. The extra looper rounds give a late fetch
        // time to show up in the count.
        MpActivity noSecret = Robolectric.buildActivity(MpActivity.class, request("gold").putExtra(MpActivity.EXTRA_APP_SECRET, "")).setup().get();
        waitFor(noSecret::isFinishing);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("no fetch without the app secret", asked, PaymentServer.getServiceRequests());
    }

    @Test
    public void theTermsLinkInTheInfoOpensTheAcceptDialogInstead() throws Exception {
        // Adds a confirmation attribute in front of vat, so clicking view 4 opens an info page
        // that contains the terms link.
        serve(String.format(SMS_SERVICE, 30, "false", "true").replace("vat=", "confirmation=\"Buy gold?\" vat="));
        toCart(request("gold"));
        showing(4).performClick();
        Dialog infoDialog = ShadowDialog.getLatestDialog();
        // The info WebView is reached through the button's grandparent layout.
        ViewGroup layout = (ViewGroup) showing(4).getParent().getParent();
        WebView info = (WebView) ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
        // Returning true keeps the info page loaded, while a new accept dialog opens on top.
        assertTrue("the info page stays", shadowOf(info).getWebViewClient().shouldOverrideUrlLoading(info, "fortumo:dialog/terms"));
        assertNotSame(infoDialog, ShadowDialog.getLatestDialog());
        assertTrue("the accept dialog shows", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void creditsAreMultipliedAndTheChosenPriceIsPaid() throws Exception {
        serve(String.format(SMS_SERVICE, 30, "true", "false"));
        MpActivity activity = toCart(request("gold").putExtra(MpActivity.EXTRA_CREDITS_MULT, 1.5));
        // 300 credits of the 4.99 price times 1.5 give 450.
        assertEquals("second to last price", "450 gold", ((Button) showing(7)).getText().toString());
        assertEquals("Pay 4.99 EUR + VAT 20%", ((TextView) showing(8)).getText().toString());
        showing(7).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        assertEquals(2, activity.creditPriceIndex);
        paid(activity);
        assertEquals("9.99", activity.message.getPrice());
        // Item 2 picks the 9.99 price, and its 700 credits times 1.5 give 1050.
        assertEquals("1050", activity.message.getAmount());
    }

    @Test
    public void theShellsRegionalPurchaseReachesTheEngine() throws Exception {
        // The shell activity is built first, so its string resources supply the service id and
        // secret that serve registers.
        Application shell = Robolectric.buildActivity(Application.class).setup().get();
        serve(shell.getString(R.string.mp_service_id), shell.getString(R.string.mp_app_secret), String.format(SMS_SERVICE, 30, "false", "true"));
        // Clears the recorded native calls, so index 0 below is the success callback.
        ShadowShandaUtils.calls.clear();
        ShandaUtils.IsIndonesia();
        ShandaUtils.GPlusDoProcessIAP("https://127.0.0.1/cb", 1, 100);
        // The shell has started MpActivity for a result and reports 1 while the purchase runs,
        // then 0 once receiveResult hands the result back.
        assertEquals(1, ShandaUtils.GPlusIsProcessIAP());
        Intent request = shadowOf(shell).getNextStartedActivityForResult().intent;
        MpActivity activity = toCart(request);
        paid(activity);
        // Passes the purchase result back to the shell as the system would.
        shadowOf(shell).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertEquals(0, ShandaUtils.GPlusIsProcessIAP());
        assertEquals("nativeFortumoIAPSuccess(game-service, " + activity.message.getMessageId() + ", " + activity.message.getUserId() + ")",
                ShadowShandaUtils.calls.get(0));
    }
}
