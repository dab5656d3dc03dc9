/*
 * Fetches one service description from the payment server on a new background thread and reports
 * the outcome on the main thread. execute builds the request address from the service id, the
 * billing id, the device's user id and the SIM's mcc and mnc. It parses the reply with
 * ServiceXmlParser, saves the raw reply through BundleStore, and posts onSuccess or onFailure
 * through a Handler bound to the main looper.
 */
package mp.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import mp.lib.model.BundleStore;
import mp.lib.model.Service;
import mp.lib.model.ServiceFetcher;
import payment.lib.NetworkUtils;

/**
 * Asks the payment server for a service on its own thread; the listener hears the answer on the
 * UI thread. A service fetched is kept for offline use (BundleStore).
 */
public class ServiceRequest {
    private final Context context;

    public ServiceRequest(Context context) {
        this.context = context;
    }

    /**
     * Returns at once and does the network work on the new thread. The options argument is not
     * read in this method.
     */
    public void execute(final ServiceFetcher.Listener listener, final String serviceId, final String billingId, NetworkUtils.CacheOptions options) {
        // The Handler is created on the calling thread but bound to the main looper, so the
        // listener runs on the UI thread whichever thread called execute.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                // The SIM is read once, so the query, the parser's network match and the storage
                // key all use the same mcc and mnc.
                DeviceInfo.SimInfo sim = DeviceInfo.getSimInfo(context);
                UrlBuilder url = new UrlBuilder(HttpFetcher.resolveUrl("https://a.fortumo.com/"));
                url.setAction("service");
                url.addParam("service_id", serviceId);
                url.addParam("app_secret", billingId);
                url.addParam("user_id", DeviceInfo.getUserId(context));
                url.addParam("mcc", sim.getMcc());
                url.addParam("mnc", sim.getMnc());
                HttpFetcher.Result result = HttpFetcher.get(url.build().toString());
                try {
                    if (result.error != null) {
                        throw new IOException("Service request failed", result.error);
                    }
                    // The parser returns null when no service entry in the reply matches this SIM.
                    // The code 7 exception below is caught by this method's own catch and reaches
                    // the listener as a failure.
                    final Service service = new ServiceXmlParser(context, serviceId, null, sim).parse(new ByteArrayInputStream(result.data));
                    if (service == null) {
                        throw new ServiceException(false, 7, "The service is not available for this network.");
                    }
                    // Saving happens only after a successful parse, so a server error or a reply
                    // with no matching service never overwrites the kept copy.
                    BundleStore.save(context, serviceId, sim, result.data);
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onSuccess(service);
                        }
                    });
                } catch (final IOException e) {
                    // Only server error code -9 sets the NetworkUtils blocked flag. Every other
                    // IOException is just passed to the listener.
                    if (e instanceof ServiceException && ((ServiceException) e).getErrorCode() == -9) {
                        NetworkUtils.setBlocked(true);
                    }
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onFailure(e);
                        }
                    });
                }
            }
        }).start();
    }
}
