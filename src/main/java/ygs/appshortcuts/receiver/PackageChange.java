package ygs.appshortcuts.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import ygs.appshortcuts.service.ShortcutService;

/**
 * On package changes (changed or removed) this broadcast receiver will be called. It is
 * responsible to identify which app was changed and restart the notification service if needed.
 */
public class PackageChange extends BroadcastReceiver {

    private static final String TAG = PackageChange.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, action);

        // An app update sends removal and add broadcasts with EXTRA_REPLACING set. Skipping those
        // keeps the checked state of updated apps.
        boolean appUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

        // Only act for actions which do not have EXTRA_REPLACING set
        if (!appUpdate) {
            Log.d(TAG, "Package not updated");
            Context appContext = context.getApplicationContext();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
            // Package broadcasts carry a "package:" URI. Its scheme-specific part is the package
            // name, which is also the preference key.
            String packageName = intent.getData().getSchemeSpecificPart();

            if (action.equals(Intent.ACTION_PACKAGE_REMOVED))
                preferences.edit().remove(packageName).apply();

            if (action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
                try {
                    ApplicationInfo appInfo = context.getPackageManager()
                            .getApplicationInfo(packageName, 0);
                    // A disabled app loses its flag just like an uninstalled one. Re-enabling it
                    // leaves it unchecked.
                    if (!appInfo.enabled) {
                        preferences.edit().remove(packageName).apply();
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }

            // If service is running: restart it so the notification reflects the change
            if (ShortcutService.isServiceRunning()) {
                Intent serviceIntent = new Intent(context, ShortcutService.class);
                // Stopping then starting recreates the service, so the notification is rebuilt
                // from the updated preferences. This receiver is registered by the service itself,
                // so stopping unregisters it and the new instance registers a fresh one.
                context.stopService(serviceIntent);
                context.startService(serviceIntent);
            }
        }
    }
}
