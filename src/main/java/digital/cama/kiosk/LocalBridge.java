/*
 * Exposes methods to JavaScript in the WebView: role-gated receipt printing, hub start and status,
 * order alerts, courier GPS tracking, opening external links, and HTTP requests to local-network
 * addresses. Most calls delegate to the ReceiptPrinter, LocalHub and OrderAlert singletons or to
 * KeepAliveService. request runs on a three-thread pool and returns its result later by evaluating
 * window.__camaLocal on the WebView's thread.
 */
package digital.cama.kiosk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class LocalBridge {

    private final Context ctx;
    private final WebView web;
    private final ExecutorService pool = Executors.newFixedThreadPool(3);

    LocalBridge(Context ctx, WebView web) {
        // Stores the application context, which the singletons and startActivity calls below
        // receive instead of the caller's context.
        this.ctx = ctx.getApplicationContext();
        this.web = web;
        // On the counter role, the printer singleton is obtained at construction, before the
        // page's first print call.
        if ("counter".equals(BuildConfig.ROLE)) ReceiptPrinter.get(this.ctx);
    }

    /** Receipt printer is available AND the role is "counter". */
    @JavascriptInterface
    public boolean canPrint() {
        return "counter".equals(BuildConfig.ROLE)
                && ReceiptPrinter.get(ctx).available();
    }

    /**
     * Unlike canPrint and print, this reports the printer status on any role.
     */
    @JavascriptInterface
    public String printerStatus() { return ReceiptPrinter.get(ctx).status(); }

    /** Prints directly on the receipt printer; only on the "counter" role. */
    @JavascriptInterface
    public boolean print(String text) {
        if (!"counter".equals(BuildConfig.ROLE)) return false;
        return ReceiptPrinter.get(ctx).print(text);
    }

    @JavascriptInterface
    public String info() {
        try {
            LocalHub h = LocalHub.get(ctx);
            // Returns a JSON summary with the port fixed at 8787. Any exception yields "{}".
            return new JSONObject()
                    .put("role", BuildConfig.ROLE)
                    .put("ip", LocalHub.localIp())
                    .put("port", 8787)
                    .put("hub", h.running())
                    .put("orders", h.count())
                    .put("version", BuildConfig.VERSION_NAME)
                    .toString();
        } catch (Exception e) { return "{}"; }
    }

    /** Starts the order alert. */
    @JavascriptInterface
    public void alert(String orderId, String orderCode) {
        OrderAlert.get(ctx).start(orderId, orderCode);
    }

    /** Courier: starts foreground GPS tracking. No-op on other roles
     *  (BuildConfig.ROLE != "courier"). */
    @JavascriptInterface
    public boolean trackStart() {
        // Returns false on other roles so the page can tell that tracking was not requested. True
        // means only that the start intent was sent.
        if (!BuildConfig.ROLE.equals("courier")) return false;
        KeepAliveService.track(ctx, true);
        return true;
    }

    /** Stops GPS tracking. */
    @JavascriptInterface
    public void trackStop() {
        if (BuildConfig.ROLE.equals("courier")) KeepAliveService.track(ctx, false);
    }

    /** Opens a URL in an external app. */
    @JavascriptInterface
    public void openExternal(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Clearing the component and selector leaves the target to intent resolution for
            // ACTION_VIEW with the BROWSABLE category. Parse and launch failures are ignored.
            i.setComponent(null);
            i.setSelector(null);
            ctx.startActivity(i);
        } catch (Exception ignored) {}
    }

    /** Stops the alert. */
    @JavascriptInterface
    public void alertStop() {
        OrderAlert.get(ctx).stop();
    }

    /** Starts the local hub with the given config (JSON) and returns info(). */
    @JavascriptInterface
    public String startHub(String configJson) {
        LocalHub.get(ctx).start(configJson);
        // Returning info() lets the page see the hub's state in the same call.
        return info();
    }

    /** Async GET/POST toward a local URL. Response returns via __camaLocal(id,...). */
    @JavascriptInterface
    public void request(String id, String method, String url, String body,
                        String apiKey, int timeoutMs) {
        pool.execute(() -> {
            int code = 0;
            String resp = "";
            HttpURLConnection c = null;
            try {
                Uri u = Uri.parse(url);
                // Only plain http to a private or loopback dotted-quad address passes. Anything
                // else throws and is reported like any other failure, as code 0 with an empty
                // body.
                if (!"http".equals(u.getScheme()) || !isLocal(u.getHost()))
                    throw new IllegalArgumentException("adresă");
                c = (HttpURLConnection) new URL(url).openConnection();
                // Clamps the timeout to 500 to 10000 ms: 20000 becomes 10000, and 100 or a
                // negative value becomes 500.
                int to = Math.max(500, Math.min(timeoutMs, 10000));
                c.setConnectTimeout(to); c.setReadTimeout(to);
                // Any method other than POST, compared case-insensitively, is sent as GET without
                // a body.
                c.setRequestMethod("POST".equalsIgnoreCase(method) ? "POST" : "GET");
                c.setRequestProperty("X-Cama-Key", apiKey == null ? "" : apiKey);
                c.setUseCaches(false);
                if ("POST".equalsIgnoreCase(method)) {
                    byte[] b = (body == null ? "" : body)
                            .getBytes(StandardCharsets.UTF_8);
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type",
                            "application/json; charset=utf-8");
                    // The fixed length is the UTF-8 byte count, not the character count; for
                    // example, "é" counts as 2 bytes.
                    c.setFixedLengthStreamingMode(b.length);
                    try (OutputStream os = c.getOutputStream()) { os.write(b); }
                }
                code = c.getResponseCode();
                // A status of 400 or above reads the error stream, so the page still gets the
                // server's error body.
                InputStream is = code >= 400
                        ? c.getErrorStream() : c.getInputStream();
                if (is != null) {
                    ByteArrayOutputStream bb = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = is.read(buf)) > 0) bb.write(buf, 0, n);
                    is.close();
                    resp = bb.toString("UTF-8");
                }
            } catch (Exception e) {
                code = 0; resp = "";
            } finally { if (c != null) c.disconnect(); }
            // The result reaches the page as __camaLocal(id, code, body), with id and body
            // JSON-quoted. The guard skips the call if the page has not defined the callback.
            String js = "window.__camaLocal&&window.__camaLocal("
                    + JSONObject.quote(id) + "," + code + ","
                    + JSONObject.quote(resp) + ")";
            // evaluateJavascript must run on the WebView's thread, so the call is posted there
            // from the pool thread.
            web.post(() -> {
                try { web.evaluateJavascript(js, null); } catch (Exception ignored) {}
            });
        });
    }

    /** Only the LAN / loopback — not an open proxy. */
    private static boolean isLocal(String h) {
        if (h == null || !h.matches("\\d+(\\.\\d+){3}")) return false;
        if (h.equals("127.0.0.1") || h.startsWith("192.168.") || h.startsWith("10.")) return true;
        if (h.startsWith("172.")) {
            try {
                int x = Integer.parseInt(h.split("\\.")[1]);
                return x >= 16 && x <= 31;
            } catch (Exception ignored) { return false; }
        }
        return false;
    }
}
