/*
 * Runs a foreground service that keeps the process alive with an ongoing notification and a
 * partial wake lock, and on the courier role also sends location fixes to MainActivity. Callers
 * use start or track, which send intents that onStartCommand turns into startTracking or
 * stopTracking. Each of these re-posts the same notification through foreground, with or without
 * the location type. The static tracking flag records whether location updates are registered, and
 * onTaskRemoved uses it to decide whether the service stops or relaunches the activity. onDestroy
 * removes the location listener and releases the wake lock.
 */
package digital.cama.kiosk;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/**
 * Serviciul de prim-plan. Două roluri:
 *  1. ține procesul viu;
 *  2. pe rolul „courier": GPS-ul cât timp pagina cere urmărirea livrării.
 */
public class KeepAliveService extends Service {
    static final String CHANNEL = "keepalive";
    private static final int NOTIF_ID = 4100;
    /**
     * TRACK_ON and TRACK_OFF are the only actions onStartCommand acts on; any other action, or
     * none, just keeps the service running.
     */
    static final String ACTION_TRACK_ON = "digital.cama.kiosk.TRACK_ON";
    static final String ACTION_TRACK_OFF = "digital.cama.kiosk.TRACK_OFF";

    static boolean isCourier() { return BuildConfig.ROLE.equals("courier"); }

    /** Pornește/oprește GPS-ul din pagină. Pe „counter"/„kiosk" e no-op. */
    static void track(Context c, boolean on) {
        try {
            Intent i = new Intent(c, KeepAliveService.class)
                    .setAction(on ? ACTION_TRACK_ON : ACTION_TRACK_OFF);
            // On Android 8+ a service started this way must go foreground quickly, and onCreate
            // does so before any command is handled. If the platform refuses the start, the error
            // is swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
            else c.startService(i);
        } catch (Exception ignored) {}
    }

    /** Pornește serviciul fără GPS. */
    static void start(Context c) {
        try {
            Intent i = new Intent(c, KeepAliveService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
            else c.startService(i);
        } catch (Exception ignored) {}
    }

    private PowerManager.WakeLock cpu;
    private LocationManager lm;
    /**
     * Written only by startTracking and stopTracking, and volatile so that reads on other threads
     * see the latest value.
     */
    static volatile boolean tracking = false;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        OrderAlert.createChannels(this);
        // Channels are created first because the notification uses CHANNEL on Android 8+. If going
        // foreground fails, the service stops itself at once.
        if (!foreground(false)) { stopSelf(); return; }
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cama:counter");
            // The lock is not reference-counted, so the single release in onDestroy frees it.
            cpu.setReferenceCounted(false); cpu.acquire();
        } catch (Exception ignored) {}
    }

    /**
     * Posts the ongoing notification under NOTIF_ID, so each call replaces the previous one. The
     * text depends on the role and on withLocation. Returns false if startForeground throws.
     */
    private boolean foreground(boolean withLocation) {
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        String txt;
        if (!isCourier()) txt = "Primește comenzile și când tableta e în altă aplicație";
        else if (withLocation) txt = "Livrare în curs · clientul vede unde ești";
        else txt = "Primești livrările și când telefonul e în buzunar";
        Notification n = b.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name)).setContentText(txt)
                .setContentIntent(pi).setOngoing(true).build();
        try {
            // Android 14+ needs a declared type: special-use always, plus location while tracking.
            // On Android 10 to 13 the location type is passed only when tracking, and older
            // versions take no type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                        | (withLocation ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0);
                startForeground(NOTIF_ID, n, type);
            } else if (withLocation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIF_ID, n);
            }
            return true;
        } catch (Exception e) { return false; }
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        String action = intent == null ? null : intent.getAction();
        if (ACTION_TRACK_ON.equals(action)) startTracking();
        else if (ACTION_TRACK_OFF.equals(action)) stopTracking();
        // START_STICKY lets the system recreate the service with a null intent, which leaves the
        // tracking state unchanged.
        return START_STICKY;
    }

    private void startTracking() {
        // Tracking needs the courier role, fine or coarse location permission, and a successful
        // switch to the location notification; otherwise nothing changes.
        if (!isCourier()) return;
        boolean fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) return;
        if (!foreground(true)) return;
        try {
            if (lm == null) lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Clearing earlier registrations first keeps a repeated TRACK_ON from adding the
            // listener twice.
            lm.removeUpdates(listener);
            // GPS la ~5 s / 10 m, rețeaua la ~10 s / 25 m.
            boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean net = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (gps)
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, listener,
                        Looper.getMainLooper());
            if (net)
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 25, listener,
                        Looper.getMainLooper());
            // tracking becomes true if at least one provider is enabled. With neither enabled, the
            // notification drops back to the no-location form. Fixes arrive on the main looper.
            if (!(tracking = gps || net)) foreground(false);
        } catch (Exception ignored) {}
    }

    private void stopTracking() {
        // Oprește GPS-ul și revine la notificarea fără locație.
        tracking = false;
        try { if (lm != null) lm.removeUpdates(listener); } catch (Exception ignored) {}
        foreground(false);
    }

    private final LocationListener listener = new LocationListener() {
        @Override public void onLocationChanged(Location loc) {
            // Each fix from either provider goes straight to MainActivity.pushLocation.
            MainActivity.pushLocation(loc);
        }
        @Override public void onStatusChanged(String p, int s, Bundle e) {}
        @Override public void onProviderEnabled(String p) {}
        @Override public void onProviderDisabled(String p) {}
    };

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Curierul fără GPS pornit oprește serviciul; altfel activitatea se relansează.
        if (isCourier() && !tracking) {
            stopSelf();
            super.onTaskRemoved(rootIntent);
            return;
        }
        try {
            Intent i = new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception ignored) {}
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        // The two cleanups are guarded separately, so a failure while removing location updates
        // still lets the wake lock be released.
        try { if (lm != null) lm.removeUpdates(listener); } catch (Exception ignored) {}
        try { if (cpu != null && cpu.isHeld()) cpu.release(); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
