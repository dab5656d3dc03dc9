/*
 * Wraps Android's Uri.Builder to compose server addresses from a base, appended path segments and
 * encoded query parameters.
 */
package mp.lib;

import android.net.Uri;

/**
 * Builds a server address: base, action path and query parameters.
 */
public class UrlBuilder {
    private final Uri.Builder builder;

    public UrlBuilder(String base) {
        builder = Uri.parse(base).buildUpon();
    }

    /**
     * Each call appends a further path segment rather than replacing an earlier one.
     */
    public void setAction(String action) {
        builder.appendPath(action);
    }

    public void setServiceName(String serviceName) {
        builder.appendQueryParameter("service_name", serviceName);
    }

    public void addParam(String name, String value) {
        builder.appendQueryParameter(name, value);
    }

    public Uri build() {
        return builder.build();
    }
}
