package mp.lib.model;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import mobilepay.Statistics;
import mobilepay.MpActivity;
import mp.lib.Logger;
import payment.lib.Localizer;

/**
 * Web view client for the widget: marks the widget initialized and removes dialog 0 when a page
 * finishes, opens sms: links in an external activity, and on a load error shows a localized toast
 * and finishes the activity with failure.
 */
final class WidgetWebViewClient extends WebViewClient {
    final MpActivity activity;

    WidgetWebViewClient(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Widget.widgetInitialized = true;
        activity.removeDialog(0);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("sms:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
            // Returning true keeps the WebView from loading the sms: URL itself; other URLs return
            // false and load in place.
            return true;
        }
        return false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Statistics.logEvent("Widget load failed");
        Logger.internal.error("Received error: " + errorCode + " " + description);
        Toast.makeText(view.getContext(),
                Localizer.getString(view.getContext(), "fetching_fail_no_data"),
                Toast.LENGTH_LONG).show();
        activity.finishWithFailure();
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        Logger.internal.debug("UnhandledKeyEvent!");
    }
}
