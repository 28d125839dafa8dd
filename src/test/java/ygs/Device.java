package ygs;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import ygs.appshortcuts.R;
import ygs.example.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device that the tests of both generations run on, with three launcher apps installed, and
 * what they do there: read the screen, pick apps, send package broadcasts, run a service and press
 * its notification buttons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Device {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    protected ServiceController<? extends Service> service;

    @Before
    public void installApps() {
        Start.install("Mail", "com.example.mail");
        Start.install("camera", "com.example.camera");
        Start.install("Alarm", "com.example.alarm");
    }

    @After
    public void stopService() {
        // A service's running flag is static and would outlive the test.
        if (service != null) {
            service.destroy();
        }
    }

    /** Creates and starts a service as the system does. */
    protected <T extends Service> T startService(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type, new Intent(app, type));
        service = controller;
        return controller.create().startCommand(0, 1).get();
    }

    protected SwitchCompat toggle(Activity activity) {
        return (SwitchCompat) activity.findViewById(R.id.toggle_switch);
    }

    /** Lays the app list out and returns its rows. */
    protected List<View> rows(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Either the app list or, while the shortcuts are on, the message shows. */
    protected void assertListShown(Activity activity, boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.GONE, activity.findViewById(R.id.recycler_view).getVisibility());
        assertEquals(shown ? View.GONE : View.VISIBLE, activity.findViewById(R.id.message).getVisibility());
    }

    protected List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        for (View row : rows(activity)) {
            names.add(((TextView) row.findViewById(R.id.app_name)).getText().toString());
        }
        return names;
    }

    protected View row(Activity activity, String name) {
        return rows(activity).get(names(activity).indexOf(name));
    }

    protected void pick(String... packages) {
        for (String packageName : packages) {
            preferences.edit().putBoolean(packageName, true).apply();
        }
    }

    /** Removes a package that Start.install put on the device. */
    protected void uninstall(String packageName) {
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(packageName, packageName + ".Main"));
        shadowOf(app.getPackageManager()).removePackage(packageName);
    }

    protected void broadcast(String action, String packageName, boolean replacing) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName))
                .putExtra(Intent.EXTRA_REPLACING, replacing));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getNotification(id);
    }

    /** The class name of the next service started, or null. */
    protected String startedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    protected String stoppedService() {
        Intent intent = shadowOf(app).getNextStoppedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Presses each button of a notification in turn and returns the packages they launch. */
    protected List<String> pressButtons(Notification notification) {
        View content = notification.contentView.apply(app, new FrameLayout(app));
        ViewGroup buttons = (ViewGroup) content.findViewById(R.id.notification);
        List<String> launched = new ArrayList<>();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            assertNotNull(((ImageView) buttons.getChildAt(i)).getDrawable());
            buttons.getChildAt(i).performClick();
            launched.add(shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        }
        return launched;
    }
}
