/*
 * Wraps a Bundle of string settings plus a "prices" list of price-point Bundles, as built by
 * ServiceXmlParser. Numeric and boolean settings are stored as strings and parsed by each getter,
 * with a default when absent. Both constructors ensure the prices list exists before any price
 * method runs. toBundle hands out a new Bundle with the same entries.
 */
package mp.lib.model;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * A payment service as the payment server describes it: its texts, settings and price points,
 * kept in a Bundle so that it can be handed to MpService and saved with the activity.
 */
public class Service {
    private final Bundle data;

    public Service(Context context, Bundle bundle) {
        // Top-level entries are copied, so later puts on the caller's Bundle do not reach this
        // service. Nested objects such as the prices list are the same instances.
        this.data = new Bundle(bundle);
        if (data.getParcelableArrayList("prices") == null) {
            data.putParcelableArrayList("prices", new ArrayList<Bundle>());
        }
    }

    public Service(String serviceId, String serviceName) {
        // The other constructor does not read its context, so null is passed.
        this(null, new Bundle());
        data.putString("id", serviceId);
        data.putString("name", serviceName);
    }

    public Bundle toBundle() {
        return new Bundle(data);
    }

    String get(String key) {
        return data.getString(key);
    }

    private int getInt(String key, int byDefault) {
        String value = data.getString(key);
        // Example: with "type" absent getType returns 1, with "4" it returns 4. A non-numeric
        // value throws NumberFormatException.
        return value == null ? byDefault : Integer.parseInt(value);
    }

    private ArrayList<Bundle> prices() {
        return data.getParcelableArrayList("prices");
    }

    /** 1 SMS, 3 widget, 4 card. */
    public int getType() {
        return getInt("type", 1);
    }

    public void setPaymentMethod(int type) {
        data.putString("type", Integer.toString(type));
    }

    public ServiceItem getPrice(int index) {
        // The returned item wraps the stored price Bundle itself. An index outside the list throws
        // IndexOutOfBoundsException.
        return new ServiceItem(prices().get(index));
    }

    public int getPriceCount() {
        return prices().size();
    }

    public void addPrice(ServiceItem item) {
        // The item's own Bundle is added, not a copy.
        prices().add(item.data);
    }

    public boolean hasVirtualCredits() {
        // Only the exact string "true" counts. An absent value or any other text, such as "TRUE",
        // gives false.
        return "true".equals(data.getString("credits"));
    }

    public void setHasCredits(boolean credits) {
        data.putString("credits", Boolean.toString(credits));
    }

    public boolean isCarrierBilling() {
        return "true".equals(data.getString("carrier_billing"));
    }

    public String getTermsText() {
        return get("terms");
    }

    public String getTermsTextEnglish() {
        return get("terms_en");
    }

    public String getAcceptText() {
        return get("accept");
    }

    public String getAcceptTextEnglish() {
        return get("accept_en");
    }

    public String getInfoText() {
        return get("info");
    }

    public String getDefaultInfoText() {
        return get("default_info");
    }

    public String getPendingMessage() {
        return get("pending");
    }

    public String getDefaultPendingMessage() {
        return get("default_pending");
    }

    public String getConfirmationText() {
        return get("confirmation");
    }

    public String getConfirmationTitle() {
        return get("confirmation_title");
    }

    public String getFooterText() {
        return get("footer");
    }

    public String getAltButtonText() {
        return get("alt_button");
    }

    public String getVat() {
        return get("vat");
    }

    /** The payment server's public key for card fields, or null. */
    public String getEncryptionKey() {
        return get("encryption_key");
    }

    public String getServiceId() {
        return get("id");
    }

    String getServiceName() {
        return get("name");
    }

    public int getTimeoutSeconds() {
        // Defaults to 60 seconds when the service gives no timeout.
        return getInt("timeout", 60);
    }

    public int getNewApi() {
        return getInt("new_api", 0);
    }
}
