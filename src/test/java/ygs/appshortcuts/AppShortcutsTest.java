/*
 * Checks the appshortcuts generation on the Device. The tests cover the per-width limit stored on
 * first launch, the app list with its IconManager cache, row taps, the switch and ShortcutService,
 * package broadcasts, the boot receiver, settings, and resume. State passes through the default
 * shared preferences: first_run, max, service_active, key_notify, key_boot, and one key per picked
 * package. Start.launch runs load tasks inline, except in the test that queues them itself. Here
 * the status notification is read as id 3000 and the service's button notification as id 2000.
 */
package ygs.appshortcuts;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ygs.appshortcuts.activity.MainActivity;
import ygs.appshortcuts.activity.SettingsActivity;
import ygs.appshortcuts.image.IconManager;
import ygs.appshortcuts.service.ShortcutService;
import ygs.Device;
import ygs.example.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppShortcutsTest extends Device {

    private MainActivity launch() throws Exception {
        return (MainActivity) Start.launch("appshortcuts").get();
    }

    @Test
    public void firstLaunchStoresTheLimitForTheScreenWidth() throws Exception {
        int[][] widthAndMax = {{319, 4}, {320, 5}, {359, 5}, {360, 6}, {599, 6}, {600, 7}};
        for (int[] pair : widthAndMax) {
            // Clearing removes first_run each round, so every launch counts as a first launch and
            // stores max again.
            preferences.edit().clear().apply();
            RuntimeEnvironment.setQualifiers("w" + pair[0] + "dp");
            launch();
            // getInt defaults to 0, so the check passes only if the launch stored a max.
            assertEquals(pair[1], preferences.getInt("max", 0));
            assertFalse(preferences.getBoolean("first_run", true));
            assertEquals("Up to " + pair[1] + " shortcuts fit on this screen", ShadowToast.getTextOfLatestToast());
        }
        // Later launches keep the stored limit.
        preferences.edit().putInt("max", 2).apply();
        // first_run is already false from the loop, so this launch leaves the stored max of 2
        // alone.
        launch();
        assertEquals(2, preferences.getInt("max", 0));
    }

    @Test
    public void listsEachLauncherAppOnceByNameWithItsIcon() throws Exception {
        // This app has two launcher activities and is listed once.
        MainActivity activity = launch();

        assertEquals(Arrays.asList("Alarm", "App Shortcuts", "camera", "Mail"), names(activity));
        // IconManager is a single shared instance keyed by package name. It keeps the icon bitmap
        // loaded with the list.
        assertNotNull(IconManager.getInstance().getBitmapIcon("com.example.mail"));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        // The switch is expected to be enabled once the list has loaded.
        assertTrue(toggle(activity).isEnabled());
    }

    @Test
    public void tappingARowFlipsAndSavesItsCheck() throws Exception {
        MainActivity activity = launch();
        row(activity, "Mail").performClick();
        assertTrue(preferences.getBoolean("com.example.mail", false));

        // A fresh launch reads the pick back from preferences into the row's checkbox.
        activity = launch();
        assertTrue(((CheckBox) row(activity, "Mail").findViewById(R.id.app_switch)).isChecked());
        row(activity, "Mail").performClick();
        assertFalse(preferences.getBoolean("com.example.mail", true));

        // A tap before the list is laid out again after a package change does nothing.
        View mail = row(activity, "Mail");
        Start.install("Books", "com.example.books");
        // The broadcast idles the main looper and the reload runs inline, but with frames held the
        // old row view is never replaced.
        ShadowChoreographer.setPaused(true);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.books", false);
        mail.performClick();
        // The default of true means the check passes only if the tap left mail's stored false
        // unchanged.
        assertFalse(preferences.getBoolean("com.example.mail", true));
    }

    @Test
    public void switchingOnStartsTheServiceAndPostsTheStatus() throws Exception {
        // As many apps as the stored limit allows.
        preferences.edit().putBoolean("first_run", false).putInt("max", 2).apply();
        // Two picks match the stored max of 2. Because first_run is false, the launch does not
        // replace max with the width limit.
        pick("com.example.mail", "com.example.alarm");
        MainActivity activity = launch();
        toggle(activity).setChecked(true);

        assertEquals(ShortcutService.class.getName(), startedService());
        // service_active records that the shortcuts are on. The boot receiver reads this flag.
        assertTrue(preferences.getBoolean("service_active", false));
        assertEquals(app.getString(R.string.service_on), toggle(activity).getText());
        assertEquals(app.getString(R.string.notification_title),
                notification(3000).extras.getCharSequence(Notification.EXTRA_TITLE));
        assertListShown(activity, false);
    }

    @Test
    public void statusNotificationFollowsTheSetting() throws Exception {
        pick("com.example.mail");
        preferences.edit().putBoolean("key_notify", false).apply();
        toggle(launch()).setChecked(true);

        assertEquals(ShortcutService.class.getName(), startedService());
        // The service starts, but key_notify false stops the status notification from being
        // posted.
        assertNull(notification(3000));
    }

    @Test
    public void switchingOnWithNoneOrTooManyAppsWarns() throws Exception {
        // At 320 dp the limit is 5. The first round picks nothing, and the second picks six.
        RuntimeEnvironment.setQualifiers("w320dp");
        for (boolean tooMany : new boolean[]{false, true}) {
            if (tooMany) {
                // The limit is 5 at this width.
                for (int i = 0; i < 6; i++) {
                    // Six picks on top of whatever the first round left make the count exceed the
                    // limit of 5.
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
            assertNull(startedService());
            // A refused switch never sets service_active.
            assertFalse(preferences.getBoolean("service_active", false));
        }
    }

    @Test
    public void switchingOffStopsTheServiceAndShowsTheList() throws Exception {
        pick("com.example.mail");
        MainActivity activity = launch();
        toggle(activity).setChecked(true);
        toggle(activity).setChecked(false);

        assertEquals(ShortcutService.class.getName(), stoppedService());
        // Switching off stores service_active as false; the default of true makes the check need a
        // stored value.
        assertFalse(preferences.getBoolean("service_active", true));
        assertEquals(app.getString(R.string.service_off), toggle(activity).getText());
        assertListShown(activity, true);
    }

    @Test
    public void serviceShowsAButtonPerCheckedAppThatLaunchesIt() {
        // This app has two launcher activities and counts once toward max.
        preferences.edit().putInt("max", 3).apply();
        // Three picks, the app's own package among them, equal the max of 3.
        pick("com.example.mail", "com.example.alarm", app.getPackageName());
        startService(ShortcutService.class);
        Notification notification = notification(2000);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The buttons follow app name order: Alarm, then App Shortcuts, then Mail.
        assertEquals(Arrays.asList("com.example.alarm", app.getPackageName(), "com.example.mail"), pressButtons(notification));
        assertTrue(ShortcutService.isServiceRunning());
    }

    @Test
    public void serviceStopsItselfWithNoneOrTooManyChecked() {
        // With no picks, the service stops itself as soon as it starts.
        assertTrue(shadowOf(startService(ShortcutService.class)).isStoppedBySelf());
        // The first service is destroyed here because the field is about to be replaced, and the
        // @After method destroys only the last one.
        service.destroy();

        // Two picks against a max of 1 is too many, so the service stops itself and posts nothing.
        preferences.edit().putInt("max", 1).apply();
        pick("com.example.mail", "com.example.alarm");
        assertTrue(shadowOf(startService(ShortcutService.class)).isStoppedBySelf());
        assertNull(notification(2000));
    }

    @Test
    public void packageBroadcastsKeepTheListInStep() throws Exception {
        MainActivity activity = launch();
        Start.install("Books", "com.example.books");
        // An added package joins the list in name order, and its icon enters the IconManager
        // cache.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.books", false);
        assertEquals(Arrays.asList("Alarm", "App Shortcuts", "Books", "camera", "Mail"), names(activity));
        assertNotNull(IconManager.getInstance().getBitmapIcon("com.example.books"));

        // Books is still installed, yet the broadcast alone removes its row and drops its cached
        // icon.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.books", false);
        assertEquals(Arrays.asList("Alarm", "App Shortcuts", "camera", "Mail"), names(activity));
        assertNull(IconManager.getInstance().getBitmapIcon("com.example.books"));

        PackageManager packageManager = app.getPackageManager();
        // Disabling the package and then sending PACKAGE_CHANGED removes it from the list.
        // Enabling it again brings it back.
        packageManager.setApplicationEnabledSetting("com.example.mail", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        broadcast(Intent.ACTION_PACKAGE_CHANGED, "com.example.mail", false);
        assertEquals(Arrays.asList("Alarm", "App Shortcuts", "camera"), names(activity));
        assertNull(IconManager.getInstance().getBitmapIcon("com.example.mail"));

        packageManager.setApplicationEnabledSetting("com.example.mail", PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        broadcast(Intent.ACTION_PACKAGE_CHANGED, "com.example.mail", false);
        assertEquals(Arrays.asList("Alarm", "App Shortcuts", "camera", "Mail"), names(activity));
    }

    @Test
    public void packageBroadcastWhileTheListLoadsLeavesItToTheLoad() throws Exception {
        List<Runnable> loads = new ArrayList<>();
        // Load tasks are queued rather than run, so the list is still loading when the broadcast
        // arrives.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        // The activity is built from a plain intent, not the launcher intent Start.launch uses.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.install("Books", "com.example.books");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.books", false);

        // Running the queued load after Books was installed must list Books exactly once. The
        // broadcast that arrived earlier is expected to leave the list to this load.
        loads.get(0).run();
        // Idling delivers the load's result to the main thread before the names are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Alarm", "App Shortcuts", "Books", "camera", "Mail"), names(activity));
    }

    @Test
    public void updatesUnlistedAppsAndPlayServicesLeaveTheList() throws Exception {
        // The package is installed before launch, so the snapshot is taken with it on the device.
        Start.install("Play services", "com.google.android.gms");
        MainActivity activity = launch();
        List<String> before = names(activity);

        // A removal marked as replacing, a removal of a package not on the list, an add marked as
        // replacing, and a change to the Play services package all leave the list equal to the
        // snapshot.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.mail", true);
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.unlisted", false);
        Start.install("Books", "com.example.books");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.books", true);
        app.getPackageManager().setApplicationEnabledSetting("com.google.android.gms", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        broadcast(Intent.ACTION_PACKAGE_CHANGED, "com.google.android.gms", false);
        assertEquals(before, names(activity));
    }

    @Test
    public void packageChangesDropChecksAndRestartTheRunningService() {
        pick("com.example.mail", "com.example.alarm", "com.example.camera");
        startService(ShortcutService.class);

        // While the service runs, removing a picked package deletes its key, and the service is
        // stopped and started again.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.mail", false);
        assertFalse(preferences.contains("com.example.mail"));
        assertEquals(ShortcutService.class.getName(), stoppedService());
        assertEquals(ShortcutService.class.getName(), startedService());

        app.getPackageManager().setApplicationEnabledSetting("com.example.alarm", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // Disabling a picked package and sending PACKAGE_CHANGED also deletes its key.
        broadcast(Intent.ACTION_PACKAGE_CHANGED, "com.example.alarm", false);
        assertFalse(preferences.contains("com.example.alarm"));

        // A removal marked as replacing keeps camera's pick.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.camera", true);
        assertTrue(preferences.contains("com.example.camera"));
    }

    @Test
    public void bootStartsTheServiceOnlyWhenSetAndActive() {
        // Each pair is key_boot and service_active. The service should start only when both are
        // true.
        boolean[][] bootAndActive = {{true, false}, {false, true}, {true, true}};
        for (boolean[] pair : bootAndActive) {
            preferences.edit().putBoolean("key_boot", pair[0]).putBoolean("service_active", pair[1]).apply();
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            // Idling delivers the boot broadcast to its receiver before the check.
            shadowOf(Looper.getMainLooper()).idle();
            // startedService returns null when no service was started in this round.
            assertEquals(pair[0] && pair[1], startedService() != null);
        }
    }

    @Test
    public void settingsItemOpensTheSettings() throws Exception {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        // The settings screen is built from the very intent the menu item sent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        CheckBoxPreference notify = (CheckBoxPreference) settings.findPreference("key_notify");
        // key_notify starts out checked and key_boot starts out unchecked, with no stored values.
        assertTrue(notify.isChecked());
        assertFalse(((CheckBoxPreference) settings.findPreference("key_boot")).isChecked());
        notify.setChecked(false);
        // Unchecking key_notify writes false into the default preferences, which the rest of the
        // app reads.
        assertFalse(preferences.getBoolean("key_notify", true));
    }

    @Test
    public void resumeFollowsTheService() throws Exception {
        // The service is running before the launch, so the screen opens with the switch on and the
        // list hidden.
        startService(ShortcutService.class);
        ActivityController<? extends Activity> controller = Start.launch("appshortcuts");
        MainActivity activity = (MainActivity) controller.get();
        assertTrue(toggle(activity).isChecked());
        assertListShown(activity, false);

        controller.pause();
        service.destroy();
        // Clearing the field stops the @After method from destroying this service again.
        service = null;
        // On resume, the screen reads that the service is no longer running, turns the switch off
        // and shows the list.
        controller.resume();
        assertFalse(toggle(activity).isChecked());
        assertListShown(activity, true);
    }

    @Test
    public void failedBannerLoadHidesTheBanner() throws Exception {
        // The banner is expected to be gone right after launch on this device.
        assertEquals(View.GONE, launch().findViewById(R.id.ad_view).getVisibility());
    }
}
