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
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;

/**
 * Stand-in for the mobile-payment server (can't be had here): on 127.0.0.1 at the address of the
 * library's "payment.server" setting, it serves the services it was given (/service, /xml, in the
 * form ServiceXmlParser reads), the widget page (/mobile_widget) and payment status (/status, and
 * /carrier for carrier billing), which stays pending until a test's own call settles it; it leads
 * card payments (/card: a new player's setup, login or new account, password recovery, card and CVV,
 * the signed-in account's view with its account menu until that account pays by card, then its
 * password; a card is declined unless a test's own call lets cards through), and keeps the
 * statistics uploaded to it.
 */
public class PaymentServer {
    private static HttpServer server;
    private static final Map<String, String[]> services = new HashMap<String, String[]>();
    private static final Map<String, String> status = new HashMap<String, String>();
    private static final List<String> uploads = new ArrayList<String>();
    private static int requests;
    private static final Map<String, String> accounts = new HashMap<String, String>();
    private static final Map<String, String[]> cards = new HashMap<String, String[]>();
    private static final List<String> cardRequests = new ArrayList<String>();
    private static boolean cardsAccepted;
    /** The account this device last logged in with or made, and the card each account paid with. */
    private static String signedIn;
    private static final Map<String, String[]> accountCards = new HashMap<String, String[]>();
    private static KeyPair keys;
    private static boolean down;

    /** Starts once, at the setting's port; later calls keep the running server. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        int port = URI.create(System.getProperty("payment.server", "http://127.0.0.1:6566/")).getPort();
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PaymentServer::answer);
        server.start();
    }

    public static synchronized void clear() {
        services.clear();
        status.clear();
        uploads.clear();
        requests = 0;
        accounts.clear();
        cards.clear();
        cardRequests.clear();
        cardsAccepted = false;
        signedIn = null;
        accountCards.clear();
        down = false;
    }

    /** While down, /service answers 503, as an unreachable server would. */
    public static synchronized void setDown(boolean isDown) {
        down = isDown;
    }

    /** The public key that card fields are encrypted with (a service's encryption_key). */
    public static String getPublicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** A card-payment account; its password arrives hashed (SHA-256, hex). */
    public static synchronized void addAccount(String email, String password) throws Exception {
        accounts.put(email, sha256(password));
    }

    public static synchronized void setCardsAccepted(boolean accepted) {
        cardsAccepted = accepted;
    }

