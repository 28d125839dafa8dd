/*
 * Runs as a started, unbound service that posts an ongoing, minimum-priority notification with one
 * launch button per app returned by AppManager.getApps. A static running flag is cleared in
 * onCreate and onDestroy and set by onStartCommand, so other classes such as InstallerReceiver can
 * check whether the service is active. While alive, the service keeps its own InstallerReceiver
 * registered for package removals. That receiver restarts the service, which rebuilds the
 * notification from the current app list.
 */
package ygs.appshortcut.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import ygs.appshortcut.R;
import ygs.appshortcut.model.App;
import ygs.appshortcut.model.AppManager;
import ygs.appshortcut.receiver.InstallerReceiver;

public class AppService extends Service {

    private static final String TAG = AppService.class.getSimpleName();
    /**
     * A fixed id, so each notify replaces the earlier shortcut notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 3000;
    private NotificationManager notificationManager;
    private InstallerReceiver installerReceiver;
    /**
     * Static, so the value is shared across the process; it stays false between onCreate and the
     * first onStartCommand.
     */
    private static boolean running;

    @Override
    public void onCreate() {
        super.onCreate();
        running = false;
        setupReceiver();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "On start command");

        if (!running) {
            running = true;
        }

        // START_STICKY lets the system restart the service with a null intent; in that case no
        // notification is built or posted.
        if (intent != null) {
            ArrayList<App> appList = AppManager.getApps(this);
            Notification notification = createNotification(appList);

            notificationManager.notify(NOTIFICATION_ID, notification);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        notificationManager.cancelAll();
        // Pairs with the registerReceiver call made from onCreate through setupReceiver.
        unregisterReceiver(installerReceiver);
    }

    public static boolean isServiceRunning() {
        return running;
    }

    private void setupReceiver() {
        // The hook is left empty because the base class already clears the preference and restarts
        // this service.
        installerReceiver = new InstallerReceiver() {
            @Override
            public void onPackageChanged() {

            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        registerReceiver(installerReceiver, filter);
    }

    private Notification createNotification(List<App> appList) {
        // Create the RemoteViews Object
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_layout);

        // Generate the buttons to launch apps
        for (App app : appList) {
            RemoteViews button = createShortcutButton(app);

            // Buttons are appended in list order; an empty list gives a notification with an empty
            // container.
            views.addView(R.id.notification, button);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setContent(views)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MIN)
                .setSmallIcon(R.mipmap.ic_launcher);

        return builder.build();
    }

    private RemoteViews createShortcutButton(App app) {
        Bitmap icon = app.getAppIcon();

        // Generate the Pending Intent
        Intent intent = getPackageManager().getLaunchIntentForPackage(app.getAppPackageName());
        // Every button uses request code 0; their launch intents differ by target component, so
        // each button still gets its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes extras
        // on rebuild.
        PendingIntent pendingIntent = PendingIntent.getActivity(AppService.this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Create the RemoteViews Object
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_button);
        views.setImageViewBitmap(R.id.notification_button, icon);
        views.setOnClickPendingIntent(R.id.notification_button, pendingIntent);

        return views;
    }
}
