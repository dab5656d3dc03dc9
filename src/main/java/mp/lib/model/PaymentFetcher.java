/*
 * Contract for loading a service by service id and billing id and reporting the result through a
 * ServiceFetcher listener.
 */
package mp.lib.model;

import android.content.Context;

public interface PaymentFetcher {
    void setListener(ServiceFetcher.Listener listener);

    void fetch(Context context, String serviceId, String billingId);
}
