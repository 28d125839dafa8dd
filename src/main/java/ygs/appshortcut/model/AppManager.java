/*
 * Reads the launcher apps from the PackageManager and the picked ones from the default shared
 * preferences, where AppListAdapter stores each pick under the app's package name.
 */
package ygs.appshortcut.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;

import ygs.appshortcut.comparator.AppComparator;
import ygs.appshortcut.utils.BitmapUtils;

public class AppManager {

    /**
     * Every app with a launcher activity, once per package, with its icon as a bitmap, sorted by
     * name.
     */
    public static ArrayList<App> getInstalledApps(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ArrayList<App> apps = new ArrayList<>();

        for (ResolveInfo ri : pm.queryIntentActivities(intent, 0)) {
            ApplicationInfo info = ri.activityInfo.applicationInfo;
            App app = new App(pm.getApplicationLabel(info), info.packageName, null);
            // A package with several launcher activities is listed once: App.equals compares
            // package names only.
            if (!apps.contains(app)) {
                apps.add(new App(app.getAppName(), info.packageName,
                        BitmapUtils.convertToBitmap(pm.getApplicationIcon(info))));
            }
        }
        Collections.sort(apps, new AppComparator());
        return apps;
    }

    /**
     * The launcher apps picked in the default shared preferences, in name order.
     */
    public static ArrayList<App> getApps(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<App> picked = new ArrayList<>();
        for (App app : getInstalledApps(context)) {
            if (preferences.getBoolean(app.getAppPackageName(), false)) {
                picked.add(app);
            }
        }
        return picked;
    }
}
