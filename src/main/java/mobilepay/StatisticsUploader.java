/*
 * Uploads a session's analytics record on a background thread. The new record is appended to any
 * array already stored in the cache file, the whole array is compressed, and the result is posted
 * as JSON when a network is available. On a 200 reply the old file is deleted; on any other reply,
 * an I/O failure or no network, the merged data is written back to disk so the next upload resends
 * it all.
 */
package mobilepay;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import payment.lib.UserAgentHolder;
import mp.lib.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StatisticsUploader implements Runnable {

    // Fields --------------------------------------------------------------
    final File cacheDir;
    final JSONObject statsJson;
    final Context context;

    // Constructors -------------------------------------------------------
    StatisticsUploader(File cacheDir, JSONObject statsJson, Context context) {
        this.cacheDir = cacheDir;
        this.statsJson = statsJson;
        this.context = context;
    }

    // Runnable -----------------------------------------------------------
    @Override
    public void run() {
        byte[] data;
        // The cache file's existence is read once and kept, because the later delete depends on
        // whether stored data was included in this upload.
        File storedDataFile = new File(cacheDir, Statistics.FILE_NAME);
        boolean storedData = storedDataFile.exists();
        //read stored session messages from file
        try {
            JSONArray dataArray = storedData ?
                    Statistics.readStoredArray(new File(cacheDir, Statistics.FILE_NAME)) : new JSONArray();
            // The current record goes at the end: with two stored records it lands at index 2, and
            // the upload carries all three.
            dataArray.put(dataArray.length(), statsJson);
            // The whole merged array is compressed, so one body or one saved file always holds the
            // old and the new records together.
            data = Statistics.compress(dataArray.toString());
        } catch (JSONException e) {
            // Both failures return before any network or disk write, which leaves the stored file
            // as it was and drops only this session's record.
            Logger.internal.warn("Statistics: Exception while creating final JSON");
            return;
        } catch (IOException e) {
            Logger.internal.warn("Statistics: Exception while compressing final JSON");
            return;
        }

        //send only if there is a network connection, otherwise keep the data on disk
        if (Statistics.isNetworkAvailable(context)) {
            Logger.internal.debug("network available, prepare sending");
            // Create and initialize HTTP parameters
            BasicHttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            // Disable stale check
            HttpConnectionParams.setStaleCheckingEnabled(params, false);
            // Connections time out after 10 seconds and reads after 5 seconds, with an 8192-byte
            // socket buffer.
            HttpConnectionParams.setSocketBufferSize(params, 8192);
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpConnectionParams.setSoTimeout(params, 5000);
            // Redirects are followed automatically by the client.
            HttpClientParams.setRedirecting(params, true);
            HttpClient client = new DefaultHttpClient(params);
            Uri.Builder builder = UserAgentHolder.uriBuilder("https://analytics.example/");
            builder.appendPath("api");
            builder.appendPath("v1");
            builder.appendPath("in-app");
            builder.appendPath("android.json");
            // Path segments are appended to the base built by UserAgentHolder, giving
            // api/v1/in-app/android.json under it.
            String url = builder.build().toString();
            Logger.internal.debug("sending wutlar session to " + url);
            HttpPost post = new HttpPost(url);
            post.addHeader("Content-Type", "application/json");
            // The gzip header describes the bytes produced by Statistics.compress, which are sent
            // as-is.
            post.addHeader("Content-Encoding", "gzip");
            post.setEntity(new ByteArrayEntity(data));
            try {
                HttpResponse response = client.execute(post);
                //if we see everything is OK
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // Only an exact 200 counts as success; any other status, even another 2xx,
                    // saves the data again.
                    Logger.internal.debug("Data sent");

                    //delete only if there was stored data before
                    if (storedData && !storedDataFile.delete()) {
                        // A failed delete is only logged, so those stored records may be sent
                        // again with the next upload.
                        Logger.internal.warn("Statistics: could not delete data on disk");
                    }
                } else {
                    // not taken by the server: keep it for the next upload
                    Statistics.saveToDisk(data, cacheDir);
                }
            } catch (IOException e) {
                //if we receive IO Exception send fails, we need to save
                Statistics.saveToDisk(data, cacheDir);
            } finally {
                // The connection manager is shut down in every outcome, because the client is
                // created anew for each run.
                client.getConnectionManager().shutdown();
            }
        } else {
            // Without a network, the merged data is saved, so the next run reads back the stored
            // records and this one together.
            Statistics.saveToDisk(data, cacheDir);
        }
    }
}
