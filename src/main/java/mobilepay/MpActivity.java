/*
 * Runs a translucent purchase screen: it reads the request extras, binds to MpService, receives a
 * fetched Service through onSuccess or onFailure, and leads the user through numbered managed
 * dialogs until a billing result is returned. Payment progress comes back through the callback
 * methods onCardStep, onActionDialogReady, onServiceError and onPaymentProcessed, and each one
 * removes or shows dialogs by id. State crosses a configuration change two ways: fetcher, message
 * and request code through onRetainNonConfigurationInstance, and ids, service, credit index and
 * action dialog through the saved-instance Bundle. finishWithSuccess, cancelPurchase and
 * finishWithFailure set an activity result and broadcast a billing status before finishing; the
 * first two broadcast at most once through resultSent.
 */
package mobilepay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import payment.lib.PaymentDialog;
import payment.lib.ActionDialogFactory;
import payment.lib.CardState;
import payment.lib.ChoiceListAdapter;
import mp.lib.DatabaseHelper;
import mp.lib.DeviceInfo;
import payment.lib.DefaultDialogFactory;
import payment.lib.DialogFactory;
import payment.lib.Localizer;
import mp.lib.Logger;
import payment.lib.NetworkUtils;
import payment.lib.PreferenceUtils;
import mp.lib.ServiceException;
import payment.lib.StringUtils;
import payment.lib.TransactionAdapter;
import payment.lib.UserAgentHolder;
import mp.lib.model.CardStep;
import mp.lib.model.Payment;
import mp.lib.model.PaymentCallbacks;
import mp.lib.model.PaymentFetcher;
import mp.lib.model.PendingMessages;
import mp.lib.model.Service;
import mp.lib.model.ServiceFetcher;
import mp.lib.model.ServiceItem;
import mp.lib.model.Widget;

/**
 * The activity is both the listener for the service fetch and the callback for payment progress,
 * so the fetcher and the bound service report straight into whichever instance is currently
 * attached.
 */
public class MpActivity extends Activity implements PaymentCallbacks.Callback, ServiceFetcher.Listener {
    // Purchase result extras
    public static final String RESULT_BILLINGSTATUS = "com.fortumo.android.result.BILLINGSTATUS"; // int
    /**
     * Billing status 4 is written on success and 0 on cancel or failure; service id and product
     * name go with both the success and the cancel results.
     */
    public static final String RESULT_SERVICE_ID = "com.fortumo.android.result.SERVICE_ID"; // String
    public static final String RESULT_PRODUCT_NAME = "com.fortumo.android.result.PRODUCT_NAME"; // String
    /**
     * This class never writes these remaining result keys itself, so on success they can only come
     * from PaymentProcessedRunnable.resultExtras(message).
     */
    public static final String RESULT_CREDIT_NAME = "com.fortumo.android.result.CREDIT_NAME";
    public static final String RESULT_CREDIT_AMOUNT = "com.fortumo.android.result.CREDIT_AMOUNT";
    public static final String RESULT_PRICE_AMOUNT = "com.fortumo.android.result.PRICE_AMOUNT";
    public static final String RESULT_PRICE_CURRENCY = "com.fortumo.android.result.PRICE_CURRENCY";
    public static final String RESULT_MESSAGEID = "com.fortumo.android.result.MESSAGEID";
    public static final String RESULT_SKU = "com.fortumo.android.result.SKU";
    public static final String RESULT_USER_ID = "com.fortumo.android.result.USER_ID";
    public static final String RESULT_PAYMENT_CODE = "com.fortumo.android.result.PAYMENT_CODE";

    // Purchase request extras
    public static final String EXTRA_RESOURCE_PATH = "com.fortumo.android.extra.RESOURCE_PATH";
    /**
     * Service id and app secret are read from the intent only when no retained instance exists;
     * otherwise they come back from saved state, and initServiceFetcher reports failure when
     * either one is empty.
     */
    public static final String EXTRA_SERVICE_ID = "com.fortumo.android.extra.SERVICE_ID"; // String
    public static final String EXTRA_APP_SECRET = "com.fortumo.android.extra.APP_SECRET"; // String
    public static final String EXTRA_DISPLAY_STRING = "com.fortumo.android.extra.DISPLAY_STRING"; // String
    /**
     * Price amount and currency become a custom price only for type 4 services in
     * buildPaymentMessage, and they are also handed to the fallback widget.
     */
    public static final String EXTRA_PRICE_AMOUNT = "com.fortumo.android.extra.PRICE_AMOUNT"; // String - optional
    public static final String EXTRA_PRICE_CURRENCY = "com.fortumo.android.extra.PRICE_CURRENCY"; // String - optional
    public static final String EXTRA_PRODUCT_NAME = "com.fortumo.android.extra.PRODUCT_NAME"; // String - optional
    public static final String EXTRA_PRODUCT_TYPE = "com.fortumo.android.extra.PRODUCT_TYPE"; // int - optional
    /**
     * The value is stored in productId and copied as the sku of the fallback item in
     * showWidgetFallback.
     */
    public static final String EXTRA_SKU = "com.fortumo.android.extra.PRODUCT_ID"; // String - optional
    /**
     * Read with -1 as the absent value; any other id is loaded as a drawable for the cart dialog
     * and set as the action dialog icon.
     */
    public static final String EXTRA_ICON_RESOURCE_ID = "com.fortumo.android.extra.LOGO_RESOURCE_ID"; // int - optional
    /**
     * Defaults to 1; in onSuccess any other value is applied to every price item of the fetched
     * service.
     */
    public static final String EXTRA_CREDITS_MULT = "com.fortumo.android.extra.CREDITS_MULT"; // double - optional
    /**
     * When present, finish() writes true under this key, and dispatchPurchase leaves resultSent
     * unset.
     */
    public static final String EXTRA_UI_FINISH_KEY = "com.fortumo.android.extra.UI_FINISH_KEY"; // String - optional

    /**
     * Static counter shared by all instances: each onCreate takes the current value as its request
     * code and then increments it, so the first instance gets 1 and the next gets 2. Retained
     * state overwrites the new value after a configuration change.
     */
    private static int activityCount = 1;
    /**
     * A single shared listener that every dialog built in onCreateDialog gets, and that onKeyDown
     * asks first.
     */
    static final DialogInterface.OnKeyListener backKeyListener = new BackKeyListener();
    private double creditsMultiplier;
    private String priceAmount, priceCurrency;
    String productName; // The app-defined name of the item being purchased
    int productType; // An integer identifying the type of purchase (consumable - 0, non-consumable - 1)
    String displayString, serviceId, appSecret;
    private String productId; // The app-defined purchase identifier
    private String uiFinishKey; // Optional preference key that is set to true when the activity finishes
    Service service;
    MpService boundService;
    PaymentFetcher serviceFetcher;
    /**
     * The payment being built or processed. It stays null until buildPaymentMessage,
     * showWidgetFallback or retained state sets it, and several paths pass it on to
     * onPaymentProcessed while it is still null.
     */
    Payment message = null;
    /**
     * Compared with the requestId given to onCardStep, which ignores steps whose id differs;
     * trackPaymentAccepted sets it to 0 before sending.
     */
    int requestCode;
    /**
     * Saved and restored across recreation and cleared on fetch success, fetch failure or a fresh
     * start. If it is still true at destroy time and a fetcher exists, dialog 3 is removed.
     */
    volatile boolean fetching = false;
    /**
     * Error code of the last failed fetch, passed to the widget dialog (id 13); onSuccess resets
     * it to 0.
     */
    private int fetchingErrorCode = 0;
    /**
     * Limits the status broadcast in finishWithSuccess and cancelPurchase to one. dispatchPurchase
     * sets it ahead of time when no finish key is configured, which suppresses both of those
     * broadcasts.
     */
    private boolean resultSent = false;
    private Handler handler;
    private DialogFactory dialogFactory;
    /**
     * Comes from onActionDialogReady or is rebuilt from saved state; it creates dialog 1 and fills
     * it each time that dialog is shown.
     */
    PaymentDialog actionDialogBuilder;
    /**
     * Index into the service's price list. It drives the price text, the credit button label, the
     * success text and the message built in buildPaymentMessage, and it is saved only together
     * with the service.
     */
    int creditPriceIndex = 0;
    /**
     * Filled lazily on the first scheduleProcessingMessages call and not rebuilt afterwards.
     */
    String[] processingMessages;

