/*
 * Shows an ongoing, minimum-priority notification with one launch button per checked launchable
 * app. Each start command with an intent rebuilds the buttons from the preferences. The service
 * stops itself when there is no checked app or more than "max" of them. onCreate registers a
 * PackageChange receiver and onDestroy unregisters it. The static running flag lets PackageChange
 * decide whether to restart the service.
 */
package ygs.appshortcuts.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ygs.appshortcuts.R;
import ygs.appshortcuts.comparator.AppsByName;
import ygs.appshortcuts.model.App;
import ygs.appshortcuts.receiver.PackageChange;
import ygs.appshortcut.utils.BitmapUtils;

/**
 * Service which displays the app's shortcuts as a custom view notification.
 */
public class ShortcutService extends Service {

    private static final String TAG = ShortcutService.class.getSimpleName();

    /**
     * A fixed ID makes each notify replace the previous notification, and cancel removes that same
     * one.
     */
    private static final int NOTIFICATION_ID = 2000;
    /**
     * Static, so it is readable without a service instance. It becomes true on the first start
     * command and false again in onDestroy.
     */
    private static boolean running;

    private PackageChange receiver;
    private RemoteViews remoteViews;
    private NotificationManager manager;
    private NotificationCompat.Builder builder;

    @Override
    public void onCreate() {
        super.onCreate();

        running = false;
        setupBroadcastReceiver();

        remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout);
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The builder is created once and reused; only its content view is replaced on each
        // rebuild.
        builder = new NotificationCompat.Builder(this);
        builder.setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_MIN);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Mark the service as running
        if (!running) {
            running = true;
        }

        // A sticky restart can deliver a null intent; in that case the existing notification is
        // left untouched.
        if (intent != null) {
            manager.cancel(NOTIFICATION_ID);
            remoteViews.removeAllViews(R.layout.notification_layout);

            RemoteViews notification = new RemoteViews(getPackageName(), R.layout.notification_layout);
            ArrayList<App> apps = getSortedAppsList();

            int max = PreferenceManager.getDefaultSharedPreferences(this).getInt("max", 4);

            // With the default max of 4, three checked apps give three buttons. Five checked apps,
            // or none, stop the service instead, and onDestroy then clears the notification.
            if (apps.size() != 0 && apps.size() <= max) {
                for (App a : apps) {
                    RemoteViews button = createButton(a.getPackageName());
                    notification.addView(R.id.notification, button);
                }
                builder.setContent(notification);
                manager.notify(NOTIFICATION_ID, builder.build());
            } else {
                stopSelf();
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        manager.cancelAll();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
    }

    public static boolean isServiceRunning() {
        return running;
    }

    private void setupBroadcastReceiver() {
        receiver = new PackageChange();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a "package:" data URI, and without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        registerReceiver(receiver, filter);
    }

    /**
     * Each checked package gives one entry, even with several launcher activities, so it counts
     * once toward max.
     */
    private ArrayList<App> getSortedAppsList() {
        Context context = getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> rList = getPackageManager().queryIntentActivities(intent, 0);
        ArrayList<App> apps = new ArrayList<>();

        for (ResolveInfo ri : rList) {
            boolean state = preferences.getBoolean(ri.activityInfo.packageName, false);
            // The label is the launcher activity's, whereas AdapterTask shows the application
            // label, so the two can differ.
            App app = new App(ri.loadLabel(getPackageManager()), ri.activityInfo.packageName);
            // App.equals compares package names, so a package is added once.
            if (state && !apps.contains(app)) {
                apps.add(app);
            }
        }

        Collections.sort(apps, new AppsByName());

        return apps;
    }

    private RemoteViews createButton(String appPackage) {
        Intent i = getPackageManager().getLaunchIntentForPackage(appPackage);
        // Every button uses request code 0, but their launch intents name different components, so
        // each keeps its own PendingIntent.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap bmp = null;

        try {
            Drawable d = getPackageManager().getApplicationIcon(appPackage);
            // If the package is gone, bmp stays null and the button is still built with its launch
            // intent.
            bmp = BitmapUtils.convertToBitmap(d);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());
        }

        RemoteViews button = new RemoteViews(getPackageName(), R.layout.notification_button);
        button.setImageViewBitmap(R.id.notification_button, bmp);
        button.setOnClickPendingIntent(R.id.notification_button, pIntent);

        return button;
    }
}
