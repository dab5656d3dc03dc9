/*
 * Holds one price point as string entries in a single Bundle: the getters read keys from it, while
 * the setters and applyMultiplier write back into that same Bundle, so what getLabel and the other
 * getters return depends on the writes made before.
 */
package mp.lib.model;

import android.os.Bundle;

import java.util.Locale;

/**
 * One price point of a service.
 */
public class ServiceItem {
    final Bundle data;

    public ServiceItem() {
        this(new Bundle());
    }

    ServiceItem(Bundle data) {
        this.data = data;
    }

    String get(String key) {
        return data.getString(key);
    }

    /** The label given, or the credits bought: "100 coins". */
    public String getLabel() {
        String label = get("label");
        // With no "label" entry the text is rebuilt from credit_amount and credit_name on every
        // call, which is how a multiplied amount shows up.
        return label != null ? label : get("credit_amount") + " " + get("credit_name");
    }

    public String getPriceText() {
        return get("text");
    }

    public String getAmount() {
        return get("amount");
    }

    public String getCurrency() {
        return get("currency");
    }

    public boolean isVatIncluded() {
        // Only the exact string "false" turns VAT off; a missing entry or any other text counts as
        // included.
        return !"false".equals(get("vat_included"));
    }

    public String getDescription() {
        return get("description");
    }

    public String getProductName() {
        return get("product_name");
    }

    /** Multiplies the credits bought at this price, rounded to whole credits. */
    public void applyMultiplier(double multiplier) {
        String credits = get("credit_amount");
        if (credits != null) {
            // Example: credit_amount "33" with multiplier 1.5 gives 49.5, rounded to "50"; a
            // non-numeric amount makes parseDouble throw before anything is written.
            data.putString("credit_amount", Long.toString(Math.round(Double.parseDouble(credits) * multiplier)));
            // A given label would still show the old amount, so it is dropped and getLabel falls
            // back to the rebuilt text.
            data.remove("label");
        }
        // Written even when there are no credits, with two decimals and a dot by Locale.US: 1.5
        // becomes "1.50".
        data.putString("multiplier", String.format(Locale.US, "%.2f", multiplier));
    }

    public void setCreditAmount(String value) {
        data.putString("credit_amount", value);
    }

    public void setPriceCode(String value) {
        data.putString("price_code", value);
    }

    public void setCurrency(String value) {
        data.putString("currency", value);
    }

    public void setAmount(String value) {
        data.putString("amount", value);
    }

    public void setCreditName(String value) {
        data.putString("credit_name", value);
    }

    public void setProductName(String value) {
        data.putString("product_name", value);
    }

    public void setSku(String value) {
        data.putString("sku", value);
    }

    public void setFallback(boolean fallback) {
        data.putString("fallback", Boolean.toString(fallback));
    }
}