    /**
     * Carries live objects from a destroyed instance to its replacement, so an in-flight fetch and
     * an already built payment outlive a configuration change without being serialized.
     */
    private class RetainedState {
        private PaymentFetcher serviceFetcher;
        private Payment message;
        private int requestId;

        /**
         * Stores exactly the three values that onCreate reads back from
         * getLastNonConfigurationInstance.
         */
        private RetainedState(PaymentFetcher serviceFetcher, Payment message, int requestId) {
            this.serviceFetcher = serviceFetcher;
            this.message = message;
            this.requestId = requestId;
        }

    }

    /**
     * Each of these listeners is created once per instance and holds that instance; they are
     * reused by every dialog that refers to them.
     */
    private ServiceConnection serviceConnection = new ServiceConnectionHandler(this);
    private View.OnClickListener paymentClickListener = new PaymentConfirmClickListener(this);
    private View.OnClickListener cartClickListener = new CartClickListener(this);

    /**
     * Does all setup inside one try block and binds MpService; when no service was restored, it
     * shows the loading dialog (id 0) at the end.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Theme and background must be in place before super.onCreate, so the window is created
        // translucent with the dark tint.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        getWindow().setBackgroundDrawable(new ColorDrawable(0xc1000000));
        super.onCreate(savedInstanceState);
        Logger.internal.debug("MpActivity.onCreate");
        Statistics.init(this);
        // Takes a fresh request code; the retained-state branch below replaces it with the old
        // instance's code.
        this.requestCode = activityCount++;
        Localizer.init(this);
        Localizer.applyLocale(this);
        dialogFactory = new DefaultDialogFactory(this);

        /*
         * Exceptions thrown here are logged and the current message is reported as processed.
         */
        try {
            // Bound to the UI thread's looper; it runs the delayed steps, namely the 5000 ms
            // processing text cycle and the 500 ms payment steps.
            handler = new Handler();


            // Extract data from the intent extras or saved instance state
            if (savedInstanceState != null) {
                // The saved display string is preferred because buildPaymentMessage may have
                // filled it in after start, and onSaveInstanceState stores the updated value.
                displayString = savedInstanceState.getString(EXTRA_DISPLAY_STRING);
            }

            // As savedInstanceState can also be null, we will have to extract data
            // again from intent.
            if (displayString == null) {
                displayString = getIntent().getStringExtra(EXTRA_DISPLAY_STRING);
            }
            // Price, product and multiplier extras are always read again from the intent, since
            // onSaveInstanceState does not store them.
            priceAmount = getIntent().getStringExtra(EXTRA_PRICE_AMOUNT);
            priceCurrency = getIntent().getStringExtra(EXTRA_PRICE_CURRENCY);
            productName = getIntent().getStringExtra(EXTRA_PRODUCT_NAME);
            // 0 (consumable) is the default; type 1 is refused in onSuccess for services that sell
            // virtual credits.
            productType = getIntent().getIntExtra(EXTRA_PRODUCT_TYPE, 0);
            productId = getIntent().getStringExtra(EXTRA_SKU);

            creditsMultiplier = getIntent().getDoubleExtra(EXTRA_CREDITS_MULT, 1);
            uiFinishKey = getIntent().getStringExtra(EXTRA_UI_FINISH_KEY);

            if (savedInstanceState != null) {
                // Reads back the values written by onSaveInstanceState; keys that are missing give
                // false, 0 or null.
                fetching = savedInstanceState.getBoolean("com.fortumo.android.key.FETCHING");
                fetchingErrorCode = savedInstanceState.getInt("com.fortumo.android.key.FETCHING_ERROR_CODE", 0);
                serviceId = savedInstanceState.getString(EXTRA_SERVICE_ID);
                appSecret = savedInstanceState.getString(EXTRA_APP_SECRET);
                Bundle serviceBundle = savedInstanceState.getBundle("com.fortumo.android.bundle.SERVICE");
                // A null bundle means no service had been fetched before the activity was
                // recreated, so service stays null and the loading dialog is shown again.
                if (serviceBundle != null) {
                    this.service = new Service(this, serviceBundle);
                }
                // Gives 0 when no service was saved, because the index is written only together
                // with the service.
                creditPriceIndex = savedInstanceState.getInt("com.fortumo.android.key.CREDIT_PRICE_INDEX");
                // savedInstanceState might not be null, although it might not
                // have been saved at all
                Bundle actionDialogBuilderBundle = savedInstanceState.getBundle("com.fortumo.android.bundle.ACTION_DIALOG_BUILDER");
                if (actionDialogBuilderBundle != null) {
                    // Restored after the service because the restore call receives the service as
                    // an argument.
                    this.actionDialogBuilder = ActionDialogFactory.restore(this, service, actionDialogBuilderBundle);
                }

            }

            // Analytics properties are set on every creation, including recreations after a
            // configuration change.
            Statistics.setProperty("product name", productName);
            // Any type other than 0 is reported as non-consumable.
            Statistics.setProperty("product type", productType == 0 ? "consumable" : "non-consumable");
            Statistics.setProperty("price amount", priceAmount);
            Statistics.setProperty("price currency", priceCurrency);
            Statistics.setProperty("display string", displayString);
            Statistics.setProperty("multiplier", Double.toString(this.creditsMultiplier));


            // Bind to the payments component
            Intent serviceIntent = new Intent(this, MpService.class);
            // BIND_AUTO_CREATE creates MpService if it is not running. The connection arrives
            // later through ServiceConnectionHandler, so boundService stays null until then, and
            // buildPaymentMessage and dispatchPurchase check for that.
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

            // Not null only when this instance replaces one destroyed by a configuration change.
            // The old fetcher is pointed at this activity so that its later result reaches the
            // live instance.
            Object o = getLastNonConfigurationInstance();
            if (o != null && o instanceof RetainedState) {
                RetainedState state = (RetainedState) o;

                Logger.internal.debug("Resuming from lastNonConfInstance: ");
                Logger.internal.debug("serviceFetcher null? " + (state.serviceFetcher == null));
                Logger.internal.debug("message null? " + (state.message == null));

                if (state.serviceFetcher != null) {
                    this.serviceFetcher = state.serviceFetcher;
                    this.serviceFetcher.setListener(this);
                }

                this.message = state.message;
                // Keeping the old request code lets onCardStep still match steps for requests
                // started before the change.
                this.requestCode = state.requestId;
            } else {
                // Fresh start path: no fetch is running yet, and the credentials come from the
                // intent even if saved state held values.
                fetching = false;
                serviceId = getIntent().getStringExtra(EXTRA_SERVICE_ID);
                appSecret = getIntent().getStringExtra(EXTRA_APP_SECRET);
            }
        } catch (Exception ex) {
            // Any exception during setup reports the current message as processed, and that
            // message may still be null; the dialog work is then posted to the UI thread.
            Logger.logException(ex);
            onPaymentProcessed(message);
        }

