package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the news banner's ad server (can't be had here): on 127.0.0.1, answers
 * /AD/ad.xml?gid=...&store=... with the ads it was given for that game and store, in the form
 * ADParser reads, and serves their images under /AD/img/.
 */
public class AdServer {
	private static HttpServer server;
	private static final Map<String, List<String[]>> ads = new HashMap<String, List<String[]>>();
	private static final Map<String, byte[]> images = new HashMap<String, byte[]>();

	/** Starts once; later calls keep the running server. */
	public static synchronized void start(int port) throws IOException {
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/AD/", AdServer::answer);
		server.start();
	}

	public static synchronized void clear() {
		ads.clear();
		images.clear();
	}

	public static synchronized void add(String gid, String store, String filename, byte[] image, String storeLink) {
		String key = gid + "&" + store;
		if (!ads.containsKey(key))
			ads.put(key, new ArrayList<String[]>());
		ads.get(key).add(new String[] { gid, filename, storeLink, store });
		images.put(filename, image);
	}

	private static synchronized void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		if (path.startsWith("/AD/img/")) {
			body = images.get(path.substring("/AD/img/".length()));
		} else {
			Map<String, String> query = new HashMap<String, String>();
			for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
			body = list(query.get("gid") + "&" + query.get("store"), exchange).getBytes(StandardCharsets.UTF_8);
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String list(String key, HttpExchange exchange) {
		List<String[]> items = ads.containsKey(key) ? ads.get(key) : new ArrayList<String[]>();
		String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/AD/img/";
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<AD>\n<Command>ad</Command>\n"
				+ "<ResultCode>0</ResultCode>\n<ResultType>list</ResultType>\n<ResultMessage>OK</ResultMessage>\n<ItemCount>"
				+ items.size() + "</ItemCount>\n");
		for (String[] item : items) {
			// ADParser starts a new item on the text inside ItemInfo, so the line break matters.
			xml.append("<ItemInfo>\n<Gid>").append(item[0]).append("</Gid>\n<Filename>").append(item[1])
					.append("</Filename>\n<FileUrl>").append(base).append(item[1]).append("</FileUrl>\n<Language>en</Language>\n<StoreType>")
					.append(item[3]).append("</StoreType>\n<StoreLink>").append(item[2]).append("</StoreLink>\n</ItemInfo>\n");
		}
		return xml.append("</AD>\n").toString();
	}
}
