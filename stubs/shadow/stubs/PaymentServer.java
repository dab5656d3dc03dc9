package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the mobile-payment server (can't be had here): on 127.0.0.1 at the address of the
 * library's "payment.server" setting, it serves the services it was given (/service, /xml, in the
 * form ServiceXmlParser reads) and payment status (/status), which stays pending until a test's
 * own call settles it, and keeps the statistics uploaded to it.
 */
public class PaymentServer {
    private static HttpServer server;
    private static final Map<String, String[]> services = new HashMap<String, String[]>();
    private static final Map<String, String> status = new HashMap<String, String>();
    private static final List<String> uploads = new ArrayList<String>();
    private static int requests;

    /** Starts once, at the setting's port; later calls keep the running server. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        int port = URI.create(System.getProperty("payment.server", "http://127.0.0.1:6566/")).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PaymentServer::answer);
        server.start();
    }

    public static synchronized void clear() {
        services.clear();
        status.clear();
        uploads.clear();
        requests = 0;
    }

    /** The service XML answered to /service for this id and app secret (and to /xml for the id). */
    public static synchronized void addService(String serviceId, String appSecret, String xml) {
        services.put(serviceId, new String[] { appSecret, xml });
    }

    /** Settles the payment with this payment code: 2 paid, 3 failed. */
    public static synchronized void setStatus(String paymentCode, int billingStatus, String transactionId) {
        status.put(paymentCode, "<status billing=\"" + billingStatus + "\" transaction_id=\"" + transactionId + "\"/>");
    }

    public static synchronized List<String> getUploads() {
        return new ArrayList<String>(uploads);
    }

    /** How many /service requests came. */
    public static synchronized int getServiceRequests() {
        return requests;
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static synchronized void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        String body;
        if (path.equals("/service")) {
            requests++;
            String[] service = services.get(query.get("service_id"));
            body = service == null || !service[0].equals(query.get("app_secret"))
                    ? "<error code=\"1\">Unknown service or app secret</error>" : service[1];
        } else if (path.equals("/xml") && services.containsKey(query.get("service_id"))) {
            body = services.get(query.get("service_id"))[1];
        } else if (path.equals("/status")) {
            String known = status.get(query.get("payment_code"));
            body = known != null ? known : "<status billing=\"1\"/>";
        } else if (path.endsWith("android.json") && "POST".equals(exchange.getRequestMethod())) {
            InputStream in = new GZIPInputStream(exchange.getRequestBody());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            uploads.add(out.toString("UTF-8"));
            body = "{}";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
