/*
 * Runs on the UI thread after the service connects. It starts fetching the service for the
 * activity's id and secret, then logs a fetch-start analytics event with the SIM codes and the
 * stored bundle version. If the fetcher has gone missing, it finishes the activity with a failure
 * instead.
 */
package mobilepay;

import android.text.TextUtils;

import java.util.Map;

import mp.lib.Logger;
import mp.lib.DeviceInfo;
import mp.lib.model.BundleStore;

class FetchStartRunnable implements Runnable {

    // Fields ----------------------------------------------------------------
    final ServiceConnectedRunnable parent;

    // Constructors ----------------------------------------------------------
    FetchStartRunnable(ServiceConnectedRunnable parent) {
        this.parent = parent;
    }

    // Runnable --------------------------------------------------------------
    @Override
    public void run() {
        // The fetcher is checked again here because it can be lost between the background check
        // and this UI-thread run.
        if (parent.connection.activity.serviceFetcher == null) {
            Logger.error("ServiceFetcher seems to be null in onServiceConnected(), "
                    + "Activity probably lost, aborting ..");
            parent.connection.activity.finishWithFailure();
        } else {
            // The flag is set before fetching, so the connection handler does not start another
            // fetch thread while this one is under way.
            parent.connection.activity.fetching = true;
            parent.connection.activity.serviceFetcher.fetch(parent.connection.activity, parent.connection.activity.serviceId, parent.connection.activity.appSecret);

            Map<String, String> params = parent.connection.activity.createAnalyticsParams();
            DeviceInfo.SimInfo simInfo = DeviceInfo.getSimInfo(parent.connection.activity);
            params.put("mcc", simInfo.getMcc());
            params.put("mnc", simInfo.getMnc());
            String bundleVersion = BundleStore.getVersion(parent.connection.activity, parent.connection.activity.serviceId, simInfo);
            // The bundle version is added only when a non-empty value is stored for this service
            // id and SIM.
            if (!TextUtils.isEmpty(bundleVersion)) {
                params.put("bundle version", bundleVersion);
            }
            Statistics.logEvent("Fetching started", params);
            // The service id is also set as a lasting analytics property, in addition to being
            // sent with this event.
            Statistics.setProperty("service id", parent.connection.activity.serviceId);
        }
    }
}
