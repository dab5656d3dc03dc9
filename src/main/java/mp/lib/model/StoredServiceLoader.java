/*
 * Reads the service kept on disk for this service id and the device's current SIM, and parses it
 * back into a Service with ServiceXmlParser. A missing file, one older than the cache options
 * allow, or one that cannot be read all end in ServiceException code 4.
 */
package mp.lib.model;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import mp.lib.DeviceInfo;
import mp.lib.ServiceException;
import mp.lib.ServiceXmlParser;
import payment.lib.NetworkUtils;

/**
 * Loads the service kept by BundleStore; code 4 when none is kept or it is too old.
 */
public class StoredServiceLoader {
    private final Context context;
    private final String serviceId;
    private final String billingId;
    private final NetworkUtils.CacheOptions options;

    public StoredServiceLoader(Context context, String serviceId, String billingId, NetworkUtils.CacheOptions options) {
        this.context = context;
        this.serviceId = serviceId;
        this.billingId = billingId;
        this.options = options;
    }

    public Service load() throws ServiceException {
        DeviceInfo.SimInfo sim = DeviceInfo.getSimInfo(context);
        File file = BundleStore.file(context, serviceId, sim);
        // Age is now minus the file's last-modified time; with maxAgeMillis at Long.MAX_VALUE no
        // file is ever too old.
        if (!file.exists() || System.currentTimeMillis() - file.lastModified() > options.maxAgeMillis) {
            throw new ServiceException(false, 4, "No stored service for " + serviceId);
        }
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                return new ServiceXmlParser(context, serviceId, null, sim).parse(in);
            } finally {
                // Closed in finally so the stream is released whether parsing returns or throws.
                in.close();
            }
        } catch (IOException e) {
            // Parser failures that already are ServiceExceptions pass through with their own code;
            // other I/O errors become code 4.
            if (e instanceof ServiceException) {
                throw (ServiceException) e;
            }
            throw new ServiceException(false, 4, "Stored service not readable");
        }
    }
}