    /** The queries of the /card requests, as they came. */
    public static synchronized List<String> getCardRequests() {
        return new ArrayList<String>(cardRequests);
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A card field: encrypted with the public key, or plain when the service gave no key. */
    private static String field(String value) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return value;
        }
    }

    private static final String CARD_STEP = "<step name=\"confirm\" card=\"true\">"
            + "<param name=\"card_holder_name\" required=\"true\"/><param name=\"card_number\" required=\"true\"/>"
            + "<param name=\"card_expiration_date\" required=\"true\"/><param name=\"card_cvv\" required=\"true\"/>"
            + "<param name=\"card_holder_state\" required=\"false\"/>"
            + "<param name=\"card_holder_zip\" required=\"false\" validator=\"[0-9]{5}\"/></step>";
    private static final String ADD_CARD = "<card view=\"add_credit_card\" message=\"Add a card\">" + CARD_STEP + "</card>";

    private static final String LOGIN_STEPS = "<step name=\"login_account\"><param name=\"email\" required=\"true\"/><param name=\"password\" required=\"true\"/></step>"
            + "<step name=\"create_account\"><param name=\"email\" required=\"true\"/><param name=\"password\" required=\"true\"/></step>"
            + "<step name=\"recover_password\"><param name=\"email\" required=\"true\"/></step>";

    private static String ending(String[] card) {
        return card[0].substring(card[0].length() - 4);
    }

    /** The end of a card payment: declined unless a test's own call lets cards through. */
    private static String result(String[] card, String code) {
        if (!cardsAccepted || card == null) {
            return "<result error=\"The card was declined\"/>";
        }
        if (signedIn != null) {
            accountCards.put(signedIn, card);
        }
        return "<result success=\"Paid with the card ending " + ending(card) + "\" status=\"2\" transaction_id=\"T-" + code + "\"/>";
    }

    private static String card(Map<String, String> q) throws Exception {
        String step = q.get("step");
        String code = q.get("payment_code");
        String pay = "Pay " + q.get("price") + " " + q.get("currency") + " by card";
        if (step.equals("start") && accounts.isEmpty()) {
            return "<card view=\"setup_account\" message=\"" + pay + ": OK makes an account, Change card pays with a card alone\" terms=\"Card terms\">"
                    + LOGIN_STEPS + CARD_STEP + "</card>";
        } else if (step.equals("start") && accountCards.containsKey(signedIn)) {
            return "<card view=\"confirm_password\" message=\"" + pay + " ending " + ending(accountCards.get(signedIn)) + " of " + signedIn
                    + "\" terms=\"Card terms\"><step name=\"confirm_password\"><param name=\"password\" required=\"true\"/></step>" + LOGIN_STEPS + "</card>";
        } else if (step.equals("start") && signedIn != null) {
            return "<card view=\"signed_in_account\" message=\"" + pay + " as " + signedIn + ": OK opens the account menu, Change card adds a card\" terms=\"Card terms\">"
                    + LOGIN_STEPS + CARD_STEP + "</card>";
        } else if (step.equals("start")) {
            return "<card view=\"login_account\" message=\"" + pay + "\" terms=\"Card terms\">" + LOGIN_STEPS + "</card>";
        } else if (step.equals("login_account") || step.equals("create_account")) {
            if (step.equals("create_account")) {
                accounts.put(q.get("email"), q.get("password"));
            } else if (!q.get("password").equals(accounts.get(q.get("email")))) {
                return "<result error=\"Wrong e-mail or password\"/>";
            }
            signedIn = q.get("email");
            return ADD_CARD;
        } else if (step.equals("recover_password")) {
            return accounts.containsKey(q.get("email")) ? "<card view=\"login_account\" message=\"Password reset instructions were sent to "
                    + q.get("email") + "\">" + LOGIN_STEPS + "</card>" : "<result error=\"No account has the e-mail " + q.get("email") + "\"/>";
        } else if (step.equals("confirm")) {
            String[] card = new String[] { field(q.get("card_number")).replace(" ", ""), field(q.get("card_cvv")) };
            cards.put(code, card);
            if (accountCards.containsKey(signedIn)) {
                return "<card view=\"confirm_new_card\" message=\"Your password, to pay with the card ending " + ending(card)
                        + " instead of the one ending " + ending(accountCards.get(signedIn)) + "\"><step name=\"confirm_new_card\">"
                        + "<param name=\"password\" required=\"true\"/></step>" + LOGIN_STEPS + "</card>";
            }
            return "<card view=\"verify_cvv\" message=\"CVV of the card ending " + ending(card) + "\">"
                    + "<step name=\"confirm_cvv\"><param name=\"card_cvv\" required=\"true\"/></step></card>";
        } else if (step.equals("confirm_cvv")) {
            String[] card = cards.get(code);
            return card != null && card[1].equals(field(q.get("card_cvv"))) ? result(card, code) : "<result error=\"The card was declined\"/>";
        } else if (step.equals("confirm_password") || step.equals("confirm_new_card")) {
            if (!q.get("password").equals(accounts.get(signedIn))) {
                return "<result error=\"Wrong password\"/>";
            }
            return result(step.equals("confirm_password") ? accountCards.get(signedIn) : cards.get(code), code);
        }
        return "<result error=\"Unknown step\"/>";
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
        if (path.equals("/service") && down) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        } else if (path.equals("/service")) {
            requests++;
            String[] service = services.get(query.get("service_id"));
            body = service == null || !service[0].equals(query.get("app_secret"))
                    ? "<error code=\"1\">Unknown service or app secret</error>" : service[1];
        } else if (path.equals("/xml") && services.containsKey(query.get("service_id"))) {
            body = services.get(query.get("service_id"))[1];
        } else if (path.equals("/card")) {
            cardRequests.add(exchange.getRequestURI().getRawQuery());
            try {
                body = card(query);
            } catch (Exception e) {
                body = "<result error=\"" + e + "\"/>";
            }
        } else if (path.equals("/mobile_widget")) {
            body = "<html><body><p>" + query.get("product_name") + "</p><button onclick=\"FortumoAndroid.sendSms('12345', 'GOLD "
                    + query.get("payment_code") + "')\">Pay by SMS</button><button onclick=\"FortumoAndroid.onClose()\">Close</button></body></html>";
        } else if (path.equals("/status") || path.equals("/carrier")) {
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
