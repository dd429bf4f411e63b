// Stand-in for the Wi-Fi gateway's set-up page (the gateway's module serves it at 192.168.7.1:25000 on its own
// access point; a device not to be had here). GatewayConfigurePresenter and ManualConfigActivity POST the module's
// settings to it as "key=value&..." text (broker host and port, UART timeout, the user's Wi-Fi name and password,
// the authorization, "authorization=LICENCE"); TestGetWayActivity POSTs an empty form with the settings in the query.
// The page takes the settings from the query (URL-encoded) and the body (plain text), keeps them as the module's
// configuration, and answers 200 with "OK". A module given a licence that the cloud stand-in issued joins the Wi-Fi
// and the broker: the page marks that device online in the cloud stand-in; without one it stays offline.
// start() binds 127.0.0.1 on a free port once and points the app at it through the property smartcur.gateway.
package standin.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.cloud.CloudServer;

/** The gateway's set-up page: what it was sent, and the settings that it keeps. */
public final class GatewayPage {

    public static final String PROPERTY = "smartcur.gateway";

    /** One request as the page received it. */
    public static final class Request {
        public final String method;
        public final String query;
        public final String body;

        Request(String method, String query, String body) {
            this.method = method;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " ?" + query + " " + body;
        }
    }

    private static HttpServer server;
    private static final List<Request> requests = new ArrayList<>();
    private static final Map<String, String> settings = new LinkedHashMap<>();

    private GatewayPage() {
    }

    /** Starts the page once (later calls only set the property again) and returns its port. */
    public static synchronized int start() {
        if (server == null) {
            try {
                final HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                s.createContext("/", GatewayPage::handle);
                // A daemon starter thread gives the dispatcher the daemon flag: it never keeps the JVM alive.
                Thread starter = new Thread(s::start, "gateway-page-start");
                starter.setDaemon(true);
                starter.start();
                starter.join();
                server = s;
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("gateway page stand-in did not start", e);
            }
        }
        System.setProperty(PROPERTY, "127.0.0.1:" + server.getAddress().getPort());
        return server.getAddress().getPort();
    }

    /** Forgets what was received and the kept settings. */
    public static synchronized void reset() {
        requests.clear();
        settings.clear();
    }

    public static synchronized List<Request> received() {
        return new ArrayList<>(requests);
    }

    /** The module's configuration as the requests left it. */
    public static synchronized Map<String, String> settings() {
        return new LinkedHashMap<>(settings);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = read(exchange.getRequestBody());
        synchronized (GatewayPage.class) {
            requests.add(new Request(exchange.getRequestMethod(), query, body));
            take(query, true);
            take(body, false);
            CloudServer.moduleOnline(settings.get("authorization"));
        }
        byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** The query is URL-encoded; the body is the plain text that the app writes. */
    private static void take(String pairs, boolean encoded) {
        if (pairs == null) {
            return;
        }
        for (String pair : pairs.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String key = pair.substring(0, eq);
                String value = pair.substring(eq + 1);
                settings.put(encoded ? decode(key) : key, encoded ? decode(value) : value);
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
