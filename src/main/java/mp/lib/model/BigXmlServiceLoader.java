/*
 * Loads a service description from a locally stored XML document and keeps that copy current.
 * Reading tries a cached file in app storage, then a bundled resource, then an asset, and parses
 * the first stream found. A parse failure writes a per-service lock file, and while it exists
 * loads return null instead of parsing. As an HttpFetcher, a successful fetch overwrites the cache
 * file and deletes the lock, so a fresh download is the way out of the locked state.
 */
package mp.lib.model;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import mobilepay.Statistics;
import mp.lib.DeviceInfo;
import mp.lib.HttpFetcher;
import mp.lib.Logger;
import payment.lib.Localizer;
import mp.lib.ServiceException;
import mp.lib.ServiceXmlParser;

public class BigXmlServiceLoader extends HttpFetcher {
    private final String serviceId;
    private final String serviceName;
    private final File cacheFile;
    private final File lockFile;

    public BigXmlServiceLoader(Context context, String serviceId, String serviceName) {
        super(context);
        this.serviceId = serviceId;
        this.serviceName = serviceName;
        // Cache and lock sit side by side in the app's private files directory: service id "abc"
        // gives abc.xml and abc.lock.
        cacheFile = context.getFileStreamPath(serviceId + ".xml");
        lockFile = context.getFileStreamPath(serviceId + ".lock");
    }

    /**
     * Loads service info from big XML (cache file, resources or assets).
     * 
     * @param simInfo
     * @return <code>Service</code> or <code>null</code>, if Big XML is locked.
     */
    public Service loadServiceInfo(DeviceInfo.SimInfo simInfo) throws ServiceException {
        Service newServiceInfo = null;
        InputStream stream = null;
        try {
            // An existing lock skips the load entirely: nothing is opened and null is returned,
            // which is the documented locked result rather than an error.
            if (lockFile.exists()) {
                Logger.internal.warn("BigXmlHandler: XML is locked, can't getServiceInfoFromBigXml.");
            } else {
                //1. try cache
                stream = openBigXmlStream();
                if (stream == null) {
                    Logger.internal.warn("Big XML not found");
                    // No source at all is reported by throwing rather than returning null, so
                    // callers can tell "missing" from "locked".
                    throw new ServiceException(true, 4, "Big XML not available");
                }
                //2. parse offline XML
                ServiceXmlParser parser = new ServiceXmlParser(context, serviceId, serviceName, simInfo);
                newServiceInfo = parser.parse(stream);
                Logger.info("got Service from big XML.");
            }
        } catch (ServiceException e) {
            // Only exceptions flagged as invalid XML create the lock; other ServiceExceptions pass
            // through and leave the next load free to try again.
            if (e.isXmlInvalid()) {
                lockBigXml();
            }
            throw e;
        } catch (Exception e) {
            // Any other failure, such as an I/O or runtime error in the parser, counts as a broken
            // document: the lock is written and a generic ServiceException is thrown.
            Logger.internal.error("Exception while offline xml parsing occured:", e);
            lockBigXml();
            throw new ServiceException(false, -1, "Unknown error while offline xml parsing occured.");
        } finally {
            closeQuietly(stream);
        }
        return newServiceInfo;
    }

    /**
     * Returns the first source that opens, in the order cache, resources, assets, or null when
     * none does; failures to open are swallowed.
     */
    private InputStream openBigXmlStream() {
        InputStream stream = null;
        // check cache
        if (cacheFile.exists() && cacheFile.canRead()) {
            Logger.internal.debug("Trying to load big XML from cache file " + cacheFile.getAbsolutePath() + " ...");
            try {
                stream = new FileInputStream(cacheFile);
            } catch (FileNotFoundException ex) {
            }
            // Age is in whole hours, truncated by integer division: a file last written 9,000,000
            // ms ago gives 2. It is recorded whenever the cache is readable, even if opening it
            // then failed.
            Statistics.setProperty("offline xml age", Long.toString((System.currentTimeMillis() - cacheFile.lastModified()) / (60 * 60 * 1000l)));//hours
        }
        // check resources and assets
        if (stream == null) {
            Logger.internal.debug("Trying to load big XML from fortumo_res/xml/" + serviceId + ".xml ...");
            stream = Localizer.openResource(context, Localizer.getResourceRoot() + "xml/" + serviceId + ".xml");
        }
        if (stream == null) {
            Logger.internal.debug("Trying to load big XML from assets/xml/" + serviceId + ".xml ...");
            try {
                stream = context.getAssets().open(serviceId + ".xml");
                Logger.internal.debug("Big XML from assets found");
            } catch (Exception e1) {
            }
        }
        return stream;
    }

    private void closeQuietly(InputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            Logger.warn("Error while closing input stream.", e);
        }
    }

    /**
     * Write lock file, to show that serviceInfo is invalid or it appears
     * invalid.
     */
    public boolean lockBigXml() {
        // The event is logged before the file is touched, so it appears even if creation fails;
        // createNewFile on an existing lock returns false without throwing, which still counts as
        // success.
        Map<String, String> map = new HashMap<String, String>();
        map.put("service id", serviceId);
        Statistics.logEvent("Big XML locked", map);
        boolean success = false;

        try {
            lockFile.createNewFile();
            success = true;
        } catch (Exception ex) {
            Logger.error("Unexpected exception:", ex);
        }

        return success;
    }

    @Override
    protected void onResult(HttpFetcher.Result result) throws IOException {
        super.onResult(result);

        if (result.data != null && result.error == null) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("service id", serviceId);
            Statistics.logEvent("Big XML fetching success", map);
            // The cache is replaced, not appended, and closed even if writing fails; a write
            // failure throws before the lock is removed.
            FileOutputStream fos = new FileOutputStream(cacheFile, false);
            try {
                writeData(result.data, fos);
            } finally {
                fos.close();
            }
            // Deleting the lock only after a complete write lets the next load read the new
            // document.
            if (lockFile.exists()) {
                lockFile.delete();
            }
        } else {
            // otherwise just leave the current big XML
            Map<String, String> map = new HashMap<String, String>();
            map.put("service id", serviceId);
            Statistics.logEvent("Big XML fetching failed", map);
        }
    }
}
