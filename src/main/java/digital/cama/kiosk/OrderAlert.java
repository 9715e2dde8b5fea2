/*
 * Creates the notification channels and shows at most one new-order alert at a time, whose alarm
 * sound repeats until it is stopped. One instance exists per application context. shownId
 * remembers whose notification is up, so start can replace it and stop can cancel it. Alerts tap
 * through to MainActivity.
 */
package digital.cama.kiosk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

/** Canalele de notificări și alerta de comandă nouă, care sună până e oprită. */
final class OrderAlert {
    static final String CHANNEL = "orders";
    private static final int NOTIF_ID = 4200;
    private static OrderAlert instance;

    private final Context ctx;
    /**
     * Tag of the alert currently shown, or null; together with NOTIF_ID it identifies the
     * notification to cancel.
     */
    private String shownId;

    private OrderAlert(Context ctx) { this.ctx = ctx; }

    static synchronized OrderAlert get(Context c) {
        Context app = c.getApplicationContext();
        if (instance == null || instance.ctx != app) instance = new OrderAlert(app);
        return instance;
    }

    private static Uri alarm() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    }

    static void createChannels(Context c) {
        // Channels exist only from API 26; on older versions the builder's priority and sound
        // below apply instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // The keep-alive channel is low importance, while the orders channel is high importance
        // and plays the default alarm tone with alarm usage.
        nm.createNotificationChannel(new NotificationChannel(KeepAliveService.CHANNEL,
                "Serviciu activ", NotificationManager.IMPORTANCE_LOW));
        NotificationChannel orders = new NotificationChannel(CHANNEL, "Comenzi noi",
                NotificationManager.IMPORTANCE_HIGH);
        orders.setSound(alarm(), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM).build());
        nm.createNotificationChannel(orders);
    }

    synchronized void start(String orderId, String orderCode) {
        // Cancels any earlier alert first, so a second order replaces the first notification
        // instead of adding another.
        stop();
        // Called here too so the orders channel exists even if nothing created it yet; creating an
        // existing channel again adds no duplicate.
        createChannels(ctx);
        // NEW_TASK is needed because ctx is the application context, not an activity.
        Intent open = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(ctx, 1, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
        Notification n = b.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Comandă nouă").setContentText("Comanda " + orderCode)
                .setPriority(Notification.PRIORITY_MAX).setSound(alarm())
                .setContentIntent(pi).setAutoCancel(true).build();
        // Insistent: the sound keeps repeating until the notification is cancelled or the
        // notification shade is opened.
        n.flags |= Notification.FLAG_INSISTENT;
        ctx.getSystemService(NotificationManager.class).notify(orderId, NOTIF_ID, n);
        shownId = orderId;
    }

    synchronized void stop() {
        if (shownId != null)
            ctx.getSystemService(NotificationManager.class).cancel(shownId, NOTIF_ID);
        shownId = null;
    }
}
