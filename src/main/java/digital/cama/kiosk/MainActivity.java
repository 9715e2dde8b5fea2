/*
 * Shows the store page in a full-screen WebView, exposes the CamaLocal bridge to it, starts the
 * keep-alive service and asks for the permissions the build's role needs. The most recently
 * created activity is kept in a static field, so pushLocation can hand courier positions to its
 * page from any thread.
 */
package digital.cama.kiosk;

import static android.Manifest.permission.*;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/** WebView-ul pe tot ecranul, cu pagina magazinului și puntea LocalBridge. */
public class MainActivity extends Activity {
    private static MainActivity shown;
    WebView web;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to a browser.
        web.setWebViewClient(new WebViewClient());
        // Registered before loadUrl so the first page load already sees the bridge.
        web.addJavascriptInterface(new LocalBridge(this, web), "CamaLocal");
        setContentView(web);
        web.loadUrl(BuildConfig.BASE_URL);
        shown = this;
        KeepAliveService.start(this);
        askPermissions();
    }

    /** Permisiunile de care au nevoie sarcinile rolului, cerute o dată. */
    private void askPermissions() {
        List<String> need = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) need.add(POST_NOTIFICATIONS);
        if (KeepAliveService.isCourier()) {
            need.add(ACCESS_FINE_LOCATION);
            need.add(ACCESS_COARSE_LOCATION);
        }
        if ("counter".equals(BuildConfig.ROLE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            need.add(BLUETOOTH_CONNECT);
        // Only permissions not yet granted are requested, on every onCreate; the result is not
        // handled here.
        need.removeIf(p -> checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED);
        if (!need.isEmpty()) requestPermissions(need.toArray(new String[0]), 1);
    }

    /** Dă poziția curierului paginii afișate. */
    static void pushLocation(Location loc) {
        // Kept in a local so that an onDestroy clearing the field between the check and the post
        // cannot leave a null.
        MainActivity a = shown;
        if (a == null) return;
        // The guard skips the call when the page defines no handler. For example, 44.43, 26.1 and
        // accuracy 8 give window.__camaLocation(44.43,26.1,8.0).
        String js = "window.__camaLocation&&window.__camaLocation(" + loc.getLatitude()
                + "," + loc.getLongitude() + "," + loc.getAccuracy() + ")";
        // WebView must be called on the UI thread, so the script is posted there.
        a.runOnUiThread(() -> a.web.evaluateJavascript(js, null));
    }

    @Override protected void onDestroy() {
        // Clears the field only if it still points here, so a newer activity that replaced it
        // stays reachable.
        if (shown == this) shown = null;
        super.onDestroy();
    }
}
