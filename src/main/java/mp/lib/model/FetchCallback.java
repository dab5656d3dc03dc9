/*
 * Forwards the result of a service request to the listener of the ServiceFetcher that started it,
 * reading that listener afresh at each callback. On failure, ServiceException codes in the switch
 * are reported at once. Other exceptions, and ServiceExceptions with other codes, fall back to
 * stored service data from StoredServiceLoader. If that load throws a ServiceException with code
 * 4, the offline XML from BigXmlServiceLoader is tried next, using the device's SIM info.
 * Non-ServiceException failures are also logged to Statistics and the internal logger before the
 * fallback.
 */
package mp.lib.model;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;

import mobilepay.Statistics;
import payment.lib.NetworkUtils;
import mp.lib.DeviceInfo;
import mp.lib.Logger;
import mp.lib.ServiceException;

class FetchCallback implements ServiceFetcher.Listener {

    final ServiceFetcher fetcher;
    final Context context;
    final String serviceId;
    final String billingId;
    final NetworkUtils.CacheOptions options;

    FetchCallback(ServiceFetcher fetcher, Context context, String serviceId, String billingId, NetworkUtils.CacheOptions options) {
        this.fetcher = fetcher;
        this.context = context;
        this.serviceId = serviceId;
        this.billingId = billingId;
        this.options = options;
    }

    @Override
    public void onSuccess(Service serviceInfo) {
        // The listener is read from the fetcher at call time, so a listener replaced or cleared
        // after fetch() decides who gets the result.
        if( fetcher.listener != null )
            fetcher.listener.onSuccess(serviceInfo);
    }

    @Override
    public void onFailure(IOException exception) {
        if( fetcher.listener == null ) {
            return;
        }

        // Only ServiceExceptions listed below return early; everything else reaches the
        // stored-data load.
        if( exception instanceof ServiceException) {
            ServiceException fe = (ServiceException)exception;
            switch (fe.getErrorCode()) {
                // Errors with these codes go straight to the listener; any other ServiceException
                // code falls through to the stored-data fallback below.
                case -9:
                case 1:
                case 2:
                case 3:
                case 5:
                case 6:
                case 7:
                case 31:
                case 32:
                case 51:
                case 71:
                case 72:
                    // These errors are reported directly, without falling back to stored data
                    fetcher.listener.onFailure(exception);
                return;
            }
        } else {
            // Only the exception's class name is recorded, not its message.
            HashMap<String, String> exceptionMap = new HashMap<String, String>();
            exceptionMap.put("Exception", exception.getClass().toString());
            Statistics.logEvent("Fetching failed (not FortumoException)", exceptionMap);
            Logger.internal.error("onServiceFetchFailure: " + exception.getClass().toString());
        }

        // The loader gets the same ids and cache options that the failed request used.
        StoredServiceLoader storedLoader = new StoredServiceLoader(context, serviceId, billingId, options);
        try {
            Service serviceInfo = storedLoader.load();

            // This event is logged whenever load() returns without throwing, even when it returns
            // null.
            Statistics.logEvent("Fetching failed, using stored bundle");

            // When load() returns null without throwing, neither listener callback is made.
            if( serviceInfo != null ) {
                // For example, a stored service of type 4 with no connection gives a -74 failure,
                // while type 2 offline is passed to onSuccess.
                if((serviceInfo.getType() == 1 || serviceInfo.getType() == 4) && !NetworkUtils.isConnected(context) ) {
                    // These types need a connection in order to make the payment
                    fetcher.listener.onFailure( new ServiceException(true, -74, "An internet connection is required to do the payment.") );
                }
                else {
                    fetcher.listener.onSuccess(serviceInfo);
                }
            }

        } catch (ServiceException ex) {
            // Only code 4 leads to the offline XML; any other code is passed to the listener
            // unchanged.
            switch (ex.getErrorCode()) {
                case 4:
                    // Fall back to the offline xml
                    try {
                        BigXmlServiceLoader loader = new BigXmlServiceLoader(context, serviceId, billingId);
                        Service serviceInfo = loader.loadServiceInfo(DeviceInfo.getSimInfo(context));
                        if (serviceInfo != null) {
                            // The listener is checked again before each callback in this fallback
                            // path.
                            if( fetcher.listener != null)
                                fetcher.listener.onSuccess(serviceInfo);
                        } else {
                            loader.lockBigXml();
                            if( fetcher.listener != null )
                                fetcher.listener.onFailure(new ServiceException(true, -2, "Offline xml is not valid or does not exist."));
                        }
                    } catch (ServiceException ex2) {
                        if( fetcher.listener != null )
                            fetcher.listener.onFailure(ex2);
                    }
                    break;
                default:
                    if( fetcher.listener != null )
                        fetcher.listener.onFailure(ex);
                    break;
            }
        }
    }
}
