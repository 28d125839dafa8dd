package ygs.appshortcuts;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ygs.appshortcuts.activity.MainActivity;
import ygs.appshortcuts.activity.SettingsActivity;
import ygs.appshortcuts.image.IconManager;
import ygs.appshortcuts.service.ShortcutService;
import ygs.example.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppShortcutsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    private ServiceController<ShortcutService> service;

    @Before
    public void installApps() {
        Start.install("Mail", "com.example.mail");
        Start.install("camera", "com.example.camera");
        Start.install("Alarm", "com.example.alarm");
    }

    @After
    public void stopService() {
        // The running flag is static and would outlive this test.
        if (service != null) {
            service.destroy();
        }
    }

    private MainActivity launch() throws Exception {
        return (MainActivity) Start.launch("appshortcuts");
    }

    /** Lays the list out and returns its rows. */
    private List<View> rows(MainActivity activity) {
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

    private List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (View row : rows(activity)) {
            names.add(((TextView) row.findViewById(R.id.app_name)).getText().toString());
        }
        return names;
    }

    private View row(MainActivity activity, String name) {
        return rows(activity).get(names(activity).indexOf(name));
    }

    private SwitchCompat toggle(MainActivity activity) {
        return (SwitchCompat) activity.findViewById(R.id.toggle_switch);
    }

    private void pick(String... packages) {
        for (String packageName : packages) {
            preferences.edit().putBoolean(packageName, true).apply();
        }
    }

    private void broadcast(String action, String packageName, boolean replacing) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName))
                .putExtra(Intent.EXTRA_REPLACING, replacing));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getNotification(id);
    }

    private ShortcutService startService() {
        service = Robolectric.buildService(ShortcutService.class, new Intent(app, ShortcutService.class));
        return service.create().startCommand(0, 1).get();
    }

    @Test
    public void firstLaunchStoresTheLimitForTheScreenWidth() throws Exception {
        int[][] widthAndMax = {{319, 4}, {320, 5}, {359, 5}, {360, 6}, {599, 6}, {600, 7}};
        for (int[] pair : widthAndMax) {
            preferences.edit().clear().apply();
            RuntimeEnvironment.setQualifiers("w" + pair[0] + "dp");
            launch();
            assertEquals(pair[1], preferences.getInt("max", 0));
            assertFalse(preferences.getBoolean("first_run", true));
            assertEquals("Up to " + pair[1] + " shortcuts fit on this screen", ShadowToast.getTextOfLatestToast());
        }
        // Later launches keep the stored limit.
        preferences.edit().putInt("max", 2).apply();
        launch();
        assertEquals(2, preferences.getInt("max", 0));
    }

    @Test
    public void listsEachLauncherAppOnceByNameWithItsIcon() throws Exception {
        // This app has two launcher activities and is listed once.
        MainActivity activity = launch();

        assertEquals(Arrays.asList("Alarm", "App Shortcuts", "camera", "Mail"), names(activity));
        assertNotNull(IconManager.getInstance().getBitmapIcon("com.example.mail"));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertTrue(toggle(activity).isEnabled());
    }

    @Test
    public void tappingARowFlipsAndSavesItsCheck() throws Exception {
        MainActivity activity = launch();
        row(activity, "Mail").performClick();
        assertTrue(preferences.getBoolean("com.example.mail", false));

        activity = launch();
        assertTrue(((CheckBox) row(activity, "Mail").findViewById(R.id.app_switch)).isChecked());
        row(activity, "Mail").performClick();
        assertFalse(preferences.getBoolean("com.example.mail", true));
    }

    @Test
    public void switchingOnStartsTheServiceAndPostsTheStatus() throws Exception {
        pick("com.example.mail", "com.example.alarm");
        MainActivity activity = launch();
        toggle(activity).setChecked(true);

        assertEquals(ShortcutService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(preferences.getBoolean("service_active", false));
        assertEquals(app.getString(R.string.service_on), toggle(activity).getText());
        assertEquals(app.getString(R.string.notification_title),
                notification(3000).extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals(View.GONE, activity.findViewById(R.id.recycler_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.message).getVisibility());
    }

    @Test
    public void statusNotificationFollowsTheSetting() throws Exception {
        pick("com.example.mail");
        preferences.edit().putBoolean("key_notify", false).apply();
        toggle(launch()).setChecked(true);

        assertNotNull(shadowOf(app).getNextStartedService());
        assertNull(notification(3000));
    }

    @Test
    public void switchingOnWithNoneOrTooManyAppsWarns() throws Exception {
        RuntimeEnvironment.setQualifiers("w320dp");
        for (boolean tooMany : new boolean[]{false, true}) {
            if (tooMany) {
                // The limit is 5 at this width.
                for (int i = 0; i < 6; i++) {
                    Start.install("App " + i, "com.example.app" + i);
                    pick("com.example.app" + i);
                }
            }
            MainActivity activity = launch();
            toggle(activity).setChecked(true);

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Pick between 1 and 5 apps", ((TextView) dialog.findViewById(android.R.id.message)).getText());
            assertFalse(toggle(activity).isChecked());
            assertNull(shadowOf(app).getNextStartedService());
            assertFalse(preferences.getBoolean("service_active", false));
        }
    }

    @Test
    public void switchingOffStopsTheServiceAndShowsTheList() throws Exception {
        pick("com.example.mail");
        MainActivity activity = launch();
        toggle(activity).setChecked(true);
        toggle(activity).setChecked(false);

        assertEquals(ShortcutService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(preferences.getBoolean("service_active", true));
        assertEquals(app.getString(R.string.service_off), toggle(activity).getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recycler_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.message).getVisibility());
    }

    @Test
    public void serviceShowsAButtonPerCheckedAppThatLaunchesIt() {
        pick("com.example.mail", "com.example.alarm");
        startService();
        Notification notification = notification(2000);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        FrameLayout parent = new FrameLayout(app);
        View content = notification.contentView.apply(app, parent);
        android.view.ViewGroup buttons = (android.view.ViewGroup) content.findViewById(R.id.notification);
        assertEquals(2, buttons.getChildCount());
        List<String> launched = new ArrayList<>();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            buttons.getChildAt(i).performClick();
            launched.add(shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        }
        assertEquals(Arrays.asList("com.example.alarm", "com.example.mail"), launched);
        assertTrue(ShortcutService.isServiceRunning());
    }
}