        // Stores the WebView user agent in a static holder; this runs even when the setup above
        // failed.
        UserAgentHolder.userAgent = new WebView(this).getSettings().getUserAgentString();

        // Without a restored service a loading dialog is shown, and cancelling it goes to
        // LoadingCancelListener.
        if (service == null) {
            showDialog(0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.internal.debug("MpActivity.onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.internal.debug("MpActivity.onResume");
    }

    @Override
    protected void onPause() {
        Logger.internal.debug("MpActivity.onPause");

        super.onPause();
    }

    @Override
    protected void onStop() {
        Logger.internal.debug("MpActivity.onStop");

        super.onStop();
    }

    /**
     * Is called when the hosting activity is restarting. After that onStart() is called.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.internal.debug("MpActivity.onRestart");
    }

    /**
     * Only a finishing activity is torn down. During a configuration change the fetcher and
     * service are left alone for the next instance, which gets them through RetainedState.
     */
    @Override
    protected void onDestroy() {
        Logger.internal.debug("MpActivity.onDestroy");
        try {
            if (this.isFinishing()) {
                // tearDown runs on the UI thread first to detach the fetcher and possibly stop the
                // service; TearDownRunnable then runs on its own new thread.
                tearDown();
                new Thread(new TearDownRunnable(this)).start();
            }

            // StatusUpdateService starts whenever stored pending messages exist, whether or not
            // the activity is finishing.
            PendingMessages pending = new PendingMessages(this);
            pending.load();
            if (pending.count() > 0) {
                StatusUpdateService.start(this);
            }

            // Unbinding happens on every destroy, matching the bind in every onCreate. The
            // fetcher's listener is cleared so that it no longer refers to this destroyed
            // instance.
            unbindService(serviceConnection);
            if (serviceFetcher != null) {
                serviceFetcher.setListener(null);
                if (fetching) {
                    removeDialog(3);
                }
            }
        } catch (Exception ex) {
            // Failures are only logged so that super.onDestroy still runs.
            Logger.logException(ex);
        }
        super.onDestroy();
    }

    /**
     * Creates a new fetcher wired to this activity and reports whether the credentials are usable.
     * The fetcher is assigned even when false is returned.
     */
    protected boolean initServiceFetcher() {
        this.serviceFetcher = new ServiceFetcher();
        Logger.internal.debug("new fetcher: " + this.serviceFetcher.getClass().getSimpleName());

        serviceFetcher.setListener(this);

        boolean success = true;

        // A null or empty service id or app secret makes the check fail.
        if (TextUtils.isEmpty(this.serviceId) || TextUtils.isEmpty(this.appSecret)) {
            Logger.error("No valid serviceId/appsecret found in bundled res or intent extras");
            success = false;
        }
        return success;
    }

    /**
     * Returning false keeps the search UI from opening over the purchase screen.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * A key event goes to the shared back-key listener first, and the default handling runs only
     * if that listener does not consume it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return backKeyListener.onKey(null, keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * Hands the fetcher, the message and the request code to the next instance; onCreate reads
     * them in its retained-state branch.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        Logger.internal.debug("onRetainNonConfigurationInstance");
        return new RetainedState(serviceFetcher, this.message, this.requestCode);
    }

    /**
     * Maps a managed dialog id to its builder: 0 loading, 1 action, 2 cart, 3 processing, 4 terms,
     * 5 accept, 6 credit choice, 7 info, 8 pending text, 9 payment failed, 13 widget, 14 history,
     * 15 carrier success, 16 card state. Ids 10 to 12 and unknown ids go to the superclass.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == 0) {
            dialog = createLoadingDialog();
        } else if (id == 2) {
            dialog = createCartDialog();
        } else if (id == 3) {
            dialog = createProcessingDialog();
        } else if (id == 4) {
            dialog = createTermsDialog();
        } else if (id == 5) {
            // Id 5 passes 4 as the retry id, which reaches its cancel listener.
            dialog = createAcceptDialog(4);
        } else if (id == 6) {
            dialog = createCreditChoiceDialog();
        } else if (id == 7) {
            dialog = createInfoDialog();
        } else if (id == 8) {
            dialog = createTextDialog(getPendingText());
        } else if (id == 9) {
            dialog = createLocalizedDialog("payment_failed");
        } else if (id == 1) {
            dialog = createActionDialog();
        } else if (id == 13) {
            // The widget receives the current message and the fetch error code, which is 0 after a
            // successful type 3 fetch.
            dialog = Widget.showWidget(this, message, priceAmount, priceCurrency, displayString, this.creditsMultiplier, this.fetchingErrorCode);
        } else if (id == 14) {
            dialog = createHistoryDialog();
        } else if (id == 15) {
            dialog = createCarrierSuccessDialog();
        } else if (id == 16) {
            dialog = createCardStateDialog();
        }

        // Dialogs built here ignore touches outside them and share the back-key listener. A null
        // result, such as id 1 without a builder, falls through to the superclass.
        if (dialog != null) {
            dialog.setOnKeyListener(backKeyListener);
            dialog.setCanceledOnTouchOutside(false);
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs before every showing, so ids 2, 1 and 13 get the current price index, action state and
     * message even when a cached dialog instance is shown again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 2) {
            this.updatePaymentDialog(dialog);
        } else if (id == 1) {
            this.updateActionDialog(dialog);
        } else if (id == 13) {
            Widget.bindCallbacks(dialog, message, this, this.service);
        } else {
            super.onPrepareDialog(id, dialog);
        }
    }

    /**
     * Child views are looked up by the numeric ids 8, 7 and 6. Ids 8 and 7 are used without null
     * checks, so the factory's payment layout must provide them.
     */
    private void updatePaymentDialog(Dialog dialog) {
        // Setting the price text to the dialog's price TextView
        TextView priceView = (TextView) dialog.findViewById(8);
        // Recomputed on each showing so that a credit choice made in dialog 6 shows up in the
        // price line.
        priceView.setText(buildPriceText(this, service, creditPriceIndex));
        // The disclaimer button is hidden only when both the English and the localized terms texts
        // are empty.
        if (StringUtils.isEmpty(service.getTermsTextEnglish())
                && StringUtils.isEmpty(service.getTermsText())) {
            Button disclaimerButton = (Button) dialog.findViewById(6);
            if (disclaimerButton != null) {
                disclaimerButton.setVisibility(View.GONE);
            }
        }

        Button button = (Button) dialog.findViewById(7);
        // The credit button is shown with the current price's label only for virtual-credit
        // services; otherwise its visibility is left as the layout set it.
        if (service.hasVirtualCredits()) {
            button.setVisibility(View.VISIBLE);
            button.setText(service.getPrice(creditPriceIndex).getLabel());
        }
    }

    /**
     * The builder prepares the dialog before the display string and the three listeners are
     * applied, on every showing.
     */
    private void updateActionDialog(Dialog dialog) {
        if (actionDialogBuilder != null) {
            actionDialogBuilder.prepare(this, dialog, dialogFactory);
            // For type 4 services with a built message, the display string is shown in view id 2
            // if that view is a TextView.
            if (service != null && service.getType() == 4
                    && message != null && displayString != null) {
                View view = dialog.findViewById(2);
                if (view != null && view instanceof TextView) {
                    TextView tv = (TextView) view;
                    tv.setText(displayString);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            actionDialogBuilder.setPrimaryListener(new ActionPrimaryListener(this));
            actionDialogBuilder.setSecondaryListener(new ActionSecondaryListener(this));
            actionDialogBuilder.setTertiaryListener(new ActionTertiaryListener(this));
        } else {
            Logger.internal.warn("actionDialog is null.");
        }
    }

    /**
     * Falls back in three steps: the service's pending message, then its default pending message,
     * then the localized payment_pending string. Each step applies when the previous result is
     * null or empty, including when there is no service.
     */
    private String getPendingText() {
        String pendingText = null;

        if (service != null) {
            pendingText = service.getPendingMessage();
            if (TextUtils.isEmpty(pendingText)) {
                pendingText = service.getDefaultPendingMessage();
            }
        }

        if (TextUtils.isEmpty(pendingText)) {
            pendingText = Localizer.getString(this, "payment_pending");
        }
        return pendingText;
    }

    /**
     * Returns null when there is no builder, which makes onCreateDialog use the superclass dialog.
     */
    private Dialog createActionDialog() {
        Logger.internal.debug("activity.createActionDialog()");
        return actionDialogBuilder != null ? actionDialogBuilder.createDialog(this, dialogFactory) : null;
    }

    /**
     * Uses the item's price text or, when it is empty, amount and currency joined by a space;
     * amount 0.99 with currency EUR gives "0.99 EUR". Whether VAT is included is read from the
     * first price for every index, and excluded VAT adds the service VAT to the pay_vat format.
     */
    private static String buildPriceText(Context context, Service service, int creditPriceIndex) {
        ServiceItem item = service.getPrice(creditPriceIndex);
        String priceText = item.getPriceText();
        if (TextUtils.isEmpty(priceText)) {
            priceText = item.getAmount() + " " + item.getCurrency();
        }
        if (!service.getPrice(0).isVatIncluded()) {
            return String.format(Localizer.getString(context, "pay_vat"), priceText, service.getVat());
        } else {
            return String.format(Localizer.getString(context, "pay"), priceText);
        }
    }

    /**
     * Cancelable, so the user can leave while the fetch is running; LoadingCancelListener handles
     * the cancel.
     */
    private Dialog createLoadingDialog() {
        Dialog dialog = dialogFactory.createProgressDialog(Localizer.getString(this, "loading"));
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new LoadingCancelListener(this));
        return dialog;
    }

    /**
     * The text cycle starts at index 0 as soon as the dialog is built, not when it is shown.
     */
    private Dialog createProcessingDialog() {
        Dialog dialog = dialogFactory.createProgressDialog(Localizer.getString(this, "processing1"));
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new PurchaseCancelListener(this));
        this.scheduleProcessingMessages(dialog, 0);
        return dialog;
    }

    /**
     * @param dialog The dialog to update with processing messages.
     */
    final void scheduleProcessingMessages(Dialog dialog, int index) {
        // The array is built once per instance: empty for type 4 services, otherwise two localized
        // texts. A service that is still null at the first call gets the two-text version.
        if (processingMessages == null) {
            processingMessages = service != null && service.getType() == 4
                    ? new String[]{} : new String[]{Localizer.getString(this, "processing2"), Localizer.getString(this, "processing3")};
        }
        // Each cycle step is posted 5000 ms later on the UI handler with the dialog and the index
        // to show.
        handler.postDelayed(new DialogTextCycler(this, dialog, index), 5000);
    }

    /**
     * OK and no buttons both go to paymentClickListener, and cancelling goes to
     * PaymentCancelListener.
     */
    private Dialog createInfoDialog() {
        String[] buttons = new String[]{Localizer.getString(this, "ok"), null, Localizer.getString(this, "no")};
        String infoText = service.getInfoText();
        if (TextUtils.isEmpty(infoText)) {
            infoText = service.getDefaultInfoText();
        }
        // The info text is HTML, so it is shown in a WebView rather than a TextView, sized to its
        // content with a transparent background.
        WebView webView = new WebView(this);
        webView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        webView.setBackgroundColor(Color.TRANSPARENT);
        if (infoText != null) {
            // HTML-style text
            int color = getResources().getColor(android.R.color.primary_text_dark);
            // Wraps the HTML in a div tinted with the platform's primary dark text color; white,
            // for example, gives "color: rgb(255,255,255)".
            String text = "<div style=\"color: rgb(" + Color.red(color) + "," + Color.green(color)
                    + "," + Color.blue(color) + ")\">" + infoText + "</div>";
            // Empty strings are passed as base URL and history URL, and the data is declared as
            // UTF-8 HTML.
            webView.loadDataWithBaseURL("", text, "text/html", "UTF-8", "");
        }
        webView.setWebViewClient(new TermsWebViewClient(this));
        FrameLayout layout = new FrameLayout(this);
        // The 260 dp minimum width is converted to pixels for the screen density, so the WebView
        // is not squeezed to nothing inside the wrapping FrameLayout.
        webView.setMinimumWidth(Localizer.dpToPx(this, 260));
        layout.addView(webView);
        Dialog dialog = dialogFactory.createContentDialog(null, buttons, layout, this.paymentClickListener);
        dialog.setOnCancelListener(new PaymentCancelListener(this));
        return dialog;
    }

    /**
     * Used for id 9 with the payment_failed string.
     */
    private Dialog createLocalizedDialog(String stringKey) {
        return createTextDialog(Localizer.getString(this, stringKey));
    }

    /**
     * Shared by ids 8 and 9; the given text is passed to the factory as the message dialog's
     * title.
     */
    private Dialog createTextDialog(String title) {
        TextDialogClickListener dl = new TextDialogClickListener(this);
        Dialog dialog = dialogFactory.createMessageDialog(title, dl);
        dialog.setOnCancelListener(new TextDialogCancelListener(this));
        return dialog;
    }

    /**
     * Saves the current message before loading all stored payments, so the list includes it. The
     * message must be non-null here, and the database is opened and closed around both steps.
     */
    private Dialog createHistoryDialog() {
        // Load the messages
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(getApplicationContext());
        // The helper comes from the application context, so it does not hold on to this activity.
        SQLiteDatabase database = dbHelper.open();
        Logger.internal.debug("Payment status: " + this.message.getBillingStatus());
        this.message.save(database);
        List<Payment> messages = Payment.loadAll(database);
        dbHelper.close();

        ShowDialog15ClickListener dl = new ShowDialog15ClickListener(this);

        View contentView;
        // An empty history shows a localized notice instead of an empty ListView.
        if (messages.size() > 0) {
            contentView = new ListView(this);
            ((ListView) contentView).setAdapter(new TransactionAdapter(this, messages));
        } else {
            contentView = dialogFactory.createTextView();
            ((TextView) contentView).setText(Localizer.getString(this, "history_is_empty"));
        }

        Dialog dialog = dialogFactory.createContentDialog(Localizer.getString(this, "purchase_history"), new String[]{Localizer.getString(this, "ok"), null, null}, contentView, dl);
        dialog.setOnCancelListener(new DismissAndShowDialog15CancelListener(this));
        return dialog;
    }

    /**
     * Footer text and alternate button text are set on the factory before the cart dialog is
     * created.
     */
    private Dialog createCartDialog() {
        dialogFactory.setFeature("DialogFactory.FEATURE_FOOTER_TEXT", service.getFooterText());
        dialogFactory.setFeature("DialogFactory.FEATURE_ALT_BUTTON_TEXT", service.getAltButtonText());
        int logoResId = getIntent().getIntExtra(EXTRA_ICON_RESOURCE_ID, -1);
        Drawable icon;
        // -1 means the caller gave no icon; the choice is also recorded as the custom icon
        // analytics flag.
        if (logoResId != -1) {
            icon = getResources().getDrawable(logoResId);
            Statistics.setFlag("custom icon", true);
        } else {
            icon = Localizer.getDrawable(this, "cart");
            Statistics.setFlag("custom icon", false);
        }
        Dialog dialog = dialogFactory.createPaymentDialog(this.displayString, icon, this.cartClickListener);
        dialog.setOnCancelListener(new PaymentCancelDialogListener(this));
        return dialog;
    }

    /**
     * For type 4 services the first button reads back instead of accept_and_buy; button clicks go
     * to PayButtonClickListener.
     */
    private Dialog createTermsDialog() {
        PayButtonClickListener dl = new PayButtonClickListener(this);
        String[] buttons = new String[]{Localizer.getString(this, service != null
                && service.getType() == 4 ? "back" : "accept_and_buy"),
                Localizer.getString(this, "terms_and_conditions"), null};
        String language = this.getResources().getConfiguration().locale.getLanguage();
        // English text is used when the locale language is en or no localized text exists. With
        // locale de and both texts present, the localized one is shown; with locale de and only
        // English text, English is shown.
        String text = service.getTermsText();

        // if english and text available - show it
        // else if language specific text available - show it.
        if (service.getTermsTextEnglish() != null && (text == null || "en".equals(language))) {
            text = service.getTermsTextEnglish();
        }
        Dialog dialog = dialogFactory.createButtonDialog(text, buttons, dl);
        dialog.setOnCancelListener(new ConfirmCancelListener(this));
        return dialog;
    }

    /**
     * The first button reads ok for type 4 services and accept_and_buy otherwise; the third
     * appears only if the factory has a back button.
     */
    Dialog createAcceptDialog(int retryId) {
        Dialog5ClickListener dl = new Dialog5ClickListener(this);
        String[] buttons = new String[]{Localizer.getString(this, service != null
                && service.getType() == 4 ? "ok" : "accept_and_buy"),
                null,
                dialogFactory.hasBackButton() ? Localizer.getString(this, "back") : null};
        // A retry id of -1 removes all three buttons, so the dialog only shows text.
        if (retryId == -1) { // no buttons for id -1
            buttons = new String[]{null, null, null};
        }
        // Chooses between English and localized accept text by the same rule as createTermsDialog.
        String language = this.getResources().getConfiguration().locale.getLanguage();
        String text = service.getAcceptText(); // Load default language text first

        // if english and text available - show it
        // else if language specific text available - show it.
        if (service.getAcceptTextEnglish() != null && (text == null || "en".equals(language))) {
            text = service.getAcceptTextEnglish();
        }
        Dialog dialog = dialogFactory.createButtonDialog(text, buttons, dl);
        dialog.setOnCancelListener(new ShowDialogCancelListener(this, retryId));
        return dialog;
    }

    /**
     * Shows a success line built from the display string, the item name and the transaction id,
     * with a history button placed beneath it; OK and cancel go to the finish listeners.
     */
    private Dialog createCarrierSuccessDialog() {
        FinishClickListener dl = new FinishClickListener(this);
        String[] buttons = new String[]{Localizer.getString(this, "ok"), null, null};
        // Build final text
        RelativeLayout layout = new RelativeLayout(this);
        // Falls back to amount and currency when the item has no price text, as buildPriceText
        // does.
        ServiceItem item = service.getPrice(creditPriceIndex);
        String itemName = TextUtils.isEmpty(item.getPriceText()) ? item.getAmount() + " " + item.getCurrency() : item.getPriceText();
        // When no message exists, the literal NULL stands in the text where the transaction id
        // would go.
        String priceText = Localizer.getString(this, "verizon_success", displayString, itemName, this.message == null ? "NULL" : message.getTransactionId());
        String seePurchaseHistoryText = Localizer.getString(this, "see_purchase_history");
        TextView successView = new TextView(this);
        RelativeLayout.LayoutParams successParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        successView.setText(Html.fromHtml(priceText));
        successView.setLayoutParams(successParams);
        successView.setId(301); // Setting an id so that we can attach the second view to it
        Button historyLink = new Button(this);
        historyLink.setText(Html.fromHtml("<u><font color=\"#91F44B\">" + seePurchaseHistoryText + "</font></u>"));
        RelativeLayout.LayoutParams historyParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        historyParams.addRule(RelativeLayout.BELOW, 301); // Display the second view just below the first TextView
        historyLink.setLayoutParams(historyParams);
        // A null background and zero padding make the button render as plain underlined text.
        historyLink.setBackgroundDrawable(null);
        historyLink.setPadding(0, 0, 0, 0);
        historyLink.setOnClickListener(new ShowDialog14ClickListener(this));

        layout.addView(successView);
        layout.addView(historyLink);

        Dialog dialog = dialogFactory.createContentDialog(null, buttons, layout, dl);
        dialog.setOnCancelListener(new FinishCancelListener(this));
        return dialog;
    }

    /**
     * Offers every card state plus a not-available row, preselecting the value stored under
     * __state__ in the action dialog builder.
     */
    private Dialog createCardStateDialog() {
        CardState[] states = CardState.getAll();

        String value = null;
        if (actionDialogBuilder != null) {
            value = actionDialogBuilder.getValue("__state__");
        }


        // Row 0 is the not-available entry, so state i sits at row i+1; the explanations stay
        // null.
        String[] text = new String[states.length + 1];
        String[] explanations = new String[states.length + 1]; // No explanations
        text[0] = Localizer.getString(this, "cc_card_state_na");

        // The first state whose code matches the stored value, ignoring case, is preselected; with
        // states A and B and the value "b", row 2 is chosen.
        int preSelectedId = -1;
        for (int i = 0, size = states.length; i < size; i++) {
            text[i + 1] = states[i].getName();
            if (preSelectedId == -1 && value != null && value.equalsIgnoreCase(states[i].code)) {
                preSelectedId = i + 1;
            }
        }
        // An empty stored value selects row 0, while a null value or no match leaves -1, meaning
        // no row is checked.
        if (preSelectedId == -1 && value != null && value.equals("")) {
            preSelectedId = 0;
        }

        // Picks go to DialogOptionClickListener and cancel to RemoveDialog16CancelListener.
        ListAdapter adapter = new ChoiceListAdapter(this, text, explanations);
        Dialog d = new AlertDialog.Builder(this).setSingleChoiceItems(adapter, preSelectedId, new DialogOptionClickListener(this)).setOnCancelListener(new RemoveDialog16CancelListener(this)).create();
        // The title feature is removed before the dialog is first shown, since window features
        // must be requested before content is set.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    /**
     * One row per price, with the price label as text and its description as explanation.
     */
    private Dialog createCreditChoiceDialog() {
        int len = service.getPriceCount();

        String[] text = new String[len];
        String[] explanations = new String[len];
        for (int i = 0; i < len; i++) {
            ServiceItem item = service.getPrice(i);
            text[i] = item.getLabel();
            explanations[i] = item.getDescription();
        }
        // Preselect the second to last price, or the first one if there are fewer than three
        int checkedIndex = Math.max(0, service.getPriceCount() - 2);

        // With five prices row 3 is checked, and with one or two prices row 0; onSuccess uses the
        // same formula for creditPriceIndex, so the two agree.
        ListAdapter adapter = new ChoiceListAdapter(this, text, explanations);
        Dialog d = new AlertDialog.Builder(this).setSingleChoiceItems(adapter, checkedIndex, new CreditsPriceChangeListener(this)).setOnCancelListener(new ShowDialog2CancelListener(this)).create();
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    /**
     * Turns the fetch error into a user message and an analytics event, then either falls back to
     * the widget or finishes with failure.
     */
    @Override
    public void onFailure(IOException exception) {
        Logger.internal.debug("MpActivity.onServiceFetchFailure");
        fetching = false;
        String errorMessage;
        // Stays -1 for plain IOExceptions; that value reaches the widget as the fetch error code.
        int errorCode = -1;
        Map params = new HashMap();
        if (exception instanceof ServiceException) {
            ServiceException ex = (ServiceException) exception;
            errorCode = ex.getErrorCode();
            params.put("Reason", ex.getMessage());

            // Codes 1, 2 and 21 show the server message, -9 shows the details, other listed codes
            // map to localized texts, and unknown codes use the generic text and log the details
            // as the reason.
            switch (errorCode) {
                case 1:
                    errorMessage = ex.getMessage();
                    break;
                case 5:
                case 6:
                case 31:
                case 51:
                    Statistics.logEvent("Fetching failed (unsupported country)", params);
                    errorMessage = Localizer.getString(this, "fetching_fail_unsupported_country");
                    break;
                case 7:
                case 72:
                    Statistics.logEvent("Fetching failed (unsupported network)", params);
                    errorMessage = Localizer.getString(this, "fetching_fail_unsupported_network");
                    break;
                case -72:
                    Statistics.logEvent("Fetching failed (airplane mode)", params);
                    errorMessage = Localizer.getString(this, "fetching_fail_airplane_mode_enabled");
                    break;
                case -74:
                    errorMessage = Localizer.getString(this, "fetching_fail_no_data");
                    break;
                case -2:
                    params.put("Reason", ex.getDetails());
                    Statistics.logEvent("Fetching failed (no data)", params);
                    errorMessage = Localizer.getString(this, "fetching_fail_no_data");
                    break;
                case 21:
                    Statistics.logEvent("Fetching failed (forced widget fallback)", params);
                    errorMessage = ex.getMessage();
                    break;
                case -9:
                    Statistics.logEvent("Fetching failed (disabled country)", params);
                    errorMessage = ex.getDetails();
                    break;
                case 2:
                    errorMessage = ex.getMessage();
                    break;
                default:
                    params.put("Reason", ex.getDetails());
                    Statistics.logEvent("Fetching failed (generic)", params);
                    errorMessage = Localizer.getString(this, "fetching_fail_generic");
                    break;
            }
            Logger.infoWithCause("Service fetch failed: " + ex.getDetails(), ex);
        } else {
            params.put("Reason", "IO error: " + exception.getMessage());
            Statistics.logEvent("Fetching failed (generic)", params);
            errorMessage = Localizer.getString(this, "fetching_fail_generic");
            Logger.error("Service fetch failed", exception);
        }

        Logger.internal.debug("onServiceFetchFailure wutlar: " + params.toString());

        // The widget fallback needs the widget to be available and initialized and the network not
        // blocked; otherwise the user sees a short toast and the activity finishes with failure.
        if (NetworkUtils.isWidgetAvailable(this)
                && Widget.widgetInitialized
                && !NetworkUtils.isBlocked()) {
            removeDialog(0);
            // Replaces the service with one built only from the credentials and keeps the error
            // code for dialog 13; showWidgetFallback then adds a price to that service.
            this.service = Widget.createServiceInfo(serviceId, appSecret);
            fetchingErrorCode = errorCode;
            showWidgetFallback();
        } else {
            removeDialog(0);
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            params.put("Error message", "no widget fallback + " + errorMessage);
            Statistics.logEvent("Fetching failed", params);
            finishWithFailure();
        }
    }

    /**
     * Stores the service, clears the fetch state, removes the loading dialog and picks the next
     * step from the service type and its prices.
     */
    @Override
    public void onSuccess(Service service) {
        Logger.internal.debug("MpActivity.onServiceFetched");
        this.service = service;
        fetching = false;
        fetchingErrorCode = 0;
        removeDialog(0);

        // Type 3 goes straight to the widget, without applying the multiplier or starting
        // MpService.
        if (service.getType() == 3) {
            showWidgetFallback();
        } else {
            // A multiplier of exactly 1.0 skips the loop; 2.0, for example, is applied to every
            // price item before the service is passed on.
            if (this.creditsMultiplier != 1.0) {
                Logger.info(String.format("Set credits multiplier to %.2f", this.creditsMultiplier));
                for (int i = 0; i < service.getPriceCount(); i++) {
                    service.getPrice(i).applyMultiplier(this.creditsMultiplier);
                }
            }
            // The service travels to MpService as a bundle extra, after the multiplier has been
            // applied.
            startService(new Intent(this, MpService.class).putExtra("com.fortumo.android.extra.SERVICE", service.toBundle()));

            if (service.hasVirtualCredits()) {
                // Virtual-credit services start on the same price that the credit choice dialog
                // preselects.
                creditPriceIndex = Math.max(0, service.getPriceCount() - 2);
            }

            // message may still be null here, and onPaymentProcessed accepts that.
            if (service.hasVirtualCredits() && productType == 1 /* Non-consumable item*/) {
                Logger.error("Could not make payment since non-consumable payments are not supported for services with virtual credit sales");
                onPaymentProcessed(message);
            } else if (service.getPriceCount() > 0) {
                // Type 4 shows the processing dialog, builds the message and sends it after 500 ms.
                // Carrier billing also shows the processing dialog and finalizes the payment after
                // 500 ms.
                if (service.getType() == 4) {
                    // The message is built right away and sent 500 ms later by
                    // TrackPaymentAcceptedRunnable. If MpService is not bound yet,
                    // buildPaymentMessage leaves the message null and the later send does nothing.
                    showDialog(3);
                    buildPaymentMessage();
                    // The delay lets the processing dialog appear before the message is sent.
                    handler.postDelayed(new TrackPaymentAcceptedRunnable(this), 500L);
                } else if (service.isCarrierBilling()) {
                    this.showDialog(3);
                    handler.postDelayed(new FinalizePaymentRunnable(this), 500);
                } else {
                    Logger.info("Show payment dialog");
                    // Reverse button order is set on the factory before dialog 2 is created.
                    dialogFactory.setFeature("DialogFactory.FEATURE_REVERSE_BUTTON_ORDER", "true");
                    removeDialog(0);
                    this.showDialog(2);
                    Statistics.logEvent("Payment dialog displayed", createAnalyticsParams());
                }
            } else {
                // With no prices nothing more is shown, and the loading dialog has already been
                // removed.
                Logger.internal.warn("Price count is " + service.getPriceCount());
            }
        }
    }

    /**
     * Every way out, including cancel and failure, writes true under the optional finish key in
     * the private preference file before the activity finishes.
     */
    @Override
    public void finish() {
        if (uiFinishKey != null) {
            SharedPreferences prefs = getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(uiFinishKey, true);
            PreferenceUtils.save(editor);
        }
        super.finish();
    }

    /**
     * The service must be non-null here; both callers set it first.
     */
    private void showWidgetFallback() {
        ServiceItem productItem = new ServiceItem();

        productItem.setCreditAmount("0");
        productItem.setPriceCode("0");
        productItem.setCurrency("EUR");
        productItem.setAmount("0.00");
        productItem.setFallback(true);
        productItem.setCreditName("unknown");
        productItem.setProductName("unknown");
        // The fallback item is zero-priced and keeps the caller's sku so the payment can still be
        // matched to the requested product.
        productItem.setSku(productId);
        // The added price changes the service's price count, and the item is flagged as fallback.
        service.addPrice(productItem);

        Payment.Builder builder = new Payment.Builder(service);
        builder.setNetworkData(NetworkUtils.getNetworkData(this));
        builder.setProduct(productName, productType);
        builder.setPrice(productItem);
        // The payment is built without a price index and saved to the database before the widget
        // dialog (id 13) shows it.
        this.message = builder.build();
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = dbHelper.open();
        message.save(db);
        dbHelper.close();
        showDialog(13);
    }

    /**
     * Removes the processing dialog and shows the next dialog based on the payment status.
     */
    @Override
    public void onPaymentProcessed(Payment paymentStatusMessage) {
        // The processing dialog is removed at once, while the choice of the next dialog is posted
        // to the UI thread through PaymentProcessedRunnable.
        Logger.internal.debug("activity.onPaymentProcessed(Payment)");
        removeDialog(3);

        // Update analytics
        if (paymentStatusMessage != null) {
            // The null check lets onCreate and onSuccess pass a message that was never built.
            Statistics.setProperty("message status", Integer.toString(paymentStatusMessage.getBillingStatus()));
        }

        // Dispatch dialog events on the UI thread
        runOnUiThread(new PaymentProcessedRunnable(this, paymentStatusMessage));
    }

    /**
     * Credit index and service are written together, so onCreate reads index 0 when no service had
     * been fetched.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("com.fortumo.android.key.FETCHING", fetching);
        outState.putInt("com.fortumo.android.key.FETCHING_ERROR_CODE", fetchingErrorCode);
        outState.putString(EXTRA_SERVICE_ID, serviceId);
        outState.putString(EXTRA_APP_SECRET, appSecret);
        outState.putString(EXTRA_DISPLAY_STRING, displayString);
        if (this.service != null) {
            outState.putBundle("com.fortumo.android.bundle.SERVICE", this.service.toBundle());
            outState.putInt("com.fortumo.android.key.CREDIT_PRICE_INDEX", creditPriceIndex);
        }
        if (actionDialogBuilder != null) {
            outState.putBundle("com.fortumo.android.bundle.ACTION_DIALOG_BUILDER", actionDialogBuilder.toBundle());
        }
    }


    /**
     * A configuration change is only logged here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.internal.debug("configuration changed");
    }

    /**
     * Returns RESULT_OK with billing status 4, and adds the message's extras when a message
     * exists.
     */
    public void finishWithSuccess() {
        removeDialog(13);
        Intent response = new Intent();
        response.putExtra(RESULT_BILLINGSTATUS, 4);
        response.putExtra(RESULT_PRODUCT_NAME, productName);
        response.putExtra(RESULT_SERVICE_ID, serviceId);
        if (message != null) {
            response.putExtras(PaymentProcessedRunnable.resultExtras(message));
        }
        setResult(RESULT_OK, response);
        // The broadcast is skipped when an earlier path already marked the result as sent.
        if (!resultSent) {
            Payment.broadcastStatus(this, 4, serviceId, productName);
            resultSent = true;
        }

        finish();
    }

    /**
     * Returns RESULT_CANCELED with billing status 0 and the same broadcast guard as
     * finishWithSuccess.
     */
    public void cancelPurchase(boolean dispatch) {
        removeDialog(13);
        Intent response = new Intent();
        response.putExtra(RESULT_BILLINGSTATUS, 0);
        response.putExtra(RESULT_PRODUCT_NAME, productName);
        response.putExtra(RESULT_SERVICE_ID, serviceId);
        setResult(RESULT_CANCELED, response);
        Logger.internal.debug("activity.cancel()");
        if (!resultSent) {
            Payment.broadcastStatus(this, 0, serviceId, productName);
            resultSent = true;
        }
        finish();
    }

    /**
     * Returns RESULT_OK with billing status 0 and no service id extra.
     */
    public void finishWithFailure() {
        removeDialog(13);
        Intent intent = new Intent().putExtra(RESULT_PRODUCT_NAME, productName).putExtra(RESULT_BILLINGSTATUS, 0);
        setResult(RESULT_OK, intent);
        // Unlike the other two exits, this broadcast does not check or set resultSent.
        Payment.broadcastStatus(this, 0, serviceId, productName);
        finish();
    }

    /**
     * Needs both a message and a bound service; when either is missing, the purchase is cancelled.
     */
    final void dispatchPurchase() {
        // Hand the pending message over to the service
        if (message != null && boundService != null) {
            // Without a finish key, resultSent is set before the message is dispatched, so later
            // finishWithSuccess or cancelPurchase calls send no broadcast of their own.
            if (uiFinishKey == null) {
                resultSent = true;
            }
            this.boundService.dispatchMessage(message);
        } else {
            cancelPurchase(true);
        }
    }

    /**
     * Removes the loading dialog, detaches the fetcher and stops MpService only when this instance
     * is its callback.
     */
    final void tearDown() {
        Logger.internal.debug("MpActivity.tearDown()");

        removeDialog(0);

        // Clearing the listener before dropping the reference stops the fetcher from reporting to
        // this finishing instance.
        if (serviceFetcher != null) {
            serviceFetcher.setListener(null);
            serviceFetcher = null;
        }

        // Stop the service if this activity is its callback
        if (this.boundService != null && this.boundService.getCallback() != null
                && this.boundService.getCallback().hashCode() == this.hashCode()) {
            // The callback is matched against this activity by hash code; a service whose callback
            // is something else keeps running.
            boundService.setCallback(null);
            boundService.stopSelf();
            boundService = null;
        }
    }

    /**
     * Handles only steps whose requestId equals requestCode, so after trackPaymentAccepted sets it
     * to 0, only steps tagged 0 are handled. The step's fields are tried in a fixed order: next
     * step, success text, error text, and finally whether a message was passed.
     */
    @Override
    public void onCardStep(CardStep cardStep, Payment message, int requestId) {
        if (this.requestCode == requestId) { // Ensure that we have correct
            // request
            removeDialog(0);
            // A next step closes the action dialog and hands the step to MpService, so the next
            // onActionDialogReady can build it fresh.
            if (cardStep.getNextStep() != null) {
                if (actionDialogBuilder != null) {
                    actionDialogBuilder.setStatusText(null);
                }
                removeDialog(1);
                boundService.handleStep(cardStep.getNextStep());
            } else if (cardStep.getSuccessText() != null) {
                if (actionDialogBuilder != null) {
                    actionDialogBuilder.setStatusText(null);
                }
                removeDialog(1);
                // Tests the activity's own message, not the callback parameter. Status 2 keeps the
                // user in the action dialog with the success text stored under __success__; any
                // other status shows a long toast and finishes.
                if (this.message.getBillingStatus() == 2) {
                    if (actionDialogBuilder != null) {
                        actionDialogBuilder.getValues().put("__success__", cardStep.getSuccessText());
                        this.showDialog(1);
                    }
                } else {
                    Toast.makeText(this, cardStep.getSuccessText(), Toast.LENGTH_LONG).show();
                    this.finish();
                }
            } else if (cardStep.getErrorText() != null) {
                // The error is shown both in the action dialog and as a long toast, and the
                // activity stays open for another try.
                if (actionDialogBuilder != null) {
                    actionDialogBuilder.showError(cardStep.getErrorText());
                }
                Toast.makeText(this, cardStep.getErrorText(), Toast.LENGTH_LONG).show();
            } else if (message != null) {
                // A step with no text but a message ends the activity without setting a result
                // here.
                if (actionDialogBuilder != null) {
                    actionDialogBuilder.setStatusText(null);
                }
                this.finish();
            } else {
                // A step with neither text nor message is treated as a network error in the
                // dialog.
                if (actionDialogBuilder != null) {
                    actionDialogBuilder.showError("network");
                }
            }
        }
    }

    /**
     * Only shows a long toast: -72 maps to the airplane mode text, -73 and -2 to the connection
     * error, and any other code to the unknown error; the activity stays open.
     */
    @Override
    public void onServiceError(ServiceException exception) {
        int errorCode = exception.getErrorCode();
        String errorString = "cc_unknown_error";
        switch (errorCode) {
            case -72:
                /*Show airplane mode error dialog*/
                errorString = "fetching_fail_airplane_mode_enabled";
                break;
            case -73:
            case -2:
                // Show general network failure error message
                errorString = "cc_connection_error";
                break;
            default:
                break;
        }
        // Strings are looked up by key at the moment of the error, so they follow the locale
        // applied in onCreate.
        Toast.makeText(this, Localizer.getString(this, errorString), Toast.LENGTH_LONG).show();
    }

    /**
     * Replaces any earlier builder and shows it as dialog 1.
     */
    @Override
    public void onActionDialogReady(PaymentDialog actionDialogBuilder) {
        // Store the builder if it was created
        this.actionDialogBuilder = actionDialogBuilder;
        // Uses the same icon extra as the cart dialog, so both dialogs show the caller's logo.
        int logoResId = getIntent().getIntExtra(EXTRA_ICON_RESOURCE_ID, -1);
        if (logoResId != -1) {
            this.actionDialogBuilder.setIcon(logoResId);
        }


        // For carrier billing the message becomes HTML: the display string with a period when one
        // is set, a bold large pay line naming the item, and a small grey tax note.
        if (service.isCarrierBilling()) {
            ServiceItem item = service.getPrice(creditPriceIndex);
            String itemName = TextUtils.isEmpty(item.getPriceText()) ? item.getAmount() + " " + item.getCurrency() : item.getPriceText();
            String text = (TextUtils.isEmpty(this.displayString)) ? "" : this.displayString + ". ";
            text += "<b><big>" + Localizer.getString(this, "pay_verizon", itemName) + "</big></b>";
            text += " <small><font color=\"#a0a0a0\">(" + Localizer.getString(this, "tax_may_apply") + ")</font></small>";
            this.actionDialogBuilder.setMessage(text);
        }

        // Type 4 services had the processing dialog opened in onSuccess, and it closes here.
        if (service.getType() == 4) {
            this.removeDialog(3);
        }
        // Removing before showing makes onCreateDialog build a new dialog from the new builder
        // instead of reusing the cached one.
        removeDialog(1);
        showDialog(1);
    }

    /**
     * Returns a new mutable map on each call, so callers can add their own keys.
     */
    final Map createAnalyticsParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("service id", this.serviceId);

        return params;
    }


    /**
     * Does nothing until MpService is bound, leaving message unchanged.
     */
    private void buildPaymentMessage() {
        if (boundService != null) {
            Payment.Builder builder = new Payment.Builder(service);
            builder.setPriceIndex(creditPriceIndex);
            builder.setNetworkData(NetworkUtils.getNetworkData(this));
            builder.setProduct(productName, productType);
            // When the caller gave no display string, it is filled from the chosen price's product
            // name and saved with the instance state later.
            if (displayString == null) {
                displayString = service.getPrice(creditPriceIndex).getProductName();
            }
            // A custom price is applied only for type 4 and only when an amount or a currency was
            // given.
            if (service.getType() == 4) {
                if (priceAmount != null || priceCurrency != null) {
                    builder.setCustomPrice(priceAmount, priceCurrency);
                }
            }
            message = builder.build();
        }
    }

    /**
     * Requires a bound service and a built message; otherwise nothing is sent or logged.
     */
    final void trackPaymentAccepted() {
        if (boundService != null && message != null) {
            // Resetting to 0 means onCardStep afterwards handles only steps tagged with request id
            // 0.
            this.requestCode = 0;
            boundService.sendMessage(message);

            Statistics.setProperty("currency", message.getCurrency());
            Statistics.setProperty("user id", message.getUserId());
            Statistics.setFlag("virtual credits", service.hasVirtualCredits());

            DeviceInfo.SimInfo simInfo = DeviceInfo.getSimInfo(this);
            Map params = createAnalyticsParams();
            // Any non-zero double opt-in type is reported as true.
            params.put("Double opt-in", Boolean.toString(message.getDoubleOptinType() != 0));
            params.put("mcc", simInfo.getMcc());
            params.put("mnc", simInfo.getMnc());
            // Type 4 payments send the message but do not log the Payment accepted event.
            if (service.getType() != 4) {
                Statistics.logEvent("Payment accepted", params);
            }
        }
    }

    /**
     * Builds the payment message and sends it to the service.
     */
    final void finalizePayment() {
        // Called from FinalizePaymentRunnable on the carrier-billing path; if MpService is not
        // bound, neither step does anything and no message is sent.
        buildPaymentMessage();

        trackPaymentAccepted();
    }
}
