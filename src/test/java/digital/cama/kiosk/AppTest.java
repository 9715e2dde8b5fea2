/*
 * Drives the kiosk under Robolectric through the activity, the CamaLocal bridge, the keep-alive
 * service and the local hub. Expectations depend on the build role: the counter and courier flags
 * decide, test by test, whether printing, relaunching and location tracking should happen, so the
 * same tests hold for every role. Hub tests send real HTTP through the bridge to port 8787 and
 * wait for the answer on the main looper. The hub is stopped after each test so the port is free
 * for the next one.
 */
package digital.cama.kiosk;

import static android.Manifest.permission.*;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.*;
import android.content.Intent;
import android.location.*;
import android.os.*;

import java.io.InputStream;
import java.time.Duration;
import java.util.*;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String ORDERS = "http://127.0.0.1:8787/orders";
    private static final String POCKET = "Primești livrările și când telefonul e în buzunar";
    private final Application app = RuntimeEnvironment.getApplication();
    private final boolean counter = "counter".equals(BuildConfig.ROLE);
    private final boolean courier = KeepAliveService.isCourier();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private MainActivity activity;
    private LocalBridge bridge;

    private LocalBridge start() {
        // setup runs create, start and resume, so by now onCreate has registered the bridge and
        // started the service.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return bridge = (LocalBridge) shadowOf(activity.web).getJavascriptInterface("CamaLocal");
    }

    /**
     * The last script the WebView was asked to run; bridge answers and locations are observed this
     * way.
     */
    private String lastJs() { return shadowOf(activity.web).getLastEvaluatedJavascript(); }

    private static String text(Notification n) { return n.extras.getString(Notification.EXTRA_TEXT); }

    /**
     * Runs tasks posted to the main looper, such as the evaluateJavascript calls queued by
     * runOnUiThread.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Called with the test's application, get returns the hub that test started, so stopping it
     * releases port 8787.
     */
    @After public void stopHub() { LocalHub.get(app).stop(); }

    @Test public void startLoadsPageWithBridgeAndService() {
        assertNotNull(start());
        assertEquals(BuildConfig.BASE_URL, shadowOf(activity.web).getLastLoadedUrl());
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test public void bootAndUpdateRelaunchExceptOnCourier() {
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED,
                "android.intent.action.QUICKBOOT_POWERON", Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // Each boot or update broadcast should open MainActivity, except on the courier role,
            // where nothing starts.
            app.sendBroadcast(new Intent(action));
            idle();
            Intent i = shadowOf(app).getNextStartedActivity();
            assertEquals(action, courier ? null : MainActivity.class.getName(),
                    i == null ? null : i.getComponent().getClassName());
        }
        // An unrelated action must launch nothing.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void keepAliveIsForegroundAndRelaunches() {
        KeepAliveService s = Robolectric.setupService(KeepAliveService.class);
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(KeepAliveService.CHANNEL, n.getChannelId());
        assertEquals(courier ? POCKET : "Primește comenzile și când tableta e în altă aplicație", text(n));
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                nm.getNotificationChannel(OrderAlert.CHANNEL).getImportance());
        // The running service must hold a wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Removing the task stops a courier service without relaunching anything; other roles keep
        // running and relaunch the activity.
        s.onTaskRemoved(null);
        assertEquals(courier, shadowOf(s).isStoppedBySelf());
        assertEquals(courier, shadowOf(app).getNextStartedActivity() == null);
    }

    @Test public void openExternalStartsViewActivity() {
        start().openExternal("https://maps.example/a");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://maps.example/a", i.getDataString());
    }

    private List<Notification> alerts() {
        // Only notifications on the orders channel count as alerts; the keep-alive notification is
        // left out.
        return shadowOf(nm).getAllNotifications().stream()
                .filter(n -> OrderAlert.CHANNEL.equals(n.getChannelId())).collect(Collectors.toList());
    }

    @Test public void alertShowsOneInsistentNotificationUntilStopped() {
        Robolectric.setupService(KeepAliveService.class);
        start().alert("o-1", "A17");
        assertTrue(text(alerts().get(0)).contains("A17"));
        // A second order replaces the first alert rather than adding another.
        bridge.alert("o-2", "B3");
        assertEquals(1, alerts().size());
        assertTrue(text(alerts().get(0)).contains("B3"));
        assertNotEquals(0, alerts().get(0).flags & Notification.FLAG_INSISTENT);
        bridge.alertStop();
        assertTrue(alerts().isEmpty());
        // After the alert stops, one notification outside the orders channel remains.
        assertEquals(1, shadowOf(nm).size());
    }

    @Test public void printsReceiptOnCounterOnly() throws Exception {
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        BluetoothDevice d = bt.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(d).setName("POS-58");
        shadowOf(d).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.IMAGING));
        // A paired IMAGING device named POS-58 with the Bluetooth permission granted; only the
        // counter role may print.
        shadowOf(bt).setBondedDevices(Collections.singleton(d));
        assertEquals(counter, start().canPrint());
        assertEquals(counter, bridge.print("Bon 12\nTotal: 30,00 lei"));
        // The status names the printer in every role.
        assertTrue(bridge.printerStatus().contains("POS-58"));
        InputStream sink = shadowOf(d.createRfcommSocketToServiceRecord(UUID.randomUUID()))
                .getOutputStreamSink();
        byte[] got = new byte[sink.available()];
        sink.read(got);
        String sent = new String(got, "UTF-8");
        assertEquals(counter, sent.startsWith("\u001b@") && sent.contains("Total: 30,00 lei"));
    }

    @Test public void noPrinterNoPrint() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        assertFalse(start().canPrint());
        assertFalse(bridge.print("Bon"));
        assertEquals("Nicio imprimantă împerecheată", bridge.printerStatus());
        // With Bluetooth disabled, the status reports that first.
        shadowOf(bt).setEnabled(false);
        assertEquals("Bluetooth oprit", bridge.printerStatus());
    }

    /** Cererea prin punte; întoarce ce primește pagina după id: codul și corpul. */
    private String request(String id, String method, String url, String body, String key)
            throws InterruptedException {
        // The answer arrives later as a call to window.__camaLocal carrying the id, the status
        // code and the body.
        bridge.request(id, method, url, body, key, 3000);
        String head = "window.__camaLocal&&window.__camaLocal(\"" + id + "\",";
        // Polls at most 200 times with 25 ms sleeps, about five seconds in all, idling the main
        // looper each time; the first check happens before any sleep.
        for (int i = 0; i < 200; i++, Thread.sleep(25)) {
            idle();
            // Returns what follows the id, for example 200,... for an accepted order; the call's
            // closing parenthesis stays at the end.
            if (lastJs() != null && lastJs().startsWith(head)) return lastJs().substring(head.length());
        }
        throw new AssertionError("fără răspuns la " + id);
    }

    @Test public void startHubReturnsInfo() throws Exception {
        JSONObject info = new JSONObject(start().startHub("{\"key\":\"k1\"}"));
        // Compares all five fields at once by concatenation: the role, port 8787, hub running,
        // zero orders and the version.
        assertEquals(BuildConfig.ROLE + 8787 + true + 0 + BuildConfig.VERSION_NAME, info.getString("role")
                + info.getInt("port") + info.getBoolean("hub") + info.getInt("orders") + info.getString("version"));
        assertFalse(info.getString("ip").isEmpty());
    }

    @Test public void ordersPostedThroughBridgeReachHub() throws Exception {
        start().startHub("{\"key\":\"k1\"}");
        assertTrue(request("r1", "POST", ORDERS, "{\"code\":\"A17\"}", "k1").startsWith("200,"));
        assertTrue(request("r2", "POST", ORDERS, "{\"code\":\"B3\"}", "k1").startsWith("200,"));
        // Each accepted POST adds one order, so the bridge reports 2.
        assertEquals(2, new JSONObject(bridge.info()).getInt("orders"));
        String list = request("r3", "GET", ORDERS, null, "k1");
        assertTrue(list.startsWith("200,") && list.contains("A17") && list.contains("B3"));
    }

    @Test public void hubRefusesWrongKeyPathAndNonLocalAddress() throws Exception {
        start().startHub("{\"key\":\"k1\"}");
        // The wrong key is refused with 401, and nothing is stored.
        assertTrue(request("r1", "POST", ORDERS, "{\"code\":\"A17\"}", "k2").startsWith("401,"));
        // With the right key, an unknown path gives 404.
        assertTrue(request("r2", "GET", "http://127.0.0.1:8787/x", null, "k1").startsWith("404,"));
        assertEquals(0, LocalHub.get(app).count());
        // For a URL outside the hub, the page receives status 0 and an empty string, followed by
        // the call's closing parenthesis.
        assertEquals("0,\"\")", request("r4", "GET", "http://example.com/x", null, "k1"));
    }

    private void fix(LocationManager lm, double lat, double lng) {
        // Advances looper time by six seconds, then posts a GPS fix with 8 m accuracy stamped with
        // the current elapsed realtime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Location l = new Location(GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(8);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        idle();
    }

    @Test public void courierLocationReachesPageUntilStopped() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true);
        assertEquals(courier, start().trackStart());
        // Discards the keep-alive start made by onCreate, so the next started service is the
        // tracking request, which is absent on other roles.
        shadowOf(app).getNextStartedService();
        Intent on = shadowOf(app).getNextStartedService();
        if (!courier) { assertNull(on); return; }
        ServiceController<KeepAliveService> sc =
                Robolectric.buildService(KeepAliveService.class, on).create().startCommand(0, 1);
        fix(lm, 44.43, 26.1);
        // Accuracy is a float, so the page sees 8.0.
        assertEquals("window.__camaLocation&&window.__camaLocation(44.43,26.1,8.0)", lastJs());
        fix(lm, 44.44, 26.2);
        assertTrue(lastJs().contains("(44.44,26.2,"));
        bridge.trackStop();
        // Delivers the stop request the bridge issued; the later fix must not reach the page.
        sc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        fix(lm, 45.0, 27.0);
        assertTrue(lastJs().contains("(44.44,26.2,"));
        // The foreground notification keeps the courier text after tracking stops.
        assertEquals(POCKET, text(shadowOf(sc.get()).getLastForegroundNotification()));
    }

    @Test public void trackOnWithoutPermissionAsksNoUpdates() {
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true);
        Intent on = new Intent(app, KeepAliveService.class).setAction(KeepAliveService.ACTION_TRACK_ON);
        Robolectric.buildService(KeepAliveService.class, on).create().startCommand(0, 1);
        // Without location permission, the service registers no listener.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}
