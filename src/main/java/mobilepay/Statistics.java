/*
 * Keeps one session record as static JSON: a start time, an object of named string properties, an
 * object of boolean flags and an array of timestamped events. Every mutator is synchronized on the
 * class, so callers on any thread write into the same live object, and init swaps in a fresh one.
 * upload copies the session under that same lock and hands the copy to StatisticsUploader. The
 * package-level helpers gzip and un-gzip UTF-8 JSON text and write it to a single fixed file in
 * the cache directory.
 */
package mobilepay;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import mp.lib.DeviceInfo;
import mp.lib.Logger;
import payment.lib.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The statistics of one purchase session: properties, flags and events, uploaded when the
 * purchase screen closes (StatisticsUploader); what can't be sent is kept on disk, gzipped.
 */
public class Statistics {
    static final String FILE_NAME = "statistics.gz";

    /**
     * Set when the class loads, so the mutators work even if init is never called; it is only ever
     * replaced while the class lock is held.
     */
    private static JSONObject session = newSession();

    private static JSONObject newSession() {
        JSONObject json = new JSONObject();
        try {
            json.put("started", System.currentTimeMillis());
            json.put("properties", new JSONObject());
            json.put("flags", new JSONObject());
            json.put("events", new JSONArray());
        } catch (JSONException e) {
            // The keys are non-null literals and the values are finite, so org.json has nothing to
            // reject here; the unchecked wrapper keeps the static initializer free of a checked
            // exception.
            throw new IllegalStateException(e);
        }
        return json;
    }

    public static synchronized void init(Context context) {
        // Drops everything recorded so far, and the start time is reset to the moment of this
        // call.
        session = newSession();
    }

    public static synchronized void setProperty(String name, String value) {
        try {
            // org.json removes a key when given a Java null, so null is stored as JSONObject.NULL
            // to keep the name present; setting the same name again overwrites the earlier value.
            session.getJSONObject("properties").put(name, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    public static synchronized void setFlag(String name, boolean value) {
        try {
            // A repeated name overwrites its earlier flag.
            session.getJSONObject("flags").put(name, value);
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    public static synchronized void logEvent(String name, Map params) {
        try {
            // Events are appended in call order, each stamped with the wall clock at logging time;
            // a "params" key appears only when a map is passed.
            JSONObject event = new JSONObject();
            event.put("name", name);
            event.put("time", System.currentTimeMillis());
            if (params != null) {
                event.put("params", new JSONObject(params));
            }
            session.getJSONArray("events").put(event);
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    public static void logEvent(String name) {
        logEvent(name, null);
    }

    /** The SIM's mcc and mnc together. */
    public static String getOperatorCode(Context context) {
        DeviceInfo.SimInfo sim = DeviceInfo.getSimInfo(context);
        // With no SIM both parts are "0", giving "00"; an operator of "310260" splits into "310"
        // and "260" and gives back "310260".
        return sim.getMcc() + sim.getMnc();
    }

    /** The distribution channel the app names in its manifest (meta-data "channel_id"), or null. */
    public static String getChannelId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A manifest without any meta-data block yields null instead of failing.
            return info.metaData == null ? null : info.metaData.getString("channel_id");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Reads the whole file into memory before parsing it as one JSON array, so the file must hold
     * gzip of UTF-8 text, which is what compress writes.
     */
    static JSONArray readStoredArray(File file) throws JSONException, IOException {
        InputStream in = new GZIPInputStream(new FileInputStream(file));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new JSONArray(out.toString("UTF-8"));
    }

    static byte[] compress(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(text.getBytes("UTF-8"));
        // Closing the gzip stream writes its trailer, so the bytes must be taken only after close
        // or the archive is incomplete.
        gzip.close();
        return out.toByteArray();
    }

    static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isConnected(context);
    }

    /** Keeps the compressed batch for the next upload, in place of the one kept before. */
    static void saveToDisk(byte[] data, File cacheDir) {
        try {
            // The stream is opened without append, so it truncates any file kept before.
            FileOutputStream out = new FileOutputStream(new File(cacheDir, FILE_NAME));
            out.write(data);
            out.close();
        } catch (IOException e) {
            // A failed write only logs a warning, and that batch is lost.
            Logger.warn("Statistics: could not keep data on disk", e);
        }
    }

    /** Uploads this session with any kept before; runs on the caller's thread. */
    static void upload(Context context) {
        JSONObject current;
        synchronized (Statistics.class) {
            try {
                // The round trip through a string makes a deep copy while the lock is held, so the
                // uploader works on a snapshot and other threads can keep logging without waiting
                // for the network.
                current = new JSONObject(session.toString());
            } catch (JSONException e) {
                // If the copy cannot be made, nothing is uploaded.
                return;
            }
        }
        // run is called directly, so the caller's thread blocks until the uploader returns.
        new StatisticsUploader(context.getCacheDir(), current, context).run();
    }
}
