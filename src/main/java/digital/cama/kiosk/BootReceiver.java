/*
 * Relaunches MainActivity in a new task when the device finishes booting or the app package is
 * replaced, except when the build role is "courier".
 */
package digital.cama.kiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Relansează aplicația după repornire sau actualizare — nu și pe rolul de curier. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A null intent or action yields text that matches no accepted action, so nothing happens.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (!(Intent.ACTION_BOOT_COMPLETED.equals(action)
                || action.endsWith("QUICKBOOT_POWERON")
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action))) return;
        if (!"courier".equals(BuildConfig.ROLE)) {
            Intent launch = new Intent(ctx, MainActivity.class);
            // NEW_TASK is required to start an activity from a receiver's context, and any failure
            // to launch is dropped.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            try { ctx.startActivity(launch); } catch (Exception ignored) {}
        }
    }
}
