package mp.lib.model;

import android.content.Context;

import java.io.IOException;

import payment.lib.NetworkUtils;
import mp.lib.Logger;
import mp.lib.ServiceException;
import mp.lib.ServiceRequest;

/**
 * Fetches service info and reports the result to a listener.
 * Failed fetches fall back to stored or offline data (see {@link FetchCallback}).
 */
public class ServiceFetcher implements PaymentFetcher {

    /**
     * Only one listener is kept; FetchCallback reads this field when the request completes, so a
     * listener set later receives that result.
     */
    Listener listener;

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }


    @Override
    public void fetch(Context context, String serviceId, String billingId) {
        // Without a listener no result could be delivered, so the fetch is not started.
        if (listener == null) {
			Logger.internal.error("ServiceFetcher without listener!");
			return;
		}

        // Check for airplane mode
		if(NetworkUtils.isAirplaneModeOn(context)){
			listener.onFailure(new ServiceException(true, -72, "Airplane mode is enabled."));
			return;
		}

		// When the widget is initialized, the service info is taken from the widget instead of the API call
		if(Widget.widgetInitialized){
			// Widget data is used only while online, not roaming and with mobile data on;
			// otherwise the API call below runs.
			boolean useWidgetInfo = (!NetworkUtils.isRoaming(context)) && NetworkUtils.isConnected(context) && (!NetworkUtils.isDataDisabled());

			if( useWidgetInfo )
			{
				listener.onSuccess( Widget.createServiceInfo(serviceId, billingId) );
				return;
			}
		}

        // The same cache options go to the request and to the callback, so a fallback load uses
        // the settings of the original call.
        final NetworkUtils.CacheOptions cacheOptions = NetworkUtils.getCacheOptions(context);
        // Do the API call
		new ServiceRequest(context).execute( new FetchCallback(this, context, serviceId, billingId, cacheOptions), serviceId, billingId, cacheOptions);
	}


	 public interface Listener
    {
         void onSuccess(Service serviceInfo);
         void onFailure(IOException exception);
    }
}
