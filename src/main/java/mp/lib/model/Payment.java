/*
 * Holds one payment as a flat map from string keys to string values, so each getter reads a key
 * and parses numbers when asked. Builder fills the map from a Service and one of its price points,
 * then assigns an id, a random payment code and timestamps. save writes the whole map as JSON into
 * the payments table, copying id, service, product, status and timestamp into their own columns.
 * load rebuilds payments from that JSON alone. broadcastStatus tells the host app about a status.
 */
package mp.lib.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobilepay.MpActivity;
import mp.MpUtils;
import mp.lib.DeviceInfo;
import mp.lib.Logger;

import org.json.JSONObject;

/**
 * One payment: what is bought, at what price, the SMS that pays it and the texts that answer it,
 * and its billing status (1 pending, 2 paid, 3 failed). Kept in the payments table.
 */
public class Payment {
    /** The broadcast of a payment's status, sent to the app under its PAYMENT_BROADCAST_PERMISSION. */
    public static final String ACTION_PAYMENT_STATUS = "com.fortumo.android.intent.PAYMENT_STATUS_CHANGED";

    /**
     * One generator is shared by all builders for payment codes.
     */
    private static final SecureRandom random = new SecureRandom();
    /**
     * The last id handed out in this process, read and written only under the Payment.class lock
     * in build.
     */
    private static long lastId;

    private final Map<String, String> values = new HashMap<String, String>();
    /**
     * Set by a successful save and by load.
     */
    private boolean saved;

    private Payment() {
    }

    private String get(String key) {
        return values.get(key);
    }

    private long getLong(String key, long byDefault) {
        String value = values.get(key);
        // A missing or empty value gives the default. A non-numeric value throws
        // NumberFormatException.
        return TextUtils.isEmpty(value) ? byDefault : Long.parseLong(value);
    }

    private void set(String key, String value) {
        // Null values are ignored, so a setter never clears a key and an earlier value stays.
        // Builder relies on this when a price point lacks a field the service supplied.
        if (value != null) {
            values.put(key, value);
        }
    }

    public int getBillingStatus() {
        return (int) getLong("status", 0);
    }

    public void setBillingStatus(int status) {
        set("status", Integer.toString(status));
    }

    /** 0 none, 1 required, 3 optional. */
    public int getDoubleOptinType() {
        return (int) getLong("optin", 0);
    }

    public long getMessageId() {
        return getLong("id", 0);
    }

    public String getTransactionId() {
        return get("transaction_id");
    }

    public void setTransactionId(String transactionId) {
        set("transaction_id", transactionId);
    }

    public String getCurrency() {
        return get("currency");
    }

    public void setCurrency(String currency) {
        set("currency", currency);
    }

    public String getPrice() {
        return get("price");
    }

    public void setPrice(String price) {
        set("price", price);
    }

    /** The credits bought. */
    public String getAmount() {
        return get("amount");
    }

    public void setAmount(String amount) {
        set("amount", amount);
    }

    public String getCreditName() {
        return get("credit_name");
    }

    public void setCreditName(String creditName) {
        set("credit_name", creditName);
    }

    public String getUserId() {
        return get("user_id");
    }

    public long getStartTime() {
        return getLong("start", 0);
    }

    public long getTimestamp() {
        return getLong("timestamp", 0);
    }

    public String getPaymentCode() {
        return get("payment_code");
    }

    public double getMultiplier() {
        String value = get("multiplier");
        // A missing multiplier counts as 1.0.
        return value == null ? 1 : Double.parseDouble(value);
    }

    public String getPriceCode() {
        return get("price_code");
    }

    /** Only a payment that was saved is saved again on a later change. */
    public boolean shouldPersist() {
        return saved;
    }

    public String getServiceId() {
        return get("service_id");
    }

    public String getServiceName() {
        return get("service_name");
    }

    public String getOptinKeyword() {
        return get("optin_keyword");
    }

    public void setOptinResponse(String response) {
        set("optin_response", response);
    }

    /** The SMS text for the operator (mcc and mnc), with the payment code that names this payment. */
    public String getText(String operatorCode) {
        // Example: for operator code "10001", a key "keyword_10001" is used if present, otherwise
        // "keyword". With keyword "PAY" and payment code "k3x9" the text is "PAY k3x9".
        String keyword = get("keyword_" + operatorCode);
        return (keyword != null ? keyword : get("keyword")) + " " + getPaymentCode();
    }

    public String getRecipient() {
        return get("recipient");
    }

    public String getFailureText() {
        return get("sms_failure");
    }

    public String getFailurePattern() {
        return get("sms_failure_pattern");
    }

    public String getConfirmationText() {
        return get("sms_confirmation");
    }

    public String getConfirmationPattern() {
        return get("sms_confirmation_pattern");
    }

    public boolean isValid() {
        // Only the generic keyword is checked; operator-specific keywords do not count toward
        // validity.
        return getMessageId() != 0 && !TextUtils.isEmpty(getRecipient()) && !TextUtils.isEmpty(get("keyword"))
                && !TextUtils.isEmpty(getConfirmationText()) && !TextUtils.isEmpty(getFailureText());
    }

    public void prepare(Context context) {
        set("user_id", DeviceInfo.getUserId(context));
    }

    public String getSku() {
        return get("sku");
    }

    public String getProductName() {
        return get("product_name");
    }

    public String getDescription() {
        return get("description");
    }

    public String getProductAmount() {
        return getAmount();
    }

    public void notifyCompleted(Context context) {
        // Broadcasts whatever status the payment holds now.
        broadcastStatus(context, getBillingStatus(), getServiceId(), getProductName());
    }

