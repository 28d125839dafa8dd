/*
 * The start: does a launcher's part on a Robolectric device and no more. It installs the launcher
 * apps named in -Dapps ("Label=package.name", comma separated), each with an icon, starts the
 * launcher activity of -Dgeneration (appshortcuts or appshortcut) from its launcher intent, lets
 * the app list load and prints what the screen shows.
 */
package ygs.example;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ygs.appshortcuts.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Each comma-separated entry is split at its first '=', so "Mail=com.example.mail"
        // installs label "Mail" for package "com.example.mail". An entry without '=' is skipped,
        // so an unset or empty property installs nothing.
        for (String app : System.getProperty("apps", "").split(",")) {
            if (app.contains("=")) {
                install(app.substring(0, app.indexOf('=')), app.substring(app.indexOf('=') + 1));
            }
        }
        // launch hands back a controller that is already set up and whose list load has run, so
        // get() returns an activity that is ready to read.
        Activity activity = launch(System.getProperty("generation", "appshortcuts")).get();

        System.out.println("title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // The rows come from the adapter directly rather than from a laid-out RecyclerView, so
        // every item is printed whether or not it would fit on the screen. View type 0 is passed
        // to createViewHolder.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, position);
            // bindViewHolder has just set the checkbox for this position, so its state is the pick
            // shown for that app.
            boolean checked = ((CheckBox) row.itemView.findViewById(R.id.app_switch)).isChecked();
            System.out.println((checked ? "[x] " : "[ ] ")
                    + ((TextView) row.itemView.findViewById(R.id.app_name)).getText());
        }
        System.out.println("switch: " + ((SwitchCompat) activity.findViewById(R.id.toggle_switch)).getText());
    }

    /**
     * Installs a package with one launcher activity, the given label and a plain icon.
     */
    public static void install(String label, String packageName) {
        Application application = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        // nonLocalizedLabel is the label the package manager returns for this application, so the
        // list shows it exactly as given.
        packageManager.installPackage(packageInfo);

        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        // The activity is named package + ".Main". Device.uninstall removes this same component
        // name.
        activity.name = packageName + ".Main";
        // The activity shares the package's ApplicationInfo, so a launcher query's
        // activityInfo.applicationInfo carries this label and package name.
        activity.applicationInfo = packageInfo.applicationInfo;
        packageManager.addOrUpdateActivity(activity);
        // Only a MAIN action with a LAUNCHER category makes queryIntentActivities for a launcher
        // intent return this activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(new ComponentName(packageName, activity.name), filter);

        // A 48x48 solid blue bitmap is used, so each installed app has a non-null icon drawable.
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.BLUE);
        packageManager.setApplicationIcon(packageName, new BitmapDrawable(application.getResources(), icon));
    }

    /**
     * Starts a generation's main screen from its launcher intent, as a launcher does, and lets its
     * app list load.
     */
    public static ActivityController<? extends Activity> launch(String generation) throws ClassNotFoundException {
        Application application = RuntimeEnvironment.getApplication();
        // The device knows this app's own icon from its manifest.
        shadowOf(application.getPackageManager()).setApplicationIcon(application.getPackageName(),
                application.getDrawable(application.getApplicationInfo().icon));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // For example, "appshortcuts" gives "ygs.appshortcuts.activity.MainActivity".
        String name = "ygs." + generation + ".activity.MainActivity";
        // The intent gets an explicit class and NEW_TASK only if a launcher activity with that
        // class name is registered. If none is registered, it stays implicit but is still passed
        // to buildActivity.
        for (ResolveInfo info : application.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(name)) {
                launcher.setClassName(info.activityInfo.packageName, name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        // Runs AsyncTask work inline on the calling thread, so the list load's background step
        // finishes during setup. The override also covers tasks started later in the same test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An unknown generation throws ClassNotFoundException here. A class that is not an
        // Activity throws ClassCastException.
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create and resume, and makes it
        // visible.
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(type, launcher).setup();
        // Runs the work posted to the main looper, such as delivering the load's result, before
        // the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
