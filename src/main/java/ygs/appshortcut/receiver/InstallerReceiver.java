/*
 * Handles package-removal broadcasts: while the service reports it is running, it deletes the
 * removed package's entry from the default shared preferences and stops then starts AppService, so
 * onStartCommand rebuilds its notification. It then calls the subclass hook onPackageChanged for
 * every broadcast, whatever its action.
 */
package ygs.appshortcut.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import ygs.appshortcut.service.AppService;

public abstract class InstallerReceiver extends BroadcastReceiver {

    private static final String TAG = InstallerReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)
                && AppService.isServiceRunning()) {
            // The intent data is a package: URI, and its scheme-specific part is the bare package
            // name, which is also the preference key removed below.
            String packageName = intent.getData().getSchemeSpecificPart();
            Log.d(TAG, packageName);

            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(packageName).apply();

            if (AppService.isServiceRunning()) {
                Intent serviceIntent = new Intent(context, AppService.class);
                context.stopService(serviceIntent);
                context.startService(serviceIntent);
            }
        }

        onPackageChanged();
    }

    public abstract void onPackageChanged();
}
