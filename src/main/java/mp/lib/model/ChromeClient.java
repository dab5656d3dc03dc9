package mp.lib.model;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import mp.lib.Logger;

/**
 * Passes the widget page's console to the log.
 */
class ChromeClient extends WebChromeClient {
    /**
     * Each console line goes to the internal debug log.
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        Logger.internal.debug("widget: " + message.message());
        // True marks the message as handled.
        return true;
    }
}
