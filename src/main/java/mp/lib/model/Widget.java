/*
 * Builds and wires the web-based payment widget. showWidget creates a dialog with a transparent
 * background holding a JavaScript-enabled WebView and loads a URL describing the payment, device
 * and SIM. bindCallbacks must then receive that dialog: it finds the WebView by id 1, exposes the
 * nested bridge class to page script and attaches the cancel listener and clients. Bridge methods
 * apply the page's result to the payment, remove dialog 13 and clear the WebView.
 */
package mp.lib.model;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mobilepay.Statistics;
import mobilepay.MpActivity;
import mp.lib.DatabaseHelper;
import mp.lib.DeviceInfo;
import mp.lib.HttpFetcher;
import mp.lib.Logger;
import mp.lib.PurchaseStatusFetcher;
import mp.lib.SmsSender;
import mp.lib.UrlBuilder;

public class Widget {

    /**
     * Set to true by the web view client when a widget page finishes loading; nothing here resets
     * it.
     */
    public static boolean widgetInitialized = false;

    public static Dialog showWidget(Context context, final Payment payment, String tcPrice, String tcCurrency, String displayString, double multiplier, int deviceCode) {
        // Create Dialog
        Dialog serviceDialog = new Dialog(context);
        Window window = serviceDialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // A 1x1 transparent bitmap as window background hides the default dialog frame so only the
        // web content shows.
        window.setBackgroundDrawable(new BitmapDrawable(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        WebView webViewWidget = new WebView(context);
        // JS support
        final WebSettings webSettings = webViewWidget.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        enableDomStorage(webViewWidget);

        // Options
        webViewWidget.setBackgroundColor(Color.TRANSPARENT);
        // Id 1 is how bindCallbacks finds this WebView again.
        webViewWidget.setId(1);
        webViewWidget.setPadding(0, 0, 0, 0);
        webViewWidget.setFocusable(true);
        webViewWidget.setOnTouchListener(new TouchListener());
        LinearLayout linearLayout = new LinearLayout(context);
        android.view.ViewGroup.LayoutParams wlp = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.addView(webViewWidget, wlp);
        android.view.ViewGroup.LayoutParams dlp = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        serviceDialog.setContentView(linearLayout, dlp);
        linearLayout.setMinimumHeight(180);
        // On Honeycomb and later the window is hardware accelerated while the WebView's own layer
        // is rendered in software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            window.setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            enableSoftwareRendering(webViewWidget);
        }

        // Load widget page
        String url = buildWidgetUrl(context, payment, multiplier, payment.getPaymentCode(), tcPrice, tcCurrency, displayString, deviceCode);
        Logger.internal.debug(url);
        Statistics.logEvent("Starting to load widget");
        Statistics.setProperty("widget", "true");
        webViewWidget.loadUrl(url);

        // The dialog is returned unshown; the caller shows it and passes it to bindCallbacks.
        return serviceDialog;
    }

    /**
     * Adds callbacks to the widget.
     * 
     * @param widget
     * @param payment
     * @param activity - owner activity of the widget.
     * @param service
     */
    public static void bindCallbacks(final Dialog widget, final Payment payment, final MpActivity activity, Service service) {
        // One state object is shared by the bridge and the cancel listener, so both see the same
        // helper and fetcher fields.
        WidgetState state = new WidgetState();

        WebView webViewWidget = (WebView) widget.findViewById(1);
        state.fortumoAndroid = new FortumoAndroid(activity, service, payment, webViewWidget);

        webViewWidget.requestFocus();
        // Page script calls the bridge through a global of this name; on newer platforms only
        // methods marked JavascriptInterface are callable.
        webViewWidget.addJavascriptInterface(state.fortumoAndroid, "FortumoAndroid");

        widget.setOnCancelListener(new DialogCancelListener(state, activity, payment));
        webViewWidget.setWebChromeClient(new ChromeClient());
        webViewWidget.setWebViewClient(new WidgetWebViewClient(activity));
    }

    /**
     * Creates Service using input parameters.
     * 
     * @param serviceId
     * @param serviceName
     * @return serviceInfo
     */
    public static Service createServiceInfo(String serviceId, String serviceName) {
        Service service = new Service(serviceId, serviceName);
        // The service gets payment method 3 and nothing else; prices and other settings stay at
        // their defaults.
        service.setPaymentMethod(3);
        return service;
    }

    /**
     * Enables DOM storage for web view if running on Android 2.1 or even
     * later...
     * 
     * @param view
     */
    private static void enableDomStorage(WebView view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            WebSettings webSettings = view.getSettings();
            webSettings.setDomStorageEnabled(true);
        }
    }

