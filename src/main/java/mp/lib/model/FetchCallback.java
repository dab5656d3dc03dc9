package mp.lib.model;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;

import mp.Analytics;
import mp.lib.ConnectivityUtils;
import mp.lib.Logger;
import mp.lib.PaymentException;

/**
 * Turns a failed request into a result from stored data or the offline xml where possible, and
 * forwards every outcome to the fetcher's current listener.
 */
class FetchCallback implements ServiceFetcher.Listener {

    final ServiceFetcher service;
    final Context context;
    final String serviceId;
    final String billingId;
    final ConnectivityUtils.CacheOptions options;

    FetchCallback(ServiceFetcher service, Context context, String serviceId, String billingId, ConnectivityUtils.CacheOptions options) {
        this.service = service;
        this.context = context;
        this.serviceId = serviceId;
        this.billingId = billingId;
        this.options = options;
    }

    @Override
    public void onSuccess(ServiceInfo serviceInfo) {
        // The listener may have been cleared while the request ran, so it is read again on each
        // callback.
        if( service.listener != null )
            service.listener.onSuccess(serviceInfo);
    }

    @Override
    public void onFailure(IOException exception) {
        if( service.listener == null ) {
            return;
        }

        if( exception instanceof PaymentException) {
            PaymentException fe = (PaymentException)exception;
            switch (fe.getErrorCode()) {
                // Errors with these codes go straight to the listener; any other PaymentException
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
                    service.listener.onFailure(exception);
                return;
            }
        } else {
            // Non-payment exceptions such as plain IO errors are logged with their class and then
            // also fall back to stored data.
            HashMap<String, String> exceptionMap = new HashMap<String, String>();
            exceptionMap.put("Exception", exception.getClass().toString());
            Analytics.logEvent("Fetching failed (not FortumoException)", exceptionMap);
            Logger.log.error("onServiceFetchFailure: " + exception.getClass().toString());
        }

        StoredServiceLoader fetcher = new StoredServiceLoader(context, serviceId, billingId, options);
        try {
            ServiceInfo serviceInfo = fetcher.load();

            Analytics.logEvent("Fetching failed, using stored bundle");

            // A null stored result reports nothing at all, so the listener gets no callback in
            // that case.
            if( serviceInfo != null ) {
                // Types 1 and 4 are rejected without a connection even when stored data exists,
                // because payment with them needs the network.
                if((serviceInfo.getType() == 1 || serviceInfo.getType() == 4) && !ConnectivityUtils.isConnected(context) ) {
                    // These types need a connection in order to make the payment
                    service.listener.onFailure( new PaymentException(true, -74, "An internet connection is required to do the payment.") );
                }
                else {
                    service.listener.onSuccess(serviceInfo);
                }
            }

        } catch (PaymentException ex) {
            switch (ex.getErrorCode()) {
                // Code 4 from the stored loader moves on to the offline xml; every other code is
                // passed on unchanged.
                case 4:
                    // Fall back to the offline xml
                    try {
                        BigXmlServiceLoader loader = new BigXmlServiceLoader(context, serviceId, billingId);
                        ServiceInfo serviceInfo = loader.load(options);
                        if (serviceInfo != null) {
                            if( service.listener != null)
                                service.listener.onSuccess(serviceInfo);
                        } else {
                            // An offline xml that yields null is invalidated before -2 is
                            // reported.
                            loader.invalidate();
                            if( service.listener != null )
                                service.listener.onFailure(new PaymentException(true, -2, "Offline xml is not valid or does not exist."));
                        }
                    } catch (PaymentException ex2) {
                        if( service.listener != null )
                            service.listener.onFailure(ex2);
                    }
                    break;
                default:
                    if( service.listener != null )
                        service.listener.onFailure(ex);
                    break;
            }
        }
    }
}
