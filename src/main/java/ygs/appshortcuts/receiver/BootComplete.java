/*
 * Starts ShortcutService after a broadcast, but only when both the "key_boot" and "service_active"
 * preferences are true. Either one missing counts as false, so nothing starts until both have been
 * stored.
 */
package ygs.appshortcuts.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ygs.appshortcuts.service.ShortcutService;

/**
 * Restarts the notification service on boot up (if enabled in settings and the service was active)
 */
public class BootComplete extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean setting = preferences.getBoolean("key_boot", false);
        boolean serviceStatus = preferences.getBoolean("service_active", false);

        if (setting && serviceStatus) {
            Intent service = new Intent(context, ShortcutService.class);
            context.startService(service);
        }
    }
}