    public boolean save(SQLiteDatabase db) {
        ContentValues row = new ContentValues();
        row.put("id", getMessageId());
        row.put("service_id", getServiceId());
        row.put("product_name", getProductName());
        row.put("status", getBillingStatus());
        row.put("timestamp", getTimestamp());
        // Only the data column is read back by load. The other columns duplicate values for
        // queries and sorting.
        row.put("data", new JSONObject(values).toString());
        try {
            // CONFLICT_REPLACE makes a save with an existing id replace that row. saved becomes
            // true only if insert returned a row id. An exception leaves saved as it was and
            // returns false.
            saved = db.insertWithOnConflict("payments", null, row, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (RuntimeException e) {
            Logger.logException(e);
            return false;
        }
        return saved;
    }

    /** The payments that match the condition, newest first. */
    public static List<Payment> load(SQLiteDatabase db, String where, String[] args) {
        List<Payment> payments = new ArrayList<Payment>();
        // Rows are ordered by the timestamp column, newest first.
        Cursor cursor = db.query("payments", new String[] { "data" }, where, args, null, null, "timestamp DESC");
        try {
            while (cursor.moveToNext()) {
                Payment payment = new Payment();
                JSONObject json = new JSONObject(cursor.getString(0));
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Every JSON value is read back as a string, matching how the map stores them.
                    payment.values.put(key, json.getString(key));
                }
                payment.saved = true;
                payments.add(payment);
            }
        } catch (Exception e) {
            // Any failure stops reading and is logged. The payments read before it are still
            // returned.
            Logger.logException(e);
        } finally {
            cursor.close();
        }
        return payments;
    }

    public static List<Payment> loadAll(SQLiteDatabase db) {
        return load(db, null, null);
    }

    public static void broadcastStatus(Context context, int status, String serviceId, String productName) {
        // Nothing is sent unless payment broadcasts are enabled for this app.
        if (!MpUtils.isPaymentBroadcastEnabled(context)) {
            return;
        }
        // setPackage limits delivery to the app's own package. The permission passed to
        // sendBroadcast is required of receivers.
        Intent intent = new Intent(ACTION_PAYMENT_STATUS).setPackage(context.getPackageName());
        intent.putExtra(MpActivity.RESULT_BILLINGSTATUS, status);
        intent.putExtra(MpActivity.RESULT_SERVICE_ID, serviceId);
        intent.putExtra(MpActivity.RESULT_PRODUCT_NAME, productName);
        context.sendBroadcast(intent, MpUtils.permission(context));
    }

    /** Makes a payment for a service at one of its prices. */
    public static class Builder {
        private final Service service;
        private final Payment payment = new Payment();

        public Builder(Service service) {
            this.service = service;
            payment.set("service_id", service.getServiceId());
            payment.set("service_name", service.getServiceName());
            // Service fields are copied first; any the service lacks are skipped by set.
            for (String key : new String[] { "recipient", "sms_confirmation", "sms_confirmation_pattern", "sms_failure",
                    "sms_failure_pattern", "optin", "optin_keyword" }) {
                payment.set(key, service.get(key));
            }
            android.os.Bundle data = service.toBundle();
            // Copies every key starting with "keyword", which includes operator-specific forms
            // such as "keyword_10001".
            copyKeywords(data.keySet(), data);
        }

        private void copyKeywords(Iterable<String> keys, android.os.Bundle from) {
            for (String key : keys) {
                if (key.startsWith("keyword")) {
                    payment.set(key, from.getString(key));
                }
            }
        }

        public void setNetworkData(String networkData) {
            payment.set("network", networkData);
        }

        public void setProduct(String name, int type) {
            payment.set("product_name", name);
            payment.set("product_type", Integer.toString(type));
        }

        /**
         * Non-null price-point fields overwrite the same keys taken from the service; missing ones
         * leave the service's values, recipient included. The item's product name is used only
         * when setProduct has not set one already. Calling setProduct afterwards always wins.
         */
        public void setPrice(ServiceItem item) {
            payment.set("price", item.getAmount());
            payment.set("currency", item.getCurrency());
            payment.set("price_code", item.get("price_code"));
            payment.set("amount", item.get("credit_amount"));
            payment.set("credit_name", item.get("credit_name"));
            payment.set("description", item.getDescription());
            payment.set("sku", item.get("sku"));
            payment.set("multiplier", item.get("multiplier"));
            payment.set("recipient", item.get("recipient"));
            copyKeywords(item.data.keySet(), item.data);
            if (payment.getProductName() == null) {
                payment.set("product_name", item.getProductName());
            }
        }

        public void setPriceIndex(int index) {
            // An index outside the service's price list throws IndexOutOfBoundsException from the
            // list.
            setPrice(service.getPrice(index));
        }

        /**
         * Sets only price and currency; every other field keeps what the service or an earlier
         * setPrice gave.
         */
        public void setCustomPrice(String amount, String currency) {
            payment.set("price", amount);
            payment.set("currency", currency);
        }

        public Payment build() {
            long now = System.currentTimeMillis();
            synchronized (Payment.class) {
                // Ids are strictly increasing and never below the current time. Example: lastId
                // 1000 and now 900 gives 1001; now 2000 gives 2000.
                lastId = Math.max(lastId + 1, now);
                payment.set("id", Long.toString(lastId));
            }
            // A random non-negative int below Integer.MAX_VALUE written in base 36, so it is at
            // most six characters from 0-9 and a-z.
            payment.set("payment_code", Long.toString(random.nextInt(Integer.MAX_VALUE), 36));
            payment.set("start", Long.toString(now));
            payment.set("timestamp", Long.toString(now));
            // Every new payment starts as pending (1) with start and timestamp equal.
            payment.setBillingStatus(1);
            return payment;
        }
    }
}