    /**
     * Enables software rendering for web view rendering.
     * 
     * @param view
     */
    private static void enableSoftwareRendering(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            Logger.internal.debug("Software rendering enabled.");
        }
    }

    private static String buildWidgetUrl(Context context, Payment pendingPayment, double multiplier, String optionalPaymentCode, String tcPrice, String tcCurrency, String displayString, int deviceCode) {
        UrlBuilder builder = new UrlBuilder(HttpFetcher.resolveUrl("https://a.fortumo.com/"));
        builder.setAction("mobile_widget");
        builder.setServiceName(pendingPayment.getServiceName());
        builder.addParam("service_id", pendingPayment.getServiceId());
        builder.addParam("user_id", pendingPayment.getUserId());
        // tc_price and tc_currency are sent only as a pair, when both are non-empty;
        // display_string, msisdn and channel_id are likewise added only when present.
        if (!TextUtils.isEmpty(tcPrice) && !TextUtils.isEmpty(tcCurrency)) {
            builder.addParam("tc_price", tcPrice);
            builder.addParam("tc_currency", tcCurrency);
        }
        builder.addParam("product_name", pendingPayment.getProductName());
        if (!TextUtils.isEmpty(displayString)) {
            builder.addParam("display_string", displayString);
        }
        // Locale.US fixes a dot separator and two places: 1.5 becomes "1.50", never "1,50".
        builder.addParam("multiplier", String.format(Locale.US, "%.2f", multiplier));
        builder.addParam("payment_code", optionalPaymentCode);
        builder.addParam("inapp", getDeviceStatus(deviceCode));

        DeviceInfo.SimInfo simInfo = DeviceInfo.getSimInfo(context);
        builder.addParam("mnc", simInfo.getMnc());
        builder.addParam("mcc", simInfo.getMcc());

        String msisdn = DeviceInfo.getMsisdn(context);
        if (!TextUtils.isEmpty(msisdn)) {
            builder.addParam("msisdn", msisdn);
        }
        builder.addParam("android", "9.1.1");

        String channelId = Statistics.getChannelId(context);
        if (channelId != null) {
            builder.addParam("channel_id", channelId);
        }
        return builder.build().toString();
    }

    /**
     * @param deviceCode
     * @return device status
     */
    public static String getDeviceStatus(int deviceCode) {
        String deviceType;
        // Listed codes map to "tablet" or "not_supported" and any other code to "unknown": 31
        // gives "not_supported", 4 gives "unknown".
        switch (deviceCode) {
        case -73:
        case -71:
        case -7:
        case 0:
            deviceType = "tablet";
            break;
        case 5:
        case 6:
        case 7:
        case 31:
        case 32:
        case 51:
        case 72:
            deviceType = "not_supported";
            break;
        default:
            deviceType = "unknown";
            break;
        }

        return deviceType;
    }

    /**
     * State shared by the widget's callbacks.
     */
    static class WidgetState {
        FortumoAndroid fortumoAndroid;
        PurchaseStatusFetcher statusFetcher;
        DatabaseHelper databaseHelper;
    }

    /**
     * Bridge called by page script; those calls arrive on a WebView background thread, not the UI
     * thread.
     */
    public static class FortumoAndroid {
        private final MpActivity activity;
        private final Service service;
        private final Payment payment;
        final WebView webView;

        public FortumoAndroid(MpActivity activity,
                Service service,
                Payment payment,
                WebView webView
                ) {
            this.activity = activity;
            this.service = service;
            this.payment = payment;
            this.webView = webView;
        }

        @JavascriptInterface
        public void onSuccess(String id, String amount, String price, String currency, String creditName) {
            Logger.internal.debug("FortumoAndroid.onSuccess");
            Map<String, String> map = new HashMap<String, String>();
            map.put("price", price);
            map.put("currency", currency);
            Statistics.logEvent("Widget payment succesful", map);
            Logger.internal.debug("\tid: " + id);
            Logger.internal.debug("\tamount: " + amount);
            Logger.internal.debug("\tprice: " + price);
            Logger.internal.debug("\tcurrency: " + currency);
            Logger.internal.debug("\tcredit_name: " + creditName);
            // Credit details are kept only when the name is non-empty and not "undefined" and the
            // amount is not "1": name "gold" with amount "100" is kept, amount "1" is not. The
            // name goes on price point 0, which must exist.
            if (!TextUtils.isEmpty(creditName) && (!"undefined".equals(creditName) && !"1".equals(amount))) {
                service.setHasCredits(true);
                // set credit name on the first price point
                service.getPrice(0).setCreditName(creditName);
                payment.setCreditName(creditName);
                payment.setAmount(amount);
            }
            // Currency, price and success status are applied in every case.
            payment.setCurrency(currency);
            payment.setPrice(price);
            payment.setBillingStatus(2);

            // The payment is saved through the shared helper, opened and closed just for this
            // write, before the activity is told.
            DatabaseHelper helper = DatabaseHelper.getInstance(activity.getApplicationContext());
            SQLiteDatabase db = helper.open();
            payment.save(db);
            helper.close();
            payment.notifyCompleted(activity);
            // dialog
            activity.removeDialog(13);
            activity.onPaymentProcessed(payment);
            // Teardown comes last, so the page is cleared only after the activity has the result.
            tearDown();
        }

        @JavascriptInterface
        public void onFailed() {
            Logger.internal.debug("FortumoAndroid.onFailed");
            Statistics.logEvent("Widget payment failed");
            activity.removeDialog(13);
            // Here the page is cleared before the purchase is cancelled, the same order as
            // onClose.
            tearDown();
            activity.cancelPurchase(false);
        }

        @JavascriptInterface
        public boolean sendSms(String address, String message) {
            Logger.internal.debug("FortumoAndroid.sendSms");
            // Address and message must be non-null and the address non-empty; an empty message is
            // accepted.
            if (!((address != null && message != null) && address.length() > 0)) {
                Logger.error("Required parameters are empty");
                return false;
            }
            if (activity.checkCallingOrSelfPermission(android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                Logger.error(String.format("Required permission \"%s\" is NOT granted.", android.Manifest.permission.SEND_SMS));
                return false;
            }
            DeviceInfo.SimInfo simInfo = DeviceInfo.getSimInfo(activity);
            // MCC and MNC both "0" are taken as no SIM data, and no SMS is sent.
            if (simInfo.getMnc().equals("0") && simInfo.getMcc().equals("0")) {
                Logger.warn("Cannot send SMS. No mcc/mnc");
                return false;
            }
            // True means the send was requested; no sent or delivery intent is passed, so the page
            // never learns the outcome.
            SmsSender.sendSms(address, message, null, null);
            return true;
        }

        @JavascriptInterface
        public void onClose() {
            Logger.internal.debug("FortumoAndroid.onClose");
            activity.removeDialog(13);
            tearDown();
            activity.cancelPurchase(false);
        }

        /**
         * This will cleanup Widget resources on UI thread.
         */
        private void tearDown() {
            Logger.internal.debug("Widget downing tear.");
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // WebView must be used on the UI thread and bridge calls arrive elsewhere, so
                    // clearing is posted there; loading about:blank replaces the widget page.
                    webView.loadUrl("about:blank");
                }
            });
        }
    }

}
