// Stand-in for the two cloud HTTP services that the app calls, which are hosts not rebuilt here: the Gizwits
// OpenAPI (base/ApiCloud through base/GizCloud, under /app/) and the HYIoT API (com.talrania.http.Api through
// HyIotClient, under /hyiot/). One in-memory HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that
// answers every endpoint the app calls in the JSON shape that its callers parse and keeps what is posted.
// Users and device bindings live in CloudStore, shared with the Gizwits SDK stand-in; groups, scenes,
// schedulers and the HYIoT devices and sets live here (CloudServerGiz, CloudServerHyiot).
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in server for the Gizwits OpenAPI and the HYIoT API.
 * <p>
 * {@link #start()} binds 127.0.0.1 on a free port once and points the app at it through the system properties
 * {@code smartcur.giz.url} ({@code http://127.0.0.1:PORT/app/}) and {@code smartcur.hyiot.url}
 * ({@code http://127.0.0.1:PORT/hyiot/}). {@link #reset()} forgets every stored thing, CloudStore's users and
 * bindings included. The other static methods let tests read what the server keeps.
 */
public final class CloudServer {

    public static final String GIZ_URL_PROPERTY = "smartcur.giz.url";
    public static final String HYIOT_URL_PROPERTY = "smartcur.hyiot.url";

    private static HttpServer server;
    private static ExecutorService executor;

    static final Object LOCK = new Object();
    static final CloudServerGiz GIZ = new CloudServerGiz();
    static final CloudServerHyiot HYIOT = new CloudServerHyiot();

    private CloudServer() {
    }

    /**
     * Starts the server once (later calls only set the properties again) and returns its port.
     */
    public static synchronized int start() {
        if (server == null) {
            try {
                final HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                s.createContext("/", CloudServer::handle);
                executor = Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "cloud-standin");
                    t.setDaemon(true);
                    return t;
                });
                s.setExecutor(executor);
                // The dispatcher thread takes the daemon flag of the thread that starts it, so the
                // server never keeps a JVM alive.
                Thread starter = new Thread(s::start, "cloud-standin-start");
                starter.setDaemon(true);
                starter.start();
                starter.join();
                server = s;
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("cloud stand-in server did not start", e);
            }
        }
        System.setProperty(GIZ_URL_PROPERTY, gizUrl());
        System.setProperty(HYIOT_URL_PROPERTY, hyiotUrl());
        return port();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /**
     * Forgets every group, scene, scheduler, HYIoT device and set, and CloudStore's users and bindings.
     */
    public static void reset() {
        synchronized (LOCK) {
            GIZ.reset();
            HYIOT.reset();
        }
        CloudStore.get().reset();
    }

    public static synchronized int port() {
        if (server == null) {
            throw new IllegalStateException("cloud stand-in server is not started");
        }
        return server.getAddress().getPort();
    }

    public static String gizUrl() {
        return "http://127.0.0.1:" + port() + "/app/";
    }

    public static String hyiotUrl() {
        return "http://127.0.0.1:" + port() + "/hyiot/";
    }

    // ---- what tests can read (copies) ----

    /** Every stored Gizwits group, each with its "uid" owner and its member "dids". */
    public static JsonArray groups() {
        synchronized (LOCK) {
            return GIZ.dumpGroups();
        }
    }

    /** Every stored Gizwits scene as posted (with id, uid, created_at, updated_at). */
    public static JsonArray scenes() {
        synchronized (LOCK) {
            return GIZ.dump(GIZ.scenes);
        }
    }

    /** The schedulers of one device as stored (with id, did, created_at, updated_at). */
    public static JsonArray schedulers(String did) {
        synchronized (LOCK) {
            JsonArray array = new JsonArray();
            for (JsonObject o : GIZ.schedulers.values()) {
                if (did.equals(CloudServerGiz.str(o, "did"))) {
                    array.add(o.deepCopy());
                }
            }
            return array;
        }
    }

    /** Every stored common_scheduler. */
    public static JsonArray commonSchedulers() {
        synchronized (LOCK) {
            return GIZ.dump(GIZ.commonSchedulers);
        }
    }

    /** Every HYIoT device (did, n, tpl_code, device_sn, online, info, uid, room_dids). */
    public static JsonArray hyiotDevices() {
        synchronized (LOCK) {
            return HYIOT.dumpDevices();
        }
    }

    /** Every HYIoT set (room_did, n, type, tpl_code, info, uid). */
    public static JsonArray hyiotSets() {
        synchronized (LOCK) {
            return HYIOT.dumpSets();
        }
    }

    /** The confirmation code that the HYIoT "authcode" call issued for an email, or null. */
    public static String authCode(String email) {
        synchronized (LOCK) {
            return HYIOT.authCodes.get(email);
        }
    }

    /**
     * A gateway module that was given this licence joined the Wi-Fi and the broker: the device that the licence
     * was issued for goes online. False, and nothing changes, for a licence that was never issued.
     */
    public static boolean moduleOnline(String license) {
        synchronized (LOCK) {
            return HYIOT.moduleOnline(license);
        }
    }

    // ---- HTTP plumbing ----

    /** One request as the handlers see it: method, path segments after the API prefix, query, body, headers. */
    static final class Req {
        String method;
        List<String> segments = new ArrayList<>();
        Map<String, String> query = new LinkedHashMap<>();
        String body;
        HttpExchange exchange;

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The body as JSON, or null if it is empty or no JSON. */
        JsonElement json() {
            if (body == null || body.trim().isEmpty()) {
                return null;
            }
            try {
                return new JsonParser().parse(body);
            } catch (RuntimeException e) {
                return null;
            }
        }

        String path() {
            return String.join("/", segments);
        }
    }

    /** An HTTP answer. */
    static final class Resp {
        final int status;
        final String body;

        Resp(int status, String body) {
            this.status = status;
            this.body = body;
        }

        static Resp json(int status, JsonElement element) {
            return new Resp(status, element.toString());
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Resp resp;
        try {
            Req req = new Req();
            req.exchange = exchange;
            req.method = exchange.getRequestMethod().toUpperCase();
            req.body = readBody(exchange.getRequestBody());
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    req.query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            String prefix = null;
            for (String part : exchange.getRequestURI().getRawPath().split("/")) {
                if (part.isEmpty()) {
                    continue;
                }
                if (prefix == null) {
                    prefix = part;
                } else {
                    req.segments.add(decode(part));
                }
            }
            synchronized (LOCK) {
                if ("app".equals(prefix)) {
                    resp = GIZ.handle(req);
                } else if ("hyiot".equals(prefix)) {
                    resp = HYIOT.handle(req);
                } else {
                    resp = new Resp(404, "{\"error_message\":\"not found\"}");
                }
            }
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("error_message", String.valueOf(e));
            resp = Resp.json(500, error);
        }
        byte[] bytes = resp.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(resp.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readBody(InputStream in) throws IOException {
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

    // ---- small helpers shared by the two APIs ----

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
