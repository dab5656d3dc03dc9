package mp.lib.model;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import mp.lib.DeviceInfo;
import mp.lib.Logger;

/**
 * Keeps the last service the payment server gave for each SIM, for use offline.
 */
public class BundleStore {
    /**
     * One file per service and SIM. For example, service "abc" on mcc 248 and mnc 01 gives
     * service_abc_248_01.xml.
     */
    static File file(Context context, String serviceId, DeviceInfo.SimInfo simInfo) {
        return context.getFileStreamPath("service_" + serviceId + "_" + simInfo.getMcc() + "_" + simInfo.getMnc() + ".xml");
    }

    /** When the kept service was fetched (milliseconds), or null when none is kept. */
    public static String getVersion(Context context, String serviceId, DeviceInfo.SimInfo simInfo) {
        File file = file(context, serviceId, simInfo);
        // The file's modification time as a decimal string.
        return file.exists() ? Long.toString(file.lastModified()) : null;
    }

    /**
     * Overwrites any kept copy. A failure is only logged, so the caller still goes on with the
     * fetched service.
     */
    public static void save(Context context, String serviceId, DeviceInfo.SimInfo simInfo, byte[] xml) {
        try {
            FileOutputStream out = new FileOutputStream(file(context, serviceId, simInfo));
            out.write(xml);
            out.close();
        } catch (IOException e) {
            Logger.warn("Could not keep the service", e);
        }
    }
}
