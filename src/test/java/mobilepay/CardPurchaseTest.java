/*
 * Drives the card flow of MpActivity against a service of type 4 whose encryption_key is the stub
 * server's public key. The flow runs login, adding a card, the CVV step and the success screen.
 * Further tests cover password recovery, a new account, the account menu, input checks, and the
 * state chooser. Before each test, a hook starts the stub, registers the service and one account,
 * builds the activity, and waits for the email field. Tests fill dialog fields with type, read
 * field errors with error, and check what the server received through
 * PaymentServer.getCardRequests.
 */
package mobilepay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import payment.lib.R;
import stubs.PaymentServer;

import static mobilepay.Purchase.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardPurchaseTest {
    /**
     * Kept so theStateChooserStoresTheState can recreate the activity; activity starts as the
     * instance from setup and aReturningPlayerPaysWithItsPassword points it at a second one.
     */
    ActivityController<MpActivity> controller;
    MpActivity activity;

    @Before
    public void toLogin() throws Exception {
        // The stub runs before its public key is read into the service XML below.
        PaymentServer.start();
        serve("<service id=\"svc1\" name=\"Gold\" type=\"4\" encryption_key=\"" + PaymentServer.getPublicKey() + "\">"
                + "<price amount=\"4.99\" currency=\"USD\" credit_amount=\"500\" credit_name=\"gold\"/></service>");
        PaymentServer.addAccount("pat@example.com", "secret12");
        controller = Robolectric.buildActivity(MpActivity.class, request("gold")).setup();
        activity = controller.get();
        waitFor(() -> showing(R.id.email) != null);
    }

    /**
     * Sets the text directly on the view with this id in the top dialog. It throws
     * NullPointerException when no showing dialog has that id.
     */
    static void type(int id, String text) {
        ((TextView) showing(id)).setText(text);
    }

    /**
     * Turns the field's error into a String, or null when none is set, so assertEquals can compare
     * it with plain text.
     */
    static String error(int id) {
        CharSequence error = ((TextView) showing(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Logs in with the account added before the test and waits for the add-card form's number
     * field.
     */
    void toAddCard() throws Exception {
        type(R.id.email, "pat@example.com");
        type(R.id.password, "secret12");
        showing(R.id.btn_confirm).performClick();
        waitFor(() -> showing(R.id.card_number) != null);
    }

    /**
     * Fills every add-card field, with the number and expiry chosen by the caller. For example,
     * 4111 1111 1111 1111 with 12/39 passes the checks, while wrongInputStaysOnItsStep uses a
     * number ending 1112 with 13/39 to fail them.
     */
    void fillCard(String number, String expiry) {
        type(R.id.our_credit_card, "Pat Player");
        type(R.id.card_number, number);
        type(R.id.exp_date, expiry);
        type(R.id.van, "123");
        type(R.id.zip, "12345");
    }

    /** Login, a card, its CVV, and OK on the success screen; cards are let through. */
    void payByCard() throws Exception {
        toAddCard();
        fillCard("4111 1111 1111 1111", "12/39");
        showing(R.id.btn_confirm).performClick();
        waitFor(() -> showing(R.id.field) != null);
        // Cards are accepted only from here on, after the add-card request has already gone out.
        PaymentServer.setCardsAccepted(true);
        type(R.id.field, "123");
        showing(R.id.btn_confirm).performClick();
        // The success screen is told apart as a dialog with a confirm button but no cancel button.
        waitFor(() -> showing(R.id.btn_confirm) != null && showing(R.id.btn_cancel) == null);
        showing(R.id.btn_confirm).performClick();
    }

    @Test
    public void aCardPurchaseWalksItsStepsToSuccess() throws Exception {
        payByCard();
        waitFor(activity::isFinishing);
        assertEquals(4, shadowOf(activity).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, 0));
        // The transaction id is expected to be "T-" followed by the payment code.
        assertEquals("T-" + activity.message.getPaymentCode(), activity.message.getTransactionId());
        // No card query the server received may carry the card's digits in plain text.
        for (String query : PaymentServer.getCardRequests()) {
            assertFalse("card fields travel encrypted: " + query, query.contains("4111"));
        }
    }

    /**
     * True when the latest dialog is showing and its whole window text contains the given text;
     * unlike showing, it matches text, not ids. It throws NullPointerException if no dialog has
     * been shown.
     */
    static boolean shows(String text) {
        return ShadowDialog.getLatestDialog().isShowing() && shadowOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).innerText().contains(text);
    }

    @Test
    public void aReturningPlayerPaysWithItsPassword() throws Exception {
        payByCard();
        waitFor(activity::isFinishing);
        // The local activity now refers to the second purchase, so the finishing and result checks
        // below apply to it.
        activity = start(request("gold")).get();
        waitFor(() -> shows("Pay 4.99 USD by card ending 1111 of pat@example.com"));
        // A wrong password leaves the dialog open with a toast, and the right one then pays.
        type(R.id.field, "secret13");
        showing(R.id.btn_confirm).performClick();
        waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        type(R.id.field, "secret12");
        showing(R.id.btn_confirm).performClick();
        waitFor(() -> shows("Paid with the card ending 1111"));
        showing(R.id.btn_confirm).performClick();
        waitFor(activity::isFinishing);
        assertEquals(4, shadowOf(activity).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, 0));
    }

    @Test
    public void aForgottenPasswordIsRecoveredByEmail() throws Exception {
        showing(R.id.btn_forgot_password).performClick();
        type(R.id.field, "nobody@example.com");
        showing(R.id.btn_confirm).performClick();
        // An unknown e-mail keeps the recovery field open, with a toast that names it.
        waitFor(() -> "No account has the e-mail nobody@example.com".equals(ShadowToast.getTextOfLatestToast()));
        type(R.id.field, "pat@example.com");
        showing(R.id.btn_confirm).performClick();
        waitFor(() -> shows("Password reset instructions were sent to pat@example.com"));
        // After the instructions are sent, the login screen is back.
        assertNotNull("the login screen", showing(R.id.password));
    }

    @Test
    public void aNewPlayerSetsUpAnAccount() throws Exception {
        // Serves the same service again, this time without the encryption_key attribute.
        serve("<service id=\"svc1\" name=\"Gold\" type=\"4\"><price amount=\"4.99\" currency=\"USD\" credit_amount=\"500\" credit_name=\"gold\"/></service>");
        start(request("gold"));
        waitFor(() -> showing(R.id.btn_change_card) != null);
        showing(R.id.btn_confirm).performClick();
        showing(R.id.btn_login).performClick();
        ShadowDialog.getLatestDialog().cancel();
        waitFor(() -> showing(R.id.confirm_password) != null); // back from login: the new account form
        ShadowDialog.getLatestDialog().cancel();
        waitFor(() -> showing(R.id.btn_change_card) != null); // back to the setup screen
        showing(R.id.btn_confirm).performClick();
        type(R.id.email, "sam@example.com");
        type(R.id.password, "secret12");
        type(R.id.confirm_password, "secret12");
        showing(R.id.btn_confirm).performClick();
        waitFor(() -> showing(R.id.card_number) != null);
    }

    @Test
    public void aSignedInPlayerOpensTheAccountMenu() throws Exception {
        toAddCard();
        // The login on the first activity carries over, so the second purchase opens on the
        // signed-in account.
        start(request("gold"));
        waitFor(() -> shows("Pay 4.99 USD by card as pat@example.com"));
        showing(R.id.btn_confirm).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1); // Change account
        assertTrue("the login screen", showing(R.id.email) != null && showing(R.id.btn_forgot_password) != null);
        ShadowDialog.getLatestDialog().cancel();
        waitFor(() -> shows("by card as pat@example.com"));
        showing(R.id.btn_confirm).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0); // Change card
        assertNotNull("the add-card screen", showing(R.id.card_number));
    }

    @Test
    public void wrongInputStaysOnItsStep() throws Exception {
        showing(R.id.btn_confirm).performClick();
        assertEquals("Required", error(R.id.email));
        toAddCard();
        // The card-request count so far; none of the invalid attempts below may add to it.
        int asked = PaymentServer.getCardRequests().size();
        // A number ending 1112 fails where one ending 1111 passes, and month 13 fails the expiry
        // check.
        fillCard("4111 1111 1111 1112", "13/39");
        type(R.id.zip, "1234");
        showing(R.id.btn_confirm).performClick();
        assertEquals("Not a card number", error(R.id.card_number));
        assertEquals("MM/YY, not in the past", error(R.id.exp_date));
        assertEquals("Not valid", error(R.id.zip));
        type(R.id.card_number, "4111 1111 1111 1111");
        type(R.id.exp_date, "12/39");
        // Once the other fields are valid, a two-digit CVV fails on its own.
        type(R.id.van, "12");
        type(R.id.zip, "12345");
        showing(R.id.btn_confirm).performClick();
        assertEquals("3 or 4 digits", error(R.id.van));
        assertEquals(asked, PaymentServer.getCardRequests().size());
        assertNotNull(showing(R.id.card_number));
    }

    @Test
    public void theServersErrorTextShows() throws Exception {
        type(R.id.email, "pat@example.com");
        // With a wrong password, the toast carries the error text and the login screen stays.
        type(R.id.password, "wrong-password");
        showing(R.id.btn_confirm).performClick();
        waitFor(() -> "Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull("still on the login screen", showing(R.id.email));
    }

    @Test
    public void backRestartsTheCardStepsAndCancelEndsThePurchase() throws Exception {
        toAddCard();
        // Cancel on the add-card step returns to the signed-in account's view without finishing. A
        // second cancel finishes the purchase with status 0.
        showing(R.id.btn_cancel).performClick();
        waitFor(() -> showing(R.id.btn_change_card) != null); // restarted on the signed-in account's view
        assertFalse(activity.isFinishing());
        showing(R.id.btn_cancel).performClick();
        waitFor(activity::isFinishing);
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
    }

    @Test
    public void theStateChooserStoresTheState() throws Exception {
        toAddCard();
        // A reference to the add-card dialog is kept, because the state chooser opens another
        // dialog on top that showing would read instead.
        Dialog card = ShadowDialog.getLatestDialog();
        ((TextView) card.findViewById(R.id.zip)).setText("1234");
        showing(R.id.state).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0); // not applicable
        card.findViewById(R.id.btn_confirm).performClick();
        // The zip error shows that choosing item 0 does not stop the checks of later fields.
        assertEquals("the fields after the state are still checked", "Not valid", String.valueOf(((TextView) card.findViewById(R.id.zip)).getError()));
        card.findViewById(R.id.state).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(3);
        // Item 3 is expected to store AZ under the __state__ key.
        assertEquals("AZ", activity.actionDialogBuilder.getValue("__state__"));
        // recreate builds a new activity instance; the stored state and the service type must
        // survive it.
        controller.recreate();
        assertNotSame(activity, controller.get());
        assertEquals("kept over a restart", "AZ", controller.get().actionDialogBuilder.getValue("__state__"));
        assertEquals(4, controller.get().service.getType());
    }
}
