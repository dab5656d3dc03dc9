/*
 * Background step run after the service binds. It makes sure a fetcher exists, skips fetching for
 * a non-consumable product the user already owns, and otherwise posts FetchStartRunnable to the UI
 * thread to begin the fetch.
 */
package mobilepay;

import android.text.TextUtils;

import mp.lib.Logger;

class ServiceConnectedRunnable implements Runnable {

    // Fields ----------------------------------------------------------------
    final ServiceConnectionHandler connection;

    // Constructors ----------------------------------------------------------
    ServiceConnectedRunnable(ServiceConnectionHandler connection) {
        this.connection = connection;
    }

    // Runnable --------------------------------------------------------------
    @Override
    public void run() {
        // If no fetcher exists and one cannot be created, the activity finishes with a failure and
        // nothing else runs.
        if (connection.activity.serviceFetcher == null) {
            Logger.internal.debug("ServiceFetcher is null, creating one");
            if (!connection.activity.initServiceFetcher()) {
                connection.activity.finishWithFailure();
                return;
            }
        }

        // If payment method is "non-consumable" then check first if this item was already purchased by user earlier
        if (connection.activity.productType == 1
                && !TextUtils.isEmpty(connection.activity.productName)) {
            // This check applies only to product type 1 with a non-empty product name; all other
            // products go straight to fetching.
            Logger.internal.debug("Checking if non-consumable was already purchased");
            // When the item is already owned, the fetching flag is cleared and the method returns
            // without starting a fetch.
            if (connection.activity.boundService.isAlreadyPurchased(connection.activity.productName, connection.activity.serviceId, connection.activity.appSecret)) {
                connection.activity.fetching = false;
                return;
            }
        }

        // The fetch start is posted to the UI thread because this code runs on the thread started
        // by ServiceConnectionHandler.
        connection.activity.runOnUiThread(new FetchStartRunnable(this));
    }
}
