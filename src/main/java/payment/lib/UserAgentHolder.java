package payment.lib;

import android.net.Uri;

import mp.lib.HttpFetcher;

/**
 * The web view's user agent, and the payment server's addresses.
 */
public class UserAgentHolder {
    public static String userAgent;

    /**
     * base goes through HttpFetcher.resolveUrl before parsing; callers then append paths or query
     * parameters.
     */
    public static Uri.Builder uriBuilder(String base) {
        return Uri.parse(HttpFetcher.resolveUrl(base)).buildUpon();
    }
}
