/*
 * Requests the service XML from the server's xml action for the SIM's network and hands the
 * address to BigXmlServiceLoader for download.
 */
package mp.lib.model;

import android.content.Context;

import mp.lib.DeviceInfo;
import mp.lib.HttpFetcher;
import mp.lib.UrlBuilder;

/**
 * Fetches a new big XML for the service from the payment server.
 */
public class ServiceInfoUpdater {
    private final Context context;
    private final String serviceId;
    private final String serviceName;
    private final DeviceInfo.SimInfo simInfo;

    public ServiceInfoUpdater(Context context, String serviceId, String serviceName, DeviceInfo.SimInfo simInfo) {
        this.context = context;
        this.serviceId = serviceId;
        this.serviceName = serviceName;
        this.simInfo = simInfo;
    }

    /**
     * The query carries only the service id and the SIM's mcc and mnc. No billing id or user id is
     * added, unlike the service request.
     */
    public void update() {
        UrlBuilder url = new UrlBuilder(HttpFetcher.resolveUrl("https://a.fortumo.com/"));
        url.setAction("xml");
        url.addParam("service_id", serviceId);
        url.addParam("mcc", simInfo.getMcc());
        url.addParam("mnc", simInfo.getMnc());
        new BigXmlServiceLoader(context, serviceId, serviceName).fetch(url.build().toString());
    }
}
