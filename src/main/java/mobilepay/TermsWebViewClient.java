/*
 * Web view client for the terms page. It catches one fixed terms link and opens the activity's
 * accept dialog for it, and lets the web view load every other URL.
 */
package mobilepay;

import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mp.lib.Logger;

class TermsWebViewClient extends WebViewClient {

    // Fields ----------------------------------------------------------------
    final MpActivity activity;

    // Constructors ----------------------------------------------------------
    TermsWebViewClient(MpActivity activity) {
        this.activity = activity;
    }

    // WebViewClient ---------------------------------------------------------
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.internal.debug("Url: " + url);
        // The link is matched without regard to case, so any capitalisation of the scheme or path
        // opens the dialog.
        if (url.equalsIgnoreCase("fortumo:dialog/terms")) {
            Dialog agreeDialog = activity.createAcceptDialog(-1);
            // The activity's shared back-key listener is attached before the dialog is shown.
            agreeDialog.setOnKeyListener(MpActivity.backKeyListener);
            agreeDialog.show();
            // Returning true keeps the web view from trying to load the terms link itself.
            return true;
        }
        // Returning false lets the WebView load every other URL itself.
        return false;
    }
}
