package mp.lib;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a server address on its own thread and hands the result to onResult.
 */
public class HttpFetcher {
    /** The setting that points the library at its payment server; this machine by default. */
    public static final String SERVER_SETTING = "payment.server";

    protected final Context context;

    public static class Result {
        public byte[] data;
        public Exception error;
    }

    public HttpFetcher(Context context) {
        this.context = context;
    }

    /** Maps an address written in the code to the same path on the payment server. */
    public static String resolveUrl(String url) {
        String server = System.getProperty(SERVER_SETTING, "http://127.0.0.1:6566/");
        String path = Uri.parse(url).getEncodedPath();
        // The server setting must end with "/" for the join to work. A path of "/" or none gives
        // the server alone.
        return server + (path == null || path.length() < 2 ? "" : path.substring(1));
    }

    /** A GET of url; a failure or an answer other than 200 comes back as the result's error. */
    public static Result get(String url) {
        Result result = new Result();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Each timeout is 10 s, so one stalled request can take up to about 20 s.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // A non-200 answer becomes an IOException held in the result's error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            result.data = out.toByteArray();
        } catch (Exception e) {
            // Every failure is captured here, so get never throws, and data stays null whenever
            // error is set.
            result.error = e;
        }
        return result;
    }

    public void fetch(final String url) {
        // Each fetch gets its own thread, and onResult runs on that thread, not the UI thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    onResult(get(url));
                } catch (IOException e) {
                    Logger.warn("Could not keep " + url, e);
                }
            }
        }).start();
    }

    protected void onResult(HttpFetcher.Result result) throws IOException {
        // error is checked first because data is null when a request fails.
        Logger.internal.debug("fetched " + (result.error == null ? result.data.length + " bytes" : result.error.toString()));
    }

    protected void writeData(byte[] data, OutputStream out) throws IOException {
        out.write(data);
    }
}
