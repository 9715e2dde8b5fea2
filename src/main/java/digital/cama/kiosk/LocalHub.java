/*
 * Runs a small HTTP server that stores posted orders and lists them, keeping them only in a JSON
 * array in memory. There is one hub per application context. start records the key and launches
 * the server once. serve then checks each request's key header, path and method in that order.
 * Every read or write of the order list goes through methods synchronized on the hub.
 */
package digital.cama.kiosk;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;

/** Hub-ul local de comenzi: server HTTP pe portul 8787, comenzile ținute în memorie. */
final class LocalHub extends NanoHTTPD {
    private static LocalHub instance;

    private final Context ctx;
    private final JSONArray orders = new JSONArray();
    /**
     * Volatile because start writes it under the lock, while serve reads it without the lock on
     * the server's request threads.
     */
    private volatile String key = "";

    private LocalHub(Context ctx) {
        super(8787);
        this.ctx = ctx;
    }

    static synchronized LocalHub get(Context c) {
        Context app = c.getApplicationContext();
        // A different application context gets a new hub with an empty order list.
        if (instance == null || instance.ctx != app) instance = new LocalHub(app);
        return instance;
    }

    /** Pornește serverul o dată; un apel ulterior doar ia configurația nouă. */
    synchronized void start(String configJson) {
        // The key is refreshed on every call, even when the server is already up; a config that
        // fails to parse keeps the previous key.
        try { key = new JSONObject(configJson).optString("key", ""); } catch (Exception ignored) {}
        if (running()) return;
        // The server uses daemon threads. A failure to bind is swallowed, so callers learn the
        // outcome only from running().
        try { start(SOCKET_READ_TIMEOUT, true); } catch (Exception ignored) {}
    }

    boolean running() { return isAlive(); }

    synchronized int count() { return orders.length(); }

    @Override public Response serve(IHTTPSession s) {
        Map<String, String> body = new HashMap<>();
        // For a POST whose body is not a form, NanoHTTPD puts the raw body under postData; parse
        // errors are ignored here and end as a 400 below.
        try { s.parseBody(body); } catch (Exception ignored) {}
        // The key is checked before the path, so a wrong key gives 401 on any path.
        if (!key.equals(s.getHeaders().get("x-cama-key")))
            return text(Status.UNAUTHORIZED, "cheie greșită");
        if (!"/orders".equals(s.getUri())) return text(Status.NOT_FOUND, "negăsit");
        if (s.getMethod() == Method.GET) return json(list());
        if (s.getMethod() != Method.POST) return text(Status.METHOD_NOT_ALLOWED, "");
        try {
            // The reply is the new total, for example {"orders":2} after the second accepted
            // order.
            int n = add(new JSONObject(body.get("postData")));
            return json(new JSONObject().put("orders", n).toString());
        } catch (Exception e) {
            return text(Status.BAD_REQUEST, "comandă invalidă");
        }
    }

    private synchronized String list() { return orders.toString(); }

    private synchronized int add(JSONObject order) {
        orders.put(order);
        return orders.length();
    }

    private static Response json(String body) {
        return newFixedLengthResponse(Status.OK, "application/json", body);
    }

    private static Response text(Status st, String msg) {
        return newFixedLengthResponse(st, MIME_PLAINTEXT, msg);
    }

    /** IPv4-ul din LAN al dispozitivului, sau 127.0.0.1. */
    static String localIp() {
        try {
            // The first IPv4 address on the first interface that is up and not loopback wins, in
            // enumeration order; an exception or no match falls back to loopback.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses()))
                    if (a instanceof Inet4Address && !a.isLoopbackAddress())
                        return a.getHostAddress();
            }
        } catch (Exception ignored) {}
        return "127.0.0.1";
    }
}
